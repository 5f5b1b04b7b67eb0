/*
 * Lets the user choose where the workout video will play, either a cast device or a linked web
 * screen, and then start the workout. The choice is held in the application-wide
 * mCurrentScreenConfig. Cast callbacks, the change callback and the button handlers all write it,
 * and each then calls updateUI. updateUI rebuilds the icons and the start button from that state,
 * the cast route count and the size of mWebScreens. Choosing a web screen sends a loadPlay command
 * so the video is preloaded there. The cast consumer is added in onResume and removed in onPause,
 * and the change callback is cleared in onDestroy.
 */
package co.brivovik.jamo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.brivovik.jamo.model.User;
import co.brivovik.jamo.model.Workout;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.pubnub.api.PubnubError;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONObject;

public class ConfigScreenActivity extends ActionBarActivity  {
	private String TAG = this.getClass().getSimpleName();

	private Button mConfigButton;
	private MediaRouteButton mMediaRouteButton;
	private ImageButton mChromecastBackground;
	private ImageButton mWebButton;
	private VideoCastManager mVideoCastManager;
	private IVideoCastConsumer mVideoCastConsumer;

	private ViewPager mTutorialPager;
	private View mSetupScreen;
	private int mRouteCount;
	private View mConfigPointer;

	private MyApplication myApplication;
	
	private Workout mWorkout;
	
