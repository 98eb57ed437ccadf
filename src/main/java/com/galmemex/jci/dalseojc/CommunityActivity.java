/*
 * Shows community board lists in a ListView, switches boards from three rows of menu buttons and
 * loads pages from a web endpoint on worker threads. selectView clears the list through removeList
 * and starts listProcess. listProcess fetches text through getList into mList and posts a message
 * carrying the load count to MyHandler. On the main thread, handleMessage builds a new adapter
 * with showList for page 0 or appends with addList for later pages. Scrolling to the bottom while
 * mLockListView is false raises mPage and starts the next load. A separate thread fetches
 * advertisement rows once in onCreate and fills the image flipper, whose clicks open a viewer, a
 * call or WebViewActivity.
 */
package com.galmemex.jci.dalseojc;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Board codes are grouped by tens: 0–1 for the first button row, 10–13 for the second and 20–23
 * for the third. Button index is the code minus its group base.
 */
public class CommunityActivity extends ListActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    /**
     * mMenuSelected holds one of these codes. It is also sent as the BoardDiv extra to the view
     * and write screens, and as board_div in the list request.
     */
    protected static final int MENU_0 = 0;
    protected static final int MENU_1 = 1;
    protected static final int MENU_10 = 10;
    protected static final int MENU_11 = 11;
    protected static final int MENU_12 = 12;
    protected static final int MENU_13 = 13;
    protected static final int MENU_20 = 20;
    protected static final int MENU_21 = 21;
    protected static final int MENU_22 = 22;
    /** The ad board: MENU_23 - MENU_20 = 3 highlights the fourth button of mBtn_3. */
    protected static final int MENU_23 = 23;

    /**
     * Dialog id built by onCreateDialog as a spinner showing the login_try text.
     */
    protected static final int DIALOG_LOADING_TRY = 1;

    /**
     * Message codes for MyHandler. MESSAGE_LOADING_FAILED and MESSAGE_SHOW_LIST carry in arg1 the
     * mListLoad value that was current when their load began.
     */
    protected static final int MESSAGE_LOADING_START = 1;
    protected static final int MESSAGE_LOADING_FAILED = 2;
    protected static final int MESSAGE_SHOW_LIST = 3;
    protected static final int MESSAGE_ADVERTISE_LIST = 4;
    protected static final int MESSAGE_ADVERTISE_NEXT = 5;

    /**
     * Request codes for startActivityForResult. Both the view screen and the write screen return
     * through WRITE_FROM_COMMUNITY, which reloads the list on RESULT_OK.
     */
    protected static final int LOGIN_FROM_COMMUNITY = 1;
    protected static final int WRITE_FROM_COMMUNITY = 0;

    protected static final String TAG = "CommunityActivity";

    /**
     * Current board code. It starts as MENU_0 unless the BoardDiv extra of the launching intent
     * sets it.
     */
    private int mMenuSelected = 0;

    /**
     * True while a page load is in flight or no list is shown, so onScroll starts no further load.
     * showList, addList and a failed later page clear it.
     */
    private boolean mLockListView = false;
    /**
     * Set by the first scroll-state change, so onScroll, which can also fire when the list is
     * first laid out, loads more only once the user has scrolled.
     */
    private boolean mScrollChanged = false;

    private LinearLayout mLayout_DIV01;
    private LinearLayout mLayout_DIV02;
    private LinearLayout mLayout_DIV03;
    private LinearLayout mLayout_WRITE;
    private Button mBtn_write;

    /**
     * Zero-based page number sent with each list request. A reply for page 0 replaces the list,
     * and a reply for a higher page is appended.
     */
    private int mPage = 0;
    /** Counts the lists that removeList starts; a reply for an earlier one is dropped. */
    private int mListLoad = 0;

    /**
     * Rows behind mAdapter. addList appends to this list in place and then notifies the adapter.
     */
    private ArrayList<ItemList> mArraylist;

    /**
     * Parallel lists filled by advertiseList, where entry i belongs to mAdvertise[i]. They are
     * null until the first advertisement reply has been handled.
     */
    private ArrayList<String> mListAdvertiseIdx;
    private ArrayList<String> mListAdvertiseUrl;
    private ArrayList<String> mListAdvertiseViewDiv;
    private ArrayList<String> mListAdvertisePhone;

    /**
     * Raw text of the last board reply: rows separated by <split> and fields by tabs. getList sets
     * it to empty when no <split> is present.
     */
    private String mList;
    /**
     * Raw advertisement reply: rows separated by newlines and fields by tabs.
     */
    private String mListAdvertise;

    /**
     * Buttons are looked up by adding the index to the first button's resource id, so the ids
     * within each row must be consecutive.
     */
    private Button[] mBtn_1 = new Button[2];
    private Button[] mBtn_2 = new Button[4];
    private Button[] mBtn_3 = new Button[4];

    /**
     * Five advertisement slots inside mFlipper, looked up by consecutive ids like the buttons.
     */
    private ImageView[] mAdvertise = new ImageView[5];

    private ViewFlipper mFlipper;
    private ListAdapter mAdapter;
    private ListView mListView;
    private LinearLayout mProgressLayout;

    /**
     * Created with the activity on the main thread, so its messages are handled there. The worker
     * threads post to it rather than touching views themselves.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.community);

        for (int i = 0; i < mBtn_1.length; i++) {
            mBtn_1[i] = (Button) findViewById(R.id.btn_community_1_01 + i);
            mBtn_1[i].setOnClickListener(this);
        }
        for (int i = 0; i < mBtn_2.length; i++) {
            mBtn_2[i] = (Button) findViewById(R.id.btn_community_2_01 + i);
            mBtn_2[i].setOnClickListener(this);
        }
        for (int i = 0; i < mBtn_3.length; i++) {
            mBtn_3[i] = (Button) findViewById(R.id.btn_community_3_01 + i);
            mBtn_3[i].setOnClickListener(this);
        }

        mLayout_DIV01 = (LinearLayout) findViewById(R.id.layout_div01);
        mLayout_DIV02 = (LinearLayout) findViewById(R.id.layout_div02);
        mLayout_DIV03 = (LinearLayout) findViewById(R.id.layout_div03);
        mLayout_WRITE = (LinearLayout) findViewById(R.id.layout_write);
        mBtn_write = (Button) findViewById(R.id.btn_write);
        mBtn_write.setOnClickListener(this);

        // Paging stays locked until showList has displayed the first page.
        mLockListView = true;
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnScrollListener(this);

        mProgressLayout = (LinearLayout) findViewById(R.id.footer);

        // A launching intent may preselect a board through the BoardDiv extra. Without extras, the
        // first notice board is shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mMenuSelected = extras.getInt("BoardDiv");
        }

        // This needs the layouts and buttons found above, because it sets their visibility and
        // highlight.
        selectView();

        for (int i = 0; i < mAdvertise.length; i++) {
            mAdvertise[i] = (ImageView) findViewById(R.id.img_advertise1 + i);
            mAdvertise[i].setOnClickListener(this);
        }
        mFlipper = (ViewFlipper) findViewById(R.id.flipper);

        // Advertisement rows load once per activity, independently of board switches.
        new Thread(listAdvertiseProcess).start();
    }

    /**
     * Clears the current list, starts loading page 0 of mMenuSelected and updates the menu. Only
     * the first code of a group switches the visible button row; the other codes keep the current
     * row and only move the highlight. In the third group each code also sets the write area.
     * Example: code 12 highlights mBtn_2[2] in yellow and turns the other three white.
     */
    private void selectView() {
        // removeList must run before the thread starts, so the new load reads the incremented
        // mListLoad and sees mPage at 0.
        removeList();
        new Thread(listProcess).start();

        switch (mMenuSelected) {
            case MENU_0:
            case MENU_1:
                if (mMenuSelected == MENU_0) {
                    mLayout_DIV01.setVisibility(View.VISIBLE);
                    mLayout_DIV02.setVisibility(View.GONE);
                    mLayout_DIV03.setVisibility(View.GONE);
                    mLayout_WRITE.setVisibility(View.GONE);
                }

                for (int i = 0; i < mBtn_1.length; i++) {
                    // The highlighted button's index is the code minus the group base, e.g. MENU_1
                    // - MENU_0 = 1.
                    if (i == mMenuSelected - MENU_0) {
                        mBtn_1[i].setBackgroundResource(R.drawable.menu_back_click);
                        mBtn_1[i].setTextColor(Color.YELLOW);
                    } else {
                        mBtn_1[i].setBackgroundResource(R.drawable.menu_back);
                        mBtn_1[i].setTextColor(Color.WHITE);
                    }
                }
                break;
            case MENU_10:
            case MENU_11:
            case MENU_12:
            case MENU_13:
                if (mMenuSelected == MENU_10) {
                    mLayout_DIV01.setVisibility(View.GONE);
                    mLayout_DIV02.setVisibility(View.VISIBLE);
                    mLayout_DIV03.setVisibility(View.GONE);
                    mLayout_WRITE.setVisibility(View.VISIBLE);
                }

                for (int i = 0; i < mBtn_2.length; i++) {
                    if (i == mMenuSelected - MENU_10) {
                        mBtn_2[i].setBackgroundResource(R.drawable.menu_back_click);
                        mBtn_2[i].setTextColor(Color.YELLOW);
                    } else {
                        mBtn_2[i].setBackgroundResource(R.drawable.menu_back);
                        mBtn_2[i].setTextColor(Color.WHITE);
                    }
                }
                break;
            case MENU_20:
            case MENU_21:
            case MENU_22:
            case MENU_23:
                switch (mMenuSelected) {
                    case MENU_20:
                        mLayout_DIV01.setVisibility(View.GONE);
                        mLayout_DIV02.setVisibility(View.GONE);
                        mLayout_DIV03.setVisibility(View.VISIBLE);
                        mLayout_WRITE.setVisibility(View.VISIBLE);
                        break;
                    case MENU_21:
                        mLayout_WRITE.setVisibility(View.VISIBLE);
                        break;
                    case MENU_22:
                        mLayout_WRITE.setVisibility(View.VISIBLE);
                        break;
                    // MENU_23 hides the write area, so btn_write cannot be pressed while the ad
                    // board is shown.
                    case MENU_23:
                        mLayout_WRITE.setVisibility(View.GONE);
                        break;
                }

                for (int i = 0; i < mBtn_3.length; i++) {
                    if (i == mMenuSelected - MENU_20) {
                        mBtn_3[i].setBackgroundResource(R.drawable.menu_back_click);
                        mBtn_3[i].setTextColor(Color.YELLOW);
                    } else {
                        mBtn_3[i].setBackgroundResource(R.drawable.menu_back);
                        mBtn_3[i].setTextColor(Color.WHITE);
                    }
                }
                break;
        }
    }

    /**
     * Runs on the main thread after listAdvertiseProcess has stored mListAdvertise. Each
     * tab-separated row holds fields stored in order as Idx, image URL, Url, ViewDiv and Phone;
     * the image is downloaded into the matching slot. Example: three rows fill slots 0–2 and hide
     * slots 3 and 4. Rows beyond the fifth are ignored.
     */
    private void advertiseList() {
        mListAdvertiseIdx = new ArrayList<String>();
        mListAdvertiseUrl = new ArrayList<String>();
        mListAdvertiseViewDiv = new ArrayList<String>();
        mListAdvertisePhone = new ArrayList<String>();
        String[] arrayList;

        String[] rows = mListAdvertise.split("\n");
        // One advertise image per row; unused image views are hidden
        for (int i = 0, max = rows.length; i < mAdvertise.length; i++) {
            if (i < max) {
                arrayList = rows[i].split("\t");

                // String.split drops trailing empty fields, so an empty phone must arrive as a
                // single space to reach index 4. That space is stored as an empty string.
                if (arrayList[4].equals(" "))
                    arrayList[4] = "";

                mListAdvertiseIdx.add(arrayList[0]);
                mListAdvertiseUrl.add(arrayList[2]);
                mListAdvertiseViewDiv.add(arrayList[3]);
                mListAdvertisePhone.add(arrayList[4]);

                if (mAdvertise[i] != null)
                    ImageDownloader.download(arrayList[1], mAdvertise[i]);
            } else {
                mAdvertise[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the advertisement rows on a worker thread and hands them to the main thread through
     * MESSAGE_ADVERTISE_LIST. A reply without a tab counts as having no rows and sends nothing,
     * which leaves the slots unfilled and the flipper stopped. An IOException is only logged.
     */
    private Runnable listAdvertiseProcess = new Runnable() {
        public void run() {
            String content;

            try {

                content = Common
                        .getUrlContent("https://app.example/advertise/advertise_list.php?jci_div=101");
                if (content.contains("\t")) {
                    mListAdvertise = content;
                    mHandler.sendEmptyMessage(MESSAGE_ADVERTISE_LIST);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_LOADING_TRY:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getText(R.string.login_try));
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on the main thread for each message posted by the two loading runnables. This is the
     * only place their results reach the views.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            // Flipping starts only after the slots are filled, sliding left from one slot to the
            // next.
            case MESSAGE_ADVERTISE_LIST:
                advertiseList();
                mFlipper.setInAnimation(AnimationUtils.loadAnimation(getBaseContext(),
                        R.anim.push_left_in));
                mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getBaseContext(),
                        R.anim.push_left_out));
                mFlipper.startFlipping();
                break;
            case MESSAGE_LOADING_START:
                if (mProgressLayout != null) {
                    mProgressLayout.setVisibility(View.VISIBLE);
                }
                break;
            case MESSAGE_LOADING_FAILED:
                // A reply for a list that removeList has since replaced is dropped.
                if (msg.arg1 != mListLoad) {
                    break;
                }
                if (mProgressLayout != null) {
                    mProgressLayout.setVisibility(View.INVISIBLE);
                }

                // Only a failed first page is reported. A failed later page is asked for again at
                // the next scroll.
                if(mPage == 0) {
                    Toast.makeText(getApplicationContext(), R.string.geturldata_failed,
                        Toast.LENGTH_SHORT).show();
                } else {
                    // Stepping mPage back and unlocking lets the next scroll to the bottom request
                    // the same page again. Example: page 2 fails, mPage returns to 1, and the next
                    // scroll raises it to 2. On page 0 the lock stays set until another board is
                    // selected.
                    mPage--;
                    mLockListView = false;
                }
                break;
            case MESSAGE_SHOW_LIST:
                // Same stale-reply check as for a failed load.
                if (msg.arg1 != mListLoad) {
                    break;
                }
                if (mProgressLayout != null) {
                    mProgressLayout.setVisibility(View.INVISIBLE);
                }
                // Page 0 builds a new adapter; later pages append to the existing one.
                if(mPage == 0) {
                    showList();
                } else {
                    addList();
                }
                break;
        }
    }

    /**
     * Holds the activity through a WeakReference, so a queued message does not keep a finished
     * activity alive. Messages that arrive after the activity has been collected are dropped.
     */
    static class MyHandler extends Handler {
        private final WeakReference<CommunityActivity> mActivity;

        public MyHandler(CommunityActivity activity) {
            mActivity = new WeakReference<CommunityActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CommunityActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Maps each menu button to a board code as its id's offset from the row's first id plus the
     * group base, and reloads only when the code changes. Example: btn_community_2_03 gives 2 +
     * MENU_10 = 12. Pressing the current board's button again does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_community_1_01:
            case R.id.btn_community_1_02:
                if (mMenuSelected != v.getId() - R.id.btn_community_1_01 + MENU_0) {
                    mMenuSelected = v.getId() - R.id.btn_community_1_01 + MENU_0;
                    selectView();
                }
                break;
            case R.id.btn_community_2_01:
            case R.id.btn_community_2_02:
            case R.id.btn_community_2_03:
            case R.id.btn_community_2_04:
                if (mMenuSelected != v.getId() - R.id.btn_community_2_01 + MENU_10) {
                    mMenuSelected = v.getId() - R.id.btn_community_2_01 + MENU_10;
                    selectView();
                }
                break;
            case R.id.btn_community_3_01:
            case R.id.btn_community_3_02:
            case R.id.btn_community_3_03:
                if (mMenuSelected != v.getId() - R.id.btn_community_3_01 + MENU_20) {
                    mMenuSelected = v.getId() - R.id.btn_community_3_01 + MENU_20;
                    selectView();
                }
                break;
            case R.id.btn_community_3_04:
                if (mMenuSelected != MENU_23) {
                    mMenuSelected = MENU_23;
                    selectView();
                }
                break;
            case R.id.img_advertise1:
            case R.id.img_advertise2:
            case R.id.img_advertise3:
            case R.id.img_advertise4:
            case R.id.img_advertise5:
                // Slot index from the offset to the first image id, which relies on the five ids
                // being consecutive.
                int offset = v.getId() - R.id.img_advertise1;
                // Null until the advertisement list has arrived; a slot past its end has no ad.
                if (mListAdvertiseViewDiv == null || offset >= mListAdvertiseViewDiv.size()) {
                    return;
                } else if (mListAdvertiseViewDiv.get(offset).equals("0")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mListAdvertiseUrl.get(offset))));
                } else if (mListAdvertiseViewDiv.get(offset).equals("2")) {
                    startActivity(new Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel:" + mListAdvertisePhone.get(offset))));
                } else {
                    Intent webViewActivity = new Intent(this, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("LinkUrl", mListAdvertiseUrl.get(offset));
                    webViewActivity.putExtras(bundle);
                    startActivity(webViewActivity);
                }
                break;
            case R.id.btn_write:
                // Only logged-in users can reach the write screen. It gets the current board code
                // and returns through WRITE_FROM_COMMUNITY, which reloads the list.
                if (Common.isLogin(this)) {
                    Intent intent = new Intent(this, CommunityWriteActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("BoardDiv", mMenuSelected);
                    intent.putExtras(bundle);

                    startActivityForResult(intent, WRITE_FROM_COMMUNITY);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.login_not_member,
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * The row layout depends on the board selected when a view is inflated. Notice boards, MENU_23
     * and other boards each use their own layout.
     */
    private class ListAdapter extends ArrayAdapter<ItemList> {

        /**
         * The same list object as mArraylist, so rows appended by addList appear after
         * notifyDataSetChanged.
         */
        private ArrayList<ItemList> items;

        public ListAdapter(Context context, int textViewResourceId, ArrayList<ItemList> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view keeps the layout it was inflated with. Only a new view picks its
            // layout from mMenuSelected.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (mMenuSelected == MENU_0 || mMenuSelected == MENU_1) {
                    v = vi.inflate(R.layout.row_listnotice, null);
                } else if(mMenuSelected == MENU_23) {
                    v = vi.inflate(R.layout.row_listadvertise, null);
                } else {
                    v = vi.inflate(R.layout.row_listboard, null);
                }
            }
            ItemList o = items.get(position);
            if (o != null) {
                ImageView image_back = (ImageView) v.findViewById(R.id.row_image_back);
                LinearLayout row_icon = (LinearLayout) v.findViewById(R.id.row_icon);

                // Board rows show the icon area only when the item has an image. Ad rows keep
                // their image area as it is, and notice rows skip the image lookup entirely.
                if (mMenuSelected != MENU_0 && mMenuSelected != MENU_1) {
                    if(mMenuSelected == MENU_23) {
                        ImageView image = (ImageView) v.findViewById(R.id.row_image);
                        if (image != null && o.getListImage().length() > 0) {
                            ImageDownloader.download(o.getListImage(), image);
                        }
                    } else {
                        ImageView image = (ImageView) v.findViewById(R.id.row_image);
                        if (image != null && o.getListImage().length() > 0) {
                            row_icon.setVisibility(View.VISIBLE);
                            ImageDownloader.download(o.getListImage(), image);
                        } else {
                            row_icon.setVisibility(View.GONE);
                        }
                    }
                }
                LinearLayout row_state = (LinearLayout) v.findViewById(R.id.row_state);
                TextView row_title = (TextView) v.findViewById(R.id.row_title);
                TextView row_nickname = (TextView) v.findViewById(R.id.row_nickname);
                TextView row_content = (TextView) v.findViewById(R.id.row_content);
                TextView row_regdate = (TextView) v.findViewById(R.id.row_regdate);
                // Views missing from the chosen row layout come back null and are skipped.
                if (row_title != null) {
                    row_title.setText(o.getListText1());
                }
                if (row_nickname != null) {
                    row_nickname.setText(o.getListText2());
                }
                if (row_content != null) {
                    row_content.setText(o.getListText3());
                }
                if (row_regdate != null) {
                    row_regdate.setText(o.getListText4());
                }
                if (image_back != null) {
                    if (o.getListImage().length() > 0) {
                        image_back.setBackgroundResource(R.drawable.image_trans);
                    } else {
                        image_back.setBackgroundResource(R.drawable.image_trans_no);
                    }
                }
                if(row_state != null) {
                    // Alternating rows get different background colors.
                    if (position % 2 == 0) {
                        row_state.setBackgroundColor(0x5106000d);
                    } else {
                        row_state.setBackgroundColor(0x4106000d);
                    }
                }
            }
            return v;
        }
    }

    /**
     * Parses mList into items for page 0. Each <split> row must have at least six tab-separated
     * fields, which are passed in order to ItemList. An empty reply clears the list and shows a
     * message, and mLockListView stays set, so no further pages are requested.
     */
    private void showList() {
        if (!mList.contains("<split>")) {
            // There is no list
            setListAdapter(null);

            Toast.makeText(getApplicationContext(), R.string.empty_list,
                    Toast.LENGTH_SHORT).show();
        } else {
            mArraylist = new ArrayList<ItemList>();
            String[] arrayList;

            String[] rows = mList.split("<split>");
            for (int i = 0, max = rows.length; i < max; i++) {
                arrayList = rows[i].split("\t");

                ItemList item = new ItemList(arrayList[0], arrayList[1], arrayList[2],
                        arrayList[3], arrayList[4], arrayList[5], null, null, null, 0);
                mArraylist.add(item);
            }

            if(mMenuSelected == MENU_0 || mMenuSelected == MENU_1) {
                mAdapter = new ListAdapter(this, R.layout.row_listnotice, mArraylist);
            } else if(mMenuSelected == MENU_23) {
                mAdapter = new ListAdapter(this, R.layout.row_listadvertise, mArraylist);
            } else {
                mAdapter = new ListAdapter(this, R.layout.row_listboard, mArraylist);
            }
            setListAdapter(mAdapter);

            // Paging is unlocked only once the adapter is set, so onScroll cannot append to a list
            // that has not been built.
            mLockListView = false;
        }
    }

    /**
     * Appends a later page. An empty reply leaves mLockListView set, so paging stops after the
     * last page that had rows.
     */
    private void addList() {
        if (mList.contains("<split>")) {
            String[] arrayList;

            String[] rows = mList.split("<split>");
            for (int i = 0, max = rows.length; i < max; i++) {
                arrayList = rows[i].split("\t");

                ItemList item = new ItemList(arrayList[0], arrayList[1], arrayList[2],
                        arrayList[3], arrayList[4], arrayList[5], null, null, null, 0);
                mArraylist.add(item);
            }
            // The adapter shares mArraylist, so notifying it is enough to show the new rows.
            mAdapter.notifyDataSetChanged();

            mLockListView = false;
        }
    }

    /**
     * Resets paging and drops the adapter before a new load. Incrementing mListLoad makes replies
     * from earlier loads fail the arg1 check in handleMessage. Example: onCreate raises the count
     * to 1; switching boards while that load runs raises it to 2, so the old reply carrying 1 is
     * ignored.
     */
    private void removeList() {
        mPage = 0;
        mListLoad++;

        mArraylist = null;
        mAdapter = null;
        setListAdapter(null);

        mLockListView = true;
    }

    /**
     * Runs on a worker thread, one load at a time, and reports only through the handler. The
     * message carries the list the load was for.
     */
    private Runnable listProcess = new Runnable() {
        public synchronized void run() {
            // The count is read before the request, so a board switch during the request makes
            // this reply stale. Because run is synchronized on the single Runnable, a second load
            // waits here and reads the count once the first has finished.
            int load = mListLoad;
            // The footer progress shows before the request; the result message hides it.
            mHandler.sendEmptyMessage(MESSAGE_LOADING_START);
            if (getList()) {
                mHandler.obtainMessage(MESSAGE_SHOW_LIST, load, 0).sendToTarget();
            } else {
                mHandler.obtainMessage(MESSAGE_LOADING_FAILED, load, 0).sendToTarget();
            }
        }
    };

    /**
     * On boards below MENU_20, only a logged-in user can open a post. On the ad board a row
     * behaves like an ad slot, with ListText1 as the link, ListText2 as the view type and
     * ListText3 as the phone. Other boards open the post without a login check. Opened posts
     * return through WRITE_FROM_COMMUNITY.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ItemList item = (ItemList) l.getAdapter().getItem(position);

        if(mMenuSelected < MENU_20) {
            if (Common.isLogin(this) && mMenuSelected < MENU_20) {
                Intent intent = new Intent(this, CommunityViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("ItemIdx", item.getListNum());
                bundle.putInt("BoardDiv", mMenuSelected);
                intent.putExtras(bundle);

                startActivityForResult(intent, WRITE_FROM_COMMUNITY);
            } else {
                Toast.makeText(getApplicationContext(), R.string.login_not_member,
                        Toast.LENGTH_LONG).show();
            }
        } else if(mMenuSelected == MENU_23) {
            if (item.getListText2().equals("0")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getListText1())));
            } else if (item.getListText2().equals("2")) {
                startActivity(new Intent(
                        Intent.ACTION_CALL,
                        Uri.parse("tel:" + item.getListText3())));
            } else {
                Intent webViewActivity = new Intent(this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("LinkUrl", item.getListText1());
                webViewActivity.putExtras(bundle);

                startActivity(webViewActivity);
            }
        } else {
            Intent intent = new Intent(this, CommunityViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("ItemIdx", item.getListNum());
            bundle.putInt("BoardDiv", mMenuSelected);
            intent.putExtras(bundle);

            startActivityForResult(intent, WRITE_FROM_COMMUNITY);
        }

        super.onListItemClick(l, v, position, id);

    }

    /**
     * Loads the next page once the last item is visible. Example: with 20 items and 8 visible,
     * this triggers when firstVisibleItem reaches 12. A totalItemCount of 0 is excluded, so an
     * empty list loads nothing.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (mScrollChanged && firstVisibleItem >= totalItemCount - visibleItemCount
                && totalItemCount != 0) {
            if (!mLockListView) {
                // The lock is set before the thread starts, so the repeated scroll callbacks that
                // follow start only one load.
                mLockListView = true;
                mPage++;
                
                new Thread(listProcess).start();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollChanged = true;
    }

    /**
     * Runs on the worker thread and fetches page mPage of the current board into mList. A reply
     * without <split> becomes an empty string, which showList and addList treat as having no rows.
     * It returns false only on IOException, which the caller reports as MESSAGE_LOADING_FAILED.
     */
    private boolean getList() {
        String content = null;
        try {
            // MENU_23 reads the advertisement endpoint instead of a board.
            if(mMenuSelected == MENU_23) {
                content = Common
                    .getUrlContent("https://app.example/advertise/advertise_list.php?jci_div=101&page="
                            + mPage);
            } else {
                content = Common
                    .getUrlContent("https://app.example/board/board_list.php?jci_div=101&board_div="
                        + mMenuSelected + "&page=" + mPage);
            }
            if (content.contains("<split>")) {
                mList = content;
            } else {
                mList = "";
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only RESULT_OK acts. A finished write or view reloads the current board from page 0, and a
     * finished login opens the write screen for that board.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case WRITE_FROM_COMMUNITY:
                selectView();
                break;
            case LOGIN_FROM_COMMUNITY:
                Intent intent = new Intent(this, CommunityWriteActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("BoardDiv", mMenuSelected);
                intent.putExtras(bundle);

                startActivityForResult(intent, WRITE_FROM_COMMUNITY);
                break;
        }
    }

}
