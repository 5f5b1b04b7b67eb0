/*
 * Reads the finished workout and score from its intent and fills the report views from them and
 * from MyApplication.myApplication.mMyself. It then builds a multipart POST of workout_id and
 * score, whose reply and failure are only logged.
 */
package co.brivovik.jamo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import co.brivovik.jamo.model.Workout;
import co.brivovik.jamo.util.MultipartRequest;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.HashMap;

/**
 * Shows the finished workout's score and posts it once, when first created.
 */
public class ReportScoreActivity extends Activity {
	private String TAG = getClass().getSimpleName();

		@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_score);

		Intent intent = getIntent();
		Workout workout = (Workout)intent.getSerializableExtra("workout");
		// A missing score extra both shows and posts as 0.
		int score = intent.getIntExtra("score", 0);
		intent.getIntExtra("calories", 0);
		
		TextView routineName = (TextView)findViewById(R.id.reportRoutineName);
		routineName.setText(workout.name);
		
		TextView scoretext = (TextView)findViewById(R.id.reportScore);
		scoretext.setText(Integer.toString(score));
		
		TextView username = (TextView)findViewById(R.id.reportUsername);
		username.setText('@' + MyApplication.myApplication.mMyself.username);

		ImageView profilepic = (ImageView)findViewById(R.id.reportProfilePic);
		ImageLoader imageLoader = ((MyApplication)getApplication()).getImageLoader();        
		// The placeholder profile drawable is shown while the picture loads and also if loading
		// fails.
		imageLoader.get(MyApplication.myApplication.mMyself.getProfileURL(), 
				ImageLoader.getImageListener(profilepic, 
						R.drawable.placeholder_profile, R.drawable.placeholder_profile));

		String url = "https://app.example/a/actions/";
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("workout_id", Integer.toString(workout.id));
		param.put("score", Integer.toString(score));

		MultipartRequest jr =  new MultipartRequest(url,  null, Request.Method.POST,
	    		new Response.Listener<String>() {
	    	        @Override
	    	        public void onResponse(String response) {
	    	        	Log.d(TAG, "Logged score");
	    	        }
	    		},
	    		new Response.ErrorListener() {
	    			@Override
	    	        public void onErrorResponse(VolleyError error) {
	    				Log.d(TAG, "failed logging");
	    	        }
	    		}, 
	    		param);
		// A recreation such as rotation passes a non-null bundle; the request is still built but
		// not queued again.
		if (savedInstanceState == null)
			MyApplication.myApplication.getRequestQueue().add(jr);
	}
}
