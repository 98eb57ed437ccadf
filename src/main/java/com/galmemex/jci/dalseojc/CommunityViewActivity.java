/*
 * Shows one board post in a WebView placed as the list header, with its comments paged in below
 * it. The user can add, edit, delete or reply to comments, message or call a commenter, save
 * images from the post and open attached documents. Worker threads (listProcess, commentProcess,
 * updateProcess, saveProcess, downloadProcess) do the network work through Common. They post
 * message codes to mHandler, whose handleMessage runs on the main thread to show or remove dialogs
 * and rebuild or extend the list. Paging shares mPage, mLockListView, mListLoad and mArraylist
 * between onScroll, the worker and the handler. Scripts in the page call WebViewCall.setMessage to
 * start login, editing, deletion, sharing and contact actions.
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
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Implements OnClickListener for the comment send button and OnScrollListener so that reaching the
 * bottom of the list loads the next comment page.
 */
@SuppressWarnings("deprecation")
public class CommunityViewActivity extends ListActivity implements OnClickListener, OnScrollListener {
	protected static final String TAG = "CommunityViewActivity";
	
	/**
	 * Menu.NONE is 0, so these are 0 and 1. They serve as the notice-board codes in onCreate, as
	 * the edit and delete item indexes in the comment dialog, and as values of mChoice.
	 */
	protected static final int MENU_0					= Menu.NONE + 0;
	protected static final int MENU_1					= Menu.NONE + 1;
	
	/**
	 * Request code for both the login screen and the post editor; onActivityResult reloads the
	 * page when either returns RESULT_OK.
	 */
	protected static final int LOGIN_FROM_WEBVIEW	= 0;
	protected static final int LOGIN_FROM_COMMUNITY	= 1;
	
	/**
	 * Board codes read from the "BoardDiv" extra; onCreate only uses them to pick the title text.
	 */
	protected static final int MENU_10				= 10;
	protected static final int MENU_11				= 11;
	protected static final int MENU_12				= 12;
	protected static final int MENU_13				= 13;

	protected static final int MENU_20				= 20;
	protected static final int MENU_21				= 21;
	protected static final int MENU_22				= 22;
	
	/**
	 * Codes the worker threads post to mHandler. Each worker sends its START code first, then
	 * exactly one outcome code.
	 */
	protected static final int MESSAGE_LOADING_START		= 1;
	protected static final int MESSAGE_LOADING_FAILED		= 2;
	protected static final int MESSAGE_SHOW_LIST			= 3;
	protected static final int MESSAGE_PROCESSING_START	= 4;
	protected static final int MESSAGE_PROCESSING_COMPLETE	= 5;
	protected static final int MESSAGE_PROCESSING_FAILED	= 6;
	protected static final int MESSAGE_COMMENT_START		= 7;
	protected static final int MESSAGE_COMMENT_SUCCESS	= 8;
	protected static final int MESSAGE_COMMENT_FAILED		= 9;
	protected static final int MESSAGE_DOWNLOAD_START		= 10;
	protected static final int MESSAGE_DOWNLOAD_FAILED	= 11;
	protected static final int MESSAGE_DOWNLOAD_VIEW		= 12;
	protected static final int MESSAGE_SAVE_START			= 13;
	protected static final int MESSAGE_SAVE_SUCCESS		= 14;
	protected static final int MESSAGE_SAVE_FAILED		= 15;

	/**
	 * Dialog ids for showDialog and onCreateDialog. They are closed with removeDialog, so each
	 * dialog is built fresh the next time it is shown.
	 */
	protected static final int DIALOG_LOADING_TRY		= 1;
	protected static final int DIALOG_PROCESSING_TRY	= 2;
	protected static final int DIALOG_MENU_CHOICE		= 3;
	protected static final int DIALOG_SAVE_CONFIRM		= 4;
	protected static final int DIALOG_SAVE_TRY		= 5;

	private LinearLayout 	mProgressLayout;
	private ProgressBar 	mProgressBar;
	private EditText 		mComment;
	
	private WebView 		mWebView;
	
	/**
	 * Raw text of the last fetched comment page: rows joined by "<split>", fields by tabs. getList
	 * writes it on a worker thread, and the handler reads it after MESSAGE_SHOW_LIST.
	 */
	private String mList;
	/**
	 * mIdx is the post id from the extras; mIdx2 and mWhoIdx are the selected comment's id and its
	 * author's member id, set in onListItemClick.
	 */
	private String mIdx;
	private String mIdx2;
	private String mWhoIdx;
	
	private ListView mListView;
	
	private ListAdapter mAdapter;

	private ArrayList<ItemList> mArraylist;
	
