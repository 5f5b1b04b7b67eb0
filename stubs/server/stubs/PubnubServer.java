// Stand-in for PubNub's service (http://pubsub-<n>.pubnub.com), as the real com.pubnub:pubnub
// 3.7.10 client calls it: time, publish, subscribe (a long poll on timetokens, over several
// channels, the "<channel>-pnpres" presence channels among them), here_now and leave. A uuid that
// subscribes to a channel joins it, and joins and leaves go out on "<channel>-pnpres".
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The publish and subscribe keys in the request path are never read, so every key shares one set
 * of channels here, unlike PubNub, which keeps the channels of each subscribe key apart.
 */
public class PubnubServer {
	/** How long a subscribe waits for a message before it answers with none. */
	static final long LONG_POLL_MILLIS = 1000;
	/** PubNub refuses a message larger than this. */
	static final int MAX_MESSAGE_BYTES = 32 * 1024;

	private static class Message {
		long timetoken;
		String channel;
		Object data;
	}

	private final List<Message> messages = new ArrayList<Message>();
	private final Map<String, Set<String>> present = new HashMap<String, Set<String>>();
	private final Set<String> listening = new LinkedHashSet<String>();   // "uuid channel"
	private long lastTimetoken = System.currentTimeMillis() * 10000;

	void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getRawPath().split("/");
		Map<String, String> query = Backend.query(exchange.getRequestURI().getRawQuery());
		String body;
		int status = 200;
		try {
			if (path.length > 2 && path[1].equals("time")) {
				body = "[" + timetoken() + "]";
			} else if (path.length > 7 && path[1].equals("publish") && path[7].length() > MAX_MESSAGE_BYTES) {
				status = 400;
				body = "[0,\"Message Too Large\",\"" + timetoken() + "\"]";
			} else if (path.length > 7 && path[1].equals("publish")) {
				long tt = publish(decode(path[5]), new JSONTokener(decode(path[7])).nextValue());
				body = "[1,\"Sent\",\"" + tt + "\"]";
			} else if (path.length > 4 && path[1].equals("v2") && path[2].equals("subscribe")) {
				body = subscribe(Arrays.asList(decode(path[4]).split(",")), query.get("uuid"), query.get("tt"));
			} else if (path.length > 7 && path[2].equals("presence") && path[7].equals("leave")) {
				leave(decode(path[6]), query.get("uuid"));
				body = "{\"status\":200,\"action\":\"leave\",\"message\":\"OK\",\"service\":\"Presence\"}";
			} else if (path.length == 7 && path[2].equals("presence")) {
				body = hereNow(decode(path[6]));
			} else {
				// Any other request, a presence heartbeat among them, gets this fixed OK and
				// changes nothing, so no uuid ever times out of a channel here as it would on
				// PubNub.
				body = "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}";
			}
		} catch (JSONException | InterruptedException e) {
			body = "[0,\"" + e.getMessage() + "\"]";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private synchronized long timetoken() {
		// The time call here returns the last timetoken issued, which moves only by one for each
		// publish, whereas PubNub's time call reports the current time.
		return lastTimetoken;
	}

	synchronized long publish(String channel, Object data) {
		Message message = new Message();
		message.timetoken = ++lastTimetoken;
		message.channel = channel;
		message.data = data;
		messages.add(message);
		notifyAll();
		return message.timetoken;
	}

	/** The first poll (tt 0) answers at once; later ones wait for newer messages. */
	private synchronized String subscribe(List<String> channels, String uuid, String tt)
			throws JSONException, InterruptedException {
		for (String channel : channels) {
			if (!channel.endsWith("-pnpres") && present(channel).add(uuid)) {
				presenceEvent(channel, "join", uuid);
			}
		}
		boolean first = tt == null || tt.equals("0");
		listening.removeIf(entry -> entry.startsWith(uuid + " "));
		if (!first) {
			for (String channel : channels) listening.add(uuid + " " + channel);
		}
		long since = first ? lastTimetoken : Long.parseLong(tt);
		long until = System.currentTimeMillis() + LONG_POLL_MILLIS;
		JSONArray found = new JSONArray();
		long newest = since;
		while (true) {
			for (Message message : messages) {
				if (message.timetoken > since && channels.contains(message.channel)) {
					found.put(new JSONObject().put("c", message.channel).put("b", message.channel).put("d", message.data));
					newest = Math.max(newest, message.timetoken);
				}
			}
			long left = until - System.currentTimeMillis();
			if (found.length() > 0 || left <= 0 || first) break;
			wait(left);
		}
		return new JSONObject().put("t", new JSONObject().put("t", Long.toString(newest)).put("r", 1))
				.put("m", found).toString();
	}

	/** Whether uuid polls channel on from a timetoken, so that what is published there now reaches it. */
	public synchronized boolean isListening(String uuid, String channel) {
		return listening.contains(uuid + " " + channel);
	}

	public synchronized boolean isPresent(String channel, String uuid) {
		return present(channel).contains(uuid);
	}

	private synchronized void leave(String channels, String uuid) throws JSONException {
		for (String channel : channels.split(",")) {
			listening.remove(uuid + " " + channel);
			if (present(channel).remove(uuid)) {
				presenceEvent(channel, "leave", uuid);
			}
		}
	}

	private synchronized String hereNow(String channel) throws JSONException {
		Set<String> uuids = present(channel);
		return new JSONObject().put("status", 200).put("message", "OK").put("service", "Presence")
				.put("uuids", new JSONArray(uuids)).put("occupancy", uuids.size()).toString();
	}

	private void presenceEvent(String channel, String action, String uuid) throws JSONException {
		publish(channel + "-pnpres", new JSONObject().put("action", action).put("uuid", uuid)
				.put("timestamp", System.currentTimeMillis() / 1000).put("occupancy", present(channel).size()));
	}

	private Set<String> present(String channel) {
		if (!present.containsKey(channel)) present.put(channel, new LinkedHashSet<String>());
		return present.get(channel);
	}

	private static String decode(String segment) throws IOException {
		return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
	}
}
