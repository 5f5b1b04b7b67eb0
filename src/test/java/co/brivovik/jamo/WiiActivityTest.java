/*
 * Follows a workout from the preview screen to a scored report and the leaderboard, and checks
 * that a selected cast route skips the screen choice. The web path needs three things in order: a
 * WebScreen on the signed-in user's player channel, loadPlay acked before WiiActivity starts, and
 * sensors added before that activity is built. Motion comes from the activity's reference file,
 * replayed as sensor events. The main looper is advanced one second for each second of samples so
 * the activity's timed work runs. The score then goes through ReportScoreActivity to the backend
 * and back out in LeaderboardActivity.
 */
package co.brivovik.jamo;

import static co.brivovik.jamo.MyApplicationTest.webScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.widget.ListView;
import android.widget.TextView;

import co.brivovik.jamo.model.User;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import stubs.WebScreen;

public class WiiActivityTest extends AppTest {
	/**
	 * Reference readings are in units of gravity, and multiplying by this constant gives m/s².
	 */
	static final float G = SensorManager.GRAVITY_EARTH;

	/**
	 * Also asserts the started activity's class, so a wrong screen fails here rather than when the
	 * intent is used.
	 */
	private static Intent started(android.app.Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static float f(String[] row, int i) {
		return Float.parseFloat(row[i]);
	}

	@Test
	public void workoutPlayedOnWebScreenFromPlayToReport() throws Exception {
		User me = signIn("ana@example.com");
		// This is the player channel for user id 1 and this address, so the screen joins where the
		// app publishes.
		WebScreen screen = webScreen("1anaaexample.com", "browser-play");
		WorkoutPreviewActivity detail = Robolectric.buildActivity(WorkoutPreviewActivity.class,
				new Intent().putExtra("workout", workout(1))).setup().get();
		detail.findViewById(R.id.detailPlayBtn).performClick();
		ConfigScreenActivity config = Robolectric.buildActivity(ConfigScreenActivity.class,
				started(detail, ConfigScreenActivity.class)).setup().get();
		// Waits for the join so the configuration screen has a web screen to send to.
		waitFor("the web screen", () -> !MyApplication.myApplication.mWebScreens.isEmpty());
		config.findViewById(R.id.configWeb).performClick();
		// mPendingCommands is private and is read by reflection. An empty list means loadPlay was
		// acked rather than still waiting.
		List<?> pending = org.robolectric.util.ReflectionHelpers.getField(MyApplication.myApplication, "mPendingCommands");
		waitFor("loadPlay acked", () -> screen.commands.contains("loadPlay") && pending.isEmpty());
		config.findViewById(R.id.configButton).performClick();

		SensorManager sensors = (SensorManager) config.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
		// The sensors are added before WiiActivity is built, so they exist when it registers its
		// listeners.
		for (Sensor sensor : new Sensor[] {accelerometer, gyroscope, gravity}) shadowSensors.addSensor(sensor);
		WiiActivity wii = Robolectric.buildActivity(WiiActivity.class, started(config, WiiActivity.class)).setup().get();
		waitFor("play", () -> screen.commands.contains("play"));
		// A gravity listener appearing is taken as the sign that the reference file is ready and
		// recording has begun.
		waitFor("the reference file", () -> shadowSensors.hasListener(wii, gravity));

		// The phone moves as the reference recorded: acceleration and gravity in m/s2, rotation in rad/s.
		List<String> reference = Files.readAllLines(new File(wii.getFilesDir(), "boxing.csv").toPath());
		// The loop stops as soon as the activity finishes, so rows after the workout ends are not
		// sent.
		for (int i = 0; i < reference.size() && !wii.isFinishing(); i++) {
			String[] r = reference.get(i).split(",");
			// Timestamps are in nanoseconds, start at 1 s and are one sensor period apart. Row
			// SENSOR_RATE lands at exactly 2 s.
			long time = 1000000000L + i * 1000000000L / stubs.StubServers.SENSOR_RATE;
			shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(time)
					.setValues(new float[] {(f(r, 3) + f(r, 6)) * G, (f(r, 4) + f(r, 7)) * G, (f(r, 5) + f(r, 8)) * G}).build());
			shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope).setTimestamp(time)
					.setValues(new float[] {f(r, 9), f(r, 10), f(r, 11)}).build());
			shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setTimestamp(time)
					.setValues(new float[] {f(r, 3) * G, f(r, 4) * G, f(r, 5) * G}).build());
			// After each second's worth of rows the looper moves one second, letting the
			// activity's timed work run as it would in real time.
			if ((i + 1) % stubs.StubServers.SENSOR_RATE == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertTrue(wii.isFinishing());
		// Finishing must unregister every sensor listener.
		assertTrue(shadowSensors.getListeners().isEmpty());
		Intent report = started(wii, ReportScoreActivity.class);
		int score = report.getIntExtra("score", 0);
		assertTrue("score " + score, score > 0);

		int actions = backend().actions.size();
		ActivityController<ReportScoreActivity> reported = Robolectric.buildActivity(ReportScoreActivity.class, report).setup();
		ReportScoreActivity shown = reported.get();
		assertEquals(Integer.toString(score), ((TextView) shown.findViewById(R.id.reportScore)).getText().toString());
		assertEquals("@coach_ana", ((TextView) shown.findViewById(R.id.reportUsername)).getText().toString());
		waitFor("the posted score", () -> backend().actions.size() == actions + 1);
		int[] action = backend().actions.get(actions);
		// The posted action holds the workout id, the user id and the score, in that order.
		assertEquals("[1, " + me.id + ", " + score + "]", java.util.Arrays.toString(action));
		// Recreating must not post the score a second time, and the count is checked again at the
		// end.
		reported.recreate();

		LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class,
				new Intent().putExtra("workout", workout(1))).setup().get();
		ListView leaders = (ListView) board.findViewById(R.id.leaderList);
		waitFor("the leaders", () -> leaders.getAdapter().getCount() == 3);
		boolean listed = false;
		// The user's row may be anywhere among the three, so every row is checked for both name
		// and score.
		for (int i = 0; i < 3; i++) {
			android.view.View row = leaders.getAdapter().getView(i, null, leaders);
			listed |= ((TextView) row.findViewById(R.id.leaderName)).getText().toString().equals("@coach_ana")
					&& ((TextView) row.findViewById(R.id.leaderScore)).getText().toString().equals(Integer.toString(score));
		}
		assertTrue(listed);
		assertEquals("posted once, though recreated", actions + 1, backend().actions.size());
		screen.leave();
	}

	@Test
	public void playWithChromecastSelectedGoesStraightToItsVideo() throws Exception {
		signIn("bo@example.com");
		MyApplication app = MyApplication.myApplication;
		VideoCastManager cast = app.getVideoCastManager(app);
		// A route selected in MediaRouter, together with the Chromecast state, makes Play start
		// WiiActivity directly, skipping ConfigScreenActivity.
		MediaRouter.RouteInfo route = new MediaRouter.RouteInfo("Kitchen");
		MediaRouter.getInstance(app).addRoute(route);
		MediaRouter.getInstance(app).selectRoute(route);
		app.mCurrentScreenConfig = MyApplication.ScreenConfigState.ScreenConfiguredChromecast;

		WorkoutPreviewActivity detail = Robolectric.buildActivity(WorkoutPreviewActivity.class,
				new Intent().putExtra("workout", workout(1))).setup().get();
		detail.findViewById(R.id.detailPlayBtn).performClick();
		Robolectric.buildActivity(WiiActivity.class, started(detail, WiiActivity.class)).setup();
		// The cast media's content id must be the full video address, while the workout itself
		// holds only the relative video URL.
		assertEquals("http://video.example/boxing.mp4", cast.getRemoteMediaInformation().getContentId());
	}
}
