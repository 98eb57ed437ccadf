/*
 * Feeds messages to FCMMessageService and reads back the notifications posted through the shadow
 * NotificationManager, then checks that a token refresh from FCMIDService reaches the stub server
 * on the next login. Messages are fields joined by :@@:, and a notice carries a kind, an item
 * index, a board number and its text. Notifications build up across deliver calls within a test,
 * so counts include earlier deliveries.
 */
package com.galmemex.jci.dalseojc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.AppServer;

/** Push messages become notifications, and a refreshed token reaches the server. */
@RunWith(AppTestRunner.class)
public class PushTest {
    /**
     * Builds a fresh service, hands it a message whose data holds only the message key, and
     * returns every notification posted so far.
     */
    static List<Notification> deliver(String message) {
        FCMMessageService service = Robolectric.setupService(FCMMessageService.class);
        service.onMessageReceived(new RemoteMessage("sender", Map.of("message", message)));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    static Intent opens(Notification notification) {
        // The PendingIntent's shadow exposes the intent it wraps, which is what tapping the
        // notification would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void noticeOpensItsPostAndAShortMessagePostsNothing() {
        List<Notification> posted = deliver("n:@@:12:@@:0:@@:총회 공지");
        assertEquals(1, posted.size());
        assertEquals("총회 공지", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent intent = opens(posted.get(0));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("12", intent.getStringExtra("ItemIdx"));
        assertEquals(0, intent.getIntExtra("BoardDiv", -1));
        // The count stays at one, so a message with too few fields adds no notification.
        assertEquals(1, deliver("too:@@:short").size());
    }

    @Test
    public void noticeSwitchedOffPostsNothing() {
        Context app = RuntimeEnvironment.getApplication();
        // Setting noti_notice_pre to false in the default preferences switches notices off.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("noti_notice_pre", false).commit();
        assertEquals(0, deliver("n:@@:13:@@:0:@@:다음 공지").size());
    }

    @Test
    public void refreshedTokenIsWhatTheNextLoginSends() {
        // The stored registration id and the member's token are cleared, so a match afterwards can
        // only come from this refresh and login.
        FCMMessageService.registration_id = null;
        Robolectric.setupService(FCMIDService.class).onTokenRefresh();
        AppServer.Member member = AppServer.running.members.get(4);
        member.token = null;
        LoginActivityTest.lineNumber(member.phone);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Await.until(login::isFinishing);
        assertTrue(Common.isLogin(login));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), member.token);
    }
}
