/*
 * Lets the user choose up to MaxPhoto gallery images whose file path starts with PhotoPath, then
 * returns their file paths to the caller. onCreate reads the two extras, applies defaults and
 * posts MESSAGE_SHOW_LIST. The handler for that message builds PhotoAdapter from a MediaStore
 * query and attaches it to the grid. The adapter keeps parallel arrays of file URIs and checked
 * flags, and its checkbox listeners keep mChkPhoto and the count label in step. Scrolling sets
 * mBusy so getView skips PhotoTask, and when the grid comes to rest it redraws so the visible
 * cells load.
 */
package com.galmemex.jci.dalseojc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PhotoActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener{
	protected static final String TAG="PhotoActivity";

	protected static final int MESSAGE_SHOW_LIST = 1;
	protected static final int MESSAGE_NOTI_CHG  = 2;
	protected static final int ACTIVITY_REQUEST_FINISH	= 99;
	
	/**
	 * True while the grid is flung or dragged. getView skips PhotoTask while it is set.
	 */
	private boolean mBusy = false;
	private String mPhotoPath = null;
	private int mMaxPhoto = 0;
	/**
	 * Number of checked photos. The checkbox listeners keep it in step and never raise it above
	 * mMaxPhoto.
	 */
	private int mChkPhoto = 0;

	private GridView mGridView = null;
	private PhotoAdapter mPhotoAdapter = null;
	private final MyHandler mHandler = new MyHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);

		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			mMaxPhoto 	= bundle.getInt("MaxPhoto");
			mPhotoPath 	= bundle.getString("PhotoPath");
		}
		// A missing or zero MaxPhoto allows one photo. A missing PhotoPath becomes "%", a LIKE
		// wildcard, which with the "%" the adapter appends matches every image path.
		if(mMaxPhoto==0){ mMaxPhoto = 1; }
		if(mPhotoPath==null) mPhotoPath = "%";

		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(this);

		((TextView)findViewById(R.id.text_count)).setText(mChkPhoto + " / " + mMaxPhoto);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// The adapter is built from a posted message, after onCreate returns, not inline.
		mHandler.sendEmptyMessage(MESSAGE_SHOW_LIST);
	}

	private void handleMessage(Message msg){
		switch(msg.what){
			case MESSAGE_NOTI_CHG:
				if(mPhotoAdapter!=null){mPhotoAdapter.notifyDataSetChanged();}
				break;

			case MESSAGE_SHOW_LIST:
				mPhotoAdapter = new PhotoAdapter(this,mPhotoPath);
				mGridView.setAdapter(mPhotoAdapter);

				break;
		}
	}
	
	public void onClick(View v){
		if(v.getId()==R.id.btn_ok){
			if(mPhotoAdapter==null) return;
			
			// Collects the file path of every checked position. With none checked, the screen
			// stays open.
			int len = mPhotoAdapter.mChecked.length;
			int chk=0;
			ArrayList<String> photoList = new ArrayList<String>();
			for(int i=0 ; i<len ; i++){
				if(mPhotoAdapter.mChecked[i]==true){
					chk++;
					photoList.add(mPhotoAdapter.mUri[i].getPath());
				}
			}
			if(chk>0){
				/***** 파일 목록 송신  ********************************************************* */
				Intent intent = getIntent();
				// The extras go on the same Intent object given to setResult, under the key
				// Photos, before finish hands it back.
				setResult(RESULT_OK, intent);

				Bundle bundle = new Bundle();
				bundle.putStringArrayList("Photos", photoList);
				intent.putExtras(bundle);
				finish();
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,long id){
		PhotoAdapter adapter = (PhotoAdapter)parent.getAdapter();
		Uri uri = (Uri) adapter.getItem(position);

		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
	    // setDataAndType sets both the file URI and the image type, so any app that views images
	    // can open it.
	    intent.setDataAndType(uri, "image/*");
	    startActivity(intent);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState){
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			mBusy = true;
		}else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mBusy = false;
			// Once the grid is at rest it redraws, and getView runs PhotoTask for the cells it
			// skipped while scrolling.
			mPhotoAdapter.notifyDataSetChanged();
    	}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
	}

	private class PhotoAdapter extends BaseAdapter {
		private Context mContext = null;
		private String mPhotoPath = null;
		private Uri[]  mUri = null;
		private boolean[] mChecked = null;

		public PhotoAdapter(Context c, String photoPath) {
			mContext = c;
			mPhotoPath = photoPath;
			
			if(mUri==null){
				final String[] projection 	= {  MediaStore.Images.Media._ID,  MediaStore.Images.Media.DATA};
				// path prefix is passed as a bound argument
				String select = MediaStore.Images.Media.DATA + " like ?";
				// For example, a PhotoPath of "/sdcard/DCIM" gives the pattern "/sdcard/DCIM%".
				String[] selectArgs = { mPhotoPath + "%" };

				// Sorted by DATE_TAKEN descending, so position 0 is the newest photo.
				Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, select, selectArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");
				cursor.moveToFirst();
				
				int cntPhoto = cursor.getCount();
				// Both arrays are indexed by grid position, and every photo starts unchecked.
				mUri  = new Uri[cntPhoto];
				mChecked = new boolean[cntPhoto];
				
				for(int i=0 ; i<cntPhoto ; i++){
					String filePath = cursor.getString(cursor.getColumnIndex(projection[1]));
					mUri[i] = Uri.fromFile(new File(filePath));
					mChecked[i] = false;

					cursor.moveToNext();
				}

				if(cursor!=null){
					cursor.close();
				}
			}
		}

		public int getCount() {
			return mUri.length;
		}

		public Object getItem(int position) {
			return mUri[position];
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int pos, View view, ViewGroup parent) {
			ImageView image;
			CheckBox chk;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.photo_cel, parent, false);

			    FrameLayout layout = (FrameLayout)view.findViewById(R.id.layout_photo);
			    // Each newly inflated cell is fixed at 150 by 150 pixels.
			    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150,150);
			    layout.setLayoutParams(params);
			    
			    image = (ImageView) view.findViewById(R.id.img_photo);
				image.setPadding(1, 1, 1, 1);
				image.setBackgroundColor(Color.WHITE);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				chk   = (CheckBox)view.findViewById(R.id.img_check);
			} else {
				image = (ImageView)view.findViewById(R.id.img_photo);
				chk   = (CheckBox)view.findViewById(R.id.img_check);
			}
			
			// A recycled cell carries another position's state, so the box is set from mChecked
			// and the listener is rebound to this pos every time.
			chk.setChecked(mChecked[pos]);
			chk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox chkBox = (CheckBox)v;
					if (chkBox.isChecked()) {
						// A check past the limit is undone at once. For example, with MaxPhoto 3
						// and three already checked, a fourth tap leaves the box clear and the
						// count at 3.
						if (mChkPhoto < mMaxPhoto) {
							mChkPhoto++;
							mChecked[pos] = true;

						} else {
							chkBox.setChecked(false);
						}

					} else {
						mChkPhoto--;
						mChecked[pos] = false;
					}

					((TextView) findViewById(R.id.text_count)).setText(mChkPhoto + " / " + mMaxPhoto);
				}
			});

			String photoPath = (mUri[pos]!=null) ? mUri[pos].getPath() : "";
			PhotoTask pt = new PhotoTask(photoPath,image,false);
			// PhotoTask runs directly on the calling thread, and only while the grid is not
			// scrolling.
			if(mBusy==false){
				pt.run();
			}
			
			return view;
		}
	}

	/**
	 * Holds the activity weakly, as in MainActivity, so messages for a collected activity are
	 * dropped.
	 */
	static class MyHandler extends Handler{
    	private final WeakReference<PhotoActivity> mActivity;
    	
    	public MyHandler(PhotoActivity activity) {
    		mActivity=new WeakReference<PhotoActivity>(activity);   		
    	}

        @Override
        public void handleMessage(Message msg) {
        	PhotoActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
            super.handleMessage(msg);
        }
    };
}
