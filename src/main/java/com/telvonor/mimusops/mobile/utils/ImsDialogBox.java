/*
 * Builds and shows modal alert dialogs whose buttons, and what each press does, depend on an
 * integer box type given at construction. showUp posts the dialog to the activity's UI thread. Its
 * button listeners call _getOkAction or _getCancelAction, which switch on the same type to clear
 * or highlight form fields, open system settings, push messages through the activity's network
 * service, or end the process. A static flag shared by every instance tracks whether a showUp
 * dialog is open: it is set before posting and cleared after a button's action runs.
 */
package com.telvonor.mimusops.mobile.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivityInterface;
import com.telvonor.mimusops.mobile.activity.LogoutActivityImsMobile;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.models.Message;

import org.json.simple.JSONObject;

/**
 * Project : Mimusops Mobile Client
 * 
 * Class description : The dialog box to a user display
 * 
 */
public class ImsDialogBox {

	private static final String TAG = ImsToolKit
			.getTagClass(ImsDialogBox.class);

	/*
	 * MESSAGE TYPE
	 */
	public static final int NORMAL_MESSAGE = 0;
	/**
	 * Box types are plain int codes compared in showUp and in both action switches;
	 * NORMAL_MESSAGE, ACCOUNT_BIRTHDAY, COMMENT_OUT_OF_RANGE and the POST_SPHERE_* failures match
	 * no case in either switch, so their buttons only close the dialog and reset the flag.
	 */
	public static final int LOGIN_FAILED = 1;
	public static final int ACCOUNT_FAILED = 2;
	public static final int GPS_SETTINGS = 3;
	public static final int NETWORK_SETTING = 4;
	public static final int DEVICE_OS_OLDER = 5;
	public static final int CONFIRM_SEND_SPHERE = 6;
	public static final int CONFIRM_LOGOUT = 7;
	public static final int EMAIL_BAD_FORMAT = 8;
	public static final int PASSWD_BAD_FORMAT = 9;
	public static final int CONFIRM_SPHERE_REMOVE = 10;
	public static final int COMMENT_OUT_OF_RANGE = 11;
	public static final int ACCOUNT_BIRTHDAY = 12;
	public static final int POST_SPHERE_FAILED = 13;
	public static final int POST_SPHERE_TAKE_PICTURE_FAILED = 14;
	public static final int POST_SPHERE_TAKE_VIDEO_FAILED = 15;
	public static final int POST_SPHERE_SELECT_PICTURE_FAILED = 16;
	public static final int REQUEST_LOCATION_PERMISSION_DENIED = 17;
	public static final int REQUEST_CAMERA_STORAGE_DENIED = 18;
	/*
	 * Contains the GPS activation status.
	 */
	public static boolean isGpsEnabled = false;
	/**
	 * The visibility state of this Dialog Box.
	 */
	private static boolean _isShowing = false;
	/**
	 * The reference to the parent Activity
	 */
	private ImsActivityInterface _myActivity;
	/**
	 * The type of message display
	 */
	private int _box_type = -1;
	/**
	 * The message ID to display
	 */
	private int _message_id = -1;
	/**
	 * The Element ID to be updated.
	 */
	private int _elementId = -1;
	/**
	 * The array of element ID to be cleared or highlighted.
	 */
	private int[] _elementsIds;
	/**
	 * The sphere message to send on confirmation
	 */
	private Message _myMsgSphere = null;

	/**
	 * The box type picks both the button set built in showUp and the branch taken in the OK and
	 * cancel actions.
	 */
	public ImsDialogBox(ImsActivityInterface activity, int box_type,
			int message_id) {
		this._box_type = box_type;
		this._myActivity = activity;
		this._message_id = message_id;
	}

	/**
	 * Leaves the box type at -1, so showUp logs "UNKNOW", builds Yes/No buttons, and neither
	 * action switch matches; this form mainly suits showInfo.
	 */
	public ImsDialogBox(ImsActivityInterface activity, int message_id) {
		this._myActivity = activity;
		this._message_id = message_id;
	}

