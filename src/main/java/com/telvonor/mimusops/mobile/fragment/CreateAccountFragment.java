/*
 * Runs the sign-up page of the login activity's pager. It gathers a pseudo, e-mail, password and
 * confirmation, sex and birthday, checks them locally on the next-step click and, when all pass,
 * sends a TYPE_HELLO account message on a worker thread and waits for the server's reply. A reply
 * parsed as a user picks the avatar shown in FirstProfileFragment, opens a login session with the
 * hashed password and moves the pager to item 2, while known failure texts raise a dialog instead.
 * Leaving the pseudo or e-mail field pushes a TYPE_CHECK message, and onEvent colors a field from
 * the reply, using the static focused value to know which field was left last; the birthday fields
 * are written by the picker listener and read by both the validation and the request.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.LoginActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.exceptions.FunctionalException;
import com.telvonor.mimusops.mobile.models.ImsUser;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.service.HttpService;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.ImsDialogBox;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.ServiceProvider;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements MessageEventListener so that server replies of the registered types reach onEvent.
 */
public class CreateAccountFragment extends Fragment implements MessageEventListener{
	// Layout elements
	private static final String TAG = ImsToolKit.getTagClass(LoginActivityImsMobile.class);
	private EditText mPseudoAccount;
	private EditText mEmailAccount;
	private EditText mPasswordAccount;

	private EditText mPasswordConfirm;
	private TextView mBDay;
	private TextView mBMonth;
	private TextView mBYear;
	private TextView mCGULink;
	private TextView mManLabel;
	private TextView mWomanLabel;
	private Button mNextStep;
	private Intent mBrowser;
	private ProgressBar bar;
	private RadioButton mManButton;
	private RadioButton mWomanButton;
	private String _email_value = null;
	private String _password_value = null;
	private String _pseudo_value = null;
	/**
	 * Sex code sent with the account: 0 for female, the starting value, and 1 for male; the labels
	 * and the radio buttons both set it.
	 */
	private int mUserSexe = 0;
	// Birthday fields
	private int _bDay;
	/**
	 * Holds the zero-based picker month, so January is 0; it is shifted up by one wherever it is
	 * shown or sent.
	 */
	private int _bMounth;
	private int _bYear;
	/**
	 * Both limits are used with strict comparisons in validateBirthday, so the accepted birth
	 * years run from the current year minus 120 to the current year minus 13.
	 */
	private final int MINIMUM_AGE = 12;
	private final int MAXIMUM_AGE = 121; 
	/**
	 * Static, so it is shared by every instance; it records which of the two checked fields lost
	 * focus last and starts at PSEUDO_FOCUSED.
	 */
	private static int focused;
	private ImsUser _user = new ImsUser();
	private static final int PSEUDO_FOCUSED = 0;
	private static final int EMAIL_FOCUSED = 1;
	/**
	 * Types handed to MessageService.addMessageListener in onCreateView; onEvent receives messages
	 * of these types.
	 */
	private MessageType[] _myMessageTypeTable = {MessageType.TYPE_HELLO, MessageType.TYPE_CHECK};
	private HttpService hs;
	private ImsDialogBox _myBox;
	private ViewGroup _container;
	private ViewGroup _layoutInfo;
	LoginActivityImsMobile _myactivity;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_myactivity = (LoginActivityImsMobile) this.getActivity();