	/**
	 * While true, onScroll starts no new page load. It is set in onCreate and removeList and
	 * cleared only when a page is shown or a later page fails.
	 */
	private boolean mLockListView = false;
	/**
	 * Stays false until the first scroll-state change, so onScroll calls during the initial layout
	 * load no page.
	 */
	private boolean mScrollChanged = false;
	/**
	 * Zero-based page index sent to the list query. At 0 a reply rebuilds the list; above 0 it
	 * appends.
	 */
	private int mPage = 0;
	// Counts the lists that removeList starts; a reply for an earlier one is dropped.
	private int mListLoad = 0;
	/**
	 * Selects the request commentProc builds: MENU_1 edits, 2 deletes, 5 replies, and any other
	 * value (MENU_0 after each result) posts a new comment.
	 */
	private int mChoice = 0;
	/**
	 * Index into mArraylist of the tapped comment.
	 */
	private int mPos;
	
	private int mBoardDiv;
	
	/**
	 * Source URL and local target of the current document download, set by documentExtCheck before
	 * it starts downloadProcess; mSavePath is read again on MESSAGE_DOWNLOAD_VIEW.
	 */
	private String mDownloadPath = null;
	private String mSavePath = null;
	
	/**
	 * Extra of the last long-pressed image hit; saveTry downloads it.
	 */
	private String mImageUri = null;
	
	/**
	 * mIsSaved turns true after any successful image save and is checked in onDestroy. mIsSView
	 * asks for the saved image to be opened; both save outcomes clear it.
	 */
	private boolean mIsSaved = false;
	private boolean mIsSView = false;
	
