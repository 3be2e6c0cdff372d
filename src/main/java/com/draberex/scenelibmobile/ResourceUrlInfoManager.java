/*
 * Fetches a library's resource URL file over HTTP on a background thread, saves it in the
 * library's save folder, and parses its JSON into a login-check URL, a guest-login flag and a list
 * of UrlInfo entries. The result goes to the parent's Handler as one message code. The constructor
 * must run first: it fixes the save folder from the library code, creates that folder and opens
 * the log that download and parse failures are appended to. The getters return the parsed values,
 * which keep their defaults until parse has succeeded.
 */
package com.draberex.scenelibmobile;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ResourceUrlInfoManager {
	private static final String KEY_CHECK_ID_AND_PASSWORD_URL = "check_id_and_password_url";
	private static final String KEY_GUEST_LOGIN = "guest_login";
	private static final String KEY_URL_LIST = "url_list";

	/**
	 * Delay in milliseconds before each result message reaches the parent's Handler.
	 */
	private static final int SEND_MSG_DELAY = 100;

	private LibInfo mLibInfo;
	private Handler mHandlerInParent;
	private String mSavePath;
	/**
	 * Stays null if the log file cannot be opened; writeLog then catches the resulting exception,
	 * so logging does nothing.
	 */
	private BufferedWriter mLog;

	private String mCheckIdAndPasswordUrl = "";
	private boolean mCanGuestLogin = false;
	private ArrayList<UrlInfo> mUrlList = new ArrayList<UrlInfo>();

	public ResourceUrlInfoManager(Context context, LibInfo libInfo, Handler handlerInParent) {
		mLibInfo = libInfo;
		mHandlerInParent = handlerInParent;
		mSavePath = CommonInfo.getInstance().getLibSavePath(mLibInfo.getLibCode());
		new File(mSavePath).mkdirs();
		createLogFile();
	}

	private boolean createLogFile() {
		boolean created = false;
		try {
			File f = new File(mSavePath, "ResourceUrlInfoManager.log");
			// FileWriter without append mode truncates the log, so each manager starts a fresh log
			// file.
			FileWriter writer = new FileWriter(f);
			mLog = new BufferedWriter(writer);
			created = true;
		} catch (Exception e) {
		}
		return created;
	}

	private void writeLog(String str) {
		try {
			mLog.append(str + "\n");
			mLog.flush();
		} catch (Exception e) {
		}
	}

	public void download() {
		new Thread(new Runnable() {
			public void run() {
				File f = new File(mSavePath, LibInfo.getResourceUrlFilename());
				// One message is sent per call: a download error skips parsing, and a parse
				// failure is reported apart from success.
				if (!downloadImpl(mLibInfo.getUrlOfResourceUrl(), f)) {
					mHandlerInParent.sendEmptyMessageDelayed(
							IdentificationActivity.DOWNLOAD_RESOURCE_URL_FILE_ERROR, SEND_MSG_DELAY);
				} else if (!parse(f)) {
					mHandlerInParent.sendEmptyMessageDelayed(
							IdentificationActivity.PARSE_RESOURCE_URL_FILE_FAILED, SEND_MSG_DELAY);
				} else {
					mHandlerInParent.sendEmptyMessageDelayed(
							IdentificationActivity.PARSE_RESOURCE_URL_FILE_COMPLETE, SEND_MSG_DELAY);
				}
			}
		}).start();
	}

	private boolean downloadImpl(String strUrl, File targetFile) {
		HttpURLConnection conn = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			// Asks for an uncompressed body so the bytes written to the file are the JSON as the
			// server stores it.
			conn.setRequestProperty("Accept-Encoding", "identity");
			int code = conn.getResponseCode();
			// Any status but 200 is logged and treated as failure before anything is written to
			// the target file.
			if (code != HttpURLConnection.HTTP_OK) {
				writeLog("response code " + code);
				return false;
			}

			InputStream is = new BufferedInputStream(conn.getInputStream());
			fos = new FileOutputStream(targetFile);
			byte buf[] = new byte[1024];
			int numread;
			// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
			while ((numread = is.read(buf)) > 0) {
				fos.write(buf, 0, numread);
			}
			fos.close();
			is.close();
			return true;
		} catch (Exception e) {
			writeLog("Exception, " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	private boolean parse(File f) {
		try {
			FileReader fr = new FileReader(f);
			JsonParser parser = new JsonParser();
			JsonObject obj = parser.parse(fr).getAsJsonObject();
			fr.close();

			// A missing key makes get return null and the call throw, which is caught below as a
			// parse failure; fields read before the failing key keep their new values.
			mCheckIdAndPasswordUrl = obj.get(KEY_CHECK_ID_AND_PASSWORD_URL).getAsString();
			mCanGuestLogin = obj.get(KEY_GUEST_LOGIN).getAsBoolean();
			JsonArray arr = obj.get(KEY_URL_LIST).getAsJsonArray();
			for (int i = 0; i < arr.size(); i++) {
				mUrlList.add(new UrlInfo(arr.get(i).getAsJsonObject()));
			}
			return true;
		} catch (Exception e) {
			writeLog("parse failed, " + e.toString());
		}
		return false;
	}

	public boolean canGuestLogin() {
		return mCanGuestLogin;
	}

	public ArrayList<UrlInfo> getUrlList() {
		return mUrlList;
	}

	public String GetCheckIdAndPasswordUrl() {
		return mCheckIdAndPasswordUrl;
	}
}
