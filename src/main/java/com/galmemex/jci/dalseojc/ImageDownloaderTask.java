/*
 * Loads a bitmap off the main thread and places it in an ImageView. The view is held weakly, and
 * it gets the result only while the view's drawable still points back to this task. The argument
 * passed to execute is the address that gets fetched. targetUrl is the key under which the result
 * is cached. FlushedInputStream makes skip() advance the full distance the decoder asks for.
 */
package com.galmemex.jci.dalseojc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {

	public String url;
	public String targetUrl;
	/**
	 * Weak, so a pending download does not keep a discarded view alive.
	 */
	private WeakReference<ImageView> imageViewReference;

	public ImageDownloaderTask(String targetUrl, ImageView imageView) {
		this.targetUrl = targetUrl;
		imageViewReference = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected Bitmap doInBackground(String... url) {
		// Only the first execute argument is used.
		return downloadBitmap(url[0]);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			// A cancelled task delivers null in place of the downloaded bitmap.
			bitmap = null;
		}

		if (imageViewReference != null) {
			ImageView imageView = imageViewReference.get();
			ImageDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
			// Change bitmap only if this process is still associated with it
			if (this == bitmapDownloaderTask) {
				ImageDownloader.mImageCache.put(targetUrl, bitmap);
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Returns the task bound to the view's DownloadedDrawable, or null for a null view or any
	 * other drawable.
	 */
	private ImageDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof ImageDownloader.DownloadedDrawable) {
				ImageDownloader.DownloadedDrawable downloadedDrawable = (ImageDownloader.DownloadedDrawable)drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	static Bitmap downloadBitmap(String url) {
		Bitmap retBitmap = null;
		try {
			HttpRequest getImageRequest = new HttpRequest(url).addHeader("Content-Type", "application/x-www-form-urlencoded;cahrset=UTF-8");
			// The image is fetched with a POST and an empty body; any code other than 200, or an
			// IOException, yields null.
			int responseCode = getImageRequest.post("");
			if(HttpURLConnection.HTTP_OK != responseCode)
			{
				Log.e("@@@@@@@ downloadBitmap e: ", responseCode+"");
				return null;
			}

			InputStream inputStream = getImageRequest.getInputStreamResponse();
			retBitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retBitmap;
	}
	/*
	 * An InputStream that skips the exact number of bytes provided, unless it reaches EOF.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override 
		public long skip(long n) throws IOException {
			// When the wrapped stream skips 0 bytes, one byte is read to tell a stall from EOF.
			// Example: n=10, skip gives 4 then 0, read succeeds, so the total is 5 and the loop
			// goes on for the remaining 5.
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
				  	int _byte = read();
				   	if (_byte < 0) {
				    	break;  // we reached EOF
				   	} else {
				    	bytesSkipped = 1; // we read one byte
				   }
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
