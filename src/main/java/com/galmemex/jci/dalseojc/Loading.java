/*
 * Splash screen that gates entry to MainActivity. It starts a frame animation after 500 ms and
 * checks runtime permissions. Once they are granted it waits 1500 ms and runs the gate. The gate
 * asks for privacy-info agreement, then shows a network notice unless "do not show again" was
 * saved, and finally launches MainActivity and finishes. Both answers live in the package's
 * default preferences, so later launches skip the steps already settled. A refusal or a denied
 * permission ends in a dialog that can close the app.
 */
package com.galmemex.jci.dalseojc;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

public class Loading extends Activity{

    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    protected static final int DIALOG_NETWORK_INFO = 1;
    protected static final int DIALOG_PRIVATE_INFO = 2;

    protected static final long START_DELAY = 500L;
    protected static final long MAIN_DELAY = 1500L;

    private Handler mHandler;
    private AnimationDrawable mAnimation;

    /**
     * The order is fixed: agreement first, then the network notice, then MainActivity. Example: on
     * a first launch with nothing stored, the agreement dialog shows; after agreeing, the notice
     * shows; if its box is ticked, later launches go straight to MainActivity.
     */
    private Runnable mRunnableMain = new Runnable() {
        @Override
        public void run() {
            if(!isAgreementPrivateInfo()){
                showDialog(DIALOG_PRIVATE_INFO);
            } else if(!isNotView()) {
                showDialog(DIALOG_NETWORK_INFO);
            } else {
                mainActivityCall();
            }
        }
    };

