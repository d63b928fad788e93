/*
 * Stand-in for Twitter's REST v1 API and Facebook's old REST API, which cannot be had here: the
 * calls the app's social code makes (through twitter4j 2.2.6 and the Facebook SDK stand-in), kept
 * in memory. Both start from the posts, users and comments in data/social_twitter.json and
 * data/social_facebook.json; avatars are served from data/social_avatars.
 *
 *   /social/twitter/1/...                  twitter4j's restBaseURL (account/verify_credentials,
 *                                          statuses/update, statuses/user_timeline,
 *                                          statuses/home_timeline, notifications/follow|leave)
 *   /social/facebook/restserver.php        facebook.restUrl (fql.query, fql.multiquery,
 *                                          stream.publish|addComment|addLike|removeLike|remove)
 *   /social/avatar/NAME.png                profile pictures
 */
package station;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps Twitter and Facebook state in memory, loaded once from the data files when register builds
 * the one SocialStation, with each status, post and comment time set from its minutesAgo relative
 * to that start. The twitter, facebook and facebookPage handlers each lock this instance for the
 * whole request, so statuses, posts, comments, likes and notification lists change one request at
 * a time, and a restart loses every change. Unlike the real services, replies come only in the
 * shapes these handlers build, with many fields fixed.
 */
public class SocialStation {

	private static final String AVATAR_PATH = "/social/avatar/";

	private final StationServer server;
	private final String avatarBase;

	// Twitter: users by id, statuses newest last, users with device notifications on (per account)
	private final List<JSONObject> twitterUsers = new ArrayList<JSONObject>();
	private final List<JSONObject> statuses = new ArrayList<JSONObject>();
	private long nextStatusId;

	// Facebook: users and pages, the signed-in user's uid, connections, posts, comments
	private final List<JSONObject> fbUsers = new ArrayList<JSONObject>();
	private final List<JSONObject> fbPages = new ArrayList<JSONObject>();
	private final List<JSONObject> connections = new ArrayList<JSONObject>();
	private final List<JSONObject> posts = new ArrayList<JSONObject>();
	private final List<JSONObject> comments = new ArrayList<JSONObject>();
	private long fbMe;
	private long nextFbId;

	private SocialStation(StationServer server) throws IOException, JSONException {
		this.server = server;
		this.avatarBase = "http://127.0.0.1:" + Integer.getInteger("station.port", StationServer.DEFAULT_PORT) + AVATAR_PATH;
		long now = System.currentTimeMillis();

		JSONObject tw = new JSONObject(server.readData("social_twitter.json"));
		JSONArray users = tw.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			twitterUsers.add(users.getJSONObject(i));
		}
		JSONArray sts = tw.getJSONArray("statuses");
		for (int i = 0; i < sts.length(); i++) {
			JSONObject s = sts.getJSONObject(i);
			s.put("created", now - s.getLong("minutesAgo") * 60000L);
			statuses.add(s);
			nextStatusId = Math.max(nextStatusId, s.getLong("id") + 1);
		}

