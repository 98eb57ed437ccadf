/*
 * Shows a spinner while a background thread checks membership, then reports the outcome to the
 * main thread through a handler that holds the activity weakly. On success, a caller named in the
 * "Activity" extra as one of three known screens gets a toast and RESULT_OK. On failure the login
 * view is shown. The activity finishes in both cases. A toast also warns at start when neither
 * Wi-Fi nor mobile data is available.
 */
package com.galmemex.jci.dalseojc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class LoginActivity extends Activity {

    protected static final int DIALOG_LOGIN_TRY = 1;

    /**
     * Values of Message.what dispatched by handleMessage.
     */
    protected static final int MESSAGE_LOGIN_START = 1;
    protected static final int MESSAGE_LOGIN_SUCCESS = 2;
    protected static final int MESSAGE_LOGIN_FAILED = 3;
	/**
	 * Caller name read from the "Activity" extra; stays null when the intent has no extras.
	 */
	private String mActivity;
	
	private final MyHandler mHandler = new MyHandler(this);
    /**
     * Static with a weak reference, so queued messages do not hold a finished activity; once it is
     * gone, messages are dropped.
     */
    static class MyHandler extends Handler {
        private final WeakReference<LoginActivity> mActivity;

        public MyHandler(LoginActivity referActivity) {
            mActivity = new WeakReference<LoginActivity>(referActivity);
        }
        @Override
        public void handleMessage(Message msg) {
            LoginActivity activity = mActivity.get();
            if (activity != null)
                activity.handleMessage(msg);
            super.handleMessage(msg);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        // Shown before the thread starts, so the result handling always has a dialog to remove.
        showDialog(DIALOG_LOGIN_TRY);

        // The handler was built on the main thread, and its messages cannot run until onCreate
        // returns, so mActivity is read before any result is handled.
        new Thread(loginProcess).start();
        
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
			mActivity = extras.getString("Activity");
		}
        
        // Only a warning; the login check still runs when neither connection is up.
        if (!ConnectionInfo.isWiFi(this)) {
			if (!ConnectionInfo.is3G(this)) {
				Toast.makeText(getApplicationContext(),
						R.string.connection_notavailable, Toast.LENGTH_LONG)
						.show();
			}
		}
    }
    
    private Runnable loginProcess = new Runnable() {
        // Runs off the main thread: waits 500 ms, then reports the membership check as success or
        // failure. A network error is a failure that leaves the stored login as it was.
        public void run() {
            try {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    // An interrupted wait is only logged, and the check still runs.
                    e.printStackTrace();
                }
                if (Common.isMember(getApplicationContext())) {
                    mHandler.sendEmptyMessage(MESSAGE_LOGIN_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(MESSAGE_LOGIN_FAILED);
                }

            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(MESSAGE_LOGIN_FAILED);
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_LOGIN_TRY:
                // A spinner has no progress value; it stays until removeDialog is called.
                ProgressDialog loginTry = new ProgressDialog(this);
                loginTry.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loginTry.setMessage(getText(R.string.login_try));
                return loginTry;

            default:
                return super.onCreateDialog(id);
        }
    }

    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_LOGIN_START:
                showDialog(DIALOG_LOGIN_TRY);
                break;

            case MESSAGE_LOGIN_SUCCESS:
                removeDialog(DIALOG_LOGIN_TRY);
                // Example: extra "TalkActivity" gives a toast and RESULT_OK; no extra or any other
                // name just finishes, so the caller sees the default RESULT_CANCELED.
                if (mActivity != null) {
					if (mActivity.equals("CommunityViewActivity")) {
						Toast.makeText(getApplicationContext(),
								R.string.login_success, Toast.LENGTH_SHORT)
								.show();
						// The launching intent, extras included, is returned as the result data.
						setResult(RESULT_OK, getIntent());
					} else if (mActivity.equals("TalkActivity")) {
						Toast.makeText(getApplicationContext(),
								R.string.login_success, Toast.LENGTH_SHORT)
								.show();
						setResult(RESULT_OK, getIntent());
					} else if (mActivity.equals("WebViewActivity")) {
    					Toast.makeText(getApplicationContext(), R.string.login_success, Toast.LENGTH_SHORT).show();
    					setResult(RESULT_OK, getIntent());
					}
				}
                finish();
                break;

            case MESSAGE_LOGIN_FAILED:
            	// Here setResult is never called, so a caller sees the default RESULT_CANCELED.
            	removeDialog(DIALOG_LOGIN_TRY);
            	LinearLayout loginView = (LinearLayout) findViewById(R.id.login_view);
            	loginView.setVisibility(View.VISIBLE);
                finish();
                break;
        }

    }
}
