// Stand-in for the app's backend web service, used by the start command and the tests on this
// machine. An HTTPS server on 127.0.0.1 that answers the servlets under /web-mobile/ (account,
// sphere, forum, scan, login, check, media) and serves the uploaded files under
// /web-mobile/files/[sd/|md/]<path>, as shared/PROTOCOL.md describes them.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Backend {

	private static final String KEYSTORE = "stubs/backend/localhost.p12";
	private static final char[] PASSWORD = "changeit".toCharArray();
	/** Life of a sphere when the request gives none. */
	private static final long DEFAULT_LIFE_MS = 24L * 3600 * 1000;
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z")
			.withZone(ZoneId.systemDefault());

	private final Store store = new Store();
	private final Map<String, Long> sessions = new HashMap<String, Long>();
	private final SecureRandom random = new SecureRandom();
	private HttpsServer server;
	private ExecutorService executor;

	public static Backend start(int port) throws Exception {
		Backend backend = new Backend();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", KEYSTORE))) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		backend.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		backend.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		backend.server.createContext("/web-mobile/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				backend.handle(exchange);
			}
		});
		backend.executor = Executors.newCachedThreadPool();
		backend.server.setExecutor(backend.executor);
		backend.server.start();
		return backend;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Forgets every session, as a server restart would. */
	public void dropSessions() {
		synchronized (store) {
			sessions.clear();
		}
	}

	public Store store() {
		return store;
	}

	public static void main(String[] args) throws Exception {
		Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(backend.port());
	}

	// ---------------------------------------------------------------- HTTP

	/** The answer to one request. */
	private static class Reply {
		int code = 200;
		String contentType = "application/json; charset=UTF-8";
		byte[] body;
		String cookie;

		Reply(JSONObject json) {
			body = json.toJSONString().getBytes(StandardCharsets.UTF_8);
		}

		Reply(int code, JSONObject json) {
			this(json);
			this.code = code;
		}

		Reply(String contentType, byte[] body) {
			this.contentType = contentType;
			this.body = body;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Reply reply;
			String path = exchange.getRequestURI().getPath().substring("/web-mobile/".length());
			byte[] body = readAll(exchange.getRequestBody());
			if (path.startsWith("files/")) {
				System.err.println("backend: " + exchange.getRequestMethod() + " " + path);
				reply = file(path.substring("files/".length()));
			} else {
				reply = servlet(exchange, path, body);
			}
			Headers headers = exchange.getResponseHeaders();
			headers.set("Content-Type", reply.contentType);
			headers.set("Cache-Control", "no-store");
			if (reply.cookie != null)
				headers.set("Set-Cookie", "JSESSIONID=" + reply.cookie + "; Path=/web-mobile");
			exchange.sendResponseHeaders(reply.code, reply.body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply.body);
			out.close();
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private Reply file(String path) {
		if (path.startsWith("sd/") || path.startsWith("md/"))
			path = path.substring(3);
		Store.Media m = store.mediaByPath(path);
		if (m == null)
			return new Reply(404, failed());
		return new Reply(m.contentType, m.bytes);
	}

	private static Map<String, String> parseForm(String text, Map<String, String> into) {
		if (text == null || text.isEmpty())
			return into;
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return into;
	}

	private String sessionId(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies == null)
			return null;
		for (String header : cookies) {
			for (String c : header.split("[;,]")) {
				String[] pair = c.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("JSESSIONID") && sessions.containsKey(pair[1]))
					return pair[1];
			}
		}
		return null;
	}

	private Reply servlet(HttpExchange exchange, String servlet, byte[] body) {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (servlet.equals("media")) {
			System.err.println("backend: " + exchange.getRequestMethod() + " media");
			synchronized (store) {
				String session = sessionId(exchange);
				if (session == null)
					return new Reply(401, failed());
				return media(contentType, body);
			}
		}
		if (!SERVLETS.containsValue(servlet))
			return new Reply(404, failed());

		Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery(), new HashMap<String, String>());
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
			parseForm(new String(body, StandardCharsets.UTF_8), params);
		String action = params.get("action");
		String data = params.get("data");
		System.err.println("backend: " + exchange.getRequestMethod() + " " + servlet + " " + action);

		synchronized (store) {
			store.requests.add(new String[] { action, data });
			int code;
			try {
				code = Integer.parseInt(action);
			} catch (NumberFormatException e) {
				return new Reply(failed());
			}
			if (!servlet.equals(SERVLETS.get(code)))
				return new Reply(failed());
			String session = sessionId(exchange);
			Store.User me = session == null ? null : store.users.get(sessions.get(session));
			if (me == null && code != 0 && code != 8 && code != 98 && code != 99)
				return new Reply(401, failed());

			Object parsed = null;
			if (data != null && !data.isEmpty()) {
				try {
					parsed = new JSONParser().parse(data);
				} catch (Exception e) {
					return new Reply(failed());
				}
			}
			JSONObject in = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
			try {
				switch (code) {
				case 0:
					return hello(in);
				case 2:
					return new Reply(sphere(me, in));
				case 4:
					return new Reply(comment(me, in));
				case 7:
					return new Reply(scan(in, false));
				case 8:
					return login(in);
				case 11:
					return new Reply(scan(in, true));
				case 12:
					return new Reply(fullSphere(me, in));
				case 13:
					return new Reply(getComments(me, in));
				case 15:
					return new Reply(posts("my_posts", me.pk, true));
				case 17:
					return new Reply(profile(me, in));
				case 18:
					return new Reply(updateProfile(me, in));
				case 19:
					return new Reply(shortSphere(me, in));
				case 20:
					return new Reply(removeSphere(me, in));
				case 24:
					return new Reply(like(me, in));
				case 25:
					return new Reply(askSub(me, in));
				case 26:
					return new Reply(follows(me, true));
				case 27:
					return new Reply(deleteFollow(me.pk, num(in.get("user"))));
				case 28:
					return new Reply(posts("spheres", num(in.get("user")), false));
				case 29:
					return new Reply(acceptFollower(me, in));
				case 30:
					return new Reply(follows(me, false));
				case 31:
					return new Reply(deleteFollow(num(in.get("user")), me.pk));
				case 98:
					return new Reply(check(in));
				case 99:
					if (session != null)
						sessions.remove(session);
					return new Reply(done());
				default:
					return new Reply(failed());
				}
			} catch (RuntimeException e) {
				// missing or malformed values in the request
				System.err.println("backend: action " + code + " failed: " + e);
				return new Reply(failed());
			}
		}
	}

	private static final Map<Integer, String> SERVLETS = new HashMap<Integer, String>();
	static {
		String[] table = { "0 account", "2 sphere", "4 forum", "7 scan", "8 login", "11 scan", "12 sphere",
				"13 forum", "15 sphere", "17 account", "18 account", "19 sphere", "20 sphere", "24 sphere",
				"25 account", "26 account", "27 account", "28 sphere", "29 account", "30 account", "31 account",
				"98 check", "99 login" };
		for (String row : table) {
			String[] t = row.split(" ");
			SERVLETS.put(Integer.valueOf(t[0]), t[1]);
		}
		SERVLETS.put(400, "media");
	}

	// ---------------------------------------------------------------- values

	private static JSONObject response(String text) {
		JSONObject o = new JSONObject();
		o.put("response", text);
		return o;
	}

	private static JSONObject failed() {
		return response("failed");
	}

	private static JSONObject done() {
		return response("done");
	}

	/** A number sent as a JSON number or as a string. */
	private static long num(Object o) {
		return Long.parseLong(String.valueOf(o).trim());
	}

	private static double dbl(Object o) {
		return Double.parseDouble(String.valueOf(o).trim());
	}

	/** A text field: the app escapes each '"' as '\"' before JSON encoding. */
	private static String text(Object o) {
		return o == null ? null : String.valueOf(o).replace("\\\"", "\"");
	}

	private static JSONObject obj(Object o) {
		return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
	}

	private static String sha256(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : d)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	private String newSession(long user) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		sessions.put(sb.toString(), user);
		return sb.toString();
	}

	private String mediaPath(String key) {
		Store.Media m = store.media(key);
		return m == null ? null : m.path;
	}

	private JSONObject mediaJson(String key) {
		Store.Media m = store.media(key);
		if (m == null)
			return null;
		JSONObject o = new JSONObject();
		o.put("url", m.path);
		o.put("mime", m.contentType);
		return o;
	}

	/** Seconds left before the sphere ends. */
	private static String secondsLeft(Store.Sphere s) {
		return String.valueOf((s.end - System.currentTimeMillis()) / 1000);
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---------------------------------------------------------------- JSON views

	private JSONObject userJson(Store.User u, boolean own) {
		JSONObject o = new JSONObject();
		o.put("pk", String.valueOf(u.pk));
		o.put("pseudo", u.pseudo);
		o.put("email", u.email);
		o.put("type", String.valueOf(u.type));
		o.put("level", String.valueOf(u.level));
		o.put("sexe", String.valueOf(u.sexe));
		o.put("nb_follower", String.valueOf(store.followerCount(u.pk)));
		o.put("description", u.description);
		o.put("birthday", u.birthday);
		if (mediaPath(u.avatarKey) != null)
			o.put("avatar_url", mediaPath(u.avatarKey));
		if (mediaPath(u.bannerKey) != null)
			o.put("banniere_url", mediaPath(u.bannerKey));
		o.put("private", u.isPrivate);
		if (own) {
			JSONArray filter = new JSONArray();
			filter.addAll(u.disabledNotif);
			o.put("filter_notification", filter);
		}
		return o;
	}

	private JSONArray usersJson(List<Long> keys) {
		JSONArray a = new JSONArray();
		for (long k : keys)
			a.add(userJson(store.users.get(k), false));
		return a;
	}

	private int commentCount(long sphere) {
		return store.comments(sphere).size();
	}

	/** The "sphere" object of the sphere views and cluster items. */
	private JSONObject sphereJson(Store.Sphere s, Store.User viewer) {
		JSONObject o = new JSONObject();
		o.put("pk", String.valueOf(s.pk));
		o.put("type", String.valueOf(s.type));
		o.put("owner", String.valueOf(s.owner));
		o.put("date_create", DATE_TIME.format(Instant.ofEpochMilli(s.created)));
		o.put("date_end", secondsLeft(s));
		o.put("open_state", String.valueOf(s.openState));
		o.put("comment", String.valueOf(commentCount(s.pk)));
		o.put("like", String.valueOf(s.likes.size()));
		o.put("vue", String.valueOf(s.views));
		o.put("liked", viewer != null && s.likes.contains(viewer.pk));
		return o;
	}

	/** SPHEREVIEW (short and full) and CLUSTERITEM. */
	private JSONObject sphereView(Store.Sphere s, Store.User viewer) {
		Store.User owner = store.users.get(s.owner);
		JSONObject o = new JSONObject();
		o.put("pseudo", owner.pseudo);
		o.put("sexe", String.valueOf(owner.sexe));
		o.put("sphere", sphereJson(s, viewer));
		JSONObject data = new JSONObject();
		data.put("short_content", s.shortContent);
		data.put("full_content", s.fullContent);
		if (mediaPath(owner.avatarKey) != null)
			data.put("avatar_url", mediaPath(owner.avatarKey));
		if (s.type == 3 || s.type == 4) {
			data.put("marque", s.marque);
			data.put("sphere_data_type", String.valueOf(s.sphereDataType));
		}
		if (mediaJson(s.mediaKey) != null)
			data.put("media", mediaJson(s.mediaKey));
		o.put("sphere_data", data);
		return o;
	}

	/** POSTITEM */
	private JSONObject postItem(Store.Sphere s, boolean withNotRead) {
		JSONObject o = new JSONObject();
		int comments = commentCount(s.pk);
		o.put("pk", String.valueOf(s.pk));
		o.put("owner_key", String.valueOf(s.owner));
		o.put("city", "");
		o.put("content", s.shortContent);
		o.put("date_create", DATE_TIME.format(Instant.ofEpochMilli(s.created)));
		if (withNotRead)
			o.put("comment_not_read", String.valueOf(comments - s.commentsReadByOwner));
		o.put("sphere_type", String.valueOf(s.type));
		o.put("date_end", secondsLeft(s));
		o.put("comment_count", String.valueOf(comments));
		o.put("view_count", String.valueOf(s.views));
		o.put("open_state", String.valueOf(s.openState));
		if (mediaJson(s.mediaKey) != null)
			o.put("media", mediaJson(s.mediaKey));
		return o;
	}

	// ---------------------------------------------------------------- actions

	private Reply hello(JSONObject in) {
		JSONObject u = obj(in.get("user"));
		String email = text(u.get("email"));
		String pseudo = text(u.get("pseudo"));
		String password = text(u.get("password"));
		if (email == null || pseudo == null || password == null || email.isEmpty() || pseudo.isEmpty()
				|| password.isEmpty())
			return new Reply(failed());
		if (store.userByEmail(email) != null)
			return new Reply(response("login_used"));
		if (store.userByPseudo(pseudo) != null)
			return new Reply(response("pseudo_used"));
		String[] date = String.valueOf(u.get("birthday")).split("-");
		Store.User user = new Store.User();
		user.birthday = String.format("%04d-%02d-%02d", Integer.parseInt(date[0]), Integer.parseInt(date[1]),
				Integer.parseInt(date[2]));
		user.email = email;
		user.pseudo = pseudo;
		try {
			user.passwordHash = sha256(password);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		user.sexe = (int) num(u.get("sexe"));
		user.type = u.get("profil_type") == null ? 0 : (int) num(u.get("profil_type"));
		user.pk = store.nextUser++;
		store.users.put(user.pk, user);
		JSONObject o = new JSONObject();
		o.put("user", userJson(user, true));
		Reply reply = new Reply(o);
		reply.cookie = newSession(user.pk);
		return reply;
	}

	private Reply login(JSONObject in) {
		Store.User user = store.userByEmail(String.valueOf(in.get("login")));
		if (user == null || !user.passwordHash.equalsIgnoreCase(String.valueOf(in.get("password"))))
			return new Reply(failed());
		JSONObject o = new JSONObject();
		o.put("user", userJson(user, true));
		Reply reply = new Reply(o);
		reply.cookie = newSession(user.pk);
		return reply;
	}

	private JSONObject check(JSONObject in) {
		if (in.get("login") != null)
			return store.userByEmail(text(in.get("login"))) != null ? failed() : done();
		if (in.get("pseudo") != null)
			return store.userByPseudo(text(in.get("pseudo"))) != null ? failed() : done();
		return failed();
	}

	private JSONObject sphere(Store.User me, JSONObject in) {
		JSONObject sphere = obj(in.get("sphere"));
		JSONObject data = obj(in.get("sphere_data"));
		JSONObject position = (JSONObject) in.get("position");
		if (position == null)
			return failed();
		Store.Sphere s = new Store.Sphere();
		s.owner = me.pk;
		s.type = (int) num(sphere.get("type"));
		if (s.type < 0 || s.type > 5)
			return failed();
		s.scope = sphere.get("scope") == null ? 0 : (int) num(sphere.get("scope"));
		s.life = sphere.get("life") == null ? 0 : (int) num(sphere.get("life"));
		s.openState = sphere.get("open_state") == null ? 0 : (int) num(sphere.get("open_state"));
		s.fullContent = text(data.get("full_content"));
		s.shortContent = data.get("short_content") != null ? text(data.get("short_content")) : s.fullContent;
		if (s.shortContent == null)
			return failed();
		if (s.fullContent == null)
			s.fullContent = s.shortContent;
		JSONObject media = obj(data.get("media"));
		if (store.media(String.valueOf(media.get("key"))) != null)
			s.mediaKey = String.valueOf(media.get("key"));
		s.latitude = dbl(position.get("latitude"));
		s.longitude = dbl(position.get("longitude"));
		s.created = System.currentTimeMillis();
		// life: hours, 0 for the default life
		s.end = s.created + (s.life > 0 ? s.life * 3600L * 1000 : DEFAULT_LIFE_MS);
		Object dataType = sphere.get("sphere_data_type") != null ? sphere.get("sphere_data_type") : data.get("sphere_data_type");
		if (dataType != null)
			s.sphereDataType = (int) num(dataType);
		Object marque = sphere.get("marque") != null ? sphere.get("marque") : data.get("marque");
		if (marque != null)
			s.marque = text(marque);
		s.pk = store.nextSphere++;
		store.spheres.put(s.pk, s);
		JSONObject o = done();
		o.put("id", String.valueOf(s.pk));
		return o;
	}

	private JSONObject comment(Store.User me, JSONObject in) {
		JSONObject c = obj(in.get("comment"));
		Store.Sphere s = store.spheres.get(num(c.get("sphere_key")));
		String content = text(c.get("content"));
		if (s == null || content == null || content.isEmpty())
			return failed();
		Store.Comment comment = new Store.Comment();
		comment.pk = store.nextComment++;
		comment.owner = me.pk;
		comment.sphere = s.pk;
		comment.content = content;
		comment.created = System.currentTimeMillis();
		store.comments.add(comment);
		if (s.owner == me.pk)
			s.commentsReadByOwner++;
		return done();
	}

	/** TYPE_SCAN_MAP, or with notification TYPE_GET_NOTIFICATION (red and yellow spheres only). */
	private JSONObject scan(JSONObject in, boolean notification) {
		JSONObject position = (JSONObject) in.get("position");
		final double lat = dbl(position.get("latitude"));
		final double lon = dbl(position.get("longitude"));
		double range = dbl(in.get("scan_range"));
		List<Store.Sphere> found = new ArrayList<Store.Sphere>();
		for (Store.Sphere s : store.spheres.values()) {
			if (notification && s.type != 3 && s.type != 4)
				continue;
			if (distance(lat, lon, s.latitude, s.longitude) <= range)
				found.add(s);
		}
		Collections.sort(found, new Comparator<Store.Sphere>() {
			@Override
			public int compare(Store.Sphere a, Store.Sphere b) {
				return Double.compare(distance(lat, lon, a.latitude, a.longitude),
						distance(lat, lon, b.latitude, b.longitude));
			}
		});
		JSONArray spheres = new JSONArray();
		for (Store.Sphere s : found) {
			JSONObject o = new JSONObject();
			if (notification) {
				o.put("sphere_key", String.valueOf(s.pk));
				o.put("sphere_type", String.valueOf(s.type));
				o.put("sphere_data_type", String.valueOf(s.sphereDataType));
			} else {
				o.put("pk", String.valueOf(s.pk));
				o.put("owner", String.valueOf(s.owner));
				o.put("type", String.valueOf(s.type));
				o.put("latitude", String.valueOf(s.latitude));
				o.put("longitude", String.valueOf(s.longitude));
				if (s.type == 3 || s.type == 4) {
					o.put("sphere_data_type", String.valueOf(s.sphereDataType));
					o.put("marque", s.marque);
				}
			}
			spheres.add(o);
		}
		JSONObject o = new JSONObject();
		o.put("spheres", spheres);
		return o;
	}

	private JSONObject fullSphere(Store.User me, JSONObject in) {
		Store.Sphere s = store.spheres.get(num(in.get("sphere")));
		if (s == null)
			return failed();
		s.views++;
		if (s.owner == me.pk)
			s.commentsReadByOwner = commentCount(s.pk);
		return sphereView(s, me);
	}

	/** Comments of a sphere in date order, from index offset up to index limit (included): 0..9, then 9..19, ... */
	private JSONObject getComments(Store.User me, JSONObject in) {
		Store.Sphere s = store.spheres.get(num(in.get("sphere")));
		if (s == null)
			return failed();
		int offset = (int) num(in.get("offset"));
		int limit = (int) num(in.get("limit"));
		List<Store.Comment> all = store.comments(s.pk);
		if (s.owner == me.pk)
			s.commentsReadByOwner = all.size();
		JSONArray comments = new JSONArray();
		for (int i = Math.max(offset, 0); i <= Math.min(limit, all.size() - 1); i++) {
			Store.Comment c = all.get(i);
			Store.User owner = store.users.get(c.owner);
			JSONObject o = new JSONObject();
			o.put("pk", String.valueOf(c.pk));
			o.put("owner", String.valueOf(c.owner));
			o.put("sphere", String.valueOf(c.sphere));
			o.put("pseudo", owner.pseudo);
			o.put("sexe", String.valueOf(owner.sexe));
			o.put("content", c.content);
			o.put("date_create", DATE_TIME.format(Instant.ofEpochMilli(c.created)));
			if (mediaPath(owner.avatarKey) != null)
				o.put("avatar_url", mediaPath(owner.avatarKey));
			comments.add(o);
		}
		JSONObject o = new JSONObject();
		o.put("comments", comments);
		return o;
	}

	/** A user's spheres, newest first, as POSTITEMs under tag. */
	private JSONObject posts(String tag, long user, boolean withNotRead) {
		List<Store.Sphere> mine = new ArrayList<Store.Sphere>();
		for (Store.Sphere s : store.spheres.values())
			if (s.owner == user)
				mine.add(0, s);
		JSONArray a = new JSONArray();
		for (Store.Sphere s : mine)
			a.add(postItem(s, withNotRead));
		JSONObject o = new JSONObject();
		o.put(tag, a);
		return o;
	}

	private JSONObject profile(Store.User me, JSONObject in) {
		JSONObject o = new JSONObject();
		if (in.get("user_profile") == null) {
			o.put("user", userJson(me, true));
			return o;
		}
		Store.User u = store.users.get(num(in.get("user_profile")));
		if (u == null)
			return failed();
		Store.Follow f = store.follow(me.pk, u.pk);
		o.put("user", userJson(u, u == me));
		o.put("is_my_friend", f != null && f.accepted);
		return o;
	}

	private JSONObject updateProfile(Store.User me, JSONObject in) {
		JSONObject u = obj(in.get("user"));
		if (u.get("description") != null)
			me.description = text(u.get("description"));
		if (u.get("first_name_status") != null)
			me.isPrivate = "0".equals(String.valueOf(u.get("first_name_status")))
					&& "0".equals(String.valueOf(u.get("last_name_status")))
					&& "0".equals(String.valueOf(u.get("birthday_status")))
					&& "0".equals(String.valueOf(u.get("email_status")));
		if (in.get("avatar_id_media") != null) {
			if (store.media(String.valueOf(in.get("avatar_id_media"))) == null)
				return failed();
			me.avatarKey = String.valueOf(in.get("avatar_id_media"));
		}
		if (in.get("banniere_id_media") != null) {
			if (store.media(String.valueOf(in.get("banniere_id_media"))) == null)
				return failed();
			me.bannerKey = String.valueOf(in.get("banniere_id_media"));
		}
		if (in.get("unsuscribe_notif") instanceof JSONArray)
			for (Object code : (JSONArray) in.get("unsuscribe_notif"))
				me.disabledNotif.add(num(code));
		if (in.get("suscribe_notif") instanceof JSONArray)
			for (Object code : (JSONArray) in.get("suscribe_notif"))
				me.disabledNotif.remove(num(code));
		if (in.get("gcm_key") != null)
			me.gcmKey = String.valueOf(in.get("gcm_key"));
		return done();
	}

	/** TYPE_GET_SHORT_SPHERE ("sphere" a key) and TYPE_GET_SHORT_SPHERE_LIST ("sphere" an array). */
	private JSONObject shortSphere(Store.User me, JSONObject in) {
		Object keys = in.get("sphere");
		if (keys instanceof JSONArray) {
			JSONArray a = new JSONArray();
			for (Object k : (JSONArray) keys) {
				Store.Sphere s = k == null ? null : store.spheres.get(num(k));
				if (s != null)
					a.add(sphereView(s, me));
			}
			JSONObject o = new JSONObject();
			o.put("spheres", a);
			return o;
		}
		Store.Sphere s = store.spheres.get(num(keys));
		return s == null ? failed() : sphereView(s, me);
	}

	private JSONObject removeSphere(Store.User me, JSONObject in) {
		Store.Sphere s = store.spheres.get(num(in.get("sphere")));
		if (s == null || s.owner != me.pk)
			return failed();
		store.spheres.remove(s.pk);
		for (Store.Comment c : store.comments(s.pk))
			store.comments.remove(c);
		return done();
	}

	private JSONObject like(Store.User me, JSONObject in) {
		Store.Sphere s = store.spheres.get(num(in.get("sphere")));
		if (s == null)
			return failed();
		if (s.likes.add(me.pk))
			s.end = Math.max(s.end, System.currentTimeMillis() + likedLife(s.likes.size()));
		return done();
	}

	/** The life the app's like table gives a sphere with that many likes. */
	private static long likedLife(int likes) {
		int days = likes >= 100 ? 30 : likes >= 50 ? 14 : likes >= 4 ? 7 : 1;
		return days * 24L * 3600 * 1000;
	}

	private JSONObject askSub(Store.User me, JSONObject in) {
		Store.User target = store.users.get(num(in.get("user")));
		if (target == null || target == me)
			return failed();
		if (store.follow(me.pk, target.pk) == null) {
			Store.Follow f = new Store.Follow();
			f.follower = me.pk;
			f.followed = target.pk;
			store.follows.add(f);
		}
		return done();
	}

	/** TYPE_GET_SUB (mine: whom I follow) or TYPE_GET_FOLLOWERS (who follows me). */
	private JSONObject follows(Store.User me, boolean mine) {
		List<Long> accepted = new ArrayList<Long>();
		List<Long> pending = new ArrayList<Long>();
		for (Store.Follow f : store.follows) {
			if ((mine ? f.follower : f.followed) != me.pk)
				continue;
			long other = mine ? f.followed : f.follower;
			(f.accepted ? accepted : pending).add(other);
		}
		JSONObject o = new JSONObject();
		o.put(mine ? "subscribes" : "followers", usersJson(accepted));
		o.put("pending", usersJson(pending));
		return o;
	}

	private JSONObject acceptFollower(Store.User me, JSONObject in) {
		Store.Follow f = store.follow(num(in.get("user")), me.pk);
		if (f == null)
			return failed();
		f.accepted = true;
		return done();
	}

	private JSONObject deleteFollow(long follower, long followed) {
		Store.Follow f = store.follow(follower, followed);
		if (f == null)
			return failed();
		store.follows.remove(f);
		return done();
	}

	/** TYPE_MEDIA: one multipart/form-data part "file". */
	private Reply media(String contentType, byte[] body) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0)
			return new Reply(failed());
		byte[] delimiter = ("--" + contentType.substring(b + "boundary=".length()).trim()).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (headersEnd < 0 || next < 0)
				break;
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			if (headers.contains("name=\"file\"")) {
				Store.Media m = new Store.Media();
				m.fileName = headerValue(headers, "filename=\"", "\"");
				m.contentType = headerValue(headers, "Content-Type:", "\r\n");
				if (m.contentType == null)
					m.contentType = "application/octet-stream";
				m.bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
				m.key = String.valueOf(store.nextMedia++);
				String ext = m.fileName != null && m.fileName.lastIndexOf('.') >= 0
						? m.fileName.substring(m.fileName.lastIndexOf('.')) : "";
				m.path = "media/" + m.key + ext;
				store.media.put(m.key, m);
				store.requests.add(new String[] { "400", m.fileName });
				JSONObject o = new JSONObject();
				o.put("media_key", m.key);
				return new Reply(o);
			}
			start = next + 2;
		}
		return new Reply(failed());
	}

	private static String headerValue(String headers, String from, String to) {
		int i = headers.indexOf(from);
		if (i < 0)
			return null;
		i += from.length();
		int j = headers.indexOf(to, i);
		return (j < 0 ? headers.substring(i) : headers.substring(i, j)).trim();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
