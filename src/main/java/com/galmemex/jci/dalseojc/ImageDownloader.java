package com.galmemex.jci.dalseojc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Shows an image from a url in an ImageView: from the cache at once, else through an
 * ImageDownloaderTask that the view points back to while it runs.
 */
public class ImageDownloader {
	/** Keyed by url; ImageDownloaderTask fills it. */
	static HashMap<String, Bitmap> mImageCache = new HashMap<String, Bitmap>();

	static void download(String url, ImageView imageView) {
		Bitmap bitmap = mImageCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		ImageDownloaderTask task = new ImageDownloaderTask(url, imageView);
		imageView.setImageDrawable(new DownloadedDrawable(task));
		task.execute(url);
	}

	/** Transparent placeholder that names the task downloading into its view. */
	static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<ImageDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(ImageDownloaderTask bitmapDownloaderTask) {
			super(Color.TRANSPARENT);
			bitmapDownloaderTaskReference = new WeakReference<ImageDownloaderTask>(bitmapDownloaderTask);
		}

		public ImageDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}
}
