/*
 * Runs the game's loading screen: it initialises the TV SDK, then on a background thread asks the
 * login server for the latest versions and posts the result to a main-thread handler. That handler
 * either loads the native library at once or shows an upgrade dialog. If the user accepts, it
 * downloads and unzips a newer library, records its version in preferences and loads it. Static
 * tvsdk_ methods wrap login, payment, exit and the manager screen. Payment runs on its own thread
 * and is read back by polling tvsdk_pay_get. Any failure sets isExit, so the next key press ends
 * the process.
 */
package game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordedex.qiu.game.R;
import com.tordedex.tv.sdk.TVSDKClient;
import com.tordedex.tv.sdk.TVSDKGlobe;
import com.nibiru.lib.controller.ControllerKeyEvent;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends ControllerActivity
{
	/**
	 * Status line on the loading layout; shows the download percentage and the failure messages.
	 */
	TextView tv =null;
	/**
	 * Filled the first time the handler shows an upgrade or error screen, so the logo bitmap is
	 * decoded at most once while this stays non-null.
	 */
	ImageView ivLogo =null;
	/**
	 * Stays null until the user accepts the upgrade dialog; once set, every handler message is
	 * read as a download event rather than as one of the MSG_ codes below.
	 */
	MyDownload myDownload=null;
	/**
	 * Message codes that loadSO posts from its background thread to mHandler.
	 */
	public static final int MSG_BEGIN = 3;
	public static final int MSG_ERROR = 4;
	public static final int MSG_SHOWUP = 5;
	/**
	 * Last payment outcome written by the tvsdk_pay worker thread: -1 means no result yet, 0
	 * success, 1 failure, 2 a failure whose info contains "wait".
	 */
	public static int tvsdk_pay_Result=-1;
	/**
	 * Built by loadSO from the CDN base, "libs/" and the returned file name; read when the user
	 * presses upgrade.
	 */
	String downUrl_SO;
	/**
	 * Created while the activity is constructed, so it is bound to the main looper and applies on
	 * the UI thread every update posted by the loading and download threads.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Two message sets share this handler, and which one applies depends on whether a
			// download has been started, not on msg.what alone.
			if (myDownload!=null)
			{
				if (ivLogo==null)	//显示升级界面logo
				{
					System.out.println("show upgrade msg");
					ivLogo = (ImageView) Globe.mainActivity.findViewById(R.id.imageView1); 
					AssetManager assets = Globe.mainActivity.getAssets();
					try{
						InputStream in = assets.open("res/ui/login/logo.png");
						Bitmap bmp = BitmapFactory.decodeStream(in);
						ivLogo.setImageBitmap(bmp);
						in.close();
					}catch(Exception e)
					{
						System.out.println("logo.png err");
					}
				}
				switch (msg.what)
				{
				case MyDownload.DOWN_UPDATE:
					System.out.println(myDownload.downLength+"/"+myDownload.maxLength);
					// Integer percentage: 512 of 2048 bytes gives 512*100.0/2048 = 25. The 100.0
					// makes the division floating point, so a part below the whole is not
					// truncated to 0.
					int per=(int)(myDownload.downLength*100.0/myDownload.maxLength);
					if (tv!=null)
					{
						tv.setText("梦想足球经理 版本升级中，请稍后..."+per+"%");
					}
					break;
				case MyDownload.DOWN_OVER://download SO OK
					{
						System.out.println("download ZIP OK");
						String folderPath =  Globe.mainActivity.getFilesDir().getPath();
						String zipFile = folderPath+"/libcocos2dlua.zip";
						File fZipFile = new File(zipFile);
						try
						{
							// Unpacks the downloaded archive into the app files directory, the
							// same folder where loadSO looks for libcocos2dlua.so.
							Common.upZipFile(fZipFile,folderPath);
						} catch (Exception e)
						{
							e.printStackTrace();
							System.out.println("unzip SO Fail="+zipFile);
							tv.setText("梦想足球经理 版本升级失败");
							isExit=true;
							// Leaves the switch before version_so is saved, so the next launch
							// still sees the older stored version and offers the download again.
							break;					
						}
						System.out.println("unzip SO OK");
						fZipFile.delete();
						System.out.println("delete zip OK");
						// The new library version is recorded only after a successful unzip;
						// loadSO compares it with the server's version on the next start.
						SharedPreferences sp = getSharedPreferences("Cocos2dxPrefsFile",Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();//保存数据
						editor.putInt("version_so",Globe.versionSO_latest);  
						editor.commit();
						System.out.println("beginCreate");
						Globe.mainActivity.beginCreate();//加载so
					}
					break;
				case MyDownload.DOWN_ERROR://download fail
					System.out.println("download ZIP fail");
					tv.setText("梦想足球经理 版本升级失败");
					isExit=true;
					break;
				}				
			}else 
			{
				// Reached only before any download object exists, that is, for the single result
				// loadSO posts.
				if (msg.what ==MSG_SHOWUP){
					showUpVersionDialog();
				}
				else if (msg.what == MSG_BEGIN)
				{
					System.out.println("beginCreate");
					Globe.mainActivity.beginCreate();//加载so
				}else if (msg.what ==MSG_ERROR)
				{
					if (ivLogo==null)
					{
						ivLogo = (ImageView) Globe.mainActivity.findViewById(R.id.imageView1); 
						AssetManager assets = Globe.mainActivity.getAssets();
						try{
							InputStream in = assets.open("res/ui/login/logo.png");
							Bitmap bmp = BitmapFactory.decodeStream(in);
							ivLogo.setImageBitmap(bmp);
							in.close();
						}catch(Exception e){}
					}
					tv.setText("网络连接失败，请检查您的网络");
					// From now on any key press ends the process through onKeyDown.
					isExit=true;
				}
			}
		}
	};
	/**
	 * Set on a failed version request, download or unzip; checked by onKeyDown.
	 */
	private boolean isExit=false;
	/**
	 * Order matters: Globe.mainActivity must be set before the thread calls loadSO through it, and
	 * tvsdk_init must run first because it fills the account and platform that loadSO sends to the
	 * server.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)//先加载主进程，再加载so
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);

		tv=(TextView)findViewById(R.id.textView1);
		Globe.mainActivity=this;
		// 全屏
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//tvsdk初始化
		tvsdk_init();
		//网络请求
		new Thread(new Runnable(){
			public void run() {
				System.out.println("begin loadSO");
				Globe.mainActivity.loadSO();
			}
		}).start();
	}
	/**
	 * Runs on a background thread and posts exactly one message: MSG_ERROR if the request fails,
	 * MSG_SHOWUP if a download is needed, otherwise MSG_BEGIN. Stored versions fall back to the
	 * built-in Globe values when the preferences have no entry.
	 */
	public void loadSO(){
		//网络请求
		SharedPreferences sp = getSharedPreferences("Cocos2dxPrefsFile",Context.MODE_PRIVATE);  
		int verCode = sp.getInt("version_code",Globe.versionCode_Orgin);
		int verSO = sp.getInt("version_so",Globe.versionSO_Orgin);
		System.out.println("verCode="+verCode+"; verSO="+verSO+"; url="+Globe.gLoginServerUrl);	
		boolean needDownSO = false;
		String SO_Name = "";
		String cdnUrl = "";
		try {
			// Sends the account, platform and stored version code. Elements 0, 1, 3 and 4 of the
			// returned array are read, and any network or parse failure posts MSG_ERROR and
			// returns.
			JSONArray jsArr = NetUtil.getJsonArrayFromUrl(Globe.gLoginServerUrl+"Login/GetLatestVersions", 
					"account="+Globe.account +"&platform="+Globe.platform+"&verCode="+verCode);

			Globe.versionCode_latest = jsArr.getInt(0);
			Globe.versionSO_latest = jsArr.getInt(1);
			SO_Name = jsArr.getString(3);
			cdnUrl =jsArr.getString(4);
        } catch (Exception e1) {
    		System.out.println("request gLoginServerUrl error==>"+e1.getMessage());
    		e1.printStackTrace();
            mHandler.sendEmptyMessage(MSG_ERROR);	//网络连接失败，请检查您的网络
            return;
        }	         
        // Example: server 5 and stored 4 means a download. With server 4 and stored 4, above the
        // built-in 3, the cached library file must still exist or it is fetched again. A stored 3
        // equal to the built-in value loads without a download.
        if (Globe.versionSO_latest > verSO){
        	needDownSO = true;
        }else{
        	if (Globe.versionSO_Orgin<verSO) {
        		//缓存SO版本高于apk内SO，缓存文件不存在时需重新下载
				String folderPath =  Globe.mainActivity.getFilesDir().getPath();
				String soFileName = folderPath+"/libcocos2dlua.so";
				File soFile = new File(soFileName);
				if (soFile.exists())
					needDownSO =false;
				else needDownSO= true;
        	}
        }
        if (needDownSO){//更新
    		downUrl_SO = cdnUrl+"libs/"+SO_Name;
        	mHandler.sendEmptyMessage(MSG_SHOWUP);	//版本需要更新
        }else{//直接加载
        	 mHandler.sendEmptyMessage(MSG_BEGIN);	//直接加载so
        }
	}
    /**
     * Builds the SDK init map from Globe constants and parses the returned JSON into
     * Globe.platform, account and maxPrice. On a parse error those keep their previous values,
     * empty strings at startup.
     */
    public void tvsdk_init()
    {
    	System.out.println("初始 tvsdk_init");
    	Globe.tvsdk = new TVSDKClient();
    	HashMap<String, String> info = new HashMap<String, String>();
		info.put("key", Globe.gameKey);
		info.put("cpId", Globe.cpID);
		info.put("gameId", Globe.gameID);
		info.put("isNetGame", "true");// 网络游戏传“true”
		info.put("deviceId", "");
		info.put("userId", "");
		String userInfo = Globe.tvsdk.init(info, Globe.mainActivity);//初始化sdk
		System.out.println("userInfo:" + userInfo);
		try
		{
			JSONObject jo = new JSONObject(userInfo);
		    Globe.platform = jo.getString("bossId");
		    Globe.account = jo.getString("userId");
		    Globe.maxPrice = jo.getString("maxPrice");
		} catch (JSONException e)
		{
	        e.printStackTrace();
		}
    }
    /**
     * Joins six values with "@" in this order: account, platform, server URL, max price, version
     * code (3) and version name (1.1.0).
     */
    public static String tvsdk_init_get(){
    	System.out.println("初始 tvsdk_init_get");
    	return Globe.account+"@"+
				Globe.platform+"@"+
				Globe.gLoginServerUrl+"@"+
				Globe.maxPrice+"@"+
				Globe.versionCode_Orgin+"@"+
				Globe.versionName_Orgin;
    }
    /**
     * Runs the SDK login on its own thread so the caller returns at once.
     */
    public static void tvsdk_login(){
		new Thread(new Runnable(){
			public void run() {
				System.out.println("tvsdk_login Start");
				Globe.tvsdk.login();// 登陆
				System.out.println("tvsdk_login End");
			}
		}).start();
    }
    public static void tvsdk_exit()
    {
		System.out.println("退出 tvsdk_exit");
		Globe.tvsdk.close();		
    }
	@Override
	protected void onResume()
	{
		super.onResume();		
		// The base class resumes the controller service first; then the TV SDK is told as well.
		TVSDKClient.onResume(this);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		TVSDKClient.onPause(this);
	}	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		TVSDKGlobe.onNewIntent(intent);
	}
	/**
	 * Polling read: returns -1 until the pay thread stores a result, then returns that result once
	 * and resets it to -1, so each result reaches a single call.
	 */
	public static int tvsdk_pay_get()
	{
		System.out.println("tvsdk_pay_get="+tvsdk_pay_Result);
		int r =-1;
		if (tvsdk_pay_Result!=-1){
			r=tvsdk_pay_Result;
			tvsdk_pay_Result=-1;
		}
		return r;
	}
	/**
	 * Returns 0 as soon as the worker starts; the real outcome arrives later through
	 * tvsdk_pay_get. The result is reset first so a poll cannot pick up the previous payment's
	 * value.
	 */
	private static int tvsdk_pay(final String productId,final String orderID,final String notifyUrl)
	{
		System.out.println("支付 tvsdk_pay");
		tvsdk_pay_Result=-1;
		new Thread(new Runnable(){
			public void run() {
				HashMap<String, String> pay = new HashMap<String, String>();
				pay.put("productId", productId);
				pay.put("notifyUrl", notifyUrl);
				pay.put("gameExtend", "");
				pay.put("orderCode", orderID);//orderID
				pay.put("userId", Globe.account);// 用户的userId
				System.out.println("tvsdk.pay==>"+productId+"@"+orderID+"@"+Globe.account);
				String result = Globe.tvsdk.pay(pay);// 进行支付
				if (result!=null){
					try
					{
						JSONObject jo = new JSONObject(result);
						if (jo.getString("payResult").equals("true"))
						{// 支付成功
							System.out.println("return 0;支付成功");
							tvsdk_pay_Result=0;
						} else
						{// 支付失败
							String desc = jo.getString("payResultInfo");
							System.out.println("return fail;desc="+desc);
							// A failure description containing "wait" is reported as 2, any other
							// failure as 1.
							if (desc.indexOf("wait")>-1)
							{
								tvsdk_pay_Result=2;
							}else {
								tvsdk_pay_Result = 1;
							}
						}
					} catch (JSONException e)
					{
						System.out.println("return 1;payEnd err: "+e);
						e.printStackTrace();
						tvsdk_pay_Result = 1;
					}
				}else {
					tvsdk_pay_Result = 1;
				}		
			}
		}).start();
		return 0;
	}
	// 按键keyUp事件  
	@Override  
	public boolean onKeyUp(int pKeyCode, KeyEvent pKeyEvent) {  
		return super.onKeyUp(pKeyCode, pKeyEvent);
	}
	// 实现onControllerKeyUp函数，获取手柄的keyUp事件
	@Override
	public void onControllerKeyUp(int playerOrder, int keyCode,
		ControllerKeyEvent event)
	{
		// Wraps controller key-ups as plain KeyEvents so they follow the same path as
		// remote-control keys.
		onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}
	/**
	 * Looks for the named file under the app files directory and, only if it exists, opens it with
	 * the package installer through a file URI in a new task.
	 */
	private void installApk(String apkPath){//安装文件存放在应用本地目录
		File file= Globe.mainActivity.getFilesDir();
	  	String path = file.getAbsolutePath();
	  	System.out.println("path:"+path);

		File apkfile = new File(path+"/"+apkPath);  
        if (apkfile.exists()){
        	 Intent i = new Intent(Intent.ACTION_VIEW );  
             i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");  
             i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);     
             Globe.mainActivity.startActivity(i);
        }
	}
	// 	按键keyDown事件  
	 @Override 
	 public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) { 
		 boolean r;
		 // After a failure, any key ends the process instead of being dispatched.
		 if (isExit==true) {
			 System.exit(0);
			 r=true;
		 }else {
			 System.out.println("keydown Code="+pKeyCode);
			 r= super.onKeyDown(pKeyCode, pKeyEvent);
		 }
		 return r;
	 }

	// 实现onControllerKeyDown函数，获取手柄的keyDown事件
	@Override
	public void onControllerKeyDown(int playerOrder, int keyCode,
		ControllerKeyEvent event)
	{
		// X and C act as confirm and A and B as back; SELECT is ignored and every other code
		// passes through unchanged. Confirm is sent with a null KeyEvent, so the base handling
		// gets no event object for it.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BUTTON_X://X
		case KeyEvent.KEYCODE_BUTTON_C://C
			onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER,null);//确定
			break;
		case KeyEvent.KEYCODE_BUTTON_A://A
		case KeyEvent.KEYCODE_BUTTON_B://B
			onKeyDown(KeyEvent.KEYCODE_BACK,new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));//返回
			break;
		case KeyEvent.KEYCODE_BUTTON_SELECT://SELECT
			break;
		default:
		    onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			break;
		}
	}
	public static void tvsdk_openManager(){
		System.out.println("tvsdk_openManager Start");
		TVSDKGlobe.openManager();
		System.out.println("tvsdk_openManager End");		
	}
	/**
	 * Returns 1 when the package manager finds the package, and 0 when it is absent or the name is
	 * null or empty.
	 */
	public static int checkPackage(String packageName){//检查是否安装apk 运行环境
		int r =0;
		System.out.println("checkPackage="+packageName);
		if(packageName==null || "".equals(packageName))
		    return r;

		try {
			Globe.mainActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			r=1;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return r;
	}
	/**
	 * The dialog cannot be cancelled, so the user must choose upgrade or quit. Upgrade creates the
	 * MyDownload on a new thread, and from then on mHandler treats its messages as download
	 * progress.
	 */
	private void showUpVersionDialog()
	{
        // 构造对话框
        AlertDialog.Builder builder = new  AlertDialog.Builder(this);
        builder.setTitle("星河游戏");
        builder.setMessage("检测到新版本需要在线升级，是否现在开始？");
        builder.setCancelable(false);
        // 更新
        builder.setPositiveButton("升级",
            		 new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		                 dialog.dismiss();
			             new Thread(new Runnable(){
			    			public void run() {
		    			    	myDownload = new MyDownload(mHandler);
		    			    	myDownload.downFiletoDecive(Globe.mainActivity,downUrl_SO,"libcocos2dlua.zip");  //下载文件
			    			 }
			    		}).start();				
					}
                     
                 });
         	// 退出
            builder.setNegativeButton("退出",
            		new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		                 dialog.dismiss();
		                 System.exit(0);
					}
                    
                });
            Dialog noticeDialog = builder.create();
            noticeDialog.show();
	}
}