		JSONObject fb = new JSONObject(server.readData("social_facebook.json"));
		fbMe = fb.getLong("me");
		addAll(fb.getJSONArray("users"), fbUsers);
		addAll(fb.optJSONArray("pages"), fbPages);
		addAll(fb.getJSONArray("connections"), connections);
		addAll(fb.getJSONArray("posts"), posts);
		addAll(fb.getJSONArray("comments"), comments);
		nextFbId = 1000;
		for (JSONObject p : posts) {
			p.put("created_time", now / 1000L - p.getLong("minutesAgo") * 60L);
			p.put("likers", p.optJSONArray("likers") == null ? new JSONArray() : p.getJSONArray("likers"));
		}
		for (JSONObject c : comments) {
			c.put("time", now / 1000L - c.getLong("minutesAgo") * 60L);
		}
	}

	private static void addAll(JSONArray from, List<JSONObject> to) throws JSONException {
		if (from != null) {
			for (int i = 0; i < from.length(); i++) {
				to.add(from.getJSONObject(i));
			}
		}
	}

	public static void register(StationServer server) {
		final SocialStation social;
		try {
			social = new SocialStation(server);
		} catch (Exception e) {
			throw new IllegalStateException("social data", e);
		}
		server.handle("/social/twitter/1/", exchange -> social.twitter(exchange));
		server.handle("/social/facebook/restserver.php", exchange -> social.facebook(exchange));
		server.handle("/social/facebook/page/", exchange -> social.facebookPage(exchange));
		server.handle(AVATAR_PATH, exchange -> {
			String name = exchange.getRequestURI().getPath().substring(AVATAR_PATH.length());
			java.io.File file = server.dataFile("social_avatars/" + name);
			if (name.contains("/") || !file.isFile()) {
				StationServer.send(exchange, 404, "text/plain", "no such avatar");
			} else {
				StationServer.send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
			}
		});
	}

	// ---------------------------------------------------------------- Twitter

	private void twitter(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/social/twitter/1/".length());
		Map<String, String> params = StationServer.params(exchange);
		String reply;
		int status = 200;
		try {
			synchronized (this) {
				JSONObject me = twitterAccount(exchange);
				if (me == null) {
					status = 401;
					reply = twitterError("Could not authenticate you.", path);
				} else if (path.equals("account/verify_credentials.json")) {
					reply = userJson(me, true).toString();
				} else if (path.equals("statuses/update.json")) {
					String text = params.get("status");
					if (text == null || text.trim().isEmpty()) {
						status = 403;
						reply = twitterError("Missing status.", path);
					} else if (text.codePointCount(0, text.length()) > 140) {
						status = 403;
						reply = twitterError("Status is over 140 characters.", path);
					} else {
						JSONObject s = new JSONObject();
						s.put("id", nextStatusId++);
						s.put("userId", me.getLong("id"));
						s.put("text", text);
						s.put("created", System.currentTimeMillis());
						statuses.add(s);
						reply = statusJson(s).toString();
					}
				} else if (path.equals("statuses/user_timeline.json")) {
					JSONObject user = twitterUser(params.get("screen_name"));
					if (user == null) {
						status = 404;
						reply = twitterError("Not found", path);
					} else {
						Set<Long> ids = new LinkedHashSet<Long>();
						ids.add(user.getLong("id"));
						reply = timeline(ids, params).toString();
					}
				} else if (path.equals("statuses/home_timeline.json")) {
					Set<Long> ids = new LinkedHashSet<Long>();
					ids.add(me.getLong("id"));
					JSONArray following = me.optJSONArray("following");
					for (int i = 0; following != null && i < following.length(); i++) {
						ids.add(following.getLong(i));
					}
					reply = timeline(ids, params).toString();
				} else if (path.equals("notifications/follow.json") || path.equals("notifications/leave.json")) {
					JSONObject user = twitterUser(params.get("screen_name"));
					if (user == null) {
						status = 404;
						reply = twitterError("Not found", path);
					} else {
						JSONArray notify = me.optJSONArray("notifications");
						if (notify == null) {
							notify = new JSONArray();
							me.put("notifications", notify);
						}
						JSONArray kept = new JSONArray();
						for (int i = 0; i < notify.length(); i++) {
							if (notify.getLong(i) != user.getLong("id")) {
								kept.put(notify.getLong(i));
							}
						}
						if (path.startsWith("notifications/follow")) {
							kept.put(user.getLong("id"));
						}
						me.put("notifications", kept);
						reply = userJson(user, true).put("notifications", path.startsWith("notifications/follow")).toString();
					}
				} else {
					status = 404;
					reply = twitterError("Sorry, that page does not exist", path);
				}
			}
		} catch (JSONException e) {
			status = 500;
			reply = twitterError(e.toString(), path);
		}
		StationServer.send(exchange, status, "application/json; charset=utf-8", reply);
	}

	/** The account the OAuth access token names: tokens are "<user id>-<secret>". */
	private JSONObject twitterAccount(HttpExchange exchange) throws JSONException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null) {
			return null;
		}
		// Only the user id ahead of the first dash in oauth_token picks the account; the OAuth
		// signature and secret are never checked, unlike Twitter, which rejects a request whose
		// signature does not verify.
		Matcher m = Pattern.compile("oauth_token=\"(\\d+)-").matcher(auth);
		if (!m.find()) {
			return null;
		}
		long id = Long.parseLong(m.group(1));
		for (JSONObject u : twitterUsers) {
			if (u.getLong("id") == id) {
				return u;
			}
		}
		return null;
	}

	private JSONObject twitterUser(String screenName) throws JSONException {
		for (JSONObject u : twitterUsers) {
			if (screenName != null && u.getString("screen_name").equalsIgnoreCase(screenName)) {
				return u;
			}
		}
		return null;
	}

	private JSONObject twitterUserById(long id) throws JSONException {
		for (JSONObject u : twitterUsers) {
			if (u.getLong("id") == id) {
				return u;
			}
		}
		return null;
	}

	private JSONArray timeline(Set<Long> userIds, Map<String, String> params) throws JSONException {
		int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
		JSONArray out = new JSONArray();
		for (int i = statuses.size() - 1; i >= 0 && out.length() < count; i--) {
			if (userIds.contains(statuses.get(i).getLong("userId"))) {
				out.put(statusJson(statuses.get(i)));
			}
		}
		return out;
	}

	private static String twitterDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private JSONObject userJson(JSONObject u, boolean withStatus) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("id", u.getLong("id"));
		j.put("id_str", String.valueOf(u.getLong("id")));
		j.put("name", u.getString("name"));
		j.put("screen_name", u.getString("screen_name"));
		j.put("location", "");
		j.put("description", u.optString("description", ""));
		j.put("profile_image_url", avatarBase + u.getString("avatar"));
		j.put("url", JSONObject.NULL);
		j.put("protected", false);
		// Counts other than friends_count are fixed at 0, and location is always empty, where
		// Twitter reports the account's real values.
		j.put("followers_count", 0);
		j.put("friends_count", u.optJSONArray("following") == null ? 0 : u.getJSONArray("following").length());
		j.put("created_at", twitterDate(0L));
		j.put("favourites_count", 0);
		j.put("utc_offset", 0);
		j.put("time_zone", "UTC");
		j.put("statuses_count", 0);
		j.put("lang", "en");
		j.put("verified", false);
		// following and notifications are always false here, even for an account the caller
		// follows or gets notifications from, where Twitter reports the caller's actual
		// relationship; the follow and leave reply overwrites notifications afterwards.
		j.put("following", false);
		j.put("notifications", false);
		if (withStatus) {
			for (int i = statuses.size() - 1; i >= 0; i--) {
				if (statuses.get(i).getLong("userId") == u.getLong("id")) {
					j.put("status", statusFields(statuses.get(i)));
					break;
				}
			}
		}
		return j;
	}

	private static JSONObject statusFields(JSONObject s) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("id", s.getLong("id"));
		j.put("id_str", String.valueOf(s.getLong("id")));
		j.put("text", s.getString("text"));
		j.put("created_at", twitterDate(s.getLong("created")));
		j.put("source", "web");
		j.put("truncated", false);
		j.put("favorited", false);
		j.put("retweeted", false);
		j.put("retweet_count", 0);
		j.put("in_reply_to_status_id", JSONObject.NULL);
		j.put("in_reply_to_user_id", JSONObject.NULL);
		j.put("in_reply_to_screen_name", JSONObject.NULL);
		return j;
	}

	private JSONObject statusJson(JSONObject s) throws JSONException {
		JSONObject j = statusFields(s);
		j.put("user", userJson(twitterUserById(s.getLong("userId")), false));
		return j;
	}

	private static String twitterError(String message, String path) {
		try {
			return new JSONObject().put("error", message).put("request", "/1/" + path).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}

	// ---------------------------------------------------------------- Facebook

	private void facebook(HttpExchange exchange) throws IOException {
		Map<String, String> params = StationServer.params(exchange);
		String method = params.getOrDefault("method", "");
		if (method.startsWith("facebook.")) {
			method = method.substring("facebook.".length());
		}
		String reply;
		try {
			synchronized (this) {
				String token = params.get("access_token");
				if (token == null || !token.startsWith("standin-token-")) {
					reply = fbError(190, "Invalid OAuth 2.0 Access Token");
				} else if (method.equals("fql.query")) {
					reply = fql(params.getOrDefault("query", ""), new JSONObject()).toString();
				} else if (method.equals("fql.multiquery")) {
					reply = multiquery(new JSONObject(params.getOrDefault("queries", "{}"))).toString();
				} else if (method.equals("stream.publish")) {
					String message = params.getOrDefault("message", "");
					if (message.trim().isEmpty()) {
						reply = fbError(100, "Invalid parameter: message");
					} else {
						JSONObject p = new JSONObject();
						long source = params.containsKey("target_id") && !params.get("target_id").isEmpty()
								? Long.parseLong(params.get("target_id")) : fbMe;
						p.put("post_id", source + "_" + (nextFbId++));
						p.put("actor_id", fbMe);
						p.put("source_id", source);
						p.put("message", message);
						p.put("created_time", System.currentTimeMillis() / 1000L);
						p.put("likers", new JSONArray());
						posts.add(p);
						reply = JSONObject.quote(p.getString("post_id"));
					}
				} else if (method.equals("stream.addComment")) {
					JSONObject p = post(params.get("post_id"));
					String text = params.getOrDefault("comment", "");
					if (p == null) {
						reply = fbError(100, "Invalid post_id");
					} else if (text.trim().isEmpty()) {
						reply = fbError(100, "Invalid parameter: comment");
					} else {
						JSONObject c = new JSONObject();
						c.put("id", p.getString("post_id") + "_" + (nextFbId++));
						c.put("post_id", p.getString("post_id"));
						c.put("fromid", fbMe);
						c.put("text", text);
						c.put("time", System.currentTimeMillis() / 1000L);
						comments.add(c);
						reply = JSONObject.quote(c.getString("id"));
					}
				} else if (method.equals("stream.addLike") || method.equals("stream.removeLike")) {
					JSONObject p = post(params.get("post_id"));
					if (p == null) {
						reply = fbError(100, "Invalid post_id");
					} else {
						JSONArray likers = new JSONArray();
						JSONArray old = p.getJSONArray("likers");
						for (int i = 0; i < old.length(); i++) {
							if (old.getLong(i) != fbMe) {
								likers.put(old.getLong(i));
							}
						}
						if (method.equals("stream.addLike")) {
							likers.put(fbMe);
						}
						p.put("likers", likers);
						reply = "true";
					}
				} else if (method.equals("stream.remove")) {
					JSONObject p = post(params.get("post_id"));
					if (p == null) {
						reply = fbError(100, "Invalid post_id");
					} else if (p.getLong("actor_id") != fbMe && p.getLong("source_id") != fbMe) {
						reply = fbError(200, "Permissions error");
					} else {
						posts.remove(p);
						reply = "true";
					}
				} else {
					reply = fbError(3, "Unknown method");
				}
			}
		} catch (JSONException | NumberFormatException e) {
			reply = fbError(1, "An unknown error occurred: " + e.getMessage());
		}
		StationServer.send(exchange, 200, "application/json; charset=utf-8", reply);
	}

	/** The public page of a Facebook user (facebookUrl), by username. */
	private void facebookPage(HttpExchange exchange) throws IOException {
		String username = exchange.getRequestURI().getPath().substring("/social/facebook/page/".length());
		synchronized (this) {
			for (JSONObject u : fbUsers) {
				if (u.optString("username").equalsIgnoreCase(username)) {
					StationServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>"
							+ u.optString("name") + "</h1><p>Like this page on Facebook.</p></body></html>");
					return;
				}
			}
		}
		StationServer.send(exchange, 404, "text/plain", "no such page");
	}

	private JSONObject post(String postId) throws JSONException {
		for (JSONObject p : posts) {
			if (p.getString("post_id").equals(postId)) {
				return p;
			}
		}
		return null;
	}

	private static String fbError(int code, String message) {
		try {
			return new JSONObject().put("error_code", code).put("error_msg", message).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}

	/** Runs the named queries, those that refer to others (#name) after the ones they name. */
	private JSONArray multiquery(JSONObject queries) throws JSONException {
		JSONObject results = new JSONObject();
		List<String> names = new ArrayList<String>();
		java.util.Iterator<String> keys = queries.keys();
		while (keys.hasNext()) {
			String name = keys.next();
			if (queries.getString(name).contains("#")) {
				names.add(name);
			} else {
				names.add(0, name);
			}
		}
		for (String name : names) {
			results.put(name, fql(queries.getString(name), results));
		}
		JSONArray out = new JSONArray();
		for (String name : names) {
			out.put(new JSONObject().put("name", name).put("fql_result_set", results.get(name)));
		}
		return out;
	}

	private static final Pattern LIMIT = Pattern.compile("LIMIT\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern BY_USERNAME = Pattern.compile("SELECT uid FROM user WHERE username = '([^']*)'", Pattern.CASE_INSENSITIVE);
	private static final Pattern BY_PAGE = Pattern.compile("SELECT page_id FROM page WHERE page_id = '([^']*)'", Pattern.CASE_INSENSITIVE);
	private static final Pattern BY_POST = Pattern.compile("FROM comment WHERE post_id = '([^']*)'", Pattern.CASE_INSENSITIVE);
	private static final Pattern IN_RESULT = Pattern.compile("SELECT (\\w+) FROM #(\\w+)", Pattern.CASE_INSENSITIVE);

	/** Answers the FQL the app sends, from the stored tables; earlier named results are in "done". */
	private JSONArray fql(String query, JSONObject done) throws JSONException {
		JSONArray out = new JSONArray();
		Matcher limitMatch = LIMIT.matcher(query);
		int limit = limitMatch.find() ? Integer.parseInt(limitMatch.group(1)) : Integer.MAX_VALUE;
		String q = query.replaceAll("\\s+", " ");
		if (q.matches("(?i)SELECT uid FROM user WHERE uid = me\\(\\).*")) {
			out.put(new JSONObject().put("uid", fbMe));
		} else if (q.matches("(?i).* FROM stream WHERE .*")) {
			Set<Long> sources = new LinkedHashSet<Long>();
			Matcher m;
			if ((m = BY_USERNAME.matcher(q)).find()) {
				for (JSONObject u : fbUsers) {
					if (u.optString("username").equalsIgnoreCase(m.group(1))) {
						sources.add(u.getLong("uid"));
					}
				}
			} else if ((m = BY_PAGE.matcher(q)).find()) {
				for (JSONObject p : fbPages) {
					if (p.getString("page_id").equals(m.group(1))) {
						sources.add(p.getLong("page_id"));
					}
				}
			} else if (q.matches("(?i).*SELECT target_id FROM connection WHERE source_id ?= ?me\\(\\) AND is_following ?= ?1.*")) {
				for (JSONObject c : connections) {
					if (c.getLong("source_id") == fbMe && c.optInt("is_following") == 1) {
						sources.add(c.getLong("target_id"));
					}
				}
			}
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject p : posts) {
				if (sources.contains(p.getLong("source_id")) && !p.getString("message").isEmpty()) {
					found.add(p);
				}
			}
			found.sort((a, b) -> Long.compare(b.optLong("created_time"), a.optLong("created_time")));
			for (JSONObject p : found) {
				if (out.length() >= limit) {
					break;
				}
				out.put(streamRow(p));
			}
		} else if (q.matches("(?i).* FROM comment WHERE .*")) {
			Matcher m = BY_POST.matcher(q);
			String postId = m.find() ? m.group(1) : "";
			for (JSONObject c : comments) {
				if (c.getString("post_id").equals(postId) && out.length() < limit) {
					out.put(new JSONObject().put("id", c.getString("id")).put("fromid", c.getLong("fromid"))
							.put("text", c.getString("text")).put("time", c.getLong("time")));
				}
			}
		} else if (q.matches("(?i)SELECT uid, name, pic_square FROM user WHERE uid IN .*")) {
			Matcher m = IN_RESULT.matcher(q);
			Set<String> uids = new LinkedHashSet<String>();
			if (m.find() && done.optJSONArray(m.group(2)) != null) {
				JSONArray rows = done.getJSONArray(m.group(2));
				for (int i = 0; i < rows.length(); i++) {
					uids.add(rows.getJSONObject(i).getString(m.group(1)));
				}
			}
			for (JSONObject u : fbUsers) {
				if (uids.contains(u.getString("uid"))) {
					out.put(new JSONObject().put("uid", u.getLong("uid")).put("name", u.getString("name"))
							.put("pic_square", avatarBase + u.getString("avatar")));
				}
			}
		}
		// A query that matches none of the shapes above falls through to here and answers an empty
		// list, where Facebook runs any valid FQL against its tables.
		return out;
	}

	private JSONObject streamRow(JSONObject p) throws JSONException {
		int commentCount = 0;
		for (JSONObject c : comments) {
			if (c.getString("post_id").equals(p.getString("post_id"))) {
				commentCount++;
			}
		}
		JSONArray likers = p.getJSONArray("likers");
		boolean userLikes = false;
		for (int i = 0; i < likers.length(); i++) {
			userLikes |= likers.getLong(i) == fbMe;
		}
		JSONObject row = new JSONObject();
		row.put("post_id", p.getString("post_id"));
		row.put("actor_id", p.getLong("actor_id"));
		row.put("message", p.getString("message"));
		row.put("created_time", p.getLong("created_time"));
		// can_post and can_like are always true here, where Facebook sets them from the viewer's
		// permissions on the post.
		row.put("comments", new JSONObject().put("count", commentCount).put("can_post", true));
		row.put("likes", new JSONObject().put("count", likers.length()).put("user_likes", userLikes).put("can_like", true));
		row.put("source_id", p.getLong("source_id"));
		return row;
	}
}