		// Start the birthday from the current date
		Calendar cal = Calendar.getInstance();       
		// With the fields left at today, the birth year equals the current year and
		// validateBirthday rejects it, so a passing birthday needs a date from the picker.
		_bYear = cal.get(Calendar.YEAR);
		_bMounth = cal.get(Calendar.MONTH);
		_bDay = cal.get(Calendar.DAY_OF_MONTH);
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.pager_create_account_view, container, false);
		
		new Thread (new Runnable() {
			public void run() {
				// The service is bound off the UI thread, and hs holds no value until this thread
				// assigns it, so the requests below take the activity's service, which waits for
				// its own binding.
				hs = ServiceProvider.bindAndGetService(HttpService.class, _myactivity);
			}
		}).start();

		mPseudoAccount = (EditText) rootView.findViewById(R.id.account_user_name);
		mEmailAccount = (EditText) rootView.findViewById(R.id.account_user_mail);
		mPasswordAccount = (EditText) rootView.findViewById(R.id.account_user_password);
		mPasswordConfirm = (EditText) rootView.findViewById(R.id.account_user_password_confirm);

		mBDay = (TextView)rootView.findViewById(R.id.account_user_birthday_day);
		mBMonth = (TextView) rootView.findViewById(R.id.account_user_birthday_mounth);
		mBYear = (TextView)rootView.findViewById(R.id.account_user_birthday_year);
		mManLabel = (TextView) rootView.findViewById(R.id.user_men_label);
		mWomanLabel = (TextView) rootView.findViewById(R.id.user_women_label);
		mManButton = (RadioButton)rootView.findViewById(R.id.user_men);
		mWomanButton = (RadioButton)rootView.findViewById(R.id.user_women);
		mCGULink = (TextView)rootView.findViewById(R.id.account_user_cgu_link);
		bar = (ProgressBar)rootView.findViewById(R.id.account_request_loading);
		_layoutInfo = (RelativeLayout) rootView.findViewById(R.id.layout_infos);
		_container = (ViewGroup) rootView.findViewById(R.id.account_form_container);

		// Setting a click listener makes the view clickable, so taps on the form's empty
		// background are consumed here rather than reaching views below it; the info layout gets
		// the same treatment.
		if(_container != null) {
			_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Do nothing
				}
			});
		}

		if(_layoutInfo != null) {
			_layoutInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Do nothing
				}
			});
		}

		// Unless the pager is on its first item, the loading bar is hidden while the view is
		// built.
		if(LoginActivityImsMobile.mPager.getCurrentItem() != 0) {
			_myactivity.runOnUiThread(new Runnable() {
				public void run() {
					bar.setVisibility(View.INVISIBLE);
				}
			});
		}
		mNextStep = (Button) rootView.findViewById(R.id.next_step);

		// Listen to hello and check messages
		MessageService.addMessageListener(_myMessageTypeTable, this);

		if(mCGULink != null) {
			mCGULink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mBrowser = new Intent(Intent.ACTION_VIEW);
					mBrowser.setData(Uri.parse(_myactivity.getString(R.string.ims_cgu_page)));
					startActivity(mBrowser);
				}
			});
		}

		mManLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUserSexe = 1;
				mManButton.setChecked(true);
			}
		});

		mManButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUserSexe = 1;
			}
		});

		mWomanLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUserSexe = 0; // 0 --> FEMALE (the default)
				mWomanButton.setChecked(true);
			}
		});	  

		mWomanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUserSexe = 0; // 0 --> women
			}
		});
		
		// The picker opens on today's month and day thirteen years back, which is the latest year
		// validateBirthday accepts, and the max date set below keeps future dates out of reach.
		final DatePickerDialog dateDialog = new DatePickerDialog(_myactivity, 
				android.R.style.Theme_Holo_Light_Dialog_MinWidth,
				_myDatePickerListener, 
				_bYear - 13, 
				_bMounth, 
				_bDay);
		Date date = new Date();
		dateDialog.getDatePicker().setMaxDate(date.getTime());
		
		// All three birthday fields open the same dialog instance.
		mBDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateDialog.show();
			}
		});
		mBMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateDialog.show();
			}
		});
		mBYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateDialog.show();
			}
		});
		
		mNextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing unless the pager is on item 1.
				if(LoginActivityImsMobile.mPager.getCurrentItem() == 1) {
					_pseudo_value = mPseudoAccount.getText().toString();
					_email_value =      mEmailAccount.getText().toString();
					_password_value =  mPasswordAccount.getText().toString();
					String password_confirm = mPasswordConfirm.getText().toString();

					// Reset the previous error states
					ImsToolKit.restartStatus(new int[]{R.id.account_user_name, 
							R.id.account_user_mail, 
							R.id.account_user_password, 
							R.id.account_user_password_confirm,
							R.id.account_user_birthday_day,
							R.id.account_user_birthday_mounth,
							R.id.account_user_birthday_year
					}, _myactivity);

					// Restores the white backgrounds that onEvent may have turned red after a
					// pseudo or e-mail check.
					rootView.findViewById(R.id.account_user_password_confirm).setBackground(getResources().getDrawable(R.drawable.rounded_layout_bottom_white));
					rootView.findViewById(R.id.account_user_name).setBackground(getResources().getDrawable(R.drawable.rounded_layout_bottom_white));
					rootView.findViewById(R.id.account_user_mail).setBackground(getResources().getDrawable(R.drawable.rounded_layout_top_white));
					// Checks run in order and only the first failing one shows a dialog. The
					// pseudo must be 1 to 25 characters with no backslash, backtick, double quote,
					// semicolon, colon, comma, angle bracket, percent, parenthesis, brace, pipe,
					// slash, at sign or square bracket; an empty field or 26 characters fail.
					if(!_pseudo_value.matches("^[^\\\\`\";:\\,<>%\\(\\)\\{\\}\\|/@\\[\\]]{1,25}$") ) {
						int[] ids = new int[]{R.id.account_user_name};
						_myBox = new ImsDialogBox(_myactivity, 
                                ImsDialogBox.ACCOUNT_FAILED, 
                                R.string.user_pseudo_error);
						_myBox.set_elementsIds(ids);
						_myBox.showUp();
					} else if(!_email_value.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$") ) {
						
						// The e-mail test just above needs a local part of letters, digits,
						// underscore, hyphen or plus with optional dot-separated parts, an at
						// sign, then domain labels ending in a dot and two or more letters; a
						// domain with no dot fails.
						int[] ids = new int[]{R.id.account_user_mail};
						_myBox = new ImsDialogBox(_myactivity, 
                                ImsDialogBox.ACCOUNT_FAILED, 
                                R.string.user_email_error);
						_myBox.set_elementsIds(ids);
						_myBox.showUp();
					} else if(!(_password_value.matches("^.{5,15}$") 
							&& password_confirm.matches("^.{5,15}$"))) {
						// Both fields must hold 5 to 15 characters, any except line breaks; a
						// 4-character password or a 16-character confirmation shows this dialog
						// before the match test below runs.
						_myBox = new ImsDialogBox(_myactivity, 
                                ImsDialogBox.ACCOUNT_FAILED, 
                                R.string.user_password_error);
						_myBox.set_elementsIds(new int[]{R.id.account_user_password, 
								                        R.id.account_user_password_confirm});
						_myBox.showUp();
					}  else if(!_password_value.equals(mPasswordConfirm.getText().toString())) {
						// Reached only when both lengths pass; the confirmation field is read
						// again here and compared exactly, case included.
						_myBox = new ImsDialogBox(_myactivity, 
                                ImsDialogBox.ACCOUNT_FAILED, 
                                R.string.account_user_password_match_error);
						_myBox.set_elementsIds(new int[]{R.id.account_user_password, 
								                        R.id.account_user_password_confirm});
						_myBox.showUp();
					} else if(!validateBirthday(_bDay, _bMounth, _bYear)) {
						// validateBirthday looks only at the year, so the day and month picked
						// never make this dialog appear.
						_myBox = new ImsDialogBox(_myactivity, 
								                  ImsDialogBox.ACCOUNT_FAILED, 
								                  R.string.account_user_birthday_error);
						_myBox.set_elementsIds(new int[]{R.id.account_user_birthday_day, 
								R.id.account_user_birthday_mounth,
								R.id.account_user_birthday_year});
						_myBox.showUp();
					}

					else {
						// Message handling is started on the UI thread before the worker thread
						// begins, and the worker starts the network service's request handling
						// before it sends anything.
						com.telvonor.mimusops.mobile.service.MessageService.get_instance().startMessageHandle();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The birthday is sent as year-month-day with no zero padding, so
								// picker month 0 and day 5 end in -1-5.
								_myactivity.getNetworkService().startRequestHandle();

								// The picker month is zero-based
								Message msgAccount = new Message(
										MessageType.TYPE_HELLO, 
										JsonTools.makeNewAccount(
												_pseudo_value, 
												_email_value, 
												_password_value, 
												mUserSexe, 
												_bYear + "-" + (_bMounth + 1) + "-" + _bDay));
								// Create a network connection for let's try to get some informations from 
								// IMS server
								Message newMessage = _myactivity.getNetworkService().sendToImsServer(msgAccount);

								// sendToImsServer hands back the reply on this worker thread;
								// getImsUser throws FunctionalException when the reply does not
								// yield a user, which leads to the catch below.
								try {
									_user = JsonTools.getImsUser(newMessage.get_data());
									Log.i("sexe",String.valueOf (_user.get_sexe()));
									// Sex 0 shows the female avatar and 1 the male one; any other
									// value leaves the avatar as it was. The image view is a
									// static field of FirstProfileFragment and is changed on the
									// UI thread.
									if (_user.get_sexe()== 0){
										_myactivity.runOnUiThread(new Runnable() {
											public void run() {
												FirstProfileFragment._avatarProfile.setImageResource(R.drawable.profil_femme);
											}
										});
										

									}else if(_user.get_sexe() == 1){
										_myactivity.runOnUiThread(new Runnable() {
											public void run() {
												FirstProfileFragment._avatarProfile.setImageResource(R.drawable.profil_homme);
											}
										});
									}
									// Logs the disabled notification list, or null when the reply
									// carries none; the same value is stored in the session below.
									if(_user.get_disabledNotif() != null) {
										com.telvonor.mimusops.mobile.utils.Log.i(TAG, "disabled notif " + Arrays.toString(_user.get_disabledNotif().toArray()));
									} else {
										com.telvonor.mimusops.mobile.utils.Log.i(TAG, "disabled notif " +null);
									}
									// The user is created ! Let's create a user session
									// Encode login credentials 
									ImsSession.get_instance(_myactivity)
                                        .createLoginSession(_user, _email_value,
                                            ImsToolKit.getHash(_password_value),
                                            _user.get_disabledNotif());
									// The pager moves to item 2 only after the session has been
									// created.
									_myactivity.runOnUiThread(new Runnable() {
										public void run() {
											LoginActivityImsMobile.mPager.setCurrentItem(2);

										}
									});

								} catch (FunctionalException e) {
									// Only replies containing login_used or pseudo_used raise a
									// dialog, marking the e-mail or the pseudo field; any other
									// failure is only printed and the form stays as it is.
									// login_used is tested first, so a reply naming both marks the
									// e-mail.
									e.printStackTrace();
									if(newMessage.get_data().contains("login_used")) {
										_myBox = new ImsDialogBox(_myactivity, 
												                 ImsDialogBox.ACCOUNT_FAILED, 
												                 R.string.account_user_used);
										_myBox.set_elementsIds(new int[]{R.id.account_user_mail});
										_myBox.showUp();
									} else if(newMessage.get_data().contains("pseudo_used")) {
										_myBox = new ImsDialogBox(_myactivity, 
												                  ImsDialogBox.ACCOUNT_FAILED, 
												                  R.string.account_user_pseudo_used);
										_myBox.set_elementsIds((new int[]{R.id.account_user_name}));
										_myBox.showUp();
									}

								}
							}
						}).start();
					}
				}
			}
		});


		// Ask the server whether the pseudo is free once the field loses focus
		mPseudoAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The check goes out on a new thread and is not awaited; its reply arrives through
				// onEvent, and focused is set right after the thread starts.
				if(!hasFocus) {
					new Thread( new Runnable() {
						public void run() {
							// The pseudo goes in the second argument with null for the e-mail, the
							// reverse of the e-mail check below.
							String checkPseudo = JsonTools.makeCheckJson(null, mPseudoAccount.getText().toString());
							_myactivity.getNetworkService().pushToImsServer(new Message(MessageType.TYPE_CHECK, checkPseudo));
							
						}
					}).start();
					focused = PSEUDO_FOCUSED;
				}
			}
		});

		mEmailAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				//if hasFocus is equals to false so the view elements is no more focusable and their event finished too
				if(!hasFocus) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							String checkEmail = JsonTools.makeCheckJson(mEmailAccount.getText().toString(), null);
							_myactivity.getNetworkService().pushToImsServer(new Message(MessageType.TYPE_CHECK, checkEmail));
						}
					}).start();
					// Any check reply handled after this colors the e-mail field until the pseudo
					// field loses focus again.
					focused = EMAIL_FOCUSED;
				}
			}
		});
		
		return rootView;
	}
	
	/**
	 * Posts the three birthday texts to the UI thread, finding the views through the activity,
	 * with the month shown one higher than stored, so picker month 11 appears as 12. Exceptions
	 * from posting are logged rather than thrown.
	 */
	private void _updateBirthDay() {
		try {
			_myactivity.runOnUiThread(new Runnable(){
				public void run() {
					Thread t = Thread.currentThread();
					t.setName("LoginActivity_" + t.getId() + "_updateBirthDay");
					String day = String.valueOf(_bDay);
					String mounth =  String.valueOf(_bMounth + 1);
					String year = String.valueOf(_bYear);
					Log.i(TAG, "Apply user birthday : " + year + "-" + mounth + "-" + day);
					((TextView)_myactivity.findViewById(R.id.account_user_birthday_day)).setText(day);
					((TextView)_myactivity.findViewById(R.id.account_user_birthday_year)).setText(year);
					((TextView)_myactivity.findViewById(R.id.account_user_birthday_mounth)).setText(mounth);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "_updateBirthDay - Failed by exception : ", e);
		}
	}
	
	/*
	 * Stores the date chosen in the birthday picker and shows it
	 */
		private DatePickerDialog.OnDateSetListener _myDatePickerListener 
			= new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The month is kept zero-based here; only the display and the account request add one.
			_bYear = year;
			_bMounth = monthOfYear;
			_bDay = dayOfMonth;
			
			_updateBirthDay();
		}
	};
	
	
	/**
	 * Only the year is tested: with current year Y, a year passes when Y-121 < year < Y-12, so
	 * Y-13 and Y-120 pass while Y-12 and Y-121 fail. The day and mounth arguments only appear in
	 * the log.
	 */
	private boolean validateBirthday(int day, int mounth, int year) {
		Log.i("dateDebug", ""+"day : "+day+" mounth : "+mounth+" year"+year);
		boolean vyear ;
		int today = Calendar.getInstance().get(Calendar.YEAR); 
		vyear = (year < (today - MINIMUM_AGE) && year > (today - MAXIMUM_AGE)) ? true : false;
		Log.i("dateDebug", ""+" vyear :"+vyear);
		return vyear ;
	}

	/**
	 * The reply text is searched for substrings: text containing failed turns the last left field
	 * red, otherwise text containing done turns it white again, so text holding both counts as
	 * failed. Replies with neither leave the fields unchanged. The pseudo field uses
	 * bottom-rounded drawables and the e-mail field top-rounded ones.
	 */
	@Override
	public void onEvent(MessageEvent event) {
		/*
		 * Check replies tell whether the pseudo or e-mail is already used
		 */
		String data = event.get_message().get_data();
		if(data.contains("failed")) {
			if(focused == PSEUDO_FOCUSED) {
				_myactivity.runOnUiThread(new Runnable() {
					public void run() {
						mPseudoAccount.setBackground(getResources().getDrawable(R.drawable.rounded_bottom_layout_rouge));
					}
				});
			} else {
				_myactivity.runOnUiThread(new Runnable() {
					public void run() {
						mEmailAccount.setBackground(getResources().getDrawable(R.drawable.rounded_layout_top_red));
					}
				});
			}
		} else if(data.contains("done")) {
			if(focused == PSEUDO_FOCUSED) {
				_myactivity.runOnUiThread(new Runnable() {
					public void run() {
						mPseudoAccount.setBackground(getResources().getDrawable(R.drawable.rounded_layout_bottom_white));
					}
				});
			} else {
				_myactivity.runOnUiThread(new Runnable() {
					public void run() {
						mEmailAccount.setBackground(getResources().getDrawable(R.drawable.rounded_layout_top_white));
					}
				});
			}
		} else if(data.contains("done") && focused == EMAIL_FOCUSED) {
			_myactivity.runOnUiThread(new Runnable() {
				public void run() {
					mEmailAccount.setBackground(getResources().getDrawable(R.drawable.rounded_layout_top_white));
				}
			});
		}
		else if(data.contains("")) {

		}
	}

	/**
	 * Returns null; the types this fragment listens to are passed directly in the
	 * addMessageListener call in onCreateView.
	 */
	@Override
	public MessageType[] getMessageTypeToListen() {
		return null;
	}

	@Override
	public String getActivityName() {
		return null;
	}
}
