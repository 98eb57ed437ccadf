/*
 * Opens TalkActivity and WebViewActivity under Robolectric and reads the last URL their WebView
 * loaded, before and after a login. loginRoundTrip calls the page's JavaScript bridge directly
 * instead of clicking a link, checks the LoginActivity request, changes the stored member, and
 * feeds back RESULT_OK so each test can see what the reload loads.
 */
package com.galmemex.jci.dalseojc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The chat page and the in-app page, each with its login round trip. */
@RunWith(AppTestRunner.class)
public class WebViewActivityTest {
    /** The page's "login" message opens LoginActivity named after the screen; RESULT_OK reloads. */
    private static void loginRoundTrip(WebViewActivity activity, String name) {
        WebView web = activity.findViewById(R.id.webview);
        ((WebViewActivity.WebViewCall) shadowOf(web).getJavascriptInterface("WebViewCall")).setMessage("login", "");
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(name, login.intent.getStringExtra("Activity"));
        // This is set before the result arrives, so a reload that rereads the member carries 7.
        Common.setWhoIdx(activity, "7");
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, login.intent);
    }

    @Test
    public void talkShowsTheChatPageForTheMember() {
        // This is stored on the application before the activity starts, so the first URL already
        // carries memberid=3.
        Common.setWhoIdx(org.robolectric.RuntimeEnvironment.getApplication(), "3");
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        WebView web = talk.findViewById(R.id.webview);
        assertEquals(Common.ADDRESS_CHATTING + "&memberid=3", shadowOf(web).getLastLoadedUrl());
        loginRoundTrip(talk, "TalkActivity");
        assertEquals(Common.ADDRESS_CHATTING + "&memberid=7", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void webViewShowsTheLinkUrl() {
        String link = "https://app-server.example/jci_intro/jci_intro_1.html";
        Intent intent = new Intent().putExtra("LinkUrl", link);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // With the page blanked first, the last URL can only be the link again if the login result
        // loaded it anew.
        web.loadUrl("about:blank");
        loginRoundTrip(page, "WebViewActivity");
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }
}
