/*
 * Keeps user session data and settings in one private SharedPreferences file, reached through a
 * single lazily created instance. The typed save methods put one value on a shared editor and
 * apply it. The get methods read with fixed defaults ("none", -1, false, 0.0). createLoginSession
 * writes the user's profile and five notification filter strings in one commit;
 * getUserNotificationFilter joins those strings back into one list of integer codes, and
 * logoutUser wipes the file. Because the preferences and editor are static, every caller shares
 * the same pending edits.
 */
package com.telvonor.mimusops.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.Lists;
import com.telvonor.mimusops.mobile.enumerates.SphereDataType;
import com.telvonor.mimusops.mobile.models.ImsUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImsSession {
	private final static String TAG = ImsToolKit.getTagClass(ImsSession.class);
	/**
	 * Created on the first get_instance call and kept for the process, so the preferences always
	 * come from the Context given on that first call.
	 */
	private static ImsSession _instance = null;

	// Shared Preferences reference
	private static SharedPreferences _sharedPref;

	// Editor reference for Shared preferences
	private static SharedPreferences.Editor _editor;

	/**
	 * Every key below lives in this one file, so logoutUser's clear removes settings such as
	 * GPS_STATE and PREF_USER_LEARNED_DRAWER along with the user fields.
	 */
	private static final String PREF_NAME = "ImsSessionPref";

	public static final String GPS_STATE = "gps_state_paused";
	public static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	public static final String IS_LOGIN = "IsLoggedIn";
	public static final String USER_KEY = "user_key";
	public static final String USER_PSEUDO = "user_pseudo";
	public static final String USER_FIRST_NAME = "user_first_name";
	public static final String USER_LAST_NAME = "user_last_name";
	public static final String USER_PASSWORD = "user_password";
	public static final String USER_EMAIL = "user_email";
	public static final String USER_SEXE = "user_sexe";
	public static final String USER_AGE = "user_age";
	public static final String USER_LEVEL = "user_level";
	public static final String USER_DESCRIPTION = "user_description";
	public static final String USER_PROFILE = "user_profile";
	public static final String USER_AVATAR_TMP = "user_avatar_tmp";
	public static final String USER_BANNIERE_TMP = "user_banniere_tmp";
	public static final String USER_AVATAR = "user_avatar";
	public static final String USER_BIRTHDAY = "user_birthday";
	public static final String USER_BANNIERE = "user_banniere";
	public static final String USER_NB_FOLLOWER = "nb_follower";
	public static final String USER_ISPRIVATE = "user_isprivate";
	/**
	 * Coordinates are read back as strings by toString, which matches saveDoubleParameter's string
	 * storage.
	 */
	public static final String CURRENT_USER_LAT = "current_user_lat";
	public static final String CURRENT_USER_LONG = "current_user_long";

	public static final String USER_NOTIFICATION_FILTER_MODE = "user_notification_filter_mode";
	public static final String USER_NOTIFICATION_FILTER_SERVICE = "user_notification_filter_service";
	public static final String USER_NOTIFICATION_FILTER_BUTTY_FOOD = "user_notification_filter_butty_food";
	public static final String USER_NOTIFICATION_FILTER_EQUIPMENT = "user_notification_filter_equipment";
	public static final String USER_NOTIFICATION_FILTER_INSTITUTION = "user_notification_filter_institution";
	public static final String USER_NOTIFICATION_FILTER_ON = "user_notification_filter_on";
	public static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	public static final String NOTIFICATION_BLACK_LIST = "user_notification_black_list";

	public static final String WORKER_PROFILE_TAG = "WORKER_PROFILE_FRAGMENT_TAG";
	public static final String WORKER_SCAN_MAP_TAG = "WORKER_SCAN_MAP_FRAGMENT_TAG";
	public static final String WORKER_FILTER_TAG = "WORKER_FILTER_FRAGMENT_TAG";
	public static final String WORKER_POST_TAG = "WORKER_POST_FRAGMENT_TAG";

	public static final String ARG_POST_NUMBER = "post_number";
	public static final String ARG_PROFILE_NUMBER = "profile_number";
	public static final String ARG_SCAN_MAP_NUMBER = "scan_map_number";
	public static final String ARG_FILTER_NUMBER = "filter_number";
	public static final String REMOVE_SPHERE_KEY = "remove_sphere_key";

	// Constructor
	private ImsSession(Context context) {
		// MODE_PRIVATE limits the file to this app.
		_sharedPref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		_editor = _sharedPref.edit();
		
		Log.i(TAG, "Create a new instance");
	}

	/**
	 * Later calls ignore their Context argument and return the instance built on the first call.
	 */
	public static ImsSession get_instance(Context context) {
		if (_instance == null) {
			_instance = new ImsSession(context);
		}
		return _instance;
	}
	
	public void saveStringParameter(String paramName, final String paramValue){
		
		
		_editor.putString(paramName, paramValue);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// it returns no success flag, unlike the commit in createLoginSession.
		_editor.apply();
	}
	
	public void saveIntegerParameter(String paramName, final int paramValue){
		
		
		_editor.putInt(paramName, paramValue);
		_editor.apply();
	}
	
	public void saveLongParameter(String paramName, final long paramValue){
		
		
		_editor.putLong(paramName, paramValue);
		_editor.apply();
	}
	
	public void saveBooleanParameter(String paramName, final boolean paramValue){
		
		
		_editor.putBoolean(paramName, paramValue);
		_editor.apply();
	}
	
/**
 * SharedPreferences has no double type, so the value is kept as its decimal text; for example
 * 48.8566 is stored as "48.8566" and getDoubleParameter parses it back without the precision loss
 * of putFloat.
 */
public void saveDoubleParameter(String paramName, final double paramValue){
		
		
		_editor.putString(paramName, String.valueOf(paramValue));
		_editor.apply();
	}
	
	public String getStringParameter(String paramName){
		
		// "none" marks a missing key; createLoginSession compares against it to decide whether
		// default filters must be written, and it can also appear inside the joined text that
		// getUserNotificationFilter parses.
		String value = _sharedPref.getString(paramName, "none");
		
		// String values may hold credentials or cookies, so only the key is logged
		Log.i(TAG, "Get value for param \"" + paramName + "\"");
		
		return value;
	}
	
	public int getIntegerParameter(String paramName){
		
		// A missing key yields -1, so a stored -1 cannot be told apart from an absent value;
		// getLongParameter uses the same default.
		int value = _sharedPref.getInt(paramName, -1);
		
		Log.i(TAG, "Get value : " + value + " for param \"" + paramName + "\"");
		
		return value;
	}
	
	public long getLongParameter(String paramName){
		
		long value = _sharedPref.getLong(paramName, -1);
		
		Log.i(TAG, "Get value : " + value + " for param \"" + paramName + "\"");
		
		return value;
	}
	
	public boolean getBooleanParameter(String paramName){
		
		boolean value = _sharedPref.getBoolean(paramName, false);
		
		Log.i(TAG, "Get value : " + value + " for param \"" + paramName + "\"");
		
		return value;
	}
	
	public double getDoubleParameter(String paramName){
		
		// A missing key parses "0.0" to 0.0; a key holding text that is not a number makes
		// parseDouble throw NumberFormatException.
		double value = Double.parseDouble(_sharedPref.getString(paramName, "0.0"));
		
		Log.i(TAG, "Get value : " + value + " for param \"" + paramName + "\"");
		
		return value;
	}

	/**
	 * Stores the logged-in user's data and notification filters in the
	 * session preferences
	 * */
	public void createLoginSession(ImsUser userIms, String email,
			String password, List<Long> disabledNotif) {
		// Storing login value as TRUE
		_editor.putBoolean(IS_LOGIN, true);
		// Storing email in pref
		_editor.putString(USER_EMAIL, email);
		// A null password leaves any previously stored USER_PASSWORD in place; otherwise the value
		// returned by CryptoTools.cryptedString is stored, not the raw argument.
		if (password != null) {
			_editor.putString(USER_PASSWORD,
					CryptoTools.cryptedString(password));
		}

		_editor.putLong(USER_KEY, userIms.get_userKey());
		// toString is called on the birth date, so the user must carry a non-null one or this
		// throws before anything is committed.
		_editor.putString(USER_BIRTHDAY, userIms.get_date_naissance()
				.toString());
		_editor.putInt(USER_LEVEL, userIms.get_level());
		_editor.putString(USER_PSEUDO, userIms.get_pseudo());

		_editor.putInt(USER_PROFILE, userIms.get_profil_type());
		_editor.putInt(USER_SEXE, userIms.get_sexe());
		_editor.putInt(USER_AGE, userIms.get_age());
		_editor.putString(USER_DESCRIPTION, userIms.get_description());
		_editor.putString(USER_LAST_NAME, userIms.get_last_name());
		_editor.putString(USER_FIRST_NAME, userIms.get_first_name());
		// The filter switch is set to true on every login, whichever branch below runs.
		_editor.putBoolean(USER_NOTIFICATION_FILTER_ON, true);
		_editor.putString(USER_AVATAR, userIms.get_avatar_url());
		_editor.putString(USER_BANNIERE, userIms.get_banniere_url());
		_editor.putBoolean(USER_ISPRIVATE, userIms.isPrivate());
		_editor.putLong(USER_NB_FOLLOWER, userIms.get_nb_followers());
		if (userIms.get_disabledNotif() != null) {
			Log.i(TAG,
					"disabled notif "
							+ Arrays.toString(userIms.get_disabledNotif()
									.toArray()));
		} else {
			Log.i(TAG, "disabled notif " + null);
		}
		// A non-empty list rebuilds all five filter groups from each group's codes combined with
		// disabledNotif. A null or empty list only writes defaults when no filter has been stored
		// yet, so filters saved earlier survive a login without a list.
		if (disabledNotif != null && disabledNotif.size() > 0) {

			_editor.putString(
					USER_NOTIFICATION_FILTER_BUTTY_FOOD,
					ImsToolKit.getTableToString(new int[] {
							SphereDataType.TYPE_COSMETIQUE_ET_PARFUMERIE
									.get_code(),
							SphereDataType.TYPE_COIFFURE.get_code(),
							SphereDataType.TYPE_ACTIVITEES_SPORTIVE_ET_LOISIRS
									.get_code(),
							SphereDataType.TYPE_BIEN_ETRE.get_code(),
							SphereDataType.TYPE_COMMERCE_DE_PROXIMITE
									.get_code(),
							SphereDataType.TYPE_ALIMENTATION_GENERALE
									.get_code(),
							SphereDataType.TYPE_VIN_ET_SPIRITUEUX.get_code(),
							SphereDataType.TYPE_OPTIQUE.get_code() },
							disabledNotif));
			// Logs the same value just put for the first group, so the two calls must stay in step
			// if the group changes.
			Log.i(TAG,
					"disabled notif !!!! "
							+ ImsToolKit.getTableToString(new int[] {
									SphereDataType.TYPE_COSMETIQUE_ET_PARFUMERIE
											.get_code(),
									SphereDataType.TYPE_COIFFURE.get_code(),
									SphereDataType.TYPE_ACTIVITEES_SPORTIVE_ET_LOISIRS
											.get_code(),
									SphereDataType.TYPE_BIEN_ETRE.get_code(),
									SphereDataType.TYPE_COMMERCE_DE_PROXIMITE
											.get_code(),
									SphereDataType.TYPE_ALIMENTATION_GENERALE
											.get_code(),
									SphereDataType.TYPE_VIN_ET_SPIRITUEUX
											.get_code(),
									SphereDataType.TYPE_OPTIQUE.get_code() },
									disabledNotif));
			_editor.putString(
					USER_NOTIFICATION_FILTER_EQUIPMENT,
					ImsToolKit.getTableToString(new int[] {
							SphereDataType.TYPE_TIC_ET_INFORMATIQUE
									.get_code(),
							SphereDataType.TYPE_MOBILIER_ET_MAISON.get_code(),
							SphereDataType.TYPE_CUISINE_ET_ELECTROMENAGER
									.get_code(),
							SphereDataType.TYPE_BRICOLAGE.get_code(),
							SphereDataType.TYPE_JEUX_ET_JOUETS.get_code(),
							SphereDataType.TYPE_PIECES_AUTO_MOTO.get_code(),
							SphereDataType.TYPE_PRODUIT_CULTUREL.get_code(),
							SphereDataType.TYPE_ARTICLE_DE_SPORT.get_code() },
							disabledNotif));
			_editor.putString(
					USER_NOTIFICATION_FILTER_INSTITUTION,
					ImsToolKit.getTableToString(new int[] {
							SphereDataType.TYPE_INFORMATION_PUBLIQUE
									.get_code(),
							SphereDataType.TYPE_PATRIMOINE_CULTUREL.get_code(),
							SphereDataType.TYPE_PATRIMOINE_NATUREL.get_code(),
							SphereDataType.TYPE_ENQUETE_PUBLIQUE.get_code(),
							SphereDataType.TYPE_ASSOCIATIONS.get_code() },
							disabledNotif));
			_editor.putString(
					USER_NOTIFICATION_FILTER_MODE,
					ImsToolKit.getTableToString(new int[] {
							SphereDataType.TYPE_FEMME_DECONTRACTEE.get_code(),
							SphereDataType.TYPE_HOMME_DECONTRACTE.get_code(),
							SphereDataType.TYPE_FEMME_ELEGANTE.get_code(),
							SphereDataType.TYPE_HOMME_ELEGANT.get_code(),
							SphereDataType.TYPE_CHAUSSURES.get_code(),
							SphereDataType.TYPE_LINGERIE.get_code(),
							SphereDataType.TYPE_MAROQUINERIE.get_code(),
							SphereDataType.TYPE_BIJOUX_MONTRE.get_code(),
							SphereDataType.TYPE_TATOUAGE_PERCING.get_code(),
							SphereDataType.TYPE_KIDS.get_code() }, disabledNotif));
			_editor.putString(
					USER_NOTIFICATION_FILTER_SERVICE,
					ImsToolKit
					.getTableToString(new int[] {
							SphereDataType.TYPE_HOTEL_ET_HEBERGEMENT
									.get_code(),
							SphereDataType.TYPE_BAR_ET_DISCOTHEQUE.get_code(),
							SphereDataType.TYPE_RESTAURANT.get_code(),
							SphereDataType.TYPE_SNACK_ET_FASTFOOD
									.get_code(),
									SphereDataType.TYPE_PROFESSION_LIBERALES
									.get_code(),
									SphereDataType.TYPE_BANQUES.get_code(),
									SphereDataType.TYPE_IMMOBILIER.get_code(),
									SphereDataType.TYPE_CENTRE_AUTO_MOTO.get_code(),
									SphereDataType.TYPE_DIVERTISSEMENT.get_code()}, disabledNotif));
		} else if (getStringParameter(USER_NOTIFICATION_FILTER_BUTTY_FOOD)
				.equals("none")) {
			// Each call here passes only the group's codes, with no disabled list, to build that
			// group's first-login default string.
			_editor.putString(
					USER_NOTIFICATION_FILTER_BUTTY_FOOD,
					ImsToolKit.getTableToString(new int[] {
							SphereDataType.TYPE_COSMETIQUE_ET_PARFUMERIE
									.get_code(),
							SphereDataType.TYPE_COIFFURE.get_code(),
							SphereDataType.TYPE_ACTIVITEES_SPORTIVE_ET_LOISIRS
									.get_code(),
							SphereDataType.TYPE_BIEN_ETRE.get_code(),
							SphereDataType.TYPE_COMMERCE_DE_PROXIMITE
									.get_code(),
							SphereDataType.TYPE_ALIMENTATION_GENERALE
									.get_code(),
							SphereDataType.TYPE_VIN_ET_SPIRITUEUX.get_code(),
							SphereDataType.TYPE_OPTIQUE.get_code() }));
			_editor.putString(
					USER_NOTIFICATION_FILTER_EQUIPMENT,
					ImsToolKit.getTableToString(new int[] {
							SphereDataType.TYPE_TIC_ET_INFORMATIQUE
									.get_code(),
							SphereDataType.TYPE_MOBILIER_ET_MAISON.get_code(),
							SphereDataType.TYPE_CUISINE_ET_ELECTROMENAGER
									.get_code(),
							SphereDataType.TYPE_BRICOLAGE.get_code(),
							SphereDataType.TYPE_JEUX_ET_JOUETS.get_code(),
							SphereDataType.TYPE_PIECES_AUTO_MOTO.get_code(),
							SphereDataType.TYPE_PRODUIT_CULTUREL.get_code(),
							SphereDataType.TYPE_ARTICLE_DE_SPORT.get_code() }));
			_editor.putString(
					USER_NOTIFICATION_FILTER_INSTITUTION,
					ImsToolKit.getTableToString(new int[] {
							SphereDataType.TYPE_INFORMATION_PUBLIQUE
									.get_code(),
							SphereDataType.TYPE_PATRIMOINE_CULTUREL.get_code(),
							SphereDataType.TYPE_PATRIMOINE_NATUREL.get_code(),
							SphereDataType.TYPE_ENQUETE_PUBLIQUE.get_code(),
							SphereDataType.TYPE_ASSOCIATIONS.get_code() }));
			_editor.putString(
					USER_NOTIFICATION_FILTER_MODE,
					ImsToolKit.getTableToString(new int[] {
							SphereDataType.TYPE_FEMME_DECONTRACTEE.get_code(),
							SphereDataType.TYPE_HOMME_DECONTRACTE.get_code(),
							SphereDataType.TYPE_FEMME_ELEGANTE.get_code(),
							SphereDataType.TYPE_HOMME_ELEGANT.get_code(),
							SphereDataType.TYPE_CHAUSSURES.get_code(),
							SphereDataType.TYPE_LINGERIE.get_code(),
							SphereDataType.TYPE_MAROQUINERIE.get_code(),
							SphereDataType.TYPE_BIJOUX_MONTRE.get_code(),
							SphereDataType.TYPE_TATOUAGE_PERCING.get_code(),
							SphereDataType.TYPE_KIDS.get_code() }));
			_editor.putString(
					USER_NOTIFICATION_FILTER_SERVICE,
					ImsToolKit
					.getTableToString(new int[] {
							SphereDataType.TYPE_HOTEL_ET_HEBERGEMENT
									.get_code(),
							SphereDataType.TYPE_BAR_ET_DISCOTHEQUE.get_code(),
							SphereDataType.TYPE_RESTAURANT.get_code(),
							SphereDataType.TYPE_SNACK_ET_FASTFOOD
									.get_code(),
									SphereDataType.TYPE_PROFESSION_LIBERALES
									.get_code(),
									SphereDataType.TYPE_BANQUES.get_code(),
									SphereDataType.TYPE_IMMOBILIER.get_code(),
									SphereDataType.TYPE_CENTRE_AUTO_MOTO.get_code(),
									SphereDataType.TYPE_DIVERTISSEMENT.get_code()}));
		}

		// commit changes
		if (_editor.commit()) {
			// commit writes synchronously and reports success, and it also flushes anything left
			// pending on the shared editor by earlier puts.
			Log.i(TAG, "Store user data session : SUCCESS");
		} else {
			Log.i(TAG, "Store user data session : FAILED");

		}

	}

	/**
	 * Clear session details
	 * */
	public boolean logoutUser(Activity activity) {
		// Clearing all data from Shared Preferences
		_editor.clear();
		Log.i(TAG, "Clear all user data session");
		return _editor.commit();

	}

	public ArrayList<Integer> getUserNotificationFilter() {
		ArrayList<Integer> result = Lists.newArrayList();
		StringBuffer buf = new StringBuffer(512);
		// The five groups are joined in the fixed order mode, service, butty food, equipment,
		// institution, so the codes in the result follow that order.
		buf.append(getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_MODE));
		buf.append("|");
		buf.append(getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_SERVICE));
		buf.append("|");
		buf.append(getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_BUTTY_FOOD));
		buf.append("|");
		buf.append(getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_EQUIPMENT));
		buf.append("|");
		buf.append(getStringParameter(ImsSession.USER_NOTIFICATION_FILTER_INSTITUTION));
		// Splitting on the pipe assumes each stored group string uses the same separator
		// internally.
		String[] tab = buf.toString().split("\\|");
		try {
			for (String index : tab) {
				// Parsing stops at the first piece that is not an integer, keeping what was parsed
				// before it; for example, if mode held "3|7" and service were missing, the joined
				// text "3|7|none|…" yields [3, 7].
				result.add(Integer.parseInt(index));
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "no notification pref detected");
		}
		return result;
	}
	
	@Override
	public String toString() {
		// Builds a debug text from the editor's default toString, the parsed filter list, the
		// cookie_name=cookie_val pair and the stored latitude,longitude; any missing key shows as
		// "none".
		String result = _editor.toString();
		result+="\n"+getUserNotificationFilter();
		result+="\n"+getStringParameter("cookie_name")+"="+getStringParameter("cookie_val");
		result+="\n"+getStringParameter(CURRENT_USER_LAT)+","+getStringParameter(CURRENT_USER_LONG);
		return result;
	}

}