	/**
	 * May be called from any thread; the flag is raised immediately, before the dialog actually
	 * appears on the UI thread.
	 */
	public void showUp() {

		// Only the posting of the runnable is guarded here; exceptions thrown later inside run()
		// or a button listener are not caught by this block.
		try {
			// Show up the DialogBox.
			_isShowing = true;

			_myActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// This runs on the UI thread, so it renames the UI thread itself to
					// "DialogBox" followed by its id.
					Thread t = Thread.currentThread();
					t.setName("DialogBox" + t.getId());
					Log.i(TAG,
							"Create dialog box type : " + _resolveType());

					final AlertDialog.Builder builder = new AlertDialog.Builder(
							_myActivity);

					builder.setIcon(R.drawable.new_icone_ims_vert);
					builder.setTitle(R.string.app_name);
					builder.setMessage(_message_id);
					// With back-press dismissal disabled, a button press is the only way to close
					// the dialog, so the static flag is always reset by one of the listeners
					// below.
					builder.setCancelable(false);

					// Failure types get OK/Cancel buttons that run the matching action switch
					// cases, for example clearing the login fields on either button for
					// LOGIN_FAILED.
					if (_box_type == LOGIN_FAILED
							|| _box_type == ACCOUNT_FAILED
							|| _box_type == ACCOUNT_BIRTHDAY
							|| _box_type == POST_SPHERE_FAILED
							|| _box_type == POST_SPHERE_TAKE_PICTURE_FAILED
							|| _box_type == POST_SPHERE_TAKE_VIDEO_FAILED
							|| _box_type == POST_SPHERE_SELECT_PICTURE_FAILED) {
						builder.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										_getOkAction();
										_isShowing = false;
									}
								});

