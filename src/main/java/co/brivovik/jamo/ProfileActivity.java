/*
 * Shows the user passed in the "user" intent extra: follower and follow counts, win-loss record,
 * picture, details and one action button. The button opens the editor on the signed-in user's own
 * profile. Otherwise it follows or unfollows through the server, but refuses when the signed-in
 * user has neither a Facebook id nor a password, or when the target's username looks anonymous.
 * Server results update the in-memory user and the follower count label. Everything here reads
 * MyApplication.myApplication.mMyself, which must be set.
 */
package co.brivovik.jamo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import co.brivovik.jamo.model.User;
import co.brivovik.jamo.util.AuthStringRequest;
import co.brivovik.jamo.util.MultipartRequest;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;

import org.json.JSONObject;

public class ProfileActivity extends ActionBarActivity {

	private User mUser;
	private boolean mIsMyself = false;
	private TextView mFollowLabel;
	private ImageButton mFollow;
	private Button mFollowers;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		Intent intent = getIntent();
		mUser = (User)intent.getSerializableExtra("user");
		
		// Compares by id; mIsMyself decides what the action button does and makes onResume show
		// the live signed-in user.
		if (mUser.id == MyApplication.myApplication.mMyself.id) {
			mIsMyself  = true;
		}
		
		mFollowers = (Button)findViewById(R.id.profileFollowers);
		mFollowers.setText(Integer.toString(mUser.numfollowers));

		Button following = (Button)findViewById(R.id.profileFollowing);
		following.setText(Integer.toString(mUser.numfollows));

		TextView winlose = (TextView)findViewById(R.id.profileWinlose);
		winlose.setText(mUser.wins + " - " + mUser.loses);
		
		mFollow = (ImageButton)findViewById(R.id.profileFollow);
		mFollowLabel = (TextView)findViewById(R.id.profileFollowLabel);
		// Only the edit and unfollow looks are set here; in every other case the image and label
		// from the layout stay.
		if (mIsMyself) {
			mFollow.setImageResource(R.drawable.profile_edit);
			mFollowLabel.setText(R.string.profile_edit);
		}
		else if (mUser.followedByMe) {
			mFollow.setImageResource(R.drawable.unfollowicon);
			mFollowLabel.setText(R.string.profile_unfollow);
		}
		
		// hide the 4 list buttons
		Button feedBtn = (Button)findViewById(R.id.profile_myfeed);
		feedBtn.setVisibility(View.INVISIBLE);

		Button historyBtn = (Button)findViewById(R.id.profile_myhistory);
		historyBtn.setVisibility(View.INVISIBLE);

		Button createdBtn = (Button)findViewById(R.id.profile_created);
		createdBtn.setVisibility(View.INVISIBLE);

		Button likedBtn = (Button)findViewById(R.id.profile_liked);
		likedBtn.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rereads mMyself so changes made to it elsewhere appear on return; the counts set in
		// onCreate are not refreshed.
		if (mIsMyself)
			mUser = MyApplication.myApplication.mMyself;

		ImageLoader imageLoader = ((MyApplication)getApplication()).getImageLoader();        

		NetworkImageView userPic = (NetworkImageView)findViewById(R.id.profileUserPic);
		userPic.setImageUrl(mUser.getProfileURL(), imageLoader);
		
		TextView userDetails = (TextView)findViewById(R.id.profileDetails);
		userDetails.setText(mUser.details);
	}
	
	public void onFollowersClicked(View v) {
	}
	
	public void onFollowingClicked(View v) {
	}
	
	/**
	 * Checks run in this order: own profile opens EditProfileActivity; a signed-in user with
	 * neither facebookId nor password is refused; a target whose username starts with "anon" and
	 * is exactly 13 characters long is refused; then the current follow state picks a DELETE or a
	 * POST.
	 */
	public void onFollowClicked(View v) {
		if (mIsMyself) {
			Intent intent = new Intent(getApplicationContext(), 
					EditProfileActivity.class);
			intent.putExtra("user", MyApplication.myApplication.mMyself);
			startActivity(intent);
		} else if ((MyApplication.myApplication.mMyself.facebookId == null)
				&& (MyApplication.myApplication.mMyself.password == null)) {
			Toast.makeText(getApplicationContext(),
			 		getResources().getString(R.string.profile_error_anonymous),
				 	Toast.LENGTH_LONG).show();
		} else if (mUser.username.startsWith("anon")
					&& (mUser.username.length() == 13)) {
			Toast.makeText(getApplicationContext(),
			 		getResources().getString(R.string.profile_error_followanon),
					Toast.LENGTH_LONG).show();
		} else if (mUser.followedByMe) {

			// already following - send a DELETE request
			String url = "https://app.example/a/follows/" + mUser.id + "/";
			
			// On success the local user is marked not followed, its follower count drops by one,
			// and the button changes back to follow.
			AuthStringRequest jr = new AuthStringRequest(
					Request.Method.DELETE, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							mUser.followedByMe = false;
							mUser.numfollowers -= 1;
							mFollowers.setText(Integer
									.toString(mUser.numfollowers));
							mFollow.setImageResource(R.drawable.followicon);
							mFollowLabel
									.setText(R.string.profile_follow);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// handle errors
							Toast.makeText(
									getApplicationContext(),
									"error: "
											+ error.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}, null);
			((MyApplication) getApplication()).getRequestQueue().add(jr);
		} else {
			// not being followed - Post this user to the follows set
			String url = "https://app.example/a/follows/";

			// The target's id is sent as a multipart form field.
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("id", Integer.toString(mUser.id));

			MultipartRequest jr = new MultipartRequest(url, null,
					Request.Method.POST,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject obj = new JSONObject(
										response);

								// A reply containing an id means the follow was created; any other
								// reply shows a not-found toast and leaves the state unchanged.
								if (obj.has("id")) {
									mUser.followedByMe = true;
									mUser.numfollowers += 1;
									mFollowers.setText(Integer
											.toString(mUser.numfollowers));

									mFollow.setImageResource(R.drawable.unfollowicon);
									mFollowLabel
											.setText(R.string.profile_unfollow);
								} else
									Toast.makeText(
											getApplicationContext(),
											"No matching user found.",
											Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								Toast.makeText(
										getApplicationContext(),
										"parsing error " + e,
										Toast.LENGTH_LONG)
										.show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// handle errors
							Toast.makeText(
									getApplicationContext(),
									"server error " + error,
									Toast.LENGTH_LONG).show();
						}
					}, param);
			MyApplication.myApplication.getRequestQueue().add(jr);
		}
	}

	public void onChallengeClicked(View v) {
		Toast.makeText(getApplicationContext(),
		 		"Challenge feature is coming soon",
			 	Toast.LENGTH_LONG).show();
	}
	
	public void onCreatedClicked(View v) {
	}
	
	public void onLikedClicked(View v) {
	}
	
	public void onFeedClicked(View v) {
	}
	
	public void onHistoryClicked(View v) {
	}
}
