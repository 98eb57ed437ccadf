/*
 * Main menu screen. On creation it wires the center button, six menu buttons and five
 * advertisement images, shows the cached slogan, fetches a fresh slogan on a background thread,
 * and opens the login screen when Wi-Fi or mobile data is on. Each resume starts another
 * background fetch of the ad list. The background threads never touch views: they store their
 * result and post a message to MyHandler, whose handleMessage runs on the main thread and either
 * redraws the slogan or rebuilds the ad lists and starts the flipper. Button taps open feature
 * screens with a division number in the extras, and ad taps act on the lists that advertiseList
 * built.
 */
package com.galmemex.jci.dalseojc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainActivity extends Activity implements View.OnClickListener {
	protected static final String TAG="MainActivity";
	protected static final int MESSAGE_ADVERTISE_LIST		= 1;
	protected static final int MESSAGE_ADVERTISE_NEXT		= 2;
	protected static final int MESSAGE_SLOGAN_VIEW			= 3;
    /**
     * Dialog id shared by onCreateDialog and the removeDialog calls in its buttons.
     */
    protected static final int DIALOG_APP_FINISH			= 1;

    static String PROJECT_ID = "YOUR_FCM_PROJECT_ID";

	private Button		 			mBtn_00;
	/**
	 * Filled in onCreate from consecutive ids starting at img_advertise1. Its length sets how many
	 * ad lines advertiseList uses.
	 */
	private ImageView[]				mAdvertise			= new ImageView[5];
	private ViewFlipper				mFlipper;

	/**
	 * Raw ad list text. The fetch thread writes it before posting MESSAGE_ADVERTISE_LIST, and
	 * advertiseList parses it on the main thread.
	 */
	private String					mListAdvertise;
	/**
	 * These lists stay null until the first ad list loads, and onClick checks for that before
	 * reading them.
	 */
	private ArrayList<String>		mListAdvertiseIdx;
	private ArrayList<String> 		mListAdvertiseUrl;
	private ArrayList<String> 		mListAdvertiseViewDiv;
	private ArrayList<String> 		mListAdvertisePhone;
	/**
	 * Last slogan shown. sloganProcess compares against it so an unchanged reply is neither saved
	 * nor redrawn.
	 */
	private String					mSlogan;

	/**
	 * Created during construction on the main thread, so the messages it handles run there and may
	 * update views.
	 */
	private final MyHandler 		mHandler = new MyHandler(this);
	/**
	 * Fetches the ad list off the main thread. onResume starts it again on every resume.
	 */
	private Runnable				listAdvertiseProcess = new Runnable(){
		public void run(){
			try {
				String result = Common.getUrlContent("https://api.example/advertise/advertise_list.php?jci_div=101");
				// A reply with no tab holds no ad fields, so the previous list and images are
				// kept. Any exception is only printed.
				if(result.contains("\t")){
					mListAdvertise=result;
					mHandler.sendEmptyMessage(MESSAGE_ADVERTISE_LIST);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Runnable				sloganProcess = new Runnable(){
		public void run(){
			try {
				String result = Common.getUrlContent("https://api.example/slogan/slogan.php?jci_div=101");
				// A null or "failed" reply counts as no data, and the cached slogan stays.
				if(result!=null && !result.equals("failed")){
					if(mSlogan==null || !mSlogan.equals(result)){
						// The new slogan is saved through Common, and the handler reads it back
						// from there rather than from this thread's variable.
						Common.setSlogan(getApplicationContext(),result);
						mHandler.sendEmptyMessage(MESSAGE_SLOGAN_VIEW);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mBtn_00	= (Button) findViewById(R.id.btn_00);
        mBtn_00.setOnClickListener(this);

        Button btn[]  = new Button[6];
        for(int i=0 ; i<btn.length ; i++){
			// Relies on btn_01 to btn_06 having consecutive resource ids, since each id is btn_01
			// plus the loop offset.
			btn[i] = (Button)findViewById(R.id.btn_01 + i);
			btn[i].setOnClickListener(this);
		}

		// The cached slogan shows at once as HTML. The thread started below replaces it only if
		// the server sends different text.
		mSlogan=Common.getSlogan(getApplicationContext());
        if(mSlogan!=null){
			((TextView)findViewById(R.id.txt_slogan)).setText(Html.fromHtml(mSlogan));
		}
        new Thread(sloganProcess).start();

        for(int i=0 ; i<mAdvertise.length ; i++){
			mAdvertise[i]=(ImageView)findViewById(R.id.img_advertise1 + i);
			mAdvertise[i].setOnClickListener(this);
		}
        mFlipper = (ViewFlipper) findViewById(R.id.flipper);

        // Login opens only with Wi-Fi or mobile data. Otherwise a toast is shown and this screen
        // stays.
        if(ConnectionInfo.isWiFi(this)==true || ConnectionInfo.is3G(this)==true ){
			/******* 로그인 프로세스 *************************/
			Intent intent = new Intent(MainActivity.this,LoginActivity.class);
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			startActivity(intent);

		}else{
			Toast.makeText(getApplicationContext(),R.string.connection_notavailable, Toast.LENGTH_LONG).show();
		}

        // Stores the Firebase token in a static field of FCMMessageService for other code to read.
        FCMMessageService.registration_id = FirebaseInstanceId.getInstance().getToken();
    }

    @Override
    protected void onDestroy(){
    	super.onDestroy();
    }

    /**
     * Rebuilds four parallel lists from mListAdvertise, one ad per line with tab-separated fields.
     * Index i in each list matches mAdvertise[i]. For example, "a\tb\tc\td\te" gives idx a, image
     * b, url c, view div d and phone e. Each line needs at least five fields. Only the first five
     * lines fit the five image views, and the views left without a line are hidden.
     */
    private void advertiseList(){
		mListAdvertiseIdx		= null;
		mListAdvertiseUrl		= null;
		mListAdvertiseViewDiv	= null;
		mListAdvertisePhone     = null;

		mListAdvertiseIdx		= new ArrayList<String>();
		mListAdvertiseUrl		= new ArrayList<String>();
		mListAdvertiseViewDiv	= new ArrayList<String>();
		mListAdvertisePhone		= new ArrayList<String>();

		// Line i of the reply feeds image view i.
		String[] sSrc = mListAdvertise.split("\n");

		for(int i=0 ; i<mAdvertise.length ; i++){
			// With fewer lines than views, the remaining views are hidden and the lists end short,
			// which is why onClick checks the list size. For example, three lines hide views 3 and
			// 4.
			if(i>=sSrc.length){
				mAdvertise[i].setVisibility(View.GONE);
				continue;
			}

			String[] data=sSrc[i].split("\t");

			 // A phone field holding a single space counts as no number.
			 if(data[4].equals(" ")){
			 	data[4] = "";
			 }

			mListAdvertiseIdx.add(data[0]);
			mListAdvertiseUrl.add(data[2]);
			mListAdvertiseViewDiv.add(data[3]);
			mListAdvertisePhone.add(data[4]);

			if(mAdvertise[i]!=null){
				// Field 1 is the image address. It is used only for this download and is not kept
				// in a list.
				ImageDownloader.download(data[1],mAdvertise[i]);
			}
		}
    }

    @Override
    protected Dialog onCreateDialog(int nId) {
		switch (nId) {
		case DIALOG_APP_FINISH:			// 어플리케이션 종료 경고
			return new AlertDialog.Builder(MainActivity.this)
			// 팝업창 이미지
			.setIcon(R.drawable.icon)
			// 팝업창 타이틀
			.setTitle(R.string.dialog_title_noti)

			// 팝업창 내용
			.setMessage(R.string.dialog_message_app_finish)

			// '예 버튼 이벤트
			.setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// removeDialog discards the cached dialog so the next request builds it anew.
					// System.exit then ends the whole process, not just this activity.
					removeDialog(DIALOG_APP_FINISH);
					finish();
					System.exit(0);
				}
			})
			// '아니오' 버튼 이벤트
			.setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_APP_FINISH);
				}
			}).create(); // 팝업창 생성
		}
		// Ids other than DIALOG_APP_FINISH get the default result.
		return super.onCreateDialog(nId);
	}

    @Override
	protected void onPause() {
		super.onPause();
	}
    @Override
    protected void onResume() {
		// A new fetch thread on each resume refreshes the ads whenever the screen comes back to
		// the front.
		new Thread(listAdvertiseProcess).start();

		// Resets the center button from the clicked look that onClick sets before it opens another
		// screen.
		mBtn_00.setBackgroundResource(R.drawable.menu_main_center);
		super.onResume();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu ) {
		super.onCreateOptionsMenu(menu);
		// Items are added without ids, so onOptionsItemSelected can only match them by title.
		menu.add(R.string.option_menu_settings);
		menu.add(R.string.option_menu_send );
		menu.add(R.string.option_menu_exit );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Compares the item's title text with each string resource to tell the three items apart.
		if(item.getTitle().toString().equals(this.getResources().getText(R.string.option_menu_settings))) {
			Intent intent = new Intent(MainActivity.this,Settings.class);
			startActivity(intent);

		}else if(item.getTitle().toString().equals(this.getResources().getText(R.string.option_menu_send))) {
			// The shared text is a store link built from this app's package name.
			String link = "http://market.android.com/details?id=" + getPackageName();

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, link);

			startActivity(Intent.createChooser(i, getText(R.string.option_menu_send)));

		}else if(item.getTitle().toString().equals(this.getResources().getText(R.string.option_menu_exit))) {
			finish();
			System.exit(0);
		}
		return super.onOptionsItemSelected(item);
	}

    private void handleMessage(Message msg) {
    	switch (msg.what) {
    	case MESSAGE_SLOGAN_VIEW:
    		String slogan=Common.getSlogan(getApplicationContext());
    		if(slogan==null && mSlogan.equals(slogan)){return;}
    		mSlogan=slogan;
    		((TextView)findViewById(R.id.txt_slogan)).setText(Html.fromHtml(mSlogan));
    		break;
    	case MESSAGE_ADVERTISE_LIST:
    		// Rebuilds the lists and starts the image downloads, then makes the flipper slide left
    		// between ads automatically.
    		advertiseList();
    		mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
    	    mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
    	    mFlipper.startFlipping();
    		break;
    	}
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){

			case R.id.btn_00:
				// The center button and btn_02 need a login. Without one, a toast is shown and
				// nothing opens.
				if(Common.isLogin(this)==false){
					Toast.makeText(getApplicationContext(),R.string.login_not_member,Toast.LENGTH_SHORT).show();
					return;
				}

				// The clicked background stays until onResume resets it.
				mBtn_00.setBackgroundResource(R.drawable.menu_main_center_click);
				Intent intent = new Intent(MainActivity.this,TalkActivity.class);
				startActivity(intent);
				break;

			case R.id.btn_01:
				mBtn_00.setBackgroundResource(R.drawable.menu_main_center_click);
				intent = new Intent(MainActivity.this,IntroActivity.class);
				Bundle bundle = new Bundle();
				// btn_01 and btn_02 open the same screen and differ only in IntroDiv: 0 here and
				// 10 for btn_02.
				bundle.putInt("IntroDiv", 0);
				intent.putExtras(bundle);
				startActivity(intent);

				break;

			case R.id.btn_02:
				if(Common.isLogin(this)==false){
					Toast.makeText(getApplicationContext(),R.string.login_not_member,Toast.LENGTH_SHORT).show();
					return;
				}

				mBtn_00.setBackgroundResource(R.drawable.menu_main_center_click);
				intent = new Intent(MainActivity.this,IntroActivity.class);
				bundle = new Bundle();
				bundle.putInt("IntroDiv", 10);
				intent.putExtras(bundle);
				startActivity(intent);
				break;

			case R.id.btn_03:
				mBtn_00.setBackgroundResource(R.drawable.menu_main_center_click);
				intent = new Intent(MainActivity.this,CommunityActivity.class);
				bundle = new Bundle();
				// btn_03, btn_04 and btn_06 all open CommunityActivity and differ only in
				// BoardDiv: 20, 0 and 10.
				bundle.putInt("BoardDiv", 20);
				intent.putExtras(bundle);
				startActivity(intent);

				break;

			case R.id.btn_04:
				mBtn_00.setBackgroundResource(R.drawable.menu_main_center_click);
				intent = new Intent(MainActivity.this,CommunityActivity.class);
				bundle = new Bundle();
				bundle.putInt("BoardDiv", 0);
				intent.putExtras(bundle);
				startActivity(intent);

				break;

			case R.id.btn_05:
				mBtn_00.setBackgroundResource(R.drawable.menu_main_center_click);
				intent = new Intent(MainActivity.this,ScheduleActivity.class);
				bundle = new Bundle();
				bundle.putInt("ScheduleDiv", 0);
				intent.putExtras(bundle);
				startActivity(intent);

				break;

			case R.id.btn_06:
				mBtn_00.setBackgroundResource(R.drawable.menu_main_center_click);
				intent = new Intent(MainActivity.this,CommunityActivity.class);
				bundle = new Bundle();
				bundle.putInt("BoardDiv", 10);
				intent.putExtras(bundle);
				startActivity(intent);

				break;

			case R.id.img_advertise1:
			case R.id.img_advertise2:
			case R.id.img_advertise3:
			case R.id.img_advertise4:
			case R.id.img_advertise5:
				// The tapped position comes from the id offset, e.g. img_advertise3 gives 2. A
				// null list means no list has loaded yet, and the tap is ignored, as on a
				// position the list has no ad for.
				int id=v.getId()-R.id.img_advertise1;
				if(mListAdvertiseViewDiv==null || id>=mListAdvertiseViewDiv.size()) return;
				// View div "0" opens the URL with ACTION_VIEW outside the app, and "2" calls the
				// ad's phone number. Any other value opens the URL inside the app. For example,
				// view div "1" sends the URL to WebViewActivity under LinkUrl.
				if(mListAdvertiseViewDiv.get(id).equals("0")){
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mListAdvertiseUrl.get(id)));
			        startActivity(it);
				}else if(mListAdvertiseViewDiv.get(id).equals("2")){
					Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mListAdvertisePhone.get(id)));
					startActivity(it);
				}else{
					intent = new Intent(MainActivity.this,WebViewActivity.class);
					bundle = new Bundle();
					bundle.putString("LinkUrl",mListAdvertiseUrl.get(id));
					intent.putExtras(bundle);
					startActivity(intent);
				}
		}
	}

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive. Once the activity is collected, its messages are dropped.
     */
    static class MyHandler extends Handler{
    	private final WeakReference<MainActivity> mActivity;

    	public MyHandler(MainActivity activity) {
    		mActivity=new WeakReference<MainActivity>(activity);
    	}

        @Override
        public void handleMessage(Message msg) {
        	MainActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
            super.handleMessage(msg);
        }
    };

}
