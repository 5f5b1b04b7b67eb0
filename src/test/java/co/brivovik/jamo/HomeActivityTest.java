/*
 * Tests the home list of workouts. The launcher resolves to HomeActivity, which sends a user who
 * isn't signed in to StartActivity. The list loads, refreshes and searches against the stub
 * backend, and a placeholder row stands in while a search finds nothing. Rows open the workout
 * preview, the author's profile and the video, and the menu opens the user's own profile.
 * loadedList waits until real workouts, not the placeholder, fill the list.
 */
package co.brivovik.jamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import co.brivovik.jamo.login.StartActivity;
import co.brivovik.jamo.model.User;
import co.brivovik.jamo.model.Workout;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class HomeActivityTest extends AppTest {

	/** The launcher in the manifest, started with no saved user. Also the README's start run. */
	@Test
	public void launcherWithNoUserShowsListAndStartScreen() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// The first activity that answers MAIN/LAUNCHER in this package must be HomeActivity.
		assertEquals(HomeActivity.class.getName(), launchers.get(0).activityInfo.name);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, main).setup().get();
		// No user is signed in during this test, so HomeActivity goes on to start StartActivity.
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());

		ListView list = (ListView) home.findViewById(R.id.homeList);
		// The three workouts still load without a user signed in.
		waitFor("the workouts", () -> list.getAdapter().getCount() == 3);
		// This run only prints the workout names and the texts of the start screen's buttons, and
		// asserts nothing about them.
		StringBuilder shown = new StringBuilder("Home: ");
		for (int i = 0; i < 3; i++) shown.append(((Workout) list.getAdapter().getItem(i)).name).append("; ");
		StartActivity start = Robolectric.buildActivity(StartActivity.class, started).setup().get();
		ViewGroup buttons = (ViewGroup) start.findViewById(R.id.startFacebook).getParent();
		shown.append("then the start screen: ");
		// Every child of the Facebook button's parent is cast to TextView.
		for (int i = 0; i < buttons.getChildCount(); i++) shown.append(((TextView) buttons.getChildAt(i)).getText()).append("; ");
		System.out.println(shown);
	}

	@Test
	public void placeholderRowShowsLoadingNoticeOnlyWhileRefreshing() throws Exception {
		signIn("bo@example.com");
		// A query that matches no workout leaves a single placeholder row once refreshing ends.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "no such workout");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, search).setup().get();
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.findViewById(R.id.srl_container);
		waitFor("the empty answer", () -> !refresh.isRefreshing());
		ListView list = (ListView) home.findViewById(R.id.homeList);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(home.getString(R.string.home_empty_notice), ((TextView) row).getText().toString());

		// onRefresh changes the placeholder to the loading notice straight away, before any answer
		// comes back.
		home.onRefresh();
		row = list.getAdapter().getView(0, null, list);
		assertEquals(home.getString(R.string.home_loading_notice), ((TextView) row).getText().toString());
	}

	@Test
	public void workoutPictureTakesHeightFromWidthAndAspect() {
		View cell = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.home_cell, null);
		View frame = cell.findViewById(R.id.homeSongFrame);
		cell.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// A width of 320 gives a height of 180, which is 320 times 9 divided by 16.
		assertEquals(320, frame.getMeasuredWidth());
		assertEquals(180, frame.getMeasuredHeight());
	}

	private static ListView loadedList(HomeActivity home, int count) {
		ListView list = (ListView) home.findViewById(R.id.homeList);
		// The count alone is not enough, since the placeholder row also counts. The first item has
		// to be a Workout with a name.
		waitFor(count + " workouts", () -> list.getAdapter().getCount() == count
				&& list.getAdapter().getItem(0) instanceof Workout && ((Workout) list.getAdapter().getItem(0)).name != null);
		return list;
	}

	@Test
	public void signedInListShowsWorkoutsAndRefreshes() throws Exception {
		signIn("bo@example.com");
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// With a user signed in, no start screen is opened.
		assertNull(shadowOf(home).getNextStartedActivity());
		ListView list = loadedList(home, 3);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Morning Boxing", ((TextView) row.findViewById(R.id.homeSongName)).getText().toString());
		assertEquals("@coach_ana", ((TextView) row.findViewById(R.id.homeAuthorName)).getText().toString());
		// The first workout shows the featured mark and the second doesn't, even though the second
		// row reuses the first row's view.
		assertEquals(View.VISIBLE, row.findViewById(R.id.homeFeatured).getVisibility());
		row = list.getAdapter().getView(1, row, list);
		assertEquals("Salsa Basics", ((TextView) row.findViewById(R.id.homeSongName)).getText().toString());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.homeFeatured).getVisibility());

		// The backend's third workout is renamed, and the refreshed list must show the new name.
		// The old name is put back afterwards so other tests see the data as seeded.
		backend().workouts.get(2).name = "Arm Circles Plus";
		home.onRefresh();
		waitFor("the refreshed list", () -> "Arm Circles Plus".equals(((Workout) list.getAdapter().getItem(2)).name));
		backend().workouts.get(2).name = "Arm Circles";
	}

	@Test
	public void searchListsOnlyMatchingWorkouts() throws Exception {
		signIn("bo@example.com");
		// Searching for "SALSA" finds "Salsa Basics", so the search ignores case.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "SALSA");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, search).setup().get();
		ListView list = loadedList(home, 1);
		assertEquals("Salsa Basics", ((Workout) list.getAdapter().getItem(0)).name);

		// The action bar's SearchView sends ACTION_SEARCH to the searchable activity: HomeActivity.
		Menu menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		assertTrue(MenuItemCompat.getActionView(menu.findItem(R.id.home_action_search)) instanceof SearchView);
		// ACTION_SEARCH in this package must resolve to HomeActivity.
		Intent searchable = new Intent(Intent.ACTION_SEARCH).setPackage(home.getPackageName());
		assertEquals(HomeActivity.class.getName(),
				home.getPackageManager().queryIntentActivities(searchable, 0).get(0).activityInfo.name);
	}

	@Test
	public void rowAuthorPreviewAndMenuOpenTheirScreens() throws Exception {
		signIn("bo@example.com");
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = loadedList(home, 3);
		View row = list.getAdapter().getView(0, null, list);

		// A row click opens the preview with that row's Workout in the "workout" extra.
		list.performItemClick(row, 0, 0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(WorkoutPreviewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Morning Boxing", ((Workout) intent.getSerializableExtra("workout")).name);

		// The author view opens ProfileActivity for the author. The username in the extra has no
		// "@", while the row shows one.
		row.findViewById(R.id.homeAuthor).performClick();
		intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("coach_ana", ((User) intent.getSerializableExtra("user")).username);

		row.findViewById(R.id.homePreviewBtn).performClick();
		intent = shadowOf(home).getNextStartedActivity();
		// The preview button's intent is run for real, and the VideoView it adds as the content's
		// first child holds the workout's video URL.
		VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
		VideoView video = (VideoView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://video.example/boxing.mp4", shadowOf(video).getVideoURIString());

		// The profile menu item opens the signed-in user's own profile.
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile));
		intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("bo", ((User) intent.getSerializableExtra("user")).username);
	}
}
