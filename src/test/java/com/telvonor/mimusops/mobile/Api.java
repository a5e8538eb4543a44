package com.telvonor.mimusops.mobile;

import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Another user's (or an advertiser's) client of the backend stand-in, with its own session, for the
 * tests to place accounts, spheres and comments the way the app would send them.
 */
public class Api {


	private final CookieManager cookies = new CookieManager();
	private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
			.cookieHandler(cookies).build();
	public long key;

	/** Creates an account (TYPE_HELLO) and logs it in (TYPE_LOGIN). */
	public static Api account(String pseudo, String email, String password) {
		Launcher.backend(); // the address settings before any app class reads them
		Api api = new Api();
		api.send(MessageType.TYPE_HELLO, "{\"user\":{\"sexe\":\"1\",\"profil_type\":\"0\",\"pseudo\":\"" + pseudo
				+ "\",\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"birthday\":\"1990-5-17\"}}");
		api.login(email, password);
		return api;
	}

	public JSONObject login(String email, String password) {
		JSONObject user = (JSONObject) send(MessageType.TYPE_LOGIN, "{\"login\":\"" + email + "\",\"password\":\""
				+ ImsToolKit.getHash(password) + "\",\"option\":\"V0.A\"}").get("user");
		key = Long.parseLong(String.valueOf(user.get("pk")));
		return user;
	}

	/** Posts a sphere at a position; dataType and marque only for red (4) and yellow (3) ones. */
	public long post(int type, String text, double lat, double lon, int dataType, String marque) {
		String commercial = type == 3 || type == 4
				? ",\"sphere_data_type\":\"" + dataType + "\",\"marque\":\"" + marque + "\"" : "";
		JSONObject reply = send(MessageType.TYPE_SPHERE, "{\"sphere\":{\"owner\":\"" + key + "\",\"type\":\"" + type
				+ "\",\"scope\":\"1\",\"life\":\"0\",\"open_state\":\"1\"" + commercial + "},\"sphere_data\":{\"short_content\":\""
				+ text + "\",\"full_content\":\"" + text + "\"},\"position\":{\"owner\":\"" + key
				+ "\",\"owner_type\":\"0\",\"timestamp\":\"" + System.currentTimeMillis() + "\",\"altitude\":\"0\",\"longitude\":\""
				+ lon + "\",\"latitude\":\"" + lat + "\",\"horizontal_accurancy\":\"5\",\"vertical_accurancy\":\"5\"}}");
		return Long.parseLong(String.valueOf(reply.get("id")));
	}

	public JSONObject comment(long sphere, String text) {
		return send(MessageType.TYPE_COMMENTAIRE, "{\"comment\":{\"owner\":\"" + key + "\",\"sphere_key\":\"" + sphere
				+ "\",\"content\":\"" + text + "\"}}");
	}

	/** Uploads a JPEG as TYPE_MEDIA does (one multipart part "file") and returns its media key. */
	public String upload(byte[] jpeg) {
		String boundary = "---------------------------" + Long.toHexString(System.nanoTime());
		byte[] head = ("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"picture.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = new byte[head.length + jpeg.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(jpeg, 0, body, head.length, jpeg.length);
		System.arraycopy(tail, 0, body, head.length + jpeg.length, tail.length);
		HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:" + Launcher.backend().port()
				+ "/web-mobile/" + MessageType.TYPE_MEDIA.get_ServletName()))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
		try {
			JSONObject reply = (JSONObject) JSONValue.parse(http.send(request, HttpResponse.BodyHandlers.ofString()).body());
			return String.valueOf(reply.get("media_key"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** This client's session cookie (name=value), as an app that logged in earlier keeps it. */
	public String[] session() {
		HttpCookie c = cookies.getCookieStore().getCookies().get(0);
		return new String[] {c.getName(), c.getValue()};
	}

	/** Uploads a JPEG as this user's avatar; returns its path on the files host. */
	public String avatar(File jpeg) throws Exception {
		String key = upload(Files.readAllBytes(jpeg.toPath()));
		send(MessageType.TYPE_UPDATE_PROFILE, "{\"user\":{},\"avatar_id_media\":\"" + key + "\"}");
		return Launcher.backend().store().media(key).path;
	}

	/** Sends one action as the app's wire format does and returns the reply's JSON object. */
	public JSONObject send(MessageType type, String data) {
		String params = "action=" + type.get_code() + "&data=" + URLEncoder.encode(data, StandardCharsets.UTF_8);
		String base = "https://localhost:" + Launcher.backend().port() + "/web-mobile/" + type.get_ServletName();
		HttpRequest.Builder request = type.get_methodName().equals("POST")
				? HttpRequest.newBuilder(URI.create(base)).header("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString(params))
				: HttpRequest.newBuilder(URI.create(base + "?" + params)).method(type.get_methodName(),
						HttpRequest.BodyPublishers.noBody());
		try {
			String body = http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
			return (JSONObject) JSONValue.parse(body);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
