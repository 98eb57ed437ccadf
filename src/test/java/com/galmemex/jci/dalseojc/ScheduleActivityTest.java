/*
 * Drives ScheduleActivity under Robolectric, stepping months with the arrow buttons and counting
 * the rows each reload leaves in the list. press records the toast count before its click and
 * hands it to loaded, which waits for either an adapter or a newer toast and counts no adapter as
 * zero rows. shown joins the year and month labels into a key that the tests compare as a string.
 */
package com.galmemex.jci.dalseojc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The schedule by month and by year, and a schedule's detail. */
@RunWith(AppTestRunner.class)
public class ScheduleActivityTest {
    /** Presses a button that reloads the list; returns its rows. */
    static int press(ScheduleActivity schedule, int button) {
        // Any toast from this reload can only raise the count past this baseline.
        int toasts = ShadowToast.shownToastCount();
        schedule.findViewById(button).performClick();
        return loaded(schedule, toasts);
    }

    /** Waits for the new list, or for the notice of an empty one, and returns its rows. */
    static int loaded(ScheduleActivity schedule, int toasts) {
        ListView list = schedule.findViewById(android.R.id.list);
        Await.until(() -> list.getAdapter() != null || ShadowToast.shownToastCount() > toasts);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    static String shown(ScheduleActivity schedule) {
        return ((TextView) schedule.findViewById(R.id.txt_year)).getText() + "-" + ((TextView) schedule.findViewById(R.id.txt_month)).getText();
    }

    @Test
    public void monthAndYearViewsListTheirSchedulesAndShowDetails() throws Exception {
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, new Intent().putExtra("ScheduleDiv", 0)).setup().get();
        int rows = loaded(schedule, 0);
        // The seeded schedules are in December 2026: the arrows move there from today.
        for (int i = 0; i < 1000 && !shown(schedule).equals("2026-12"); i++)
            rows = press(schedule, shown(schedule).compareTo("2026-12") > 0 ? R.id.btn_left : R.id.btn_right);
        // String order matches date order here only because months show two digits, as "2027-02"
        // below; the cap of 1000 presses bounds the walk.
        assertEquals(2, rows);
        ListView list = schedule.findViewById(android.R.id.list);
        assertEquals("송년회", ((ItemList) list.getAdapter().getItem(1)).getListText1());
        assertEquals(1, press(schedule, R.id.btn_right));
        assertEquals(2, press(schedule, R.id.btn_left));
        // The month before December has no schedules, so there are no rows, just the
        // empty-schedule toast.
        assertEquals(0, press(schedule, R.id.btn_left));
        assertEquals(schedule.getString(R.string.empty_schedule), ShadowToast.getTextOfLatestToast());
        assertEquals(2, press(schedule, R.id.btn_right));
        int toasts = ShadowToast.shownToastCount();
        try (Network network = Network.holdingNextListLoad()) {
            // the mode changes while the month's next, empty, page is still loading
            AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
            // A touch scroll, then onScroll with first visible 0, 2 visible and 2 in total, puts
            // the last row on screen so the next page is asked for.
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            scroll.onScroll(list, 0, 2, 2);
            network.awaitHeld();
            schedule.findViewById(R.id.btn_schedule_year).performClick();
            Await.settle();
        }
        // These are all three 2026 schedules; the toast count still equal to its value before the
        // scroll shows that the month page loading at the switch added no rows and no empty notice
        // afterwards.
        assertEquals(3, loaded(schedule, toasts));
        Await.settle();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // A visitor gets only the not-member toast; after setIsLogin the same row opens its detail
        // dialog.
        shadowOf(list).performItemClick(0);
        assertEquals(schedule.getString(R.string.login_not_member), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        Common.setIsLogin(schedule, true);
        shadowOf(list).performItemClick(0);
        Await.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("정기총회", shadowOf(detail).getTitle().toString());
        assertEquals("12월 정기총회", shadowOf(detail).getMessage().toString());
    }

    @Test
    public void monthStepsFromTheLastDayOfAMonthToTheNextMonth() throws Exception {
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // mCurrentTime is private; from 31 January, adding a month by day number would give 31
        // February, which rolls to 3 March in 2027.
        Field now = ScheduleActivity.class.getDeclaredField("mCurrentTime");
        now.setAccessible(true);
        now.set(schedule, new GregorianCalendar(2027, Calendar.JANUARY, 31).getTime());
        press(schedule, R.id.btn_right);
        assertEquals("2027-02", shown(schedule));
    }
}