						builder.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										_getCancelAction();
										_isShowing = false;
									}
								});
					} else if (_box_type == CONFIRM_SEND_SPHERE
							|| _box_type == REQUEST_LOCATION_PERMISSION_DENIED
							|| _box_type == REQUEST_CAMERA_STORAGE_DENIED) {
						// These types also get OK/Cancel, but cancel additionally switches the map
						// activity to its scanner view.
						builder.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										_getOkAction();
										_isShowing = false;
									}
								});
						builder.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// The cast below requires the hosting activity to be a
										// ScanMapActivityImsMobile, or a ClassCastException is
										// thrown when cancel is pressed.
										_getCancelAction();
										((ScanMapActivityImsMobile) _myActivity)
												.displayView(ScanMapActivityImsMobile.ITEM_SCANNER);
										_isShowing = false;
									}
								});
					} else {
						// Every remaining type, including -1 from the two-argument constructor,
						// gets Yes/No buttons, such as GPS_SETTINGS, where Yes opens location
						// settings and No exits the process.
						builder.setPositiveButton(R.string.button_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										_getOkAction();
										_isShowing = false;
									}
								});

						builder.setNegativeButton(R.string.button_no,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										_getCancelAction();
										_isShowing = false;
									}
								});
					}

					// show() both creates and displays the dialog; the builder is not kept, so the
					// dialog cannot be dismissed from code afterwards.
					builder.show();
				}
			});

		} catch (Exception e) {
			Log.e(TAG, "showUp - Failed cause by exception :", e);
		}
	}

	/**
	 * Shows a plain informational dialog with a single OK button; it ignores the box type and
	 * never touches the showing flag, so isShowing does not report it.
	 */
	public void showInfo() {

		_myActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						_myActivity);

				builder.setIcon(R.drawable.ic_launcher_ims);
				builder.setTitle(R.string.app_name);
				builder.setMessage(_message_id);

				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Do nothing (finish)
							}
						});
				// Unlike showUp, this dialog can be dismissed with back, since its OK button has
				// no action to run.
				builder.setCancelable(true);
				builder.show();

			}
		});
	}

	/**
	 * The flag is static, so it reflects the most recent showUp of any instance, and each call is
	 * logged.
	 */
	public static boolean isShowing() {
		Log.i(TAG, "Showing state : " + _isShowing);
		return _isShowing;
	}

	public int get_elementId() {
		return _elementId;
	}

	public void set_elementId(int elementId) {
		this._elementId = elementId;
	}

	public int[] get_elementsIds() {
		return _elementsIds;
	}

	public void set_elementsIds(int[] elementsIds) {
		this._elementsIds = elementsIds;
	}

	/**
	 * Must run before a CONFIRM_SEND_SPHERE dialog's OK is pressed: the OK action logs and pushes
	 * the message stored here, and a null message throws there.
	 */
	public void prepareSpherePost(JSONObject sphereJson,
			JSONObject sphereDataJson, JSONObject spherePositionJson) {
		JSONObject data = new JSONObject();
		data.put("sphere", sphereJson);
		data.put("sphere_data", sphereDataJson);
		data.put("position", spherePositionJson);
		// The three objects are wrapped as {"sphere", "sphere_data", "position"} and serialized
		// once, so later changes to them do not reach the stored message.
		this._myMsgSphere = new Message(MessageType.TYPE_SPHERE,data.toJSONString());
	}

	public void prepareLogoutRequest() {
	}

	private String _resolveType() {
		// Returned unchanged for any code without a case, including the default -1.
		String result = "UNKNOW";
		switch (_box_type) {
		case NORMAL_MESSAGE:
			result = "NORMAL_MESSAGE";
			break;
		case POST_SPHERE_FAILED:
			result = "POST_SPHERE_FAILED";
			break;
		case POST_SPHERE_TAKE_PICTURE_FAILED:
			result = "POST_SPHERE_TAKE_PICTURE_FAILED";
			break;
		case POST_SPHERE_TAKE_VIDEO_FAILED:
			result = "POST_SPHERE_TAKE_VIDEO_FAILED";
			break;
		case POST_SPHERE_SELECT_PICTURE_FAILED:
			result = "POST_SPHERE_SELECT_PICTURE_FAILED";
			break;
		case LOGIN_FAILED:
			result = "LOGIN_FAILED";
			break;
		case ACCOUNT_FAILED:
			result = "ACCOUNT_FAILED";
			break;
		case ACCOUNT_BIRTHDAY:
			result = "ACCOUNT_BIRTHDAY";
			break;
		case GPS_SETTINGS:
			result = "GPS_SETTINGS";
			break;
		case NETWORK_SETTING:
			result = "NETWORK_SETTING";
			break;
		case DEVICE_OS_OLDER:
			result = "DEVICE_OS_OLDER";
			break;
		case CONFIRM_SEND_SPHERE:
			result = "CONFIRM_SEND_SPHERE";
			break;
		case EMAIL_BAD_FORMAT:
			result = "EMAIL_BAD_FORMAT";
			break;
		case PASSWD_BAD_FORMAT:
			result = "PASSWD_BAD_FORMAT";
			break;
		case CONFIRM_SPHERE_REMOVE:
			result = "CONFIRM_SPHERE_REMOVE";
			break;
		case COMMENT_OUT_OF_RANGE:
			result = "COMMENT_OUT_OF_RANGE";
			break;
		case REQUEST_LOCATION_PERMISSION_DENIED:
			result = "REQUEST_LOCATION_PERMISSION_DENIED";
			break;
		case REQUEST_CAMERA_STORAGE_DENIED:
			result = "REQUEST_CAMERA_STORAGE_DENIED";
			break;
		}
		return result;
	}

	/**
	 * This private method do something about OK button pressed.
	 */
	private void _getOkAction() {
		// Runs after the OK or Yes button; types without a case here do nothing beyond closing the
		// dialog.
		switch (_box_type) {
		case GPS_SETTINGS:
			Log.i("passage", "je passe ici dans gps setting");
			_myActivity.startActivity(new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			// The flag is set as soon as the settings screen is launched, whatever the user then
			// does there.
			isGpsEnabled = true;
			break;
		case NETWORK_SETTING:
			_myActivity.startActivity(new Intent(
					android.provider.Settings.ACTION_WIFI_SETTINGS));
			break;
		case ACCOUNT_FAILED:
			// Each listed id is looked up in the activity's layout; a null or empty array is
			// skipped, and ids not found yield null, which fails both instanceof checks.
			if (_elementsIds != null && _elementsIds.length > 0) {
				for (int id : _elementsIds) {
					View currentView = _myActivity.findViewById(id);
					// EditText extends TextView, so in effect any TextView is highlighted.
					if (currentView instanceof EditText
							|| currentView instanceof TextView) {

						// The password-confirm and user-name fields get the rounded bottom red
						// shape and the mail field the rounded top red shape, so the rounded
						// outlines survive; any other view just gets a flat red background colour.
						if (R.id.account_user_password_confirm == currentView
								.getId()
								|| R.id.account_user_name == currentView
										.getId()) {
							currentView
									.setBackground(_myActivity
											.getResources()
											.getDrawable(
													R.drawable.rounded_bottom_layout_rouge));
						} else if (R.id.account_user_mail == currentView
								.getId()) {
							currentView.setBackground(_myActivity
									.getResources().getDrawable(
											R.drawable.rounded_layout_top_red));
						} else {
							currentView
									.setBackgroundColor(_myActivity
											.getResources()
											.getColor(
													R.color.red_error_background));
						}
					}
				}
			}
			// The single element id defaults to -1, so this step runs only when set_elementId gave
			// a positive id.
			if (_elementId > 0) {
				View currentView = _myActivity.findViewById(_elementId);
				if (currentView instanceof EditText) {
					currentView.setBackgroundColor(_myActivity
							.getResources().getColor(
									R.color.red_error_background));
				}
			}
			break;
		case DEVICE_OS_OLDER:
			// The activity is finished before the process exits with status 1, so Yes and No both
			// close the app for this type.
			_myActivity.finish();
			System.exit(1);
			break;
		case LOGIN_FAILED:
			// Clears the text of every listed EditText and of the single element, the same as the
			// cancel branch does for this type.
			if (_elementsIds != null && _elementsIds.length > 0) {
				for (int id : _elementsIds) {
					View currentView = _myActivity.findViewById(id);
					if (currentView instanceof EditText) {
						((TextView) currentView).setText("");
					}
				}
			}
			if (_elementId > 0) {
				View currentView = _myActivity.findViewById(_elementId);
				if (currentView instanceof EditText) {
					((TextView) currentView).setText("");
				}
			}
			break;
		case CONFIRM_LOGOUT:
			/* Creation du message de logout */
			Log.i(TAG, "Create a logout request");
			// The unsubscribe runs on its own thread, then the logout message is pushed: the
			// subscriptions are read while the session is still open.
			final Message msgLogout = new Message(
					MessageType.TYPE_QUIT, JsonTools.makeLogout(ImsSession
							.get_instance(_myActivity).getLongParameter(
									ImsSession.USER_KEY)));

			/*
			 * Desabonnement des utilisateurs dans un thread separe
			 */
			new Thread(new Runnable() {
				@Override
				public void run() {
					ImsToolKit.unSubToUsers(_myActivity,
							_myActivity.getNetworkService());
					/*
					 * Nous envoyons la demande de logout
					 */
					_myActivity.getNetworkService().pushToImsServer(msgLogout);
				}
			}).start();

			// Affichage de l'ecran de logout
			Intent _myLogout = new Intent(_myActivity,
					LogoutActivityImsMobile.class);
			// CLEAR_TOP with SINGLE_TOP removes activities above an existing logout screen and
			// reuses it rather than stacking a new one.
			_myLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			_myLogout.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The current activity is finished right after, while the unsubscribe and logout push
			// may still be running on the background thread.
			_myActivity.startActivity(_myLogout);
			Log.i(TAG, "Switch the logout screen");
			// Fin de l'activité
			_myActivity.finish();
			break;
		case CONFIRM_SEND_SPHERE:
			// Requires prepareSpherePost to have been called first, since get_data is read from
			// the stored message.
			Log.i("monsieur", _myMsgSphere.get_data());
			_myActivity.getNetworkService().pushToImsServer(_myMsgSphere);
			// The view named by set_elementId must exist in the layout, since findViewById's
			// result is used without a null check once the message is pushed.
			_myActivity.findViewById(_elementId).setVisibility(View.INVISIBLE);
			break;
		case CONFIRM_SPHERE_REMOVE:
			// The sphere to delete is not held by this object; it is read from the session, so the
			// caller must store it under REMOVE_SPHERE_KEY before showing this dialog.
			long remove_key = ImsSession.get_instance(_myActivity)
					.getLongParameter(ImsSession.REMOVE_SPHERE_KEY);
			Message msgDelete = new Message(MessageType.TYPE_REMOVE_SPHERE,
					JsonTools.makeDeleteSphere(remove_key));
			_myActivity.getNetworkService().pushToImsServer(msgDelete);
			break;
		case EMAIL_BAD_FORMAT:
			if (_elementId > 0) {
				View currentView = _myActivity.findViewById(_elementId);
				if (currentView instanceof EditText) {
					((TextView) currentView).setText("");
				}
			}
			break;
		case PASSWD_BAD_FORMAT:
			if (_elementId > 0) {
				View currentView = _myActivity.findViewById(_elementId);
				if (currentView instanceof EditText) {
					((TextView) currentView).setText("");
				}
			}
			break;
		case REQUEST_LOCATION_PERMISSION_DENIED:
			// Exits with status 2 without finishing the activity first; cancel for this type
			// instead returns the map to its scanner view.
			System.exit(2);
			break;
		}
	}

	/**
	 * Do something about cancel.
	 */
	private void _getCancelAction() {
		// GPS_SETTINGS, NETWORK_SETTING and DEVICE_OS_OLDER all end the process with status 1 on
		// cancel. Refusing those settings therefore closes the app.
		switch (_box_type) {
		// Applies the same red highlighting as the OK branch to the listed views, but leaves the
		// single element id untouched.
		case ACCOUNT_FAILED:
			if (_elementsIds != null && _elementsIds.length > 0) {
				for (int id : _elementsIds) {
					View currentView = _myActivity.findViewById(id);
					if (currentView instanceof TextView) {
						if (R.id.account_user_password_confirm == currentView
								.getId()
								|| R.id.account_user_name == currentView
										.getId()) {
							currentView
									.setBackground(_myActivity
											.getResources()
											.getDrawable(
													R.drawable.rounded_bottom_layout_rouge));
						} else if (R.id.account_user_mail == currentView
								.getId()) {
							currentView.setBackground(_myActivity
									.getResources().getDrawable(
											R.drawable.rounded_layout_top_red));
						} else {
							currentView
									.setBackgroundColor(_myActivity
											.getResources()
											.getColor(
													R.color.red_error_background));
						}
					}
				}
			}
			break;
		case DEVICE_OS_OLDER:
			_myActivity.finish();
			System.exit(1);
			break;
		case NETWORK_SETTING:
			_myActivity.finish();
			System.exit(1);
			break;
		case GPS_SETTINGS:
			_myActivity.finish();
			System.exit(1);
			break;
		// Identical to the OK branch, so the login fields are emptied whichever button is pressed.
		case LOGIN_FAILED:
			if (_elementsIds != null && _elementsIds.length > 0) {
				for (int id : _elementsIds) {
					View currentView = _myActivity.findViewById(id);
					if (currentView instanceof EditText) {
						((TextView) currentView).setText("");
					}
				}
			}
			if (_elementId > 0) {
				View currentView = _myActivity.findViewById(_elementId);
				if (currentView instanceof EditText) {
					((TextView) currentView).setText("");
				}
			}
			break;
		// Requires the hosting activity to be a ScanMapActivityImsMobile; resetting its logout
		// flag lets the user ask to log out again later.
		case CONFIRM_LOGOUT:
			((ScanMapActivityImsMobile) _myActivity).set_isLogout(false);
			break;
		case EMAIL_BAD_FORMAT:
			if (_elementId > 0) {
				View currentView = _myActivity.findViewById(_elementId);
				if (currentView instanceof EditText) {
					((TextView) currentView).setText("");
				}
			}
			break;
		case PASSWD_BAD_FORMAT:
			if (_elementId > 0) {
				View currentView = _myActivity.findViewById(_elementId);
				if (currentView instanceof EditText) {
					((TextView) currentView).setText("");
				}
			}
			break;
		}
	}

	/**
	 * Adds a "media" entry {"key": key_value, "mime": "image/jpeg"} into the caller's
	 * sphereDataJson object itself, so the caller sees that change, then stores the message just
	 * as the three-argument overload does.
	 */
	public void prepareSpherePost(JSONObject sphereJson,
			JSONObject sphereDataJson, JSONObject spherePositionJson,
			String key_value) {
		JSONObject media = new JSONObject();
		media.put("key", key_value);
		media.put("mime", "image/jpeg");
		sphereDataJson.put("media", media);

		JSONObject data = new JSONObject();
		data.put("sphere", sphereJson);
		data.put("sphere_data", sphereDataJson);
		data.put("position", spherePositionJson);
		this._myMsgSphere = new Message(MessageType.TYPE_SPHERE,data.toJSONString());		
	}
}
