/*
 * Tests the screen-choice activity, opened for workout 1. The web icon moves between inactive,
 * active and selected as stub web screens appear, join, leave or time out, and selecting one sends
 * a "loadPlay" command. The tutorial pages change with the kind of account signed in, and a
 * Chromecast is offered only after a media route exists.
 */
package co.brivovik.jamo;

import static co.brivovik.jamo.MyApplicationTest.joinPlayerChannel;
import static co.brivovik.jamo.MyApplicationTest.webScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import co.brivovik.jamo.MyApplication.ScreenConfigState;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.WebScreen;

public class ConfigScreenActivityTest extends AppTest {

	private ConfigScreenActivity open() throws Exception {
		Intent intent = new Intent().putExtra("workout", workout(1));
		// setup takes the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(ConfigScreenActivity.class, intent).setup().get();
	}

	private static int image(ConfigScreenActivity config, int id) {
		// Icons are compared by the resource id their drawable was made from.
		return shadowOf(((ImageButton) config.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int visibility(ConfigScreenActivity config, int id) {
		return config.findViewById(id).getVisibility();
	}

	@Test
	public void webScreenFoundIsSelectedSentLoadPlayAndDroppedWhenItLeaves() throws Exception {
		signIn("ana@example.com");
		MyApplication app = MyApplication.myApplication;
		WebScreen screen = webScreen("1anaaexample.com", "browser-found");
		ConfigScreenActivity config = open();
		// A screen already present is found, so the icon goes active, but the continue button
		// stays hidden until that screen is selected.
		waitFor("the screen found by here_now", () -> image(config, R.id.configWeb) == R.drawable.computer_active);
		assertEquals(View.INVISIBLE, visibility(config, R.id.configButton));

		// Selecting shows the button, hides the pointer and sends "loadPlay" to the screen.
		config.findViewById(R.id.configWeb).performClick();
		assertEquals(R.drawable.computer_selected, image(config, R.id.configWeb));
		assertEquals(View.VISIBLE, visibility(config, R.id.configButton));
		assertEquals(View.INVISIBLE, visibility(config, R.id.configPointer));
		waitFor("loadPlay", () -> screen.commands.contains("loadPlay"));

		// A second click drops the selection, and the state falls back to not configured.
		config.findViewById(R.id.configWeb).performClick();
		assertEquals(R.drawable.computer_active, image(config, R.id.configWeb));
		assertEquals(ScreenConfigState.ScreenNotConfigured, app.mCurrentScreenConfig);

		// The screen is selected again, then it leaves the player channel. That sets the icon to
		// inactive, clears the state and hides the button.
		config.findViewById(R.id.configWeb).performClick();
		joinPlayerChannel();
		screen.leave();
		waitFor("the leave", () -> image(config, R.id.configWeb) == R.drawable.computer_inactive);
		assertEquals(ScreenConfigState.ScreenNotConfigured, app.mCurrentScreenConfig);
		assertEquals(View.INVISIBLE, visibility(config, R.id.configButton));
	}

	@Test
	public void setupSlidesUpAndAJoiningScreenIsSelected() throws Exception {
		signIn("bo@example.com");
		ConfigScreenActivity config = open();
		// With no screen known yet, choosing web slides up the setup panel.
		String channel = joinPlayerChannel();
		config.findViewById(R.id.configWeb).performClick();
		assertEquals(View.VISIBLE, visibility(config, R.id.configSetupWeb));

		WebScreen screen = webScreen(channel, "browser-joins");
		// A screen that joins later is selected automatically and made the configured web screen.
		waitFor("the join", () -> image(config, R.id.configWeb) == R.drawable.computer_selected);
		assertEquals(ScreenConfigState.ScreenConfiguredWeb, MyApplication.myApplication.mCurrentScreenConfig);
		waitFor("loadPlay", () -> screen.commands.contains("loadPlay"));
		// One more second of looper time lets the setup panel slide away after "loadPlay".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, visibility(config, R.id.configSetupWeb));
		screen.leave();
	}

	@Test
	public void tutorialPagesFollowTheKindOfAccount() throws Exception {
		signIn("bo@example.com");
		ConfigScreenActivity config = open();
		ViewPager pager = (ViewPager) config.findViewById(R.id.configTutorialPager);
		// There are three pages. The middle one is a sentence naming the email for bo, the
		// config_webtutorial2a text for cam, and the config_webtutorial2b text followed by
		// "trial@fitapp" for the trial user.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(config.getString(R.string.config_webtutorial1), page(pager, 0));
		assertEquals(config.getString(R.string.config_webtutorial3), page(pager, 2));
		assertEquals("Sign in there as bo@example.com with your password.", page(pager, 1));
		signIn("cam@example.com");
		assertEquals(config.getString(R.string.config_webtutorial2a), page(pager, 1));
		signIn("trial@fitapp.example");
		assertEquals(config.getString(R.string.config_webtutorial2b) + "trial@fitapp", page(pager, 1));
	}

	private static String page(ViewPager pager, int position) {
		// instantiateItem builds the page view, and the page's title text is read from it.
		View page = (View) pager.getAdapter().instantiateItem(pager, position);
		return ((TextView) page.findViewById(R.id.tutorialTitle)).getText().toString();
	}

	@Test
	public void failedLoadPlayRevertsToNotConfigured() throws Exception {
		signIn("bo@example.com");
		ConfigScreenActivity config = open();
		joinPlayerChannel();
		// A screen name with no stub screen behind it never acknowledges "loadPlay".
		MyApplication.myApplication.mWebScreens.add("browser-gone");
		config.findViewById(R.id.configWeb).performClick();
		assertEquals(R.drawable.computer_selected, image(config, R.id.configWeb));

		// After five seconds without an answer, a "Time out" toast appears, the state goes back to
		// not configured, and the icon goes back to active.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("Time out", ShadowToast.getTextOfLatestToast());
		assertEquals(ScreenConfigState.ScreenNotConfigured, MyApplication.myApplication.mCurrentScreenConfig);
		assertEquals(R.drawable.computer_active, image(config, R.id.configWeb));
		assertEquals(View.INVISIBLE, visibility(config, R.id.configButton));
	}

	@Test
	public void chromecastIsOfferedOnceFoundAndSelected() throws Exception {
		signIn("bo@example.com");
		ConfigScreenActivity config = open();
		config.findViewById(R.id.configChromecastBackground).performClick();
		// Without a route, tapping the Chromecast background opens a dialog with the no-Chromecast
		// title.
		assertEquals(config.getString(R.string.config_nochromecast_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Adding a route makes the Chromecast icon active, shows the route button and disables the
		// background.
		MediaRouter.getInstance(config).addRoute(new MediaRouter.RouteInfo("Living room"));
		assertEquals(R.drawable.chromecast_active, image(config, R.id.configChromecastBackground));
		assertEquals(View.VISIBLE, visibility(config, R.id.media_route_button));
		assertFalse(config.findViewById(R.id.configChromecastBackground).isEnabled());

		// Choosing through the route button selects the Chromecast and shows the continue button,
		// yet the app doesn't report the screen config as changed.
		config.findViewById(R.id.media_route_button).performClick();
		assertEquals(R.drawable.chromecast_selected, image(config, R.id.configChromecastBackground));
		assertEquals(View.VISIBLE, visibility(config, R.id.configButton));
		assertFalse(MyApplication.myApplication.isScreenConfigChanged());
	}
}
