/*
 * Unpacks a zip archive into a folder: each entry name is resolved under folderPath, directory
 * entries are created as they come, and each file entry's bytes are copied through a 1 KB buffer.
 * The archive is closed in a finally block even when an entry fails.
 */
package game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Common {
	/**
	 * 解压zip文件到指定目录，目录不存在时创建
	 * @param zipFile 要解压的zip文件
	 * @param folderPath 解压到的目录
	 * @throws IOException zip文件不存在或已损坏
	 */
	public static void upZipFile(File zipFile, String folderPath) throws IOException {
		ZipFile zf = new ZipFile(zipFile);
		try {
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File desFile = new File(folderPath, entry.getName());
				if (entry.isDirectory()) {
					desFile.mkdirs();
					continue;
				}
				// A file's parent folder is made here too, since an archive need not list a file's
				// directories before the file itself.
				desFile.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(desFile);
				try {
					byte[] buffer = new byte[1024];
					int len;
					// read gives -1 at the end of the entry; the last chunk may be shorter than
					// 1024, so only len bytes are written.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
					out.close();
				}
			}
		} finally {
			zf.close();
		}
	}
}
