/*
 * Exercises ProfileActivity for another user, for anonymous users and for the signed-in user's own
 * profile, checking what it shows and what reaches the shared backend. Each profile is opened from
 * the backend's own JSON for that user, so the counts and details come from the same data the
 * tests then inspect. A test that changes a shared backend record puts it back at the end, so
 * later tests see the starting data.
 */
package co.brivovik.jamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import co.brivovik.jamo.model.User;
import co.brivovik.jamo.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ProfileActivityTest extends AppTest {

	private static ActivityController<ProfileActivity> profileOf(String email) throws Exception {
		User user = new User();
		// The backend's JSON for the user is loaded into a fresh User through Util.saveObject, so
		// the "user" extra has the same shape as server data.
		Util.saveObject(backend().userJson(backend().userByEmail(email), null), user);
		return Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("user", user)).setup();
	}

	private static String text(ProfileActivity profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	@Test
	public void anotherUsersProfileShowsCountsAndDetails() throws Exception {
		signIn("bo@example.com");
		ProfileActivity profile = profileOf("ana@example.com").get();
		assertEquals("1", text(profile, R.id.profileFollowers));
		assertEquals("0", text(profile, R.id.profileFollowing));
		// Wins and losses appear together as "wins - losses".
		assertEquals("5 - 2", text(profile, R.id.profileWinlose));
		assertEquals("Boxing coach", text(profile, R.id.profileDetails));
		assertEquals(profile.getString(R.string.profile_follow), text(profile, R.id.profileFollowLabel));
	}

	@Test
	public void followThenUnfollowUpdatesServerAndCount() throws Exception {
		signIn("ana@example.com");
		ProfileActivity profile = profileOf("cam@example.com").get();
		ImageButton follow = (ImageButton) profile.findViewById(R.id.profileFollow);

		follow.performClick();
		// The count changes asynchronously, so the test waits for it before checking the label and
		// the backend.
		waitFor("the follow", () -> text(profile, R.id.profileFollowers).equals("1"));
		assertEquals(profile.getString(R.string.profile_unfollow), text(profile, R.id.profileFollowLabel));
		// The backend keeps follows as "follower:target" id pairs. Here signed-in user 1 follows
		// user 3, and unfollowing must remove that exact pair.
		assertTrue(backend().follows.contains("1:3"));

		follow.performClick();
		waitFor("the unfollow", () -> text(profile, R.id.profileFollowers).equals("0"));
		assertEquals(profile.getString(R.string.profile_follow), text(profile, R.id.profileFollowLabel));
		assertFalse(backend().follows.contains("1:3"));
	}

	@Test
	public void anonymousViewerAndAnonymousTargetCannotFollow() throws Exception {
		int follows = backend().follows.size();
		signIn("trial@fitapp.example");
		ProfileActivity profile = profileOf("cam@example.com").get();
		profile.findViewById(R.id.profileFollow).performClick();
		// An anonymous viewer gets this toast instead of a follow.
		assertEquals(profile.getString(R.string.profile_error_anonymous), ShadowToast.getTextOfLatestToast());

		signIn("bo@example.com");
		profile = profileOf("trial@fitapp.example").get();
		profile.findViewById(R.id.profileFollow).performClick();
		// Following an anonymous target is refused with a different message.
		assertEquals(profile.getString(R.string.profile_error_followanon), ShadowToast.getTextOfLatestToast());
		// Queued main-looper work is run first, so any follow request the clicks had posted would
		// already have reached the backend. This makes the unchanged count meaningful.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(follows, backend().follows.size());
	}

	@Test
	public void ownProfileEditsDetailsAndShowsThemOnReturn() throws Exception {
		signIn("bo@example.com");
		ActivityController<ProfileActivity> controller = profileOf("bo@example.com");
		ProfileActivity profile = controller.get();
		// On the user's own profile the follow button is labelled as edit and opens
		// EditProfileActivity instead.
		assertEquals(profile.getString(R.string.profile_edit), text(profile, R.id.profileFollowLabel));

		profile.findViewById(R.id.profileFollow).performClick();
		Intent intent = shadowOf(profile).getNextStartedActivity();
		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
		EditText details = (EditText) edit.findViewById(R.id.edit_details);
		// The edit screen starts filled with the details currently stored.
		assertEquals("Runs every morning", details.getText().toString());
		details.setText("Runs every evening");
		edit.findViewById(R.id.edit_save).performClick();
		waitFor("the saved profile", () -> edit.isFinishing());
		assertEquals("Runs every evening", backend().userByEmail("bo@example.com").details);
		// Saving must leave the signed-in user's stored password in place.
		assertEquals("secret2", MyApplication.myApplication.mMyself.password);

		// Pausing and resuming reloads the details, so the edit shows without reopening the
		// profile.
		controller.pause().resume();
		assertEquals("Runs every evening", text(profile, R.id.profileDetails));
		// Restores the backend record for the tests that expect the original details.
		backend().userByEmail("bo@example.com").details = "Runs every morning";
	}
}
