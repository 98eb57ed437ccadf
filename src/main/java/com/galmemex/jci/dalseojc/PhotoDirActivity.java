/*
 * Lists the folders that hold images in the external media store and lets the user pick one.
 * onCreate starts a worker thread running listProcess, which calls getList to build mList and then
 * posts messages to MyHandler, which passes them to the activity on the main thread. There the
 * footer progress layout is shown or hidden, and showList parses mList into ItemList rows for
 * ListAdapter. Tapping a row opens PhotoActivity with this activity's extras plus the folder path,
 * and an OK result from it is passed back as this activity's own result before it finishes. mList
 * is written on the worker thread and read on the main thread only after MESSAGE_SHOW_LIST
 * arrives.
 */
package com.galmemex.jci.dalseojc;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * @purpose : 폴더를 선택하도록 한다.
 */
public class PhotoDirActivity extends ListActivity {

	protected static final String TAG = "PhotoDirActivity";

	/**
	 * Request code for PhotoActivity, checked again in onActivityResult.
	 */
	protected static final int CHOICE_FROM_PHOTODIR = 0x01;
	
	protected static final int DIALOG_LOADING_TRY = 1;

	// 목록 표시
	protected static final int MESSAGE_LOADING_START = 1;
	/**
	 * listProcess sends one of these after getList; handleMessage hides the footer for both, and
	 * only MESSAGE_SHOW_LIST builds the list.
	 */
	protected static final int MESSAGE_LOADING_FAILED = 2;
	protected static final int MESSAGE_SHOW_LIST = 3;

    /**
     * Created with the activity, so it is bound to the main thread's looper and its handleMessage
     * runs where views may be touched.
     */
    private final MyHandler mHandler = new MyHandler(this);
    
    private ListAdapter mAdapter;
	private ArrayList<ItemList> mArraylist;
	
	/**
	 * One record per folder in the form id TAB uri TAB name TAB count TAB path followed by
	 * "<split>", written by getList on the worker thread.
	 */
	private String mList;
	
	private LinearLayout mProgressLayout;
	
	/**
	 * Runs off the main thread because getList runs one media store query per folder; every UI
	 * change goes back through mHandler.
	 */
	private Runnable listProcess = new Runnable() {
        public void run() {
            mHandler.sendEmptyMessage(MESSAGE_LOADING_START);

			boolean isNetwork = getList();	// 사진 폴더 조회
			
			// getList returns false only when the first media store query returns a null cursor.
			if(isNetwork)
				mHandler.sendEmptyMessage(MESSAGE_SHOW_LIST);
			else
				mHandler.sendEmptyMessage(MESSAGE_LOADING_FAILED);
        }
	};
	
