package com.galmemex.jci.dalseojc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.AppServer;

/** The boards, their paging, opening posts and writing. */
@RunWith(AppTestRunner.class)
public class CommunityActivityTest {
    static CommunityActivity open(int board) {
        return Robolectric.buildActivity(CommunityActivity.class, new Intent().putExtra("BoardDiv", board)).setup().get();
    }

    static ListView awaitRows(CommunityActivity board, int rows) {
        ListView list = board.findViewById(android.R.id.list);
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    static String opened(CommunityActivity board, ListView list, int position) {
        shadowOf(list).performItemClick(position);
        Intent next = shadowOf(board).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName() + " " + next.getStringExtra("ItemIdx") + " " + next.getIntExtra("BoardDiv", -1);
    }

    @Test
    public void boardsListPageAndOpenPosts() {
        List<AppServer.Post> posts = AppServer.running.posts.stream().filter(p -> p.board.equals("10")).collect(Collectors.toList());
        CommunityActivity board = open(10);
        ListView list = awaitRows(board, AppServer.PAGE_SIZE);
        AppServer.Post newest = posts.get(posts.size() - 1);
        assertEquals(newest.title, ((ItemList) list.getAdapter().getItem(0)).getListText1());
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScroll(list, AppServer.PAGE_SIZE - 4, 4, AppServer.PAGE_SIZE);
        awaitRows(board, posts.size());

        assertNull(opened(board, list, 0));
        assertEquals(board.getString(R.string.login_not_member), ShadowToast.getTextOfLatestToast());
        Common.setIsLogin(board, true);
        assertEquals(CommunityViewActivity.class.getName() + " " + newest.idx + " 10", opened(board, list, 0));

        Common.setIsLogin(board, false);
        board.findViewById(R.id.btn_community_3_01).performClick();
        List<AppServer.Post> activity = AppServer.running.posts.stream().filter(p -> p.board.equals("20")).collect(Collectors.toList());
        list = awaitRows(board, activity.size());
        assertEquals(CommunityViewActivity.class.getName() + " " + activity.get(activity.size() - 1).idx + " 20", opened(board, list, 0));
    }

    @Test
    public void adBoardRowsActByViewType() throws Exception {
        CommunityActivity board = open(20);
        int posts = (int) AppServer.running.posts.stream().filter(p -> p.board.equals("20")).count();
        ListView first = awaitRows(board, posts);
        try (Network network = Network.holdingNextListLoad()) {
            // the board changes while its next, empty, page is still loading
            AbsListView.OnScrollListener scroll = shadowOf(first).getOnScrollListener();
            scroll.onScrollStateChanged(first, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            scroll.onScroll(first, 0, posts, posts);
            network.awaitHeld();
            board.findViewById(R.id.btn_community_3_04).performClick();
            Await.settle();
        }
        List<String[]> ads = AppServer.running.ads;
        ListView list = awaitRows(board, ads.size());
        Await.settle();
        assertEquals(ads.size(), list.getAdapter().getCount());
        assertEquals(0, ShadowToast.shownToastCount());
        for (int row = 0; row < ads.size(); row++) {
            String[] ad = ads.get(ads.size() - 1 - row);
            shadowOf(list).performItemClick(row);
            Intent next = shadowOf(board).getNextStartedActivity();
            if (ad[3].equals("0"))
                assertEquals(ad[2], next.getDataString());
            else if (ad[3].equals("2"))
                assertEquals("tel:" + ad[4], next.getDataString());
            else
                assertEquals(ad[2], next.getStringExtra("LinkUrl"));
        }
    }

    @Test
    public void writingNeedsLogin() {
        CommunityActivity board = open(10);
        awaitRows(board, AppServer.PAGE_SIZE);
        board.findViewById(R.id.btn_write).performClick();
        assertEquals(board.getString(R.string.login_not_member), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(board).getNextStartedActivity());
        Common.setIsLogin(board, true);
        board.findViewById(R.id.btn_write).performClick();
        Intent write = shadowOf(board).getNextStartedActivity();
        assertEquals(CommunityWriteActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(10, write.getIntExtra("BoardDiv", -1));
    }
}
