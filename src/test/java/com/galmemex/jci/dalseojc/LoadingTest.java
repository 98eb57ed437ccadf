/*
 * Drives the Loading launcher under Robolectric through its privacy-agreement and network-notice
 * dialogs, checking which activity it starts and what it remembers. Each test first gets seven
 * permissions from grant. It then builds Loading with start, which advances the main looper by
 * Loading.MAIN_DELAY so that work posted with that delay has run before the test looks for a
 * dialog. Dialogs are read back through ShadowAlertDialog's latest-dialog record, and the next
 * started activity through the activity's shadow. The agreement and notice flags live in the app's
 * default shared preferences, which a second launch in the same test reads back.
 */
package com.galmemex.jci.dalseojc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;


import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher, as a user starts the app. */
@RunWith(AppTestRunner.class)
public class LoadingTest {
    private Application app;

    /**
     * Grants the seven permissions the app asks for, so the launcher goes on to its dialogs.
     * missingPermissionIsRequestedBeforeAnyDialog revokes CAMERA afterwards to test the other
     * path.
     */
    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE, Manifest.permission.CAMERA);
    }

    /**
     * Runs the full create, start and resume lifecycle, then moves the main looper's clock forward
     * by MAIN_DELAY milliseconds. Without idleFor, work posted with that delay would not have run
     * and no dialog would be showing yet.
     */
    private Loading start() {
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Loading.MAIN_DELAY));
        return loading;
    }

    private AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Returns null when nothing was started, so tests can assert that no screen opened.
     * getNextStartedActivity also removes the intent it returns, so a second call sees the next
     * one.
     */
    private static String startedClass(Loading loading) {
        Intent next = shadowOf(loading).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void agreeAndNoticeLeadHomeAndAreNotAskedAgain() {
        Loading loading = start();
        AlertDialog privacy = latest();
        assertEquals(app.getString(R.string.dialog_title_agreement_privateinfo),
                shadowOf(privacy).getTitle().toString());
        // The positive button accepts the privacy agreement; idling the looper lets the click's
        // follow-up run, so the warning notice is the latest dialog.
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog notice = latest();
        assertEquals(app.getString(R.string.dialog_title_warn), shadowOf(notice).getTitle().toString());
        ((CheckBox) notice.findViewById(R.id.network_notview)).setChecked(true);
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), startedClass(loading));
        assertTrue(loading.isFinishing());

        // A second launch in the same test shows no new dialog, since the latest dialog is still
        // the old notice, and goes straight to MainActivity.
        Loading second = start();
        assertSame(notice, latest());
        assertEquals(MainActivity.class.getName(), startedClass(second));
    }

    @Test
    public void disagreeFinishesWithoutStoringTheAgreement() {
        Loading loading = start();
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loading.isFinishing());
        assertNull(startedClass(loading));
        // Reads the agreement flag from the default preferences file, the package name plus
        // _preferences, defaulting to false so that an absent key also passes.
        assertFalse(app.getSharedPreferences(app.getPackageName() + "_preferences", 0)
                .getBoolean(Common.PREFERENCE_KEY_AGREEMENT_PRIVATEINFO, false));
    }

    @Test
    public void leavingDuringTheDelayOpensNothing() {
        // Both flags are stored first so no dialog stands in the way; the activity is then torn
        // down before the delay runs out, and the test checks that the delayed step starts
        // nothing.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putBoolean(Common.PREFERENCE_KEY_AGREEMENT_PRIVATEINFO, true).putBoolean(Common.PREFERENCE_KEY_NETWORK_INFO, true).commit();
        ActivityController<Loading> controller = Robolectric.buildActivity(Loading.class).setup();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Loading.MAIN_DELAY));
        assertNull(startedClass(controller.get()));
    }

    @Test
    public void missingPermissionIsRequestedBeforeAnyDialog() {
        // Denying a single permission is enough: the launcher requests all seven together and
        // shows no dialog meanwhile.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Loading loading = start();
        assertNull(latest());
        assertEquals(7, shadowOf(loading).getLastRequestedPermission().requestedPermissions.length);
    }
}
