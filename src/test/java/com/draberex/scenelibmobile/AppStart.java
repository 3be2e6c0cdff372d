package com.draberex.scenelibmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/*
 * The app's start: the stand-in server on stubs/data, then the launcher activity that the manifest
 * names, on a phone with its storage mounted. Each activity the app starts is followed, and each
 * screen, dialog and toast printed, until the app waits for the reader at the library list.
 * Run: mvn -q test -Dtest=AppStart   (the plain test run does not run it)
 */
public class AppStart extends AppHost {
	private Activity mShown;
	private boolean mPrinted;
	private AlertDialog mDialog;
	private int mToasts = 0;

	@Test
	public void start() throws Exception {
		startServer(DATA);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		show(launch);
		// runUntil returns false after 10 s. The last screen is then named as closed or waiting
		// instead of the test failing.
		if (!runUntil(this::step)) {
			System.out.println("== the app stopped on " + mShown.getClass().getSimpleName()
					+ (mShown.isFinishing() ? ", closed" : ", waiting"));
		}
	}

	private void show(Intent intent) throws Exception {
		// Builds whatever activity the intent names, so the walk follows the app without knowing
		// its screens in advance.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		mShown = Robolectric.buildActivity(cls, intent).setup().get();
		// Each newly shown screen is printed once.
		mPrinted = false;
	}

	/* follows the app and prints what it shows; true once the library list shows its libraries */
	private boolean step() {
		try {
			Intent next = nextStarted();
			if (next != null) {
				show(next);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ListView list = (ListView) mShown.findViewById(R.id.lv_school);
		// Screens without lv_school print at once. The library list waits until its adapter is
		// set, so its libraries appear in the output.
		if (!mPrinted && (list == null || list.getAdapter() != null)) {
			mPrinted = true;
			System.out.println("== " + mShown.getClass().getSimpleName());
			texts(mShown.getWindow().getDecorView());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog keeps returning the same dialog, so only a dialog not seen before
		// is printed.
		if (dialog != null && dialog != mDialog) {
			mDialog = dialog;
			StringBuilder b = new StringBuilder("   [dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					b.append("  [").append(button.getText()).append("]");
				}
			}
			System.out.println(b);
		}
		// ShadowToast counts every toast shown so far, and a rise in that count means there is a
		// new one to print.
		if (ShadowToast.shownToastCount() > mToasts) {
			mToasts = ShadowToast.shownToastCount();
			System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
		}
		// Ends the walk only once the library list has been printed with its adapter set.
		return mShown instanceof SelectSchoolActivity && mPrinted && list != null;
	}

	private static void texts(View v) {
		// An invisible view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// An adapter view prints its items. One without an adapter prints nothing, because the
		// ViewGroup branch below excludes it.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("   - " + list.getItemAtPosition(i));
			}
		} else if (v instanceof EditText) {
			System.out.println("   " + ((EditText) v).getHint() + ": " + ((EditText) v).getText());
		} else if (v instanceof Button) {
			System.out.println("   [" + ((Button) v).getText() + "]" + (v.isEnabled() ? "" : " (disabled)"));
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("   " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
