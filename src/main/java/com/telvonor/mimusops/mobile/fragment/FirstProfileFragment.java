/*
 * Drives the profile-creation page of the login pager, where the user sets an avatar and a banner
 * photo, a description and public or private visibility, then finishes to open the scan map
 * screen. A tap on either image, once camera and storage permissions are both granted, opens the
 * ImsToolKit photo dialog and records the key of any file it creates. onActivityResult takes the
 * returned gallery URI or that stored file and asks through _showCrop whether to crop: "Non" runs
 * an upload prepared in onActivityResult on a worker thread, while "Oui" starts a square crop into
 * _file, which onResume decodes, scales, rotates, shows and uploads. Each upload sends a
 * TYPE_MEDIA message, reads media_key from the reply and pushes a profile update that links the
 * key to "avatar" or "banniere". The static AVATAR_EDITING flag and the static avatarKey and
 * bannerKey carry the target and the file between these callbacks, so a tap must set them before
 * the results arrive.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.LoginActivityImsMobile;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.exceptions.CrashAppException;
import com.telvonor.mimusops.mobile.exceptions.FunctionalException;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.service.HttpService;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.FileUtils;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.ServiceProvider;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * Class used to manage first profile create view for creating profile
 */

public class FirstProfileFragment extends Fragment implements MessageEventListener{
	/**
	 * Log tag for the Log.i calls in this class, obtained from ImsToolKit.getTagClass for
	 * LoginActivityImsMobile.
	 */
	private static final String TAG =ImsToolKit.getTagClass(LoginActivityImsMobile.class);

	

	private EditText _description_create_profile;
	/**
	 * Public and static, and overwritten by every onCreateView, so code outside this instance
	 * reaches the image view that was inflated last; setImage, the upload runnables and onResume
	 * all write bitmaps into it.
	 */
	public static ImageView _avatarProfile;

	public static ImageView _banniereProfil;
	private RadioButton _profilePublic;
	private RadioButton _profilePrive;
	/**
	 * Assigned in onCreateView, so it holds whichever instance created its view last.
	 */
	public static Fragment mCurrentFragment;
	LoginActivityImsMobile _myactivity;
	private Button mTerminateButton;
	/**
	 * Set to true at the end of the finish-button handler.
	 */
	private boolean _isValidLogin = false;
	private MessageType []_myMessageTypeTable ;	
	private TextView _labelBanniere;
	/**
	 * Request codes passed to showDialogPhotov4 and matched by the switch in onActivityResult,
	 * alongside REQUEST_CODE_CROP, which is 2.
	 */
	public static final int REQUEST_CODE_BANNIERE=0;
	public static final int REQUEST_CODE_AVATAR=1;
	/**
	 * Set by a banner tap once both permissions are granted; it is cleared after a cancel, after a
	 * "Non" upload of a stored file, and after a crop upload in onResume.
	 */
	public static String bannerKey; //cle de la hashmap des photos de bannieres
	public static String avatarKey; // cle de la hashmap des photos d'avatars
	
	/**
	 * Set by the avatar tap and by case REQUEST_CODE_AVATAR, cleared by the banner tap and by case
	 * REQUEST_CODE_BANNIERE; the crop case and onResume read it to pick the target view and the
	 * message id.
	 */
	public static boolean AVATAR_EDITING=false; // mode edition de l'avatar
    private TextView _publicLabel;
    private TextView _privateLabel;
    private static final int REQUEST_CODE_CROP=2;
    public static boolean allowedStorage=false;
    public static boolean allowedCamera=false;

    /**
     * Filled by the thread started at the end of onCreateView, so it is null until that binding
     * returns.
     */
    private HttpService hs;
    /**
     * Results of checkSelfPermission, refreshed on each image tap and compared in that tap's
     * permission checks.
     */
    private int checkCameraPermission;
    private int checkStockagePermission;



