// Stand-in for Facebook's SDK (a sign-in service). It signs in the account that a test or run has
// set with setAccount, else it reports the login as failed; callbacks come on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static GraphUser account;
	private static Session activeSession;

	private final SessionState state;
	final GraphUser user;

	private Session(GraphUser user) {
		this.user = user;
		this.state = user != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
	}

	/** The Facebook account that the next sign-in gets; null makes sign-in fail. */
	public static void setAccount(GraphUser user) {
		account = user;
	}

	/**
	 * allowLoginUI is ignored and no login screen shows, unlike the SDK.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session(account);
		activeSession = session;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.call(session, session.state,
						session.isOpened() ? null : new Exception("Facebook login failed"));
			}
		});
		return session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	/**
	 * Ignores the result it is given, unlike the SDK, which finishes the login from it.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return isOpened();
	}
}
