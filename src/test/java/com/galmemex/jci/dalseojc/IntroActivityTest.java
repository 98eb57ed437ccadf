package com.galmemex.jci.dalseojc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stub.AppServer;

/** The intro pages with their page bridge, and the member directory. */
@RunWith(AppTestRunner.class)
public class IntroActivityTest {
    static IntroActivity open(int introDiv) {
        Intent intent = new Intent().putExtra("IntroDiv", introDiv);
        return Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
    }

    static String loaded(IntroActivity intro) {
        return shadowOf((WebView) intro.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void tabsLoadTheirPagesAndThePageBridgeStartsIntents() {
        IntroActivity intro = open(0);
        assertEquals("https://app.service.example/jci_intro/jci_intro_1.html", loaded(intro));
        for (int i = 1; i < 4; i++) {
            intro.findViewById(R.id.btn_intro_1_01 + i).performClick();
            assertEquals("https://app.service.example/jci_intro/jci_intro_" + (i + 1) + ".html", loaded(intro));
        }
        IntroActivity local = open(10);
        assertEquals("https://app.service.example/jci_intro/101/intro_1.html", loaded(local));
        local.findViewById(R.id.btn_intro_2_02).performClick();
        assertEquals("https://app.service.example/jci_intro/101/organ_2.html", loaded(local));

        WebView web = local.findViewById(R.id.webview);
        IntroActivity.WebViewCall call = (IntroActivity.WebViewCall) shadowOf(web).getJavascriptInterface("WebViewCall");
        pageMessagesStartTheirIntents(local, call::setMessage);
        linksToOtherSitesOpenInTheBrowser(local, web, "https://app.service.example/jci_intro/101/intro_1.html");
    }

    /** Keeps the bridge to the app's pages: a link to another site is the browser's. */
    static void linksToOtherSitesOpenInTheBrowser(Activity activity, WebView web, String ownPage) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, ownPage));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.org/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/", browser.getDataString());
    }

    /** A page's sms, call, mail, share and open messages, as the intents they start. */
    static void pageMessagesStartTheirIntents(Activity activity, BiConsumer<String, String> call) {
        call.accept("sms", "0101");
        assertEquals("smsto:0101", shadowOf(activity).getNextStartedActivity().getDataString());
        call.accept("call", "0102");
        assertEquals("tel:0102", shadowOf(activity).getNextStartedActivity().getDataString());
        call.accept("mail", "a@example.org");
        assertEquals("mailto:a@example.org", shadowOf(activity).getNextStartedActivity().getDataString());
        call.accept("share", "https://example.org/x");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.org/x", share.getStringExtra(Intent.EXTRA_TEXT));
        call.accept("open", "https://example.org/y");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org/y", open.getDataString());
    }

    static List<AppServer.Member> group(String group) {
        return AppServer.running.members.stream().filter(m -> m.group.equals(group)).collect(Collectors.toList());
    }

    static ListView listAfter(IntroActivity intro, int button, int rows) {
        intro.findViewById(button).performClick();
        ListView list = intro.findViewById(android.R.id.list);
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    static Intent pick(IntroActivity intro, int choice) {
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(choice);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(intro).getNextStartedActivity();
    }

    @Test
    public void memberGroupsListSearchPageAndOfferSmsOrCall() {
        IntroActivity intro = open(10);
        ListView list = intro.findViewById(android.R.id.list);
        List<AppServer.Member> second = group("2");
        listAfter(intro, R.id.btn_intro_2_04, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(second.get(2).name, ((TextView) row.findViewById(R.id.row_name3)).getText().toString());
        row.findViewById(R.id.row_photo2).performClick();
        assertEquals("smsto:" + second.get(1).phone, pick(intro, 0).getDataString());
        listAfter(intro, R.id.btn_intro_2_05, (group("3").size() + 2) / 3);
        listAfter(intro, R.id.btn_intro_2_06, group("4").size());

        List<AppServer.Member> first = group("1");
        listAfter(intro, R.id.btn_intro_2_03, AppServer.PAGE_SIZE);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScroll(list, AppServer.PAGE_SIZE - 5, 5, AppServer.PAGE_SIZE);
        Await.until(() -> list.getAdapter().getCount() == first.size());
        row = list.getAdapter().getView(0, null, list);
        assertEquals(first.get(0).name, ((TextView) row.findViewById(R.id.row_name)).getText().toString());

        shadowOf(list).performItemClick(1);
        assertEquals("smsto:" + first.get(1).phone, pick(intro, 0).getDataString());
        shadowOf(list).performItemClick(2);
        Intent call = pick(intro, 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + first.get(2).phone, call.getDataString());

        AppServer.Member wanted = first.get(3);
        ((EditText) intro.findViewById(R.id.searchtext)).setText(wanted.name.substring(0, 2));
        intro.findViewById(R.id.btn_search).performClick();
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(wanted.id, ((ItemList) list.getAdapter().getItem(0)).getListNum());
    }
}
