/*
 * Runs one workout from the "workout" extra. onCreate starts the video on the configured screen
 * and downloads the workout's reference sensor file. Only once that file is saved and parsed into
 * a MatchScore does startScoring register the sensors and begin the one-second tick. Every sensor
 * event is added to the MatchScore, with a time counted from the first event. Each tick shows the
 * rounded score, and after mWorkout.length ticks finishWorkout stops the sensors, passes the
 * workout and score on to ReportScoreActivity, and closes this screen.
 */
package co.brivovik.jamo;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import co.brivovik.jamo.model.Workout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.cast.MediaInfo;
import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Plays the workout under "workout" on the chosen screen and scores the phone's motion against the
 * workout's reference sensor file until the workout's length has passed, then reports the score.
 */
public class WiiActivity extends Activity implements SensorEventListener {
	private String TAG = getClass().getSimpleName();
	private static final int[] SENSOR_TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY};

	private Workout mWorkout;
	private MatchScore mMatchScore;
	private SensorManager mSensorManager;
	private TextView mScoreText;
	/**
	 * A value of -1 means no sensor event has arrived yet, and the first event's timestamp becomes
	 * time zero.
	 */
	private long mFirstEventTime = -1;
	/**
	 * Counts the ticks run so far, which is the number of seconds of scoring.
	 */
	private int mSeconds = 0;
	private Handler mHandler = new Handler();

	/**
	 * Shows the score once a second and ends the workout once its length has passed.
	 */
	private Runnable mTick = new Runnable() {
		// The tick posts itself again each second, so it keeps running until the count reaches the
		// workout length or stopScoring removes it.
		public void run() {
			mSeconds++;
			mScoreText.setText(Integer.toString(Math.round(mMatchScore.computeScore())));
			// For example, with length 30 the 30th tick, about 30 seconds after scoring started,
			// ends the workout instead of posting again.
			if (mSeconds >= mWorkout.length) {
				finishWorkout();
			} else {
				mHandler.postDelayed(mTick, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wii);
		mWorkout = (Workout) getIntent().getSerializableExtra("workout");
		((TextView) findViewById(R.id.wiiWorkoutName)).setText(mWorkout.name);
		mScoreText = (TextView) findViewById(R.id.wiiScore);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// The video starts before the sensor file has been fetched, and the score clock starts
		// only when the file arrives, so scoring can begin after the video does.
		playVideo();
		fetchSensorFile();
	}

	private void playVideo() {
		MyApplication myApplication = (MyApplication) getApplication();
		// A web screen gets a "play" command through the acked message channel, a Chromecast is
		// loaded with the workout's mp4 URL, and any other state plays nothing.
		if (myApplication.mCurrentScreenConfig == MyApplication.ScreenConfigState.ScreenConfiguredWeb) {
			try {
				JSONObject cmd = new JSONObject();
				cmd.put("type", "play");
				myApplication.sendAckedMessage(cmd, true, new Callback() {
					@Override
					public void successCallback(String channel, Object response) {
					}

					@Override
					public void errorCallback(String channel, PubnubError error) {
						Toast.makeText(getApplicationContext(), channel, Toast.LENGTH_LONG).show();
					}
				});
			} catch (Exception e) {
				Log.d(TAG, "play command error " + e);
			}
		} else if (myApplication.mCurrentScreenConfig == MyApplication.ScreenConfigState.ScreenConfiguredChromecast) {
			MediaInfo media = new MediaInfo.Builder(mWorkout.getVideoURL()).setContentType("video/mp4").build();
			myApplication.getVideoCastManager(this).loadMedia(media, true, 0);
		}
	}

	/**
	 * Saves the reference sensor file into the app's files, then starts scoring against it.
	 */
	private void fetchSensorFile() {
		StringRequest request = new StringRequest(Request.Method.GET, "http://media.example/" + mWorkout.sensorFile,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// Only the last name segment of sensorFile names the local copy, so it
							// always lands directly in the app's files directory.
							File file = new File(getFilesDir(), new File(mWorkout.sensorFile).getName());
							FileOutputStream out = new FileOutputStream(file);
							out.write(response.getBytes("UTF-8"));
							out.close();
							// mMatchScore has to be built and parsed before startScoring registers
							// the listener, because onSensorChanged uses it on every event.
							mMatchScore = new MatchScore(file.getPath());
							mMatchScore.parseSensorFile();
							startScoring();
						} catch (Exception e) {
							// A failure here only logs, so scoring never starts and the tick never
							// runs.
							Log.d(TAG, "sensor file error " + e);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), "Failed to load the workout " + error, Toast.LENGTH_LONG).show();
					}
				});
		((MyApplication) getApplication()).getRequestQueue().add(request);
	}

	private void startScoring() {
		for (int type : SENSOR_TYPES) {
			// All three sensor types report to this same listener at the game rate.
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(type), SensorManager.SENSOR_DELAY_GAME);
		}
		// The first tick is one second after scoring starts, which makes mSeconds equal whole
		// seconds scored.
		mHandler.postDelayed(mTick, 1000);
	}

	private void stopScoring() {
		mSensorManager.unregisterListener(this);
		mHandler.removeCallbacks(mTick);
	}

	private void finishWorkout() {
		// Stopping first means no sample arrives while the final score is taken, and the tick
		// cannot run finishWorkout a second time.
		stopScoring();
		Intent intent = new Intent(this, ReportScoreActivity.class);
		intent.putExtra("workout", mWorkout);
		// Math.round on the float score gives an int, so the report gets an int extra.
		intent.putExtra("score", Math.round(mMatchScore.computeScore()));
		startActivity(intent);
		finish();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mFirstEventTime < 0) {
			mFirstEventTime = event.timestamp;
		}
		// Event timestamps are in nanoseconds, so each sample's time is its nanoseconds since the
		// first event.
		mMatchScore.addSample(event, event.timestamp - mFirstEventTime);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onDestroy() {
		// This also stops scoring when the screen is left before the workout ends.
		stopScoring();
		super.onDestroy();
	}
}
