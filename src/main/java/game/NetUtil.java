/*
 * Posts form-encoded text to a URL and parses the reply as JSON. Both JSON helpers call loadUrl,
 * which sends rawData as the POST body and joins the response lines into one string. The helpers
 * return null when that text is not valid JSON of the expected kind, while network errors
 * propagate to the caller.
 */
package game;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil {
	public static JSONArray getJsonArrayFromUrl(String _url, String rawData) throws Exception{
		String jsonStr=loadUrl(_url,rawData);
		try {
			// A reply that is a JSON object rather than an array fails here and yields null.
			return new JSONArray(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
		return null;
	}
	
	/**
	 * 访问网络并返回所得的JSONObject对象
	 * @return JsonObject
	 */
	public static JSONObject getJsonFromUrl(String _url,String rawData) throws Exception{
		String jsonStr=loadUrl(_url,rawData);
		try {
			return new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
		return null;
	}
	
	/**
	 * @param rawData 如果为空时，默认为""
	 * @return 所得的字符串
	 */
	public static String loadUrl(String _url, String rawData) throws Exception{
		System.out.println("loadUrl==>_url="+_url+"; rawData="+rawData);
		String result = null;
		HttpURLConnection httpconn = null;
		InputStreamReader ins=null;
		if (rawData == null) {
			rawData = "";
		}
		try {
			URL url = new URL(_url);
			httpconn = (HttpURLConnection)url.openConnection();
			httpconn.setDoInput(true);
			// Output must be enabled before getOutputStream can supply the request body.
			httpconn.setDoOutput(true);
			httpconn.setRequestMethod("POST");
			httpconn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			httpconn.setRequestProperty("Charset", "utf-8");
			
			System.out.println("connect before");
			
			DataOutputStream dop=new DataOutputStream(httpconn.getOutputStream());
			// writeBytes sends only the low eight bits of each char in rawData.
			dop.writeBytes(rawData);
			System.out.println("connect after");
			dop.flush();
			dop.close(); 
			ins=new InputStreamReader(httpconn.getInputStream());  
			BufferedReader in=new BufferedReader(ins);
			StringBuffer strBuffer = new StringBuffer();  
		    String line;  
			
			while ((line = in.readLine()) != null)  
            {  
                // readLine strips line terminators, so a reply of "a\nb" becomes "ab".
                strBuffer.append(line);  
            }  
            result = strBuffer.toString(); 
		} catch (Exception e) {
			// The original exception reaches the caller, and the finally block still disconnects
			// and closes the reader.
			throw e; 
		} finally {
			if(httpconn != null) {
				httpconn.disconnect();
			}
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("loadUrl==>result="+result);
		return result;
	}
	
	// 一个byte数据左移24位必须强制转换成int.  
    static private int getInt(byte[] arr) {  
        if (arr == null)  
            return -1;  
        int ret = 0;  
        for (int i = 0; i < arr.length; i++)  
            ret += (arr[i] & 0xFF) << (8 * i);  
        return ret;  
    } 
}
