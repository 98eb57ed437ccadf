/*
 * Firebase calls onTokenRefresh when the instance ID token changes; the new token is read from
 * FirebaseInstanceId.
 */
package com.galmemex.jci.dalseojc;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Keeps the latest FCM token in FCMMessageService.registration_id, which the next login sends.
 */
public class FCMIDService extends FirebaseInstanceIdService {
    protected static final String TAG = "FCMIDService";

    static String registration_id;
    static int kind;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // The token goes into FCMMessageService's field, not this class's own registration_id, and
        // only the event is logged.
        FCMMessageService.registration_id = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Token refreshed");
    }
}
