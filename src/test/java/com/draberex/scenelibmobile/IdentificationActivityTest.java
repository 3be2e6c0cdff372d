/*
 * Drives the app under Robolectric from its start through the library list into
 * IdentificationActivity against the local server on stubs/data. It checks the screen's title,
 * visitor button, link row, reader and visitor login, and link pages. Each test opens a library by
 * its list position, where 0 is the city library and 1 the university library, then waits until
 * the reader-login button is enabled before touching the screen. Logins are followed into
 * AppActivity and judged by the id.json file they leave in the libinfo folder.
 */
package com.draberex.scenelibmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class IdentificationActivityTest extends AppHost {

	/* the app from its start to the identification of the library at this place in the list */
	private IdentificationActivity open(int position) throws Exception {
		startServer(DATA);
		startApp();
		ListView lv = SelectSchoolActivityTest.shownList(follow(SelectSchoolActivity.class));
		lv.performItemClick(null, position, position);
		return ready(follow(IdentificationActivity.class));
	}

	private static IdentificationActivity ready(IdentificationActivity id) {
		// Polls for up to 10 s; the test fails here if the reader-login button never becomes
		// enabled.
		assertTrue(runUntil(() -> id.findViewById(R.id.btn_readerLogin).isEnabled()));
		return id;
	}

	private static void type(IdentificationActivity id, String user, String password) {
		((EditText) id.findViewById(R.id.et_trueName)).setText(user);
		((EditText) id.findViewById(R.id.et_identificationNumber)).setText(password);
	}

	private static String toastAfter(View button) {
		// Clearing earlier toasts first means the result is the toast from this click, or null if
		// none appears within 10 s.
		ShadowToast.reset();
		button.performClick();
		runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/* the link cell at this place in the first row */
	private static View link(IdentificationActivity id, int i) {
		// Child 1 of layout_more is taken as the first row, and link i sits at child 1 + 2i, so i
		// = 2 reads child 5.
		ViewGroup row = (ViewGroup) ((ViewGroup) id.findViewById(R.id.layout_more)).getChildAt(1);
		return row.getChildAt(1 + 2 * i);
	}

	private static String linkTitle(IdentificationActivity id, int i) {
		return ((TextView) link(id, i).findViewById(R.id.text_title)).getText().toString();
	}

	@Test
	public void openingShowsLibraryVisitorLoginAndLinksOnceResourceUrlIsRead() throws Exception {
		IdentificationActivity id = open(0);
		assertEquals("City Library", ((TextView) id.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(View.VISIBLE, id.findViewById(R.id.btn_visiterLogin).getVisibility());
		assertEquals("News", linkTitle(id, 0));
		assertEquals("Opening hours", linkTitle(id, 1));
		assertEquals("Catalogue", linkTitle(id, 2));
		// The resource URL file is stored under the library code's folder, here city.
		assertTrue(new File(STORAGE, "com.draberex.scenelibmobile/city/resource_url.json").exists());
	}

	@Test
	public void backOpensListWithoutJumpAndLibraryWithoutVisitorsHidesVisitorLogin() throws Exception {
		IdentificationActivity id = open(0);
		id.findViewById(R.id.btn_titleBack).performClick();
		assertTrue(id.isFinishing());
		ListView lv = SelectSchoolActivityTest.shownList(follow(SelectSchoolActivity.class));

		// The list comes up here without jumping ahead even though a library is already stored.
		lv.performItemClick(null, 1, 1);
		IdentificationActivity univ = ready(follow(IdentificationActivity.class));
		assertEquals("University Library", ((TextView) univ.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(View.GONE, univ.findViewById(R.id.btn_visiterLogin).getVisibility());
	}

	@Test
	public void readerLoginChecksFieldsThenThePairWithTheServer() throws Exception {
		IdentificationActivity id = open(0);
		View login = id.findViewById(R.id.btn_readerLogin);
		assertEquals("ID cannot be empty", toastAfter(login));
		type(id, "reader1", "");
		assertEquals("Password cannot be empty", toastAfter(login));
		type(id, "reader1", "wrong");
		// The first two toasts come from checks for empty fields; the third needs the server to
		// reject a pair missing from its users file.
		assertEquals("Wrong ID or password", toastAfter(login));

		type(id, "reader1", "secret1");
		((CheckBox) id.findViewById(R.id.cb_savePassword)).setChecked(true);
		login.performClick();
		follow(AppActivity.class);
		IdInfo saved = IdInfo.fromJson(read(new File(LIB_INFO, "id.json")));
		assertEquals("reader1", saved.getId());
		assertEquals("secret1", saved.getPw());
		assertTrue(saved.isPasswordSaved());

		// opening again fills in the saved id and password; "show password" shows and hides it
		startApp();
		follow(SelectSchoolActivity.class);
		IdentificationActivity again = follow(IdentificationActivity.class);
		EditText pw = (EditText) again.findViewById(R.id.et_identificationNumber);
		assertEquals("reader1", ((EditText) again.findViewById(R.id.et_trueName)).getText().toString());
		assertEquals("secret1", pw.getText().toString());
		again.findViewById(R.id.cb_showPassword).performClick();
		assertTrue(pw.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		again.findViewById(R.id.cb_showPassword).performClick();
		assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);

		// without "save password" the password is not kept
		((CheckBox) again.findViewById(R.id.cb_savePassword)).setChecked(false);
		// Waits for the button to be enabled on this new screen before logging in with save
		// password unchecked.
		ready(again).findViewById(R.id.btn_readerLogin).performClick();
		follow(AppActivity.class);
		assertEquals("", IdInfo.fromJson(read(new File(LIB_INFO, "id.json"))).getPw());
	}

	@Test
	public void readerLoginWithServerDownTellsTheReader() throws Exception {
		IdentificationActivity id = open(0);
		// Stopped after the screen is ready, so only the login check fails to connect, and no
		// id.json may be written.
		stopServer();
		type(id, "reader1", "secret1");
		assertEquals("Could not reach the library's server", toastAfter(id.findViewById(R.id.btn_readerLogin)));
		assertFalse(new File(LIB_INFO, "id.json").exists());
	}

	@Test
	public void visitorLoginSavesVisitorAndOpensScenePlayer() throws Exception {
		IdentificationActivity id = open(0);
		id.findViewById(R.id.btn_visiterLogin).performClick();
		follow(AppActivity.class);
		// Matches the file's text exactly, including the space after the colon.
		assertTrue(read(new File(LIB_INFO, "id.json")).contains("\"is_visitor\": true"));
	}

	@Test
	public void linkOpensItsPageUnderItsTitle() throws Exception {
		IdentificationActivity id = open(0);
		link(id, 1).performClick();
		WebViewActivity page = follow(WebViewActivity.class);
		assertEquals("Opening hours", page.getTitle().toString());
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// The second link's page loads in the WebView that is the content view's first child.
		assertEquals("http://localhost:18765/city/hours.html", shadowOf(web).getLastLoadedUrl());
	}
}
