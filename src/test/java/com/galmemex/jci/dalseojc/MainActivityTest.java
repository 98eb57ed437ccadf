/*
 * Exercises MainActivity against the stub AppServer: the slogan and the five advertisement slots
 * it downloads, what a tap does for each kind of ad, and where each menu button and options item
 * leads. Downloads complete off the test thread, so each test waits with Await.until for a visible
 * effect, such as a view's text or a BitmapDrawable in an ad slot, before asserting. Ad slots are
 * found as img_advertise1 plus an offset, which relies on the five ids being consecutive. One test
 * trims the server's ad list and restores it in a finally block, because AppServer.running is
 * shared by every test.
 */
package com.galmemex.jci.dalseojc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stub.AppServer;

/** The home screen's slogan, ads and menus. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsAndKeepsSloganAndFlipsDownloadedAds() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server sends the slogan as HTML while the view shows rendered text, so the expected
        // text is the Html.fromHtml rendering.
        String slogan = Html.fromHtml(AppServer.running.slogan).toString();
        TextView text = main.findViewById(R.id.txt_slogan);
        Await.until(() -> text.getText().toString().equals(slogan));
        // The raw HTML is stored as well, which is what lets a later instance show it without a
        // download.
        assertEquals(AppServer.running.slogan, Common.getSlogan(main));

        ImageView[] ads = new ImageView[5];
        for (int i = 0; i < ads.length; i++)
            ads[i] = main.findViewById(R.id.img_advertise1 + i);
        Await.until(() -> ads[4].getDrawable() instanceof BitmapDrawable);
        // Once the fifth slot holds a bitmap, the first slot's bitmap must be 64 pixels wide and
        // the flipper must be cycling through the ads.
        assertEquals(64, ((BitmapDrawable) ads[0].getDrawable()).getBitmap().getWidth());
        assertTrue(((android.widget.ViewFlipper) main.findViewById(R.id.flipper)).isFlipping());

        // A fresh MainActivity, created without waiting for any download, must already show the
        // slogan the first one stored.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(slogan, ((TextView) again.findViewById(R.id.txt_slogan)).getText().toString());
    }

    @Test
    public void adTapActsByViewType() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView[] ads = new ImageView[3];
        for (int i = 0; i < ads.length; i++)
            ads[i] = main.findViewById(R.id.img_advertise1 + i);
        Await.until(() -> ads[2].getDrawable() instanceof BitmapDrawable);
        // Clears intents queued at start-up, such as the login screen, so each
        // getNextStartedActivity below returns the intent of exactly one ad tap.
        shadowOf(main).clearNextStartedActivities();

        // The first three seeded ads are, in order, an in-app web link, an outside link and a
        // phone call; as the asserts show, index 2 of a row holds the link and index 4 the phone
        // number.
        String[] webAd = AppServer.running.ads.get(0), outsideAd = AppServer.running.ads.get(1), callAd = AppServer.running.ads.get(2);
        ads[0].performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(webAd[2], web.getStringExtra("LinkUrl"));
        ads[1].performClick();
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(outsideAd[2], outside.getDataString());
        ads[2].performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + callAd[4], call.getDataString());
    }

    @Test
    public void slotsWithoutAnAdAreHiddenAndIgnoredOnEveryScreen() {
        // A copy of the full ad list, so the finally block can restore it for later tests.
        List<String[]> seeded = List.copyOf(AppServer.running.ads);
        synchronized (AppServer.running) {
            // Only the first three ads remain, so slots four and five have no ad behind them.
            AppServer.running.ads.subList(3, seeded.size()).clear();
        }
        try {
            int toasts = ShadowToast.shownToastCount();
            // The schedule and board screens are loaded and waited on first, with helpers from
            // their own tests, before their ad slots are checked alongside the home and intro
            // screens.
            ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
            ScheduleActivityTest.loaded(schedule, toasts);
            CommunityActivity board = CommunityActivityTest.open(0);
            CommunityActivityTest.awaitRows(board, (int) AppServer.running.posts.stream().filter(p -> p.board.equals("0")).count());
            Activity[] screens = {Robolectric.buildActivity(MainActivity.class).setup().get(), IntroActivityTest.open(0), schedule, board};
            for (Activity screen : screens) {
                ImageView[] ads = new ImageView[5];
                for (int i = 0; i < ads.length; i++)
                    ads[i] = screen.findViewById(R.id.img_advertise1 + i);
                Await.until(() -> ads[2].getDrawable() instanceof BitmapDrawable);
                // An empty slot is hidden, and tapping the fifth, also empty, must start nothing.
                assertEquals(View.GONE, ads[3].getVisibility());
                shadowOf(screen).clearNextStartedActivities();
                ads[4].performClick();
                assertNull(shadowOf(screen).getNextStartedActivity());
            }
        } finally {
            synchronized (AppServer.running) {
                AppServer.running.ads.clear();
                AppServer.running.ads.addAll(seeded);
            }
        }
    }

    /**
     * Taps the view with the given id and returns the intent it started, or null if the tap
     * started nothing.
     */
    private static Intent click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void menuButtonsOpenTheirScreensAndTalkAndLocalIntroNeedLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A logged-out start opens LoginActivity first; btn_00 and btn_02 then only show the
        // not-a-member toast.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        for (int id : new int[] {R.id.btn_00, R.id.btn_02}) {
            assertNull(click(main, id));
            assertEquals(main.getString(R.string.login_not_member), ShadowToast.getTextOfLatestToast());
        }

        Common.setIsLogin(main, true);
        assertEquals(TalkActivity.class.getName(), click(main, R.id.btn_00).getComponent().getClassName());
        // Each row pairs a button with the int extra its screen receives; screens and keys give,
        // at the same index, the class started and the extra's name. For example, btn_02 opens
        // IntroActivity with IntroDiv 10, and btn_05 opens ScheduleActivity with ScheduleDiv 0.
        int[][] extras = {{R.id.btn_01, 0}, {R.id.btn_02, 10}, {R.id.btn_03, 20}, {R.id.btn_04, 0}, {R.id.btn_05, 0}, {R.id.btn_06, 10}};
        Class<?>[] screens = {IntroActivity.class, IntroActivity.class, CommunityActivity.class, CommunityActivity.class,
                ScheduleActivity.class, CommunityActivity.class};
        String[] keys = {"IntroDiv", "IntroDiv", "BoardDiv", "BoardDiv", "ScheduleDiv", "BoardDiv"};
        for (int i = 0; i < extras.length; i++) {
            Intent next = click(main, extras[i][0]);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(extras[i][1], next.getIntExtra(keys[i], -1));
        }

        // RoboMenu is filled by the activity's own onCreateOptionsMenu, so item 0 is settings and
        // item 1 is sharing, as asserted below.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.getItem(0));
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(menu.getItem(1));
        // The share item starts a chooser, so the real share intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://market.android.com/details?id=" + main.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
