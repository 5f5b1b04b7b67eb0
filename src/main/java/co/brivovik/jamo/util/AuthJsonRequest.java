/*
 * Volley JSON request that appends URL-encoded params as a query string and attaches credentials
 * for the current MyApplication user. getHeaders reads mMyself when Volley sends the request, not
 * when the request is built, so callers must set the user before queuing it.
 */
package co.brivovik.jamo.util;

import android.util.Base64;

import co.brivovik.jamo.MyApplication;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class AuthJsonRequest extends JsonObjectRequest {
	public AuthJsonRequest(int method, String url,  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, List<NameValuePair> params) {
		// The body is null. A null params list leaves the URL untouched; otherwise the pairs a=1
		// and b=x y are appended as ?a=1&b=x+y.
		super(method,url+(params == null? "":"?"+URLEncodedUtils.format(params, "UTF-8")),null, listener, errorListener);
	}
	
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
       Map<String, String> headers = new HashMap<String, String>();

       //need to get the email/password from user
       if (MyApplication.myApplication.mMyself != null && MyApplication.myApplication.mMyself.password == null) {
	       if (MyApplication.myApplication.mMyself.facebookId != null)  {
	    	   headers.put("X-Vimo-User", MyApplication.myApplication.mMyself.facebookId+":"+MyApplication.myApplication.mMyself.email);
	       } else {
	    	   headers.put("X-Vimo-User", MyApplication.myApplication.mMyself.email);
	       }
       } else if (MyApplication.myApplication.mMyself != null) {
    	   headers.put("Authorization", "Basic "+Base64.encodeToString((MyApplication.myApplication.mMyself.email+":"+MyApplication.myApplication.mMyself.password).getBytes(), Base64.NO_WRAP));
       }
       return headers;
    }
}
