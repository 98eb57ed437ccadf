/*
 * Checks that LoginActivity, as MainActivity starts it, logs in by the phone number the telephony
 * shadow reports and stores the outcome through Common. lineNumber sets that number. loginWith
 * builds MainActivity with create only so it fires its login intent, replays that intent into
 * LoginActivity, and waits until the activity finishes, since the request completes off the test
 * thread against the stub AppServer. Tests cover a known member, an unknown number, a dropped
 * network and a device with no mobile network info.
 */
package com.galmemex.jci.dalseojc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.AppServer;

/** Login by the device's phone number, as the home screen starts it. */
@RunWith(AppTestRunner.class)
public class LoginActivityTest {
    /** The device's own phone number, as the app reads it. */
    static void lineNumber(String number) {
        Context app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is granted so the app is allowed to read the line number set below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    static LoginActivity loginWith(String number) {
        lineNumber(number);
        // Running only create is enough for MainActivity to start LoginActivity; the intent is
        // captured here, not followed by Robolectric.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent login = shadowOf(main).getNextStartedActivity();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // Await.until polls until the activity finishes, which marks the end of the login attempt
        // whatever its outcome.
        Await.until(activity::isFinishing);
        return activity;
    }

    @Test
    public void memberIsLoggedInAndSendsThePushToken() {
        AppServer.Member member = AppServer.running.members.get(1);
        LoginActivity activity = loginWith(member.phone);
        assertTrue(Common.isLogin(activity));
        assertEquals(member.id, Common.getWhoIdx(activity));
        // The member's record on the stub server must now hold the push token this device reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), member.token);
    }

    @Test
    public void unknownNumberStaysLoggedOut() {
        // Login is set to true first, so the test shows that an unknown number clears it, not
        // merely that it was never set.
        Common.setIsLogin(RuntimeEnvironment.getApplication(), true);
        LoginActivity activity = loginWith("01099999999");
        assertFalse(Common.isLogin(activity));
        assertNull(Common.getWhoIdx(activity));
    }

    @Test
    public void networkErrorEndsTheTryAndKeepsTheLogin() {
        Common.setIsLogin(RuntimeEnvironment.getApplication(), true);
        Common.setWhoIdx(RuntimeEnvironment.getApplication(), "2");
        LoginActivity activity;
        // Network.offline makes every HTTPS connection fail until the try block closes it, which
        // puts the normal socket factory back before the assertions.
        try (Network offline = Network.offline()) {
            activity = loginWith(AppServer.running.members.get(1).phone);
        }
        assertTrue(Common.isLogin(activity));
        assertEquals("2", Common.getWhoIdx(activity));
    }

    @Test
    public void deviceWithoutMobileRadioWarnsAndStillLogsIn() {
        lineNumber(AppServer.running.members.get(1).phone);
        Context app = RuntimeEnvironment.getApplication();
        // Removing the mobile network info triggers the connection_notavailable toast, yet the
        // login still completes.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(app.getString(R.string.connection_notavailable), ShadowToast.getTextOfLatestToast());
        Await.until(activity::isFinishing);
        assertTrue(Common.isLogin(activity));
    }
}
