/*
 * An Android screen with two groups of menu tabs: four in the first group and six in the second.
 * Each tab shows either a web page in an embedded WebView or a paged member list fetched as
 * tab-separated text on a background thread. Worker threads post Messages to MyHandler, which
 * calls handleMessage on the UI thread. mListLoad stamps each list load so that replies for a list
 * that has since been replaced are ignored. Banner ads are fetched once at creation and rotated in
 * a ViewFlipper. Member entries and the page's JavaScript bridge can start SMS, call, mail, share
 * or view intents.
 */
package com.galmemex.jci.dalseojc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Serves as click listener for every tab button, the search button and the banner images, and as
 * scroll listener for the list, so that reaching the list's end requests the next page.
 */
public class IntroActivity extends ListActivity implements View.OnClickListener,
		AbsListView.OnScrollListener {
	protected static final String TAG = "IntroActivity";

	/**
	 * The values double as array offsets: a tab's index in mBtn_1 is mMenuSelected - MENU_0 and in
	 * mBtn_2 is mMenuSelected - MENU_10, so each group must stay consecutive. For example, MENU_13
	 * maps to mBtn_2[3].
	 */
	protected static final int MENU_0 = 0;
	protected static final int MENU_1 = 1;
	protected static final int MENU_2 = 2;
	protected static final int MENU_3 = 3;
	protected static final int MENU_10 = 10;
	protected static final int MENU_11 = 11;
	protected static final int MENU_12 = 12;
	protected static final int MENU_13 = 13;
	protected static final int MENU_14 = 14;
	protected static final int MENU_15 = 15;

	/**
	 * what codes posted to mHandler and dispatched by handleMessage on the UI thread.
	 */
	protected static final int MESSAGE_LOADING_START = 1;
	protected static final int MESSAGE_LOADING_FAILED = 2;
	protected static final int MESSAGE_SHOW_LIST = 3;
	protected static final int MESSAGE_SEARCH_START = 4;
	protected static final int MESSAGE_ADVERTISE_LIST = 5;
	protected static final int MESSAGE_ADVERTISE_NEXT = 6;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and opened with showDialog.
	 */
	protected static final int DIALOG_LOADING_TRY = 1;
	protected static final int DIALOG_MENU_CHOICE = 2;

	/**
	 * Holds one of the MENU_ values. It starts from the "IntroDiv" extra, or 0 without extras, and
	 * decides the visible layout, the row layout and the member_div query parameter.
	 */
	private int mMenuSelected = 0;
	private Button mBtn_search;
	private EditText mSearchWord;
	/**
	 * URL-encoded search text appended to the list query; it is cleared whenever a different
	 * second-group tab is chosen.
	 */
	private String mSearch = "";
	private ArrayList<ItemList> mArraylist;
	private ListAdapter mAdapter;

	private ListView mListView;
	/**
	 * True while a page is loading or the list has just been reset, so onScroll cannot start a
	 * second load at the same time.
	 */
	private boolean mLockListView = false;
	/**
	 * Stays false until the user first scrolls, so the onScroll calls made during the initial
	 * layout do not trigger paging.
	 */
	private boolean mScrollChanged = false;
	/**
	 * Zero-based page sent to the server; 0 makes the reply replace the list and higher values
	 * append to it.
	 */
	private int mPage = 0;
	// Counts the lists that removeList starts; a reply for an earlier one is dropped.
	private int mListLoad = 0;
	private LinearLayout mProgressLayout;

	/**
	 * Filled from consecutive resource ids starting at btn_intro_1_01 and btn_intro_2_01, so these
	 * buttons' ids must stay in sequence.
	 */
	private Button[] mBtn_1 = new Button[4];
	private Button[] mBtn_2 = new Button[6];
	private LinearLayout mLayout_SEARCH;
	private LinearLayout mLayout_ListView;
	private LinearLayout mLayout_WebView;
	private LinearLayout mLayout_DIV01, mLayout_DIV02;

	/**
	 * Number used by the SMS or call dialog; it is set just before showDialog(DIALOG_MENU_CHOICE).
	 */
	private String mPhone;
	/**
	 * Raw list reply written by getList on a worker thread and read by showList or addList on the
	 * UI thread after the message arrives; it is empty when the reply had no "<split>".
	 */
	private String mList;
	private ProgressBar mProgressBar;
	private WebView mWebView;

	/**
	 * Parallel lists indexed by banner position, filled by advertiseList and read when a banner is
	 * tapped.
	 */
	private ArrayList<String> mListAdvertiseIdx;
	private ArrayList<String> mListAdvertiseUrl;
	private ArrayList<String> mListAdvertiseViewDiv;
	private String mListAdvertise;
	/**
	 * Up to five banners; slots beyond the number of advertised rows are hidden.
	 */
	private ImageView[] mAdvertise = new ImageView[5];
	private ViewFlipper mFlipper;

	/**
	 * Holds the activity weakly, so a pending message does not keep a finished activity alive;
	 * messages that arrive after it is collected are simply passed to the base class.
	 */
	static class MyHandler extends Handler {
		private final WeakReference<IntroActivity> mActivity;

		public MyHandler(IntroActivity activity) {
			mActivity = new WeakReference<IntroActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			IntroActivity activity = mActivity.get();
			if (activity != null)
				activity.handleMessage(msg);
			super.handleMessage(msg);
		}

	}

	/**
	 * Created while the activity is constructed on the main thread, so every message it handles
	 * runs on the UI thread.
	 */
	private final MyHandler mHandler = new MyHandler(this);

	/** Called when the activity is first created. */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Binds every view before calling selectView, because selectView touches the buttons,
		// layouts and WebView. The advert thread starts last, after the banner views exist.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.intro);

		for (int i = 0; i < mBtn_1.length; i++) {
			// Resolves ids by adding i to the first id, which relies on the generated ids being
			// consecutive.
			mBtn_1[i] = (Button) findViewById(R.id.btn_intro_1_01 + i);
			mBtn_1[i].setOnClickListener(this);
		}

		for (int i = 0; i < mBtn_2.length; i++) {
			mBtn_2[i] = (Button) findViewById(R.id.btn_intro_2_01 + i);
			mBtn_2[i].setOnClickListener(this);
		}

		mLayout_DIV01 = (LinearLayout) findViewById(R.id.layout_div01);
		mLayout_DIV02 = (LinearLayout) findViewById(R.id.layout_div02);
		mLayout_SEARCH = (LinearLayout) findViewById(R.id.layout_search);
		mLayout_WebView = (LinearLayout) findViewById(R.id.mywebview);
		mLayout_ListView = (LinearLayout) findViewById(R.id.mylistview);

		mBtn_search = (Button) findViewById(R.id.btn_search);
		mBtn_search.setOnClickListener(this);

		mSearchWord = (EditText) findViewById(R.id.searchtext);
		// The field takes no focus when the screen opens; the first touch makes it focusable, and
		// returning false lets the EditText still handle that touch.
		mSearchWord.setFocusableInTouchMode(false);
		mSearchWord.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mSearchWord.setFocusableInTouchMode(true);
				return false;
			}
		});

		// The list stays locked until a load finishes, so scrolling cannot request page 1 before
		// page 0 exists.
		mLockListView = true;
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnScrollListener(this);
		mProgressLayout = (LinearLayout) findViewById(R.id.footer);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			mMenuSelected = extras.getInt("IntroDiv");

		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setVerticalScrollbarOverlay(true);
		// JavaScript is required for pages to reach the WebViewCall bridge, which is registered
		// under that same name.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setAllowFileAccess(false);
		mWebView.addJavascriptInterface(new WebViewCall(), "WebViewCall");
		// Gives the WebView focus on press and on release when it lacks focus; returning false
		// leaves the event to the WebView's own handling.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!view.hasFocus()) {
						view.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			// Mirrors the WebView's 0–100 load progress onto the progress bar.
			public void onProgressChanged(WebView view, int progress) {
				if (mProgressBar != null) {
					mProgressBar.setProgress(progress);
				}
				super.onProgressChanged(view, progress);
			}
		});

		final Activity activity = this;
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// When Common.openOutside returns true, the WebView does not load the URL itself;
				// otherwise the default decision applies.
				return Common.openOutside(activity, view, url) || super.shouldOverrideUrlLoading(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.INVISIBLE);
				}

				// A finished URL ending in .mp3 or .mp4 is also handed to an external player
				// through ACTION_VIEW with the matching MIME type.
				if (url.endsWith(".mp3")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "audio/mp3");
					startActivity(intent);
				} else if (url.endsWith(".mp4")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "video/mp4");
					startActivity(intent);
				}
				super.onPageFinished(view, url);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// The failure description is appended directly to the message text.
				Toast.makeText(activity, "Loading failed" + description,
						Toast.LENGTH_SHORT).show();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		selectView();

		for (int i = 0; i < mAdvertise.length; i++) {
			mAdvertise[i] = (ImageView) findViewById(R.id.img_advertise1 + i);
			mAdvertise[i].setOnClickListener(this);
		}

		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		// Banners are fetched once per creation; the result comes back as MESSAGE_ADVERTISE_LIST.
		new Thread(listAdvertiseProcess).start();
	}

	/**
	 * Highlights the chosen tab within its group, sets which panels are visible, and then either
	 * loads a page into the WebView or resets and reloads the member list.
	 */
	private void selectView() {

		switch (mMenuSelected) {
		case MENU_0:
		case MENU_1:
		case MENU_2:
		case MENU_3:
			for (int i = 0; i < mBtn_1.length; i++) {
				// For example, mMenuSelected 2 gives index 2 yellow text on the clicked background
				// and white text to the other three.
				if (i == mMenuSelected - MENU_0) {
					mBtn_1[i].setBackgroundResource(R.drawable.menu_back_click);
					mBtn_1[i].setTextColor(Color.YELLOW);
				} else {
					mBtn_1[i].setBackgroundResource(R.drawable.menu_back);
					mBtn_1[i].setTextColor(Color.WHITE);
				}
			}
			switch (mMenuSelected) {
			case MENU_0:
				mLayout_DIV01.setVisibility(View.VISIBLE);
				mLayout_DIV02.setVisibility(View.GONE);
				mLayout_SEARCH.setVisibility(View.GONE);
				mLayout_WebView.setVisibility(View.VISIBLE);
				mLayout_ListView.setVisibility(View.GONE);
				mWebView.loadUrl("https://app.service.example/jci_intro/jci_intro_1.html");
				break;

			case MENU_1:
				// MENU_1 to MENU_3 only load a page and leave the panels' visibility as it was.
				mWebView.loadUrl("https://app.service.example/jci_intro/jci_intro_2.html");
				break;

			case MENU_2:
				mWebView.loadUrl("https://app.service.example/jci_intro/jci_intro_3.html");
				break;

			case MENU_3:
				mWebView.loadUrl("https://app.service.example/jci_intro/jci_intro_4.html");
				break;
			}
			break;
		case MENU_10:
		case MENU_11:
		case MENU_12:
		case MENU_13:
		case MENU_14:
		case MENU_15:
			for (int i = 0; i < mBtn_2.length; i++) {
				// For example, MENU_14 highlights mBtn_2[4].
				if (i == mMenuSelected - MENU_10) {
					mBtn_2[i].setBackgroundResource(R.drawable.menu_back_click);
					mBtn_2[i].setTextColor(Color.YELLOW);
				} else {
					mBtn_2[i].setBackgroundResource(R.drawable.menu_back);
					mBtn_2[i].setTextColor(Color.WHITE);
				}
			}
			switch (mMenuSelected) {
			case MENU_10:
				mLayout_DIV01.setVisibility(View.GONE);
				mLayout_DIV02.setVisibility(View.VISIBLE);
				mLayout_SEARCH.setVisibility(View.GONE);
				mLayout_WebView.setVisibility(View.VISIBLE);
				mLayout_ListView.setVisibility(View.GONE);
				mWebView.loadUrl("https://app.service.example/jci_intro/101/intro_1.html");
				break;

			case MENU_11:
				// Unlike MENU_10, this case leaves the two DIV layouts as they were.
				mLayout_SEARCH.setVisibility(View.GONE);
				mLayout_WebView.setVisibility(View.VISIBLE);
				mLayout_ListView.setVisibility(View.GONE);
				mWebView.loadUrl("https://app.service.example/jci_intro/101/organ_2.html");
				break;

			case MENU_12:
			case MENU_13:
			case MENU_14:
			case MENU_15:
				// The member tabs show the search bar and the list. removeList must run before the
				// thread starts, so the new load is stamped with the new mListLoad and starts at
				// page 0.
				mLayout_SEARCH.setVisibility(View.VISIBLE);
				mLayout_WebView.setVisibility(View.GONE);
				mLayout_ListView.setVisibility(View.VISIBLE);
				removeList();
				new Thread(listProcess).start();
				break;
			}
			break;
		}

	}

	/**
	 * Runs on the UI thread after MESSAGE_ADVERTISE_LIST. Each line of the reply describes one
	 * banner with tab-separated fields: 0 index, 1 image, 2 link, 3 open mode. Each line used
	 * needs at least five fields. Only the first five lines are read; with three lines, banners
	 * 0–2 get images and banners 3 and 4 are set to GONE.
	 */
	private void advertiseList() {
		mListAdvertiseIdx = new ArrayList<String>();
		mListAdvertiseUrl = new ArrayList<String>();
		mListAdvertiseViewDiv = new ArrayList<String>();

		String[] list = mListAdvertise.split("\n");

		int count = list.length;
		for (int i = 0; i < mAdvertise.length; i++) {
			if (i < count) {
				String[] fields = list[i].split("\t");
				
				mListAdvertiseIdx.add(fields[0]);
				mListAdvertiseUrl.add(fields[2]);
				mListAdvertiseViewDiv.add(fields[3]);
				if (fields[4].equals(" ")) {
					fields[4] = "";
				}

				if (mAdvertise[i] != null) {
					// ImageDownloader.download fetches the image named in field 1 into this
					// banner.
					ImageDownloader.download(fields[1], mAdvertise[i]);
				}
			} else {
				mAdvertise[i].setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case DIALOG_LOADING_TRY:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.setMessage(getText(R.string.login_try));
			dialog = loadingDialog;
			break;

		case DIALOG_MENU_CHOICE:
			// Reset to 0 each time the dialog is built, so OK with nothing checked sends an SMS.
			mState = 0;
			dialog = new AlertDialog.Builder(IntroActivity.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.dialog_title_memberphone)
					.setSingleChoiceItems(R.array.array_manage_members, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mState = whichButton;
								}
							})
					.setPositiveButton(R.string.dialog_confirm_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// removeDialog discards the managed instance, so the next
									// showDialog builds it again and resets mState.
									removeDialog(DIALOG_MENU_CHOICE);
									// Index 0 opens an SMS to mPhone and index 1 places a call;
									// any other index does nothing.
									switch (mState) {
									case 0: // SMS
										Intent smsIntent = new Intent(
												Intent.ACTION_SENDTO);
										smsIntent.putExtra("sms_body", "");
										smsIntent.setData(Uri.parse("smsto:"
												+ mPhone));
										try {
											IntroActivity.this
													.startActivity(smsIntent);
										} catch (ActivityNotFoundException e) {
											Toast.makeText(
													getApplicationContext(),
													R.string.not_support,
													Toast.LENGTH_SHORT).show();
											e.printStackTrace();
										}
										break;
									case 1: // CALL
										// ACTION_CALL dials directly rather than only opening the
										// dialer.
										Intent callIntent = new Intent(
												Intent.ACTION_CALL,
												Uri.parse("tel:" + mPhone));
										try {
											IntroActivity.this
													.startActivity(callIntent);
										} catch (ActivityNotFoundException e) {
											Toast.makeText(
													getApplicationContext(),
													R.string.not_support,
													Toast.LENGTH_SHORT).show();
											e.printStackTrace();
										}
										break;
									}
								}
							})
					.setNegativeButton(R.string.dialog_confirm_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(DIALOG_MENU_CHOICE);
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Dispatches worker-thread results on the UI thread. The list replies carry their load stamp
	 * in arg1.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_LOADING_START:
			mProgressLayout.setVisibility(View.VISIBLE);
			break;
		case MESSAGE_LOADING_FAILED:
			// A reply for a list that removeList has since replaced is dropped.
			if (msg.arg1 != mListLoad)
				break;
			// On page 0 a failure leaves the list empty and locked; on a later page the list stays
			// usable.
			mProgressLayout.setVisibility(View.INVISIBLE);
			if (mPage == 0)
				Toast.makeText(getApplicationContext(),
						R.string.geturldata_failed, Toast.LENGTH_SHORT).show();
			else {
				// the page is asked for again at the next scroll
				mPage--;
				mLockListView = false;
			}
			break;
		case MESSAGE_SHOW_LIST:
			if (msg.arg1 != mListLoad)
				break;
			mProgressLayout.setVisibility(View.INVISIBLE);
			// Page 0 builds a new adapter; later pages append to the existing one.
			if (mPage == 0)
				showList();
			else
				addList();
			break;
		case MESSAGE_SEARCH_START: {
			// The text is URL-encoded before it reaches the query; for example, "a b" becomes
			// "a+b". The list is then reset and page 0 is loaded.
			String search = mSearchWord.getText().toString();
			try {
				mSearch = URLEncoder.encode(search, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			removeList();
			new Thread(listProcess).start();
			break;
		}
		case MESSAGE_ADVERTISE_LIST: {
			// The banners are filled first, then the flipper starts cycling them with push-left
			// animations.
			advertiseList();
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(getBaseContext(),
					R.anim.push_left_in));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getBaseContext(),
					R.anim.push_left_out));
			mFlipper.startFlipping();
			break;
		}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_intro_1_01:
		case R.id.btn_intro_1_02:
		case R.id.btn_intro_1_03:
		case R.id.btn_intro_1_04: {
			// Tapping the tab that is already selected does nothing, so the page or list is not
			// reloaded.
			if (mMenuSelected != MENU_0 + view.getId() - R.id.btn_intro_1_01) {
				mMenuSelected = MENU_0 + view.getId()
						- R.id.btn_intro_1_01;
				selectView();
			}
			break;
		}
		case R.id.btn_intro_2_01:
		case R.id.btn_intro_2_02:
		case R.id.btn_intro_2_03:
		case R.id.btn_intro_2_04:
		case R.id.btn_intro_2_05:
		case R.id.btn_intro_2_06: {
			if (mMenuSelected != MENU_10 + view.getId() - R.id.btn_intro_2_01) {
				mMenuSelected = MENU_10 + view.getId()
						- R.id.btn_intro_2_01;
				// The search text is cleared so the new tab's list starts unfiltered.
				mSearch = "";
				selectView();
			}
			break;
		}
		case R.id.btn_search:
			// Posted as a message, so the search runs through handleMessage like every other list
			// reset.
			mHandler.sendEmptyMessage(MESSAGE_SEARCH_START);
			break;
		case R.id.img_advertise1:
		case R.id.img_advertise2:
		case R.id.img_advertise3:
		case R.id.img_advertise4:
		case R.id.img_advertise5: {
			int position = view.getId() - R.id.img_advertise1;
			
			// Returns when adverts have not arrived yet or this banner has no parsed row.
			if (mListAdvertiseViewDiv == null || position >= mListAdvertiseViewDiv.size()) {
				return;
			}
						
			// Open mode "0" opens the link externally, "2" opens the store page for the link used
			// as a package id, and any other value opens the link in WebViewActivity under
			// "LinkUrl".
			if (mListAdvertiseViewDiv.get(position).equals("0")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
						mListAdvertiseUrl.get(position))));
			} else if (mListAdvertiseViewDiv.get(position).equals("2")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
						"market://details?id=" + mListAdvertiseUrl.get(position))));	
			} else {
				Intent intent = new Intent(this,
						WebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("LinkUrl",
						mListAdvertiseUrl.get(position));
				intent.putExtras(bundle);
				startActivity(intent);
			}

			break;
		}
		}
	}

	/**
	 * Parses mList, whose records are separated by "<split>" and whose fields are separated by
	 * tabs, into a new adapter. An empty reply clears the list and keeps it locked, so no paging
	 * follows.
	 */
	private void showList() {
		if (!mList.contains("<split>")) { // 값이 없는 경우
			setListAdapter(null);
			Toast.makeText(getApplicationContext(), R.string.empty_list,
					Toast.LENGTH_SHORT).show();
		} else {
			mArraylist = new ArrayList<ItemList>();

			String[] list = mList.split("<split>");

			int count = list.length;
			// Tabs 13 and 14 pack three records per row. With count 5, records 0–2 make one full
			// row, record 3 fills item1, and record 4, being last, emits a row of item1 and item2
			// with blanks for the third slot. With count 4, record 3 alone emits a row holding
			// only item1.
			if (mMenuSelected == MENU_13 || mMenuSelected == MENU_14) {
				String[] item1 = new String[3];
				String[] item2 = new String[3];
				String[] item3 = new String[3];

				for (int i = 0; i < count; i++) {
					String[] fields = list[i].split("\t");
					switch (i % 3) {
					case 0:
						item1[0] = fields[1];
						// Fields 2 and 5 are joined with a tab so one slot carries two texts;
						// getView splits such values on the tab into the name and the duty.
						item1[1] = fields[2] + "\t" + fields[5];
						item1[2] = fields[3];
						if (i == (count - 1)) {
							ItemList oItem = new ItemList(item1[0], item1[1],
									item1[2], "", "", "", "", "", "",
									0);
							mArraylist.add(oItem);
						}
						break;
					case 1:
						item2[0] = fields[1];
						item2[1] = fields[2] + "\t" + fields[5];
						item2[2] = fields[3];
						if (i == (count - 1)) {
							ItemList oItem = new ItemList(item1[0], item1[1],
									item1[2], item2[0], item2[1], item2[2], "",
									"", "", 0);
							mArraylist.add(oItem);
						}
						break;
					case 2:
						item3[0] = fields[1];
						item3[1] = fields[2] + "\t" + fields[5];
						item3[2] = fields[3];

						ItemList oItem = new ItemList(item1[0], item1[1],
								item1[2], item2[0], item2[1], item2[2],
								item3[0], item3[1], item3[2], 0);
						mArraylist.add(oItem);
						break;
					default:
						break;
					}
				}
			} else {
				for (int i = 0; i < count; i++) {

					String[] fields = list[i].split("\t");

					// Other tabs make one row per record, which needs at least six fields; the
					// three unused slots are null.
					ItemList oItem = new ItemList(fields[0], fields[1],
							fields[2], fields[3], fields[4], fields[5],
							null, null, null, 0);
					mArraylist.add(oItem);
				}
			}

			// The row layout chosen here must match the one getView inflates for the same tab.
			if (mMenuSelected == MENU_12 || mMenuSelected == MENU_15) {
				mAdapter = new ListAdapter(this, R.layout.row_listmembers,
						mArraylist);
			} else if (mMenuSelected == MENU_13 || mMenuSelected == MENU_14) {
				mAdapter = new ListAdapter(this, R.layout.row_listmembers2,
						mArraylist);
			} else {
				mAdapter = new ListAdapter(this, R.layout.row_listboard,
						mArraylist);
			}
			setListAdapter(mAdapter);
			// Unlocks paging only after a non-empty list is shown.
			mLockListView = false;
		}
	}

	/**
	 * Appends a later page to mArraylist, using the same packing as showList. Groups of three do
	 * not carry across pages: a page whose record count is not a multiple of three ends with a
	 * partial row. A reply with no records appends nothing and leaves the list locked, so paging
	 * stops at the last page.
	 */
	private void addList() {
		if (mList.contains("<split>")) { // 값이 있는 경우
			String[] list = mList.split("<split>");

			int count = list.length;
			if (mMenuSelected == MENU_13 || mMenuSelected == MENU_14) {
				String[] item1 = new String[3];
				String[] item2 = new String[3];
				String[] item3 = new String[3];

				for (int i = 0; i < count; i++) {
					String[] fields = list[i].split("\t");
					switch (i % 3) {
					case 0:
						item1[0] = fields[1];
						item1[1] = fields[2] + "\t" + fields[5];
						item1[2] = fields[3];
						if (i == (count - 1)) {
							ItemList oItem = new ItemList(item1[0], item1[1],
									item1[2], "", "", "", "", "", "",
									0);
							mArraylist.add(oItem);
						}
						break;
					case 1:
						item2[0] = fields[1];
						item2[1] = fields[2] + "\t" + fields[5];
						item2[2] = fields[3];
						if (i == (count - 1)) {
							ItemList oItem = new ItemList(item1[0], item1[1],
									item1[2], item2[0], item2[1], item2[2], "",
									"", "", 0);
							mArraylist.add(oItem);
						}
						break;
					case 2:
						item3[0] = fields[1];
						item3[1] = fields[2] + "\t" + fields[5];
						item3[2] = fields[3];

						ItemList oItem = new ItemList(item1[0], item1[1],
								item1[2], item2[0], item2[1], item2[2],
								item3[0], item3[1], item3[2], 0);
						mArraylist.add(oItem);
						break;
					default:
						break;
					}
				}
			} else {
				for (int i = 0; i < count; i++) {

					String[] fields = list[i].split("\t");

					ItemList oItem = new ItemList(fields[0], fields[1],
							fields[2], fields[3], fields[4], fields[5],
							null, null, null, 0);
					mArraylist.add(oItem);
				}
			}
			// The adapter holds this same list, so notifying is enough to show the new rows.
			mAdapter.notifyDataSetChanged();
			mLockListView = false;
		}
	}

	/**
	 * Resets the paging state for a new list. Bumping mListLoad makes every reply still in flight
	 * compare unequal in handleMessage and be dropped.
	 */
	private void removeList() {
		mPage = 0;
		mListLoad++;
		mArraylist = null;
		mAdapter = null;
		setListAdapter(null);
		mLockListView = true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ItemList item = (ItemList) l.getAdapter().getItem(position);
		if (mMenuSelected == MENU_12 || mMenuSelected == MENU_15) {
			mPhone = item.getListText2();
			showDialog(DIALOG_MENU_CHOICE);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mScrollChanged && firstVisibleItem >= totalItemCount
				- visibleItemCount) {
			if (totalItemCount != 0 && !mLockListView) {
				mLockListView = true;
				mPage++;
				new Thread(listProcess).start();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only records that the user has scrolled, which unblocks the paging check in onScroll.
		mScrollChanged = true;
	}

	/**
	 * Runs on the worker thread, reading mMenuSelected, mPage and mSearch. Tabs 12–15 map to
	 * member_div 1–4, and other tabs add no member_div. It returns true for any reply read without
	 * an IOException, including one with no records, which is stored as an empty string.
	 */
	private boolean getList() {
		try {
			String div = "";
			if (mMenuSelected == MENU_12) {
				div = "&member_div=1";
			} else if (mMenuSelected == MENU_13) {
				div = "&member_div=2";
			} else if (mMenuSelected == MENU_14) {
				div = "&member_div=3";
			} else if (mMenuSelected == MENU_15) {
				div = "&member_div=4";
			}

			String result = Common
					.getUrlContent("https://app.service.example/members/members_list.php?jci_div=101"
							+ div + "&page=" + mPage + "&search="
							+ mSearch);
			if (result.contains("<split>"))
				mList = result;
			else
				mList = "";
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public class WebViewCall {
		@JavascriptInterface
		public void setMessage(String mode, String data) {
			// mode picks the action and data is its target: a number, an address, text or a URI.
			// An unknown mode does nothing.
			if (mode.equals("sms")) {
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
				smsIntent.putExtra("sms_body", "");
				smsIntent.setData(Uri.parse("smsto:" + data));
				try {
					IntroActivity.this.startActivity(smsIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), R.string.not_support,
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} else if (mode.equals("call")) { 
				Intent callIntent = new Intent(
						Intent.ACTION_CALL, Uri.parse("tel:" + data));
				try {
					IntroActivity.this
							.startActivity(callIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(
							getApplicationContext(),
							R.string.not_support,
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} else if (mode.equals("mail")) {
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + data));
				IntroActivity.this.startActivity(mailIntent);
			} else if (mode.equals("share")) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, data);
				IntroActivity.this.startActivity(Intent.createChooser(shareIntent,
						getText(R.string.option_menu_send)));
			} else if (mode.equals("open")) {
				Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
				IntroActivity.this.startActivity(openIntent);
			}
		}
	}

	// One load at a time; the message carries the list the load was for.
	private Runnable listProcess = new Runnable() {
		@Override
		public synchronized void run() {
			// Taken before fetching; if removeList runs during the fetch, mListLoad moves from 3
			// to 4, say, and the reply stamped 3 is ignored.
			int load = mListLoad;
			mHandler.sendEmptyMessage(MESSAGE_LOADING_START);
			if (getList())
				mHandler.obtainMessage(MESSAGE_SHOW_LIST, load, 0).sendToTarget();
			else
				mHandler.obtainMessage(MESSAGE_LOADING_FAILED, load, 0).sendToTarget();
		}
	};

	/**
	 * Index last picked in the member dialog: 0 for SMS, 1 for a call.
	 */
	private int mState = 0;

	/**
	 * Fetches the banner list in the background. Only a reply containing a tab is accepted;
	 * otherwise, or on an IOException, the banners keep their layout defaults and the flipper
	 * never starts.
	 */
	private Runnable listAdvertiseProcess = new Runnable() {
		public void run() {
			try {
				String result = Common
						.getUrlContent("https://app.service.example/advertise/advertise_list.php?jci_div=101");
				if (result.contains("\t")) {
					mListAdvertise = result; 
					mHandler.sendEmptyMessage(MESSAGE_ADVERTISE_LIST);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Keeps a reference to the same list it was built with, so rows appended to mArraylist become
	 * visible after notifyDataSetChanged.
	 */
	private class ListAdapter extends ArrayAdapter<ItemList> {

		private ArrayList<ItemList> items;

		public ListAdapter(Context context, int textViewResourceId,
				ArrayList<ItemList> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; a new row is inflated with the layout for the
			// current tab.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (mMenuSelected == MENU_12 || mMenuSelected == MENU_15) {
					v = vi.inflate(R.layout.row_listmembers, null);
				} else if (mMenuSelected == MENU_13 || mMenuSelected == MENU_14) {
					v = vi.inflate(R.layout.row_listmembers2, null);
				} else {
					v = vi.inflate(R.layout.row_listboard, null);
				}
			}

			ItemList item = items.get(position);
			if (item != null) {
				// Tabs 12 and 15 show one member per row: photo, name and duty.
				if (mMenuSelected == MENU_12 || mMenuSelected == MENU_15) {
					ImageView photo = (ImageView) v.findViewById(R.id.row_photo);
					TextView name = (TextView) v.findViewById(R.id.row_name);
					TextView duty = (TextView) v.findViewById(R.id.row_duty);
					if (photo != null && item.getListImage().length() > 0) {
						ImageDownloader.download(item.getListImage(), photo);
					} else {
						photo.setImageResource(R.drawable.image_trans_no);
					}
					if (name != null) {
						name.setText(item.getListText1());
					}
					if (duty != null) {
						duty.setText(item.getListText4());
					}
				} else if (mMenuSelected == MENU_13 || mMenuSelected == MENU_14) {
					ImageView photo1 = (ImageView) v.findViewById(R.id.row_photo1);
					ImageView photo2 = (ImageView) v.findViewById(R.id.row_photo2);
					ImageView photo3 = (ImageView) v.findViewById(R.id.row_photo3);
					TextView name1 = (TextView) v.findViewById(R.id.row_name1);
					TextView name2 = (TextView) v.findViewById(R.id.row_name2);
					TextView name3 = (TextView) v.findViewById(R.id.row_name3);
					TextView duty1 = (TextView) v.findViewById(R.id.row_duty1);
					TextView duty2 = (TextView) v.findViewById(R.id.row_duty2);
					TextView duty3 = (TextView) v.findViewById(R.id.row_duty3);
					// Each slot shows its downloaded photo when it has an image; otherwise it
					// shows the "no photo" image when the slot holds a member, or the transparent
					// image when the slot is empty, as in a partial last row.
					if (photo1 != null && item.getListNum().length() > 0) {
						ImageDownloader.download(item.getListNum(), photo1);
					} else if (item.getListImage().length() > 0) {
						photo1.setImageResource(R.drawable.image_trans_no);
					} else {
						photo1.setImageResource(R.drawable.image_trans);
					}
					if (photo2 != null && item.getListText2().length() > 0) {
						ImageDownloader.download(item.getListText2(), photo2);
					} else if (item.getListText3().length() > 0) {
						photo2.setImageResource(R.drawable.image_trans_no);
					} else {
						photo2.setImageResource(R.drawable.image_trans);
					}
					if (photo3 != null && item.getListText5().length() > 0) {
						ImageDownloader.download(item.getListText5(), photo3);
					} else if (item.getListText6().length() > 0) {
						photo3.setImageResource(R.drawable.image_trans_no);
					} else {
						photo3.setImageResource(R.drawable.image_trans);
					}
					
					if (name1 != null) {
						// Index 0 of the tab-joined text is the name and index 1 is the duty; a
						// slot without a tab shows blank text.
						if (item.getListImage().contains("\t")) {
							name1.setText(item.getListImage().split("\t")[0]);
						} else {
							name1.setText("");
						}
					}
					if (name2 != null) {
						if (item.getListText3().contains("\t")) {
							name2.setText(item.getListText3().split("\t")[0]);
						} else {
							name2.setText("");
						}
					}
					if (name3 != null) {
						if (item.getListText6().contains("\t")) {
							name3.setText(item.getListText6().split("\t")[0]);
						} else {
							name3.setText("");
						}
					}
					if (duty1 != null) {
						if (item.getListImage().contains("\t")) {
							duty1.setText(item.getListImage().split("\t")[1]);
						} else {
							duty1.setText("");
						}
					}
					if (duty2 != null) {
						if (item.getListText3().contains("\t")) {
							duty2.setText(item.getListText3().split("\t")[1]);
						} else {
							duty2.setText("");
						}
					}
					if (duty3 != null) {
						if (item.getListText6().contains("\t")) {
							duty3.setText(item.getListText6().split("\t")[1]);
						} else {
							duty3.setText("");
						}
					}
					
					// A recycled row keeps no listener for an earlier member.
					photo1.setOnClickListener(null);
					photo2.setOnClickListener(null);
					photo3.setOnClickListener(null);
					// Each tap sets mPhone to that slot's number before opening the dialog; slots
					// without a number stay without a listener.
					if (item.getListText1().length() > 0 && photo1 != null) {
						final String phonenumber = item.getListText1();
						photo1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mPhone = phonenumber;
								showDialog(DIALOG_MENU_CHOICE);							
							}
						});
					}
					if (item.getListText4().length() > 0 && photo2 != null) {
						final String phonenumber = item.getListText4();
						photo2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mPhone = phonenumber;
								showDialog(DIALOG_MENU_CHOICE);							
							}
						});
					}
					if (item.getListText7().length() > 0 && photo3 != null) {
						final String phonenumber = item.getListText7();
						photo3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mPhone = phonenumber;
								showDialog(DIALOG_MENU_CHOICE);							
							}
						});
					}
				}

				// Only some row layouts contain these views, so the null checks let the same code
				// serve all three layouts.
				LinearLayout row_state = (LinearLayout) v.findViewById(R.id.row_state);
				TextView row_content = (TextView) v.findViewById(R.id.row_content);
				if (row_content != null) {
					row_content.setText(item.getListText3());
				}
				if (row_state != null) {
					// Rows alternate between two translucent background colors by position parity.
					if (position % 2 == 0) {
						row_state.setBackgroundColor(0x5106000D);
					} else {
						row_state.setBackgroundColor(0x4106000D);
					}
				}
			}
			return v;
		}
	}
}