	private boolean mWebTutorialUp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_screen);

		Intent i = getIntent();
		// The workout comes from the launching activity as a serialized extra. It is later passed
		// to WiiActivity and read by preloadWebVideo. A missing extra leaves it null.
		mWorkout = (Workout)i.getSerializableExtra("workout");
		
		mMediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);
		mChromecastBackground = (ImageButton)findViewById(R.id.configChromecastBackground);
		
		
		mConfigButton = (Button)findViewById(R.id.configButton);
		
		mWebButton = (ImageButton)findViewById(R.id.configWeb);
		mConfigPointer = findViewById(R.id.configPointer);
		

		mTutorialPager = (ViewPager)findViewById(R.id.configTutorialPager);
		mSetupScreen = findViewById(R.id.configSetupWeb);
		

		mVideoCastManager = ((MyApplication) getApplication()).getVideoCastManager(this);
		mVideoCastManager.addMediaRouterButton(mMediaRouteButton);
		
		// A cast device may already be selected when this screen opens. Marking the shared state
		// here makes the first updateUI show it as selected rather than only available.
		if (mVideoCastManager.mSelectedCastDevice != null){
			((MyApplication) getApplication()).mCurrentScreenConfig = MyApplication.ScreenConfigState.ScreenConfiguredChromecast;
		}

		TutorialPageAdapter tutorialPageAdapter = new TutorialPageAdapter();
		mTutorialPager.setAdapter(tutorialPageAdapter);
		
		CirclePageIndicator pageIndicator = (CirclePageIndicator)findViewById(R.id.configPageIndicator);
		pageIndicator.setViewPager(mTutorialPager);
		

		// Only availability, detection and selection changes affect the screen; the other events
		// are just logged. This consumer receives nothing until onResume adds it to the cast
		// manager.
		mVideoCastConsumer = new VideoCastConsumerImpl() {

			@Override
			public void onCastAvailabilityChanged(boolean castPresent) {
				ConfigScreenActivity.this.updateUI();
			}

			@Override
			public void onFailed(int resourceId, int statusCode) {
				Log.d(TAG, "failed ");
			}

			@Override
			public void onConnectionSuspended(int cause) {
				Log.d(TAG, "suspended ");
			}

			@Override
			public void onConnectivityRecovered() {
				Log.d(TAG, "recovered ");
			}

			@Override
			public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
				Log.d(TAG, "info " + info);
				
				ConfigScreenActivity.this.updateUI();
				
			}

			@Override
			public void onApplicationConnected(
					ApplicationMetadata appMetadata, String sessionId,
					boolean wasLaunched) {
				Log.d(TAG, "application connected");			 
			}
					    
			@Override
			public void onDeviceSelected(CastDevice device) {
				Log.d(TAG, "device " + device);
				// A null device means the selection was cleared, so the target falls back to
				// unconfigured. Either branch replaces any web choice, because the shared state
				// holds one target at a time.
				if (device != null){
					myApplication.mCurrentScreenConfig = MyApplication.ScreenConfigState.ScreenConfiguredChromecast;
				}
				else{
					myApplication.mCurrentScreenConfig = MyApplication.ScreenConfigState.ScreenNotConfigured;
				}

				ConfigScreenActivity.this.updateUI();
			}
		};
		
		
		// Assigned after the cast consumer is built. The consumer's methods read this field, but
		// they only run once onResume registers the consumer, and by then the field is set.
		myApplication = (MyApplication)getApplication();

        // The messaging connection and the player channel subscription are set up before the
        // change callback is installed below.
        myApplication.connectPN(false);
        myApplication.subscribePlayerChannel();
        
		myApplication.mChangeCallback = new MyApplication.ChangedCallback(){
			@Override
			public void onChanged(boolean someoneJoined){
				
				// When a screen leaves and none remain, a web choice is dropped. A chromecast
				// choice is left unchanged.
				if (!someoneJoined && myApplication.mWebScreens.size() == 0 &&
					myApplication.mCurrentScreenConfig == MyApplication.ScreenConfigState.ScreenConfiguredWeb){
					myApplication.mCurrentScreenConfig = MyApplication.ScreenConfigState.ScreenNotConfigured;
				}

				// A screen joining while the setup panel is up counts as the user finishing setup:
				// web becomes the target, the video is preloaded and the panel slides away. A join
				// while the panel is closed only refreshes the icon.
				if (someoneJoined && mWebTutorialUp){
					myApplication.mCurrentScreenConfig = MyApplication.ScreenConfigState.ScreenConfiguredWeb;
					preloadWebVideo();
					
					// if we have subscribed, hide the dialog.
					onSetupCancelClicked(null);
				}
				
				// update the web icon
				ConfigScreenActivity.this.updateUI();
			}
		};

		
		updateUI();
	}
	
	/**
	 * Recomputes everything on each call. By default the pointer is visible and the start button
	 * hidden, and a selected target of either kind reverses both. Example: one route, chromecast
	 * state and a selected device give chromecast_selected and a visible start button. Routes
	 * without a selected device give chromecast_active.
	 */
	private void updateUI(){
		mConfigPointer.setVisibility(View.VISIBLE);
		mConfigButton.setVisibility(View.INVISIBLE);
		
		// When routes exist, the background image is disabled and the route button is shown. When
		// there are none, the image is clickable and the route button is hidden.
		if (mVideoCastManager.mMediaRouterCallback.mRouteCount > 0){
			mChromecastBackground.setEnabled(false);
			mMediaRouteButton.setVisibility(View.VISIBLE);
			if (myApplication.mCurrentScreenConfig == MyApplication.ScreenConfigState.ScreenConfiguredChromecast
				&& mVideoCastManager.mSelectedCastDevice != null){
				mChromecastBackground.setImageResource(R.drawable.chromecast_selected);
				mConfigPointer.setVisibility(View.INVISIBLE);
				mConfigButton.setVisibility(View.VISIBLE);
				
			}
			else{
				mChromecastBackground.setImageResource(R.drawable.chromecast_active);
			}
		}
		else {
			mChromecastBackground.setImageResource(R.drawable.chromecast_inactive);
			mChromecastBackground.setEnabled(true);
			mMediaRouteButton.setVisibility(View.INVISIBLE);
		}
		
		// With no web screens the icon is inactive whatever the state is. Otherwise it shows
		// selected or active according to the shared state.
		if (myApplication.mWebScreens.size() == 0){
			mWebButton.setImageResource(R.drawable.computer_inactive);
			
		}
		else{
			if (myApplication.mCurrentScreenConfig == MyApplication.ScreenConfigState.ScreenConfiguredWeb){
				mWebButton.setImageResource(R.drawable.computer_selected);
				mConfigPointer.setVisibility(View.INVISIBLE);
				mConfigButton.setVisibility(View.VISIBLE);
			}
			else{
				mWebButton.setImageResource(R.drawable.computer_active);
			}
			
		}
		
	}
	
	public void onNoChromecastClicked(View view) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.config_nochromecast_title);
        builder.setMessage(R.string.config_nochromecast_message);
        builder.setCancelable(true);
        builder.setNeutralButton(android.R.string.ok, 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
		
	}
	
	/**
	 * If no screen has joined yet, the setup panel slides up, and mWebTutorialUp lets the change
	 * callback finish setup once a screen joins. Otherwise each tap toggles web as the target, and
	 * the video is preloaded only when web is switched on.
	 */
	public void onWebClicked(View view){
		
		if (myApplication.mWebScreens.size() == 0){
			Animation slideup = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
			mSetupScreen.setVisibility(View.VISIBLE);
			mSetupScreen.startAnimation(slideup);
			mWebTutorialUp = true;
		}
		else{
			
			if (myApplication.mCurrentScreenConfig == MyApplication.ScreenConfigState.ScreenConfiguredWeb){
				myApplication.mCurrentScreenConfig = MyApplication.ScreenConfigState.ScreenNotConfigured;
			}		
			else{
				myApplication.mCurrentScreenConfig = MyApplication.ScreenConfigState.ScreenConfiguredWeb;				
				
				preloadWebVideo();
			}
			updateUI();
		}
	}
	
	/**
	 * Builds a loadPlay command with the workout id and video URL and sends it through the
	 * application. If the send fails, the error callback toasts the channel name and resets the
	 * target to unconfigured, so the UI stops showing web as selected. Exceptions thrown while
	 * building or sending the command are only logged.
	 */
	private void preloadWebVideo(){
		try{
            JSONObject cmd = new JSONObject();
			cmd.put("type", "loadPlay");
			cmd.put("workoutid", mWorkout.id);
			cmd.put("videoURL", mWorkout.videoURL);
			
			((MyApplication)getApplication()).sendAckedMessage(cmd, true, 
					new com.pubnub.api.Callback(){
				@Override
		        public void successCallback(String channel, Object response) {
		        }

		        @Override
		        public void errorCallback(String channel, PubnubError error) {
		        	Toast.makeText(getApplicationContext(), channel,
	                        Toast.LENGTH_LONG).show();
		        	((MyApplication)getApplication()).mCurrentScreenConfig = MyApplication.ScreenConfigState.ScreenNotConfigured;
		        	updateUI();
		        }				
			});
		}
		catch (Exception e){
			Log.d(TAG,  "preloadWebVideo error " + e);			
		}

	}
	
	/**
	 * The panel is hidden only when the slide-down ends, so it stays visible during the animation.
	 * mWebTutorialUp clears at once, so joins that arrive mid-animation no longer finish setup.
	 * The change callback calls this with null, and the view argument is not read.
	 */
	public void onSetupCancelClicked(View view){
		Animation slidedown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
        slidedown.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				mSetupScreen.setVisibility(View.INVISIBLE);
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
        	
        });
        mSetupScreen.startAnimation(slidedown);
        mWebTutorialUp = false;
	}
	
	public void onTutorialClicked(View view){
		
		
	}
	
	/**
	 * The start button is visible only once updateUI sees a selected target. The same workout is
	 * forwarded to the next activity.
	 */
	public void onStartClicked(View view) {
		
		Intent i = new Intent(this, WiiActivity.class);
		i.putExtra("workout", mWorkout);
		
		startActivity(i);
	}
	
	@Override
	protected void onResume() {
		// Adding the consumer here pairs with removing it in onPause, so cast events reach this
		// screen only while it is in the foreground. The UI counter is raised and lowered in the
		// same pair.
		mVideoCastManager =  ((MyApplication) getApplication()).getVideoCastManager(this);
		if (mVideoCastManager != null) {
			mVideoCastManager.addVideoCastConsumer(mVideoCastConsumer);
			mVideoCastManager.incrementUiCounter();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		mVideoCastManager.decrementUiCounter();
		mVideoCastManager.removeVideoCastConsumer(mVideoCastConsumer);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (mVideoCastManager != null){
			// Clearing the context and the change callback drops the application's references to
			// this activity, so later events do not update destroyed views.
			mVideoCastManager.clearContext(this);
		}
		
        myApplication.mChangeCallback = null;
		
		
		super.onDestroy();
	}
	
	/**
	 * Three fixed pages, each inflated fresh from web_tutorial. The second page's text depends on
	 * which of the user's facebookId and password are set.
	 */
	private class TutorialPageAdapter extends PagerAdapter{


		@Override
		public int getCount() {
			return 3;
		}

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.web_tutorial,
                    null);
            
            TextView titleText = (TextView)layout.findViewById(R.id.tutorialTitle);
            ImageView picture = (ImageView)layout.findViewById(R.id.tutorialPicture);
            
            switch(position){
            case 0:
        		titleText.setText(R.string.config_webtutorial1);
            	picture.setImageResource(R.drawable.web_tutorial1);
            	break;
            case 1:
            	User user = MyApplication.myApplication.mMyself;
            	// There are three cases, chosen by which fields are null. With facebookId set and
            	// no password, page 2a is shown. With neither set, the text uses the email without
            	// its last eight characters. Any other case shows the full email between two
            	// strings.
            	if (user.facebookId != null && user.password == null){
            		titleText.setText(R.string.config_webtutorial2a);
                	picture.setImageResource(R.drawable.web_tutorial2a);
            	}
            	else if (user.facebookId == null && user.password == null){
            		titleText.setText(getResources().getString(R.string.config_webtutorial2b) +
            				user.email.substring(0, user.email.length() - 8));
                	picture.setImageResource(R.drawable.web_tutorial2b);
            	}
            	else{
            		titleText.setText(getResources().getString(R.string.config_webtutorial2c) + " " + user.email +
            				" " + getResources().getString(R.string.config_webtutorial2c1));
                	picture.setImageResource(R.drawable.web_tutorial2c);
            	}
            	break;
            case 2:
            	titleText.setText(R.string.config_webtutorial3);
            	picture.setImageResource(R.drawable.web_tutorial3);
				
				break;
			default:
				break;
            }

            // The page view is added at index 0 and returned as the page key, so isViewFromObject
            // can match pages by identity.
            collection.addView(layout, 0);

            return layout;
        }

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View)view);
		}
		
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

		
		
	}

}
