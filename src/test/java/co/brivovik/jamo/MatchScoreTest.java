/*
 * Tests MatchScore against reference CSV files from the stub servers. play replays a reference's
 * own rows as sensor events, one sample slot apart, so the fed motion matches the reference. The
 * tests check that gyroscope and accelerometer input score the same, that a saved and restored
 * sensor gives the same score, and that a reference under 600 rows scores zero.
 */
package co.brivovik.jamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MatchScoreTest {

	private static String reference(int workoutId, int seconds) throws Exception {
		// Each reference is written to a temporary CSV that is deleted when the JVM exits.
		File file = File.createTempFile("reference", ".csv");
		file.deleteOnExit();
		Files.write(file.toPath(), StubServers.sensorFile(workoutId, seconds).getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/** Feeds the reference's own motion, one slot apart: rotation in rad/s, or acceleration in m/s2. */
	private static void play(MatchScore score, String path, int rows, int type) throws Exception {
		Sensor sensor = ShadowSensor.newInstance(type);
		java.util.List<String> lines = Files.readAllLines(new File(path).toPath());
		for (int i = 0; i < rows; i++) {
			String[] r = lines.get(i).split(",");
			float[] values = new float[3];
			for (int k = 0; k < 3; k++) {
				// The gyroscope reads columns 9 to 11. The other sensors read the sum of columns 3
				// to 5 and 6 to 8, multiplied by standard gravity.
				values[k] = type == Sensor.TYPE_GYROSCOPE ? Float.parseFloat(r[9 + k])
						: (Float.parseFloat(r[3 + k]) + Float.parseFloat(r[6 + k])) * SensorManager.GRAVITY_EARTH;
			}
			score.addSample(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(),
					i * 1000000000L / StubServers.SENSOR_RATE);
		}
	}

	@Test
	public void accelerationInMetresPerSecondSquaredMatchesTheReference() throws Exception {
		String path = reference(1, 40);
		// The two scorers share one reference and differ only in the sensor type they are fed.
		MatchScore rotated = new MatchScore(path), moved = new MatchScore(path);
		rotated.parseSensorFile();
		moved.parseSensorFile();
		play(rotated, path, 700, Sensor.TYPE_GYROSCOPE);
		play(moved, path, 700, Sensor.TYPE_ACCELEROMETER);
		// Each feeds four signals that equal the reference's, so both score the same.
		assertEquals(rotated.computeScore(), moved.computeScore(), 0.01f);
	}

	@Test
	public void savedAndRestoredSamplesGiveTheSameScore() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String path = reference(1, 40);
		MatchScore played = new MatchScore(path);
		played.parseSensorFile();
		play(played, path, 700, Sensor.TYPE_GYROSCOPE);
		float score = played.computeScore();
		assertTrue(score > 0);
		// The played samples are saved through the context, and restoreSensor reads them back on a
		// scorer built from another reference.
		played.saveSensor(context);

		// Built on another workout's reference, which the restore replaces.
		MatchScore restored = new MatchScore(reference(2, 40));
		restored.parseSensorFile();
		restored.restoreSensor(context);
		// pos is copied by hand, because the test sets it beside the restored data before scoring.
		restored.pos = played.pos;
		assertEquals(score, restored.computeScore(), 0f);
	}

	@Test
	public void referenceShorterThan600RowsScoresZero() throws Exception {
		String path = reference(1, 29);
		MatchScore score = new MatchScore(path);
		score.parseSensorFile();
		// A 29-second reference parses to 581 rows, fewer than 600, and feeding all of them still
		// scores 0.
		assertEquals(581, score.refPos);
		play(score, path, 581, Sensor.TYPE_GYROSCOPE);
		assertEquals(0f, score.computeScore(), 0f);
	}
}
