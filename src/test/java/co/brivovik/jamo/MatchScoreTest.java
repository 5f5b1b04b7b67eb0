package co.brivovik.jamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Sensor;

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

	private static String reference(int seconds) throws Exception {
		File file = File.createTempFile("reference", ".csv");
		file.deleteOnExit();
		Files.write(file.toPath(), StubServers.sensorFile(1, seconds).getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/** Feeds the reference's own rotation as gyroscope samples, one slot apart. */
	private static void rotate(MatchScore score, String path, int rows) throws Exception {
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		java.util.List<String> lines = Files.readAllLines(new File(path).toPath());
		for (int i = 0; i < rows; i++) {
			String[] r = lines.get(i).split(",");
			float[] values = {Float.parseFloat(r[9]), Float.parseFloat(r[10]), Float.parseFloat(r[11])};
			score.addSample(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(values).build(),
					i * 1000000000L / StubServers.SENSOR_RATE);
		}
	}

	@Test
	public void savedAndRestoredSamplesGiveTheSameScore() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String path = reference(40);
		MatchScore played = new MatchScore(path);
		played.parseSensorFile();
		rotate(played, path, 700);
		float score = played.computeScore();
		assertTrue(score > 0);
		played.saveSensor(context);

		MatchScore restored = new MatchScore(path);
		restored.parseSensorFile();
		restored.restoreSensor(context);
		restored.pos = played.pos;
		assertEquals(score, restored.computeScore(), 0f);
	}

	@Test
	public void referenceShorterThan600RowsScoresZero() throws Exception {
		String path = reference(29);
		MatchScore score = new MatchScore(path);
		score.parseSensorFile();
		assertEquals(581, score.refPos);
		rotate(score, path, 581);
		assertEquals(0f, score.computeScore(), 0f);
	}
}
