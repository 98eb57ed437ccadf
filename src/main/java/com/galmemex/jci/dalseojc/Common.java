/*
 * Static helpers shared by the app: server endpoint addresses tagged with one branch code,
 * preference keys, and plain static fields that the methods write and callers read. Most network
 * methods build an HttpRequest with a form-encoded header, POST once, read the body only on HTTP
 * 200 and then close the request. isMember chains the device-number encoding, the membership POST,
 * the preference writes and the push-id registration. A photo upload is written by hand as
 * multipart data over HttpURLConnection, and openOutside decides which WebView links leave the
 * app.
 */
package com.galmemex.jci.dalseojc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Common {
	protected static final String TAG = "Common";
	final static String APP_PATH_NAME = "/jci";
	/**
	 * Read once when the class loads; getFileDir appends APP_PATH_NAME to it.
	 */
	final static String SDCARD_PATH_NAME = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Sent as the jci_div query value on every server endpoint below, and used as a path segment
	 * in the ADDRESS_JCI_LOCAL pages.
	 */
	final static String JCI_DIV = "101";
	final static String ADDRESS_SCHEDULE_GET = "https://app-server.example/schedule/schedule.php?jci_div=" + JCI_DIV;
	final static String ADDRESS_SCHEDULE_LIST = "https://app-server.example/schedule/schedule_list.php?jci_div=" + JCI_DIV;
	final static String ADDRESS_COMMUNITY_LIST = "https://app-server.example/board/board_list.php?jci_div=" + JCI_DIV;
	final static String ADDRESS_COMMUNITY_VIEW = "https://app-server.example/board/board_view.php?jci_div=" + JCI_DIV;
	final static String ADDRESS_COMMUNITY_WRITE = "https://app-server.example/board/board.php?jci_div=" + JCI_DIV;
	final static String ADDRESS_COMMUNITY_COMMENT = "https://app-server.example/board/board_comment.php?jci_div=" + JCI_DIV;
	/**
	 * openOutside compares a link's host with the host of this address.
	 */
	final static String ADDRESS_HTTP_HOME = "https://app-server.example/";
	final static String ADDRESS_MEMBERS_INFO = "https://app-server.example/members/members.php?jci_div=" + JCI_DIV;
	final static String ADDRESS_MEMBERS_LIST = "https://app-server.example/members/members_list.php?jci_div=" + JCI_DIV;	
	final static String ADDRESS_ADVERTISE_LIST = "https://app-server.example/advertise/advertise_list.php?jci_div=" + JCI_DIV;
	final static String ADDRESS_SLOGAN = "https://app-server.example/slogan/slogan.php?jci_div=" + JCI_DIV;
	final static String ADDRESS_COMMUNITY_UPLOAD = "https://app-server.example/board/board_upload.php?jci_div=" + JCI_DIV;
	final static String ADDRESS_CHATTING = "https://app-server.example/chat/?jci_div=" + JCI_DIV;
	final static String ADDRESS_JCI_INTRO_1 = "https://app-server.example/jci_intro/jci_intro_1.html";
	final static String ADDRESS_JCI_INTRO_2 = "https://app-server.example/jci_intro/jci_intro_2.html";
	final static String ADDRESS_JCI_INTRO_3 = "https://app-server.example/jci_intro/jci_intro_3.html";
	final static String ADDRESS_JCI_INTRO_4 = "https://app-server.example/jci_intro/jci_intro_4.html";
	final static String ADDRESS_JCI_LOCAL_1 = "https://app-server.example/jci_intro/" + JCI_DIV + "/intro_1.html";
	final static String ADDRESS_JCI_LOCAL_2 = "https://app-server.example/jci_intro/" + JCI_DIV + "/organ_2.html";

	/**
	 * Keys into the package-named preferences file; the methods below use the login, member-id and
	 * slogan keys.
	 */
	final static String PREFERENCE_KEY_IS_LOGIN = "is_login_pre";
	final static String PREFERENCE_KEY_WHOIDX = "whoidx_pre";
	final static String PREFERENCE_KEY_SLOGAN = "slogan_pre";
	final static String PREFERENCE_KEY_NOTI_TALK = "noti_talk_pre";
	final static String PREFERENCE_KEY_NOTI_NOTICE = "noti_notice_pre";
	final static String PREFERENCE_KEY_NOTI_COMMUNITY = "noti_community_pre";
	final static String PREFERENCE_KEY_NOTI_VIB = "noti_vib_pre";
	final static String PREFERENCE_KEY_NOTI_SND = "noti_snd_pre";
	final static String PREFERENCE_KEY_NETWORK_INFO = "network_info_pre";
	final static String PREFERENCE_KEY_AGREEMENT_PRIVATEINFO = "private_info_pre";
	
	static String mErrorStr;

	/**
	 * Holds the last status from downloadContent or getUrlContent; the other POST helpers keep
	 * their status local.
	 */
	static int mStatusCode = 0;
	/**
	 * Set by the first getFileDir call whether or not the directory was created, so later calls
	 * never try to create it again.
	 */
	static boolean mMakeDir = false;
	/**
	 * Grows by every byte sendDataPost writes and is not reset in this class, so it counts across
	 * uploads.
	 */
	static int mProgressCnt = 0;
	
	/**
	 * Set by isMember to the encoded number it sends to the server.
	 */
	static String mPhoneNum = null;
	static int mPhotoNum = 0;
	
	/**
	 * Body lines prefix it with "--"; the Content-Type header carries it without.
	 */
	final static String UPLOAD_BOUNDARY = "---------------------------0123456789ABC";


	/**
	 * Returns the path with a trailing "/" even when mkdirs fails; the outcome is only logged.
	 */
	static String makeDir(String _dirName) {
		File dir = new File(_dirName);

		if (!dir.exists()) {
			if (dir.mkdirs()) {
				Log.d(TAG, "makeDir success : " + _dirName);
			} else {
				Log.d(TAG, "makeDir failed : " + _dirName);
			}
		}
		return dir.getPath() + "/";
	}

	/**
	 * Both branches yield the same string, e.g. "<external storage>/jci/"; only the first call
	 * touches the file system.
	 */
	static String getFileDir() {

		String retStr = "";

		if (!mMakeDir) {
			retStr = makeDir(SDCARD_PATH_NAME + APP_PATH_NAME);
			mMakeDir = true;
		} else {
			retStr = SDCARD_PATH_NAME + APP_PATH_NAME + "/";
		}
		return retStr;
	}

	// Recursively deletes files under the given directory (the app cache dir if null).
	static void clearCache(Context context, File dir) {
		if (dir == null) {
			dir = context.getCacheDir();
			if (dir == null)
				return;
		}
		// Only files are deleted; each directory stays in place, and the results of delete are
		// ignored.
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				Common.clearCache(context, files[i]);
			} else {
				files[i].delete();
			}
		}
	}
	
	/**
	 * POSTs an empty body and passes the path to getBytesResponse only on HTTP 200; any other
	 * status gives false. The status is left in mStatusCode for callers.
	 */
	static boolean downloadContent(String _address, String _imagePath) throws IOException {
		boolean ret = false;
		
		HttpRequest req = new HttpRequest(_address).addHeader(
				"Content-Type", "application/x-www-form-urlencoded;cahrset=UTF-8");
		
		mStatusCode = req.post("");
		if(HttpURLConnection.HTTP_OK == mStatusCode){
			ret = req.getBytesResponse(_imagePath);
		}else{
			Log.e("@@@@@@@ downloadContent e: ", mStatusCode + ""); 
		}
		if(req != null)		req.close();
		
		return ret;
	}
	
	/**
	 * Same request pattern as downloadContent but returns the body as a string, or null when the
	 * status is not 200.
	 */
	static String getUrlContent(String _address) throws IOException {
		String ret = null;
		
		HttpRequest req = new HttpRequest(_address).addHeader(
				"Content-Type", "application/x-www-form-urlencoded;cahrset=UTF-8");
		
		mStatusCode = req.post("");
		if(HttpURLConnection.HTTP_OK == mStatusCode){
			ret = req.getStringResponse(true);
		}else{
			Log.e("@@@@@@@ getUrlContent e: ", mStatusCode + "");
		}
		if(req != null)		req.close();
		
		return ret;
	}
	
	/**
	 * Falls back to the ANDROID_ID string when the telephony service gives no line number.
	 */
	static String getPhoneNumber(Context context){
		TelephonyManager tpm  = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String devcode = tpm.getLine1Number();
		if(devcode == null)
			devcode = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		// Rewrites +82 country-code prefixes to the domestic form, e.g. "+821012345678" becomes
		// "01012345678".
		devcode = devcode.replace("+82010", "010").replace("+8210", "010").replace("+82011", "011").replace("+8211", "011");
		
		// Each character is shifted by 10 and its numeric code appended.
		String dataCrypt = "";
		char dataChar;
		for(int i = 0 ; i < devcode.length() ; i++){
			dataChar = devcode.charAt(i);
			// dataChar + 10 is an int, so decimal digits are appended: "010" gives 58, 59, 58,
			// i.e. "585958". The result holds digits only.
			dataCrypt += (dataChar + 10);
		}
		
		return dataCrypt;
	}
	
	/**
	 * Returns true only when the reply contains both "success" and "<split>"; every other reply
	 * clears the login flag and member id. An IOException from the POST propagates and leaves the
	 * preferences unchanged.
	 */
	static boolean isMember(Context context) throws IOException{
		mPhoneNum = getPhoneNumber(context);
		String resultStr = sendLoginDataPost(mPhoneNum);
		
		if(resultStr != null && resultStr.contains("success")){
			if(resultStr.contains("<split>")){
				// The member id is the second tab field before the first "<split>":
				// "success\t42<split>rest" stores "42".
				String[] tempArr = resultStr.split("<split>");
				String[] array = tempArr[0].split("\t");
				setIsLogin(context, true);
				setWhoIdx(context, array[1]);
				
				// A failed push-id registration is only logged, so login still succeeds.
				try {
					sendMyC2DMIdPost(array[1], FCMMessageService.registration_id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return true;
			}else{
				setIsLogin(context, false);
				setWhoIdx(context, null);
				return false;
			}
			
			
		}else{
			setIsLogin(context, false);
			setWhoIdx(context, null);
		}
		
		return false;
	}
	
	/**
	 * The encoded number is digits only, so it goes into the body without URL encoding. Returns
	 * null on a non-200 status; an IOException is printed and then rethrown.
	 */
	static String sendLoginDataPost(String _dataStr) throws IOException {
		String ret = null;
		try{
			HttpRequest req = new HttpRequest(ADDRESS_MEMBERS_INFO + "&mdiv=membercheck").addHeader(
					"Content-Type", "application/x-www-form-urlencoded;cahrset=UTF-8");
			int statusCode = req.post("phsecure="+_dataStr);
				
			if(HttpURLConnection.HTTP_OK == statusCode){
				ret = req.getStringResponse();
			}else{
				Log.e("@@@@@@@ sendLoginDataPost e: ", statusCode + ""); 
			}
			if(req != null)		req.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return ret;
	}
	
	/**
	 * _str needs at least five entries: title, content, board_div, photocnt and memberid. _url is
	 * appended directly after the jci_div query, with no separator inserted.
	 */
	static String sendCommunityWritePost(String[] _str, String _url) throws IOException {

		String urlStr = ADDRESS_COMMUNITY_WRITE + _url;
		
		String ret = null;

		// Only title and content are URL-encoded; the other three values go in as given.
		String dataStr = "title=" + URLEncoder.encode(_str[0], "UTF-8") + "&" +
				"content=" + URLEncoder.encode(_str[1], "UTF-8") + "&" +
				"board_div=" + _str[2] + "&" +
				"photocnt=" + _str[3] + "&" +
				"memberid=" + _str[4];
				
		HttpRequest req = new HttpRequest(urlStr).addHeader(
				"Content-Type", "application/x-www-form-urlencoded;cahrset=UTF-8");
		
		int statusCode = req.post(dataStr);
		if(HttpURLConnection.HTTP_OK == statusCode){
			ret = req.getStringResponse();
		}else{
			Log.e("@@@@@@@ sendCommunityWritePost e: ", statusCode + ""); 
		}
		if(req != null)		req.close();
		
		return ret;
	}
	
	/**
	 * Concatenation turns a null registration_id into the text "null". Returns the body on HTTP
	 * 200, otherwise null.
	 */
	static String sendMyC2DMIdPost(String whoIdx, String registration_id) throws IOException {
		String ret = null;

		String dataStr = "memberid=" + whoIdx + "&" +
				"regId=" + registration_id + "&" +
				"isGCM=2";
				
		HttpRequest req = new HttpRequest(ADDRESS_MEMBERS_INFO + "&mdiv=c2dmId").addHeader(
				"Content-Type", "application/x-www-form-urlencoded;cahrset=UTF-8");
		
		int statusCode = req.post(dataStr);
		if(HttpURLConnection.HTTP_OK == statusCode){
			ret = req.getStringResponse();
		}else{
			Log.e("@@@@@@@ sendMyC2DMIdPost e: ", statusCode + ""); 
		}
		if(req != null)		req.close();
		
		return ret;
	}
	
	static String sendDataPost(String uploadImagePath, String actionUrl, String _fileNameOnly) throws IOException {

		String ret = "";
		HttpURLConnection conn;
		DataOutputStream os;
		InputStream is;
		FileInputStream fileInputStream;
		int bytesRead = -1;
		int bytesAvailable;
		int bufferSize;
		int maxBufferSize = 2048;
		
		URL url = new URL(actionUrl);
		conn = (HttpURLConnection) url.openConnection();

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="
				+ UPLOAD_BOUNDARY);

		os = new DataOutputStream(conn.getOutputStream());
		// Part header order: boundary line, Content-Disposition naming the field photofile with
		// ".jpg" added to the file name, part type, part length, then a blank line before the
		// bytes.
		os.writeBytes("--"+UPLOAD_BOUNDARY+"\r\n");
		os.writeBytes("Content-Disposition: form-data; name=\"photofile\"; filename=\""
				+ _fileNameOnly + ".jpg" + "\"" + "\r\n");
		os.writeBytes("Content-Type: image/pjpeg\r\n");

		fileInputStream = new FileInputStream(new File(uploadImagePath));
		bytesAvailable = fileInputStream.available();
		
		// available() on a freshly opened file stream is taken as the file size for this part
		// header.
		os.writeBytes("Content-Length: " + bytesAvailable + "\r\n");
		os.writeBytes("\r\n");

		bufferSize = Math.min(bytesAvailable, maxBufferSize);
		byte[] buffer = new byte[bufferSize];

		bytesRead = fileInputStream.read(buffer, 0, bufferSize);
		// Chunks hold at most 2048 bytes: a 5000-byte file is sent as 2048, 2048 and 904, then
		// available() returns 0, the zero-length read returns 0 and the loop ends. An empty file
		// sends no bytes.
		while (bytesRead > 0) {
			
			mProgressCnt += bytesRead;
			os.write(buffer, 0, bytesRead);
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			bytesAvailable = fileInputStream.available();
			bufferSize = Math.min(bytesAvailable, maxBufferSize);
			bytesRead = fileInputStream.read(buffer, 0, bufferSize);
		}
		
		// Ends the part data and closes the multipart body with the final "--" boundary marker.
		os.writeBytes("\r\n");
		os.writeBytes("--"+UPLOAD_BOUNDARY+"--\r\n");

		fileInputStream.close();
		
		os.flush();

		is = conn.getInputStream();
		int ch;
		StringBuffer b = new StringBuffer();
		// Each response byte becomes one char, so the reply is read as single-byte characters.
		while ((ch = is.read()) != -1) {
			b.append((char) ch);
		}
		
		ret = b.toString();
		is.close();
		os.close();
		
		return ret;
	}
	
	// 내부 설정을 저장한다. 
	static void setIsLogin(Context pContext, boolean isLogin) {
		// Every getter and setter here uses the file named after the package plus "_preferences",
		// the same name the framework's default preferences use; commit writes synchronously and
		// its result is ignored.
		SharedPreferences preferences_Temp = pContext.getSharedPreferences(
				pContext.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences_Temp.edit();

		editor.putBoolean(PREFERENCE_KEY_IS_LOGIN, isLogin);
		editor.commit();
	}
	static boolean isLogin(Context pContext) {
		SharedPreferences preferences_Temp = pContext.getSharedPreferences(
				pContext.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		return preferences_Temp.getBoolean(PREFERENCE_KEY_IS_LOGIN, false);
	}
	/**
	 * Storing null removes the member id, so getWhoIdx then returns its default of null.
	 */
	static void setWhoIdx(Context pContext, String whoidx) {
		SharedPreferences preferences_Temp = pContext.getSharedPreferences(
				pContext.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences_Temp.edit();

		editor.putString(PREFERENCE_KEY_WHOIDX, whoidx);
		editor.commit();
	}
	static String getWhoIdx(Context pContext) {
		SharedPreferences preferences_Temp = pContext.getSharedPreferences(
				pContext.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		return preferences_Temp.getString(PREFERENCE_KEY_WHOIDX, null);
	}
	
	/**
	 * getSlogan returns null until a slogan has been stored.
	 */
	static void setSlogan(Context pContext, String _str) {
		SharedPreferences preferences_Temp = pContext.getSharedPreferences(
				pContext.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences_Temp.edit();

		editor.putString(PREFERENCE_KEY_SLOGAN, _str);
		editor.commit();
	}
	static String getSlogan(Context pContext) {
		SharedPreferences preferences_Temp = pContext.getSharedPreferences(
				pContext.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		return preferences_Temp.getString(PREFERENCE_KEY_SLOGAN, null);
	}

	// A web link to another site opens in the browser, so that only the app's own pages, those of
	// the page's site or of ADDRESS_HTTP_HOME, reach a page's WebViewCall bridge.
	static boolean openOutside(Context context, WebView view, String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		// Returns false, leaving the link to the WebView, for non-http schemes, hostless links,
		// the current page's host and the home host. The "http" prefix also matches https.
		if (!url.startsWith("http") || host == null || host.equals(Uri.parse(view.getUrl()).getHost())
				|| host.equals(Uri.parse(ADDRESS_HTTP_HOME).getHost()))
			return false;
		// Only links to other hosts reach this point; it returns true once the VIEW intent has
		// been started.
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		return true;
	}
	
	
	static HttpURLConnection conn = null;
}
