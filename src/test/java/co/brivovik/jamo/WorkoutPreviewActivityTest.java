/*
 * Covers WorkoutPreviewActivity and LeaderboardActivity against the shared backend. It checks the
 * workout's details and counts, the links to author, preview and leaderboard, liking, paged
 * comments and new comments. The comment list pages as it is drawn: rendering the last row asks
 * for the next page. The tests therefore draw rows by hand through drawComments and wait for the
 * count to grow. Like and comment changes are checked both in the detail text and in the backend's
 * collections.
 */
package co.brivovik.jamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.brivovik.jamo.model.User;
import co.brivovik.jamo.model.Workout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class WorkoutPreviewActivityTest extends AppTest {

	private WorkoutPreviewActivity open(int workoutId) throws Exception {
		// Workouts are picked by backend id.
		Intent intent = new Intent().putExtra("workout", workout(workoutId));
		return Robolectric.buildActivity(WorkoutPreviewActivity.class, intent).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The comment rows, drawn as the list draws them, which loads the next page at the last row. */
	private static int drawComments(ListView list) {
		// Header views at the top of the list are not comments, so they are left out of the count
		// and skipped when drawing. For example, one header and four adapter items give three
		// comments, drawn at positions 1 to 3.
		int count = list.getAdapter().getCount() - list.getHeaderViewsCount();
		for (int i = 0; i < count; i++) list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
		return count;
	}

	@Test
	public void detailsShowWorkoutAndCounts() throws Exception {
		signIn("bo@example.com");
		WorkoutPreviewActivity detail = open(1);
		assertEquals("@coach_ana", text(detail.getWindow().getDecorView(), R.id.detailAuthorName));
		assertEquals("Mar 01, 2026", text(detail.getWindow().getDecorView(), R.id.detailTime));
		assertEquals("Jab, cross and hook combinations", text(detail.getWindow().getDecorView(), R.id.detailDescription));
		assertEquals("2 likes - 5 comments", text(detail.getWindow().getDecorView(), R.id.detailCount));

		detail.findViewById(R.id.detailAuthorName).performClick();
		// Tapping the author opens a profile with the author's User in the "user" extra.
		assertEquals("coach_ana", ((User) shadowOf(detail).getNextStartedActivity().getSerializableExtra("user")).username);
		detail.findViewById(R.id.detailPreviewBtn).performClick();
		Intent preview = shadowOf(detail).getNextStartedActivity();
		assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
		// The preview receives the workout with its relative video URL.
		assertEquals("boxing.mp4", ((Workout) preview.getSerializableExtra("workout")).videoURL);
		detail.findViewById(R.id.detailLeaderBtn).performClick();
		assertEquals(LeaderboardActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void likeThenUnlikeChangesIconCountAndServer() throws Exception {
		signIn("ana@example.com");
		WorkoutPreviewActivity detail = open(1);
		Button like = (Button) detail.findViewById(R.id.detailLikeBtn);
		// The icon is identified by the drawable resource it was created from, which is the plain
		// one before liking.
		assertEquals(R.drawable.detail_like, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());

		like.performClick();
		// The count changes asynchronously, so the test waits for the text before checking the
		// icon and the backend.
		waitFor("the like", () -> text(detail.getWindow().getDecorView(), R.id.detailCount).startsWith("3 likes"));
		assertEquals(R.drawable.detail_like_active, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());
		// The backend records this user's like of this workout under one key, and unliking must
		// remove it.
		assertTrue(backend().likes.contains("1:1"));

		like.performClick();
		waitFor("the unlike", () -> text(detail.getWindow().getDecorView(), R.id.detailCount).startsWith("2 likes"));
		assertEquals(R.drawable.detail_like, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());
		assertFalse(backend().likes.contains("1:1"));
	}

	@Test
	public void commentsLoadPageByPageAndStopAfterLast() throws Exception {
		signIn("bo@example.com");
		WorkoutPreviewActivity detail = open(1);
		ListView list = (ListView) detail.findViewById(R.id.detailList);
		// The first page holds three comments, and drawing its last row asks for the next page.
		waitFor("the first page", () -> drawComments(list) == 3);
		// The first row after the headers is the newest comment.
		View newest = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("Best one yet", text(newest, R.id.detailComment));
		assertEquals("@bo", text(newest, R.id.detailCommenterName));
		assertEquals("Mar 06, 2026", text(newest, R.id.detailCommentTime));

		// Drawing again reaches the second page, bringing the total to the five comments the
		// detail count reports.
		waitFor("the second page", () -> drawComments(list) == 5);
		// Allows time for any further page request to come back. The count must stay at five,
		// showing loading stops after the last page.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(5, drawComments(list));
	}

	@Test
	public void newCommentIsPostedAndShownFirstButBlankSendsNothing() throws Exception {
		signIn("bo@example.com");
		// Workout 3 starts with no comments, so after posting the list holds exactly one row.
		WorkoutPreviewActivity detail = open(3);
		ListView list = (ListView) detail.findViewById(R.id.detailList);
		int before = backend().comments.size();

		detail.findViewById(R.id.detailCommentBtn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("   ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Draining the looper lets any request the blank comment started reach the backend before
		// the count is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(before, backend().comments.size());

		detail.findViewById(R.id.detailCommentBtn).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Shoulders warm now");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the new comment", () -> drawComments(list) == 1);
		// The new comment is the first row after the headers.
		assertEquals("Shoulders warm now", text(list.getAdapter().getView(list.getHeaderViewsCount(), null, list),
				R.id.detailComment));
		assertEquals(before + 1, backend().comments.size());
	}

	@Test
	public void leaderboardRanksEachUsersBestScoreFromOne() throws Exception {
		signIn("bo@example.com");
		Intent intent = new Intent().putExtra("workout", workout(2));
		LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class, intent).setup().get();
		ListView list = (ListView) board.findViewById(R.id.leaderList);
		// Each user appears once, ranks count from 1, and scores run from highest to lowest.
		waitFor("the leaders", () -> list.getAdapter().getCount() == 2);
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("1 @coach_ana 40", text(first, R.id.leaderRank) + " " + text(first, R.id.leaderName) + " "
				+ text(first, R.id.leaderScore));
		assertEquals("2 @bo 15", text(second, R.id.leaderRank) + " " + text(second, R.id.leaderName) + " "
				+ text(second, R.id.leaderScore));
	}
}
