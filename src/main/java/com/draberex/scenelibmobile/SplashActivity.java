/*
 * Splash screen that, when it is the task root, prepares the external-storage folders and, after a
 * two-second delay, runs UpdateManager's version check on a worker thread. Results come back as
 * messages to mHandler. CLOSE finishes the activity, or first shows an error dialog. MOVE_ON
 * starts the library-list check. UPDATE_LIB_LIST_DONE opens SelectSchoolActivity and finishes.
 * Pressing back cancels a check that has not started yet and makes the handler ignore every later
 * message.
 */
package com.draberex.scenelibmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;

public class SplashActivity extends Activity {

	/**
	 * Message codes that UpdateManager posts to mHandler; for CLOSE, arg1 carries an error string
	 * resource id (0 for none) and obj an optional cause text.
	 */
	public static final int CLOSE = 1;
	public static final int MOVE_ON = 2;
	public static final int UPDATE_LIB_LIST_DONE = 3;

	private static final int ERROR_MSG_SHOW_DURATION = 10;

	private UpdateManager mUpdateManager;

	private LibListUpdateManager mLibListUpdateManager;

	// 检测新版本延迟2秒
	private Runnable mDelayCheckUpdate;

	/**
	 * Cleared only by finishImpl, so messages that worker threads post after a back press are
	 * dropped instead of opening screens or dialogs.
	 */
	private boolean mHandleUserMessage = true;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (mHandleUserMessage == false) {
				return;
			}

			switch (msg.what) {
			case CLOSE:
				handleClose(msg.arg1, msg.obj);
				break;

			case MOVE_ON:
				updateLibList();
				break;
			case UPDATE_LIB_LIST_DONE:
				moveOnAndClose();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A zero id finishes quietly; otherwise finishing waits until the user quits or cancels the
	 * dialog.
	 */
	private void handleClose(int errorResId, Object obj) {
		if (errorResId == 0) {
			finish();
		} else {
			showErrorMsgDialog(errorResId, obj);
		}
	}

	private void showErrorMsg(int msgResId) {
		Toast toast = Toast.makeText(this, msgResId, Toast.LENGTH_LONG);
		toast.setDuration(ERROR_MSG_SHOW_DURATION);
		toast.show();
	}

	private void showErrorMsgDialog(int msgResId, Object obj)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msgResId);
		
		String causeMsg = obj == null ? "" : (String)obj;
		builder.setMessage(causeMsg);

		builder.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Message msg = Message.obtain();
				msg.what = SplashActivity.CLOSE;
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
			}
		});
		// Cancelling sends CLOSE with arg1 left at 0, so it finishes the same way the quit button
		// does.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mHandler.sendEmptyMessage(SplashActivity.CLOSE);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A launch into a task that already has activities below this one finishes at once and
		// leaves the running flow alone.
		if (isTaskRoot() == false) {
			this.finish();
		} else {
			setContentView(R.layout.activity_splash);

			setSavePath();
			createSavePath();

			checkApkUpdate();
		}
	}

	private void setSavePath() {
		String sdpath = Environment.getExternalStorageDirectory() + "/";
		String pkg = SplashActivity.this.getPackageName();
		String savePath = sdpath + pkg;

		CommonInfo.getInstance().setTopSavePath(savePath);
	}

	/**
	 * Order matters: mkdir creates a single level, so the top folder must exist before the APK and
	 * library-info subfolders; && stops at the first failure.
	 */
	private boolean createSavePath() {
		return createPath(CommonInfo.getInstance().getTopSavePath())
				&& createPath(CommonInfo.getInstance().getApkSavePath())
				&& createPath(CommonInfo.getInstance().getLibInfoSavePath());
	}

	private boolean createPath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}
		return file.exists();
	}

	/**
	 * Needs mLibListUpdateManager from updateLibList, which runs only after MOVE_ON, so this is
	 * reached only through UPDATE_LIB_LIST_DONE.
	 */
	private void moveOn() {
		InitData.getInstance().setLibInfoFileFullPath(
				mLibListUpdateManager.getLibInfoFileFullPath());
		
		Intent intent = new Intent(getApplicationContext(),
				SelectSchoolActivity.class);
		startActivity(intent);
	}
	
	private void moveOnAndClose(){
		moveOn();
		finish();
	}

	private void checkApkUpdate() {
		mDelayCheckUpdate = new Runnable() {
			@Override
			public void run() {
				mUpdateManager = new UpdateManager(SplashActivity.this, mHandler);
				new Thread(new Runnable() {
					public void run() {
						mUpdateManager.CheckUpdate();
					}
				}).start();
			}
		};

		mHandler.postDelayed(mDelayCheckUpdate, 2000);
	}

	private void updateLibList() {
		mLibListUpdateManager = new LibListUpdateManager(SplashActivity.this,
				mHandler);
		mLibListUpdateManager.CheckUpdate();
	}

	/**
	 * Removing the runnable only stops a check still waiting out its delay; a worker already
	 * running keeps posting, and the flag makes the handler ignore those messages.
	 */
	private void finishImpl() {
		mHandler.removeCallbacks(mDelayCheckUpdate);

		mHandleUserMessage = false;
	}

	@Override
	public void onBackPressed() {
		finishImpl();
		super.onBackPressed();
	}

}
