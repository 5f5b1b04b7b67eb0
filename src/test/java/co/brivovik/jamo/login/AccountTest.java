/*
 * Walks the account screens against the shared backend: password sign-in and its failures, email
 * registration, Facebook sign-in and its failure, the anonymous trial, restoring and clearing a
 * saved user, and the terms and password-reset pages. Each path is judged by MyApplication's
 * signed-in user, what the backend holds, the toasts shown and whether the screen finishes.
 * Facebook sign-in takes its account from Session.setAccount, which must be cleared afterwards so
 * other tests sign nobody in.
 */
package co.brivovik.jamo.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;

import co.brivovik.jamo.AppTest;
import co.brivovik.jamo.HomeActivity;
import co.brivovik.jamo.MyApplication;
import co.brivovik.jamo.R;
import co.brivovik.jamo.WebViewActivity;
import co.brivovik.jamo.model.User;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	private static MyApplication app() {
		return MyApplication.myApplication;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Fills both fields and presses the button, then returns at once; callers wait for the outcome
	 * themselves.
	 */
	private static LoginActivity signInWith(String email, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.login_editEmail, email);
		type(login, R.id.login_editPassword, password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	@Test
	public void signInWithPasswordSavesUser() {
		LoginActivity login = signInWith("bo@example.com", "secret2");
		waitFor("the sign-in", () -> login.isFinishing());
		assertEquals("bo", app().mMyself.username);
		// The typed password is kept on the signed-in user, which later requests need for their
		// Basic header.
		assertEquals("secret2", app().mMyself.password);
	}

	@Test
	public void signInWithWrongPasswordFailsAndKeepsNoUser() {
		LoginActivity login = signInWith("bo@example.com", "wrong");
		waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fail to authenticate"));
		// A failed sign-in leaves nobody signed in and the login screen open.
		assertNull(app().mMyself);
		assertTrue(!login.isFinishing());
	}

	@Test
	public void signInWarnsOfEmptyPassword() {
		LoginActivity login = signInWith("bo@example.com", "");
		// An empty password is caught before any request, so the warning is checked without
		// waiting.
		assertEquals(login.getString(R.string.register_password_warning), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerWithEmailFromStartScreen() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		start.findViewById(R.id.startRegisterEmail).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();

		type(register, R.id.register_editPassword, "pw123");
		register.findViewById(R.id.register_button).performClick();
		// Without an email the form warns and sends nothing. The user count is taken only after
		// this step, so the later check counts just the real registration.
		assertEquals(register.getString(R.string.register_email_warning), ShadowToast.getTextOfLatestToast());
		int usersBefore = backend().users.size();

		type(register, R.id.register_editEmail, "dee@example.com");
		type(register, R.id.register_editUsername, "dee");
		register.findViewById(R.id.register_button).performClick();
		waitFor("the registration", () -> register.isFinishing());
		assertEquals(usersBefore + 1, backend().users.size());
		assertEquals("dee", app().mMyself.username);
		assertEquals("pw123", app().mMyself.password);

		// Receiving a cancelled result from the registration screen finishes the start screen.
		shadowOf(start).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertTrue(start.isFinishing());
	}

	@Test
	public void facebookSignInRegistersTheAccount() throws Exception {
		// Sets the account returned by the next Facebook login.
		Session.setAccount(new GraphUser("555000111", "Eve Stone", "eve@example.com"));
		try {
			StartActivity start = Robolectric.setupActivity(StartActivity.class);
			start.findViewById(R.id.startFacebook).performClick();
			waitFor("the Facebook sign-in", () -> start.isFinishing());
		} finally {
			// Cleared even if waiting fails, so later tests get a failing Facebook login, which
			// the failure test relies on.
			Session.setAccount(null);
		}
		User me = app().mMyself;
		assertEquals("555000111", me.facebookId);
		// The username is the part of the email before '@', and no password is stored.
		assertEquals("eve", me.username);
		assertNull(me.password);
		// Later requests carry X-Vimo-User facebookId:email; the server refuses one it can't match.
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		android.widget.ListView list = (android.widget.ListView) home.findViewById(R.id.homeList);
		// Loading the three workouts shows the server accepted the Facebook user's header.
		waitFor("the workouts", () -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void facebookLoginFailureSignsNobodyIn() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		start.findViewById(R.id.startFacebook).performClick();
		// With no account set the login fails. Idling lets the failure run before checking that
		// nobody is signed in.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(app().mMyself);
		assertTrue(!start.isFinishing());
	}

	@Test
	public void tryWithoutAccountSignsInAnonymousUser() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		start.findViewById(R.id.startTry).performClick();
		waitFor("the trial user", () -> start.isFinishing());
		User me = app().mMyself;
		// The username is "anon" plus nine digits. The trial user has the shared trial email and
		// neither a password nor a Facebook id.
		assertTrue(me.username.matches("anon\\d{9}"));
		assertEquals("trial@fitapp.example", me.email);
		assertNull(me.password);
		assertNull(me.facebookId);
	}

	@Test
	public void savedUserIsRestoredByNewStartAndGoneAfterLogOut() throws Exception {
		signIn("ana@example.com");
		// Clearing the user and running onCreate again acts as a fresh start, which must reload
		// the saved user along with its password.
		app().mMyself = null;
		app().onCreate();
		assertEquals("coach_ana", app().mMyself.username);
		assertEquals("secret1", app().mMyself.password);

		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		MenuItem logout = new RoboMenuItem(R.id.menu_logout);
		// Logging out clears the user, returns to StartActivity and removes the saved copy, so the
		// next onCreate restores nobody.
		home.onOptionsItemSelected(logout);
		assertNull(app().mMyself);
		assertEquals(StartActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		app().onCreate();
		assertNull(app().mMyself);
	}

	@Test
	public void termsAndPasswordResetOpenWebPages() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		start.findViewById(R.id.startTerms).performClick();
		WebViewActivity terms = Robolectric.buildActivity(WebViewActivity.class,
				shadowOf(start).getNextStartedActivity()).setup().get();
		assertEquals(start.getString(R.string.title_termsofuse), terms.getTitle());
		assertEquals("http://fitapp.example/termofuse/", lastUrl(terms));

		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.login_forgot).performClick();
		WebViewActivity reset = Robolectric.buildActivity(WebViewActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals(login.getString(R.string.title_forgotpassword), reset.getTitle());
		assertEquals("https://fitapp.example/accounts/password_reset/", lastUrl(reset));
	}

	private static String lastUrl(WebViewActivity activity) {
		// The WebView is expected as the first child of the content view, and the result is the
		// URL it last loaded.
		android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
		android.webkit.WebView web = (android.webkit.WebView) content.getChildAt(0);
		assertNotNull(web);
		return shadowOf(web).getLastLoadedUrl();
	}
}