	/**
	 * Static and holding only a weak reference, so a queued message does not keep a finished
	 * activity reachable; messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
        private final WeakReference<PhotoDirActivity> mActivity; 

        public MyHandler(PhotoDirActivity activity) {
        	mActivity = new WeakReference<PhotoDirActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PhotoDirActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg); // handle message.
            }
            super.handleMessage(msg);
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.photodir);
        
        mProgressLayout = (LinearLayout)findViewById(R.id.footer);
        
        // Each onCreate starts a fresh load on a new thread.
        new Thread(listProcess).start();
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_LOADING_TRY gets a spinner dialog with the login_try text; any other id goes
		// to the superclass.
		Dialog dialog = null;

		switch(id){ 
			case DIALOG_LOADING_TRY:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getText(R.string.login_try));
				dialog = progressDialog;
	            break;
            default :
            	dialog = super.onCreateDialog(id);
    		break;
		}

		return dialog;
	}
    
	private void handleMessage(Message msg) {
		switch (msg.what) {
			case MESSAGE_LOADING_START:	// Progress Bar(로딩 화면)			
				if(mProgressLayout != null)
					mProgressLayout.setVisibility(View.VISIBLE);
				break;
				
			case MESSAGE_LOADING_FAILED:
				if(mProgressLayout != null)
					mProgressLayout.setVisibility(View.INVISIBLE);
				
				break;

			case MESSAGE_SHOW_LIST:	// Progress Bar(로딩 화면)
				if(mProgressLayout != null)
					mProgressLayout.setVisibility(View.INVISIBLE);
				showList();
				break;
		}
	}
	
	private void showList() {
		// mList stays empty when no image was found, so there is no separator and the list adapter
		// is cleared.
		if(!mList.contains("<split>"))
			setListAdapter(null);
		else {
			mArraylist = new ArrayList<ItemList>();
			String[] tBoard = mList.split("<split>");
			
	    	for(String tItem : tBoard) {
	    		String[] tItems = tItem.split("\t");
	    		
	    		// Fields are taken by index in the order getList(String) writes them.
	    		ItemList data = new ItemList(tItems[0], 	// _id
	    										tItems[1],	// Uri
	    										tItems[2],	// 폴더명
	    										tItems[3],	// 사진수
	    										tItems[4],	// 위치
	    										"",
	    										null,null,null,0);

	    		mArraylist.add(data); 
	    	}
		    
		    mAdapter = new ListAdapter(this, R.layout.row_listphoto, mArraylist);
		    setListAdapter(mAdapter);
			
		}
	}
	
	private class ListAdapter extends ArrayAdapter<ItemList> {

		private ArrayList<ItemList> items;
		
		public ListAdapter(Context context, int textViewResourceId,	ArrayList<ItemList> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_listphoto, null);
			}
			ItemList dir = items.get(position);
			if(dir != null) {
				
				ImageView imgBack = (ImageView) v.findViewById(R.id.row_image_back);
				LinearLayout layLeft = (LinearLayout)v.findViewById(R.id.row_icon);
				ImageView imgIcon = (ImageView) v.findViewById(R.id.row_image);
				
				if(imgIcon != null && dir.getListImage().length() > 0) {
					layLeft.setVisibility(View.VISIBLE);
					new PhotoTask(Uri.parse(dir.getListImage()).getPath(), imgIcon, true);
				} else {
					layLeft.setVisibility(View.GONE);
				}
				
				TextView vTitle = (TextView)v.findViewById(R.id.row_title);
				TextView vUserName = (TextView)v.findViewById(R.id.row_nickname);
				TextView vDir = (TextView)v.findViewById(R.id.row_content);
				LinearLayout layRow = (LinearLayout)v.findViewById(R.id.row_state);

				vTitle.setText(dir.getListText1());	// 폴더명
				vUserName.setText(dir.getListText2());	// 사진수
				vDir.setText(dir.getListText3());	// 위치
				
				// Even rows are white and odd rows #F2F2F2; the image background drawable also
				// depends on whether the row has an image.
				if(position%2 == 0) {
					if(imgBack != null) {
						if(dir.getListImage().length() > 0)
							imgBack.setBackgroundResource(R.drawable.image_trans);
						else
							imgBack.setBackgroundResource(R.drawable.image_trans_no);
					}
					layRow.setBackgroundColor(Color.WHITE);
				}
				else {
					if(imgBack != null) {
						if(dir.getListImage().length() > 0)
							imgBack.setBackgroundResource(R.drawable.image_gray);
						else
							imgBack.setBackgroundResource(R.drawable.image_gray_no);
					}
					layRow.setBackgroundColor(0xFFF2F2F2);
				}
			}

			return v;
		}
	}
	
	@Override 
	protected void onListItemClick(ListView l, View v , int position, long id){
		ItemList item = (ItemList) l.getAdapter().getItem(position);
		
		Intent tIntent = new Intent(this, PhotoActivity.class);
		Bundle tBundle = getIntent().getExtras();
		// The caller's extras bundle is reused and PhotoPath set to the folder's full path, the
		// last field of the record.
		tBundle.putString("PhotoPath", item.getListText3());
		tIntent.putExtras(tBundle);
		
		startActivityForResult(tIntent, CHOICE_FROM_PHOTODIR);
		
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Builds mList with one record per folder and returns true, or false when the media store
	 * can't be read.
	 */
	private boolean getList() {
		// Cleared first so each run builds the list from scratch.
		mList = "";
		
		String tQueryString	= null;
		String[] tProjection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		// Sorted by full path, so the folders are listed in path order.
		String tSortOrder = MediaStore.Images.Media.DATA + " ASC";
		
		// Logged below in seconds: the millisecond difference divided by 1000 as a double, so 1500
		// ms prints 1.5.
		double tStartTime = System.currentTimeMillis();
		
		/* query the phone */
	    Cursor tmCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	    								tProjection, tQueryString, null,
										tSortOrder);
	    if (tmCursor == null)
	    	return false;
	    
