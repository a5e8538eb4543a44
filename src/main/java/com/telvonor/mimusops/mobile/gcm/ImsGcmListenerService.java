/*
 * Turns incoming GCM downstream messages into local notifications, and also holds an HTTP client
 * that sends a Message to the push server with retries. onMessageReceived sorts each message by
 * its sender path and its "type" value: topic messages become comment, like-count or new-post
 * notifications, and other messages become a subscription request or a plain default notification.
 * Each handler builds an activity intent and hands it to one shared builder, which downloads the
 * sender's image through the HttpResponseCache installed on every message and flushed in
 * onDestroy. The push side chains tryPushRequest, then pushSimpleRequest, then readStream and
 * _getQuery, and writes the server's outcome back into the Message it was given.
 */
package com.telvonor.mimusops.mobile.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.DisplayMetrics;

import com.google.android.gms.gcm.GcmListenerService;
import com.telvonor.mimusops.mobile.MainActivityImsMobile;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.utils.CryptoTools;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class ImsGcmListenerService extends GcmListenerService {

	/** Logger class name */
	private static final String TAG = "ImsGCMListenerService";

	/** Cookie manager */
	private static CookieManager _cookieManager = null;

	/** Default time out for HTTP connection */
	private static int _defaultTimeOut = 60 * 1000;

	/**
	 * @see com.google.android.gms.gcm.GcmListenerService#onMessageReceived(java.lang.String, android.os.Bundle)
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {

		// The cache is installed before any image download so that getBitmapFromUrl, which asks
		// for cached responses, can reuse earlier downloads; if installing fails, the failure is
		// only logged and images are still fetched without a cache.
		try {
			// enable cache of picture
			File httpCacheDir = new File(getCacheDir(), "http");
			long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
			HttpResponseCache.install(httpCacheDir, httpCacheSize);
		}
		catch (IOException e) {
			Log.i(TAG, "cache debug : " + "HTTP response cache installation failed:" + e);
		}

		for (String key : data.keySet()) {
			Log.i(TAG, "key in json ? " + key + " -> " + data.get(key));
		}

		// May be null when the key is absent; only the generic fallback at the end uses it.
		String message = data.getString("message");
		Log.i(TAG, "From: " + from);
		Log.i(TAG, "Message: " + message);

		// Only senders whose path starts with /topics/ can produce comment, like or new-post
		// notifications; any other sender can only produce a subscription request or the generic
		// notification.
		if (from.startsWith("/topics/")) {
			// message received from some topic.

			if (isDownStreamFromImsComments(data)) {
				// The same login test comes before every handler: a stored password ending in
				// "none", in any letter case, counts as no session, and the message is dropped
				// with only a log line.
				if (ImsSession.get_instance(this).getStringParameter("user_password").toLowerCase().endsWith("none")) {
					Log.i(TAG, "not logged, reject the message");
				}
				else {
					// The type check has already made sure ims_identifier is present; going
					// through String.valueOf lets both text and numeric extras parse, while a
					// non-numeric value throws NumberFormatException out of this method.
					long ims_id = Long.valueOf(String.valueOf(data.get("ims_identifier")));
					String user_from = String.valueOf(data.get("user_from")), user_to = String.valueOf(data
							.get("user_to")), media_url = String.valueOf(data.get("media_url"));

					// ban_id starts at -1 and is public and static, so other code can set it; a
					// comment on that item id then gets no notification.
					if (ims_id != ImsGcmListenerService.ban_id) {
						sendNotification(ims_id, user_from, user_to, media_url);
					}
				}
			}
			else if (isDownStreamFromImsTime(data)) {
				if (ImsSession.get_instance(this).getStringParameter("user_password").toLowerCase().endsWith("none")) {
					Log.i(TAG, "not logged, reject the message");
				}
				else {
					long ims_id = Long.valueOf(String.valueOf(data.get("ims_identifier")));
					String user_from = String.valueOf(data.get("user_from")), user_to = String.valueOf(data
							.get("user_to")), media_url = String.valueOf(data.get("media_url"));

					// count is not among the keys isDownStreamFromImsTime requires; when it is
					// absent, String.valueOf gives the text "null" and Integer.valueOf throws
					// NumberFormatException.
					int nbTime = Integer.valueOf(String.valueOf(data.get("count")));
					Log.i(TAG, "count ims exist ? " + data.containsKey("count") + ", for value " + nbTime);

					sendNotificationTime(ims_id, user_from, user_to, media_url, nbTime);
				}
			}
			else if (isDownStreamFromImsPost(data)) {
				if (ImsSession.get_instance(this).getStringParameter("user_password").toLowerCase().endsWith("none")) {
					Log.i(TAG, "not logged, reject the message");
				}
				else {
					long ims_id = Long.valueOf(String.valueOf(data.get("ims_identifier")));
					String user_from = String.valueOf(data.get("user_from")), media_url = String.valueOf(data
							.get("media_url"));
					// A new-post message needs no user_to; only the sender and the item id are
					// passed on.
					sendNotificationNewPost(ims_id, user_from, media_url);
				}
			}
		}
		else if (isDownStreamFromSubscribtionReq(data)) {
			if (ImsSession.get_instance(this).getStringParameter("user_password").toLowerCase().endsWith("none")) {
				Log.i(TAG, "not logged, reject the message");
			}
			else {
				String user_to = String.valueOf(data.get("user_to")), pseudo = ImsSession.get_instance(this)
						.getStringParameter("user_pseudo");
				// This is an exact, case-sensitive match with the stored pseudo, unlike isMe,
				// which ignores case.
				if (!user_to.equals(pseudo)) {
					// not the good tagged user, reject the message
					Log.i(TAG, "not good user, reject the message");
				}
				else {
					String user_from = String.valueOf(data.get("user_from")), media_url = String.valueOf(data
							.get("media_url"));

					// user_from_id is not one of the keys the subscription type check requires,
					// and it is parsed the same way as ims_identifier.
					long user_from_id = Long.valueOf(String.valueOf(data.get("user_from_id")));

					sendNotificationSubReq(user_from, user_to, user_from_id, media_url);
				}
			}

		}
		else {
			// Only non-topic messages reach this point. A topic message whose type matches no
			// check is dropped without any notification. The type checks compare "type" as text,
			// so a message with a missing or non-numeric "type" also ends here.
			sendNotification(message);
		}
	}

	/** Receiver */
	private static final String customIntent = "com.telvonor.mimusops.mobile.CUSTOM_INTENT";

	/** Ban id of CI */
	public static long ban_id = -1L;

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// try to flush the cache
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		// getInstalled returns null when no cache was installed, for example when every install
		// failed; flush writes buffered cache entries to the file system before the service goes
		// away.
		if (cache != null) {
			cache.flush();
		}
		super.onDestroy();
	}

	/** Send notification for a comment (one user) */
	private void sendNotification(long ims_id, String user_from, String user_to, String media_url) {

		// A comment written by the current user produces no notification.
		if (isMe(user_from)) {
			Log.i(TAG, "don't talk with myself !!");
		}
		else {

			Log.i(TAG, "redirect to comments view !!");

			Intent intent = new Intent(this, ScanMapActivityImsMobile.class);

			intent.putExtra(ScanMapActivityImsMobile.NOTIFICATION_REDIRECT_COMMENTS, ims_id);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Intents that differ only in their extras count as equal to PendingIntent, so an
			// action that holds the item id gives each item its own PendingIntent under the shared
			// request code 0, instead of reusing an earlier item's extras.
			intent.setAction("action " + ims_id);

			String messageTitle = getResources().getString(R.string.notification_content_gcm_title), message;
			// Three texts: the current user is the recipient; the sender wrote on their own item
			// (exact, case-sensitive match of the two names); or a third party, where both names
			// are shown.
			if (isMe(user_to)) {
				message = getResources().getString(R.string.notification_content_gcm_message_self, user_from);
			}
			else if (user_from.equals(user_to)) {
				message = getResources().getString(R.string.notification_content_gcm_message_own, user_from);
			}
			else {
				message = getResources().getString(R.string.notification_content_gcm_message_other, user_from, user_to);
			}

			// The id comes only from the sender and recipient names, so a newer comment between
			// the same pair replaces the previous notification instead of adding another.
			int id_notif = (user_from + user_to).hashCode();
			sendNotificationToviewWithMessagelong(media_url, messageTitle, message, intent, id_notif);
		}
	}

	/** Send notification when someone post (one user) */
	private void sendNotificationNewPost(long ims_id, String user_from, String media_url) {

		if (isMe(user_from)) {
			Log.i(TAG, "don't talk with myself !!");
		}
		else {

			Log.i(TAG, "redirect to comments view !!");

			Intent intent = new Intent(this, ScanMapActivityImsMobile.class);

			intent.putExtra(ScanMapActivityImsMobile.NOTIFICATION_REDIRECT_COMMENTS, ims_id);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intent.setAction("action " + ims_id);

			String messageTitle = getResources().getString(R.string.title_notification_post_utilisateur);
			String message = getString(R.string.message_notification_post_utilisateur, user_from);

			// The item id and the "NewPost" suffix are part of the id, so each post gets its own
			// notification, apart from the comment ids built from the same names.
			int id_notif = (user_from + ims_id + "NewPost").hashCode();
			sendNotificationToviewWithMessagelong(media_url, messageTitle, message, intent, id_notif);
		}
	}

	/** Send notification with good text appears depending on the number of time */
	private void sendNotificationTime(long ims_id, String user_from, String user_to, String media_url, int nbTime) {

		// This is the reverse of the comment check: like counts are shown only to the recipient.
		if (!isMe(user_to)) {
			Log.i(TAG, "don't talk, it's not for me!!");
		}
		else {
			Log.i(TAG, "redirect to comments view !!");

			Intent intent = new Intent(this, ScanMapActivityImsMobile.class);

			intent.putExtra(ScanMapActivityImsMobile.NOTIFICATION_REDIRECT_COMMENTS, ims_id);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intent.setAction("action " + ims_id);

			String messageTitle;
			// Example: count 1 or less picks the first-time title; count 3 picks the repeat title.
			if (nbTime > 1) {
				messageTitle = getResources().getString(R.string.notification_content_gcm_title_time);
			}
			else {
				messageTitle = getResources().getString(R.string.notification_content_gcm_title_time_first);
			}
			String message = getResources().getString(R.string.notification_content_gcm_message_time, user_from);

			// The "like" suffix keeps these ids apart from comment ids for the same pair, so a new
			// count replaces the previous like notification.
			int id_notif = (user_from + user_to + "like").hashCode();
			sendNotificationToviewWithMessagelong(media_url, messageTitle, message, intent, id_notif);
		}
	}

	/** Check if data => notification from IMS time */
	private boolean isDownStreamFromImsTime(Bundle data) {
		// The type is compared as text, so a String or a numeric extra both match the code; all
		// four type checks work this way, and each also requires the keys its handler reads.
		return String.valueOf(MessageType.TYPE_ADD_LIKE.get_code()).equals(String.valueOf(data.get("type")))
				&& data.containsKey("user_from") && data.containsKey("user_to") && data.containsKey("ims_identifier");
	}

	/** Check if data => notification from IMS post */
	private boolean isDownStreamFromImsPost(Bundle data) {
		return String.valueOf(MessageType.TYPE_SPHERE.get_code()).equals(String.valueOf(data.get("type")))
				&& data.containsKey("user_from") && data.containsKey("ims_identifier");
	}

	/** Check if data => notification from subscription request */
	private boolean isDownStreamFromSubscribtionReq(Bundle data) {
		return String.valueOf(MessageType.TYPE_ASK_SUB.get_code()).equals(String.valueOf(data.get("type")))
				&& data.containsKey("user_from") && data.containsKey("user_to");
	}

	/** Check if data => notification from IMS comments */
	private boolean isDownStreamFromImsComments(Bundle data) {
		return String.valueOf(MessageType.TYPE_COMMENTAIRE.get_code()).equals(String.valueOf(data.get("type")))
				&& data.containsKey("user_from") && data.containsKey("user_to") && data.containsKey("ims_identifier");
	}

	/** Check if the user from a notification is me (same user) */
	private boolean isMe(String user_from) {
		// Returns false for a null name; otherwise it compares the name with the session pseudo
		// with letter case ignored.
		return user_from != null
				&& ImsSession.get_instance(getApplicationContext()).getStringParameter("user_pseudo").toLowerCase()
						.equals(user_from.toLowerCase());
	}

	/** Create and show a simple notification containing the received GCM message. */
	private void sendNotification(String message) {

		Log.i(TAG, "Just Display redirect");

		Intent intent = new Intent(this, MainActivityImsMobile.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With request code 0 and FLAG_ONE_SHOT, the pending intent can fire only once, and the
		// fixed notification id 0 used below means each generic message replaces the previous one.
		PendingIntent pendingIntent = PendingIntent
				.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

		Log.i(TAG, "chargement du sons de notif ");
		// This sound is the app's own raw resource, addressed through an android.resource URI; the
		// other notifications use the system default sound.
		Uri notifSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound_ims);

		Log.i(TAG, "build la notif");
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icone_app1)
				.setContentTitle(getResources().getString(R.string.notification_content_gcm_title_default))
				.setContentText(message).setAutoCancel(true).setSound(notifSound).setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Log.i(TAG, "envoye de la notif");
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}

	/** Show notification */
	private void sendNotificationToviewWithMessagelong(String media_url, String messageTitle, String message,
			Intent intent, int id_notif) {
		Log.i(TAG, "redirect to comments view !!");
		// The caller's intent carries its own action, which keeps this PendingIntent apart from
		// those of other items even though every caller uses request code 0.
		PendingIntent pendingIntent = PendingIntent
				.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

		Log.i(TAG, "chargement du sons de notif ");
		Uri notifSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Bitmap bm = null;
		try {
			Log.i(TAG, "chargement de l'image  si exist");
			// getBitmapFromUrl returns null on any failure; bm.getWidth then throws
			// NullPointerException, which the catch below handles by falling back to the app icon.
			bm = getBitmapFromUrl(ImsToolKit.formatUrl(media_url, "sd"));

			// scale relative to xxhdpi density
			float imageScale = getImageFactor(this.getResources());

			// Example: on a screen with density 2.0 the factor is about 0.667, so a 300x300 image
			// becomes 200x200 after truncation to int; with filter false, pixels are sampled
			// without smoothing.
			bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * imageScale),
					(int) (bm.getHeight() * imageScale), false);
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "crash boooum badafdadadada ");
			// default image for crash
			bm = BitmapFactory.decodeResource(getResources(), R.drawable.icone_app1);
		}

		Log.i(TAG, "build la notif");

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icone_app1).setContentTitle(messageTitle).setAutoCancel(true)
				.setSound(notifSound).setContentIntent(pendingIntent);

		// The large icon is set only for a non-empty bitmap; otherwise the notification shows only
		// the small icon.
		if (media_url != null && bm != null && bm.getByteCount() != 0) {
			notificationBuilder.setLargeIcon(bm);
		}

		// message is mandatory
		notificationBuilder.setContentText(message);

		Log.i(TAG, "envoye de la notif");

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		// id_notif decides whether this replaces an earlier notification with the same id or
		// appears beside the others.
		notificationManager.notify(id_notif, notificationBuilder.build());

	}

	/** Show a subscription request notification with accept and reject actions. */
	private void sendNotificationSubReq(String from, String to, long fromId, String media_url) {

		Log.i(TAG, "chargement du sons de notif ");
		Uri notifSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Bitmap bm = null;
		try {
			Log.i(TAG, "chargement de l'image  si exist");
			bm = getBitmapFromUrl(ImsToolKit.formatUrl(media_url, "sd"));

			// scale relative to xxhdpi density
			float imageScale = getImageFactor(this.getResources());

			bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * imageScale),
					(int) (bm.getHeight() * imageScale), false);
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "crash boooum badafdadadada ");
			// default image for crash
			bm = BitmapFactory.decodeResource(getResources(), R.drawable.icone_app1);
		}

		Log.i(TAG, "build la notif");

		// The content intent is attached later, after the two action buttons are built.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icone_app1)
				.setContentTitle(getResources().getString(R.string.title_notification_sub_req)).setAutoCancel(true)
				.setSound(notifSound);

		if (media_url != null && bm != null && bm.getByteCount() != 0) {
			notificationBuilder.setLargeIcon(bm);
		}

		// message is mandatory
		notificationBuilder.setContentText(getResources().getString(R.string.message_notification_sub_req, from));

		Intent yesReceive = new Intent();
		yesReceive.setAction(customIntent);
		yesReceive.putExtra("fromId", fromId);
		yesReceive.putExtra("action", ScanMapActivityImsMobile.ACCEPT_ACTION);
		// notifId is the same value this method passes to notify at the end, which ties each
		// action broadcast to this notification.
		yesReceive.putExtra("notifId", ("subreq" + from).hashCode());
		// Both action intents have the same action and no component, so they match when extras are
		// ignored. Request codes made from the sender's id (even for accept, odd for reject) keep
		// accept and reject, and each sender's request, as separate PendingIntents with their own
		// extras.
		PendingIntent pendingIntentYes = PendingIntent.getBroadcast(this, (int) (2 * fromId), yesReceive,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.addAction(R.drawable.ic_check_white_24dp, getString(R.string.item_action_accept),
				pendingIntentYes);

		Intent noReceive = new Intent();
		noReceive.setAction(customIntent);
		noReceive.putExtra("fromId", fromId);
		noReceive.putExtra("action", ScanMapActivityImsMobile.REJECT_ACTION);
		noReceive.putExtra("notifId", ("subreq" + from).hashCode());
		// Example: a sender id of 7 gives request code 14 for accept and 15 for reject.
		PendingIntent pendingIntentNo = PendingIntent.getBroadcast(this, (int) (2 * fromId + 1), noReceive,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.addAction(R.drawable.ic_clear_white_24dp, getString(R.string.item_action_reject),
				pendingIntentNo);

		Intent intent = new Intent(this, ScanMapActivityImsMobile.class);
		// put the unique info
		intent.putExtra("action", ScanMapActivityImsMobile.NOTIFICATION_REDIRECT_COMMUNITY);
		// The intent carries the redirect constant twice, once as the value of "action" and once
		// as the key under which the sender id is stored.
		intent.putExtra(ScanMapActivityImsMobile.NOTIFICATION_REDIRECT_COMMUNITY, fromId);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A per-sender action, as for the comment notifications, gives each request its own
		// PendingIntent.
		intent.setAction("subreq " + fromId);
		// Request code 0 with FLAG_ONE_SHOT; the "subreq" action set above keeps requests from
		// different senders from sharing this PendingIntent.
		PendingIntent pendingIntent = PendingIntent
				.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

		notificationBuilder.setContentIntent(pendingIntent);

		Log.i(TAG, "envoye de la notif");

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		// The id is built from the sender name alone, so a repeated request from the same sender
		// replaces the earlier notification.
		notificationManager.notify(("subreq" + from).hashCode(), notificationBuilder.build());

	}

	/**
	 * Try to send a push request some time
	 * 
	 * @param message
	 * @param tryCountMax
	 */
	private void tryPushRequest(Message message, int tryCountMax) {

		// Runs at most tryCountMax attempts and none when it is zero or less; an exception counts
		// as a failed attempt, and only a true result from pushSimpleRequest ends the loop early.
		int tryCount = 0;
		boolean pushSuccess = false;

		// make the request tryCountMax times
		while (tryCount < tryCountMax && !pushSuccess) {

			try {
				pushSuccess = pushSimpleRequest(message);
			}
			catch (Exception e) {
				Log.e(TAG, e);
			}

			tryCount++;

			if (!pushSuccess) {
				// wait a little bit before to try it again
				synchronized (this) {
					try {
						wait(10 * 1000);
					}
					catch (Exception e) {
						// nothing to do
					}
				}
			}
		}
	}

	/**
	 * The HTTP client push request: one try
	 * 
	 * @param message
	 * @throws Exception
	 */
	private boolean pushSimpleRequest(Message message) throws Exception {

		// log the cookies for the current ImsHttpClient
		if (_cookieManager != null && _cookieManager.getCookieStore() != null) {
			// Cookie values are session secrets, so only their names are logged.
			List<HttpCookie> cookies = _cookieManager.getCookieStore().getCookies();
			Iterator<HttpCookie> cookieIterator = cookies.iterator();
			Log.i(TAG, " ----------cookie------------ ");
			while (cookieIterator.hasNext()) {
				HttpCookie cookie = cookieIterator.next();
				// cookie values are session secrets, only the name is logged
				Log.i(TAG, " " + cookie.getName());
			}
			Log.i(TAG, " ----------fin------------ ");
		}
		else {
			Log.i(TAG, " ---------- NO Cookie  !!!!!!!!!!!!!!!!!? Y_Y ------------ ");
		}

		// The message type code and the payload are the only two parameters; the server result
		// later replaces the payload in this same Message.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "" + message.get_type().get_code());
		params.put("data", message.get_data());
		URL url = null;
		// Non-POST types carry the parameters in the query string; POST types send the same
		// encoded string as the request body below.
		if (!message.get_type().get_methodName().equals("POST")) {
			url = new URL(System.getProperty("mimusops.push.address", "https://push.service.example:443") + "/web-mobile/" + message.get_type().get_ServletName() + "?"
					+ _getQuery(params));
		}
		else {
			url = new URL(System.getProperty("mimusops.push.address", "https://push.service.example:443") + "/web-mobile/" + message.get_type().get_ServletName());
		}

		Log.i(TAG, "request in loading: " + url.toString());

		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		urlConnection.setConnectTimeout(_defaultTimeOut);
		urlConnection.setDoInput(true);
		urlConnection.setRequestMethod(message.get_type().get_methodName());
		if (message.get_type().get_methodName().equals("POST")) {
			urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");// Content-Type:application/x-www-form-urlencoded
			urlConnection.setDoOutput(true);

			// A chunk length of 0 asks for the default chunk size, so the body can be streamed
			// without setting a Content-Length first.
			urlConnection.setChunkedStreamingMode(0);
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(_getQuery(params));
			writer.flush();
			writer.close();

			os.close();
		}
		else {
			urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");// Content-Type:application/x-www-form-urlencoded
		}

		Log.i(TAG, "wait for response ...");

		try {
			// A timeout is rethrown so that tryPushRequest logs it and tries again, while a
			// refused connection becomes a fatal-error result and returns true, which stops the
			// retries.
			urlConnection.connect();
		}
		catch (SocketTimeoutException ste) {
			// caught by the caller
			throw ste;
		}
		catch (ConnectException e) {
			Log.e(TAG, e.getMessage());
			message.set_type(MessageType.TYPE_FATAL_ERROR_SYSTEM);
			message.set_data(JsonTools.makeResponseFailed(""));
			return true;
		}

		Log.i(TAG, " finsih waiting.");

		// get the response
		String response = null;
		try {
			// The reason phrase shows that the server answered; an IOException with no message or
			// mentioning an authentication challenge becomes an unauthorized result, and any other
			// IOException leaves response null.
			response = urlConnection.getResponseMessage();
		}
		catch (IOException ioe) {
			Log.w(TAG, ioe.getMessage() + " .");
			if (ioe.getMessage() == null || ioe.getMessage().toLowerCase().contains("authentication challenge")) {
				message.set_type(MessageType.TYPE_UNAUTHORIZED_ERROR_SYSTEM);
				message.set_data(JsonTools.makeResponseFailed(""));
				return true;
			}
		}

		// test authentification error
		if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			Log.i(TAG, "authentification error: " + message.get_data());
			message.set_type(MessageType.TYPE_UNAUTHORIZED_ERROR_SYSTEM);
			message.set_data(JsonTools.makeResponseFailed(""));
			return true;
		}

		// test error
		if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR
				|| urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR)
				Log.i(TAG, "HttpURLConnection.HTTP_INTERNAL_ERROR ");
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST)
				Log.i(TAG, "HttpURLConnection.HTTP_BAD_REQUEST ");
			message.set_type(MessageType.TYPE_FATAL_ERROR_SYSTEM);
			message.set_data(JsonTools.makeResponseFailed(""));
			return true;
		}

		// test if server responding).
		if (response != null && response.length() > 0) {

			Log.i(TAG, " request done :" + url.toString());
			Log.i(TAG, " content length : " + urlConnection.getContentLength());
			Log.i(TAG, " content status code : " + urlConnection.getResponseCode());
			Log.i(TAG, " content type : " + urlConnection.getContentType());
			Log.i(TAG, " content time response : " + new SimpleDateFormat().format(new Date(urlConnection.getDate())));
			Log.i(TAG, " content encode : " + urlConnection.getContentEncoding());
			String resultat = readStream(urlConnection.getInputStream());
			Log.i(TAG, " response = " + resultat);

			message.set_data(CryptoTools.getUnCryptedString(resultat));
			urlConnection.disconnect();
			return true;

		}
		else {
			return false;
		}
	}

	/**
	 * Convert input stream to string
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	private String readStream(InputStream in) throws IOException {
		// The \A delimiter matches only at the start of input, so the first token is the whole
		// stream; an empty stream gives "".
		Scanner scanner = new java.util.Scanner(in).useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	/**
	 * Create the query string for the URL
	 * 
	 * @param params
	 * @return
	 */
	private String _getQuery(HashMap<String, String> params) throws UnsupportedEncodingException {

		// Example: action=5 and data "a b" give action=5&data=a+b, since URLEncoder encodes a
		// space as +; HashMap order is unspecified, so the two pairs may appear in either order.
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (String pair : params.keySet()) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(params.get(pair), "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * Compute the appropriate bitmat
	 * 
	 * @param r
	 * @return
	 */
	public static float getImageFactor(Resources r) {
		DisplayMetrics metrics = r.getDisplayMetrics();
		// Density 3.0, which is xxhdpi, gives 1.0; density 1.5 gives 0.5, so images are scaled to
		// the screen relative to an xxhdpi baseline.
		float multiplier = (metrics.density / 3.0f);
		return multiplier;
	}

	/**
	 * Should cache in a better way the image
	 * 
	 * @param src
	 * @return
	 */
	private static Bitmap getBitmapFromUrl(String src) {

		// Returns null when the URL is malformed, the download fails, or the content is neither a
		// Bitmap nor a stream that decodes.
		Bitmap bitmap = null;

		try {
			// enable HTTP responses to be cached
			URL url = new URL(src);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setUseCaches(true);
			// getContent usually returns an InputStream, which decodeStream turns into a Bitmap,
			// or null when the bytes are not an image.
			Object response = urlConnection.getContent();
			if (response instanceof Bitmap) {
				bitmap = (Bitmap) response;
			}
			else if (response instanceof InputStream) {
				bitmap = BitmapFactory.decodeStream((InputStream) response);
			}
		}
		catch (Exception e) {
			Log.e(TAG, " cache debug : Exception !! ", e);
		}

		return bitmap;
	}
}
