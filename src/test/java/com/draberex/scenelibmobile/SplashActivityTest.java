/*
 * Checks SplashActivity against the local server: when the library list is downloaded, the upgrade
 * dialog and its install path, the Later, back and forced-update choices, and the error dialog and
 * toasts for a missing or broken server file. Each test serves a copy of stubs/data with chosen
 * files replaced through data and starts the app afresh.
 */
package com.draberex.scenelibmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SplashActivityTest extends AppHost {
	/**
	 * An update file announcing version 2 with an APK link; %s is filled with true or false for
	 * force_update.
	 */
	private static final String NEWER = "<info><version>2</version><url>http://localhost:18765/slm.apk</url>"
			+ "<description>New scenes</description><force_update>%s</force_update></info>";

	/* waits for the dialog with this title */
	private static AlertDialog dialog(String title) {
		// Waits up to 10 s for the latest dialog to carry this title; a test that expects a new
		// dialog resets ShadowAlertDialog first, so an older one with the same title is not
		// matched.
		assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startDownloadsLibraryListOnlyWhenMissingOrNewer() throws Exception {
		startServer(DATA);
		startApp();
		assertTrue(new File(STORAGE, "com.draberex.scenelibmobile/apk").isDirectory());
		SelectSchoolActivity list = follow(SelectSchoolActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lv_school);
		assertTrue(runUntil(() -> lv.getAdapter() != null));
		assertEquals("City Library", lv.getAdapter().getItem(0).toString());

		// same version on the server: the list is not downloaded again
		File libInfo = new File(LIB_INFO, "lib_info.json");
		// Overwriting the list with a marker shows whether the next start replaces it.
		Files.writeString(libInfo.toPath(), "kept");
		startApp();
		follow(SelectSchoolActivity.class);
		assertEquals("kept", read(libInfo));

		// a newer version on the server: it is
		File data = data("lib_info_version.xml", read(new File(DATA, "lib_info_version.xml")).replace(">1<", ">2<"));
		startServer(data);
		startApp();
		follow(SelectSchoolActivity.class);
		assertEquals(read(new File(DATA, "lib_info.json")), read(libInfo));
		assertTrue(read(new File(LIB_INFO, "version.xml")).contains(">2<"));
	}

	@Test
	public void newerVersionConfirmedDownloadsApkAndStartsInstall() throws Exception {
		startServer(data("version.xml", String.format(NEWER, "false")));
		startApp();
		AlertDialog upgrade = dialog("A new version is available");
		assertEquals("New scenes", shadowOf(upgrade).getMessage().toString());
		assertEquals("Later", upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog("Downloading");
		Intent[] install = new Intent[1];
		assertTrue(runUntil(() -> (install[0] = nextStarted()) != null));
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(STORAGE, "com.draberex.scenelibmobile/apk/slm.apk");
		assertEquals(read(new File(DATA, "slm.apk")), read(apk));
		// After starting the installer, the splash kills its own process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void laterOrBackMovesOnButForcedUpdateOnlyQuits() throws Exception {
		startServer(data("version.xml", String.format(NEWER, "false")));
		startApp();
		dialog("A new version is available").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		follow(SelectSchoolActivity.class);

		// back on the dialog does as Later
		startApp();
		// Without the reset, the dialog from the previous start would satisfy the wait at once.
		ShadowAlertDialog.reset();
		dialog("A new version is available").cancel();
		follow(SelectSchoolActivity.class);

		startServer(data("version.xml", String.format(NEWER, "true")));
		SplashActivity splash = startApp();
		ShadowAlertDialog.reset();
		Button quit = dialog("A new version is available").getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Quit", quit.getText().toString());
		quit.performClick();
		assertTrue(runUntil(splash::isFinishing));
	}

	@Test
	public void serverDownOrBadVersionFileShowsErrorThenQuits() throws Exception {
		// The first pass has no server running yet in this test; the second serves a truncated
		// version file.
		for (boolean serverUp : new boolean[] { false, true }) {
			ShadowAlertDialog.reset();
			if (serverUp) {
				startServer(data("version.xml", "<info><version>2"));
			}
			SplashActivity splash = startApp();
			dialog("Could not get the update information").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(runUntil(splash::isFinishing));
		}

		// back on the error dialog quits too
		ShadowAlertDialog.reset();
		// The server from the second pass is still up with the truncated file, so the same error
		// dialog comes back.
		SplashActivity splash = startApp();
		dialog("Could not get the update information").cancel();
		assertTrue(runUntil(splash::isFinishing));
	}

	@Test
	public void libraryListVersionOrListMissingShowsToastAndCloses() throws Exception {
		String[][] missing = { { "lib_info_version.xml", "Could not download the library list's version" },
				{ "lib_info.json", "Could not download the library list" } };
		for (String[] m : missing) {
			File data = data();
			// Deleting one file from a fresh copy leaves the other in place, so each pass checks
			// one toast.
			new File(data, m[0]).delete();
			startServer(data);
			SplashActivity splash = startApp();
			assertTrue(runUntil(splash::isFinishing));
			assertEquals(m[1], ShadowToast.getTextOfLatestToast());
		}
	}
}
