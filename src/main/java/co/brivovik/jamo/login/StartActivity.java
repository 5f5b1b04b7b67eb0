/*
 * Entry screen that offers four ways to end up with a current user: Facebook login, email
 * registration, email sign-in and a trial. Facebook and trial both clear mMyself, build a params
 * map and call RegisterActivity.register, finishing on its success callback. Registration and
 * sign-in run as child activities with request codes, and onActivityResult finishes this screen
 * only if they left mMyself non-null. Results with any other request code are passed to the active
 * Facebook Session so its login flow can complete. onTermsClicked opens a web view.
 */
package co.brivovik.jamo.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import co.brivovik.jamo.MyApplication;
import co.brivovik.jamo.R;
import co.brivovik.jamo.WebViewActivity;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

import java.util.HashMap;
import java.util.Map;

public class StartActivity extends Activity {
    private Context mContext;
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		mContext = this;
	}
	
    public void onFacebookClicked(View v) {
    	// start Facebook Login
        Session.openActiveSession(this, true, new Session.StatusCallback() {

          // callback when session changes state
          @Override
          public void call(Session session, SessionState state, Exception exception) {
            // The status callback can fire on several state changes; only an opened session goes
            // on to request the user's profile.
            if (session.isOpened()) {

                // make request to the /me API
                Request.newMeRequest(session, new Request.GraphUserCallback() {

                  // callback after Graph API response with user object
                  @Override
                  public void onCompleted(GraphUser user, Response response) {
                    // A null user means the Graph request gave no profile; nothing is registered
                    // and no message is shown.
                    if (user != null) {
                    	
                    	MyApplication.myApplication.mMyself = null;
                    	
                        Map<String, String> params  = new HashMap<String, String>();

                        //get email
                    	String email = (String) user.getProperty("email");
    		            if (email != null) {
    		            	params.put("email", email);
    		            } else {
    		            	params.put("email", user.getId()+"@facebook.com");
    		            }
    		            
    		            //get username
                    	String name = user.getName();
    		            if (name != null) {
    		            	params.put("name", name);    		            	
    		            }
    		            
    		            //facebook Id 
    		            params.put("facebookId", user.getId());
    		            
    		            // Success closes this screen; failure only shows a Toast with the channel,
    		            // leaving the user here to try again.
    		            RegisterActivity.register(params,null,0,new Callback() {
							public void successCallback(String channel, Object message) {
                                finish();
							}
							public void errorCallback(String channel, PubnubError error) {
		    	        		Toast.makeText(mContext, "Failed to register "+channel,Toast.LENGTH_LONG).show();
							}
    		            });
    		        }
                  }
                }).executeAsync();

              }
          }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
        // Both codes come from onRegisterEmailClicked and onSignInClicked. LoginActivity restores
        // the earlier mMyself on failure, so backing out of sign-in closes this screen only if a
        // user was already set.
        if (requestCode == LOGIN_PAGE || requestCode == REGISTER_PAGE) {
        	if (MyApplication.myApplication.mMyself != null) {
        		finish();
        	}
        } else {
        	// Any other code is taken to belong to the Facebook login started by
        	// openActiveSession.
        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }
    
    /**
     * Request codes that tell the two child activities apart in onActivityResult.
     */
    private final int LOGIN_PAGE = 1;
    private final int REGISTER_PAGE = 2;
    public void onRegisterEmailClicked(View v) {
      	Intent intent = new Intent(getApplicationContext(),RegisterActivity.class);
     	startActivityForResult(intent, REGISTER_PAGE);
    }
    
    public void onSignInClicked(View v) {
      	Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
       	startActivityForResult(intent, LOGIN_PAGE);
    }
    
    /**
     * The trial registers a fixed email with no name or facebookId, and the same callback pattern
     * as the Facebook path.
     */
    public void onTryClicked(View v) {
    	    	MyApplication.myApplication.mMyself = null;
    	    	
                Map<String, String> params  = new HashMap<String, String>();
    		            params.put("email", "trial@fitapp.example");    		            
    		            
    		            RegisterActivity.register(params,null,0,new Callback() {
							public void successCallback(String channel, Object message) {
                                finish();
							}
							public void errorCallback(String channel, PubnubError error) {
		    	        		Toast.makeText(mContext, "Failed, please retry. "+channel,Toast.LENGTH_LONG).show();
							}
    		            });
    		        }
                  
    
    public void onTermsClicked(View v) {
      	Intent intent = new Intent(getApplicationContext(),WebViewActivity.class);
      	intent.putExtra("url", "http://fitapp.example/termofuse/");
    	intent.putExtra("title", R.string.title_termsofuse);

         startActivity(intent);    
    }
    
}
