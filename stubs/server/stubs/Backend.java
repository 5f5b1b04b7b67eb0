// Stand-in for the app's backend API (https://service.example, https://fitapp.example and
// https://app.example, one server): users, workouts, comments, likes, scores and follows, kept in
// memory and seeded from stubs/seed.json. It answers as the app's callers read: JSON with
// booleans as 0 or 1, comments in pages of three with the next page's URL.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
	static final int PAGE_SIZE = 3;

	public static class User {
		public int id, wins, loses;
		public String username, email, password, facebookId, details, pictureFile;
	}

	public static class Workout {
		public int id, userId, length, popular, numViews;
		public String name, details, videoURL, pictureFile, sensorFile, dateAdded;
	}

	static class Comment {
		int workoutId, userId;
		String text, dateAdded;
	}

	/** Thrown to answer with an HTTP error status. */
	static class HttpError extends Exception {
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public final List<User> users = new ArrayList<User>();
	public final List<Workout> workouts = new ArrayList<Workout>();
	public final List<Comment> comments = new ArrayList<Comment>();
	public final Set<String> likes = new HashSet<String>();      // "workoutId:userId"
	public final Set<String> follows = new HashSet<String>();    // "followerId:followedId"
	public final List<int[]> actions = new ArrayList<int[]>();   // {workoutId, userId, score}
	private final Random random = new Random();

	Backend(JSONObject seed) throws JSONException {
		JSONArray array = seed.getJSONArray("users");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			User u = new User();
			u.id = o.getInt("id");
			u.username = o.getString("username");
			u.email = o.getString("email");
			u.password = o.optString("password", null);
			u.facebookId = o.optString("facebookId", null);
			u.details = o.optString("details", "");
			u.pictureFile = o.optString("pictureFile", "");
			u.wins = o.optInt("wins");
			u.loses = o.optInt("loses");
			users.add(u);
		}
		array = seed.getJSONArray("workouts");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			Workout w = new Workout();
			w.id = o.getInt("id");
			w.userId = o.getInt("userId");
			w.name = o.getString("name");
			w.details = o.getString("details");
			w.videoURL = o.getString("videoURL");
			w.pictureFile = o.getString("pictureFile");
			w.sensorFile = o.getString("sensorFile");
			w.length = o.getInt("length");
			w.popular = o.getInt("popular");
			w.numViews = o.getInt("numViews");
			w.dateAdded = o.getString("date_added");
			workouts.add(w);
		}
		array = seed.getJSONArray("comments");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			addComment(o.getInt("workoutId"), o.getInt("userId"), o.getString("text"), o.getString("date_added"));
		}
		array = seed.getJSONArray("likes");
		for (int i = 0; i < array.length(); i++) {
			likes.add(array.getJSONArray(i).getInt(0) + ":" + array.getJSONArray(i).getInt(1));
		}
		array = seed.getJSONArray("follows");
		for (int i = 0; i < array.length(); i++) {
			follows.add(array.getJSONArray(i).getInt(0) + ":" + array.getJSONArray(i).getInt(1));
		}
		array = seed.getJSONArray("actions");
		for (int i = 0; i < array.length(); i++) {
			JSONArray a = array.getJSONArray(i);
			actions.add(new int[] {a.getInt(0), a.getInt(1), a.getInt(2)});
		}
	}

	/** Answers one request: the status and the JSON text. */
	void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			synchronized (this) {
				body = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
						query(exchange.getRequestURI().getRawQuery()), signedIn(exchange), exchange);
			}
		} catch (HttpError e) {
			status = e.status;
			body = JSONObject.quote(e.getMessage());
		} catch (JSONException e) {
			status = 400;
			body = "{\"detail\": \"bad request\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private String route(String method, String path, Map<String, String> query, User me, HttpExchange exchange)
			throws HttpError, JSONException, IOException {
		Matcher m;
		if (path.equals("/a/users/") && method.equals("GET")) {
			return new JSONArray().put(userJson(required(me), me)).toString();
		}
		if (path.equals("/a/users/") && method.equals("POST")) {
			return userJson(register(form(exchange)), null).toString();
		}
		if ((m = match("/a/users/(\\d+)/", path)) != null && method.equals("PUT")) {
			if (required(me).id != Integer.parseInt(m.group(1))) {
				throw new HttpError(403, "Only your own profile can be changed");
			}
			Map<String, String> form = form(exchange);
			if (form.containsKey("username")) me.username = form.get("username");
			if (form.containsKey("details")) me.details = form.get("details");
			if (form.containsKey("email")) me.email = form.get("email");
			if (form.containsKey("password")) me.password = form.get("password");
			return userJson(me, me).toString();
		}
		if (path.equals("/a/workouts/") && method.equals("GET")) {
			String search = query.get("search");
			JSONArray list = new JSONArray();
			for (Workout w : workouts) {
				if (search == null || contains(w.name, search) || contains(w.details, search)) {
					list.put(workoutJson(w, me));
				}
			}
			return list.toString();
		}
		if ((m = match("/a/workouts/(\\d+)/comments/", path)) != null) {
			Workout w = workout(Integer.parseInt(m.group(1)));
			if (method.equals("POST")) {
				Comment c = addComment(w.id, required(me).id, form(exchange).get("text"), now());
				return commentJson(c, me).toString();
			}
			return commentPage(w, query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1, me);
		}
		if ((m = match("/a/workouts/(\\d+)/likes/(\\d+/)?", path)) != null) {
			Workout w = workout(Integer.parseInt(m.group(1)));
			String like = w.id + ":" + required(me).id;
			if (method.equals("DELETE")) {
				likes.remove(like);
				return "{}";
			}
			likes.add(like);
			return new JSONObject().put("id", likes.size()).toString();
		}
		if (path.equals("/a/actions/") && method.equals("POST")) {
			Map<String, String> form = form(exchange);
			int[] action = {Integer.parseInt(form.get("workout_id")), required(me).id, Integer.parseInt(form.get("score"))};
			actions.add(action);
			return new JSONObject().put("id", actions.size()).put("score", action[2]).toString();
		}
		if (path.equals("/a/actions/leader/") && method.equals("GET")) {
			return leaders(Integer.parseInt(query.get("workout_id")), Integer.parseInt(query.get("limit")));
		}
		if (path.equals("/a/follows/") && method.equals("POST")) {
			User followed = user(Integer.parseInt(form(exchange).get("id")));
			if (followed == null) {
				return "{}";
			}
			follows.add(required(me).id + ":" + followed.id);
			return new JSONObject().put("id", followed.id).toString();
		}
		if ((m = match("/a/follows/(\\d+)/", path)) != null && method.equals("DELETE")) {
			follows.remove(required(me).id + ":" + m.group(1));
			return "{}";
		}
		throw new HttpError(404, "Not found");
	}

	/**
	 * A known facebookId answers its user. Otherwise a new user; one with neither password nor
	 * facebookId is anonymous and named "anon" and 9 digits.
	 */
	private User register(Map<String, String> form) throws HttpError {
		String facebookId = form.get("facebookId");
		if (facebookId != null) {
			for (User u : users) {
				if (facebookId.equals(u.facebookId)) return u;
			}
		}
		String email = form.get("email");
		if (email == null || email.isEmpty()) {
			throw new HttpError(400, "An email is needed");
		}
		User u = new User();
		u.id = users.get(users.size() - 1).id + 1;
		u.email = email;
		u.password = form.get("password");
		u.facebookId = facebookId;
		u.details = "";
		u.pictureFile = "";
		u.username = form.get("username");
		if (u.password == null && facebookId == null) {
			u.username = "anon" + (100000000 + random.nextInt(900000000));
		} else if (u.username == null || u.username.isEmpty()) {
			u.username = email.substring(0, Math.max(email.indexOf('@'), 0));
		}
		for (User other : users) {
			if (u.password != null && email.equals(other.email) && other.password != null) {
				throw new HttpError(400, "That email is taken");
			}
		}
		users.add(u);
		return u;
	}

	private String commentPage(Workout w, int page, User me) throws JSONException {
		List<Comment> newestFirst = new ArrayList<Comment>();
		for (Comment c : comments) {
			if (c.workoutId == w.id) newestFirst.add(0, c);
		}
		JSONArray results = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, newestFirst.size()); i++) {
			results.put(commentJson(newestFirst.get(i), me));
		}
		Object next = page * PAGE_SIZE < newestFirst.size()
				? "https://app.example/a/workouts/" + w.id + "/comments/?page=" + (page + 1) : JSONObject.NULL;
		return new JSONObject().put("results", results).put("next", next).toString();
	}

	/** Each user's best score on the workout, highest first. */
	private String leaders(int workoutId, int limit) throws JSONException {
		Map<Integer, Integer> best = new HashMap<Integer, Integer>();
		for (int[] a : actions) {
			if (a[0] == workoutId && (!best.containsKey(a[1]) || best.get(a[1]) < a[2])) best.put(a[1], a[2]);
		}
		List<Map.Entry<Integer, Integer>> ranked = new ArrayList<Map.Entry<Integer, Integer>>(best.entrySet());
		ranked.sort((a, b) -> b.getValue() - a.getValue());
		JSONArray list = new JSONArray();
		for (Map.Entry<Integer, Integer> e : ranked.subList(0, Math.min(limit, ranked.size()))) {
			User u = user(e.getKey());
			list.put(new JSONObject().put("username", u.username).put("score", e.getValue())
					.put("facebookId", u.facebookId).put("pictureFile", u.pictureFile));
		}
		return list.toString();
	}

	public JSONObject userJson(User u, User viewer) throws JSONException {
		int followers = 0, following = 0;
		for (String f : follows) {
			if (f.endsWith(":" + u.id)) followers++;
			if (f.startsWith(u.id + ":")) following++;
		}
		return new JSONObject().put("id", u.id).put("username", u.username).put("email", u.email)
				.put("facebookId", u.facebookId).put("details", u.details).put("pictureFile", u.pictureFile)
				.put("wins", u.wins).put("loses", u.loses).put("numfollowers", followers).put("numfollows", following)
				.put("followedByMe", viewer != null && follows.contains(viewer.id + ":" + u.id) ? 1 : 0);
	}

	public JSONObject workoutJson(Workout w, User viewer) throws JSONException {
		int numComments = 0, numLikes = 0;
		for (Comment c : comments) {
			if (c.workoutId == w.id) numComments++;
		}
		for (String like : likes) {
			if (like.startsWith(w.id + ":")) numLikes++;
		}
		return new JSONObject().put("id", w.id).put("name", w.name).put("details", w.details)
				.put("videoURL", w.videoURL).put("pictureFile", w.pictureFile).put("sensorFile", w.sensorFile)
				.put("user", userJson(user(w.userId), viewer)).put("numLikes", numLikes)
				.put("numComments", numComments).put("numViews", w.numViews).put("date_added", w.dateAdded)
				.put("length", w.length).put("popular", w.popular)
				.put("likedByMe", viewer != null && likes.contains(w.id + ":" + viewer.id) ? 1 : 0);
	}

	private JSONObject commentJson(Comment c, User viewer) throws JSONException {
		return new JSONObject().put("user", userJson(user(c.userId), viewer)).put("text", c.text)
				.put("date_added", c.dateAdded);
	}

	private Comment addComment(int workoutId, int userId, String text, String date) {
		Comment c = new Comment();
		c.workoutId = workoutId;
		c.userId = userId;
		c.text = text;
		c.dateAdded = date;
		comments.add(c);
		return c;
	}

	public User user(int id) {
		for (User u : users) {
			if (u.id == id) return u;
		}
		return null;
	}

	/** The most recent user with that email, as the newest trial user is the one signed in. */
	public User userByEmail(String email) {
		User found = null;
		for (User u : users) {
			if (u.email.equals(email)) found = u;
		}
		return found;
	}

	private Workout workout(int id) throws HttpError {
		for (Workout w : workouts) {
			if (w.id == id) return w;
		}
		throw new HttpError(404, "No such workout");
	}

	/**
	 * Basic email:password for a user with a password; X-Vimo-User "facebookId:email" or "email" for
	 * one without. No header is no user; a header that matches nobody is refused.
	 */
	private User signedIn(HttpExchange exchange) throws HttpError {
		String basic = exchange.getRequestHeaders().getFirst("Authorization");
		String vimo = exchange.getRequestHeaders().getFirst("X-Vimo-User");
		if (basic != null && basic.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(basic.substring(6).trim()),
					StandardCharsets.UTF_8).split(":", 2);
			for (User u : users) {
				if (u.email.equals(credentials[0]) && u.password != null && credentials.length == 2
						&& u.password.equals(credentials[1])) return u;
			}
			throw new HttpError(401, "Invalid email or password");
		}
		if (vimo != null) {
			int colon = vimo.indexOf(':');
			for (int i = users.size() - 1; i >= 0; i--) {
				User u = users.get(i);
				if (u.password == null && (colon >= 0 ? vimo.substring(0, colon).equals(u.facebookId)
						: u.facebookId == null && u.email.equals(vimo))) return u;
			}
			throw new HttpError(401, "Unknown user");
		}
		return null;
	}

	private static User required(User me) throws HttpError {
		if (me == null) throw new HttpError(401, "Authentication credentials were not provided");
		return me;
	}

	private static boolean contains(String text, String part) {
		return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return map;
	}

	/** The text fields of a multipart/form-data body. */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) return fields;
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		for (String part : body.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher m = name.matcher(part);
			if (split < 0 || !m.find() || m.start() > split || part.substring(0, split).contains("filename=")) continue;
			String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			fields.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