	public FirstProfileFragment() {
		// Built once per instance: TYPE_HELLO and TYPE_CHECK.
		_myMessageTypeTable = new MessageType[]{MessageType.TYPE_HELLO,MessageType.TYPE_CHECK};


	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The cast requires the host to be a LoginActivityImsMobile; any other activity makes it
		// throw ClassCastException.
		_myactivity = (LoginActivityImsMobile) getActivity();
		mCurrentFragment = this;
		// The default handler is process-wide, so uncaught exceptions on any thread without its
		// own handler go to a CrashAppException built with this activity; each new view replaces
		// the previous handler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashAppException(_myactivity));

		final ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.pager_profile_view, container, false);

		mTerminateButton = (Button) rootView.findViewById(R.id.account_create_button);

        _description_create_profile = (EditText) rootView.findViewById(R.id.description_create_profil);

		_profilePublic = (RadioButton) rootView.findViewById(R.id.profile_public_create_view);
		_profilePrive = (RadioButton) rootView.findViewById(R.id.profile_private_create_view);

        _publicLabel=(TextView) rootView.findViewById(R.id.public_label_create_view);
        _privateLabel=(TextView) rootView.findViewById(R.id.private_label_create_view);

        _avatarProfile = (ImageView) rootView.findViewById(R.id.avatar_create_profil);

		_banniereProfil = (ImageView) rootView.findViewById(R.id.banniere_create_profil);

