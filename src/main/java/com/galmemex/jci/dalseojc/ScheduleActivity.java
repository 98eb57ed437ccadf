/*
 * Shows a paged list of schedule entries for a chosen month or year, fetched as text from a web
 * service on background threads, plus a strip of up to five advertisement images that flips on its
 * own. Worker runnables fill shared fields (mList, mListAdvertise, mScheduleTitle,
 * mScheduleContent) and post messages to MyHandler, whose handleMessage parses them on the UI
 * thread and updates the list, footer spinner, detail dialog or flipper. Changing month, year or
 * mode goes through getDate and then selectView, which resets paging in removeList before starting
 * a new load. Scrolling to the end raises mPage and loads the next page, while mLockListView keeps
 * requests from overlapping.
 */
package com.galmemex.jci.dalseojc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScheduleActivity extends ListActivity implements View.OnClickListener, AbsListView.OnScrollListener {
	protected static final String TAG = "ScheduleActivity";
	
	protected static final int DIALOG_LOADING_TRY = 1;
	protected static final int DIALOG_SCHEDULE_VIEW = 2;
	
	/**
	 * Codes posted by the worker threads; for MESSAGE_SHOW_LIST and MESSAGE_LOADING_FAILED, arg1
	 * carries the number of the list load the reply belongs to.
	 */
	protected static final int MESSAGE_LOADING_START = 1;
	protected static final int MESSAGE_LOADING_FAILED = 2;
	protected static final int MESSAGE_SHOW_LIST = 3;
	protected static final int MESSAGE_SHOW_ITEM = 4;
	protected static final int MESSAGE_ADVERTISE_LIST = 5;
	protected static final int MESSAGE_ADVERTISE_NEXT = 6;
	
	/**
	 * 0 is the monthly list, where the arrows step by month and the month labels are shown; 1 is
	 * the yearly list, where the arrows step by year. It is sent to the server as schedule_div.
	 */
	private int mMenuSelected = 0;
	/**
	 * True while a list is being reset or a page is loading, so onScroll does not start another
	 * page request.
	 */
	private boolean mLockListView = false;
	/**
	 * Stays false until the user first scrolls, so the onScroll calls made while the list is laid
	 * out never start paging.
	 */
	private boolean mScrollChanged = false;
	/**
	 * Zero-based page sent to the server; 0 replaces the list and any higher page is appended to
	 * it.
	 */
	private int mPage = 0;
	// Counts the lists that removeList starts, from 1; a reply for an earlier one is dropped.
	private int mListLoad = 0;
	
	/**
	 * Raw ad reply of newline-separated lines of tab-separated fields, written by
	 * listAdvertiseProcess.
	 */
	private String mListAdvertise;
	/**
	 * Raw reply for the last list page, with entries separated by "<split>"; it is "" when the
	 * reply held no entries.
	 */
	private String mList;

	private String mScheduleTitle;
	private String mScheduleContent;
	
	private ArrayList<ItemList> mArraylist;
	private ListAdapter mAdapter;
	
	private String mIdx;
	
	private LinearLayout mProgressLayout;
	private ViewFlipper mFlipper;
	/**
	 * The five ad slots; onCreate and onClick match them to img_advertise1 and the following ids
	 * by offset.
	 */
	private ImageView[] mAdvertise = new ImageView[5];
	private ArrayList<String> mListAdvertiseIdx;
	private ArrayList<String> mListAdvertiseUrl;
	private ArrayList<String> mListAdvertiseViewDiv;
	
	private ListView mListView;
	private Button mBtn_left;
	private Button mBtn_right;
	private Button mBtn_month;
	private Button mBtn_year;
	private TextView mTxt_year;
	private TextView mTxt_month;
	private TextView mTxt_month_eng;
	
	private String mYear;
	private String mMonth;
	private String mMonthEng;
	private SimpleDateFormat formatYear = new SimpleDateFormat("yyyy", Locale.ENGLISH);
	private SimpleDateFormat formatMonth = new SimpleDateFormat("MM", Locale.ENGLISH);
	private SimpleDateFormat formatMonthEng = new SimpleDateFormat("MMMM", Locale.ENGLISH);
	/**
	 * The month being shown; getDate shifts it in place, so each arrow press moves on from the
	 * previous position.
	 */
	private Date mCurrentTime = new Date();
	
	private final MyHandler mHandler = new MyHandler(this);
	
	/** Update UI for the handler */
	static class MyHandler extends Handler {
		/**
		 * A weak reference keeps a pending message from holding a finished activity, and messages
		 * arriving after it is gone are dropped.
		 */
		private final WeakReference<ScheduleActivity> mActivity;

	    public MyHandler(ScheduleActivity activity) {
	    	mActivity = new WeakReference<ScheduleActivity>(activity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	ScheduleActivity activity = mActivity.get();
	         if (activity != null) {
	        	 activity.handleMessage(msg);
	         }
	         super.handleMessage(msg);
	    }
	};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule);
		
		mBtn_left = (Button)findViewById(R.id.btn_left);
		mBtn_left.setOnClickListener(this);
		mBtn_right = (Button)findViewById(R.id.btn_right);
		mBtn_right.setOnClickListener(this);
		mBtn_month = (Button)findViewById(R.id.btn_schedule_month);
		mBtn_month.setOnClickListener(this);
		mBtn_year = (Button)findViewById(R.id.btn_schedule_year);
		mBtn_year.setOnClickListener(this);
		
		mTxt_year = (TextView)findViewById(R.id.txt_year);
		mTxt_month = (TextView)findViewById(R.id.txt_month);
		mTxt_month_eng = (TextView)findViewById(R.id.txt_month_eng);
		
	    /* Core Setting */
		mLockListView = true;
		mListView = (ListView)findViewById(android.R.id.list);
		mListView.setOnScrollListener(this);
		
		mProgressLayout = (LinearLayout)findViewById(R.id.footer);
		
		/* Get Bundle data */
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The "ScheduleDiv" extra picks the starting mode; without extras the monthly list is
			// used.
			mMenuSelected = extras.getInt("ScheduleDiv");
		}
		
		// Fills mYear and mMonth before selectView builds the first request URL; it needs the text
		// views found above.
		getDate(0, 0);
		
		/* Url process */
		selectView();
		
		/* Adver viewflipper */
		for(int i = 0; i < mAdvertise.length; i++){
			// Assumes the five ad ids are consecutive, as onClick also does.
			mAdvertise[i] = (ImageView)findViewById(R.id.img_advertise1 + i);
			mAdvertise[i].setOnClickListener(this);
		}
		mFlipper = (ViewFlipper)findViewById(R.id.flipper);
		new Thread(listAdvertiseProcess).start();
	}
	
	/**
	 * removeList runs before the thread starts, so the request is for page 0 of a new load and any
	 * reply still due for the old list is dropped.
	 */
	private void selectView() {
		/* Set for List process */
		removeList();
		
		// No need
		switch (mMenuSelected) {
		case 0:
			break;
		case 1:

			break;
		default:
			break;
		}
		
		new Thread(listProcess).start();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_LOADING_TRY:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
			((ProgressDialog)dialog).setMessage(getText(R.string.login_try));
			break;
		case DIALOG_SCHEDULE_VIEW:
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(mScheduleTitle)
				.setMessage(mScheduleContent)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_confirm_close, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        // Removing the dialog rather than just dismissing it drops the cached
				        // instance, so the next showDialog builds a new one with the next item's
				        // text.
				        removeDialog(DIALOG_SCHEDULE_VIEW);
				    }
				})
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Each reply line gives the id (field 0), image URL (field 1), link (field 2) and link kind
	 * (field 3), and must have at least five tab fields. Lines after the fifth are ignored, and
	 * slots without a line are hidden: with 3 lines, slots 3 and 4 are set to GONE.
	 */
	private void advertiseList(){
		mListAdvertiseIdx = new ArrayList<String>();
		mListAdvertiseUrl = new ArrayList<String>();
		mListAdvertiseViewDiv = new ArrayList<String>();
		String[] tokens = mListAdvertise.split("\n");
		final int list_amount = tokens.length;
		
		for (int i = 0; i < mAdvertise.length; i += 1) {
			if(i < list_amount){
				String[] data = tokens[i].split("\t");
				mListAdvertiseIdx.add(data[0]);
				mListAdvertiseUrl.add(data[2]);
				mListAdvertiseViewDiv.add(data[3]);
				if(data[4].equals(" ")) data[4] = "";
				
				if(mAdvertise[i] != null) ImageDownloader.download(data[1], mAdvertise[i]);
			}
			else {				
				//Use only for unable non visable imageview
				mAdvertise[i].setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Runs on the UI thread through MyHandler, so only here are views and the adapter touched.
	 */
	private void handleMessage(Message msg){
		switch(msg.what){
		case MESSAGE_LOADING_START:
			mProgressLayout.setVisibility(View.VISIBLE);
			break;
		case MESSAGE_LOADING_FAILED:
			// A list that selectView has since replaced is dropped; a failed item (arg1 0) has no
			// list.
			if(msg.arg1 != 0 && msg.arg1 != mListLoad) break;
			mProgressLayout.setVisibility(View.INVISIBLE);
			// Only a first-page failure is reported; a failed later page is asked for again at
			// the next scroll.
			if(mPage == 0){
				Toast.makeText(getApplicationContext(), R.string.geturldata_failed, Toast.LENGTH_SHORT).show();
			}
			else if(msg.arg1 != 0){
				mPage--;
				mLockListView = false;
			}
			break;
		case MESSAGE_SHOW_LIST:
			// A reply for a replaced list is dropped and the spinner stays up for the newer load.
			if(msg.arg1 != mListLoad) break;
			mProgressLayout.setVisibility(View.INVISIBLE);
			// Page 0 builds a new adapter, while later pages append to the existing one.
			if(mPage == 0){
				showList();
			}
			else{
				addList();
			}
			break;
		case MESSAGE_SHOW_ITEM:
			mProgressLayout.setVisibility(View.INVISIBLE);
			showDialog(DIALOG_SCHEDULE_VIEW);
			break;
		case MESSAGE_ADVERTISE_LIST:
			advertiseList();
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_in));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_out));
			mFlipper.startFlipping();
			break;
		}
	}
	
	/**
	 * Shifts the shown date by the given month and year offsets, then stores the year, the
	 * two-digit month (for example "03") and the English month name that getList and the labels
	 * use.
	 */
	private void getDate(int month, int year){
		// Date rolls month overflow into the year, so month 11 (December) plus 1 becomes January
		// of the next year. The day is first set to the 1st, so Jan 31 plus one month gives
		// February.
		mCurrentTime.setDate(1);
		mCurrentTime.setMonth(mCurrentTime.getMonth() + month);
		mCurrentTime.setYear(mCurrentTime.getYear() + year);
		
		mYear = formatYear.format(mCurrentTime);
		mMonth = formatMonth.format(mCurrentTime);
		mMonthEng = formatMonthEng.format(mCurrentTime);
		
		mTxt_year.setText(mYear);
		mTxt_month.setText(mMonth);
		mTxt_month_eng.setText(mMonthEng);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			// In monthly mode the arrows move one month and in yearly mode one year; each press
			// reloads from page 0.
			if (mMenuSelected == 0){
				getDate(-1, 0);
			}
			else{
				getDate(0, -1);
			}
			selectView();
			break;
		case R.id.btn_right:
			if (mMenuSelected == 0){
				getDate(+1, 0);
			}
			else{
				getDate(0, +1);
			}
			selectView();
			break;
		case R.id.btn_schedule_month:
			// Only a real change of mode reloads; the yearly view hides the month labels and the
			// monthly view shows them again.
			if(mMenuSelected != 0){
				findViewById(R.id.layout_month).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_month_eng).setVisibility(View.VISIBLE);
				mMenuSelected = 0;
				selectView();
			}
			break;
		case R.id.btn_schedule_year:
			if(mMenuSelected != 1){
				findViewById(R.id.layout_month).setVisibility(View.GONE);
				findViewById(R.id.layout_month_eng).setVisibility(View.GONE);
				mMenuSelected = 1;
				selectView();
			}
			break;
		case R.id.img_advertise1:
		case R.id.img_advertise2:
		case R.id.img_advertise3:
		case R.id.img_advertise4:
		case R.id.img_advertise5:
			// Slot index from the id offset: img_advertise3 gives 2, the third parsed ad.
			int adv = v.getId() - R.id.img_advertise1;
			// Clicks are ignored until the ad list has been parsed, and on a slot with no ad.
			if(mListAdvertiseViewDiv == null || adv >= mListAdvertiseViewDiv.size()) return;
			// Link kind "0" opens the link with ACTION_VIEW, "2" treats it as a package name for a
			// market URI, and any other kind loads it in WebViewActivity under "LinkUrl".
			if(mListAdvertiseViewDiv.get(adv).equals("0")){	//outer link
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(mListAdvertiseUrl.get(adv))));
			}
			else if(mListAdvertiseViewDiv.get(adv).equals("2")){	//market
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+mListAdvertiseUrl.get(adv))));
			}			
			else{
				Intent intent = new Intent(this, WebViewActivity.class);
		    	Bundle bundle = new Bundle();
				bundle.putString("LinkUrl", mListAdvertiseUrl.get(adv));
		    	intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		}
	}
	
	/**
	 * A reply without "<split>" clears the list and shows the empty toast. Otherwise each chunk is
	 * a row whose first six tab fields become the ItemList texts; String.split drops trailing
	 * empty strings, so a reply ending in "<split>" adds no blank row.
	 */
	private void showList() {
		if(!mList.contains("<split>")){
			Log.i(TAG, "mList : " + mList);
			setListAdapter(null);
			Toast.makeText(getApplicationContext(), R.string.empty_schedule, Toast.LENGTH_SHORT).show();
		}
		else{
			mArraylist = new ArrayList<ItemList>();
			String[] tokens = mList.split("<split>");
			for (int i = 0; i < tokens.length; i++) {
				String[] data = tokens[i].split("\t");
				ItemList item = new ItemList(data[0], data[1], data[2], data[3], data[4], data[5], null, null, null, 0);
				mArraylist.add(item);
			}
			mAdapter = new ListAdapter(ScheduleActivity.this, R.layout.row_listschedule, mArraylist);
			setListAdapter(mAdapter);
		}
		// Unlocked in both cases, so scrolling can then request page 1.
		mLockListView = false;
	}
	
	private void addList() {
		// An empty later page leaves the list locked, so no more pages are requested for this list
		// until removeList runs.
		if(mList.contains("<split>")){
			String[] tokens = mList.split("<split>");
			for (int i = 0; i < tokens.length; i++) {
				String[] data = tokens[i].split("\t");
				ItemList item = new ItemList(data[0], data[1], data[2], data[3], data[4], data[5], null, null, null, 0);
				mArraylist.add(item);
			}
			mAdapter.notifyDataSetChanged();
			mLockListView = false;
		}
	}
	
	/**
	 * Raising mListLoad makes handleMessage drop replies for the old list, and the lock holds
	 * until its first page is shown.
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
		ItemList item = (ItemList)l.getAdapter().getItem(position);
		if (Common.isLogin(this)){
			// getItem reads mIdx on the worker thread to build the detail request.
			mIdx = item.getListNum();
			new Thread(itemProcess).start();
		}
		else{
			Toast.makeText(getApplicationContext(), R.string.login_not_member, Toast.LENGTH_LONG).show();
		}
		super.onListItemClick(l, v, position, id);
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollChanged) {
			// Fires when the last row is visible: with 20 rows and 8 visible, firstVisibleItem 12
			// gives 12 >= 12 and starts the next page; an empty list never pages.
			if(firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0) {
				if(!mLockListView) {
					mLockListView = true;
					mPage++;
					new Thread(listProcess).start();
				}
			}
		}
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollChanged = true;
	}
	
	/**
	 * Fills each row from an ItemList: text 4 as date, text 1 as title, text 2 as period (only if
	 * the layout has that view) and text 3 as content.
	 */
	private class ListAdapter extends ArrayAdapter<ItemList> {
		private ArrayList<ItemList> items;

		public ListAdapter(Context context, int layout, ArrayList<ItemList> items) {
			super(context, layout, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_listschedule, null);
			}
			ItemList o = items.get(position);
			if (o != null) {
				TextView row_date = (TextView) v.findViewById(R.id.row_date);
				TextView row_title = (TextView) v.findViewById(R.id.row_title);
				TextView row_period = (TextView)v.findViewById(R.id.row_period);
				TextView row_content = (TextView)v.findViewById(R.id.row_content);
				LinearLayout row_state = (LinearLayout)v.findViewById(R.id.row_state);
				
				row_date.setText(o.getListText4());
				row_title.setText(o.getListText1());
				if(row_period != null) row_period.setText(o.getListText2());
				row_content.setText(o.getListText3());
				
				// The two colours differ only in their alpha byte, so even and odd rows alternate
				// in shade.
				if (position % 2 == 0)
					row_state.setBackgroundColor(0x5106000D);
				else
					row_state.setBackgroundColor(0x4106000D);
			}
			return v;
		}
	}
	
	/**
	 * A reply with no tab counts as no ads: nothing is posted and the flipper never starts;
	 * exceptions are only printed.
	 */
	final private Runnable listAdvertiseProcess = new Runnable() {
		public void run() {
			try {
				String url = "https://api.schedule-app.example/advertise/advertise_list.php?jci_div=101";
				String result = Common.getUrlContent(url);
				if(result.contains("\t")){
					mListAdvertise = result;
					mHandler.sendEmptyMessage(MESSAGE_ADVERTISE_LIST);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	final private Runnable listProcess = new Runnable() {
		// Synchronized on this Runnable, so threads started by selectView and by onScroll run one
		// after another, and each reads mListLoad only once the earlier run has finished.
		public synchronized void run() {
			// One load at a time. The footer spinner goes up before the request; every outcome
			// posts a message, carrying the list the load was for, that hides it again unless a
			// newer list has taken over.
			int load = mListLoad;
			mHandler.sendEmptyMessage(MESSAGE_LOADING_START);
			if (getList())	mHandler.obtainMessage(MESSAGE_SHOW_LIST, load, 0).sendToTarget();
			else mHandler.obtainMessage(MESSAGE_LOADING_FAILED, load, 0).sendToTarget();
		}
	};
	
	final private Runnable itemProcess = new Runnable() {
		public void run() {
			// A failure posts LOADING_FAILED with arg1 0, which handleMessage treats as an item
			// failure that steps back no page.
			mHandler.sendEmptyMessage(MESSAGE_LOADING_START);
			if (getItem())	mHandler.sendEmptyMessage(MESSAGE_SHOW_ITEM);
			else mHandler.sendEmptyMessage(MESSAGE_LOADING_FAILED);
		}
	};
	
	/**
	 * Builds the URL from mode, year, month and page. It returns true whenever a reply arrives,
	 * storing "" when the reply has no "<split>", and false only when an exception is thrown.
	 */
	private boolean getList() {
		try {
			String url = "https://api.schedule-app.example/schedule/schedule_list.php?jci_div=101" + "&schedule_div=" + mMenuSelected+ "&schedule_year=" + mYear + "&schedule_month=" + mMonth + "&page=" + mPage;
			String result = Common.getUrlContent(url);
			if (result.contains("<split>"))	mList = result;
			else mList = "";
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Title and content are tab fields 0 and 1 of the reply's first "<split>" chunk. A reply
	 * without "<split>" still returns true, with both empty, so an empty dialog is shown.
	 */
	private boolean getItem() {
		try {
			String url = "https://api.schedule-app.example/schedule/schedule.php?jci_div=101" + "&idx=" + mIdx;
			String result = Common.getUrlContent(url);
			if(result.contains("<split>")){
				String data[] = result.split("<split>");
				String[] tokens = data[0].split("\t");
				mScheduleTitle = tokens[0];
				mScheduleContent = tokens[1];
			}
			else{
				mScheduleTitle = "";
				mScheduleContent = "";
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
