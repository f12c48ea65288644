/*
 * Base Cocos2dx activity that connects a game-controller service and forwards the activity's
 * lifecycle and input events to it. The service gets each key and motion event first, and only
 * events it leaves unhandled reach default dispatch. Left-stick movement is turned into d-pad key
 * down and up calls by comparing each event's direction flags with those of the previous event.
 * The key hooks are empty here and are meant to be overridden; AppActivity does so. The service is
 * created in onCreate and released in onDestroy, and every lifecycle hook checks it for null.
 */
package game;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.nibiru.lib.controller.Controller;
import com.nibiru.lib.controller.ControllerDevice;
import com.nibiru.lib.controller.ControllerKeyEvent;
import com.nibiru.lib.controller.ControllerService;
import com.nibiru.lib.controller.ControllerServiceException;
import com.nibiru.lib.controller.OnKeyListener;
import com.nibiru.lib.controller.OnSimpleStickListener;
import com.nibiru.lib.controller.OnStateListener;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ControllerActivity extends Cocos2dxActivity implements ControllerService.OnControllerSeviceListener,OnKeyListener,OnSimpleStickListener,OnStateListener
{
	/**
	 * Set in onCreate and set to null in onDestroy; the public accessors return it or report on
	 * it.
	 */
	public ControllerService mControllerService;
	/**
	 * Direction flags of the previous left-stick event, indexed 0 up, 1 down, 2 left, 3 right.
	 */
	int[] currentPressedOld = new int[4];
	/**
	 * Direction flags of the current left-stick event, with the same indexing.
	 */
	int[] currentPressed = new int[4];
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both arrays start fully released, so the first push on the stick produces a key down.
		for (int i=0;i<currentPressed.length;i++){
			currentPressed[i]=0;
		}
		for (int i=0;i<currentPressedOld.length;i++){
			currentPressedOld[i]=0;
		}
		buildTordedexService();
	}

	/**
	 * Registers this activity as key, stick, state and service listener, gives the service a
	 * Handler on the calling thread, then registers it with the driver if it is not yet enabled. A
	 * registration failure is only printed.
	 */
	void buildTordedexService()
	{
		mControllerService  = Controller.getControllerService(this);
		mControllerService.setKeyListener(this);
		mControllerService.setSimpleStickListener(this);
		mControllerService.setStateListener(this);
		mControllerService.setControllerServiceListener(this);
		mControllerService.setHandler(new Handler());
		if(mControllerService != null && !mControllerService.isServiceEnable())
		{
			try
			{
				mControllerService.register();
			} catch (ControllerServiceException e)
			{
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// After this, dispatch and the lifecycle hooks fall back to default handling.
		if(mControllerService != null)
		{
			mControllerService.unregister();
			mControllerService=null;
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		if(mControllerService != null)
		{
			mControllerService.onPause();
			// Releases keep-screen-on while paused.
			setScreenOnMode(false);
		}
	}
	/**
	 * 建立光标模式
	 * @param resId 光标图标的resId
	 */
	public void startCursorMode(int resId)
	{
		if(mControllerService != null && mControllerService.getCursorService() != null)
			mControllerService.getCursorService().createCursor(resId);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		if(mControllerService != null)
		{
			mControllerService.onResume();
			mControllerService.handleFullScreenMode();
			// The screen is held on only when a controller is connected at resume.
			if(mControllerService.hasDeviceConnected())
				setScreenOnMode(true);
		}
	}
	
	/**
	 * 显示手柄指引
	 * @param isShow 是否显示
	 */
	public void showGameGuide(boolean isShow)
	{
		if(mControllerService != null)
		{
			mControllerService.showGameGuide(isShow);
		}
	}
	
	/**
	 * 是否有手柄连接
	 * @return true for having a controller connected, otherwise false
	 * @throws ControllerServiceException ControllerService为空时抛出此异常
	 */
	public boolean hasDeviceConnected() throws ControllerServiceException
	{
		// A missing service is reported by throwing, so it is not confused with a false answer for
		// "no controller".
		if(mControllerService == null)
			throw new ControllerServiceException("Controller Service is not connected to driver, please install your driver first and wait for connection build");
		return mControllerService.hasDeviceConnected();
	}
	
	/**
	 * 设置光标模式光标的ResId
	 * @param resId 图形文件的ResId
	 */
	public void setArrowResId(int resId)
	{
		if(mControllerService != null && mControllerService.getCursorService() != null)
			mControllerService.getCursorService().setCursorResource(resId);
	}
	
	
	/**
	 * true clears and then sets FLAG_KEEP_SCREEN_ON; false only clears it.
	 */
	protected void setScreenOnMode(boolean isHold)
	{
		if(isHold)
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	//////////////////////////////////////Controoler Device Events/////////////////////////////////////////
	
	/**
	 * 手柄连接状态发生变化时回调此函数
	 * @param state 当前状态
	 * @param device 当前发生变化的控制器
	 */
	@Override
	public void onControllerStateChanged(int playerOrder, int state,
			ControllerDevice device)
	{
		
	}

	/**
	 * 蓝牙状态发生变化时回调此函数
	 * @param state 当前状态
	 */
	@Override
	public void onBluetoothStateChanged(int state)
	{
		
	}

	/**
	 * 手柄按键按下时回调此函数
	 * @param playerOrder 哪个手柄发生的按下事件
	 * @param keyCode 发生的按键的keyCode
	 * @param event 发生的按键的KeyEvent
	 */
	@Override
	public void onControllerKeyDown(int playerOrder, int keyCode,
			ControllerKeyEvent event)
	{
		
	}

	/**
	 * 手柄按键抬起时回调此函数
	 * @param playerOrder 哪个手柄发生的抬起事件
	 * @param keycode 发生的按键的keyCode
	 * @param event 发生的按键的KeyEvent
	 */
	@Override
	public void onControllerKeyUp(int playerOrder, int keycode,
			ControllerKeyEvent event)
	{
		
	}

	/**
	 * ControllerService是否可用
	 */
	public boolean isControllerServiceEnable()
	{
		return mControllerService != null && mControllerService.isServiceEnable();
	}

	/**
	 * 得到当前的ControllerService，可能为null
	 */
	public ControllerService getControllerService()
	{
		return mControllerService;
	}

	/**
	 * ControllerService绑定完毕后回调此函数
	 * @param isSucc 是否绑定成功
	 */
	@Override
	public void onControllerServiceReady(boolean isSucc)
	{
		
	}

	/**
	 * 左摇杆移动时触发的事件，推到底时转换为方向键的按下/抬起
	 * @param playerOrder 哪个手柄发生的事件
	 * @param x 摇杆x方向的值[-1>>1]
	 * @param y 摇杆y方向的值[-1>>1]
	 */
	@Override
	public void onLeftStickChanged(int playerOrder, float x, float y)
	{
		// Only exact extremes count: an axis reading exactly -1 or 1 flags a direction, and all
		// flags clear only when both axes read exactly 0. Values in between leave the flags
		// unchanged.
		if (x==-1) {
			currentPressed[2]=1;
		}
		if (x==1) {
			currentPressed[3]=1;			
		}
		if (y==-1) {
			currentPressed[0]=1;			
		}
		if (y==1) {
			currentPressed[1]=1;			
		}
		if (x==0 && y==0){
			for (int i=0;i<currentPressed.length;i++){
				currentPressed[i]=0;
			}			
		}
		// A flag going from 0 to 1 since the last event sends key down, and one going from 1 to 0
		// sends key up. Up wins over down and left over right within one event. Example: x=-1
		// sends DPAD_LEFT down once, a repeated -1 sends nothing, then 0,0 sends DPAD_LEFT up.
		if (currentPressed[0]==1 && currentPressedOld[0]!=1){
			// These generated keys carry a null ControllerKeyEvent, so overrides must not rely on
			// it.
			onControllerKeyDown(playerOrder,KeyEvent.KEYCODE_DPAD_UP, null);		
		}else if (currentPressed[1]==1 && currentPressedOld[1]!=1){
			onControllerKeyDown(playerOrder,KeyEvent.KEYCODE_DPAD_DOWN, null);		
		}
		if (currentPressed[2]==1 && currentPressedOld[2]!=1){
			onControllerKeyDown(playerOrder,KeyEvent.KEYCODE_DPAD_LEFT, null);		
		}else if (currentPressed[3]==1 && currentPressedOld[3]!=1){
			onControllerKeyDown(playerOrder,KeyEvent.KEYCODE_DPAD_RIGHT, null);		
		}
		if (currentPressed[0]==0 && currentPressedOld[0]==1){
			onControllerKeyUp(playerOrder,KeyEvent.KEYCODE_DPAD_UP, null);		
		}
		else if (currentPressed[1]==0 && currentPressedOld[1]==1){
			onControllerKeyUp(playerOrder,KeyEvent.KEYCODE_DPAD_DOWN, null);		
		}
		if (currentPressed[2]==0 && currentPressedOld[2]==1){
			onControllerKeyUp(playerOrder,KeyEvent.KEYCODE_DPAD_LEFT, null);		
		}
		else if (currentPressed[3]==0 && currentPressedOld[3]==1){
			onControllerKeyUp(playerOrder,KeyEvent.KEYCODE_DPAD_RIGHT, null);		
		}
		// Saves this event's flags so the next event is compared against them.
		for (int i=0;i<currentPressed.length;i++){
			currentPressedOld[i]=currentPressed[i];
		}
	}

	/**
	 * 右摇杆移动时触发的事件
	 * @param playerOrder 哪个手柄发生的事件
	 * @param x 摇杆x方向的值[-1>>1]
	 * @param y 摇杆y方向的值[-1>>1]
	 */
	@Override
	public void onRightStickChanged(int playerOrder, float x, float y)
	{
		
	}

	/////////////////////////////////////////////Input Events////////////////////////////////////////

	/**
	 * 先交给ControllerService处理，未处理时按默认方式派发
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The service sees the key first; only keys it does not consume reach the Cocos2dx
		// dispatch.
		return mControllerService != null && mControllerService.handleExternalInput(event) ? true
				: super.dispatchKeyEvent(event);
	}

	/**
	 * 先交给ControllerService处理，未处理时按默认方式派发
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public boolean dispatchGenericMotionEvent(MotionEvent ev)
	{
		// Motion events take the same route: the service first, then default dispatch.
		return mControllerService != null && mControllerService.handleExternalInput(ev) ? true
				: super.dispatchGenericMotionEvent(ev);
	}
	
	////////////////////////Activity Events /////////////
	/**
	 * 在Activity的生命周期中通知ControllerService
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Forwards lifecycle steps to the service only while it exists.
		if (mControllerService != null)
			mControllerService.onStart();
	}//end onStart()
	
	/**
	 * 在Activity的生命周期中通知ControllerService
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(mControllerService != null)
			mControllerService.onStop();
	}//end onStop()

}
