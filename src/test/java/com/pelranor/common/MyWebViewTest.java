/*
 * Robolectric tests that drive MyWebView through AndroidApi.OpenWebView on a launched lobby
 * activity, and check what reaches the page, the game and other apps. Native calls are recorded as
 * strings in ShadowAndroidApi.calls, which is cleared before each test, and dialogs are found
 * through ShadowDialog. Handler and socket events post to the main looper, so tests idle it, or
 * step it with await, before asserting.
 */
package com.pelranor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelranor.lobby.Launch;
import com.pelranor.lobby.lobby;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ludo.ShadowAndroidApi;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest {

	private lobby activity;
	private final List<String> calls = ShadowAndroidApi.calls;

	@Before
	public void launch() throws Exception {
		activity = Launch.lobby(new Intent()).get();
		// Drops the intents the launch itself started, so later getNextStartedActivity calls
		// return only what a test causes.
		shadowOf(activity).clearNextStartedActivities();
		calls.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MyWebView open(String title, String url) {
		// Opens full screen with landscape flag "0", then runs the posted message so the dialog
		// exists before it is fetched.
		AndroidApi.OpenWebView(url, title, "0");
		idle();
		return (MyWebView) ShadowDialog.getLatestDialog();
	}

	// runs the main looper's tasks one at a time until the page is sent a script that starts so
	private static void await(WebView web, String script) throws InterruptedException {
		// Runs for up to 500 rounds: a pending task runs, otherwise the thread sleeps 10 ms so
		// socket threads can post. That allows about 5 seconds of idle waiting before the
		// assertion fails and shows the last URL.
		for (int i = 0; i < 500 && !String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(script); i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(script));
	}

	private static void tapClose(MyWebView dialog) {
		long now = SystemClock.uptimeMillis();
		// The close control is the view with id btnForward, and it reacts to a bare ACTION_UP
		// touch at 0,0.
		dialog.findViewById(RTools.getID("btnForward")).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	@Test
	public void openWebViewShowsTheTitleAndUrlAndTheCloseButtonClosesIt() {
		MyWebView dialog = open("Notice", "http://localhost/notice");
		assertTrue(dialog.isShowing());
		assertEquals("Notice", ((TextView) dialog.findViewById(RTools.getID("title"))).getText().toString());
		assertEquals("http://localhost/notice", shadowOf(dialog.GetWebView()).getLastLoadedUrl());

		tapClose(dialog);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void landscapeRequestTurnsTheScreenFirstAndClosingTurnsItBack() throws Exception {
		AndroidApi.OpenWebView("http://localhost/rank", "Rank", "1");
		// Landscape is already requested when OpenWebView returns, so the loop waits up to 100
		// rounds of 20 ms for the dialog to appear.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof MyWebView); i++) {
			Thread.sleep(20);
			idle();
		}
		MyWebView dialog = (MyWebView) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(dialog.isShowing());
		// Back closes a dialog that has no history, and the screen returns to portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void smallWebViewOpensAtItsSize() {
		AndroidApi.OpenWebView("http://localhost/bag", "Bag", "0", "320", "480");
		idle();
		MyWebView dialog = (MyWebView) ShadowDialog.getLatestDialog();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// A 320x480 request opens a floating window at half the display in each direction, within
		// one pixel. The default size opens a window that does not float.
		assertEquals(width / 2, params.width, 1);
		assertEquals(height / 2, params.height, 1);
		tapClose(dialog);
		assertFalse(dialog.isShowing());
		assertFalse(open("Notice", "http://localhost/notice").getWindow().isFloating());
	}

	@Test
	public void backGoesBackInTheHistoryBeforeItCloses() {
		MyWebView dialog = open("Notice", "http://localhost/notice");
		// With history available, back calls goBack once and leaves the dialog open.
		shadowOf(dialog.GetWebView()).setCanGoBack(true);
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(1, shadowOf(dialog.GetWebView()).getGoBackInvocations());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void callbackByJSSendsItsTextToTheGameAndMayClose() {
		MyWebView dialog = open("Notice", "http://localhost/notice");
		// The text goes to native code. "true" closes the dialog only while the page is on the
		// opened host. After a page start on another host the whole call is ignored, text
		// included, as the recorded calls show.
		dialog.CallbackByJS("buy=7", "false");
		idle();
		assertTrue(dialog.isShowing());
		WebView web = dialog.GetWebView();
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://elsewhere/", null);
		dialog.CallbackByJS("bad", "true");
		idle();
		assertTrue(dialog.isShowing());
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost/next", null);
		dialog.CallbackByJS("done", "true");
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("nativeSendUserData(buy=7)", "nativeSendUserData(done)"), calls);
	}

	@Test
	public void webSocketEventsReachThePageAndItSendsWhatThePageSends() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		Draft chat = new Draft_6455(Collections.<IExtension>emptyList(), Collections.<IProtocol>singletonList(new Protocol("chat")));
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0), Collections.singletonList(chat)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
			}

			public void onMessage(WebSocket conn, String message) {
				if (message.equals("bin")) {
					// Binary frames reach the page decoded as UTF-8 text, which this non-ASCII
					// character checks.
					conn.send("ü".getBytes(java.nio.charset.StandardCharsets.UTF_8));
				} else {
					conn.send("echo:" + message);
				}
				if (message.equals("bye")) {
					conn.close(4000, "done");
				}
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			public void onError(WebSocket conn, Exception ex) {
			}

			public void onStart() {
				started.countDown();
			}
		};
		server.start();
		started.await();
		MyWebView dialog = open("Chat", "http://localhost/chat");
		WebView web = dialog.GetWebView();

		// Commands are separated by underscores: "wsurl_wsprotocol_<url>_<protocol>" connects and
		// "wssend_<text>" sends. Socket events come back to the page as calls to
		// chatWebSocket.onopen, onmessage, onclose and onerror.
		dialog.CallbackByJS("wsurl_wsprotocol_ws://127.0.0.1:" + server.getPort() + "_chat", "false");
		await(web, "javascript:chatWebSocket.onopen()");
		dialog.CallbackByJS("wssend_hi", "false");
		await(web, "javascript:chatWebSocket.onmessage(\"echo:hi\")");
		dialog.CallbackByJS("wssend_bin", "false");
		await(web, "javascript:chatWebSocket.onmessage(\"ü\")");
		dialog.CallbackByJS("wssend_bye", "false");
		// The close arrives as a JSON string holding the code and the reason as data, quoted once
		// more as a JavaScript string argument.
		await(web, "javascript:chatWebSocket.onclose(" + JSONObject.quote("{\"code\":4000,\"data\":\"done\"}") + ")");
		server.stop();
		// Connecting again after the server stops must produce onerror with a code that starts
		// with "E".
		dialog.CallbackByJS("wsurl_wsprotocol_ws://127.0.0.1:" + server.getPort() + "_chat", "false");
		await(web, "javascript:chatWebSocket.onerror(\"{\\\"code\\\":\\\"E\\\"");
	}

	@Test
	public void rechargeOpensGojekOutsideAndClosingReportsCompleteOrAsksBeforeCancel() throws Exception {
		MyWebView dialog = open("Toko", "http://localhost/toko");
		WebView web = dialog.GetWebView();
		// A URL with a non-web scheme is handed to another app instead of loading in the page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "gojek://pay?id=1");
		assertEquals(Uri.parse("gojek://pay?id=1"), shadowOf(activity).getNextStartedActivity().getData());

		// CallbackByJS runs off the main thread, as a page bridge call does, with empty text and
		// close set. It shows a confirm dialog, and its negative button keeps the web dialog open.
		Thread page = new Thread(() -> dialog.CallbackByJS("", "true"));
		page.start();
		page.join();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(dialog.isShowing());

		// Tapping close also asks first. The positive answer closes the dialog and records the
		// first string in calls.
		tapClose(dialog);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() && ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());

		MyWebView paid = open("Toko", "http://localhost/toko");
		// Once a page whose URL contains airtime/complete has finished, close skips the question
		// and records the completion string instead.
		shadowOf(paid.GetWebView()).getWebViewClient().onPageFinished(paid.GetWebView(), "http://localhost/airtime/complete");
		tapClose(paid);
		assertFalse(paid.isShowing());
		assertEquals(Arrays.asList("nativeSendUserData(codapayClose)", "nativeSendUserData(codapayComplete)"), calls);
	}

	@Test
	public void fileChooserReturnsThePickedFileOrNullToThePage() {
		MyWebView dialog = open("Upload", "http://localhost/upload");
		final Uri[][] got = new Uri[2][];
		final int[] answers = { 0 };
		ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
			public void onReceiveValue(Uri[] value) {
				got[answers[0]++] = value;
			}
		};
		ShadowActivity shadow = shadowOf(activity);
		Uri picked = Uri.parse("content://media/external/images/media/9");

		// The chooser is started for result with request code 6. An OK result gives the page the
		// picked Uri, a cancel gives it null, and each chooser is answered exactly once.
		shadowOf(dialog.GetWebView()).getWebChromeClient().onShowFileChooser(dialog.GetWebView(), page, null);
		ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
		assertEquals(6, chooser.requestCode);
		shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

		shadowOf(dialog.GetWebView()).getWebChromeClient().onShowFileChooser(dialog.GetWebView(), page, null);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(picked), Arrays.asList(got[0]));
		assertEquals(2, answers[0]);
		assertNull(got[1]);
	}

	@Test
	public void downloadOpensOutsideAndWXEnjoySharesTypesTwoAndFour() {
		MyWebView dialog = open("Notice", "http://localhost/notice");
		// A download leaves the dialog: an outside activity opens the file URL.
		shadowOf(dialog.GetWebView()).getDownloadListener().onDownloadStart("http://localhost/app.apk", "", "", "", 10);
		assertEquals(Uri.parse("http://localhost/app.apk"), shadowOf(activity).getNextStartedActivity().getData());

		// Share type "1" starts nothing. Type "4" opens the system chooser with the content and
		// the link joined by a space.
		dialog.CallbackByJSForWXEnjoy("Win", "I won", "http://localhost/w", "1");
		assertNull(shadowOf(activity).getNextStartedActivity());
		dialog.CallbackByJSForWXEnjoy("Win", "I won", "http://localhost/w", "4");
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I won http://localhost/w", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void changeTitleAndGetTitle() {
		MyWebView dialog = open("Notice", "http://localhost/notice");
		dialog.ChangeTitle("Event");
		assertEquals("Event", ((TextView) dialog.findViewById(RTools.getID("title"))).getText().toString());
		// getTitle pulls the text between the title tags out of the HTML source.
		assertEquals("Big Win", dialog.getTitle("<html><head><title>Big Win</title></head></html>"));
	}
}
