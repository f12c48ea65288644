/*
 * Downloads a URL with a GET request into an app-private file and reports progress through the
 * Handler given to the constructor. Each call resets the public counters and updates them as
 * chunks arrive, so the Handler's receiver can read them after each DOWN_UPDATE message. A call
 * ends with DOWN_OVER or DOWN_ERROR, and it blocks the calling thread until then.
 */
package game;

import android.content.Context;
import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyDownload {
	private Handler downHandler;
	/**
	 * maxLength comes from Content-Length and is -1 when the server sends none; downLength is the
	 * running total of bytes written.
	 */
	public int maxLength=0,downLength=0;
	public static final int DOWN_UPDATE = 1, DOWN_OVER = 2, DOWN_ERROR = 3;
	
	MyDownload(Handler _downHandler){
		downHandler=_downHandler;
	}
	
	public void downFiletoDecive(Context context,String urlStr,String filename){
		// Reset so that progress from an earlier download does not carry over.
		maxLength=0;
		downLength=0;
		FileOutputStream outStream = null;
		HttpURLConnection conn = null;
		InputStream instream = null;
		try {
			URL url = new URL(urlStr);
			System.out.println("downFiletoDecive==>"+urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			maxLength = conn.getContentLength();
			outStream=context.openFileOutput(filename, Context.MODE_WORLD_READABLE);
			instream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int temp = -1;
			// Each read returns up to 1024 bytes; a 2500-byte body gives chunks of 1024, 1024 and
			// 452, and so three DOWN_UPDATE messages.
			while ((temp = instream.read(buffer)) != -1) {
				outStream.write(buffer, 0, temp);
				downLength += temp;
				downHandler.sendEmptyMessage(DOWN_UPDATE);
			}
			downHandler.sendEmptyMessage(DOWN_OVER);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a malformed URL or a write error, sends DOWN_ERROR instead of
			// DOWN_OVER.
			downHandler.sendEmptyMessage(DOWN_ERROR);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
