package com.galmemex.jci.dalseojc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.AppServer;

/** A post's page, its comments and what the page asks for. */
@RunWith(AppTestRunner.class)
public class CommunityViewActivityTest {
    static CommunityViewActivity open(String idx, int board, String member) {
        Common.setIsLogin(org.robolectric.RuntimeEnvironment.getApplication(), member != null);
        Common.setWhoIdx(org.robolectric.RuntimeEnvironment.getApplication(), member);
        Intent intent = new Intent().putExtra("ItemIdx", idx).putExtra("BoardDiv", board);
        CommunityViewActivity view = Robolectric.buildActivity(CommunityViewActivity.class, intent).setup().get();
        ListView list = view.findViewById(android.R.id.list);
        Await.until(() -> list.getAdapter() != null);
        return view;
    }

    /** Rows under the page's header, once the list has them. */
    static ListView awaitComments(CommunityViewActivity view, int comments) {
        ListView list = view.findViewById(android.R.id.list);
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == comments + 1);
        return list;
    }

    static WebView web(CommunityViewActivity view) {
        return (WebView) shadowOf((ListView) view.findViewById(android.R.id.list)).getHeaderViews().get(0).findViewById(R.id.webview);
    }

    /** Sends the comment box; a sent text is cleared once the server took it. */
    static void send(CommunityViewActivity view, String text) {
        EditText box = view.findViewById(R.id.comment);
        box.setText(text);
        view.findViewById(R.id.btn_comment).performClick();
        if (!text.isEmpty())
            Await.until(() -> box.getText().length() == 0);
    }

    static void menu(ListView list, int row, int choice) {
        shadowOf(list).performItemClick(row + 1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Optional<AppServer.Comment> comment(String post, String text) {
        return AppServer.running.comments.stream().filter(c -> c.post.equals(post) && c.text.equals(text)).findFirst();
    }

    @Test
    public void pageAndCommentsLoadAndPage() {
        CommunityViewActivity view = open("20", 10, "2");
        assertEquals("https://board.example/board/board_view.php?jci_div=101&idx=20&memberid=2", shadowOf(web(view)).getLastLoadedUrl());
        long total = AppServer.running.comments.stream().filter(c -> c.post.equals("20")).count();
        ListView list = awaitComments(view, AppServer.PAGE_SIZE);
        ItemList reply = (ItemList) list.getAdapter().getItem(2);
        assertEquals(1, reply.getListIcon());
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScroll(list, 6, 5, AppServer.PAGE_SIZE + 1);
        awaitComments(view, (int) total);
    }

    @Test
    public void commentsAreAddedChangedRepliedAndGuarded() {
        CommunityViewActivity view = open("19", 10, "1");
        ListView list = awaitComments(view, 0);
        send(view, "");
        assertEquals(view.getString(R.string.comment_notinput), ShadowToast.getTextOfLatestToast());

        send(view, "첫 댓글");
        list = awaitComments(view, 1);
        assertTrue(comment("19", "첫 댓글").isPresent());

        menu(list, 0, 0);
        assertEquals("첫 댓글", ((EditText) view.findViewById(R.id.comment)).getText().toString());
        send(view, "고친 댓글");
        assertTrue(comment("19", "고친 댓글").isPresent());
        list = awaitComments(view, 1);

        menu(list, 0, 4);
        send(view, "답글");
        list = awaitComments(view, 2);
        assertEquals(comment("19", "고친 댓글").get().idx, comment("19", "답글").get().parent);

        AppServer.Member writer = AppServer.running.members.get(0);
        menu(list, 0, 2);
        assertEquals("smsto:" + writer.phone, shadowOf(view).getNextStartedActivity().getDataString());
        menu(list, 0, 3);
        assertEquals("tel:" + writer.phone, shadowOf(view).getNextStartedActivity().getDataString());

        menu(list, 0, 1);
        list = awaitComments(view, 0);
        assertFalse(comment("19", "답글").isPresent());

        CommunityViewActivity other = open("20", 10, "3");
        ListView others = awaitComments(other, AppServer.PAGE_SIZE);
        menu(others, 0, 0);
        assertEquals(other.getString(R.string.comment_update_permission), ShadowToast.getTextOfLatestToast());
        menu(others, 0, 1);
        assertEquals(other.getString(R.string.comment_delete_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageMessagesDoWhatTheyName() throws Exception {
        Common.sendCommunityWritePost(new String[] {"지울 글", "내용", "21", "0", "1"}, "");
        String idx = AppServer.running.posts.get(AppServer.running.posts.size() - 1).idx;
        CommunityViewActivity view = open(idx, 21, null);
        CommunityViewActivity.WebViewCall call = (CommunityViewActivity.WebViewCall) shadowOf(web(view)).getJavascriptInterface("WebViewCall");

        call.setMessage("login", "");
        ShadowActivity.IntentForResult login = shadowOf(view).getNextStartedActivityForResult();
        assertEquals("CommunityViewActivity", login.intent.getStringExtra("Activity"));
        Common.setWhoIdx(view, "1");
        web(view).loadUrl("about:blank");
        shadowOf(view).receiveResult(login.intent, Activity.RESULT_OK, login.intent);
        assertTrue(shadowOf(web(view)).getLastLoadedUrl().endsWith("&idx=" + idx + "&memberid=1"));

        call.setMessage("modify", idx);
        Intent modify = shadowOf(view).getNextStartedActivity();
        assertTrue(modify.getBooleanExtra("IsModify", false));
        assertEquals(idx, modify.getStringExtra("ItemIdx"));
        assertEquals(21, modify.getIntExtra("BoardDiv", -1));
        IntroActivityTest.pageMessagesStartTheirIntents(view, call::setMessage);
        IntroActivityTest.linksToOtherSitesOpenInTheBrowser(view, web(view), AppServer.FILES + "photo1.png");

        call.setMessage("delete", idx);
        Await.until(view::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertFalse(AppServer.running.posts.stream().anyMatch(p -> p.idx.equals(idx)));
    }

    @Test
    public void documentsOpenAndImagesSaveIntoTheAppFolder() {
        CommunityViewActivity view = open("2", 0, "1");
        String document = AppServer.FILES + "rules.pdf";
        File saved = new File(Common.getFileDir() + "rules.pdf");
        saved.delete();
        shadowOf(web(view)).getWebViewClient().onPageStarted(web(view), document, null);
        Await.until(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent open = shadowOf(view).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        assertEquals(saved.getPath(), open.getData().getPath());
        assertTrue(saved.length() > 0);

        WebView.HitTestResult hit = new WebView.HitTestResult();
        hit.setType(WebView.HitTestResult.IMAGE_TYPE);
        hit.setExtra(AppServer.FILES + "photo1.png");
        shadowOf(web(view)).setHitTestResult(hit);
        ContextMenuBuilder menu = new ContextMenuBuilder(view);
        view.onCreateContextMenu(menu, web(view), null);
        menu.performIdentifierAction(Menu.FIRST, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> view.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(Common.getFileDir() + "photo1.png").length() > 0);

        try (Network offline = Network.offline()) {
            menu.performIdentifierAction(Menu.FIRST, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Await.until(() -> view.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
