/*
 * Runs a two-stage update of the library list: it downloads the remote version XML to a temporary
 * file and compares it with the local version.xml. When the local copy is older or missing, it
 * downloads lib_info.json from the URL in that version info, then promotes the temporary file to
 * version.xml and tells the parent UPDATE_LIB_LIST_DONE. Downloads run on worker threads and post
 * codes to mHandler, whose completion and error handling branch on mCurrState. Errors show a toast
 * and then send CLOSE to the parent. Construct it, then call CheckUpdate.
 */
package com.draberex.scenelibmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LibListUpdateManager {
	private static final int CANCEL_DOWNLOAD = 1;
	private static final int ERROR_MSG_SHOW_DURATION = 3;

	private Context mContext;
	private Handler mHandlerInParent = null;
	private ProgressBar mProgressBar = null;

	/**
	 * Stage that a generic DOWNLOAD_COMPLETE or DOWNLOAD_ERROR refers to; set before each worker
	 * thread starts.
	 */
	private int mCurrState = DOWNLOAD_UPDATE_INFO;
	/**
	 * Highest percent reported so far; written by the download thread and read by the handler when
	 * it updates the bar.
	 */
	private int mCurrProgress = 0;

	private static final int SEND_MSG_DELAY = 100;

	private static final int DOWNLOAD_ERROR = 2;
	private static final int DOWNLOAD_PROGRESS = 3;
	private static final int DOWNLOAD_COMPLETE = 4;
	private static final int FILE_NOT_FOUND = 5;
	private static final int FILE_OPERATION_FAILED = 6;
	private static final int DOWNLOAD_UPDATE_INFO = 101;
	private static final int DOWNLOAD_LIST = 102;

	private static final String VERSION_XML = "version.xml";
	private static final String TMP_VERSION_XML = "tmp_version.xml";
	private static final String LIB_INFO_FILENAME = "lib_info.json";

	private LibListUpdateInfo mUpdateInfo;

	private BufferedWriter mLog;

	/**
	 * Set by the dialog's quit button and checked after each chunk written in download.
	 */
	private boolean mCancelUpdate = false;
	private String mSavePath;
	private AlertDialog mDownloadDialog;

	/**
	 * Created without a Looper argument, so it runs on the thread that constructs the manager;
	 * field initializers run before the constructor body, so it already exists when setSavePath
	 * posts to it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				handleDownloadComplete();
				break;

			case DOWNLOAD_ERROR:
			case FILE_NOT_FOUND:
			case FILE_OPERATION_FAILED:
				handleDownloadError(msg.what);
				break;

			case DOWNLOAD_PROGRESS:
				if (mProgressBar != null) {
					mProgressBar.setProgress(mCurrProgress);
				}
				break;

			case CANCEL_DOWNLOAD:
				sendMsg2Parent(SplashActivity.CLOSE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * FILE_NOT_FOUND and FILE_OPERATION_FAILED keep their own text; DOWNLOAD_ERROR reads as a
	 * version download failure in stage 1 and as a list download failure in stage 2. Every path
	 * ends with a toast and a CLOSE.
	 */
	private void handleDownloadError(int error) {
		int errMsg = R.string.file_operation_failed;
		switch (error) {
		case FILE_NOT_FOUND:
			errMsg = R.string.file_not_found;
			break;
		case FILE_OPERATION_FAILED:
			errMsg = R.string.file_operation_failed;
			break;
		default:
			// generic download errors are reported according to the current stage
			switch (mCurrState) {
			case DOWNLOAD_UPDATE_INFO:
				errMsg = R.string.download_lib_info_version_failed;
				showErrorMsg(errMsg);
				handleErrorDelayed();
				return;
			case DOWNLOAD_LIST:
				errMsg = R.string.download_lib_info_failed;
				showErrorMsg(errMsg);
				handleErrorDelayed();
				return;
			}
			break;
		}
		showErrorMsg(errMsg);
		handleErrorDelayed();
	}

	/**
	 * Finishing stage 1 leads to the version comparison; finishing stage 2 promotes the temporary
	 * version file before reporting done, so the next check compares against the version just
	 * fetched.
	 */
	private void handleDownloadComplete() {
		switch (mCurrState) {
		case DOWNLOAD_UPDATE_INFO:
			tryDownloadList();
			break;
		case DOWNLOAD_LIST:
			replaceVersionFile();
			sendMsg2Parent(SplashActivity.UPDATE_LIB_LIST_DONE);
			break;
		default:
			break;
		}
	}

	private void showErrorMsg(int id) {
		Toast toast = Toast.makeText(mContext, id, Toast.LENGTH_LONG);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * postDelayed counts milliseconds, so CLOSE follows the toast after 3 ms.
	 */
	private void handleErrorDelayed() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				handleError();
			}
		}, ERROR_MSG_SHOW_DURATION);
	}

	private void handleError() {
		sendMsg2Parent(SplashActivity.CLOSE);
	}

	/**
	 * If the save directory is missing, setSavePath queues DOWNLOAD_ERROR; mCurrState still holds
	 * DOWNLOAD_UPDATE_INFO then, so it is reported as a version download failure.
	 */
	public LibListUpdateManager(Context context, Handler handlerInParent) {
		this.mContext = context;
		this.mHandlerInParent = handlerInParent;
		setSavePath();
		createLogFile();
	}

	private void sendMsg2Parent(int msg) {
		mHandlerInParent.sendEmptyMessage(msg);
	}

	public void CheckUpdate() {
		downloadUpdateInfo();
	}

	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.download);
		builder.setMessage(mUpdateInfo.getDesc());
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadListDialog();
					}
				});

		builder.setNegativeButton(R.string.quit,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendMsg2Parent(SplashActivity.CLOSE);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showDownloadListDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.downloading);
		View v = LayoutInflater.from(mContext).inflate(
				R.layout.layout_download_apk, null);
		// This is the bar that DOWNLOAD_PROGRESS updates; while it is null, progress messages are
		// ignored.
		mProgressBar = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);

		builder.setNegativeButton(R.string.quit,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only raises the flag; the running download stops after its current
						// chunk.
						mCancelUpdate = true;
					}
				});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();

		downloadList();
	}

	public String getLibInfoFileFullPath() {
		return mSavePath+"/"+LIB_INFO_FILENAME;
	}

	private void setSavePath() {
		mSavePath = CommonInfo.getInstance().getLibInfoSavePath();
		File file = new File(mSavePath);
		// The directory is not created here; a missing one is reported through the handler.
		if (!file.exists()) {
			mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
		}
	}

	private boolean createLogFile() {
		boolean created = false;
		try {
			File f = new File(mSavePath, "debug.log");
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

	private void downloadUpdateInfo() {
		mCurrState = DOWNLOAD_UPDATE_INFO;
		new Thread(new Runnable() {
			public void run() {
				String strUrl = mContext.getResources().getString(
						R.string.lib_info_version_xml_url);
				download(strUrl, TMP_VERSION_XML);
			}
		}).start();
	}

	/**
	 * Reads the triple [need, error, errorCode]: [1,0,6] starts the list download, [0,1,5] posts
	 * FILE_NOT_FOUND, and [0,0,6] means the local list is current.
	 */
	private void tryDownloadList() {
		List<Integer> need_error = checkDownloadList();
		writeLog(need_error.get(0).toString() + "," + need_error.get(1).toString() + "," + need_error.get(2).toString());
		if (need_error.get(0) == 1) {
			downloadList();
		} else {
			if (need_error.get(1) == 1) {
				mHandler.sendEmptyMessage(need_error.get(2));
			} else {
				sendMsg2Parent(SplashActivity.UPDATE_LIB_LIST_DONE);
			}
		}
	}

	/**
	 * Also stores the remote info in mUpdateInfo, whose URL downloadList reads, so this must run
	 * before stage 2.
	 */
	private List<Integer> checkDownloadList() {
		int need = 0, error = 0;
		int errorCode = FILE_OPERATION_FAILED;
		ArrayList<Integer> arr = new ArrayList<Integer>();
		try {
			// read remote version info
			File remoteFile = new File(mSavePath, TMP_VERSION_XML);
			FileInputStream rfis = new FileInputStream(remoteFile);
			BufferedInputStream rbis = new BufferedInputStream(rfis);
			mUpdateInfo = LibListUpdateInfoParser.getUpdateInfo(rbis);
			rbis.close();

			// compare with local
			File localFile = new File(mSavePath, VERSION_XML);
			// With no local version.xml, the list is fetched whenever the temporary file exists.
			if (!localFile.exists()) {
				if (remoteFile.exists()) {
					need = 1;// need download new lib info file
					writeLog("need=true");
				} else {
					error = 1;// error!
					writeLog("error=true");
				}

				arr.add(need);
				arr.add(error);
				arr.add(errorCode);
				return arr;
			}

			File libInfoFile = new File(mSavePath, LIB_INFO_FILENAME);
			// A version file without the list file still forces a download.
			if (!libInfoFile.exists()) {
				need = 1;// need download lib info file
				arr.add(need);
				arr.add(error);
				arr.add(errorCode);
				return arr;
			}

			FileInputStream lfis = new FileInputStream(localFile);
			BufferedInputStream lbis = new BufferedInputStream(lfis);
			LibListUpdateInfo localInfo = LibListUpdateInfoParser
					.getUpdateInfo(lbis);
			lbis.close();
			// For example, local version 3 and remote 4 give need=1; equal versions keep the
			// current list and delete the temporary file, and a failed delete becomes
			// FILE_OPERATION_FAILED.
			if (localInfo.getVersion() < mUpdateInfo.getVersion()) {
				need = 1;// need new list
				writeLog("need=true");
			} else {
				if (!remoteFile.delete()) {
					error = 1;// error!
					writeLog("error=true");
				}
			}
		} catch (Exception e) {
			// Any exception, such as an unreadable temporary file, is reported as FILE_NOT_FOUND.
			errorCode = FILE_NOT_FOUND;
			writeLog("error=true, FILE_NOT_FOUND");
			error = 1;// error!
		}
		arr.add(need);
		arr.add(error);
		arr.add(errorCode);
		return arr;
	}

	private void downloadList() {
		mCurrState = DOWNLOAD_LIST;
		// Reset because progress messages go out only when the percent rises above this value,
		// which stage 1 may have left at 100.
		mCurrProgress = 0;
		new Thread(new Runnable() {
			public void run() {
				String strUrl = mUpdateInfo.getUrl();
				download(strUrl, LIB_INFO_FILENAME);
			}
		}).start();
	}

	private void download(String strUrl, String toSaveFile) {
		HttpURLConnection conn = null;
		FileOutputStream fos = null;
		try {
			File targetFile = new File(mSavePath, toSaveFile);
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			// Requests an uncompressed body so the reported content length matches the bytes read,
			// which the percent math depends on.
			conn.setRequestProperty("Accept-Encoding", "identity");
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				writeLog("code!=200");
				mHandler.sendEmptyMessageDelayed(DOWNLOAD_ERROR, SEND_MSG_DELAY);
				return;
			}

			int length = conn.getContentLength();
			// An unknown length, reported as -1, is treated as an error, like a non-200 response.
			if (length <= 0) {
				writeLog("length=" + Integer.toString(length));
				mHandler.sendEmptyMessageDelayed(DOWNLOAD_ERROR, SEND_MSG_DELAY);
				return;
			}

			InputStream ins = conn.getInputStream();
			BufferedInputStream is = new BufferedInputStream(ins);
			fos = new FileOutputStream(targetFile);

			int numread;
			int count = 0;
			int progress = 0;
			byte buf[] = new byte[1024];
			while ((numread = is.read(buf)) > 0) {
				count += numread;
				// For a 2048-byte body, the first 1024-byte chunk gives 50; a message is posted
				// only when the percent rises.
				progress = (int) (((float) count / length) * 100);
				if (progress > mCurrProgress) {
					mCurrProgress = progress;
					mHandler.sendEmptyMessageDelayed(DOWNLOAD_PROGRESS, SEND_MSG_DELAY);
				}

				fos.write(buf, 0, numread);
				// Breaking here leaves numread positive, so no completion is posted for a
				// cancelled download.
				if (mCancelUpdate) {
					break;
				}
			}

			// only a fully read stream counts as complete
			if (numread <= 0) {
				mHandler.sendEmptyMessageDelayed(DOWNLOAD_COMPLETE, SEND_MSG_DELAY);
			}
			fos.close();
			is.close();

			// Cancel ends in CLOSE through the handler's CANCEL_DOWNLOAD case.
			if (mCancelUpdate) {
				mHandler.sendEmptyMessageDelayed(CANCEL_DOWNLOAD, SEND_MSG_DELAY);
			}
		} catch (MalformedURLException e) {
			// Any failure becomes DOWNLOAD_ERROR, which handleDownloadError words by the current
			// stage.
			writeLog("MalformedURLException");
			mHandler.sendEmptyMessageDelayed(DOWNLOAD_ERROR, SEND_MSG_DELAY);
		} catch (IOException e) {
			writeLog("IOException");
			mHandler.sendEmptyMessageDelayed(DOWNLOAD_ERROR, SEND_MSG_DELAY);
		} catch (Exception e) {
			writeLog("Exception");
			mHandler.sendEmptyMessageDelayed(DOWNLOAD_ERROR, SEND_MSG_DELAY);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			// Closes the stream on paths that threw before the close above; closing an already
			// closed FileOutputStream has no effect.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Afterwards the fetched version becomes the local version.xml and the temporary file is gone.
	 */
	private void replaceVersionFile() {
		File localFile = new File(mSavePath, VERSION_XML);
		File remoteFile = new File(mSavePath, TMP_VERSION_XML);
		localFile.delete();
		remoteFile.renameTo(localFile);
	}

}
