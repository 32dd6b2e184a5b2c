/*
 * Keeps per-URL files under the system temp directory: the Last-Modified text, a UTF-8 text body
 * and a PNG image. Each file is named by the URL's MD5 plus its own suffix, so the three files of
 * one URL share a hash. The save methods return false on an I/O failure instead of throwing.
 * getLastModified turns any read failure, including a missing file, into an empty string, while
 * readTextCache lets the IOException reach the caller.
 */
package com.unionpay.tsm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.unionpay.tsm.se.ByteCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 按URL缓存GET请求的应答（文本或图片）及其Last-Modified，存于应用的缓存目录（Android上为java.io.tmpdir）
 */
public final class HttpCache {

	private static File cacheFile(String url, String suffix) {
		File folder = new File(System.getProperty("java.io.tmpdir"), "uptsm-http");
		// Runs on every lookup so the folder exists before any write; the result is ignored
		// because it is false when the folder already exists.
		folder.mkdirs();
		return new File(folder, ByteCodec.md5(url) + suffix);
	}

	/**
	 * @return 缓存的Last-Modified，没有时返回""
	 */
	public static String getLastModified(String url) {
		try {
			return readTextFile(cacheFile(url, ".lm"));
		} catch (IOException e) {
			return "";
		}
	}

	public static boolean saveLastModified(String url, String lastModified) {
		return writeFile(cacheFile(url, ".lm"), text(lastModified));
	}

	public static boolean saveTextCache(String url, String content) {
		return writeFile(cacheFile(url, ".txt"), text(content));
	}

	public static String readTextCache(String url) throws IOException {
		return readTextFile(cacheFile(url, ".txt"));
	}

	public static boolean saveBitmapCache(String url, Bitmap bitmap) {
		File file = cacheFile(url, ".png");
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return 缓存的图片，没有时返回null
	 */
	public static Bitmap readBitmapCache(String url) {
		File file = cacheFile(url, ".png");
		// decodeFile can still give null when the file cannot be decoded.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	private static byte[] text(String content) {
		try {
			return content.getBytes("UTF-8");
		} catch (IOException e) {
			return new byte[0];
		}
	}

	private static boolean writeFile(File file, byte[] data) {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String readTextFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// The buffer is sized from the file length, and the loop keeps reading because one
			// read may return fewer bytes.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			// Only the bytes actually read are decoded, in case the stream ended before the
			// recorded length.
			return new String(data, 0, read, "UTF-8");
		} finally {
			in.close();
		}
	}
}
