// Stand-in for the web screen, the browser player that the app commands over PubNub: a real
// PubNub client whose uuid starts with "browser". It joins a player channel and answers each
// command {"type": T} with {"type": T + "Received"}, keeping the commands it got, until it leaves.
package stubs;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebScreen {
	public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	private final Pubnub pubnub = new Pubnub("demo", "demo");
	private final String channel;

	public WebScreen(final String channel, String uuid) throws PubnubException {
		this.channel = channel;
		pubnub.setUUID(uuid);
		pubnub.subscribe(channel, new Callback() {
			@Override
			public void successCallback(String ch, Object message) {
				String type = message instanceof JSONObject ? ((JSONObject) message).optString("type") : "";
				if (!type.isEmpty() && !type.endsWith("Received")) {
					commands.add(type);
					try {
						pubnub.publish(channel, new JSONObject().put("type", type + "Received"), new Callback() {
						});
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		});
	}

	/** Leaves the channel, and stops once the leave is answered. */
	public void leave() {
		pubnub.unsubscribe(channel, new Callback() {
			@Override
			public void successCallback(String ch, Object message) {
				pubnub.shutdown();
			}
		});
	}
}
