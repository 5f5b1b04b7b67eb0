/*
 * Signs a user in with email and password. onLoginClicked first checks that both fields are
 * non-blank. It then puts a provisional User holding those values into the shared mMyself and
 * queues an AuthStringRequest, which reads mMyself to build its credentials header. On success,
 * the first element of the reply is copied into a fresh User, which is stored and the activity
 * finishes; on a parse or network failure the earlier mMyself is put back. onForgotPasswordClicked
 * opens a WebViewActivity with a URL and a title resource.
 */
package co.brivovik.jamo.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.brivovik.jamo.MyApplication;
import co.brivovik.jamo.R;
import co.brivovik.jamo.WebViewActivity;
import co.brivovik.jamo.model.User;
import co.brivovik.jamo.util.AuthStringRequest;
import co.brivovik.jamo.util.Util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Held so the Toasts inside the anonymous Volley listeners have a Context, since this there
     * refers to the listener object.
     */
    Context mContext;
    private String TAG = getClass().getSimpleName();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext = this;
	}
	

    public void onLoginClicked(View v) {
    	
		// Looking up from the root view lets this handler find both fields whatever view fired the
		// click.
		final View rootView = v.getRootView();

    	EditText email = (EditText)rootView.findViewById(R.id.login_editEmail);
    	if (email.getText().toString().trim().length() == 0) {
			Toast.makeText(this,getResources().getText(R.string.register_email_warning), Toast.LENGTH_LONG).show();
    	} else {    	
    		
	    	final EditText password = (EditText)rootView.findViewById(R.id.login_editPassword);
	    	if (password.getText().toString().trim().length() == 0) {
				Toast.makeText(this,getResources().getText(R.string.register_password_warning), Toast.LENGTH_LONG).show();    		
	    	} else {
	    		
				String url = "https://fitapp.example/a/users/";
				
				final MyApplication myApplication = (MyApplication)this.getApplication();
				
				//backup myself first
				final User olduser = myApplication.mMyself;
				myApplication.mMyself = new User();
				myApplication.mMyself.email = email.getText().toString().trim();
				myApplication.mMyself.password = password.getText().toString().trim();
				
				// A null params list leaves the URL unchanged, so the GET carries no query string.
				AuthStringRequest request = new AuthStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
		    	    public void onResponse(String response) {
		    	        Log.i(TAG, response);
		    	        
		    	        try {
		    	        	JSONArray jsonArray = new JSONArray(response);
		    	        	// Only the first array element is used; an empty array throws here,
		    	        	// and the catch then restores olduser.
		    	        	JSONObject userobj = jsonArray.getJSONObject(0);
		    	        	User user = new User();
		    	        	Util.saveObject(userobj, user);
		    	        	// The User is rebuilt from the reply, so the typed password is copied
		    	        	// back afterwards so later requests can keep sending Basic
		    	        	// credentials.
		    	        	user.password = password.getText().toString().trim();
		    	        	myApplication.mMyself = user;
		    	        	myApplication.saveUser(user);    	        
		    	        	
		    				// Finishing returns to StartActivity, whose onActivityResult checks
		    				// mMyself to decide whether to close as well.
		    				finish();
		    				
		    	        } catch (Exception e) {
		    	        	myApplication.mMyself = olduser;
		    	        	Log.d(TAG, "login exception "+e);
		    	        	Toast.makeText(mContext, "Fail to save user "+e,Toast.LENGTH_LONG).show();
		    	        }
		    	        
		    	    }
		    	}, new Response.ErrorListener() {
		    	    @Override
		    	    public void onErrorResponse(VolleyError error) {
	    	        	Log.i(TAG, "error: "+error.getMessage());
	    	        	myApplication.mMyself = olduser;

	    	        	Toast.makeText(mContext, "Fail to authenticate "+error.getLocalizedMessage(),Toast.LENGTH_LONG).show();    					
		    	    }
		    	},null);
				
				((MyApplication)getApplication()).getRequestQueue().add(request);
	    	}
    	}				
    }
    
    public void onForgotPasswordClicked(View v) {
      	Intent intent = new Intent(getApplicationContext(),WebViewActivity.class);
      	intent.putExtra("url", "https://fitapp.example/accounts/password_reset/");
    	intent.putExtra("title", R.string.title_forgotpassword);
    	
         startActivity(intent);
    }


}
