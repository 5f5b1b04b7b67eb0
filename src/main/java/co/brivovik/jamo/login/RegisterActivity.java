/*
 * Collects email, password and username, checks that email and password aren't blank, and hands
 * them to the shared static register, which closes this screen on success. register builds a
 * multipart request to the users endpoint, where the user id chooses between create and update. It
 * turns the JSON answer into the signed-in User on MyApplication and saves it before it reports
 * back through the PubNub Callback type, which here is only a success and error interface.
 */
package co.brivovik.jamo.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.brivovik.jamo.MyApplication;
import co.brivovik.jamo.R;
import co.brivovik.jamo.model.User;
import co.brivovik.jamo.util.MultipartRequest;
import co.brivovik.jamo.util.Util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers with email and password. register also serves Facebook, the trial user and profile
 * edits.
 */
public class RegisterActivity extends Activity {
	private static final String TAG = "RegisterActivity";
	private Context mContext;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// The register callback keeps this context for its failure toast.
		mContext = this;
	}

	public void onRegisterClicked(View v) {
		EditText email = (EditText) findViewById(R.id.register_editEmail);
		EditText password = (EditText) findViewById(R.id.register_editPassword);
		EditText username = (EditText) findViewById(R.id.register_editUsername);
		// Only email and password are required; the username may be sent empty.
		if (email.getText().toString().trim().length() == 0) {
			Toast.makeText(this, getResources().getText(R.string.register_email_warning), Toast.LENGTH_LONG).show();
		} else if (password.getText().toString().trim().length() == 0) {
			Toast.makeText(this, getResources().getText(R.string.register_password_warning), Toast.LENGTH_LONG).show();
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("email", email.getText().toString().trim());
			params.put("password", password.getText().toString().trim());
			params.put("username", username.getText().toString().trim());

			// A userId of 0 creates a new user with a POST.
			register(params, null, 0, new Callback() {
				public void successCallback(String channel, Object message) {
					finish();
				}

				public void errorCallback(String channel, PubnubError error) {
					Toast.makeText(mContext, "Failed to register " + channel, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * userId 0 creates the user with a POST; any other userId changes that user with a PUT. On
	 * success the answer becomes the signed-in, saved user, keeping the password that params gave
	 * or else the current one. A failure calls errorCallback with the error's message.
	 */
	public static void register(final Map<String, String> params, File picture, int userId, final Callback callback) {
		final MyApplication myApplication = MyApplication.myApplication;
		String url = "https://fitapp.example/a/users/";
		int method = Request.Method.POST;
		// For example, userId 42 gives the URL ".../users/42/" and a PUT.
		if (userId != 0) {
			url += userId + "/";
			method = Request.Method.PUT;
		}

		MultipartRequest request = new MultipartRequest(url, picture, method, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				try {
					User user = new User();
					// Util.saveObject fills the new User from the fields of the answer's JSON.
					Util.saveObject(new JSONObject(response), user);
					// The password comes from params when they carry one, as on registration.
					// Otherwise it comes from the user already signed in, as on a profile edit, so
					// the saved user keeps a password either way.
					if (params.containsKey("password")) {
						user.password = params.get("password");
					} else if (myApplication.mMyself != null) {
						user.password = myApplication.mMyself.password;
					}
					// The user is made current and saved before success is reported, so the
					// callback already sees the new user.
					myApplication.mMyself = user;
					myApplication.saveUser(user);
					callback.successCallback("Registered", user);
				} catch (Exception e) {
					// Bad JSON or a failure while saving arrives as errorCallback with the
					// exception message in the channel argument and a null error.
					callback.errorCallback(e.getMessage(), null);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i(TAG, "error: " + error.getMessage());
				// The network error's message also goes in the channel argument, and the
				// PubnubError is null.
				callback.errorCallback(error.getMessage(), null);
			}
		}, params);
		myApplication.getRequestQueue().add(request);
	}
}