	    tmCursor.moveToFirst();		// 첫번째 데이터로 이동
	    
	    HashSet<String> tDirBefore = new HashSet<String>();		// 이전 데이터
	    
	    int tTotalCount = tmCursor.getCount();
	    
	    // The loop runs once per row of the count and advances the cursor at the end of each pass.
	    for(int i =0; i< tTotalCount; i++) {
	    	int columnIndex = tmCursor.getColumnIndex(MediaStore.Images.Media.DATA);
	    	String filePath = tmCursor.getString(columnIndex);
	    	// The folder is everything before the last slash: "/sdcard/DCIM/Camera/a.jpg" gives
	    	// "/sdcard/DCIM/Camera".
	    	String tFileDir = filePath.substring(0, filePath.lastIndexOf("/"));
	    	
	    	// A folder's images can sort apart, around its subfolders' images, so every folder
	    	// seen so far is kept and each is added once.
	    	if(tDirBefore.add(tFileDir)) {
	    		// One query per new folder, so records follow the order in which folders first
	    		// appear in path order.
	    		mList += getList(tFileDir);
		    }
	    	tmCursor.moveToNext();
		}
	    
	    if (tmCursor != null)
	    	tmCursor.close();
	
	    Log.e(TAG, "getList runtime : "+(System.currentTimeMillis()-tStartTime)/1000);

		return true;
	}
	
	/**
	 * Builds the record for one folder from its newest image, the one with the highest _ID, or
	 * returns an empty string when the cursor is null or nothing matches.
	 */
	private String getList(String aFileDir) {
		String retValue = "";
		
		String[] tProjection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		String  selection = MediaStore.Images.Media.DATA
	     	  + " like ?";
		// The LIKE prefix matches every path that begins with aFileDir, subfolders included, so
		// the count and the newest image cover them too.
		String[] selectionArgs = { aFileDir + "%" };
		String sortOrder = MediaStore.Images.Media._ID + " DESC";
		
		/* query the phone */
	    Cursor tmCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	    								tProjection, selection, selectionArgs,
										sortOrder);
	    if (tmCursor == null)
	    	return retValue;

	    tmCursor.moveToFirst();
	    
	    int tTotalItem = tmCursor.getCount();
	    
	    if(tTotalItem > 0) {
	    	int columnIndex = tmCursor.getColumnIndex(MediaStore.Images.Media._ID);
			int id = tmCursor.getInt(columnIndex);
			columnIndex = tmCursor.getColumnIndex(MediaStore.Images.Media.DATA);
			String filePath = tmCursor.getString(columnIndex);
			
			Uri imageUri = Uri.fromFile(new File(filePath));
	    	
	    	// Splitting "/sdcard/DCIM/Camera" gives "", "sdcard", "DCIM" and "Camera", and the
	    	// last element is the folder name.
	    	String [] tDir = aFileDir.split("/");
	    	int tLength = tDir.length;
	    	
			retValue = id+"\t"+imageUri+"\t"
					+tDir[tLength-1]+"\t"		// 폴더명
					+tTotalItem+"\t"			// 사진수
					+aFileDir+"<split>";		// 위치
	    }
	    
	    if (tmCursor != null)
	    	tmCursor.close();
		
		return retValue;
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks leave this activity open.
        if(resultCode != RESULT_OK)
			return;

        if(requestCode == CHOICE_FROM_PHOTODIR) {
			
			// PhotoActivity's result Intent is handed back to this activity's caller unchanged.
			setResult(RESULT_OK, data);
			finish();
        }
    }

}
