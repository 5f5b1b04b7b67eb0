/*
 * Checks the headers and URLs built by AuthStringRequest and AuthJsonRequest, which read the
 * signed-in user from MyApplication when headers are requested. A password gives a Basic header.
 * Without a password, X-Vimo-User carries the Facebook id and email, or just the email, and no
 * user gives no headers at all. Parameters are appended to the URL as a form-encoded query.
 */
package co.brivovik.jamo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.brivovik.jamo.MyApplication;
import co.brivovik.jamo.model.User;

import com.android.volley.Request;

import java.util.Arrays;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthRequestTest {

	/**
	 * Sets the signed-in user directly, without any backend, since only header building is under
	 * test.
	 */
	private static User signIn(String email, String password, String facebookId) {
		User user = new User();
		user.email = email;
		user.password = password;
		user.facebookId = facebookId;
		MyApplication.myApplication.mMyself = user;
		return user;
	}

	private static Map<String, String> stringHeaders() throws Exception {
		return new AuthStringRequest(Request.Method.GET, "https://app.example/a/", null, null, null).getHeaders();
	}

	private static Map<String, String> jsonHeaders() throws Exception {
		return new AuthJsonRequest(Request.Method.GET, "https://app.example/a/", null, null, null).getHeaders();
	}

	@Test
	public void passwordGivesOneLineBasicHeader() throws Exception {
		// The password takes precedence over the Facebook id. The long pair checks that the
		// encoded value stays on one line with no break inserted.
		signIn("a-rather-long-address-for-wrapping@example.com", "a-password-long-enough-to-wrap-base64", "1");
		String expected = "Basic YS1yYXRoZXItbG9uZy1hZGRyZXNzLWZvci13cmFwcGluZ0BleGFtcGxlLmNvbTphLXBhc3N3b3JkLWxvbmct"
				+ "ZW5vdWdoLXRvLXdyYXAtYmFzZTY0";
		assertEquals(expected, stringHeaders().get("Authorization"));
		assertEquals(expected, jsonHeaders().get("Authorization"));
	}

	@Test
	public void noPasswordGivesVimoUserHeader() throws Exception {
		signIn("eve@example.com", null, "555");
		// Without a password, the header is the Facebook id and the email joined by ':'.
		assertEquals("555:eve@example.com", stringHeaders().get("X-Vimo-User"));
		assertEquals("555:eve@example.com", jsonHeaders().get("X-Vimo-User"));
		signIn("trial@fitapp.example", null, null);
		assertEquals("trial@fitapp.example", stringHeaders().get("X-Vimo-User"));
		assertEquals("trial@fitapp.example", jsonHeaders().get("X-Vimo-User"));
		MyApplication.myApplication.mMyself = null;
		// No signed-in user gives an empty map, not just a missing key.
		assertTrue(stringHeaders().isEmpty());
		assertTrue(jsonHeaders().isEmpty());
	}

	@Test
	public void paramsBecomeAnEncodedQuery() {
		AuthStringRequest request = new AuthStringRequest(Request.Method.GET, "https://app.example/a/actions/leader/", null,
				null, Arrays.asList(new BasicNameValuePair("workout_id", "1"), new BasicNameValuePair("q", "a b&c")));
		// Form encoding turns the space into '+' and the '&' inside the value into %26, so it
		// cannot split the parameter.
		assertEquals("https://app.example/a/actions/leader/?workout_id=1&q=a+b%26c", request.getUrl());
	}
}
