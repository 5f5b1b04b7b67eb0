/*
 * Drives MyApplication's PubNub side against StubServers.pubnub. Each test signs in, joins the
 * player channel, then sends acked commands and checks what their callbacks hear. Web screens join
 * and leave the same channel through WebScreen, and the app's set of web screens decides whether
 * the chosen screen configuration counts as changed. Commands go out one at a time. Each waits for
 * its ack, a refusal or a five-second timeout on the main looper, and the tests advance that
 * looper by hand.
 */
package co.brivovik.jamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.brivovik.jamo.MyApplication.ScreenConfigState;
import co.brivovik.jamo.model.User;

import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stubs.StubServers;
import stubs.WebScreen;

public class MyApplicationTest extends AppTest {

	/** Records what a command's callback hears, in order. */
	static class Heard extends Callback {
		/**
		 * The app reports each outcome as the channel argument, so entries read "Acked", "Time
		 * out" or text starting "Failed: ", with one entry per callback.
		 */
		final List<String> said = new ArrayList<String>();

		@Override
		public void successCallback(String channel, Object message) {
			said.add(channel);
		}

		@Override
		public void errorCallback(String channel, PubnubError error) {
			said.add(channel);
		}
	}

	/** Connects the app to its player channel, and waits until what is published there reaches it. */
	static String joinPlayerChannel() {
		MyApplication app = MyApplication.myApplication;
		app.connectPN(false);
		app.subscribePlayerChannel();
		User me = app.mMyself;
		String channel = me.id + me.email.replace('@', 'a');
		// Listener "1" must be on both the channel and its "-pnpres" presence channel before
		// returning, so later publishes and presence events have a subscriber to reach.
		waitFor("the app on its channel", () -> StubServers.pubnub.isListening("1", channel)
				&& StubServers.pubnub.isListening("1", channel + "-pnpres"));
		return channel;
	}

	static WebScreen webScreen(String channel, String uuid) throws Exception {
		WebScreen screen = new WebScreen(channel, uuid);
		// Returns only once the screen's own subscription is heard, so commands published
		// afterwards can reach it.
		waitFor("the web screen", () -> StubServers.pubnub.isListening(uuid, channel));
		return screen;
	}

	@Test
	public void webScreenJoinsAcksCommandAndLeaves() throws Exception {
		signIn("ana@example.com");
		MyApplication app = MyApplication.myApplication;
		String channel = joinPlayerChannel();
		// With no web screen joined, choosing the web configuration counts as changed. The join
		// below makes it unchanged, and the leave makes it changed again.
		app.mCurrentScreenConfig = ScreenConfigState.ScreenConfiguredWeb;
		assertTrue(app.isScreenConfigChanged());

		WebScreen screen = webScreen(channel, "browser-ack");
		waitFor("the join", () -> app.mWebScreens.contains("browser-ack"));
		assertFalse(app.isScreenConfigChanged());

		Heard heard = new Heard();
		app.sendAckedMessage(new JSONObject().put("type", "ping"), true, heard);
		waitFor("the ack", () -> heard.said.size() == 1);
		assertEquals("Acked", heard.said.get(0));
		// The screen records the command's type, so the ping it received is its first entry.
		assertEquals("ping", screen.commands.get(0));

		screen.leave();
		waitFor("the leave", () -> app.mWebScreens.isEmpty());
		assertTrue(app.isScreenConfigChanged());
	}

	@Test
	public void unackedCommandsTimeOutOneAfterAnother() throws Exception {
		signIn("bo@example.com");
		MyApplication app = MyApplication.myApplication;
		joinPlayerChannel();
		Heard first = new Heard(), second = new Heard();
		app.sendAckedMessage(new JSONObject().put("type", "loadPlay"), true, first);
		app.sendAckedMessage(new JSONObject().put("type", "play"), true, second);

		// At 4.9 s nothing has timed out yet, and the next 0.1 s brings the first command to
		// exactly 5 s, when it times out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertTrue(first.said.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("[Time out]", first.said.toString());
		assertTrue(second.said.isEmpty());
		// The second command is still silent at 5 s and times out only at 10 s, so its timer
		// starts when the first is dropped, not when it was sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("[Time out]", second.said.toString());
	}

	/** A command larger than PubNub takes, so its publish is refused. */
	static JSONObject tooLarge() throws Exception {
		// Ten characters are appended per pass until the length reaches 40000, which takes 4000
		// passes and gives a 40000-character pad.
		StringBuilder pad = new StringBuilder();
		while (pad.length() < 40000) pad.append("0123456789");
		return new JSONObject().put("type", "loadPlay").put("pad", pad);
	}

	@Test
	public void refusedPublishDropsCommandWithItsError() throws Exception {
		signIn("bo@example.com");
		MyApplication app = MyApplication.myApplication;
		joinPlayerChannel();
		Heard heard = new Heard();
		app.sendAckedMessage(tooLarge(), true, heard);
		// The looper is never advanced here, so the single "Failed: " entry comes from the refusal
		// itself and not from a timeout.
		waitFor("the refusal", () -> heard.said.size() == 1);
		assertTrue(heard.said.get(0).startsWith("Failed: "));

		// The queue is empty again, so the next command goes out at once.
		Heard next = new Heard();
		app.sendAckedMessage(new JSONObject().put("type", "play"), true, next);
		// The command times out within 5 s of being sent, which shows it was published at once
		// rather than left waiting behind the dropped one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("[Time out]", next.said.toString());
	}

	@Test
	public void refusalAfterItsTimeOutLeavesTheNextCommandQueued() throws Exception {
		signIn("bo@example.com");
		MyApplication app = MyApplication.myApplication;
		joinPlayerChannel();
		Heard refused = new Heard(), next = new Heard();
		// Holding the stand-in PubNub keeps the refusal back until the tick has timed its command out.
		synchronized (StubServers.pubnub) {
			app.sendAckedMessage(tooLarge(), true, refused);
			app.sendAckedMessage(new JSONObject().put("type", "play"), true, next);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		// Once the monitor is released, the late refusal can post work to the main looper. This
		// loop waits up to 20 s of real time for that work to appear.
		long end = System.currentTimeMillis() + 20000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
		// The refused command must still hear only its timeout and not the late failure as well,
		// and the next command must still time out on its own within 5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("[Time out]", refused.said.toString());
		assertEquals("[Time out]", next.said.toString());
	}
}