		// The text labels beside the radio buttons act as part of them: tapping a label checks its
		// button.
		_publicLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _profilePublic.setChecked(true);
            }
        });
        _privateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _profilePrive.setChecked(true);
            }
        });

		_avatarProfile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        //si le fragment affiché est en position pour comptoir photo
                        if( LoginActivityImsMobile.mPager.getCurrentItem() == 2) {
                            // The flag is set before any permission check, so it already names the
                            // avatar even when this tap only ends in a permission request.
                            AVATAR_EDITING = true;

							// -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED. These values
							// are read at each tap, so a grant given since is seen.
							checkCameraPermission = ContextCompat.checkSelfPermission(_myactivity,
									Manifest.permission.CAMERA);
							checkStockagePermission = ContextCompat.checkSelfPermission(_myactivity,
									Manifest.permission.WRITE_EXTERNAL_STORAGE);
							// The checks cover all four combinations. If storage is denied and
							// camera is granted, only storage is asked; if storage is granted and
							// camera denied, only camera is asked; if both are granted, the photo
							// dialog opens. A tap that ends in a request never opens the dialog,
							// so the user must tap again after granting.
							if(checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_GRANTED){
								ActivityCompat.requestPermissions(_myactivity,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, LoginActivityImsMobile.REQUEST_FIRST_PROFILE);
								Log.i("permission","ask for stockage");
							}else{
								if(checkStockagePermission == PackageManager.PERMISSION_GRANTED && checkCameraPermission == PackageManager.PERMISSION_DENIED){
									ActivityCompat.requestPermissions(_myactivity,
											new String[] {Manifest.permission.CAMERA}, LoginActivityImsMobile.REQUEST_FIRST_PROFILE);
									Log.i("permission","ask for camera");
								}else{
									if(checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_DENIED){
										// When both permissions are denied, both are asked in
										// one request.
										ActivityCompat.requestPermissions(_myactivity,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, LoginActivityImsMobile.REQUEST_FIRST_PROFILE);
										Log.i("permission","ask for both");
									}
									else{
										// The key names an entry of ImsToolKit.files that
										// onActivityResult uses when the result carries no URI and
										// deletes when the result is a cancel.
										avatarKey= ImsToolKit.showDialogPhotov4(FirstProfileFragment.this, _myactivity, REQUEST_CODE_AVATAR);
										Log.i("permission","all ok");
									}
								}

							}

                        }
					}
				});


		_banniereProfil.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        //si le fragment affiché est en position pour comptoir photo
						if( LoginActivityImsMobile.mPager.getCurrentItem() == 2){
							// The banner tap runs the same permission checks as the avatar tap,
							// but clears the flag and stores its key in bannerKey.
							AVATAR_EDITING =false;
							checkCameraPermission = ContextCompat.checkSelfPermission(_myactivity,
									Manifest.permission.CAMERA);
							checkStockagePermission = ContextCompat.checkSelfPermission(_myactivity,
									Manifest.permission.WRITE_EXTERNAL_STORAGE);

							if(checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_GRANTED){
								ActivityCompat.requestPermissions(_myactivity,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, LoginActivityImsMobile.REQUEST_FIRST_PROFILE);
								Log.i("permission","ask for stockage");
							}else{
								if(checkStockagePermission == PackageManager.PERMISSION_GRANTED && checkCameraPermission == PackageManager.PERMISSION_DENIED){
									ActivityCompat.requestPermissions(_myactivity,
											new String[] {Manifest.permission.CAMERA}, LoginActivityImsMobile.REQUEST_FIRST_PROFILE);
									Log.i("permission","ask for camera");
								}else{
									if(checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_DENIED){
										ActivityCompat.requestPermissions(_myactivity,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, LoginActivityImsMobile.REQUEST_FIRST_PROFILE);
										Log.i("permission","ask for both");
									}
									else{
										bannerKey= ImsToolKit.showDialogPhotov4(FirstProfileFragment.this, _myactivity, REQUEST_CODE_BANNIERE);
										Log.i("permission","all ok");
									}
								}

							}



						}
					}
				});

		mTerminateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// hs may not yet be filled in by the thread started at the end of
						// onCreateView, so the activity's service is used. The description and
						// the visibility are sent as two separate profile updates.
						_myactivity.getNetworkService().pushToImsServer(
								new Message(MessageType.TYPE_UPDATE_PROFILE,
												JsonTools
														.makeJsonDescriptionUpdate(_description_create_profile
																.getText()
																.toString())));

				/*
				 * Click action defined on the button
				 */
						if( _profilePrive.isChecked()){

							// Only the private button is read: true is sent when it is checked,
							// and false in every other state, including when neither button is
							// checked.
							_myactivity.getNetworkService().pushToImsServer(
									new Message(MessageType.TYPE_UPDATE_PROFILE,
											JsonTools.makeJsonVisibilityUser(true)));

						}else{

							_myactivity.getNetworkService().pushToImsServer(
									new Message(MessageType.TYPE_UPDATE_PROFILE,
											JsonTools.makeJsonVisibilityUser(false)));

						}

						// then switch to the scan service (map activity)
						Intent _myScan = new Intent(_myactivity,ScanMapActivityImsMobile.class);
						// With CLEAR_TOP and SINGLE_TOP, an existing scan map activity in the task
						// has the activities above it finished and receives this intent instead of
						// being created again.
						_myScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						_myScan.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

						// forward the shared content, if any
						if(_myactivity.getIntent().getBooleanExtra("share", false)) {
                            Log.i(TAG,"OHHHHHH YEHAHHHHHHHHHHHHHHHHHHHHHHH");
							_myScan.setAction(Intent.ACTION_SEND);
							_myScan.setType(_myactivity.getIntent().getStringExtra("type"));
							_myScan.putExtra(Intent.EXTRA_STREAM, (Parcelable) _myactivity.getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
						}
						startActivity(_myScan);
						// The pager goes back to its first page after the new activity has been
						// started.
						LoginActivityImsMobile.mPager.setCurrentItem(0);
						Log.i(TAG, "Switch the scan map screen");
						_isValidLogin = true;
					}

				});

		// The binding runs off the main thread so that onCreateView can return the view without
		// waiting for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				hs = ServiceProvider.bindAndGetService(HttpService.class, _myactivity);
			}
		}).start();

		return rootView;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
			Log.i("passage","ok");

        // On cancel, the photo file named by the key is deleted and the key cleared, but only when
        // the map holds a file for that key; otherwise the key is left as it was.
        if(resultCode == Activity.RESULT_CANCELED) {
            //  si l'utilisateur a décidé de ne pas prendre de photo alors on supprime la photo
            if (avatarKey != null &&requestCode == REQUEST_CODE_AVATAR ) {
                if (ImsToolKit.files.get(avatarKey) != null) {
                    ImsToolKit.files.get(avatarKey).delete();
                    avatarKey = null;
                }
            }
            if (bannerKey != null &&requestCode == REQUEST_CODE_BANNIERE) {
                if (ImsToolKit.files.get(bannerKey) != null) {
                    ImsToolKit.files.get(bannerKey).delete();
                    bannerKey = null;
                }
            }

        }
        else {
            final ImageView view;
            final int maxHeigth;
            final int maxWidth;
            final MessageType messageType=MessageType.TYPE_UPDATE_PROFILE;
            final int compression;
            final String message_id;
            final Resources res=getResources();
            Uri photoUri=null;
            // Cases 0 and 1 set up the target and call _showCrop; case 2 saves the returned bitmap
            // to a file; any other code falls to default, leaves photoUri null and takes the
            // branch that uploads nothing.
            switch (requestCode) {
                case REQUEST_CODE_BANNIERE: {
                    AVATAR_EDITING = false;
                    view = _banniereProfil;
                    maxHeigth = res.getInteger(R.integer.max_heigth_banniere);
                    maxWidth = res.getInteger(R.integer.max_width_banniere);
                    message_id = "banniere";
                    compression = getResources()
                            .getInteger(R.integer.compression_default);
                    // isNotGallery becomes true only when the photo comes from the stored file
                    // instead of a URI in the result, and it decides whether "Non" deletes that
                    // file after the upload.
                    boolean isNotGallery=false;
                    if (data != null && data.getData() != null) {
                        photoUri = data.getData();
                    } else {
                        if (bannerKey != null) {
                            photoUri = Uri.fromFile(ImsToolKit.files.get(bannerKey));
                            isNotGallery= true;
                        }
                    }
                    // _showCrop only shows the dialog and returns at once; onActivityResult then
                    // goes on to build the upload runnable.
                    _showCrop(photoUri,requestCode,isNotGallery);
                    break;
                }

                case REQUEST_CODE_AVATAR: {
                    AVATAR_EDITING = true;
                    view = _avatarProfile;
                    maxHeigth = res.getInteger(R.integer.max_heigth_avatar);
                    maxWidth = res.getInteger(R.integer.max_width_avatar);
                    message_id = "avatar";
                    compression = getResources()
                            .getInteger(R.integer.compression_avatar);
                    boolean isNotGallery=false;
                    if (data != null && data.getData() != null) {
                        photoUri = data.getData();
                    } else {
                        if (avatarKey != null) {
                            photoUri = Uri.fromFile(ImsToolKit.files.get(avatarKey));
                            isNotGallery=true;
                        }
                    }
                    _showCrop(photoUri,requestCode,isNotGallery);
                    break;
                }
                // This case requires a result Intent whose extras hold the bitmap under "data". It
                // writes that bitmap as a JPEG of quality 85 to a file in external storage named
                // from the current second, so two results within the same second share a file
                // name.
                case REQUEST_CODE_CROP: {
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                            .format(new Date());
                    String imageFileName = "JPEG_" + timeStamp + "_";

                    final File file = new File(Environment
                            .getExternalStorageDirectory().toString(),imageFileName);
                    Bitmap thePic = data.getExtras().getParcelable("data");
					boolean isNotGallery=false;
                    if (AVATAR_EDITING) {
                        view = _avatarProfile;
                        maxHeigth = res.getInteger(R.integer.max_heigth_avatar);

                        maxWidth = res.getInteger(R.integer.max_width_avatar);
                        message_id = "avatar";

					 // Only the avatar is shown at once from the returned bitmap; both targets are
					 // shown again later by setImage from the upload payload.
					 _avatarProfile.setImageBitmap(thePic);
					try {
						// Any exception while writing or registering the file is caught and
						// ignored, and the steps after it still run.
						FileOutputStream out = new FileOutputStream(file);
						thePic.compress(Bitmap.CompressFormat.JPEG, 85, out);
						// Making a media name !!
						MediaStore.Images.Media.insertImage(_myactivity.getContentResolver(), file
								.getAbsolutePath(), file.getName(), file.getName());
						out.flush();
						out.close();
					} catch (Exception e) {

					}

						// If the result has a URI, photoUri becomes the bare file path without a
						// scheme; otherwise it becomes a file URI, but only when avatarKey is set.
						// With neither, photoUri stays null and nothing is uploaded.
						if (data != null && data.getData() != null) {
							photoUri = Uri.parse(file.getPath());

						} else{
							if (avatarKey != null) {
								photoUri = Uri.fromFile(file);
								isNotGallery=true;
							}
						}

                    } else {
                        view = _banniereProfil;
                        maxHeigth = res.getInteger(R.integer.max_heigth_banniere);
                        maxWidth = res.getInteger(R.integer.max_width_banniere);
                        message_id = "banniere";
					try {
						FileOutputStream out = new FileOutputStream(file);
						thePic.compress(Bitmap.CompressFormat.JPEG, 85, out);
						// Making a media name !!
						MediaStore.Images.Media.insertImage(_myactivity.getContentResolver(), file
								.getAbsolutePath(), file.getName(), file.getName());
						out.flush();
						out.close();
					} catch (Exception e) {

					}

                        // Same choice as for the avatar: a bare path when the result has a URI, a
                        // file URI when bannerKey is set, and null otherwise.
                        if (data != null && data.getData() != null) {
                            photoUri = Uri.parse(file.getPath());

                        } else {
                            if (bannerKey != null) {
                                photoUri = Uri.fromFile(file);
									isNotGallery=true;
                            }
                        }
                    }

                    // In this branch requestCode is always 2, so neither of the two deletions
                    // below runs.
                    compression = _myactivity.getResources()
                            .getInteger(R.integer.compression_default);

					// suppression du fichier généré par le crop
					if(bannerKey != null && requestCode == REQUEST_CODE_BANNIERE && isNotGallery) {
						new File(photoUri.getPath()).delete();
							bannerKey = null;
					}
						if(avatarKey != null && requestCode == REQUEST_CODE_AVATAR && isNotGallery){
							new File(photoUri.getPath()).delete();
							avatarKey = null;
						}

                    break;
                }
            // Unknown request codes get zero sizes, a null view and an empty id; photoUri stays
            // null, so these values are never used for an upload.
            default:
                maxHeigth = 0;
                maxWidth = 0;
                view=null;

                message_id = "";
                compression = getResources()
                        .getInteger(R.integer.compression_default);

                break;
            }
                // photoUri stays set after _showCrop in cases 0 and 1. The uncropped image is
                // then uploaded only if the user answers "Non" in the crop dialog.
                if (photoUri != null) {

				// The URI is copied into a final local so the inner runnable can capture it.
				final Uri uri1 = photoUri;

				final Runnable r = new Runnable() {

					@Override
					public void run() {
						// The runnable gets its own thread, named from its id, whether it is
						// started by the delayed post below or by the "Non" button.
						Thread t = Thread.currentThread();
						t.setName("LoginActivity_" + t.getId()
								+ "_mediaupload");
						
						// The path stays empty when the lookup throws, including an Error, and
						// getBitmapRotation then receives that empty path.
						String pathForExif="";
						try {
							pathForExif=FileUtils.getPath(_myactivity, uri1);
						} catch (Error|Exception e) {
							
						}
						
						final Message message = new Message(MessageType.TYPE_MEDIA, uri1.toString());
						try {

							Log.i("passage","je passe ici");
							
							// The payload is the image rescaled to the maximum width and height
							// and compressed at the quality chosen for this request; for example,
							// in case 1 these are the avatar limits and compression_avatar.
							message.set_payload(ImsToolKit.getByteOfResource(uri1
									.toString(), _myactivity, maxWidth, maxHeigth, compression,ImsToolKit.getBitmapRotation(pathForExif)));
							
							
							message.set_data(uri1.toString() + ".jpg");
						} catch (OutOfMemoryError e) {

							// After an out-of-memory error, a toast is shown and the upload stops.
							// If the string resource is missing, the trace is printed and
							// execution falls through to the payload check.
							Runtime.getRuntime().gc();

							try {
								ImsToolKit.showToastLong(_myactivity,
										_myactivity.getResources().getString(
												R.string.unexpected_error));
								return;
							} catch (Resources.NotFoundException e1) {
								e1.printStackTrace();
							}

						} catch (IOException e) {
							e.printStackTrace();
						}
						// An image that cannot be read leaves no payload, and nothing is sent.
						if (message.get_payload() == null) {
							return;
						}

						// The payload is decoded back into a bitmap and handed to setImage, which
						// posts it to the main thread, so the view shows exactly the bytes that
						// are sent.
						setImage(BitmapFactory.decodeByteArray(
								message.get_payload().toByteArray(), 0,
								message.get_payload().toByteArray().length),
								view);

						// sendToImsServer returns the server reply on this worker thread, and
						// media_key is read from the reply's data.
						Message messageR = _myactivity.getNetworkService()
								.sendToImsServer(message);

						// update the media key received from the server to
						// update the comptoir view

						String key_value = JsonTools.getStringValue(
								messageR.get_data(), "media_key");

						// The update links the new media key to "avatar" or "banniere" through
						// message_id, which was fixed by the request case.
						_myactivity.getNetworkService().pushToImsServer(
								new Message(messageType,
										JsonTools.makeJsonMediaForkey(message_id,
												key_value)));

						// The crop output in _file is deleted once its bytes have been sent; the
						// field itself keeps the File.
						if(_file != null){
							_file.delete();
						}



					}
				};

				// A picked photo is uploaded only if the crop dialog is answered "Non"; after
				// "Oui" onResume uploads the crop instead.
				if (requestCode != REQUEST_CODE_CROP) {
					mPickedUpload = r;
					return;
				}
				// The handler runs on the main looper and starts the upload on a new thread 250 ms
				// later, so the network call never runs on the main thread.
				final Handler h = new Handler(_myactivity.getMainLooper());
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						Thread t =Thread.currentThread();
						t.setName("LoginActivity_"+t.getId()+"_media_upload2");
						new Thread(r).start();
					}
				}, 250);
			} else {

			// With no photo URI, the runnable posted here has an empty body, so nothing is
			// uploaded or shown.
			final Runnable r = new Runnable() {

			@Override
			public void run() {
			}
			};
			final Handler h = new Handler(_myactivity.getMainLooper());
			h.postDelayed(new Runnable() {
			@Override
			public void run() {
			Thread t =Thread.currentThread();
			t.setName("LoginActivity_"+t.getId()+"_media_upload2");
			new Thread(r).start();
			}
			}, 250);
			}

		}
	
	}
	
	
	/**
	 * Can be called from any thread: the bitmap is always applied on the main looper, and a null
	 * bitmap is passed on to the view unchanged.
	 */
	public void setImage(final Bitmap bm,final ImageView view) {
		// set Image of the bubble image !!

		Handler uiHandler = new Handler(Looper.getMainLooper()) {
		};

		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				
				Thread t =Thread.currentThread();
				t.setName("LoginActivity_"+t.getId()+"_setImage");
				view.setImageBitmap(bm);

			}
		});
	}

	/**
	 * show a dialog asking if the user want ot crop the image
	 * @param photoUri
	 * @param requestCodeTemp
	 */

	private void _showCrop(final Uri photoUri,final int requestCodeTemp,final boolean isNotGallery ) {
		// The dialog needs _myactivity, so it must be called after onCreateView has set it.
		AlertDialog.Builder ad = new AlertDialog.Builder(_myactivity);

		ad.setTitle("Modifier l'image");
		ad.setMessage("Voulez vous modifier l'image?");
		// "Oui" crops the photo; the result is then uploaded by onResume, and the upload prepared
		// for the uncropped photo is not run.
		ad.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				 _doCrop(photoUri);
			}
		});

		ad.setNegativeButton("Non", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The photo is uploaded as it is, and its file is deleted only once the upload
				// has read it.
				final Runnable upload = mPickedUpload;
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (photoUri != null) {
							upload.run();
						}

						// Then we clean the key of the file
						if(bannerKey != null && requestCodeTemp == REQUEST_CODE_BANNIERE && isNotGallery) {
							new File(photoUri.getPath()).delete();
							bannerKey = null;
						}
						if(avatarKey != null && requestCodeTemp == REQUEST_CODE_AVATAR && isNotGallery){
							new File(photoUri.getPath()).delete();
							avatarKey = null;
						}
					}
				}).start();


			}
		});
        ad.show();
    }
    /**
     * Output file of the last crop, set by _doCrop; onResume reads it, and both the picked-photo
     * upload and onDestroy delete it.
     */
    private File _file;
	/**
	 * The upload of a picked photo, held back until the crop dialog is answered "Non".
	 */
	private Runnable mPickedUpload;
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Deleting here removes a crop output that was never uploaded; if it was already deleted,
		// delete simply returns false.
		if(_file != null){
			_file.delete();
		}
	}
    /**
     * The file name follows the crop-case pattern, "JPEG_" plus the time to the second plus "_",
     * in the root of external storage.
     */
    private void _doCrop(Uri photoUri) {

		// Temporary image file !!
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";


		_file= new File(Environment
				.getExternalStorageDirectory().toString(),imageFileName);

		// asSquare forces a 1:1 crop. The crop is started from the activity, and this fragment
		// picks up the result from _file in onResume.
		Crop.of(photoUri,Uri.fromFile(_file)).asSquare().start(_myactivity);

    }

	@Override
	public MessageType[] getMessageTypeToListen() {
		return null;
	}

	@Override
	public String getActivityName() {
		return null;
	}

	@Override
	public void onEvent(MessageEvent event) {

    }

	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume while _file is set. After the upload has deleted the file, opening
		// it throws FileNotFoundException, the descriptor stays null, and nothing is sent.
		if(_file != null){
			final File temp_file =new File(_file.getPath());

			new Thread(new Runnable() {
				@Override
				public void run() {



					int targetW,targetH;
					ImageView view_to_edit;
					String message_id;
					if (temp_file != null) {
						try {
							if (AVATAR_EDITING) {
								view_to_edit = _avatarProfile;
								message_id = "avatar";
							} else {
								view_to_edit = _banniereProfil;

								message_id = "banniere";
							}

							// The banner limits are used as the target size for both the avatar
							// and the banner.
							targetW = _myactivity.getResources().getInteger(R.integer.max_width_banniere);
							targetH = _myactivity.getResources().getInteger(R.integer.max_heigth_banniere);
							Uri uri = Uri.fromFile(temp_file);
							ParcelFileDescriptor parcelFileDescriptor = null;
							try {
								parcelFileDescriptor = _myactivity.getContentResolver().openFileDescriptor(uri, "r");
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							if (parcelFileDescriptor != null) {
								FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

								// Get the dimensions of the bitmap
								BitmapFactory.Options bmOptions = new BitmapFactory.Options();
								bmOptions.inJustDecodeBounds = true;
								// A bounds-only decode allocates no pixels; it fills in outWidth,
								// outHeight and outMimeType.
								BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bmOptions);
								int photoW = bmOptions.outWidth;
								int photoH = bmOptions.outHeight;
								String imageType = bmOptions.outMimeType;
								float degree = ImsToolKit.getBitmapRotation(FileUtils.getPath(_myactivity, uri));

								// Determine how much to scale down the image
								int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
								double maxcoeff = Math.max(photoW / (1.0f * targetW), photoH / (1.0f * targetH));
								Log.i(TAG, "mimeTz = " + imageType);
								Log.i(TAG, "fd = " + parcelFileDescriptor.getFileDescriptor().valid());
								Log.i(TAG, "scaleFactor = " + scaleFactor);
								Log.i(TAG, "width  = " + photoW + " , " + targetW);
								Log.i(TAG, "height = " + photoH + " , " + targetH);
								Log.i(TAG, "max coef = " + maxcoeff + " ou " + (int) Math.round(maxcoeff));
								Log.i(TAG, "degree = " + degree);

								Matrix matrix = new Matrix();
								matrix.postRotate(degree);

								// Decode the image file into a Bitmap sized to fill the
								// view
								bmOptions.inJustDecodeBounds = false;
								// The sample size is maxcoeff rounded, so 4.0 gives 4 and the
								// photo above decodes to 500x250. The decoder treats sizes that
								// are not powers of two as the power of two below them, so 3 acts
								// as 2.
								bmOptions.inSampleSize = (int) Math.round(maxcoeff);
								// RGB_565 uses two bytes per pixel instead of four and drops
								// transparency.
								bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
								bmOptions.inPurgeable = true;
								Bitmap bitmap = null;

								int countmax = 0;
								// At most four decode attempts are made while the descriptor stays
								// valid, with a garbage collection after each one that returns
								// null.
								while (fileDescriptor.valid() && bitmap == null && countmax < 4) {

									Log.i(TAG, " test load "+countmax);
									bitmap = BitmapFactory.decodeStream(new FileInputStream(fileDescriptor), null, bmOptions);
									countmax++;
									if (bitmap == null) {
										Runtime.getRuntime().gc();
									}
								}
								// The bitmap is redrawn through the matrix only for a nonzero EXIF
								// angle; at 90 or 270 degrees its width and height swap.
								if (degree != 0.0f)
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
								ProfileFragment.setImage(bitmap,view_to_edit);

								// We compress the bitmap to send the file on the server
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								// The compressed stream becomes the payload, so the server
								// receives the scaled, rotated JPEG and not the crop file itself.
								bitmap.compress(Bitmap.CompressFormat.JPEG, _myactivity.getResources().getInteger(R.integer.compression_default), stream);
								// create the message of image to be sent
								Message message = new Message(MessageType.TYPE_MEDIA, temp_file.toURI().toString() + ".jpg");
								try {
									message.set_payload(stream);

								} catch (OutOfMemoryError e) {
									Runtime.getRuntime().gc();

									try {
										Log.i("OOM", "erreur ici");
										// On out-of-memory, a TYPE_FATAL_ERROR_SYSTEM event
										// carrying the unexpected_error text is dispatched and the
										// upload stops. If dispatching throws either of the caught
										// exceptions, the trace is printed and execution goes on
										// to the logging below.
										MessageService
												.dispatchEvent(new MessageEvent(
														this,
														new Message(
																MessageType.TYPE_FATAL_ERROR_SYSTEM,
																JsonTools
																		.makeResponseFailed(_myactivity
																				.getResources()
																				.getString(
																						R.string.unexpected_error)))));


										return;
									} catch (Resources.NotFoundException e1) {
										e1.printStackTrace();
									} catch (FunctionalException e1) {
										e1.printStackTrace();
									}

								}

								Log.i("OOM", "IMAGE _ LENGTH :" + message.get_payload().size());
								Log.i("OOM", "IMAGE _ NAME :" + message.get_data());

								// The reply is read synchronously on this worker thread, and its
								// media_key is linked to the target through a profile update.
								String key_value = JsonTools.getStringValue(_myactivity.getNetworkService().sendToImsServer(message).get_data(), "media_key");
								_myactivity.getNetworkService().pushToImsServer(new Message(MessageType.TYPE_UPDATE_PROFILE, JsonTools.makeJsonMediaForkey(message_id, key_value)));

								if (temp_file.delete()) {
									Log.i(TAG, " debug  image leak : the files has been deleted !!" + temp_file.getName());
								} else {
									Log.i(TAG, " debug  image leak : fail delete the file " + temp_file.getName());
								}

								Log.i(TAG, " debug  image leak : prepare to clear list of file of ITK  ! " + ImsToolKit.files.size());

								// delete the cached photos !!
								if (bannerKey != null) {
									if (ImsToolKit.files.get(bannerKey) != null) {
										if (ImsToolKit.files.get(bannerKey).delete()) {
											Log.i(TAG, " debug  image leak : the banner has also been delete !");
											ImsToolKit.files.remove(bannerKey);
										}
									}
									bannerKey = null;

								}

								if (avatarKey != null) {
									if (ImsToolKit.files.get(avatarKey) != null) {
										if (ImsToolKit.files.get(avatarKey).delete()) {
											Log.i(TAG, " debug  image leak : the avatar has also been delete !");
											ImsToolKit.files.remove(avatarKey);
										}
									}
									avatarKey = null;
								}
							}
							// end delete the cached photos !!

						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();

		}
	}
	
}
