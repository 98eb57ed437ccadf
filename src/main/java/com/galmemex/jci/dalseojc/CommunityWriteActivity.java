/*
 * Lets a member write a new board post or edit an existing one, with a title, body text and up to
 * three photos. Photos come from the camera or gallery through a crop step, or from a multi-photo
 * picker, and each is saved as a local JPEG whose path is kept in mImagePath by slot index.
 * Network work runs on background threads that report back through MyHandler messages, so dialogs,
 * toasts and views change only on the main thread. On submit the photos are uploaded first, which
 * sets mAttachPhotoCnt, and only then is the text posted with that count. In edit mode the post is
 * loaded first, and its photos are downloaded into the same local slot files.
 */
package com.galmemex.jci.dalseojc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements View.OnClickListener itself, so the submit button and the three photo views all route
 * to onClick and are told apart by view id.
 */
public class CommunityWriteActivity extends Activity implements View.OnClickListener
{

	protected static final String TAG = "CommunityWriteActivity";

	/**
	 * Number of photo slots; it sizes mPhoto and mImagePath, bounds every slot loop, and is passed
	 * as MaxPhoto to both multi-photo pickers.
	 */
	protected static final int PHOTO_NUM = 3;

	/**
	 * Message codes for MyHandler: the SIGNUP group drives upload and post, GETINFO and SHOW_INFO
	 * the edit-mode load, and DOWNLOAD the photo fetch.
	 */
	protected static final int MESSAGE_SIGNUP_START = 1;
	protected static final int MESSAGE_SIGNUP_PROGRESS = 2;
	protected static final int MESSAGE_SIGNUP_COMPLETE = 3;
	protected static final int MESSAGE_SIGNUP_SUCCESS = 4;
	protected static final int MESSAGE_SIGNUP_FAILED = 5;
	protected static final int MESSAGE_GETINFO_START = 6;
	protected static final int MESSAGE_GETINFO_FAILED = 7;
	protected static final int MESSAGE_SHOW_INFO = 8;
	protected static final int MESSAGE_DOWNLOAD_START = 9;
	protected static final int MESSAGE_DOWNLOAD_COMPLETE = 10;

	/**
	 * Crop request codes for slots 0 to 2, following the pick codes so that each request code from
	 * 0 to 9 has one meaning in onActivityResult.
	 */
	protected static final int CROP_FROM_CAMERA1 = 6;
	protected static final int CROP_FROM_CAMERA2 = 7;
	protected static final int CROP_FROM_CAMERA3 = 8;

	protected static final int DIALOG_SIGNUP_CONFIRM = 1;
	protected static final int DIALOG_SIGNUP_TRY = 2;
	protected static final int DIALOG_LOADING_TRY = 3;

	/**
	 * Board values that may arrive in the BoardDiv extra; onCreate maps each to a title string and
	 * signupInfo sends the value back as text.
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

	protected static final int PICK_FROM_MULTI = 9;

	/**
	 * Request codes are a base plus the slot index, so subtracting the base recovers the slot: an
	 * album pick for slot 1 uses 3 + 1 = 4, and 4 - PICK_FROM_ALBUM1 gives 1 again.
	 */
	protected static final int PICK_FROM_CAMERA1 = 0;
	protected static final int PICK_FROM_CAMERA2 = 1;
	protected static final int PICK_FROM_CAMERA3 = 2;
	protected static final int PICK_FROM_ALBUM1 = 3;
	protected static final int PICK_FROM_ALBUM2 = 4;
	protected static final int PICK_FROM_ALBUM3 = 5;
	private ProgressDialog mProgressDialog;

	private ImageView mPhoto[] = new ImageView[PHOTO_NUM];
	/**
	 * Set by HTTPSend to the number of photos actually uploaded and sent by signupInfo as the
	 * photo count, so it only has meaning once the uploads finish.
	 */
	private int mAttachPhotoCnt = 0;

	/**
	 * Per-slot photo path, null for an empty slot. During an edit load it holds the server path
	 * from setInfo until photodownProcess replaces it with the local file name.
	 */
	private String[] mImagePath = new String[PHOTO_NUM];
	/**
	 * Source image of the pending crop; set when the camera is launched or when an album result
	 * arrives, and read again when the crop result comes back, so it must keep its value between
	 * those calls.
	 */
	private Uri mImageCaptureUri = null;
	private EditText mTitle;
	private EditText mContent;
	private int mTmpId;
	/**
	 * Raw tab-separated response stored by getInfo and parsed by setInfo.
	 */
	private String mInfo;

