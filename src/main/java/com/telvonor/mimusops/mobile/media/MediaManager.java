package com.telvonor.mimusops.mobile.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.utils.ImsDialogBox;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Cette classe centralise la gestion des medias.
 * 
 */
public class MediaManager extends Fragment {

	private static final String TAG = ImsToolKit
			.getTagClass(MediaManager.class);
	private ImsActivity _myActivity;

	// Fichier de sortie du media et boite de dialogue d'erreur
	private Uri _myFileUri;
	private ImsDialogBox _myBox;

	// Type de media a enregistrer
	private static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_VIDEO = 2;

	// Action result code
	public static int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 1;
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;

	/**
	 * Constructeur
	 * 
	 * @param activity
	 */
	public MediaManager(ImsActivity activity) {
		_myActivity = activity;
		Log.i(TAG, "Create a new instance");
	}

	/**
	 * Permet d'afficher le menu de selection de picture
	 */
	public void showPictureChooser() {

		Log.i(TAG, "Show the gallery picture from device");

		// ACTION_PICK on the external images content URI lets the user choose an existing picture.
		// The result is a content URI, which getSelectedPictureUrl turns into a file path.
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The activity starts this, not the fragment, so the result is delivered to the activity
		// rather than to this fragment.
		_myActivity.startActivityForResult(i, SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Check if this device has a camera
	 */
	public boolean checkCameraHardware() {

		boolean hasCamera;

		if (_myActivity.getApplicationContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Log.i(TAG, "Found camera on the device");
			hasCamera = true;
		} else {
			Log.i(TAG, "No camera found on the device");
			hasCamera = false;
		}

		return hasCamera;
	}

	/**
	 * Get an instance of the Camera object.
	 **/
	public Camera getCameraInstance() {
		Camera c = null;
		try {
			// Throws when the camera is in use or absent. The exception is turned into a toast and
			// a null return, so callers must check for null.
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
			ImsToolKit.showToastLong(_myActivity.getApplicationContext(),
					_myActivity.getString(R.string.post_build_sphere_camera_missing));
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * Launch camera application for recording video
	 */
	public void showCameraRecorder() {

		Intent myIntentCameraRecorder = new Intent(
				MediaStore.ACTION_VIDEO_CAPTURE);

		/* Limite la video a 10s */
		myIntentCameraRecorder.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		// EXTRA_VIDEO_QUALITY 1 asks for high quality (0 is low), and EXTRA_DURATION_LIMIT is in
		// seconds.
		myIntentCameraRecorder.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);

		// The target URI is kept so a cancelled result can delete the prepared file. Each launch
		// replaces it, so only the most recent capture's file can be removed.
		_myFileUri = _getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
		myIntentCameraRecorder.putExtra(MediaStore.EXTRA_OUTPUT, _myFileUri);

		_myActivity.startActivityForResult(myIntentCameraRecorder,
				CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);

	}

	/**
	 * Launch camera application for taking a picture
	 */
	public void showPictureTaker() {

		Intent myIntentPictureTaker = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		_myFileUri = _getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		myIntentPictureTaker.putExtra(MediaStore.EXTRA_OUTPUT, _myFileUri);

		_myActivity.startActivityForResult(myIntentPictureTaker,
				CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

	}

	/**
	 * Get path of the selected picture from gallery
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return
	 */
	public String getSelectedPictureUrl(int requestCode, int resultCode,
			Intent data) {

		// "none" is returned whenever the request code, result code or data does not match.
		String picturePath = "none";

		if (requestCode == SELECT_IMAGE_ACTIVITY_REQUEST_CODE
				&& resultCode == Activity.RESULT_OK && null != data) {

			Uri selectedImage = data.getData();
			// The DATA column holds the file path of the image on the device.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = _myActivity.getContentResolver().query(
					selectedImage, filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			picturePath = cursor.getString(columnIndex);
			cursor.close();

		}

		Log.i(TAG, "Get picture choosen path : " + picturePath);

		return picturePath;
	}

	/**
	 * Get path of the picture taken by camera application
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return
	 */
	public String getPictureTakenUrl(int requestCode, int resultCode,
			Intent data) {

		String picturePath = "none";

		// Results with any other request code return "none" and neither delete anything nor show a
		// dialog.
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {

			if (resultCode == Activity.RESULT_OK) {
				// This returns the data URI as a string, not a file path as getSelectedPictureUrl
				// does. A camera that wrote to the prepared output file may return no data; that
				// file's URI is returned then.
				if (data != null && data.getData() != null) {
					picturePath = data.getDataString();
				} else if (_myFileUri != null) {
					picturePath = _myFileUri.toString();
				}

			} else if (resultCode == Activity.RESULT_CANCELED) {

				// Remove the output file prepared for the camera
				File trash = new File(_myFileUri != null ? _myFileUri.getPath() : picturePath);
				// With no prepared URI the path "none" is used. delete() just returns false when
				// no such file exists, and that result is ignored.
				trash.delete();

				Log.i(TAG, "Remove the picture by canceled");

			} else {

				Log.i(TAG, "Failed to take a picture");

				_myBox = new ImsDialogBox(_myActivity,
						ImsDialogBox.POST_SPHERE_TAKE_PICTURE_FAILED,
						R.string.post_build_sphere_take_picture_failed);
				_myBox.showUp();
			}

		}

		Log.i(TAG, "Get picture taken path : " + picturePath);

		return picturePath;
	}

	/**
	 * Get path of the video recorded by camera application
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return
	 */
	public String getVideoTakenUrl(int requestCode, int resultCode, Intent data) {

		String picturePath = "none";

		// The request code is not checked here, so only video capture results may be routed to
		// this method.
		if (resultCode == Activity.RESULT_OK) {

			// As for a picture, a recorder may return no data for the prepared output file.
			if (data != null && data.getData() != null) {
				picturePath = data.getDataString();
			} else if (_myFileUri != null) {
				picturePath = _myFileUri.toString();
			}

		} else if (resultCode == Activity.RESULT_CANCELED) {

			// Remove the output file prepared for the recorder
			File trash = new File(_myFileUri != null ? _myFileUri.getPath() : picturePath);
			trash.delete();

			Log.i(TAG, "Remove the video by canceled");

		} else {

			_myBox = new ImsDialogBox(_myActivity,
					ImsDialogBox.POST_SPHERE_TAKE_VIDEO_FAILED,
					R.string.post_build_sphere_take_video_failed);
			_myBox.showUp();

		}

		Log.i(TAG, "Get picture taken path : " + picturePath);

		return picturePath;
	}

	/** Create a file Uri for saving an image or video, or null when no file can be made */
	private Uri _getOutputMediaFileUri(int type) {
		File mediaFile = _getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	/** Create a File for saving an image or video */
	@SuppressLint("SimpleDateFormat")
	private File _getOutputMediaFile(int type) {

		// Uses public Pictures/<app_name> when external storage is mounted, and otherwise
		// <app_name> under the app's private files directory.
		File mediaStorageDir = null;

		// Check the SD card is available
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			// Storage on SD
			mediaStorageDir = new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					_myActivity.getString(R.string.app_name));

			Log.i(TAG, "Use SD card for storage picture");
		} else {

			// Storage on internal
			mediaStorageDir = new File(_myActivity.getApplicationContext()
					.getFilesDir(), _myActivity.getString(R.string.app_name));

			Log.i(TAG, "Use the internal for storage picture");

		}

		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// Returns null when the directory cannot be created.
			if (!mediaStorageDir.mkdirs()) {

				Log.e(TAG, "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile = null;
		// The timestamp has one-second resolution, so two captures started in the same second get
		// the same name. Type 1 gives IMG_<stamp>.jpg, type 2 gives VID_<stamp>.mp4, and any other
		// type returns null.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}

		return mediaFile;
	}

}
