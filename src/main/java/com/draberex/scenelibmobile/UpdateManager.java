/*
 * Checks a remote version file and, when it names a newer version code, offers to download and
 * install the new APK. CheckUpdate runs on the caller's worker thread and reports through
 * mHandler, which is bound to the thread that built this object, so dialogs and progress updates
 * run there; a second worker thread does the download. Outcomes go back to the parent handler as
 * SplashActivity.MOVE_ON or CLOSE, with CLOSE used whenever the update info is missing or marks
 * the update as forced. mUpdateInfo, mCurrProgress and mCancelUpdate are shared between those
 * threads and the handler.
 */
package com.draberex.scenelibmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateManager {
	private static final String TAG = "UpdateManager";
	private static final String APK_FILENAME = "slm.apk";

	/**
	 * Every message to the parent, and most error messages to mHandler, are posted with this 100
	 * ms delay.
	 */
	private static final int SEND_MSG_DELAY = 100;

	private Context mContext;

	/* 是否取消更新 */
	private volatile boolean mCancelUpdate = false;

	/**
	 * Last whole percentage reported; written by the download thread and read by mHandler for
	 * DOWNLOAD_PROGRESS.
	 */
	private int mCurrProgress = 0;

	/* 下载包保存路径 */
	private String mSavePath;

	/* 更新进度条 */
	private ProgressBar mProgress;
	private AlertDialog mDownloadDialog;

	/**
	 * Stays null if createLogFile fails; writeLog then swallows the exception, so logging cannot
	 * interrupt the update flow.
	 */
	private BufferedWriter mLog;

	private UpdataInfo mUpdateInfo;

	private Handler mHandlerInParent = null;

	/* 获取更新信息失败 */
	private static final int GET_UPDATE_INFO_ERROR = 2;
	/* 下载APK文件失败 */
	private static final int DOWNLOAD_APK_ERROR = 3;
	/* 下载进度 */
	private static final int DOWNLOAD_PROGRESS = 4;
	/* 下载结束 */
	private static final int DOWNLOAD_FINISH = 5;
	/* 无法找到APK文件 */
	private static final int CANNOT_FIND_APK = 6;
	/* 获取本机的版本号失败 */
	private static final int GET_LOCAL_VERSION_CODE_ERROR = 7;
	/* 取消更新 */
	private static final int CANCEL_DOWNLOAD = 8;
	/* 更新版本 */
	private static final int UPDATA_CLIENT = 1;

	/**
	 * Worker threads post these internal codes; this handler turns them into dialogs, progress-bar
	 * updates or messages to the parent.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case UPDATA_CLIENT:
				showUpdateDialog();
				break;

			case GET_UPDATE_INFO_ERROR:
				handleError(R.string.get_update_info_error, msg.obj);
				break;

			// A missing APK file at install time is reported with the same text as a failed
			// download.
			case CANNOT_FIND_APK:
			case DOWNLOAD_APK_ERROR:
				handleError(R.string.download_apk_error, msg.obj);
				break;

			case DOWNLOAD_PROGRESS:
				mProgress.setProgress(mCurrProgress);
				break;

			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;

			case GET_LOCAL_VERSION_CODE_ERROR:
				handleError(R.string.get_local_version_code_error, msg.obj);
				break;

			case CANCEL_DOWNLOAD:
				sendMsg2Parent(SplashActivity.CLOSE);
				break;
			}
		}
	};

	/**
	 * A null mUpdateInfo means the version file was never parsed, so the app closes: a timeout
	 * before parsing, for example, shows the error dialog and quits. With info present, only a
	 * forced update closes; otherwise the splash moves on, and MOVE_ON ignores the error id in
	 * arg1.
	 */
	private void handleError(int msgResId, Object obj) {
		if (mUpdateInfo == null) {
			sendMsg2Parent(SplashActivity.CLOSE, msgResId, obj);
		} else if (mUpdateInfo.isForceUpdate()) {
			sendMsg2Parent(SplashActivity.CLOSE, msgResId, obj);
		} else {
			sendMsg2Parent(SplashActivity.MOVE_ON, msgResId, obj);
		}
	}

	public UpdateManager(Context context, Handler handler) {
		mHandlerInParent = handler;
		mContext = context;

		// Reads the APK folder that SplashActivity created, so its createSavePath must have run
		// first; the log file is created in this folder too.
		mSavePath = CommonInfo.getInstance().getApkSavePath();

		createLogFile();
	}

	private void sendMsg2Parent(int cmd) {
		sendMsg2Parent(cmd, 0, null);
	}

	private void sendMsg2Parent(int cmd, int errorMsg, Object obj) {
		Message m = Message.obtain();

		m.what = cmd;
		m.arg1 = errorMsg;
		m.obj = obj;

		mHandlerInParent.sendMessageDelayed(m, SEND_MSG_DELAY);
	}

	public void CheckUpdate() {
		HttpURLConnection conn = null;
		try {
			String strPathXml = mContext.getResources().getString(
					R.string.version_xml_url);
			URL url = new URL(strPathXml);
			conn = (HttpURLConnection) url.openConnection();
			// One-second connect and read timeouts; running out of time lands in the
			// SocketTimeoutException branch and, with no parsed info, ends in CLOSE.
			conn.setConnectTimeout(1000);
			conn.setReadTimeout(1000);
			// Requesting identity encoding keeps the body uncompressed, so the length checked
			// below is the byte count of the version file.
			conn.setRequestProperty("Accept-Encoding", "identity");

			String causeMsg = null;
			// IOException 时拿不到responseCode
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				causeMsg = "response code " + code;
				writeLog(causeMsg);

				mHandler.sendEmptyMessageDelayed(
						UpdateManager.GET_UPDATE_INFO_ERROR, SEND_MSG_DELAY);

			} else {

				// 取得返回的数据的总大小
				int max = conn.getContentLength();

				// A missing length (-1) or an empty body is treated as a failed fetch and is not
				// parsed.
				if (max <= 0) {
					causeMsg = "conn.getContentLength() return " + max;
					writeLog(causeMsg);

					mHandler.sendEmptyMessageDelayed(
							UpdateManager.GET_UPDATE_INFO_ERROR, SEND_MSG_DELAY);

				} else {
					InputStream is = conn.getInputStream();
					mUpdateInfo = UpdataInfoParser.getUpdataInfo(is);

					// Example: remote version 5 against installed 4 posts UPDATA_CLIENT to show
					// the dialog; a remote version of 4 or lower moves straight on.
					int newVersion = mUpdateInfo.getVersion();
					int currVersion = getVersionCode();

					if (newVersion <= currVersion) {
						sendMsg2Parent(SplashActivity.MOVE_ON);
					} else if (newVersion > currVersion) {
						// 弹出对话框，提示用户更新
						mHandler.sendEmptyMessage(UpdateManager.UPDATA_CLIENT);
					}
				}
			}
		} catch (java.net.SocketTimeoutException e) {
			String causeMsg = "SocketTimeoutException, " + e.getMessage();
			writeLog(causeMsg);

			mHandler.sendEmptyMessageDelayed(
					UpdateManager.GET_UPDATE_INFO_ERROR, SEND_MSG_DELAY);
		} catch (java.net.UnknownHostException e) {
			String causeMsg = "UnknownHostException, " + e.getMessage();
			writeLog(causeMsg);

			// Only this branch attaches the cause text, so only an unknown host shows it in
			// SplashActivity's error dialog; the other branches leave obj null and the dialog body
			// empty.
			Message m = obtainMessage(UpdateManager.GET_UPDATE_INFO_ERROR, causeMsg);
			mHandler.sendMessageDelayed(m, SEND_MSG_DELAY);
		} catch (IOException e) {
			String causeMsg = "IOException, " + e.getMessage();
			writeLog(causeMsg);

			mHandler.sendEmptyMessageDelayed(
					UpdateManager.GET_UPDATE_INFO_ERROR, SEND_MSG_DELAY);
		} catch (Exception e) {
			String causeMsg = "Exception, " + e.getMessage();
			writeLog(causeMsg);
			mHandler.sendEmptyMessageDelayed(
					UpdateManager.GET_UPDATE_INFO_ERROR, SEND_MSG_DELAY);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

	}
	
	private Message obtainMessage(int what, String msg)
	{
		Message m = Message.obtain();
		m.what = what;
		m.obj = msg;
		
		return m;
	}
	
	private String getPackageName()
	{
		return mContext.getPackageName();
	}

	/**
	 * Returns 0 when the package lookup fails, after posting GET_LOCAL_VERSION_CODE_ERROR to
	 * mHandler.
	 */
	private int getVersionCode() {
		int version = 0;
		try {
			PackageManager packageManager = mContext.getPackageManager();

			String pkg = getPackageName();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					pkg, 0);

			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			mHandler.sendEmptyMessage(UpdateManager.GET_LOCAL_VERSION_CODE_ERROR);
		} catch (Exception e) {
			mHandler.sendEmptyMessage(UpdateManager.GET_LOCAL_VERSION_CODE_ERROR);
		}

		return version;
	}

	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.version_upgrade);
		builder.setMessage(mUpdateInfo.getDescription());
		
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 显示下载对话框
				showDownloadDialog();
			}
		});
		
		// A forced update relabels the negative button as quit; that button and cancelling both
		// send CLOSE when forced and MOVE_ON otherwise.
		int msgId = R.string.update_later;
		if(mUpdateInfo.isForceUpdate()){
			msgId = R.string.quit;
		}
		builder.setNegativeButton(msgId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int what = mUpdateInfo.isForceUpdate() ? SplashActivity.CLOSE : SplashActivity.MOVE_ON; 
				sendMsg2Parent(what);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				sendMsg2Parent(mUpdateInfo.isForceUpdate() ? SplashActivity.CLOSE : SplashActivity.MOVE_ON);
			}
		});
		AlertDialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * 显示下载对话框
	 */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.downloading);

		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.layout_download_apk, null);
		// Kept in a field so that DOWNLOAD_PROGRESS can update the bar later from mHandler.
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only sets the flag; the download loop sees it after writing its current chunk,
				// stops, and posts CANCEL_DOWNLOAD, which closes the splash.
				mCancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();

		downloadApkThread();
	}

	private void downloadApkThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadApk();
			}
		}).start();
	}

	/**
	 * 下载apk
	 */
	private void downloadApk() {
		try {
			// Without mounted external storage nothing is fetched, and handleError decides between
			// closing and moving on.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mHandler.sendEmptyMessageDelayed(DOWNLOAD_APK_ERROR, SEND_MSG_DELAY);
			} else {
				downloadApkImpl();
			}
		} catch (NullPointerException e) {
			mHandler.sendEmptyMessageDelayed(DOWNLOAD_APK_ERROR, SEND_MSG_DELAY);
		} catch (Exception e) {
			mHandler.sendEmptyMessageDelayed(DOWNLOAD_APK_ERROR, SEND_MSG_DELAY);
		}
	}

	private void downloadApkImpl() {
		HttpURLConnection conn = null;
		FileOutputStream fos = null;
		try {
			// The folder comes from SplashActivity; if it is absent the download fails instead of
			// creating it.
			File file = new File(mSavePath);
			if (!file.exists()) {
				mHandler.sendEmptyMessageDelayed(DOWNLOAD_APK_ERROR, SEND_MSG_DELAY);
				return;
			}
			File apkFile = new File(mSavePath, APK_FILENAME);
			String uStr = mUpdateInfo.getUrl();
			URL url = new URL(uStr);
			conn = (HttpURLConnection) url.openConnection();

			int res = conn.getResponseCode();
			if (res != HttpURLConnection.HTTP_OK) {
				mHandler.sendEmptyMessageDelayed(DOWNLOAD_APK_ERROR, SEND_MSG_DELAY);
				return;
			}

			int max = conn.getContentLength();
			// The length is the divisor for the percentage, so a missing or zero length aborts
			// before the output file is opened.
			if (max <= 0) {
				mHandler.sendEmptyMessageDelayed(DOWNLOAD_APK_ERROR, SEND_MSG_DELAY);
				return;
			}

			InputStream in = conn.getInputStream();
			BufferedInputStream bufIn = new BufferedInputStream(in);
			fos = new FileOutputStream(apkFile);

			int count = 0;
			byte buf[] = new byte[1024];

			do {
				int numread = bufIn.read(buf);
				if (numread <= 0) {
					mHandler.sendEmptyMessageDelayed(DOWNLOAD_FINISH, SEND_MSG_DELAY);
					break;
				}

				count += numread;
				// 计算进度条位置
				int progress = (int) (((float) count / max) * 100);

				// Posting only when the whole percentage grows limits progress messages to at most
				// one per percent.
				if (progress > mCurrProgress) {
					mCurrProgress = progress;
					mHandler.sendEmptyMessage(DOWNLOAD_PROGRESS);
				}

				fos.write(buf, 0, numread);
			} while (!mCancelUpdate);

			fos.close();
			bufIn.close();

			if (mCancelUpdate) {
				mHandler.sendEmptyMessageDelayed(CANCEL_DOWNLOAD, SEND_MSG_DELAY);
			}

		} catch (MalformedURLException e) {
			mHandler.sendEmptyMessageDelayed(DOWNLOAD_APK_ERROR, SEND_MSG_DELAY);
		} catch (IOException e) {
			mHandler.sendEmptyMessageDelayed(DOWNLOAD_APK_ERROR, SEND_MSG_DELAY);
		} catch (Exception e) {
			mHandler.sendEmptyMessageDelayed(DOWNLOAD_APK_ERROR, SEND_MSG_DELAY);
		} finally {
			if(conn != null){
				conn.disconnect();	
			}
			// Closes the file on the early-exit and error paths; after a normal run it was already
			// closed above.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 安装APK文件
	 */
	private void installApk() {
		File apkfile = new File(mSavePath, APK_FILENAME);
		if (!apkfile.exists()) {
			mHandler.sendEmptyMessage(CANNOT_FIND_APK);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private boolean createLogFile() {
		boolean created = false;
		try {
			// The log sits beside the APK; an existing log is deleted and recreated, so each
			// UpdateManager starts with an empty file.
			File confFile = new File(mSavePath, "UpdateManager.log");

			if (confFile.exists()) {
				confFile.delete();
				confFile.createNewFile();
			}
			FileWriter fw = new FileWriter(confFile);
			mLog = new BufferedWriter(fw);

			created = true;
		} catch (Exception ex) {
			created = false;
		}

		return created;
	}

	private void writeLog(String msg) {
		try {
			// Flushed after each entry so that it reaches the file at once.
			mLog.append(msg + "\n");
			mLog.flush();
		} catch (Exception ex) {

		}
	}
}
