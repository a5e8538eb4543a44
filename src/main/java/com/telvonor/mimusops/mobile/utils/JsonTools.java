/*
 * Converts between the server's JSON messages and the app's model objects using json-simple.
 * Readers first parse a response string through getJsonObject. They then either pull one value by
 * tag, giving null or -1 when it is absent or unparsable, or walk a named array into lists of
 * spheres, comments, users or cluster items, throwing FunctionalException when the root or a
 * required array is missing. Writers build request bodies either as JSONObject trees, mostly with
 * numbers turned into strings first, or by joining JSON text directly, and some user-entered
 * fields pass through CryptoTools.cryptedString first. The class keeps no state beyond its log tag
 * and debug prefix, and every method is static.
 */
package com.telvonor.mimusops.mobile.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.google.api.client.util.Lists;
import com.google.api.client.util.Maps;
import com.telvonor.mimusops.mobile.clusterdisplayer.ItemCluster;
import com.telvonor.mimusops.mobile.enumerates.SphereDataType;
import com.telvonor.mimusops.mobile.enumerates.SphereType;
import com.telvonor.mimusops.mobile.exceptions.FunctionalException;
import com.telvonor.mimusops.mobile.models.ImsComment;
import com.telvonor.mimusops.mobile.models.ImsNotification;
import com.telvonor.mimusops.mobile.models.ImsSphereData;
import com.telvonor.mimusops.mobile.models.ImsSphereScan;
import com.telvonor.mimusops.mobile.models.ImsUser;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonTools {

	/**
	 * Log tag used by most log calls in the class, derived from the class through
	 * ImsToolKit.getTagClass.
	 */
	protected static final String TAG = ImsToolKit.getTagClass(JsonTools.class);
	/**
	 * Prefix added to the loop trace messages written by getItemList.
	 */
	private static String DEBUG = "debug mypost";

	/**
	 * Parse step shared by every reader. A null or empty string gives null after an error log, and
	 * text json-simple cannot parse also gives null. The parsed value is cast to JSONObject, so a
	 * message whose top level is an array or a bare value fails the cast instead of returning
	 * null.
	 */
	private static JSONObject getJsonObject(String stringToRead) {
		JSONObject result = null;

		if (!StringUtils.isEmpty(stringToRead)) {
			JSONParser jsonParser = new JSONParser();
			try {
				result = (JSONObject) jsonParser.parse(stringToRead);
			} catch (ParseException e) {
				Log.e(TAG, "Failed by exception : ", e);
			}
		} else {
			Log.e(TAG, "No Data Found");
		}
		return result;
	}

	/**
	 * An empty tagName returns the whole root object instead of a child. Null when the data cannot
	 * be parsed or the tag is absent.
	 */
	public static JSONObject getJsonObjectFromRacineTag(String messageData, String tagName) {
		JSONObject object;
		// tagName must not be null, since its length is read before anything else.
		if (tagName.length() > 0) {
			Log.i(TAG, "Get Racine \"" + tagName + "\" data value");
			JSONObject root = getJsonObject(messageData);
			// The child is cast to JSONObject, so a tag that holds an array or a string cannot be
			// read through this method.
			object = root != null ? (JSONObject) root.get(tagName) : null;
		} else {
			Log.i(TAG, "Get Racine \"" + tagName + "\" data value");
			object = getJsonObject(messageData);
		}
		return object;
	}

	/**
	 * Gives null when the data does not parse or the tag is missing or JSON null, and a tag
	 * holding anything other than an array fails the cast. The subscriber readers treat null as an
	 * empty result, while the post readers turn it into FunctionalException.
	 */
	public static JSONArray getJsonArrayFromRacineTag(String messageData, String tagName) {
		JSONArray obj = null;
		JSONObject root = getJsonObject(messageData);
		if (root != null && root.get(tagName) != null) {
			obj = (JSONArray) root.get(tagName);
			Log.i(TAG, "Get array size :" + obj.size() + " for tag \"" + tagName + "\"");
		}
		return obj;
	}

	/**
	 * Any kind of value is turned to text with String.valueOf. json-simple returns numbers as Long
	 * or Double, so 12 gives "12" and 1.5 gives "1.5", and a nested object gives its JSON text. A
	 * missing tag, a JSON null and unparsable data all give null.
	 */
	public static String getStringValue(String messageData, String tagName) {
		String result = null;
		JSONObject obj = getJsonObject(messageData);
		if (obj != null && obj.get(tagName) != null) {
			Object tag = obj.get(tagName);
			if (tag != null) {
				result = String.valueOf(tag);
				Log.i(TAG, "Get value \"" + result + "\" for tag \"" + tagName + "\"");
			}
		}
		return result;
	}

	public static long getLongValue(String messageData, String tagName) {
		// -1 is returned when the data cannot be parsed or the value, a string or a number, is not
		// numeric. The same rule applies to the int and double readers below.
		long value = -1;
		try {
			// A null from getStringValue also lands in the NumberFormatException handler, so an
			// absent tag yields -1. A decimal such as 1.5 is rejected here and gives -1 as well.
			value = Long.parseLong(getStringValue(messageData, tagName));
			Log.i(TAG, "Get value : " + value + " for tag \"" + tagName + "\"");
		} catch (NumberFormatException e) {
			Log.e(TAG, "Failed by exception : ", e);
		}
		return value;
	}

	public static int getIntegerValue(String messageData, String tagName) {
		int value = -1;
		try {
			// Works like getLongValue but within int range: a value such as 3000000000 does not
			// fit and gives -1 instead of wrapping.
			value = Integer.parseInt(getStringValue(messageData, tagName));
			Log.i(TAG, "Get value : " + value + " for tag \"" + tagName + "\"");
		} catch (NumberFormatException e) {
			Log.e(TAG, "Failed by exception : ", e);
		}
		return value;
	}

	public static double getDoubleValue(String messageData, String tagName) {
		double value = -1;
		try {
			// String.valueOf turns a null result into the text "null", which Double.parseDouble
			// rejects, so an absent tag ends at -1 like in the other readers. Whole numbers are
			// accepted: 3 parses to 3.0.
			value = Double.parseDouble(String.valueOf(getStringValue(messageData, tagName)));
			Log.i(TAG, "Get value : " + value + " for tag \"" + tagName + "\"");
		} catch (NumberFormatException e) {
			Log.e(TAG, "Failed by exception : ", e);
		}
		return value;
	}

	/**
	 * Produces {"response":"done"}, the exact shape isDoneResponse recognises.
	 */
	public static String makeResponseDone() throws FunctionalException {
		JSONObject root = new JSONObject();
		root.put("response", "done");
		return root.toJSONString();
	}

	public static String makeResponseFailed(String custom_error)
			throws FunctionalException {
		JSONObject root = new JSONObject();

		// An empty message falls back to "failed". Any other text is stored as given, and a null
		// message becomes a JSON null.
		if (!"".equals(custom_error)) {
			root.put("response", custom_error);
		} else {
			root.put("response", "failed");
		}
		return root.toJSONString();
	}

	/**
	 * The credentials go in as given, without CryptoTools, next to a fixed option string.
	 */
	public static String makeLogin(String email_value, String password_value) {
		JSONObject root = new JSONObject();
		root.put("login", email_value);
		root.put("password", password_value);
		root.put("option", "V0.A");
		return root.toJSONString();
	}

	/**
	 * Wraps the account fields in a "user" object. Pseudo, email and password pass through
	 * CryptoTools.cryptedString, sexe and a fixed profil_type of 0 are sent as strings, and
	 * birthday goes in unchanged.
	 */
	public static String makeNewAccount(String pseudo, String email,
			String password, int sexe, String birthday) {
		JSONObject user = new JSONObject();
		user.put("sexe", String.valueOf(sexe));
		user.put("profil_type", String.valueOf(0));
		user.put("pseudo", CryptoTools.cryptedString(pseudo));
		user.put("email", CryptoTools.cryptedString(email));
		user.put("password", CryptoTools.cryptedString(password));
		user.put("birthday", birthday);
		JSONObject root = new JSONObject();
		root.put("user", user);
		return root.toJSONString();
	}

	/**
	 * Only non-null arguments become keys, so calling with two nulls gives {}, and a single
	 * argument sends just that field.
	 */
	public static String makeCheckJson(String email, String pseudo)
	{
		JSONObject object = new JSONObject();
		if (email != null)
			object.put("login", email);
		if (pseudo != null)
			object.put("pseudo", pseudo);
		return object.toJSONString();
	}
	
	/**
	 * Builds one ImsSphereScan per entry of the top-level "spheres" array. A missing root or array
	 * throws FunctionalException. An entry lacking pk, owner, type, latitude or longitude makes a
	 * parse throw NumberFormatException, which is unchecked and aborts the whole list.
	 */
	public static ArrayList<ImsSphereScan> getImsSphereScanFromJson(String messageData) throws FunctionalException {
		ArrayList<ImsSphereScan> sphereList;
		ImsSphereScan sphereScan;

		Log.i(TAG, " Extract data form scan response");
		JSONObject sphereJson = getJsonObject(messageData);
		if (sphereJson == null)
			throw new FunctionalException(TAG, "Wrong data JSON");
		JSONArray spheres = (JSONArray) sphereJson.get("spheres");
		if (spheres == null)
			throw new FunctionalException(TAG, " No tag \"spheres\" Found in the data !!!");
		sphereList = Lists.newArrayList();

		@SuppressWarnings("rawtypes")
		Iterator ite = spheres.iterator();

		while (ite.hasNext()) {
			JSONObject obj = (JSONObject) ite.next();
			// Going through String.valueOf before parsing accepts the id whether the server sent
			// it as a JSON number or as a quoted string.
			long pk = Long.parseLong(String.valueOf(obj.get("pk")));
			long owner = Long.parseLong(String.valueOf(obj.get("owner")));
			SphereType type = SphereType.resolveType(Integer.parseInt(String
					.valueOf(obj.get("type"))));
			double latitude = Double.parseDouble(String.valueOf(obj.get("latitude")));
			double longitude = Double.parseDouble(String.valueOf(obj.get("longitude")));
			// The same constant size and empty strings are filled into every scan; only red and
			// yellow spheres receive more data below.
			sphereScan = new ImsSphereScan(pk, owner, type, 50, "", "", latitude, longitude); 
			// Red and yellow entries must also carry a numeric sphere_data_type, while marque
			// becomes the text "null" when it is absent.
			if (sphereScan.get_type() == SphereType.TYPE_RED || sphereScan.get_type() == SphereType.TYPE_YELLOW)
			{
				sphereScan.set_data_type(SphereDataType.resolveType(Integer.parseInt(String.valueOf(obj.get("sphere_data_type")))));
				sphereScan.set_marque(String.valueOf(obj.get("marque")));	
			}				
			sphereList.add(sphereScan);
		}
		return sphereList;
	}

	/**
	 * Builds ImsComment objects from the "comments" array. The avatar URL defaults to "none" when
	 * absent, and every other field is required. One date that does not match
	 * ImsToolKit.SERVER_DATE_FORMAT rejects the whole response with FunctionalException rather
	 * than skipping that comment.
	 */
	@SuppressLint("SimpleDateFormat")
	public static ArrayList<ImsComment> getImsCommentFromJson(String messageData)
			throws FunctionalException {
		ArrayList<ImsComment> commentList;
		ImsComment comment;

		Log.i(TAG, " Extract data form get comment response");
		JSONObject sphereJson = getJsonObject(messageData);
		if (sphereJson == null)
			throw new FunctionalException(TAG, "Wrong data JSON");
		JSONArray comments = (JSONArray) sphereJson.get("comments");
		if (comments == null)
			throw new FunctionalException(TAG,
					" No tag \"comments\" Found in the data !!!");
		commentList = Lists.newArrayList();

		@SuppressWarnings("rawtypes")
		Iterator ite = comments.iterator();

		while (ite.hasNext()) {
			JSONObject obj = (JSONObject) ite.next();
			long pk = Long.parseLong(String.valueOf(obj.get("pk")));
			long owner = Long.parseLong(String.valueOf(obj.get("owner")));
			long sphere_key = Long.parseLong(String.valueOf(obj.get("sphere")));
			String pseudo = String.valueOf(obj.get("pseudo"));
			int sexe = Integer.parseInt(String.valueOf(obj.get("sexe")));
			String content = String.valueOf(obj.get("content"));
			String date_create = String.valueOf(obj.get("date_create"));
			String avatar_url = "none";
			if (obj.get("avatar_url") != null)
				avatar_url = String.valueOf(obj.get("avatar_url"));

			comment = new ImsComment();
			// Assign some data
			comment.set_ownerKey(owner);
			comment.set_commentKey(pk);
			comment.set_contenu(content);
			comment.set_pseudo(pseudo);
			comment.set_sexe(sexe);
			comment.set_sphereKey(sphere_key);
			comment.set_avatar_url(avatar_url);
			SimpleDateFormat format = new SimpleDateFormat(
					ImsToolKit.SERVER_DATE_FORMAT);
			try {
				// DateFormat.parse reads a leading match, so text after a valid date is ignored;
				// only text that fails from its start raises the exception.
				comment.set_date_create(format.parse(date_create));
			} catch (java.text.ParseException e) {
				throw new FunctionalException(TAG, "Date create format failed");
			}
			commentList.add(comment);
		}
		return commentList;
	}

	/**
	 * Reads the nested "sphere_data" object. type and content are cast to String, so they must
	 * arrive as JSON strings, and type must hold an integer. open_state is turned to text first,
	 * so a number or a string both work, but an absent open_state throws NullPointerException from
	 * toString.
	 */
	public static ImsSphereData getImsSphereDataFromJson(String messageData)
			throws FunctionalException {
		Log.i(TAG, " Extract data for ImsSphereData");
		JSONObject sphereJson = getJsonObjectFromRacineTag(messageData,
				"sphere_data");

		if (sphereJson == null)
			throw new FunctionalException(TAG,
					" No tag \"sphere_data\" Found in the data !!!");

		ImsSphereData sphereData = new ImsSphereData();
		sphereData.set_data_type(SphereDataType.resolveType(Integer
				.parseInt((String) sphereJson.get("type"))));
		sphereData.set_short_content((String) sphereJson.get("content"));
		sphereData.set_isOpened(Integer.parseInt(sphereJson.get("open_state")
				.toString()));
		return sphereData;
	}

	/**
	 * Full profile reader for a response with a "user" object. Each numeric field is parsed in its
	 * own try, so one absent or malformed value leaves only that setter uncalled. Unlike the two
	 * lighter readers below, a birthday that cannot be parsed throws FunctionalException.
	 */
	@SuppressLint("SimpleDateFormat")
	public static ImsUser getImsUser(String messageData)
			throws FunctionalException {

		Log.i(TAG, " Extract user for ImsSphereData ...");
		JSONObject userJson = getJsonObjectFromRacineTag(messageData, "user");

		if (userJson == null)
			throw new FunctionalException(TAG,
					" No tag \"user\" Found in the data !!!");

		ImsUser user = new ImsUser();
		try {
			// json-simple returns whole numbers as Long, so String.valueOf gives plain digits. An
			// absent tag gives "null", and its NumberFormatException is swallowed.
			user.set_nb_followers(Long.valueOf(String.valueOf(userJson.get("nb_follower"))));
		} catch (NumberFormatException e) {
		}
		try {
			user.set_profil_type(Integer.parseInt(String.valueOf(userJson
				.get("type"))));
		} catch (NumberFormatException e) {
		}
		try {
			user.set_level(Integer.parseInt(String.valueOf(userJson
				.get("level"))));
			
		} catch (NumberFormatException e) {
		}
		try {	
			user.set_userKey(Long.parseLong(String.valueOf(userJson.get("pk"))));
		} catch (NumberFormatException e) {
		}
		try {
			user.set_sexe(Integer.parseInt(String.valueOf(userJson.get("sexe"))));
		} catch (NumberFormatException e) {
		}
		try {
			// Boolean.parseBoolean never throws. Only "true", in any case, gives true; absent and
			// other values give false.
			user.setPrivate(Boolean.parseBoolean(String.valueOf(userJson.get("private"))));
		} catch (NumberFormatException e) {
		}
		try {
			// The notification filter is passed on as the raw JSONArray. A value of another type
			// fails the cast and is ignored by the broad catch.
			user.set_disabledNotif((JSONArray) userJson.get("filter_notification"));
		} catch (Exception e) {
		}
		try {	
			user.set_nb_followers(Long.parseLong(String.valueOf(userJson.get("nb_follower"))));
		} catch (NumberFormatException e) {
		}
		// An absent pseudo or description becomes the text "null", not a Java null.
		user.set_pseudo(String.valueOf(userJson.get("pseudo")));
		user.set_description(String.valueOf(userJson.get("description")));
		

		// Parses a yyyy-MM-dd birthday and derives the age in whole years.
		SimpleDateFormat sqlDate = new SimpleDateFormat("yyyy-MM-dd");
		Date bDay = null;
		int age = -1;
		try {
			bDay = new Date(sqlDate.parse(String.valueOf(userJson.get("birthday"))).getTime());

			Calendar curr = Calendar.getInstance();
			Calendar calBDay = Calendar.getInstance();
			calBDay.setTime(bDay);

			// Age starts as the year difference. The current time is then moved back that many
			// years, and if the birthday still lies after it, this year's birthday has not come
			// yet. Example: born in June of year Y and now in March of Y+24 gives 24 at first;
			// March of Y is before June of Y, so the age becomes 23.
			age = curr.get(Calendar.YEAR) - calBDay.get(Calendar.YEAR);
			curr.add(Calendar.YEAR, -age);
			if (calBDay.after(curr)) {
				age--;
			}
		} catch (java.text.ParseException e) {
			throw new FunctionalException(TAG, " - Failed to extract user birthday !!!");
		}

		user.set_date_naissance(bDay);
		user.set_age(age);

		// String.valueOf never returns null, so an absent or JSON-null URL arrives as the text
		// "null". The equals checks below filter it out and leave that URL unset on the user.
		String avatar_url = String.valueOf(userJson.get("avatar_url"));
		String banniere_url = String.valueOf(userJson.get("banniere_url"));

		if (avatar_url != null && !avatar_url.equals("null")) {
			user.set_avatar_url(avatar_url);
		}

		if (banniere_url != null && !banniere_url.equals("null")) {
			user.set_banniere_url(banniere_url);
		}
		
		Log.i(TAG, "...done");
		return user;
	}
	
	/**
	 * Lighter variant of getImsUser for a "user" response. It also reads email but skips the
	 * private flag and the notification filter. A bad or absent birthday leaves the date null and
	 * the age -1 instead of throwing.
	 */
	public static ImsUser getShortImsUser(String messageData)
			throws FunctionalException {

		Log.i(TAG, " Extract user for ImsSphereData ...");
		JSONObject userJson = getJsonObjectFromRacineTag(messageData, "user");

		if (userJson == null)
			throw new FunctionalException(TAG,
					" No tag \"user\" Found in the data !!!");

		ImsUser user = new ImsUser();
		try {
			user.set_nb_followers(Long.valueOf(String.valueOf(userJson.get("nb_follower"))));
		} catch (NumberFormatException e) {
		}
		try {
			user.set_profil_type(Integer.parseInt(String.valueOf(userJson
				.get("type"))));
		} catch (NumberFormatException e) {
		}
		try { 
			user.set_sexe(Integer.parseInt(String.valueOf(userJson.get("sexe"))));
		} catch (NumberFormatException e) {
		}
		try {
			user.set_level(Integer.parseInt(String.valueOf(userJson
				.get("level"))));
			
		} catch (NumberFormatException e) {
		}
		try {
			user.set_userKey(Long.parseLong(String.valueOf(userJson.get("pk"))));
		} catch (NumberFormatException e) {
		}
		try {
			user.set_nb_followers(Long.parseLong(String.valueOf(userJson.get("nb_follower"))));
		} catch (NumberFormatException e) {
		}
		user.set_pseudo(String.valueOf(userJson.get("pseudo")));
		user.set_description(String.valueOf(userJson.get("description")));
		user.set_email(String.valueOf(userJson.get("email")));
		

		SimpleDateFormat sqlDate = new SimpleDateFormat("yyyy-MM-dd");
		Date bDay = null;
		int age = -1;
		// An unparsable birthday is ignored here, so bDay stays null and age stays -1.
		try {
			bDay = new Date(sqlDate.parse(String.valueOf(userJson.get("birthday"))).getTime());

			Calendar curr = Calendar.getInstance();
			Calendar calBDay = Calendar.getInstance();
			calBDay.setTime(bDay);

			age = curr.get(Calendar.YEAR) - calBDay.get(Calendar.YEAR);
			curr.add(Calendar.YEAR, -age);
			if (calBDay.after(curr)) {
				age--;
			}
		} catch (java.text.ParseException e) {
		}

		user.set_date_naissance(bDay);
		user.set_age(age);

		String avatar_url = String.valueOf(userJson.get("avatar_url"));
		String banniere_url = String.valueOf(userJson.get("banniere_url"));

		if (avatar_url != null && !avatar_url.equals("null")) {
			user.set_avatar_url(avatar_url);
		}

		if (banniere_url != null && !banniere_url.equals("null")) {
			user.set_banniere_url(banniere_url);
		}
		
		Log.i(TAG, "...done");
		return user;
	}

	/**
	 * The key goes in as a JSON number, unlike the sphere builders below, which turn keys into
	 * strings first.
	 */
	public static String makeLogout(long user_key) {
		JSONObject root = new JSONObject();
		root.put("user", user_key);
		return root.toJSONString();
	}

	/**
	 * Returns null when no location is given, so callers must check before sending. Owner key and
	 * profile come from the ImsSession instance for this context, and every value is sent as a
	 * string. Both accuracy keys carry the same value, the location's horizontal accuracy.
	 */
	public static JSONObject makeScanRequestJson(Context context,
			Location location, String sphereFilter, double range) {
		JSONObject object = null;

		if (location != null) {
			JSONObject position = new JSONObject();
			position.put("owner",
					String.valueOf(ImsSession.get_instance(context).getLongParameter(ImsSession.USER_KEY)));
			position.put("owner_type",
				String.valueOf(ImsSession.get_instance(context).getIntegerParameter(ImsSession.USER_PROFILE)));
			position.put("timestamp", String.valueOf(location.getTime()));
			position.put("altitude", String.valueOf(location.getAltitude()));
			position.put("longitude", String.valueOf(location.getLongitude()));
			position.put("latitude", String.valueOf(location.getLatitude()));
			position.put("horizontal_accurancy",
					String.valueOf(location.getAccuracy()));
			position.put("vertical_accurancy",
					String.valueOf(location.getAccuracy()));

			object = new JSONObject();
			object.put("position", position);
			// sphereFilter goes in unchanged. range is sent as its decimal text, so 500 becomes
			// "500.0".
			object.put("color_map_filter", sphereFilter);
			object.put("scan_range", String.valueOf(range));
		}
		return object;
	}

	/**
	 * Sends the requested profile key as a JSON number under user_profile.
	 */
	public static String makeGetProfile(long user_key) {
		JSONObject root = new JSONObject();
		root.put("user_profile", user_key);
		return root.toJSONString();
	}

	/**
	 * Each numeric argument is sent as its decimal string; for example, type 2 becomes "2".
	 */
	public static JSONObject makeSphereJson(long owner_key, int sphere_type,
			int sphere_scope, int sphere_life, int sphere_open_state) {
		JSONObject root = new JSONObject();
		root.put("owner", String.valueOf(owner_key));
		root.put("type", String.valueOf(sphere_type));
		root.put("scope", String.valueOf(sphere_scope));
		root.put("life", String.valueOf(sphere_life));
		root.put("open_state", String.valueOf(sphere_open_state));
		return root;
	}

	/**
	 * Texts over 150 characters are cut for the short version: a 200-character text keeps its
	 * first 150 characters plus "...", 153 in all, before CryptoTools.cryptedString. A text of
	 * exactly 150 characters is kept whole. The full text is always sent as well, and a null text
	 * throws at the length check.
	 */
	public static JSONObject makeSphereDataJson(String text) {
		JSONObject root = new JSONObject();

		if (text.length() > 150) {
			root.put(
					"short_content",
					CryptoTools.cryptedString(text
							.substring(0, 150) + "..."));
		} else {
			root.put("short_content",
					CryptoTools.cryptedString(text));
		}
		root.put("full_content", CryptoTools.cryptedString(text));
		return root;
	}

	/**
	 * Builds the same position block as the scan request, but with owner data supplied by the
	 * caller; a null location gives null.
	 */
	public static JSONObject makeSpherePosition(Location location,
			long owner_key, int owner_type) {
		JSONObject object = null;
		if (location != null) {
			object = new JSONObject();
			object.put("owner", String.valueOf(owner_key));
			object.put("owner_type", String.valueOf(owner_type));
			object.put("timestamp", String.valueOf(location.getTime()));
			object.put("altitude", String.valueOf(location.getAltitude()));
			object.put("longitude", String.valueOf(location.getLongitude()));
			object.put("latitude", String.valueOf(location.getLatitude()));
			object.put("horizontal_accurancy",
					String.valueOf(location.getAccuracy()));
			object.put("vertical_accurancy",
					String.valueOf(location.getAccuracy()));
		}
		return object;
	}

	/**
	 * Names one sphere and the viewing user, both sent as strings.
	 */
	public static JSONObject makeSphereShort(long sphere_key, long user_key) {
		JSONObject root = new JSONObject();
		root.put("sphere", String.valueOf(sphere_key));
		root.put("user", String.valueOf(user_key));
		return root;
	}

	public static JSONObject makeSphereFull(long sphere_key) {
		JSONObject root = new JSONObject();
		root.put("sphere", String.valueOf(sphere_key));
		return root;
	}

	/**
	 * Wraps the owner, the sphere key and the comment text, passed through
	 * CryptoTools.cryptedString, in a "comment" object.
	 */
	public static JSONObject makeSphereAddComment(long user_key,
			long sphere_key, String text) {
		JSONObject content = new JSONObject();

		content.put("owner", String.valueOf(user_key));
		content.put("sphere_key", String.valueOf(sphere_key));
		content.put("content", CryptoTools.cryptedString(text));
		JSONObject root = new JSONObject();
		root.put("comment", content);
		return root;
	}

	public static JSONObject makeSphereGetComment(long sphere_key, long user_key) {
		JSONObject root = new JSONObject();
		root.put("sphere", String.valueOf(sphere_key));
		root.put("user", String.valueOf(user_key));
		return root;
	}

	/**
	 * Paged form of makeSphereGetComment: limit and offset are added as strings beside the same
	 * sphere and user keys.
	 */
	public static JSONObject makeSphereGetComment(long sphere_key,
			long user_key, int limit, int offset) {
		JSONObject root = new JSONObject();
		root.put("sphere", String.valueOf(sphere_key));
		root.put("user", String.valueOf(user_key));
		root.put("limit", String.valueOf(limit));
		root.put("offset", String.valueOf(offset));
		return root;
	}

	/**
	 * Adds a fixed option string beside the user key, whereas makeFriendPostRequest sends the key
	 * alone.
	 */
	public static JSONObject makeMyPostRequest(long user_key) {
		JSONObject root = new JSONObject();
		root.put("user", String.valueOf(user_key));
		root.put("option", "withNotRead");
		return root;
	}

	public static JSONObject makeFriendPostRequest(long user_key) {
		JSONObject root = new JSONObject();
		root.put("user", String.valueOf(user_key));
		return root;
	}

	/**
	 * The ids are copied into a JSON array in their given order. json-simple writes each element
	 * by its own type, so Long ids stay numbers and String ids come out quoted.
	 */
	public static JSONObject makeListShortImsRequest(Object[] ids) {
		JSONObject root = new JSONObject();
		JSONArray array = new JSONArray();

		array.addAll(Arrays.asList(ids));
		root.put("sphere", array);

		return root;
	}

	/**
	 * Returns finished JSON text rather than a JSONObject, with the key sent as a string.
	 */
	public static String makeDeleteSphere(long remove_key) {
		JSONObject root = new JSONObject();
		root.put("sphere", String.valueOf(remove_key));
		return root.toJSONString();
	}

	/**
	 * Collects the spheres of the "spheres" array that carry all three numeric fields; an entry
	 * missing any of them falls into the NumberFormatException handler and is skipped. Results are
	 * keyed by sphere_key, so a repeated key keeps only its last entry.
	 */
	public static HashMap<Long, ImsNotification> getSphereToNotifyFor(
			String data) throws FunctionalException {
		JSONArray root = getJsonArrayFromRacineTag(data, "spheres");

		if (root == null)
			throw new FunctionalException(TAG, "Wrong data JSON");
		HashMap<Long, ImsNotification> notifList = Maps.newHashMap();
		int j = root.size();
		for (int i = 0; i < j; i++) {
			JSONObject obj = (JSONObject) root.get(i);
			try {
				long sphere_key = Long.parseLong(String.valueOf(obj
						.get("sphere_key")));
				int sphere_type = Integer.parseInt(String.valueOf(obj
						.get("sphere_type")));
				int sphere_data_type = Integer.parseInt(String.valueOf(obj
						.get("sphere_data_type")));
				ImsNotification notif = new ImsNotification(sphere_key,
						SphereType.resolveType(sphere_type),
						SphereDataType.resolveType(sphere_data_type));
				Log.i(TAG, "Prepare to push notif");
				notifList.put(sphere_key, notif);
			} catch (NumberFormatException e) {
				Log.i(TAG, "found sphere, but not one who need notification");
			}
		}
		Log.i(data, "Get list of " + notifList.size()
				+ " spheres to make notification");
		return notifList;
	}

	/**
	 * Reads the "my_posts" array. Its absence, or data that does not parse, throws
	 * FunctionalException, and getItemList then maps the entries.
	 */
	public static ArrayList<ItemCluster> getMyPostItemFromJson(String data) throws FunctionalException {
		JSONArray root = getJsonArrayFromRacineTag(data, "my_posts");
		if (root == null)
		{
			Log.i(TAG, "jsontool root null");
			throw new FunctionalException(TAG, "Wrong data JSON");
		}
		return getItemList(root);
	}

	/**
	 * Works like getMyPostItemFromJson but reads the "spheres" array.
	 */
	public static ArrayList<ItemCluster> getFriendPostItemFromJson(String data) throws FunctionalException {
		JSONArray root = getJsonArrayFromRacineTag(data, "spheres");
		if (root == null)
			throw new FunctionalException(TAG, "Wrong data JSON");
		return getItemList(root);
	}

    /**
     * Builds one ItemCluster from an object holding pseudo, sexe and nested "sphere" and
     * "sphere_data" objects. The nested objects are found by writing obj back to text and
     * reparsing it through getJsonObjectFromRacineTag. Every count and state is a required number,
     * and a missing one throws NumberFormatException out of the method.
     */
    private static ItemCluster getItemCluster(JSONObject obj) {
        String pseudo = String.valueOf(obj.get("pseudo"));
        int sex = Integer.parseInt(String.valueOf(obj.get("sexe")));

        // Sphere
        JSONObject sphere = getJsonObjectFromRacineTag(obj.toJSONString(), "sphere");

        long sphere_key = Long.parseLong(String.valueOf(sphere.get("pk")));
        SphereType type = SphereType.resolveType(Integer.parseInt(String.valueOf(sphere.get("type"))));
        String date_create = String.valueOf(sphere.get("date_create"));
        String date_end = String.valueOf(sphere.get("date_end"));
        int open_state = Integer.parseInt(String.valueOf(sphere.get("open_state")));
        int comment = Integer.parseInt(String.valueOf(sphere.get("comment")));
        int vue = Integer.parseInt(String.valueOf(sphere.get("vue")));
        // Boolean.valueOf gives true only for the text "true", in any case.
        boolean liked = Boolean.valueOf(String.valueOf(sphere.get("liked")));
        int like = Integer.parseInt(String.valueOf(sphere.get("like")));

        // Sphere_data
        JSONObject sphere_data = getJsonObjectFromRacineTag(obj.toJSONString(), "sphere_data");

        String avatar_url = String.valueOf(sphere_data.get("avatar_url"));
        String short_content = "";
        // short_content is cast to String, so when present it must be a JSON string; when absent,
        // it stays empty.
        if (sphere_data.get("short_content") != null)
            short_content = (String) sphere_data.get("short_content");

        long user_key = -1;
        String media = "";
        String mime = "";

        // Owner is parsed before media is read. A non-numeric owner therefore leaves user_key at
        // -1 and also skips the media URL and mime, which stay empty.
        try {
            user_key = Long.valueOf(String.valueOf(sphere.get("owner")));
            JSONObject media_json = (JSONObject) sphere_data.get("media");
            if (media_json != null) {
                media = String.valueOf(media_json.get("url"));
                mime = String.valueOf(media_json.get("mime"));
            }
        } catch (NumberFormatException e) {
        }
        return new ItemCluster(short_content, date_create, date_end, comment, 0, type, sphere_key, user_key, vue,
                media, mime, like, open_state, pseudo, liked, avatar_url, sex);
    }

    /**
     * Accepts either a "spheres" array of item objects or, when that array is absent, a single
     * item object at the root. Data that does not parse at all throws FunctionalException. An
     * array yields one ItemCluster per entry, and an empty array yields an empty list.
     */
    public static ArrayList<ItemCluster> getClusterItemsList(String data) throws FunctionalException {
        JSONArray root = getJsonArrayFromRacineTag(data, "spheres");
        ArrayList<ItemCluster> al = new ArrayList<ItemCluster>();

        if (root == null)
        {
            JSONObject obj = getJsonObject(data);
            if (obj == null)
                throw new FunctionalException(TAG, "Wrong data JSON");
            ItemCluster item = getItemCluster(obj);
            if (item == null)
                throw new FunctionalException(TAG, "Wrong data JSON");
            al.add(item);
        }
        else
        {
            int j = root.size();
            for (int i = 0; i < j; i++) {
                JSONObject obj = (JSONObject) root.get(i);
                al.add(getItemCluster(obj));
            }
        }
        return al;
    }
	
	/**
	 * Maps each post object to an ItemCluster through the shorter constructor. pk, owner_key,
	 * sphere_type, comment_count, view_count and open_state are required numbers, and a bad one
	 * aborts the loop with NumberFormatException. comment_not_read defaults to 0, and media is
	 * optional.
	 */
	private static ArrayList<ItemCluster> getItemList(JSONArray root) {
		ArrayList<ItemCluster> list = Lists.newArrayList();
		int j = root.size();
		for (int i = 0; i < j; i++) {
			Log.i(TAG, DEBUG + "debut de for");
			JSONObject obj = (JSONObject) root.get(i);
			long sphere_key = Long.parseLong(String.valueOf(obj.get("pk")));
			long user_key = Long.parseLong(String.valueOf(obj
					.get("owner_key")));
			String city = String.valueOf(obj.get("city"));

			String content = String.valueOf(obj.get("content"));
			String date_create = String.valueOf(obj.get("date_create"));
			int comment_not_read = 0;
			try {
				comment_not_read = Integer.parseInt(String.valueOf(obj.get("comment_not_read")));
			} catch (NumberFormatException e) {
				
			}
			SphereType sphere_type = SphereType.resolveType
					(Integer.parseInt
							(String.valueOf
									(obj.get
											("sphere_type"))));
			String date_end = String.valueOf(obj.get("date_end"));
			int comment_count = Integer.parseInt(String.valueOf(obj
					.get("comment_count")));

			int view_count = Integer.parseInt(String.valueOf(obj
					.get("view_count")));

			int time_count = Integer.parseInt(String.valueOf(obj
					.get("comment_count")));
			Log.i("item json", String.valueOf(obj.get("open_state")));
			int open_state = Integer.parseInt(String.valueOf(obj.get("open_state")));
			Log.i("item state", String.valueOf(open_state));
			// Media is found by writing the entry back to text and reparsing it, the same lookup
			// getItemCluster uses. Without it, url and mime stay null.
			JSONObject media = getJsonObjectFromRacineTag(obj.toJSONString(), "media");
			String url = null;
			String mime = null;
			if (media != null) {
				url = String.valueOf(media.get("url"));
				mime = String.valueOf(media.get("mime"));
			}
		
			ItemCluster item = new ItemCluster(content, date_create, date_end,
					comment_count, comment_not_read, sphere_type, sphere_key,
					user_key, view_count, url, mime, time_count, open_state);			
					
			list.add(item);
			Log.i(TAG, DEBUG + "fin de for");
		}
		Log.i(TAG, DEBUG + "taille list: " + list.size());
		return list;
	}

	/**
	 * True only for the exact text "done"; a missing response, unparsable data or any other value
	 * gives false.
	 */
	public static boolean isDoneResponse(String jsonData) {
		String response = getStringValue(jsonData, "response");
		return (response == null) ? false : response.equals("done");
	}

	/**
	 * Matches only the literal "failed", so a response built by makeResponseFailed with a custom
	 * message is not reported as failed here.
	 */
	public static boolean isFailedResponse(String jsonData) {
		String response = getStringValue(jsonData, "response");

		return (response == null) ? false : response.equals("failed");
	}

	/**
	 * Private sets all four visibility statuses to "0", and public sets them to "1"; both texts
	 * are fixed rather than built from JSON objects.
	 */
	public static String makeJsonVisibilityUser(boolean isPrivate) {
		return (isPrivate ? "{\"user\":{\"first_name_status\":\"0\",\"last_name_status\":\"0\",\"birthday_status\":\"0\",\"email_status\":\"0\"}}" : "{\"user\":{\"first_name_status\":\"1\",\"last_name_status\":\"1\",\"birthday_status\":\"1\",\"email_status\":\"1\"}}");
	}

	/**
	 * This and the subscription listing request below both send an empty object.
	 */
	public static String makeJsonGetFollowers() {
		return "{}";
	}

	public static String makeJsonGetSub() {
		return "{}";
	}

	/**
	 * The key is joined into the text as a bare number: 42 gives {"user":42}. The three builders
	 * below produce identical text for the same key.
	 */
	public static String makeJsonAskSub(long userKey) {
		return "{\"user\":" + userKey + "}";
	}

	public static String makeJsonAcceptFollower(long userKey) {
		return "{\"user\":" + userKey + "}";
	}

	public static String makeJsonDeleteFollowers(long userKey) {
		return "{\"user\":" + userKey + "}";
	}

	public static String makeJsonDeleteSub(long userKey) {
		return "{\"user\":" + userKey + "}";
	}

	/**
	 * Returns an empty list, not null, when the array is absent or the data does not parse. Each
	 * entry must be a JSON object and is read by getImsUser(JSONObject).
	 */
	public static ArrayList<ImsUser>getSubscribesFromJson(String data) {
		JSONArray subs = getJsonArrayFromRacineTag(data, "subscribes");
		ArrayList<ImsUser> result = new ArrayList<ImsUser>();
		
		if (subs != null) {
			for (Object s: subs)  {
				result.add(getImsUser((JSONObject)s));
			}
		}
		return result;				
	}

	/**
	 * Reads a user from an already parsed list entry, with the same fields as getShortImsUser.
	 * Parse errors are swallowed, and a bad birthday leaves the date null and the age -1.
	 */
	public static ImsUser getImsUser(JSONObject obj)
    {
		ImsUser user = new ImsUser();
        try {
            user.set_nb_followers(Long.valueOf(String.valueOf(obj.get("nb_follower"))));
        } catch (NumberFormatException e) {
        }
        try {
            user.set_profil_type(Integer.parseInt(String.valueOf(obj
                    .get("type"))));
        } catch (NumberFormatException e) {
        }
        try {
            user.set_sexe(Integer.parseInt(String.valueOf(obj.get("sexe"))));
        } catch (NumberFormatException e) {
        }
        try {
            user.set_level(Integer.parseInt(String.valueOf(obj
                    .get("level"))));

        } catch (NumberFormatException e) {
        }
        try {
            user.set_userKey(Long.parseLong(String.valueOf(obj.get("pk"))));
        } catch (NumberFormatException e) {
        }
        user.set_pseudo(String.valueOf(obj.get("pseudo")));
        user.set_description(String.valueOf(obj.get("description")));
        user.set_email(String.valueOf(obj.get("email")));


        SimpleDateFormat sqlDate = new SimpleDateFormat("yyyy-MM-dd");
        Date bDay = null;
        int age = -1;
        try {
            bDay = new Date(sqlDate.parse(String.valueOf(obj.get("birthday"))).getTime());

            Calendar curr = Calendar.getInstance();
            Calendar calBDay = Calendar.getInstance();
            calBDay.setTime(bDay);

            age = curr.get(Calendar.YEAR) - calBDay.get(Calendar.YEAR);
            curr.add(Calendar.YEAR, -age);
            if (calBDay.after(curr)) {
                age--;
            }
        } catch (java.text.ParseException e) {
        }

        user.set_date_naissance(bDay);
        user.set_age(age);

        String avatar_url = String.valueOf(obj.get("avatar_url"));
        String banniere_url = String.valueOf(obj.get("banniere_url"));

        if (avatar_url != null && !avatar_url.equals("null")) {
            user.set_avatar_url(avatar_url);
        }

        if (banniere_url != null && !banniere_url.equals("null")) {
            user.set_banniere_url(banniere_url);
        }

        Log.i(TAG, "...done");
        return user;
    }

	/**
	 * Reads the "pending" array. getPendingFollowersFromJson reads the same tag, so both return
	 * the same users for the same data.
	 */
	public static ArrayList<ImsUser>getPendingSubscribesFromJson(String data) {
		JSONArray subs = getJsonArrayFromRacineTag(data, "pending");
		ArrayList<ImsUser> result = new ArrayList<ImsUser>();
		
		if (subs != null) {
			for (Object s: subs)  {
				result.add(getImsUser((JSONObject)s));
			}
		}
		return result;				
	}
	
	/**
	 * Works like getSubscribesFromJson but reads the "followers" array.
	 */
	public static ArrayList<ImsUser>getFollowersFromJson(String data) {
		JSONArray subs = getJsonArrayFromRacineTag(data, "followers");
		ArrayList<ImsUser> result = new ArrayList<ImsUser>();
		
		if (subs != null) {
			for (Object s: subs)  {
				result.add(getImsUser((JSONObject)s));
			}
		}
		return result;				
	}
	
	public static ArrayList<ImsUser>getPendingFollowersFromJson(String data) {
		JSONArray subs = getJsonArrayFromRacineTag(data, "pending");
		ArrayList<ImsUser> result = new ArrayList<ImsUser>();
		
		if (subs != null) {
			for (Object s: subs)  {
				result.add(getImsUser((JSONObject)s));
			}
		}
		return result;				
	}
	
	/**
	 * Both arguments are inserted as given, and mediaType becomes part of a key name: "photo"
	 * gives the key photo_id_media. Neither value is escaped, so both must be free of quotes and
	 * backslashes for the result to stay valid JSON.
	 */
	public static String makeJsonMediaForkey(String mediaType, String key) {
		return "{ \"user\":{}, \"" + mediaType + "_id_media\":\"" + key + "\"}";
	}

	/**
	 * The description passes through CryptoTools.cryptedString and is placed inside quotes without
	 * escaping, so the output is valid JSON only if that result holds no quote or backslash.
	 */
	public static String makeJsonDescriptionUpdate(String description) {
		return "{ \"user\":{ \"description\":\"" + CryptoTools.cryptedString(description) + "\"}}";
	}
	
	/**
	 * The key is inserted as a quoted string beside an empty user object.
	 */
	public static String makeJsonUpdateKeyGCM(String GCMKey) {
		return "{ \"user\":{},\"gcm_key\":\"" + GCMKey + "\"}";
	}

	/**
	 * The key is quoted, unlike in the user-key builders above: 42 gives {"sphere":"42"}.
	 */
	public static String makeLikeJson(long _sphere_key) {
		return "{\"sphere\":\"" + _sphere_key + "\"}";
	}

	/**
	 * Arrays.toString separates elements with a comma and a space, so ids {1, 2} give [1, 2],
	 * which is valid JSON for numbers; string elements would come out unquoted. The unsubscribe
	 * list is written first, and a null array becomes null.
	 */
	public static String makeJsonUpdateFilter(Object[] suscribeList,
			Object[] unsuscribeList) {
		return "{\"user\":{},\"unsuscribe_notif\":" + Arrays.toString(unsuscribeList) + ",\"suscribe_notif\":" + Arrays.toString(suscribeList) +"}";
	}
}
