/*
 * Runs the login page of the login activity's pager. A relogin intent can preload credentials, and
 * the typed email and password are checked against patterns. A valid pair leads to hashing the
 * password and pushing a login message through the activity's network service on a worker thread,
 * while spinners replace the validate button. Credentials live in static fields, so the worker
 * thread and any later instance see the latest values. The forgot-password link opens a web page,
 * the create-account button moves the pager, and each resume clears both inputs and undoes the
 * spinner state.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.LoginActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.exceptions.CrashAppException;
import com.telvonor.mimusops.mobile.models.ImsUser;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.utils.ImsDialogBox;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;

public class LoginFragment extends Fragment implements MessageEventListener {

    private static final String TAG = ImsToolKit.getTagClass(LoginFragment.class);
    private static final int PSEUDO_FOCUSED = 0;
    private static final int EMAIL_FOCUSED = 1;
    private static int focused = PSEUDO_FOCUSED;
    private String _pseudo_value = null;
    public static String _email_value = null;
    /**
     * Holds the typed password until the worker thread replaces it with its hash, so after a login
     * attempt it holds the hash, not the plain text.
     */
    public static String _password_value = null;
    private EditText _email;
    private EditText _password;
    private Button mBtnValidate;
    private Button mBtnShowCreateAccount;
    private ImsDialogBox _myBox;
    private ImsUser _user = new ImsUser();
    private boolean _isValidLogin = false;
    private boolean _keepAlive;
    private long _id = 0;
    private TextView mForgotPassword;
    private Intent mBrowser;

    LoginActivityImsMobile _myactivity;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The cast means this fragment can only be hosted by LoginActivityImsMobile; any other
        // host throws ClassCastException here.
        _myactivity = (LoginActivityImsMobile) getActivity();
        Bundle extras = _myactivity.getIntent().getExtras();

        // A relogin request brings the stored credentials along
        if (extras != null) {
            if (extras.getBoolean("USER_RELOGIN")) {
                _email_value = extras.getString("USER_LOGIN");
                _password_value = extras.getString("USER_PASSWD");
                _isValidLogin = true;
            }
        }

        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.pager_login_view, container, false);
        _id = System.currentTimeMillis() + 1414l;

        Log.i(TAG, "OnCreate ..." + _id);

        // Init the handler myExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(new CrashAppException(getActivity()));

        // Retrive interface items
        _email = (EditText) rootView.findViewById(R.id.user_email);
        _password = (EditText) rootView.findViewById(R.id.user_password);
        mBtnValidate = (Button) rootView.findViewById(R.id.login_validate_button);
        mBtnShowCreateAccount = (Button) rootView.findViewById(R.id.account_show_button);
        mForgotPassword = (TextView) rootView.findViewById(R.id.login_forgot_user_password);

        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with the reset-page address from resources lets the system choose an
                // app, such as a browser, to show it.
                mBrowser = new Intent(Intent.ACTION_VIEW);
                mBrowser.setData(Uri.parse(_myactivity.getString(R.string.ims_reset_password_page)));
                startActivity(mBrowser);
            }
        });

        mBtnValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                _email_value = _email.getText().toString();
                _password_value = _password.getText().toString();

                // Check if en mail is valid
                if (!_email_value.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*"
                        + "@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {// Invalid email
                    // Prepare dialog box
                    _myBox = new ImsDialogBox(_myactivity, ImsDialogBox.EMAIL_BAD_FORMAT,
                            R.string.user_email_error);
                    _myBox.set_elementId(R.id.user_email);
                    _myBox.showUp();
                } else if (!_password_value.matches("^.{5,15}$")) {
                    // Prepare dialog box
                    _myBox = new ImsDialogBox(_myactivity, ImsDialogBox.PASSWD_BAD_FORMAT,
                            R.string.user_password_error);
                    // The password pattern accepts 5 to 15 characters of any kind except line
                    // breaks, so abcd fails and abcde passes; since the email is checked first in
                    // the same if-else chain, at most one dialog shows per click.
                    _myBox.set_elementId(R.id.user_password);
                    _myBox.showUp();
                } else {
                    // Runs off the UI thread. The hash is written back into the static field
                    // before makeLogin reads it, so only the hash goes into the login message.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            _password_value = ImsToolKit.getHash(_password_value);
                            // to ensure that the background process are started
                            _myactivity.getNetworkService().startRequestHandle();
                            // Prepare the message
                            Message msgLogin = new Message(MessageType.TYPE_LOGIN,
                                    JsonTools.makeLogin(_email_value, _password_value));
                            // Push the message to the server
                            _myactivity.getNetworkService().pushToImsServer(msgLogin);
                        }
                    }).start();
                    // Called right after start(), so the spinners appear while the worker thread
                    // may still be hashing or sending; _removeLoadingAnimation, called from
                    // onResume, is what undoes this.
                    _addLoadingAnimation();
                }
            }
        });

        mBtnShowCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Switches the activity's static pager to index 1, so it relies on the pager's
                // page order.
                LoginActivityImsMobile.mPager.setCurrentItem(1);
            }
        });

        return rootView;
    }

    /**
     * Posts its work to the UI thread so it can be called from any thread. It shows both the login
     * and account spinners and hides the validate button with INVISIBLE, which keeps its layout
     * space. Views are looked up through the activity, not this fragment's root view. The try
     * block guards only the call to runOnUiThread, not the runnable's body, which runs later.
     */
    private void _addLoadingAnimation() {
        try {
            _myactivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Thread t = Thread.currentThread();
                    t.setName("LoginActivity_" + t.getId() + "_addLoadingAnimation");

                    ProgressBar loadLogin = ((ProgressBar) _myactivity.findViewById(R.id.login_request_loading));
                    loadLogin.setVisibility(View.VISIBLE);
                    ProgressBar loadAccount = ((ProgressBar) _myactivity.findViewById(R.id.account_request_loading));
                    loadAccount.setVisibility(View.VISIBLE);

                    _myactivity.findViewById(R.id.login_validate_button).setVisibility(View.INVISIBLE);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "_addLoadingAnimation - Failed by exception : ", e);
        }
    }

    @Override
    public MessageType[] getMessageTypeToListen() {
        return null;
    }

    @Override
    public void onEvent(MessageEvent event) {

    }

    @Override
    public String getActivityName() {
        return null;
    }

    /**
     * Clearing both inputs on every resume means the user retypes credentials after coming back,
     * for example from the reset page, and the spinner state left by a login attempt is reset.
     */
    @Override
    public void onResume() {
        super.onResume();
        _email.setText("");
        _password.setText("");
        _removeLoadingAnimation();
    }

    /**
     * Counterpart of _addLoadingAnimation, also posted to the UI thread: it hides the login
     * spinner with GONE and makes the validate and create-account buttons visible again.
     */
    private void _removeLoadingAnimation() {
        try {
            _myactivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Thread t = Thread.currentThread();
                    t.setName("LoginActivity_" + t.getId() + "_removeLoadingAnim");
                    // remove animation
                    ProgressBar loadingAnim = (ProgressBar) _myactivity.findViewById(R.id.login_request_loading);
                    loadingAnim.setVisibility(View.GONE);
                    // re-show rebtn
                    _myactivity.findViewById(R.id.login_validate_button).setVisibility(View.VISIBLE);
                    _myactivity.findViewById(R.id.account_show_button).setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "_addLoadingAnimation - Failed by exception : ", e);
        }
    }
}