    /**
     * Runs START_DELAY after onCreate, through the same handler as the gate step.
     */
    private Runnable mRunnableAnim = new Runnable() {
        @Override
        public void run() {
            startAnimation(mAnimation);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

        ImageView imageAnim = (ImageView) findViewById(R.id.loading_anim);
        imageAnim.setVisibility(View.VISIBLE);
        // The resource must be an animation list, or the cast to AnimationDrawable fails.
        imageAnim.setBackgroundResource(R.anim.loading_animation);
        mAnimation = (AnimationDrawable) imageAnim.getBackground();

        mHandler = new Handler();
        mHandler.postDelayed(mRunnableAnim, START_DELAY);

        // Must follow the handler's creation, since every branch of checkGranted that proceeds
        // posts to mHandler.
        checkGranted();
    }

    @Override
    protected void onDestroy() {
        // Steps still posted must not run for a screen that is gone.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mAnimation = null;
        mRunnableAnim = null;
        mRunnableMain = null;
        super.onDestroy();
    }

    protected void startAnimation(AnimationDrawable animation) {
        if(animation != null) {
            // The isRunning check keeps a second call from restarting an animation already under
            // way.
            if(!animation.isRunning()) {
                animation.run();
            }
        }
    }

    private void mainActivityCall() {
        Log.e("Loading : ", "mainActivityCall");
        Intent intent = new Intent(this, MainActivity.class);
        // finish() right after launch takes the splash out of the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_NETWORK_INFO:
                View netWorkView = View.inflate(this, R.layout.dialog_network, null);
                // Final so the button listener can read the box when it is clicked.
                final CheckBox notview = (CheckBox) netWorkView.findViewById(R.id.network_notview);
                return (new AlertDialog.Builder(this))
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.dialog_title_warn)
                        .setView(netWorkView)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // removeDialog drops the cached instance, so a later showDialog
                                // rebuilds it through onCreateDialog with the box unticked.
                                removeDialog(DIALOG_NETWORK_INFO);
                                if(notview.isChecked()) {
                                    setNotView();
                                }
                                mainActivityCall();
                            }
                        })
                        .create();
            case DIALOG_PRIVATE_INFO:
                View agreementView = View.inflate(this, R.layout.dialog_agreement_privateinfo, null);
                return (new AlertDialog.Builder(this))
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.dialog_title_agreement_privateinfo)
                        .setView(agreementView)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_confirm_agreement, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeDialog(DIALOG_PRIVATE_INFO);
                                // The agreement is saved before moving on, and the next step
                                // matches what mRunnableMain would choose.
                                setAgreementPrivateInfo();
                                if (!isNotView()) {
                                    showDialog(DIALOG_NETWORK_INFO);
                                } else {
                                    mainActivityCall();
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_confirm_disagree, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nothing is saved on refusal, so the next launch asks again.
                                removeDialog(DIALOG_PRIVATE_INFO);
                                finish();
                            }
                        })
                        .create();
            default:
                break;
        }
        // Unknown ids fall through to the platform default.
        return super.onCreateDialog(id);
    }

    /**
     * Both stored flags default to false, so an empty preference file starts the full dialog
     * sequence.
     */
    private boolean isAgreementPrivateInfo() {
        SharedPreferences shPref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        return shPref.getBoolean(Common.PREFERENCE_KEY_AGREEMENT_PRIVATEINFO, false);
    }

    private void setAgreementPrivateInfo() {
        SharedPreferences shPref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        SharedPreferences.Editor et= shPref.edit();
        et.putBoolean(Common.PREFERENCE_KEY_AGREEMENT_PRIVATEINFO, true);
        // commit() writes synchronously, so the flag is stored before the next step reads it.
        et.commit();
    }

    private boolean isNotView() {
        SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        return pref.getBoolean(Common.PREFERENCE_KEY_NETWORK_INFO, false);
    }

    private void setNotView() {
        SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        SharedPreferences.Editor et= pref.edit();
        et.putBoolean(Common.PREFERENCE_KEY_NETWORK_INFO, true);
        et.commit();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void checkGranted() {
        // On M and later all seven permissions are checked at run time. If any is missing, all
        // seven are requested with request code 1, and onRequestPermissionsResult continues from
        // there. If all are present, the gate step is posted directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    ) {
                String[] strArray = new String[7];
                strArray[0] = Manifest.permission.INTERNET;
                strArray[1] = Manifest.permission.ACCESS_NETWORK_STATE;
                strArray[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                strArray[3] = Manifest.permission.READ_EXTERNAL_STORAGE;
                strArray[4] = Manifest.permission.READ_PHONE_STATE;
                strArray[5] = Manifest.permission.VIBRATE;
                strArray[6] = Manifest.permission.CAMERA;
                requestPermissions(strArray, 1);
            } else {
                mHandler.postDelayed(mRunnableMain, MAIN_DELAY);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mHandler.postDelayed(mRunnableMain, MAIN_DELAY);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("알림")
                    .setMessage("안드로이드 버전이 낮아서 앱을 이용할 수 없습니다.")
                    .setPositiveButton("종료", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    })
                    .setNegativeButton("계속진행", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            mHandler.postDelayed(mRunnableMain, MAIN_DELAY);
                        }
                    })
                    .setCancelable(false)
                    .show()
            ;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled, and an empty result array leaves the screen as it is
        // with nothing posted.
        if(requestCode == 1 && grantResults.length > 0) {
            for(int k = 0; k < grantResults.length; k++) {
                // The first denial shows a dialog and stops the loop. Its second button calls
                // checkGranted again, which requests all seven again. Example: CAMERA denied, then
                // retry, then the system prompt for the ungranted ones.
                if(grantResults[k] == PackageManager.PERMISSION_DENIED) {
                    new AlertDialog.Builder(this)
                            .setTitle("알림")
                            .setMessage("권한을 허용하셔야 앱을 이용할 수 있습니다.")
                            .setPositiveButton("종료", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    finish();
                                }
                            })
                            .setNegativeButton("권한 설정", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    checkGranted();
                                }
                            })
                            .setCancelable(false)
                            .show()
                    ;
                    return;
                }
            }
            // Reached only when every result is granted.
            mHandler.postDelayed(mRunnableMain, MAIN_DELAY);
        }
    }
}
