/*
 * Checks the library list screen: two libraries shown, a tap that stores the chosen one and opens
 * identification, and the toasts for an empty or missing list file.
 */
package com.draberex.scenelibmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SelectSchoolActivityTest extends AppHost {

	static ListView shownList(SelectSchoolActivity activity) {
		ListView lv = (ListView) activity.findViewById(R.id.lv_school);
		// The adapter is set only once the list file has loaded, so this waits for the load, for
		// at most 10 s.
		assertTrue(runUntil(() -> lv.getAdapter() != null));
		return lv;
	}

	@Test
	public void showsLibrariesAndTapSavesOneAndOpensIdentification() throws Exception {
		startServer(DATA);
		startApp();
		SelectSchoolActivity list = follow(SelectSchoolActivity.class);
		ListView lv = shownList(list);
		assertEquals(2, lv.getCount());
		assertEquals("University Library", lv.getItemAtPosition(1).toString());

		lv.performItemClick(null, 1, 1);
		assertTrue(list.isFinishing());
		assertEquals("univ", LibInfo.fromJson(read(new File(LIB_INFO, "curr_lib_info.json"))).getLibCode());
		follow(IdentificationActivity.class);

		// a later start goes straight to identification
		startApp();
		follow(SelectSchoolActivity.class);
		follow(IdentificationActivity.class);
	}

	@Test
	public void missingOrLibrarylessListFileTellsTheReader() throws Exception {
		startServer(DATA);
		startApp();
		follow(SelectSchoolActivity.class);
		File libInfo = new File(LIB_INFO, "lib_info.json");

		// The file exists but lists no library; building the activity directly, without the
		// splash, means the file is read as written rather than downloaded again.
		Files.writeString(libInfo.toPath(), "{\"liblist\":[]}");
		Robolectric.buildActivity(SelectSchoolActivity.class).setup();
		assertTrue(runUntil(() -> "Could not download the library list".equals(ShadowToast.getTextOfLatestToast())));

		libInfo.delete();
		Robolectric.buildActivity(SelectSchoolActivity.class).setup();
		assertTrue(runUntil(() -> "File not found".equals(ShadowToast.getTextOfLatestToast())));
	}
}
