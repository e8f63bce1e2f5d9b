/*
 * Checks the about, agreement and feedback screens, each of which loads a URL stored in
 * Preferences into its WebView. check builds the screen, confirms the loaded URL and gives the
 * WebView a two-entry history. It shows that back first steps back inside the WebView and only
 * then finishes, while close finishes at once. A second instance is built for close because the
 * first one is already finishing.
 */
package com.bellerio.fangsgou.login;

import android.app.Activity;
import android.webkit.WebView;

import com.bellerio.fangsgou.Activity.Login.AboutActivity;
import com.bellerio.fangsgou.Activity.Login.AgreementActivity;
import com.bellerio.fangsgou.Activity.Login.FeedbackActivity;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPagesTest extends AccountTestCase {
	/** Opens the page, follows a link in it, goes back in its history, then leaves with back and close. */
	private void check(Class<? extends Activity> type, int webViewId, String url) {
		Activity page = Robolectric.buildActivity(type).setup().get();
		WebView webView = (WebView) page.findViewById(webViewId);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());

		// The WebView's own history of the stored page and a link followed in it.
		shadowOf(webView).pushEntryToHistory(url);
		// With this history the first back must call goBack once and keep the screen open, and the
		// second back must finish it.
		shadowOf(webView).pushEntryToHistory(url + "/more");
		clickText(page, "返回");
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(page.isFinishing());
		clickText(page, "返回");
		assertTrue(page.isFinishing());

		Activity again = Robolectric.buildActivity(type).setup().get();
		shadowOf((WebView) again.findViewById(webViewId)).pushEntryToHistory(url);
		shadowOf((WebView) again.findViewById(webViewId)).pushEntryToHistory(url + "/more");
		// Close finishes the screen even though its WebView could still go back.
		clickText(again, "关闭");
		assertTrue(again.isFinishing());
	}

	@Test
	public void aboutAgreementAndFeedbackLoadTheirStoredUrls() {
		// The URLs are stored before any screen is built, because each screen reads its URL when
		// it is created.
		Preferences preferences = prefs();
		preferences.setAboutUrl("https://www.shop.example/page/about");
		preferences.setAgreementUrl("https://www.shop.example/page/agreement");
		preferences.setFeedbackUrl("https://www.shop.example/page/feedback");

		check(AboutActivity.class, R.id.about_webview, "https://www.shop.example/page/about");
		check(AgreementActivity.class, R.id.agreement_webview, "https://www.shop.example/page/agreement");
		check(FeedbackActivity.class, R.id.feedback_webview, "https://www.shop.example/page/feedback");
	}
}
