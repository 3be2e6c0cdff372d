/*
 * Reads a library-list JSON file on a background thread, turns each entry of its "liblist" array
 * into a LibInfo, and reports the outcome to a caller's Handler with SelectSchoolActivity message
 * codes. load stores the handler and path, opens a log in the save path from CommonInfo, then
 * starts the thread. The list is filled on that thread, so getLibList and getLibInfo give results
 * only after LIB_INFO_LOAD_COMPLETE arrives.
 */
package com.draberex.scenelibmobile;

import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class LibInfoParser {
	private static final int SEND_MSG_DELAY = 100;
	private ArrayList<LibInfo> mLibList = new ArrayList<LibInfo>();
	private String mSavePath;
	private BufferedWriter mLog;
	private Handler mParentHandler;
	private String mLibInfoFileFullPath;

	/**
	 * Always returns true at once; success or failure comes later as a handler message.
	 */
	public boolean load(Handler parentHandler, String libInfoFileFullPath) {
		mParentHandler = parentHandler;
		mLibInfoFileFullPath = libInfoFileFullPath;

		setSavePath();
		createLogFile();
		loadJsonFile();

		return true;
	}

	private void setSavePath() {
		mSavePath = CommonInfo.getInstance().getLibInfoSavePath();
	}

	/**
	 * Failures are swallowed and leave mLog null, in which case writeLog writes nothing because
	 * its exception is caught.
	 */
	private boolean createLogFile() {
		boolean created = false;
		try {
			File f = new File(mSavePath, "LibInfoParser.log");
			if (f.exists()) {
				f.delete();
				f.createNewFile();
			}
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

	public List<LibInfo> getLibList() {
		return mLibList;
	}

	/**
	 * Copies fields into the caller's object; with three entries, index 3 returns false and leaves
	 * info untouched.
	 */
	public boolean getLibInfo(int index, LibInfo info) {
		if (index < 0 || index >= mLibList.size())
			return false;

		info.copyFrom(mLibList.get(index));

		return true;
	}

	private void loadJsonFile() {
		new Thread(new Runnable() {
			public void run() {
				String strJson = loadJsonFileImpl(mLibInfoFileFullPath);
				// A missing or unreadable file and an empty file both give an empty string, so
				// both are reported as not found.
				if (strJson.isEmpty()) {
					mParentHandler.sendEmptyMessageDelayed(SelectSchoolActivity.LIB_INFO_FILE_NOT_FOUND,
							SEND_MSG_DELAY);

				} else {
					parseWithGson(strJson);
					if (mLibList.isEmpty()) {
						mParentHandler.sendEmptyMessageDelayed(
								SelectSchoolActivity.LIB_INFO_PARSE_FAILED, SEND_MSG_DELAY);
					} else {
						mParentHandler.sendEmptyMessageDelayed(
								SelectSchoolActivity.LIB_INFO_LOAD_COMPLETE, SEND_MSG_DELAY);
					}
				}
			}
		}).start();
	}

	private String loadJsonFileImpl(String libInfoFileFullPath) {
		String result = "";
		try {
			File f = new File(libInfoFileFullPath);
			FileReader fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr);

			char[] buf = new char[1024];
			int numRead = 0;
			StringBuffer jsonBuffer = new StringBuffer();
			while ((numRead = br.read(buf, 0, 1024)) > 0) {
				jsonBuffer.append(buf, 0, numRead);
			}
			br.close();
			result = jsonBuffer.toString();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Entries are appended without clearing the list, so a second call adds duplicates, and
	 * entries parsed before an exception stay in the list. A message goes out here only on
	 * failure, when msg.obj is set: a missing "liblist" or entry key raises NullPointerException,
	 * and malformed or non-object JSON falls to the generic catch.
	 */
	public void parseWithGson(String strJson) {
		writeLog(strJson);

		Message msg = new Message();
		msg.what = SelectSchoolActivity.LIB_INFO_PARSE_FAILED;

		try {
			JsonParser parser = new JsonParser();
			JsonElement element = parser.parse(strJson);
			JsonObject obj = element.getAsJsonObject();

			JsonElement ejson = obj.get("liblist");
			JsonArray arr = ejson.getAsJsonArray();
			int nSize = arr.size();
			for (int i = 0; i < nSize; i++) {
				JsonElement e = arr.get(i);
				JsonObject o = e.getAsJsonObject();
				LibInfo info = new LibInfo(o);
				mLibList.add(info);
			}
		} catch (NullPointerException e) {
			StackTraceElement[] trace_elements = e.getStackTrace();
			StringBuilder trace_string = new StringBuilder();
			for (int index = 0; index < trace_elements.length; index++) {
				trace_string.append(trace_elements[index].toString());
			}
			writeLog(trace_string.toString());

			msg.obj = e.getMessage() + "---" + e.toString();
		}

		catch (Exception e) {
			msg.obj = "Exception";
		}

		if (msg.obj != null) {
			mParentHandler.sendMessageDelayed(msg, SEND_MSG_DELAY);
		}
	}

}
