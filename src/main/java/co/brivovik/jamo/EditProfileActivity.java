/*
 * Loads the User from the intent's "user" extra into two text fields, and on save sends the
 * trimmed username and details to RegisterActivity.register for that user's id. When the request
 * succeeds the screen closes. When it fails, a toast names the failure message, which register
 * passes as the channel argument.
 */
package co.brivovik.jamo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.brivovik.jamo.login.RegisterActivity;
import co.brivovik.jamo.model.User;

import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the username and details of the User under "user" and saves them on the server.
 */
public class EditProfileActivity extends Activity {
	private User mUser;
	private EditText mUsername;
	private EditText mDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		// The extra must hold a User, because its fields are read straight away to fill both
		// fields.
		mUser = (User) getIntent().getSerializableExtra("user");
		mUsername = (EditText) findViewById(R.id.edit_username);
		mUsername.setText(mUser.username);
		mDetails = (EditText) findViewById(R.id.edit_details);
		mDetails.setText(mUser.details);
	}

	public void onSaveClicked(View v) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", mUsername.getText().toString().trim());
		params.put("details", mDetails.getText().toString().trim());
		// A non-zero id makes register send a PUT. No picture goes with it, and because params has
		// no "password", register keeps the signed-in user's current password.
		RegisterActivity.register(params, null, mUser.id, new Callback() {
			public void successCallback(String channel, Object message) {
				finish();
			}

			public void errorCallback(String channel, PubnubError error) {
				Toast.makeText(getApplicationContext(), "Failed to save " + channel, Toast.LENGTH_LONG).show();
			}
		});
	}
}
