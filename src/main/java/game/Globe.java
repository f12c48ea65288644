/*
 * Static state shared across the app: fixed SDK and server settings, plus values filled in at
 * runtime by AppActivity.
 */
package game;

import com.tordedex.tv.sdk.TVSDKClient;

public class Globe {
	public static final String cpID = "YOUR_CP_ID";
	public static final String gameID = "YOUR_GAME_ID";
	public static final String gameKey = "YOUR_GAME_KEY";
	public static final int versionCode_Orgin = 3;
	public static final int versionSO_Orgin = 3;
	public static final String gLoginServerUrl = "https://server.example/api/";
	public static final String versionName_Orgin ="1.1.0";
	
	
	/**
	 * Set from the server response in loadSO; 0 until then.
	 */
	public static int versionCode_latest = 0;
	public static int versionSO_latest = 0;
	public static TVSDKClient tvsdk;	
	public static AppActivity mainActivity;
	
	/**
	 * Filled from the SDK's init reply in tvsdk_init.
	 */
	public static String platform = "";
	public static String account = "";
	public static String maxPrice = "";
}
