/*
 * Fetches JSON documents and bitmaps over HttpURLConnection for the ad library, each call on its
 * own connection with the timeouts set in open. Both public methods turn every failure into a null
 * result, including a status other than 200, and they disconnect in finally, so callers only need
 * a null check.
 */
package com.rennenia.adsdk.internal.con;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Connector {

	/**
	 * In milliseconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 10000;

	// POSTs names/values as form parameters (a plain GET when names is null); null on any failure
	public static JSONObject getJSONFromUrl(String url, String[] names, String[] values) {
		HttpURLConnection con = null;
		try {
			con = open(url);
			// names and values pair by index, so a values array shorter than names throws inside
			// the try and the call returns null. An empty names array still sends a POST, with an
			// empty body.
			if (names != null) {
				StringBuilder params = new StringBuilder();
				for (int i = 0; i < names.length; i++) {
					if (i > 0) {
						params.append('&');
					}
					params.append(URLEncoder.encode(names[i], "UTF-8")).append('=')
							.append(URLEncoder.encode(values[i], "UTF-8"));
				}
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(params.toString().getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode also sends the request when no body was written, and the check keeps
			// an error page from being parsed.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads to end of stream so the whole body is decoded as UTF-8 at once; text that is
			// not a JSON object makes the constructor throw, which gives null below.
			for (int n; (n = in.read(buf)) != -1; ) {
				body.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception ex) {
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	public static Bitmap getIMGFromUrl(String url) {
		HttpURLConnection con = null;
		try {
			con = open(url);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = con.getInputStream();
			// decodeStream returns null for data it cannot decode, which reaches the caller like
			// any other failure.
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return bmp;
		} catch (Exception ex) {
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		return con;
	}
}