	/**
	 * True while uploads run; MESSAGE_SIGNUP_PROGRESS reschedules itself only while this holds, so
	 * clearing it stops the polling.
	 */
	private boolean mIsTransfer = false;
	/**
	 * Selects edit mode: a load on start, modify parameters on upload and post, and different
	 * dialog and toast texts.
	 */
	private boolean mIsModify = false;
	private int mBoardDiv;
	private String mIdx;

	/**
	 * Created during construction on the main thread, so the Handler binds to the main looper and
	 * the background runnables can hand UI work to it.
	 */
	private final MyHandler mHandler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.communitywrite);

		TextView txtTitle = null;

		// Without extras the activity stays in new-post mode and the title view keeps its layout
		// text.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			mIsModify = extras.getBoolean("IsModify");
			if (mIsModify == true)
			{
				mIdx = extras.getString("ItemIdx");
			}
			mBoardDiv = extras.getInt("BoardDiv");

			txtTitle = (TextView) findViewById(R.id.txt_title);
			// A BoardDiv that matches no case leaves the title text as laid out.
			switch (mBoardDiv)
			{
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
		}
		else
		{
			mIsModify = false;
		}

		mPhoto[0] = (ImageView) findViewById(R.id.img_photo1);
		mPhoto[0].setOnClickListener(this);

		mPhoto[1] = (ImageView) findViewById(R.id.img_photo2);
		mPhoto[1].setOnClickListener(this);

		mPhoto[2] = (ImageView) findViewById(R.id.img_photo3);
		mPhoto[2].setOnClickListener(this);

		mTitle = (EditText) findViewById(R.id.signup_title);
		mContent = (EditText) findViewById(R.id.signup_content);

		Button btn = (Button) findViewById(R.id.btn_signup);
		btn.setOnClickListener(this);

		// In edit mode the existing post is fetched on a background thread, and its result arrives
		// as MESSAGE_SHOW_INFO or MESSAGE_GETINFO_FAILED.
		if (mIsModify == true)
		{
			btn.setText(R.string.community_btn_modify);
			new Thread(getinfoProcess).start();
		}

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			builder.detectFileUriExposure();

		}
	}

	@Override
	protected void onDestroy()
	{
		// Removes the local JPEGs made for the slots when the screen is destroyed.
		deletePhoto();
		super.onDestroy();
	}

	/**
	 * Builds the managed dialogs opened by showDialog. Callers close them with removeDialog rather
	 * than dismiss, so each showDialog builds them again and the confirm text and the progress
	 * maximum reflect the current state.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		switch (id)
		{
		case DIALOG_SIGNUP_CONFIRM:
			builder = new AlertDialog.Builder(this);
			String msg;
			if (mIsModify == true)
			{
				msg = getString(R.string.dialog_message_update);
			}
			else
			{
				msg = getString(R.string.dialog_message_signup);
			}

			return builder.setIcon(R.drawable.icon).setTitle(R.string.dialog_title_noti).setMessage(msg)
					.setCancelable(false).setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							removeDialog(DIALOG_SIGNUP_CONFIRM);
							// The upload runs on its own thread, which begins by posting
							// MESSAGE_SIGNUP_START to open the progress dialog.
							new Thread(new HTTPSend()).start();
						}
					}).setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							removeDialog(DIALOG_SIGNUP_CONFIRM);
						}
					}).create();
		case DIALOG_SIGNUP_TRY:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage(getText(R.string.signup_try));
			// The bar's maximum is the total byte size of the existing slot files, so the value
			// read from Common.mProgressCnt is shown against a byte total; with files of 150000
			// and 50000 bytes the maximum is 200000.
			int max = 0;
			for (int i = 0; i < PHOTO_NUM; i++)
			{
				if (mImagePath[i] != null)
				{
					final File file = new File(mImagePath[i]);
					if (file.exists())
					{
						max += (int) file.length();
					}
				}
			}

			mProgressDialog.setMax(max);
			mProgressDialog.setProgress(0);
			// Starts the 100 ms polling loop that MESSAGE_SIGNUP_PROGRESS keeps alive.
			mHandler.sendEmptyMessageDelayed(MESSAGE_SIGNUP_PROGRESS, 100);

			dialog = mProgressDialog;

			break;
		case DIALOG_LOADING_TRY:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(getText(R.string.downloading));

			dialog = mProgressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on the main thread for every message from the worker runnables, so this is where their
	 * results reach dialogs, views and finish.
	 */
	private void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case MESSAGE_SIGNUP_START:
			mIsTransfer = true;
			showDialog(DIALOG_SIGNUP_TRY);
			break;
		case MESSAGE_SIGNUP_PROGRESS:
			if (mIsTransfer)
			{
				mProgressDialog.setProgress(Common.mProgressCnt);
				mHandler.sendEmptyMessageDelayed(MESSAGE_SIGNUP_PROGRESS, 100);
			}
			break;
		// Uploads are done, so polling stops and the text post runs with the photo count that
		// HTTPSend left in mAttachPhotoCnt.
		case MESSAGE_SIGNUP_COMPLETE:
			mIsTransfer = false;
			new Thread(signupProcess).start();
			break;
		case MESSAGE_SIGNUP_SUCCESS:
			removeDialog(DIALOG_SIGNUP_TRY);
			if (mIsModify == true)
			{
				Toast.makeText(getApplicationContext(), R.string.modify_success, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.signup_success, Toast.LENGTH_SHORT).show();
			}
			// Returns RESULT_OK with the launching intent so the caller can tell the post was
			// saved.
			setResult(RESULT_OK, getIntent());
			finish();
			break;
		// On failure the screen stays open with its inputs, so the user can submit again.
		case MESSAGE_SIGNUP_FAILED:
			mIsTransfer = false;
			removeDialog(DIALOG_SIGNUP_TRY);
			if (mIsModify == true)
			{
				Toast.makeText(getApplicationContext(), R.string.modify_failed, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.signup_failed, Toast.LENGTH_SHORT).show();
			}
			break;
		case MESSAGE_GETINFO_START:
			showDialog(DIALOG_LOADING_TRY);
			break;
		case MESSAGE_GETINFO_FAILED:
			removeDialog(DIALOG_LOADING_TRY);
			Toast.makeText(getApplicationContext(), R.string.geturldata_failed, Toast.LENGTH_SHORT).show();
			break;
		case MESSAGE_SHOW_INFO:
			removeDialog(DIALOG_LOADING_TRY);
			// setInfo fills the fields and starts the photo download, whose end arrives as
			// MESSAGE_DOWNLOAD_COMPLETE.
			setInfo();
			break;
		case MESSAGE_DOWNLOAD_START:
			showDialog(DIALOG_LOADING_TRY);
			break;
		case MESSAGE_DOWNLOAD_COMPLETE:
			removeDialog(DIALOG_LOADING_TRY);
			setImage();
			break;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_signup:
			// The title is checked before the content, so with both empty only the title toast
			// appears; the confirm dialog opens only when both have text.
			if (mTitle.getText().length() < 1)
			{
				Toast.makeText(getApplicationContext(), R.string.community_title_notchecked, Toast.LENGTH_SHORT).show();
			}
			else if (mContent.getText().length() < 1)
			{
				Toast.makeText(getApplicationContext(), R.string.community_content_notchecked, Toast.LENGTH_SHORT).show();
			}
			else
			{
				showDialog(DIALOG_SIGNUP_CONFIRM);
			}
			break;
		case R.id.img_photo1:
			getPhoto(0);
			break;
		case R.id.img_photo2:
			getPhoto(1);
			break;
		case R.id.img_photo3:
			getPhoto(2);
			break;
		}
	}

	/**
	 * Tapping a slot that holds a photo deletes its file and clears the preview before any choice
	 * is made, so choosing item 4 or cancelling a picker leaves the slot empty. Items 0 to 3 of
	 * R.array.array_photo map to camera, album and the two multi-photo pickers.
	 */
	private void getPhoto(final int photoNum)
	{
		if (mImagePath[photoNum] != null)
		{
			final File file = new File(mImagePath[photoNum]);
			if (file.exists() == true)
			{
				file.delete();
			}
			mImagePath[photoNum] = null;
			mPhoto[photoNum].setImageBitmap(null);
		}
		new AlertDialog.Builder(this).setTitle(R.string.dialog_photo_title)
				.setSingleChoiceItems(R.array.array_photo, -1, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case 0:
							dialog.dismiss();
							doTakePhotoAction(photoNum);
							break;
						case 1:
							dialog.dismiss();
							doTakeAlbumAction(photoNum);
							break;
						case 2:
							dialog.dismiss();
							doTakeMultiAction();
							break;
						case 3:
							dialog.dismiss();
							doTakeMulti2Action();
							break;
						case 4:
							dialog.dismiss();
							break;
						default:
							break;
						}
					}
				}).show();
	}

	private void doTakePhotoAction(final int photoNum)
	{
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Camera output goes to a fixed file; from Android N a FileProvider content Uri under the
		// package's .provider authority is handed out instead of a file Uri, and the Uri is kept
		// for the crop step.
		final File file = new File(this.getFilesDir() + "_tmp.png");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			mImageCaptureUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

		}
		else
		{
			mImageCaptureUri = Uri.fromFile(file);
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		// Slot 2, for example, gives request code 0 + 2 = 2.
		startActivityForResult(intent, PICK_FROM_CAMERA1 + photoNum);
	}

	private void doTakeAlbumAction(final int photoNum)
	{
		final Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		startActivityForResult(intent, PICK_FROM_ALBUM1 + photoNum);
	}

	/**
	 * Both multi pickers share PICK_FROM_MULTI, so onActivityResult handles their lists in the
	 * same way.
	 */
	private void doTakeMultiAction()
	{
		final Intent intent = new Intent(this, PhotoDirActivity.class);
		final Bundle extras = new Bundle();
		extras.putInt("MaxPhoto", PHOTO_NUM);
		intent.putExtras(extras);
		startActivityForResult(intent, PICK_FROM_MULTI);
	}

	private void doTakeMulti2Action()
	{
		final Intent intent = new Intent(this, PhotoActivity.class);
		final Bundle extras = new Bundle();
		extras.putInt("MaxPhoto", PHOTO_NUM);
		intent.putExtras(extras);
		startActivityForResult(intent, PICK_FROM_MULTI);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Any non-OK result, including a cancelled camera or picker, is ignored, so a slot cleared
		// by getPhoto stays empty.
		if (resultCode != RESULT_OK)
		{
			return;
		}
		File file;
		Bitmap bitmap;
		Intent intent;
		Bundle extras;

		switch (requestCode)
		{
		case PICK_FROM_CAMERA1:
		case PICK_FROM_CAMERA2:
		case PICK_FROM_CAMERA3:
			// The captured image is sent to the crop activity for a 320 by 320 square, with read
			// permission granted because the source may be a FileProvider Uri. Request 2, for
			// example, gives slot 2 and crop code 6 + 2 = 8.
			final int photoNum = requestCode - PICK_FROM_CAMERA1;

			intent = new Intent("com.android.camera.action.CROP");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(mImageCaptureUri, "image/*");

			intent.putExtra("outputX", 320);
			intent.putExtra("outputY", 320);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			// The crop is asked both to return the bitmap in the result and to write tmp.jpg,
			// which the crop case falls back on.
			intent.putExtra("output", Uri.fromFile(new File(Common.getFileDir() + "tmp.jpg")));
			startActivityForResult(intent, CROP_FROM_CAMERA1 + photoNum);
			break;

		case PICK_FROM_ALBUM1:
		case PICK_FROM_ALBUM2:
		case PICK_FROM_ALBUM3:
			final int photoNum1 = requestCode - PICK_FROM_ALBUM1;
			// The picked image's Uri replaces mImageCaptureUri, so the fallback decode and the
			// cleanup in the crop case act on it.
			mImageCaptureUri = data.getData();

			intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(mImageCaptureUri, "image/*");

			intent.putExtra("outputX", 320);
			intent.putExtra("outputY", 320);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			intent.putExtra("output", Uri.fromFile(new File(Common.getFileDir() + "tmp.jpg")));
			startActivityForResult(intent, CROP_FROM_CAMERA1 + photoNum1);
			break;

		case CROP_FROM_CAMERA1:
		case CROP_FROM_CAMERA2:
		case CROP_FROM_CAMERA3:
			final int photoNum2 = requestCode - CROP_FROM_CAMERA1;
			extras = data.getExtras();
			Bitmap cropped;
			// Prefer the returned bitmap; fall back to the crop output file, then the source image
			if (extras != null && extras.getParcelable("data") != null)
			{
				cropped = extras.getParcelable("data");
				// A returned bitmap narrower than 320 pixels is treated as too small: a 160-wide
				// one, for example, makes the code decode tmp.jpg instead, and if that fails,
				// decode the source and stretch it to 320 by 320.
				if (cropped == null || cropped.getWidth() < 320)
				{
					cropped = BitmapFactory.decodeFile(Common.getFileDir() + "tmp.jpg");
					if (cropped == null)
					{
						if (mImageCaptureUri != null)
						{
							bitmap = Bitmap.createScaledBitmap(decodeCapture(), 320, 320, false);
						}
						else
						{
							bitmap = extras.getParcelable("data");
						}
					}
					else
					{
						bitmap = cropped;
					}
				}
				else
				{
					bitmap = cropped;
				}
			}
			else
			{
				cropped = BitmapFactory.decodeFile(Common.getFileDir() + "tmp.jpg");
				if (cropped == null)
				{
					if (mImageCaptureUri != null)
					{
						bitmap = Bitmap.createScaledBitmap(decodeCapture(), 320, 320, false);
					}
					else
					{
						bitmap = extras.getParcelable("data");
					}
				}
				else
				{
					bitmap = cropped;
				}
			}
			// The file name depends only on the slot index, so a new photo overwrites the slot's
			// earlier file; it is saved as JPEG at quality 100.
			mImagePath[photoNum2] = Common.getFileDir() + photoNum2 + ".jpg";
			file = new File(mImagePath[photoNum2]);
			FileOutputStream fileOutputStream = null;
			try
			{
				fileOutputStream = new FileOutputStream(file);
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			try
			{
				fileOutputStream.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			// The preview shows an 80 by 80 copy while the saved file keeps the full bitmap.
			Bitmap bitmapRes = Bitmap.createScaledBitmap(bitmap, 80, 80, false);

			mPhoto[photoNum2].setImageBitmap(bitmapRes);

			if (mImageCaptureUri == null)
			{
				Log.d(TAG, "mImageCaptureUri is null");
			}
			else
			{
				// Cleans up the crop source: when a file exists at the Uri's path it is deleted
				// together with a MediaStore row matched by mTmpId, and the crop output tmp.jpg is
				// removed after that.
				file = new File(mImageCaptureUri.getPath());
				if (file.exists())
				{
					getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?",
							new String[] { Integer.toString(mTmpId) });
					file.delete();
				}
			}
			file = new File(Common.getFileDir() + "tmp.jpg");
			if (file.exists() == true)
			{
				file.delete();
			}
			break;
		case PICK_FROM_MULTI:
			// Each list entry goes into the slot with the same position, starting at 0; the
			// pickers were given PHOTO_NUM as MaxPhoto.
			final ArrayList<String> photos = data.getExtras().getStringArrayList("Photos");
			if (photos == null)
			{
				break;
			}

			for (int i = 0; i < photos.size(); i++)
			{
				// A bounds-only decode reads the width first to choose the sample size. A 3000 by
				// 4000 photo gives sample size 8, decodes to about 375 by 500, and is scaled to
				// 320 by 320 * 500 / 375 = 426 under integer division.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(photos.get(i), options);
				options.inJustDecodeBounds = false;
				options.inSampleSize = getCalcSize(1, options.outWidth);
				Bitmap tmpBitmap = BitmapFactory.decodeFile(photos.get(i), options);
				if (tmpBitmap == null)
				{
					// A photo that fails to decode ends the handling here, so later entries in the
					// list are not loaded.
					return;
				}

				bitmap = Bitmap.createScaledBitmap(tmpBitmap, 320, 320 * tmpBitmap.getHeight() / tmpBitmap.getWidth(), true);

				mImagePath[i] = Common.getFileDir() + i + ".jpg";
				file = new File(mImagePath[i]);
				fileOutputStream = null;
				try
				{
					fileOutputStream = new FileOutputStream(file);
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				try
				{
					fileOutputStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				// Unlike the crop case, the preview here gets the full scaled bitmap.
				mPhoto[i].setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Fetches the post on a worker thread with a GET query holding the board group, mdiv=getinfo,
	 * the post index and the member id. A response is accepted only if it contains a tab, the
	 * separator setInfo splits on, and any exception counts as failure.
	 */
	private boolean getInfo()
	{
		String url = "https://community.example/board/board.php?jci_div=";
		url = url + Common.JCI_DIV;
		url = url + "&mdiv=getinfo&idx=" + mIdx;
		url = url + "&memberid=" + Common.getWhoIdx(this);
		try
		{
			String data = Common.getUrlContent(url);

			if (data.contains("\t"))
			{
				mInfo = data;
			}
			else
			{
				return false;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Reads up to five tab-separated fields: title, content and three image paths. It trims first
	 * so that a trailing newline does not end up in the last path; the trim also drops the empty
	 * fields of missing photos at the end, and their paths stay null.
	 */
	private void setInfo()
	{
		Log.i(TAG, "setInfo : " + mInfo);
		mInfo = mInfo.trim();
		// copyOf pads with null or cuts to exactly five entries: a response holding title, content
		// and one path splits into three fields and becomes title, content, path, null, null.
		String[] fields = Arrays.copyOf(mInfo.split("\t"), 5);
		Log.i(TAG, "fields.length : " + fields.length);
		mTitle.setText(fields[0]);
		mContent.setText(fields[1]);

		mImagePath[0] = fields[2];
		mImagePath[1] = fields[3];
		mImagePath[2] = fields[4];

		// The server paths are downloaded on a worker thread and shown only after photodownProcess
		// has rewritten them to local files.
		new Thread(photodownProcess).start();
	}

	// The capture source may be a content Uri, from the album or the file provider, which only
	// the content resolver reads.
	private Bitmap decodeCapture()
	{
		// try-with-resources closes the stream, and an IOException yields null.
		try (InputStream is = getContentResolver().openInputStream(mImageCaptureUri))
		{
			return BitmapFactory.decodeStream(is);
		} catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Called once the download has finished, when each non-null path names a local slot file.
	 */
	private void setImage()
	{
		for (int i = 0; i < PHOTO_NUM; i++)
		{
			if (mImagePath[i] != null)
			{
				mPhoto[i].setImageURI(Uri.parse(mImagePath[i]));
			}
		}
	}

	/**
	 * Posts the text part: title, content, board value, uploaded photo count and member id, in
	 * that order, plus modify parameters with the post index in edit mode. It relies on HTTPSend
	 * having set mAttachPhotoCnt; a response containing success counts as saved, and anything
	 * else, including an exception, counts as failure.
	 */
	private boolean signupInfo()
	{
		try
		{
			String[] strings = new String[5];
			String postData;
			strings[0] = mTitle.getText().toString();
			strings[1] = mContent.getText().toString();
			strings[2] = Integer.toString(mBoardDiv);
			strings[3] = Integer.toString(mAttachPhotoCnt);
			strings[4] = Common.getWhoIdx(this);
			if (mIsModify == true)
			{
				postData = "&mdiv=modify&idx=" + mIdx;
			}
			else
			{
				postData = "";
			}
			String data = Common.sendCommunityWritePost(strings, postData);

			if (data.contains("success"))
			{
				return true;
			}
			else
			{
				Log.e(TAG, "signupInfo error : " + data);
				return false;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private void deletePhoto()
	{
		// Deletes each slot file that exists; empty slots are skipped.
		for (int i = 0; i < PHOTO_NUM; i++)
		{
			if (mImagePath[i] != null)
			{
				final File file = new File(mImagePath[i]);
				if (file.exists())
				{
					file.delete();
				}
			}
		}
	}

	/**
	 * Returns a power-of-two sample size from scale * imgWidth: 2560 or more gives 8, 1280 or
	 * more gives 4, 640 or more gives 2, and anything smaller gives 1.
	 */
	private int getCalcSize(final int scale, final int imgWidth)
	{
		int rtn = 0;

		// The call in onActivityResult passes scale 1, so the width alone decides: 1000 pixels,
		// for example, gives 2.
		if (scale * imgWidth >= 2560)
		{
			rtn = 8;
		}
		else if (scale * imgWidth >= 1280)
		{
			rtn = 4;
		}
		else if (scale * imgWidth >= 640)
		{
			rtn = 2;
		}
		else
		{
			rtn = 1;
		}

		return rtn;
	}

	/**
	 * Second stage of submitting, started by MESSAGE_SIGNUP_COMPLETE after the uploads; it reports
	 * the result back to the main thread.
	 */
	private Runnable signupProcess = new Runnable()
	{
		public void run()
		{
			if (signupInfo() == true)
			{
				mHandler.sendEmptyMessage(MESSAGE_SIGNUP_SUCCESS);
			}
			else
			{
				mHandler.sendEmptyMessage(MESSAGE_SIGNUP_FAILED);
			}
		}
	};

	/**
	 * Started from onCreate in edit mode; the start message opens the spinner before the blocking
	 * fetch.
	 */
	private Runnable getinfoProcess = new Runnable()
	{
		public void run()
		{
			mHandler.sendEmptyMessage(MESSAGE_GETINFO_START);
			if (getInfo() == true)
			{
				mHandler.sendEmptyMessage(MESSAGE_SHOW_INFO);
			}
			else
			{
				mHandler.sendEmptyMessage(MESSAGE_GETINFO_FAILED);
			}
		}
	};

	/**
	 * Downloads each server path to the slot's local file. The path is rewritten to the local name
	 * even when the download throws, and DOWNLOAD_COMPLETE is sent once, after all slots.
	 */
	private Runnable photodownProcess = new Runnable()
	{
		public void run()
		{
			mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_START);

			for (int i = 0; i < PHOTO_NUM; i++)
			{
				if (mImagePath[i] != null)
				{
					try
					{
						Common.downloadContent(mImagePath[i], Common.getFileDir() + i + ".jpg");
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					mImagePath[i] = Common.getFileDir() + i + ".jpg";
				}
			}

			mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_COMPLETE);
		}
	};

	/**
	 * First stage of submitting. It resets the count so a second attempt starts at 0, then uploads
	 * each existing slot file numbered by the running count: with slots 0 and 2 filled, the
	 * uploads are numbered 0 and 1 and the count ends at 2. Only the last upload's response is
	 * checked for success, and with no photos it goes straight to the text post.
	 */
	private class HTTPSend implements Runnable
	{
		public void run()
		{
			mHandler.sendEmptyMessage(MESSAGE_SIGNUP_START);

			try
			{
				String data = "";
				String url = "";
				mAttachPhotoCnt = 0;
				for (int i = 0; i < PHOTO_NUM; i++)
				{
					if (mImagePath[i] != null)
					{
						File file = new File(mImagePath[i]);
						if (file.exists())
						{
							String sendData = Integer.toString(mAttachPhotoCnt);
							url = "https://community.example/board/board_upload.php?jci_div=101";
							if (mIsModify == true)
							{
								url = url + "&mdiv=modify&idx=" + mIdx;
							}
							data = Common.sendDataPost(mImagePath[i], url, sendData);
							mAttachPhotoCnt++;
							Log.i(TAG, "mImagePath : " + mImagePath[i]);
						}
					}
				}

				if (mAttachPhotoCnt == 0)
				{
					Log.d(TAG, "HTTPSend : Null");
					mHandler.sendEmptyMessage(MESSAGE_SIGNUP_COMPLETE);
				}
				else
				{

					if (data.contains("success"))
					{
						Log.d(TAG, "HTTPSend : " + data);
						mHandler.sendEmptyMessage(MESSAGE_SIGNUP_COMPLETE);
					}
					else
					{
						Log.d(TAG, "HTTPSend : failed " + data);
						mHandler.sendEmptyMessage(MESSAGE_SIGNUP_FAILED);
					}
				}
			} catch (IOException e)
			{
				Log.e(TAG, "HTTPSend Error" + e);

				mHandler.sendEmptyMessage(MESSAGE_SIGNUP_FAILED);
			}

		}
	}

	/**
	 * Static, holding the activity weakly, so queued messages such as the 100 ms progress poll do
	 * not keep a closed activity reachable; once it has been collected, messages are dropped.
	 */
	static class MyHandler extends Handler
	{
		private final WeakReference<CommunityWriteActivity> mActivity;

		public MyHandler(CommunityWriteActivity activity)
		{
			mActivity = new WeakReference<CommunityWriteActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			CommunityWriteActivity activity = mActivity.get();
			if (activity != null)
			{
				activity.handleMessage(msg);
			}

			super.handleMessage(msg);
		}
	}
}
