/*
 * Keeps process-wide state for the app. The signed-in User is stored in default shared preferences
 * as a Base64 string of its Java serialization, and onCreate restores it. The class also builds a
 * Volley queue and image loader on first use, plus a cast manager and a single PubNub client.
 * After connectPN creates the client, subscribePlayerChannel joins a channel derived from the
 * user, tracks members whose UUID starts with "browser" in mWebScreens, and passes each channel
 * message to mMsgCallback on the main thread. sendAckedMessage queues commands in mPendingCommands
 * and publishes only the head, which leaves the queue on a matching "Received" message, on a
 * publish failure, or on the timer tick after it was sent.
 */
package co.brivovik.jamo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import co.brivovik.jamo.model.User;
import co.brivovik.jamo.util.BitmapLruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyApplication extends Application {
	private String TAG = getClass().getSimpleName();

	/**
	 * Signed-in user; null when nothing is stored or the restore failed, and set back to null by
	 * clearUser. saveUser stores a user but does not assign this field.
	 */
	public User mMyself = null;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	// command queue for PN command
	private ArrayList<CommandStatus> mPendingCommands = new ArrayList<CommandStatus>();

	private VideoCastManager mCastMgr;
    private IVideoCastConsumer mVideoCastConsumer;
	/**
	 * Set by the first connectPN so later calls reuse the same client; only disconnectPN clears
	 * it.
	 */
	private boolean mPNConnected = false;
	/**
	 * Keeps subscribePlayerChannel from subscribing twice; unSubscribePlayerChannel and
	 * disconnectPN clear it.
	 */
	private boolean mJoinedPlayerChannel = false;
	private boolean mCurrentRole;
	private Pubnub pubnub;
	/**
	 * UUIDs of channel members that start with "browser", filled from hereNow and presence joins;
	 * a set, so a repeated join adds nothing.
	 */
	public HashSet<String> mWebScreens = new HashSet<String>();
	/**
	 * Built in subscribePlayerChannel; publishing and unsubscribing use it, so they need that call
	 * to have run first.
	 */
	private String mPlayerChannel;

	/**
	 * Receives each player-channel message on the main thread, after any acknowledgement of the
	 * head pending command has been handled.
	 */
	public interface MessageCallback {
		public void onMessage(JSONObject message);
	}

	/**
	 * Told true when browser screens are found or one joins, and false on any other presence
	 * action.
	 */
	public interface ChangedCallback {
		public void onChanged(boolean state); 
	}

	/**
	 * The output screen the user chose; isScreenConfigChanged uses it to decide whether that
	 * choice still works.
	 */
	public enum ScreenConfigState {
		ScreenNotConfigured,
		ScreenConfiguredNone,
		ScreenConfiguredWeb,
		ScreenConfiguredChromecast,
	}

	public ScreenConfigState mCurrentScreenConfig = ScreenConfigState.ScreenNotConfigured;
	public ChangedCallback mChangeCallback = null;
	public MessageCallback mMsgCallback = null;

	/**
	 * Assigned in onCreate; activities reach the signed-in user and the shared queues through it.
	 */
	static public MyApplication myApplication;

	@Override
    public void onCreate() {
		super.onCreate();
		
		myApplication = this;

		// Application.onCreate runs before any activity is created, so activities can read mMyself
		// already restored.
		retrieveUser();
    }
	
    /**
     * Creates the queue on the first call and returns that same queue on every later call.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
 
        return mRequestQueue;
    }
    
    /**
     * Every caller shares one loader and one bitmap cache, both tied to the shared queue.
     */
    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
                    mImageLoader = new ImageLoader(getRequestQueue(), new BitmapLruCache());
        }
        return mImageLoader;
    }

	/**
	 * Turns the user into bytes with Java serialization, so User must be Serializable, then
	 * Base64-encodes them to fit a preference string. An IOException is only printed, and the
	 * earlier stored value stays because commit is never reached.
	 */
	public void saveUser(User myself) {
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor ed = prefs.edit();
		
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream(); 
		ObjectOutputStream objectOutput;
		try {
			objectOutput = new ObjectOutputStream(arrayOutputStream);
			objectOutput.writeObject(myself);
			byte[] data = arrayOutputStream.toByteArray();
			objectOutput.close();
			arrayOutputStream.close();
	
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// retrieveUser decodes with the same Base64.DEFAULT flags, so the two must stay
			// matched.
			Base64OutputStream b64 = new Base64OutputStream(out, Base64.DEFAULT);
			b64.write(data);
			b64.close();
			out.close();

			// Base64 output is ASCII, so the platform charset here and getBytes in retrieveUser
			// round-trip it unchanged.
			ed.putString("user", new String(out.toByteArray()));
			ed.commit();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reverses saveUser: string to bytes, then a Base64-decoding stream, then an object stream. A
	 * missing key gives the empty default and zero bytes, which skips decoding. Any decode or
	 * class error is logged; either way mMyself stays null.
	 */
	private void retrieveUser() {
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String userStr = prefs.getString("user", "");
		byte[] bytes = userStr.getBytes();
		if (bytes.length != 0) {
			ByteArrayInputStream byteArray = new ByteArrayInputStream(bytes);
			Base64InputStream base64InputStream = new Base64InputStream(byteArray,
					Base64.DEFAULT);
			ObjectInputStream in;
			try {
				in = new ObjectInputStream(base64InputStream);
			    mMyself = (User) in.readObject();
			}
			catch (Exception e) {
				// disregard failure and leave the user logged out
				Log.d("Application", "Error reading user object");
			}
		}
	}

	/**
	 * Removes the stored string as well as the in-memory user, so the next start restores nothing.
	 */
	public void clearUser() {
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor ed = prefs.edit();
		ed.remove("user");
		ed.commit();
		mMyself =  null;
	}

	/**
	 * Initializes the cast manager once with the receiver app id and custom namespace. Later calls
	 * only pass in the given context before returning the same manager.
	 */
	public VideoCastManager getVideoCastManager(Context ctx) {
		if (mCastMgr == null) {
			mCastMgr = VideoCastManager.initialize(ctx, 
			        "YOUR_CAST_APP_ID",
			        null,
			        "urn:x-cast:app.example");
			mCastMgr.enableFeatures(31);
		}

		mCastMgr.setContext(ctx);
		return mCastMgr;
	}

	/**
	 * Logs an error and returns null before connectPN has run and after disconnectPN.
	 */
	public Pubnub getPubnub() {
		if (pubnub == null) {
			Log.e(TAG, "Pubnub is not initialized yet");
		}
		return pubnub;
	}

	/**
	 * Builds the client only on the first call since the last disconnect. Later calls return that
	 * same client whatever role is asked for.
	 */
	public Pubnub connectPN(boolean isPlayer) {
		if (mPNConnected) {
			if (mCurrentRole == isPlayer) {
				// already connected in the requested role
			}
			else {
				// role switching is not handled
			}
		}
		else {
			mPNConnected = true;
			int userid = 1;

			pubnub = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY", "YOUR_PUBNUB_SUBSCRIBE_KEY");
			// hereNow and presence report members by UUID; only UUIDs starting with "browser" are
			// counted as web screens.
			pubnub.setUUID(Integer.toString(userid));
		}
		
		return pubnub;
	}

	/**
	 * Shuts the client down and drops it, so that a new one can join the player channel again.
	 * mWebScreens is kept.
	 */
	public void disconnectPN() {
		mPNConnected = false;
		mJoinedPlayerChannel = false;
		if (pubnub != null)
			pubnub.shutdown();
		pubnub = null;
	}

	/**
	 * Needs a client from connectPN and a restored mMyself. Once per join it subscribes for
	 * messages, asks hereNow for current members, and subscribes to presence for joins and leaves.
	 * The flag is set before subscribing, so a second call does nothing even if the subscribe
	 * threw.
	 */
	public void subscribePlayerChannel()
	{
		if (!mJoinedPlayerChannel) {
			mJoinedPlayerChannel = true;

			mPlayerChannel =  mMyself.id + mMyself.email.replace('@', 'a');
		    try {
		    	pubnub.subscribe(mPlayerChannel, new Callback() {
		            @Override
		            public void connectCallback(String channel, Object message) {
		                Log.d(TAG, "SUBSCRIBE : CONNECT on channel:" + channel
		                        + " : " + message.getClass() + " : "
		                        + message.toString());
		            }

		            @Override
		            public void disconnectCallback(String channel, Object message) {
		                Log.d(TAG,"SUBSCRIBE : DISCONNECT on channel:" + channel + " : "
		                        + message.getClass() + " : "
		                        + message.toString());
		            }

		            public void reconnectCallback(String channel, Object message) {
		                Log.d(TAG,"SUBSCRIBE : RECONNECT on channel:" + channel + " : "
		                        + message.getClass() + " : "
		                        + message.toString());
		            }

		            @Override
		            public void successCallback(String channel, final Object message) {

	                    Log.d(TAG,
	                            "SUBSCRIBE : " + channel + " : "
	                            + message.getClass() + " : " + message.toString());
		            	// The post moves handling onto the main thread, where the command queue
		            	// and mHandler's timer are also used.
		            	Handler handler = new Handler(Looper.getMainLooper());
		        	    handler.post(new Runnable (){
		        	        public void run() {
		        	        	// Only the head command can be acknowledged, by a message whose
		        	        	// type starts with the head's type and ends with "Received"; a
		        	        	// head of type "play" matches "playReceived". A message that is
		        	        	// not a JSONObject or lacks a type just skips this step.
		        	        	if (mPendingCommands.size() > 0) {
		        	        		try {
		        	        			String type = ((JSONObject)message).getString("type");
		        	        			CommandStatus status = mPendingCommands.get(0);
		        	        			if (type.startsWith((String) status.mCommand.get("type")) 
		        	        					&& type.endsWith("Received")) {
		        	        			    status.mCallback.successCallback("Acked", null);
				        	            	mPendingCommands.remove(0);
				        	            	// The timer is cancelled only when the queue empties;
				        	            	// otherwise the next head is published on the pending
				        	            	// tick.
				        	            	if (mPendingCommands.size() == 0)
				        	    				mHandler.removeCallbacks(mRunnable);
				        	            }
		        	        		}
	        	        		    catch (Exception e) {
	        	        		    	Log.d(TAG, "Receive msg parse error: " + e);
	        	        		    }
		        	        	}
		        	        	
		        	        	if (mMsgCallback != null)
		        	        	    mMsgCallback.onMessage((JSONObject)message);
		        	        }
		        	    });
		            }

		            @Override
		            public void errorCallback(String channel, PubnubError error) {
		                Log.d(TAG,"SUBSCRIBE : ERROR on channel " + channel
		                            + " : " + error.toString());
		            }
		        }
		        );
		    } catch (PubnubException e) {
		        Log.e(TAG, "Player channel subscribe error " + e.toString());
		    }	
		    
		    // request initial list of members in channel
	        Callback callback = new Callback() {
	            public void successCallback(String channel, final Object response) {
	                Log.d("PUBNUB", response.toString());
	            	Handler handler = new Handler(Looper.getMainLooper());
	        	    handler.post(new Runnable (){
	        	        public void run() {
	        	            try {
		                        JSONArray uuids = ((JSONObject)response).getJSONArray("uuids");
		                        for (int i=0; i<uuids.length(); i++) {
		                        	String id = uuids.getString(i);
		                        	if (id.startsWith("browser")) {
		                        		mWebScreens.add(id);
		                        	}
		                        }
		                        if (mWebScreens.size() > 0 && mChangeCallback != null)
		                            mChangeCallback.onChanged(true);
	        	            }
	        	            catch (Exception e) {
	        	            	Log.e(TAG, "Error parsing " + e);
	        	            }
	        	        }
	        	    });
	            }
	            public void errorCallback(String channel, PubnubError error) {
	                Log.d("PUBNUB", error.toString());
	            }
	        };
	        pubnub.hereNow(mPlayerChannel, callback);
		    	        
		    // A "join" adds browser UUIDs and reports true. Any other action, such as "leave" or
		    // "timeout", removes the UUID and reports false even when the member was not a
		    // browser.
		    callback = new Callback() {
	            @Override
	            public void successCallback(String channel, final Object message) {
	                Log.d(TAG,
	                        "SUBSCRIBE : " + channel + " : "
	                        + message.getClass() + " : " + message.toString());
	            	Handler handler = new Handler(Looper.getMainLooper());
	        	    handler.post(new Runnable (){
	        	        public void run() {
				            try {
				            	String action = ((JSONObject)message).getString("action");
				            	String uuid = ((JSONObject)message).getString("uuid");
				            	
				            	if (action.equals("join")) {
				            		if (uuid.startsWith("browser")) {
				            			mWebScreens.add(uuid);
			            				if (mChangeCallback != null)
			            					mChangeCallback.onChanged(true);
				            		}
				            	}
				            	else {
				            		mWebScreens.remove(uuid);
			            			if (mChangeCallback != null)
			            				mChangeCallback.onChanged(false);
				            	}
				            } catch (Exception e) {
				            	Log.e(TAG, "Error parsing " + e);
				            }
	        	        }
	        	    });
	            }

	            @Override
	            public void errorCallback(String channel, PubnubError error) {
	                Log.d(TAG,"SUBSCRIBE : ERROR on channel " + channel
	                            + " : " + error.toString());
	            }
	        };
	        //	Listen for UUID leave/join

	        try {
		        pubnub.presence(mPlayerChannel, callback);
		        
	        } catch (PubnubException e) {
	            Log.d("PUBNUB", e.toString());
	        }
		}
	}

	/**
	 * Drops both the message and presence subscriptions for the current channel; needs a live
	 * client and leaves mWebScreens as it is.
	 */
	public void unSubscribePlayerChannel()
	{
		mJoinedPlayerChannel = false;
		pubnub.unsubscribe(mPlayerChannel);
		pubnub.unsubscribePresence(mPlayerChannel);
	}

	/**
	 * True when the chosen screen can no longer be used: nothing chosen, Chromecast with no
	 * selected device, or web with no browser present. && binds tighter than ||, so each state is
	 * paired with its own check. The Chromecast case reads mCastMgr, so getVideoCastManager must
	 * have run first.
	 */
	public boolean isScreenConfigChanged() {
		return mCurrentScreenConfig == ScreenConfigState.ScreenNotConfigured
				||
				mCurrentScreenConfig == ScreenConfigState.ScreenConfiguredChromecast && mCastMgr.mSelectedCastDevice == null
				||
				mCurrentScreenConfig == ScreenConfigState.ScreenConfiguredWeb && mWebScreens.size() == 0;
	}

	/**
	 * One queued command. mNumTrials counts how many times it was published, and mCallback gets
	 * "Acked" through successCallback or "Time out" / "Failed: ..." through errorCallback.
	 */
	private class CommandStatus {
		public JSONObject mCommand;
		public int mNumTrials;
		public boolean mPlayerChannel;
		public Callback mCallback;
	}

	/**
	 * Created on the main thread with the application, so the 5-second ack timer runs there.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * Appends the command; it goes out at once only if the queue was empty, otherwise when it
	 * reaches the head. Commands are sent one at a time, in order, on mPlayerChannel.
	 */
	public void sendAckedMessage(JSONObject cmd, boolean playerChannel, Callback callback) {
		CommandStatus status = new CommandStatus();
		status.mCommand = cmd;
		status.mNumTrials = 0;
		status.mCallback = callback;
		status.mPlayerChannel = true;

		mPendingCommands.add(status);
		// Starting the cycle only for the first entry keeps a single timer for the whole queue.
		if (mPendingCommands.size() == 1) {
            sendNCheckCmd();
		}
 	}
	
	/**
	 * Publishes once with no queueing or acknowledgement; nothing is sent when playerChannel is
	 * false.
	 */
	public void sendMessage(JSONObject cmd, boolean playerChannel, Callback callback) {
		if (playerChannel)
			pubnub.publish(mPlayerChannel, cmd, callback);
	}

	/**
	 * Publishes the current head. Success is only logged, because acknowledgement arrives as a
	 * channel message in subscribePlayerChannel.
	 */
	private void sendHeadCmd() {
		final CommandStatus status = mPendingCommands.get(0);
        Callback callback = new Callback() {
            public void successCallback(String channel, Object response) {
                Log.d("PUBNUB", response.toString());
            }
            // On a publish failure the command, unless a time-out already dropped it, is dropped and
            // reported on the main thread.
            public void errorCallback(String channel, final PubnubError error) {
            	Handler handler = new Handler(Looper.getMainLooper());
        	    handler.post(new Runnable (){
        	        public void run() {
        	        	if (!mPendingCommands.contains(status))
        	        		return;
            	 		if (status.mCallback != null)
            			    status.mCallback.errorCallback("Failed: " + error, null);
            	            
            	    	mPendingCommands.remove(0);
            	    	if (mPendingCommands.size() == 0)
            				mHandler.removeCallbacks(mRunnable);
        	        }
        	    });
            }
        };
        pubnub.publish(mPlayerChannel, status.mCommand, callback);		
	}

	/**
	 * Runs on the first enqueue and on each timer tick. A head that was never sent is sent now. A
	 * head already sent once has had its 5 seconds, so it gets "Time out" and is dropped, and the
	 * next head is sent immediately. For example, A queued alone is sent at 0s and times out at
	 * 5s; if B was waiting, B is sent at 5s and times out at 10s unless acknowledged.
	 */
	private void sendNCheckCmd() {
		if (mPendingCommands.size() != 0) {
			CommandStatus status = mPendingCommands.get(0);
			if (status.mNumTrials < 1) {
				status.mNumTrials++;
				sendHeadCmd();
			}
			else {
		            status.mCallback.errorCallback("Time out", null);
		            mPendingCommands.remove(0);
		            if (mPendingCommands.size() > 0) {
		            	mPendingCommands.get(0).mNumTrials++;
		            	sendHeadCmd();
		            }
			}
			
			// Another tick is scheduled only while commands remain.
			if (mPendingCommands.size() > 0)
				mHandler.postDelayed(mRunnable, 5000);
		}
	}
	
	/**
	 * A single shared runnable, so removeCallbacks can cancel whichever tick is pending.
	 */
	Runnable mRunnable = new Runnable (){
	    public void run() {
	    	sendNCheckCmd();
	    }
	};
}
