/*
 * Checks the application's basic wiring under Robolectric: the application singleton and image
 * loader at start-up, ProgressDialog2 replacing an earlier dialog, and SignedParams reaching
 * StubServer through a plain AsyncHttpClient. The private get helper sends a GET with an
 * Authorization header. It then blocks in waitUntil until either callback fills a one-slot array,
 * so each test reads the server's JSON answer synchronously. Store.newMember supplies the uuid and
 * auth token that each request needs.
 */
package com.bellerio.fangsgou;

import android.app.Activity;
import android.app.Dialog;

import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cz.msebera.android.httpclient.Header;
import stub.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class FoundationTest extends AppTestCase {
	@Test
	public void applicationStartsWithImageLoaderAndInstance() {
		assertSame(RuntimeEnvironment.getApplication(), FangsgouApplication.getInstance());
		assertTrue(ImageLoader.getInstance().isInited());
	}

	@Test
	public void aSecondProgressDialogTakesTheFirstOffTheScreen() {
		logout();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// One dismissProgress call must leave neither the first dialog nor the latest one on
		// screen, which shows that the second show replaced the first instead of stacking on it.
		Dialog first = ProgressDialog2.show(activity);
		first.show();
		ProgressDialog2.show(activity).show();
		ProgressDialog2.dismissProgress();
		assertFalse(first.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private JSONObject get(String url, SignedParams params, String auth) throws Exception {
		// A one-element array lets the anonymous handler write the answer, because an inner class
		// can only capture effectively final locals. A null slot means no reply has arrived yet.
		final JSONObject[] answer = new JSONObject[1];
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Authorization", auth);
		client.get(url, params.getParams(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				answer[0] = response;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				answer[0] = response;
			}
		});
		waitUntil(() -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void signedRequestReachesServer() throws Exception {
		JSONObject member = Store.newMember("13800000001", "signed");
		SignedParams params = new SignedParams();
		// The member's uuid is signed into the query under the key uuid. Getting errno 0 and the
		// nickname passed to newMember back shows that the signed parameter identified the member.
		params.addParam(member.getString("uuid"), "uuid", 10000);
		JSONObject answer = get("https://api.shop.example/v3/member/info", params, member.getString("auth"));
		assertEquals(0, answer.getInt("errno"));
		assertEquals("signed", answer.getJSONObject("result").getJSONObject("data").getString("nickname"));
	}

	@Test
	public void emptyValueSendsNoParameters() throws Exception {
		JSONObject member = Store.newMember("13800000002", "empty");
		SignedParams params = new SignedParams();
		// An empty value leaves getParams null, so the request goes out with no query string and
		// gets an error body whose errno is 404.
		params.addParam("", "uuid", 10000);
		assertNull(params.getParams());
		JSONObject answer = get("https://www.shop.example/v3/member/info", params, member.getString("auth"));
		assertEquals(404, answer.getInt("errno"));
	}
}
