/*
 * Builds a full-screen VideoView with playback controls, points it at the URL from the Workout in
 * the "workout" extra, and starts playing as soon as the activity is created.
 */
package co.brivovik.jamo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import co.brivovik.jamo.model.Workout;

/**
 * Plays the video of the Workout under "workout".
 */
public class VideoPreviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Workout workout = (Workout) getIntent().getSerializableExtra("workout");
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		// getVideoURL is parsed as is, so the extra must carry a Workout that has a video URL.
		videoView.setVideoURI(Uri.parse(workout.getVideoURL()));
		videoView.start();
	}
}