	/**
	 * Local path of the last saved image, set only when saveTry succeeds.
	 */
	private String mFilePath = null;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.communityview);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mIdx 		= extras.getString("ItemIdx");
			mBoardDiv	= extras.getInt("BoardDiv");
			
			TextView txtTitle = (TextView)findViewById(R.id.txt_title);
			switch (mBoardDiv) {
				case MENU_0:
					txtTitle.setText(R.string.menu_notice_1);
					break;
				case MENU_1:
					txtTitle.setText(R.string.menu_notice_2);
					break;
				case MENU_10:
					txtTitle.setText(R.string.menu_community_1);
					break;
				case MENU_11:
					txtTitle.setText(R.string.menu_community_2);
					break;
				case MENU_12:
					txtTitle.setText(R.string.menu_community_3);
					break;
				case MENU_13:
					txtTitle.setText(R.string.menu_community_4);
					break;
				case MENU_20:
					txtTitle.setText(R.string.menu_activity_1);
					break;
				case MENU_21:
					txtTitle.setText(R.string.menu_activity_2);
					break;
				case MENU_22:
					txtTitle.setText(R.string.menu_activity_3);
					break;
			}
			
			// Notice boards (codes 0 and 1) take no comments, so the comment entry row is hidden.
			if(mBoardDiv==MENU_0||mBoardDiv==MENU_1) {
				LinearLayout layout = (LinearLayout)findViewById(R.id.layout_comment);
				layout.setVisibility(View.GONE);
			}
		} else {
			finish();
		}
		
		// Locked until the first page is shown, so a scroll cannot start page 1 before page 0 has
		// arrived.
		mLockListView = true;
		
		mListView = (ListView)findViewById(android.R.id.list);
		mListView.setOnScrollListener(this);
		
		mComment = (EditText)findViewById(R.id.comment);
		// The comment box cannot take focus in touch mode until it is touched, so it does not grab
		// focus and the keyboard when the screen opens. The listener returns false so the touch
		// still reaches the EditText.
		mComment.setFocusableInTouchMode(false);
		mComment.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mComment.setFocusableInTouchMode(true);
				return false;
			}
		});
		
		Button btn_comment = (Button)findViewById(R.id.btn_comment);
		btn_comment.setOnClickListener(this);
		
		// The WebView sits in a non-selectable list header, so the post and its comments scroll as
		// one list and taps on the post never reach onListItemClick.
		View view = getLayoutInflater().inflate(R.layout.webview, null);
		getListView().addHeaderView(view, null, false);
		
		// The footer spinner comes from the activity layout, while the progress bar and WebView
		// come from the inflated header view.
		mProgressLayout = (LinearLayout)findViewById(R.id.footer);
		mProgressBar 	= (ProgressBar)view.findViewById(R.id.progressbar);
		mWebView 		= (WebView)view.findViewById(R.id.webview);
		
		final Activity activity = this;
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setAllowFileAccess(false);
		// Page scripts reach WebViewCall under the name "WebViewCall".
		mWebView.addJavascriptInterface(new WebViewCall(), "WebViewCall");
		mWebView.setLongClickable(true);
		mWebView.requestFocus();
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	            // On press or release the WebView requests focus if it lacks it, for example after
	            // the comment box took focus. Returning false leaves the touch to the WebView
	            // itself.
	            switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_UP:
	                if (!v.hasFocus()) {
	                	v.requestFocus();
	                }
	                break;
	            }
				return false;
			}
		});
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (mProgressBar != null)
					mProgressBar.setProgress(progress);
				super.onProgressChanged(view, progress);
			}
		});
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// .hwp links are downloaded rather than loaded. Other URLs are first offered to
				// Common.openOutside; if it declines, the default handling loads them in the
				// WebView.
				if (url.toLowerCase().endsWith(".hwp")) {
					documentExtCheck(url);
					return true;
				} else {
					return Common.openOutside(activity, view, url) || super.shouldOverrideUrlLoading(view, url);
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mProgressBar != null)
					mProgressBar.setVisibility(View.VISIBLE);
				
				// Every page start passes the URL to documentExtCheck, so a navigation to a
				// document URL also starts a download; any other URL has no effect there.
				documentExtCheck(url);
				
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (mProgressBar != null)
					mProgressBar.setVisibility(View.INVISIBLE);
				
				// Unlike the document checks, this test is case-sensitive; an .mp3 or .mp4 page is
				// also handed to an external player once loaded.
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
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				Toast.makeText(activity, "Loading failed"+description, Toast.LENGTH_SHORT).show();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		// Loads the post with the logged-in member id; onActivityResult repeats this load after
		// login or editing.
		mWebView.loadUrl("https://board.example/board/board_view.php?jci_div=101" + "&idx=" + mIdx + "&memberid=" + Common.getWhoIdx(CommunityViewActivity.this));
		
		// Fetches comment page 0 off the main thread; the reply arrives as MESSAGE_SHOW_LIST or
		// MESSAGE_LOADING_FAILED.
		new Thread(listProcess).start();
		
		// Enables the long-press menu built in onCreateContextMenu.
		registerForContextMenu(mWebView);
	}
	
	@Override
	protected void onDestroy() {
		// An image was saved during this visit, so mediaScan runs before the activity is torn
		// down.
		if(mIsSaved){
			mediaScan();
		}
		super.onDestroy();
	}
	
	public void mediaScan(){
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo info) {
		// For an image hit the extra is the image URL; it is stored here, before the user picks an
		// item, for saveTry to read.
		WebView.HitTestResult result = ((WebView)view).getHitTestResult();
		mImageUri = result.getExtra();
		OnMenuItemClickListener listener = new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Both items lead to the same save confirmation. The second also sets mIsSView,
				// before the user confirms, so the handler opens the image after saving.
				switch (item.getItemId()) {
					case Menu.FIRST:
						showDialog(DIALOG_SAVE_CONFIRM);
						break;
					case Menu.FIRST + 1:
						showDialog(DIALOG_SAVE_CONFIRM);
						mIsSView = true;
						break;
				}
				return true;
			}
		};
		// Only image hits get a header and items; for any other hit the menu stays empty.
		if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
			menu.setHeaderTitle(R.string.option_menu);
			menu.add(0, Menu.FIRST, 0, R.string.option_menu_save).setOnMenuItemClickListener(listener);
			menu.add(0, Menu.FIRST + 1, 0, R.string.option_menu_view).setOnMenuItemClickListener(listener);
		}
		super.onCreateContextMenu(menu, view, info);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored, so a cancelled login or edit leaves the page
		// as it is.
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
			case LOGIN_FROM_WEBVIEW:
				mWebView.loadUrl("https://board.example/board/board_view.php?jci_div=101" + "&idx=" + mIdx + "&memberid=" + Common.getWhoIdx(CommunityViewActivity.this));
				break;
		}
	}
	
	private void showList() {
		// getList stores "" when no marker came back, so an empty first page clears the adapter.
		// mLockListView stays true, and scrolling then loads nothing more.
		if (!mList.contains("<split>")) {
			setListAdapter(null);
			return;
		}

		mArraylist = new ArrayList<ItemList>();
		
		// String.split drops trailing empty strings: "r1<split>r2<split>" gives two rows. Within a
		// row, fields 0 to 5 go in as text and field 6 is parsed as the reply depth that
		// ListAdapter indents by.
		String[] list = mList.split("<split>");
		for (String row : list) {
			String[] content = row.split("\t");
			
			ItemList item = new ItemList(content[0], content[1], content[2], content[3], content[4], content[5], null, null, null, Integer.parseInt(content[6]));
			mArraylist.add(item);
		}
		
		// The adapter is built on mArraylist itself, so addList can append to that list and only
		// notify the adapter.
		mAdapter = new ListAdapter(this, R.layout.row_listcomment, mArraylist);
		setListAdapter(mAdapter);
		mLockListView = false;
	}
	
	private void addList() {
		// An empty later page returns without clearing the lock, so paging stops after the last
		// page.
		if (!mList.contains("<split>")) {
			return;
		}
		
		String[] list = mList.split("<split>");
		for (String row : list) {
			String[] content = row.split("\t");
			
			// Same row format as showList. This needs mArraylist and mAdapter from an earlier
			// showList; page 0 always goes through showList first.
			ItemList item = new ItemList(content[0], content[1], content[2], content[3], content[4], content[5], null, null, null, Integer.parseInt(content[6]));
			mArraylist.add(item);
		}
		mAdapter.notifyDataSetChanged();
		
		mLockListView = false;
	}
	
	/**
	 * Resets paging to page 0 and bumps mListLoad so that any reply still in flight is dropped. It
	 * drops the adapter and locks scrolling until the reload started after it arrives.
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
	protected void onListItemClick(ListView l, android.view.View v, int position, long id) {
		// position counts the WebView header row, while id comes from the wrapped ArrayAdapter,
		// whose ids equal indexes into mArraylist: the first comment has position 1 and id 0.
		ItemList list = (ItemList)l.getAdapter().getItem(position);
		mPos	= (int)id;
		mIdx2	= list.getListNum();
		mWhoIdx = list.getListText4();
		
		showDialog(DIALOG_MENU_CHOICE);
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		switch (id) {
			case DIALOG_LOADING_TRY: 
				ProgressDialog loading = new ProgressDialog(this);
				loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loading.setMessage(getText(R.string.loading));
				return loading;
			case DIALOG_PROCESSING_TRY: 
				ProgressDialog processing = new ProgressDialog(this);
				processing.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				processing.setMessage(getText(R.string.processing));
				return processing;
			case DIALOG_MENU_CHOICE:
				builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.icon);
				builder.setTitle(R.string.dialog_title_comment);
				// -1 preselects no item. Each choice closes the dialog at once, so the next tap on
				// a comment builds a fresh one.
				builder.setSingleChoiceItems(R.array.array_manage_comment, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mComment.setEnabled(true);
						removeDialog(DIALOG_MENU_CHOICE);
						switch(which){
							case MENU_0 : // 수정
							case MENU_1 : // 삭제
								// Editing and deleting need a login and a match between the
								// comment's author id and the logged-in member id; otherwise only
								// a toast is shown.
								if (Common.isLogin(getApplicationContext())) {
									if(mWhoIdx.equals(Common.getWhoIdx(getApplicationContext()))) {
										if(which==MENU_0) {
											// Edit only loads the comment text into the box with
											// mChoice at MENU_1; the request is sent when the send
											// button is pressed.
											mChoice = MENU_1;
											mComment.setText(mArraylist.get(mPos).getListText1());
										} else {
											// Delete needs no text, so the request starts right
											// away with mChoice 2.
											mChoice = 2;
											new Thread(commentProcess).start();
										}
									} else {
										if(which==MENU_0) {
											Toast.makeText(getApplicationContext(), R.string.comment_update_permission, Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(getApplicationContext(), R.string.comment_delete_permission, Toast.LENGTH_SHORT).show();
										}
									}
								} else {
									Toast.makeText(getApplicationContext(), R.string.login_not_member, Toast.LENGTH_LONG).show();
								}
								break;
							case 2 :
								Intent msgIntent = new Intent(Intent.ACTION_SENDTO);
								msgIntent.putExtra("sms_body", "");
								// Items 2 and 3 message or call the number in the selected
								// comment's third text field; with no app to handle the intent, a
								// toast is shown.
								msgIntent.setData(Uri.parse("smsto:"+mArraylist.get(mPos).getListText3()));
								try {
									startActivity(msgIntent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(getApplicationContext(), R.string.not_support, Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
								break;
							case 3 :
								Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mArraylist.get(mPos).getListText3()));
								try {
									startActivity(callIntent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(getApplicationContext(), R.string.not_support, Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
								break;
							case 4 :
								// A reply is sent later by the send button; mChoice 5 makes
								// commentProc pass mIdx2 as the parent comment id.
								mChoice = 5;
								mComment.setHint(R.string.comment_input_message);
								mComment.setFocusableInTouchMode(true);
								mComment.requestFocus();
								break;
						}
					}
				});
				return builder.create(); // 항목 선택
			case DIALOG_SAVE_CONFIRM:
				builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.icon);
				builder.setTitle(R.string.dialog_title_noti);
				builder.setMessage(R.string.dialog_message_image_save);
				// The confirmation cannot be dismissed with Back; only OK, which starts
				// saveProcess, or Cancel closes it.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(DIALOG_SAVE_CONFIRM);
						new Thread(saveProcess).start();
					}
				});
				builder.setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(DIALOG_SAVE_CONFIRM);
					}
				});
				return builder.create();
			case DIALOG_SAVE_TRY: 
				ProgressDialog saveDialog = new ProgressDialog(this);
				saveDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				saveDialog.setMessage(getText(R.string.save_try));
				return saveDialog;
		}
		return super.onCreateDialog(id);
	}
	
	private Runnable saveProcess = new Runnable() {
		@Override
		public void run() {
			// START shows the saving spinner before the download; success, false or an IOException
			// each post one outcome code that closes it.
			mHandler.sendEmptyMessage(MESSAGE_SAVE_START);
			try {
				if(saveTry()) {
					mHandler.sendEmptyMessage(MESSAGE_SAVE_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(MESSAGE_SAVE_FAILED);
				}
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MESSAGE_SAVE_FAILED);
			}
		}
	};
	
	private boolean saveTry() throws IOException {
		// The file name is the last "/" segment: "a/b/photo.jpg" is saved as "photo.jpg" under
		// Common.getFileDir(). A string made only of slashes splits into an empty array, which the
		// length check turns into a failed save.
		String[] list = mImageUri.split("/");
		if(list.length>0) {
			String fname = list[list.length-1];
			if(Common.downloadContent(mImageUri, Common.getFileDir()+fname)){
				mFilePath = Common.getFileDir()+fname;
				return true;
			}
		}
		return false;
	}

	private void documentExtCheck(String url){
		// The extension is matched case-insensitively. All five families do the same steps;
		// "x/Report.PDF" is saved under Common.getFileDir() as "Report.PDF". Each match starts its
		// own thread on the shared path fields, so a second match before the first download ends
		// overwrites them.
		if (url.toLowerCase().endsWith(".pdf")) {
			this.mDownloadPath = url;
			String[] list = url.split("/");
			this.mSavePath = Common.getFileDir() + list[list.length-1];
			new Thread(downloadProcess).start();
		} else if (url.toLowerCase().endsWith(".doc") || url.toLowerCase().endsWith(".docx")) {
			this.mDownloadPath = url;
			String[] list = url.split("/");
			this.mSavePath = Common.getFileDir() + list[list.length-1];
			new Thread(downloadProcess).start();
		} else if (url.toLowerCase().endsWith(".xls") || url.toLowerCase().endsWith(".xlsx")) {
			this.mDownloadPath = url;
			String[] list = url.split("/");
			this.mSavePath = Common.getFileDir() + list[list.length-1];
			new Thread(downloadProcess).start();
		} else if (url.toLowerCase().endsWith(".ppt") || url.toLowerCase().endsWith(".pptx")) {
			this.mDownloadPath = url;
			String[] list = url.split("/");
			this.mSavePath = Common.getFileDir() + list[list.length-1];
			new Thread(downloadProcess).start();
		} else if (url.toLowerCase().endsWith(".hwp")) {
			this.mDownloadPath = url;
			String[] list = url.split("/");
			this.mSavePath = Common.getFileDir() + list[list.length-1];
			new Thread(downloadProcess).start();
		}
	}
	
	private Runnable downloadProcess = new Runnable() {
		@Override
		public void run() {
			// The loading spinner shows while Common.downloadContent runs. A true result opens the
			// file through MESSAGE_DOWNLOAD_VIEW; false or an IOException reports
			// MESSAGE_DOWNLOAD_FAILED.
			mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_START);
			try {
				if(Common.downloadContent(CommunityViewActivity.this.mDownloadPath, CommunityViewActivity.this.mSavePath)) {
					mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_VIEW);
				} else {
					mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_FAILED);
				}
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_FAILED);
			}
		}
	};
	
	private void downloadFileView(String filePath){
		// The MIME type is chosen from the saved file's extension. When no app can open it, a
		// store details page for a viewer app is opened instead.
		if (filePath.toLowerCase().endsWith(".pdf")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/pdf");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.adobe.reader"));
				startActivity(viewIntent);
				e.printStackTrace();
			}
		} else if (filePath.toLowerCase().endsWith(".doc") || filePath.toLowerCase().endsWith(".docx")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/msword");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tf.thinkdroid.amlite"));
				startActivity(viewIntent);
				e.printStackTrace();
			}
		} else if (filePath.toLowerCase().endsWith(".xls") || filePath.toLowerCase().endsWith(".xlsx")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.ms-excel");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.tf.thinkdroid.amlite"));
				startActivity(viewIntent);
				e.printStackTrace();
			}
		} else if (filePath.toLowerCase().endsWith(".ppt") || filePath.toLowerCase().endsWith(".pptx")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.ms-powerpoint");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.tf.thinkdroid.amlite"));
				startActivity(viewIntent);
				e.printStackTrace();
			}
		} else if (filePath.toLowerCase().endsWith(".hwp")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/x-hwp");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=kr.co.hancom.hancomviewer.androidmarket"));
				startActivity(viewIntent);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Holds the activity weakly, so pending messages do not keep a finished activity alive;
	 * messages that arrive after it has been collected are ignored. It is created during field
	 * setup on the main thread, so messages run on the main looper.
	 */
	static class MyHandler extends Handler {
		private final WeakReference<CommunityViewActivity> mActivity; 
		
		public MyHandler(CommunityViewActivity activity) {
			this.mActivity = new WeakReference<CommunityViewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final CommunityViewActivity theActivity = mActivity.get();
	        if (theActivity != null) {
	        	theActivity.handleMessage(msg);
	        }
			super.handleMessage(msg);
		}
	}
	
	private final MyHandler mHandler = new MyHandler(this);
	
	private void handleMessage(Message msg) {
		switch (msg.what) {
			case MESSAGE_LOADING_START:
				if (mProgressLayout != null)
					mProgressLayout.setVisibility(View.VISIBLE);
				break;
			case MESSAGE_LOADING_FAILED:
				// A reply for a list that removeList has since replaced is dropped.
				if (msg.arg1 != mListLoad)
					break;
				if (mProgressLayout != null)
					mProgressLayout.setVisibility(View.INVISIBLE);
				// A failed first page only shows a toast and leaves the list locked.
				if (mPage == 0)
					Toast.makeText(getApplicationContext(), R.string.geturldata_failed, Toast.LENGTH_SHORT).show();
				else {
					// the page is asked for again at the next scroll
					mPage--;
					mLockListView = false;
				}
				break;
		    case MESSAGE_SHOW_LIST:
				if (msg.arg1 != mListLoad)
					break;
				if (mProgressLayout != null)
					mProgressLayout.setVisibility(View.INVISIBLE);
				
				// Page 0 rebuilds the list and later pages append; both clear mLockListView when
				// rows arrived.
				if (mPage == 0)
					showList();
				else
					addList();
				break;
		    case MESSAGE_PROCESSING_START:
		    	showDialog(DIALOG_PROCESSING_TRY);
		    	break;
		    case MESSAGE_PROCESSING_COMPLETE:
		    	removeDialog(DIALOG_PROCESSING_TRY);
		    	Toast.makeText(getApplicationContext(), R.string.delete_success, Toast.LENGTH_SHORT).show();
		    	
		    	// A deleted post cannot be viewed any more, so the activity returns RESULT_OK to
		    	// its caller and closes.
		    	setResult(Activity.RESULT_OK, getIntent());
		    	finish();
		    	
		    	break;
		    case MESSAGE_PROCESSING_FAILED:
		    	removeDialog(DIALOG_PROCESSING_TRY);
		    	Toast.makeText(getApplicationContext(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
		    	break;
		    case MESSAGE_COMMENT_START:
		    	showDialog(DIALOG_PROCESSING_TRY);
		    	break;
		    case MESSAGE_COMMENT_SUCCESS:
		    	removeDialog(DIALOG_PROCESSING_TRY);
		    	mComment.setText("");
		    	if (mChoice==MENU_1) {
		    		Toast.makeText(getApplicationContext(), R.string.modify_success, Toast.LENGTH_SHORT).show();
		    	} else if (mChoice==2) {
		    		Toast.makeText(getApplicationContext(), R.string.delete_success, Toast.LENGTH_SHORT).show();
		    	}
		    	// After a successful edit, delete, reply or new comment, the mode returns to plain
		    	// posting and the whole list is reloaded from page 0.
		    	mChoice = MENU_0;
		    	
		    	removeList();
				new Thread(listProcess).start();
				
				mComment.setEnabled(true);
		    	break;
		    case MESSAGE_COMMENT_FAILED:
		    	removeDialog(DIALOG_PROCESSING_TRY);
		    	Toast.makeText(getApplicationContext(), R.string.comment_failed, Toast.LENGTH_SHORT).show();
		    	mChoice = MENU_0;
		    	break;
		    case MESSAGE_DOWNLOAD_START:
		    	showDialog(DIALOG_LOADING_TRY);
		    	break;
		    case MESSAGE_DOWNLOAD_FAILED:
		    	removeDialog(DIALOG_LOADING_TRY);
		    	// A status of HTTP_OK means the server answered but the download still failed, so
		    	// the "empty" message is shown; any other status gets the general failure text.
		    	// The code is reset to 0 for the next request.
		    	if (Common.mStatusCode == HttpURLConnection.HTTP_OK) {
					Toast.makeText(getApplicationContext(), R.string.geturldata_empty, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.geturldata_failed, Toast.LENGTH_SHORT).show();
				}
				Common.mStatusCode = 0;
		    	break;
		    case MESSAGE_DOWNLOAD_VIEW:
		    	removeDialog(DIALOG_LOADING_TRY);
		    	downloadFileView(mSavePath);
		    	break;
		    case MESSAGE_SAVE_START:
		    	showDialog(DIALOG_SAVE_TRY);
		    	break;
		    case MESSAGE_SAVE_SUCCESS:
		    	removeDialog(DIALOG_SAVE_TRY);
		    	Toast.makeText(getApplicationContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
		    	mIsSaved = true;
		    	if(mIsSView){
		    		mIsSView = false;
		    		if(mFilePath != null){
		    			// From KitKat on, the single saved file is announced with a scan
		    			// broadcast; before that, a media-mounted broadcast for the storage root
		    			// is sent. scanFile then hands the file's content URI to an image viewer
		    			// once scanning completes.
		    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE , Uri.fromFile(new File(mFilePath))));
		    		} else {
		    			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED 
								,Uri.parse("file://"+Environment.getExternalStorageDirectory())));
		    		}
		    		
		    		MediaScannerConnection.scanFile(this, new String[]{new File(mFilePath).getAbsolutePath()}, null, new OnScanCompletedListener(){
		    			@Override
		    			public void onScanCompleted(String path, Uri uri){
		    				Intent intent = new Intent(Intent.ACTION_VIEW);
		    				intent.setDataAndType(uri, "image/*");
		    					startActivity(intent);
		    	        }
		    				});
		    		}
		    	}
		    	break;
		    case MESSAGE_SAVE_FAILED:
		    	removeDialog(DIALOG_SAVE_TRY);
		    	Toast.makeText(getApplicationContext(), R.string.save_failed, Toast.LENGTH_SHORT).show();
		    	mIsSView = false;
		    	break;
		}
	}
	
	// One load at a time; the message carries the list the load was for.
	private Runnable listProcess = new Runnable() {
		public synchronized void run() {
			// load is read before the request, so if removeList bumps mListLoad while this thread
			// waits or fetches, the reply carries the old number and the handler drops it.
			int load = mListLoad;
			mHandler.sendEmptyMessage(MESSAGE_LOADING_START);
			if (getList())
				mHandler.obtainMessage(MESSAGE_SHOW_LIST, load, 0).sendToTarget();
			else
				mHandler.obtainMessage(MESSAGE_LOADING_FAILED, load, 0).sendToTarget();
		}
	};

	private Runnable updateProcess = new Runnable() {
		@Override
		public void run() {
			// updateProc deletes the whole post. Success closes the activity through
			// MESSAGE_PROCESSING_COMPLETE; failure only shows a toast.
			mHandler.sendEmptyMessage(MESSAGE_PROCESSING_START);
			if (updateProc())
				mHandler.sendEmptyMessage(MESSAGE_PROCESSING_COMPLETE);
			else
				mHandler.sendEmptyMessage(MESSAGE_PROCESSING_FAILED);
		}
	};
	
	private Runnable commentProcess = new Runnable() {
		@Override
		public void run() {
			// The outcome message reads mChoice, so it must not change between the start of this
			// request and its reply.
			mHandler.sendEmptyMessage(MESSAGE_COMMENT_START);
			if (commentProc())
				mHandler.sendEmptyMessage(MESSAGE_COMMENT_SUCCESS);
			else
				mHandler.sendEmptyMessage(MESSAGE_COMMENT_FAILED);
		}
	};
	
	private boolean getList() {
		try {
			// The query reads mPage on the worker thread; onScroll has already incremented it
			// before starting the thread.
			String url = "https://board.example/board/board_list.php?jci_div=101"+ "&idx=" +mIdx+ "&page=" +mPage;
			String str = Common.getUrlContent(url);
			// A response without the marker is kept as "", which counts as an empty page and still
			// returns true; only an IOException counts as failure.
			if (str.contains("<split>"))
				mList = str;
			else
				mList = "";
		} catch (IOException e) {
			e.printStackTrace();
			return false; // failed
		}
		return true; // succeeded
	}
	
	private boolean updateProc() {
		try {
			String url = "https://board.example/board/board.php?jci_div=101&mdiv=update"+"&idx="+mIdx+"&idelete=1&memberid=" + Common.getWhoIdx(CommunityViewActivity.this);
			String str = Common.getUrlContent(url);
			// Success is any response body that contains "success"; any other body, or an
			// IOException, returns false.
			if (str.contains("success"))
				return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	private boolean commentProc() {
		try {
			String sendText = null;
			try {
				// UTF-8 is a standard charset on every Java platform, so the catch is not expected
				// to run.
				sendText = URLEncoder.encode(mComment.getText().toString(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String url = null;
			// Edit sends the new text with the comment id, delete sends only the ids, and reply
			// sends the text with the parent id. A new comment sends only the post id and the
			// text.
			if (mChoice == MENU_1) {
				url = "https://board.example/board/board_comment.php?jci_div=101"+"&mdiv=update" 
							+ "&b_idx="+mIdx 
							+ "&idx="+mIdx2 
							+ "&comment="+sendText 
							+ "&memberid="+Common.getWhoIdx(this);
			} else if(mChoice == 2) {
				url = "https://board.example/board/board_comment.php?jci_div=101"+"&mdiv=delete" 
						+ "&b_idx="+mIdx 
						+ "&idx="+mIdx2 
						+ "&memberid="+Common.getWhoIdx(this);
			} else if(mChoice == 5) {
				url = "https://board.example/board/board_comment.php?jci_div=101"+"&b_idx="+mIdx 
						+ "&idx="+mIdx2 
						+ "&comment="+sendText 
						+ "&memberid="+Common.getWhoIdx(this);
			} else {
				url = "https://board.example/board/board_comment.php?jci_div=101"+"&b_idx="+mIdx
							+ "&comment="+sendText
							+ "&memberid="+Common.getWhoIdx(this);	
			}
			String str = Common.getUrlContent(url);
			if (str.contains("success"))
				return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_comment:
				// An empty box is rejected before the login check; otherwise the current mChoice
				// decides what is sent and the keyboard is hidden.
				if (mComment.getText().length()<1) {
					Toast.makeText(getApplicationContext(), R.string.comment_notinput, Toast.LENGTH_SHORT).show();
					return;
				}
				if (Common.isLogin(this)) {
					new Thread(commentProcess).start();
					if (mComment!=null) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.login_not_member, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
	
	private class ListAdapter extends ArrayAdapter<ItemList> {
		public ListAdapter(Context context, int textViewResourceId, ArrayList<ItemList> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row view when the list passes one in and inflates a new row only
			// when it does not.
			if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_listcomment, null);
			}
			ItemList list = items.get(position);
			if (list != null) {
				TextView 		row_nickname= (TextView)v.findViewById(R.id.row_nickname);
				TextView 		row_content	= (TextView)v.findViewById(R.id.row_content);
				TextView 		row_regdate	= (TextView)v.findViewById(R.id.row_regdate);
				LinearLayout 	row_state  	= (LinearLayout)v.findViewById(R.id.row_state);

				// Depth comes from field 6 of the row: depth 2 indents by 10 pixels and shows
				// "Re2: " before the text; depth 0 resets padding left over from a recycled row.
				if (list.getListIcon()>0) {
					row_state.setPadding(list.getListIcon()*5, 0, 0, 0);
					row_content.setText("Re"+list.getListIcon()+": "+list.getListText1());
				} else {
					row_state.setPadding(0, 0, 0, 0);
					row_content.setText(list.getListText1());
				}
				
				row_nickname.setText(list.getListImage());
				row_regdate.setText(list.getListText2());
				// Rows alternate between two background colors by even or odd position.
				if (position%2==0)
					row_state.setBackgroundColor(0x5106000D);
				else
					row_state.setBackgroundColor(0x4106000D);
			}
			return v;
		}
		
		/**
		 * The same list object passed to super, so rows that addList appends appear after
		 * notifyDataSetChanged.
		 */
		private ArrayList<ItemList> items;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Triggers when the last row is visible: with 21 rows (header plus 20 comments) and 8
		// visible, any first visible index of 13 or more qualifies. An empty list never triggers.
		if (mScrollChanged && (firstVisibleItem >= (totalItemCount - visibleItemCount)) &&
				totalItemCount != 0) {
			if (!mLockListView) {
				// The lock is set before the thread starts, so repeated scroll callbacks add at
				// most one page per reply.
				mLockListView = true;
				mPage++;
				new Thread(listProcess).start();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any scroll-state change, even one that ends at rest, enables paging from then on.
		mScrollChanged = true;
	}

	public class WebViewCall {
		@JavascriptInterface
		public void setMessage(String msg, String cmd) {
			Log.d("WebViewCall", "setMessage(" + msg + ")");
			// Login and modify both use LOGIN_FROM_WEBVIEW, so an OK result from either screen
			// reloads the post.
			if (msg.equals("login")) {
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("Activity", "CommunityViewActivity");
				intent.putExtras(bundle);
				startActivityForResult(intent, LOGIN_FROM_WEBVIEW);
			} else if (msg.equals("sms")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.putExtra("sms_body", "");
				intent.setData(Uri.parse("smsto:" + cmd));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), R.string.not_support, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} else if (msg.equals("call")) {
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + cmd));
				try {
					startActivity(callIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), R.string.not_support, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} else if (msg.equals("mail")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + cmd));
				startActivity(intent);
			} else if (msg.equals("modify")) {
				Intent intent = new Intent(getApplicationContext(), CommunityWriteActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("IsModify"	, true);
				bundle.putString("ItemIdx"	, cmd);
				bundle.putInt("BoardDiv"	, mBoardDiv);
				intent.putExtras(bundle);
				startActivityForResult(intent, LOGIN_FROM_WEBVIEW);
			} else if (msg.equals("delete")) {
				// Deletes the post with mIdx; cmd is not used.
				new Thread(updateProcess).start();
			} else if (msg.equals("share")) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, cmd);
				startActivity(Intent.createChooser(intent, getText(R.string.option_menu_send)));
			} else if (msg.equals("open")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cmd));
				startActivity(intent);
			}
		}
	}
}
