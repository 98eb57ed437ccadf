/*
 * Decodes image files into downsampled bitmaps off the main thread and puts them into ImageViews,
 * using a static cache keyed by path. The constructor either sets a cached bitmap at once or sets
 * an AsyncDrawable placeholder naming this task, then starts the task when job is true; otherwise
 * run() starts it later. onPostExecute caches the result and shows it only if the view still holds
 * this task's placeholder, so a recycled row does not get a stale image.
 */
package com.galmemex.jci.dalseojc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/** 
 * @purpose : Task Thread Class 
 * */ 
public class PhotoTask  extends AsyncTask<String,Integer,Bitmap> { 
	
	public static final int IMAGE_CACHE_LIMIT_SIZE = 50;
	
	/**
	 * Shared by every task; read in the constructor and written in onPostExecute.
	 */
	public static HashMap<String, Bitmap> mImageCache = new HashMap<String, Bitmap>();

    private String url = null; 
    private WeakReference<ImageView> imageViewReference;

    public PhotoTask(String url, ImageView imageView, boolean job) { 
		Bitmap bp = mImageCache.get(url);
		
		if (bp != null) {
			imageView.setImageBitmap(bp);
        } else {
			imageView.setImageDrawable(new AsyncDrawable(this));
			// Once more than 50 entries are held, the whole map is emptied instead of removing
			// single entries.
			if(mImageCache.size() > IMAGE_CACHE_LIMIT_SIZE)
				mImageCache.clear();
				
	        this.url = url; 
	        imageViewReference = new WeakReference<ImageView>(imageView); 
	         
	        if(job == true)
	        	this.execute(url);
		}
    }
    
    public void run() { 
    	// url is set only when the constructor missed the cache, so a cache hit never starts a
    	// decode.
    	if(url != null)
    		this.execute(url); 
    }
    
    public Bitmap loadImage(String photoPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the image size, into outWidth.
		options.inJustDecodeBounds = true;
	    
		BitmapFactory.decodeFile(photoPath, options);
	    
	    options.inJustDecodeBounds = false;
	    
	    options.inSampleSize = getCalcSize(1, options.outWidth);
	    
	    return BitmapFactory.decodeFile(photoPath, options);
    }
    
    protected Bitmap doInBackground(String... args) { 
        return loadImage(args[0]);
    } 

    protected void onPostExecute(Bitmap bitmap) { 
        if (imageViewReference != null) { 
         ImageView imageView = imageViewReference.get(); 
             if (imageView != null) { 
            	 // The bitmap is cached only while the target view is still alive, and shown only
            	 // while the view still waits for this task, not for a later one.
            	 mImageCache.put(url, bitmap);
            	 if (imageView.getDrawable() instanceof AsyncDrawable
            			 && ((AsyncDrawable) imageView.getDrawable()).task.get() == this)
            		 imageView.setImageBitmap(bitmap); 
             } 
         } 
     } 
    
    /**
     * Maps width to a power-of-two sample size: 3000 px gives 16 (about 188 px decoded), 1000
     * gives 4, and 300 gives 1.
     */
    private int getCalcSize(int scale, int imgWidth) {
    	int ratio = scale * imgWidth;
		
		// 이미지 폭에 맞는 샘플링 크기로 대체
		if(ratio >= 2560) {
			ratio = 16;
		} else if(ratio >= 1280) {
			ratio = 8;
		} else if(ratio >= 640) {
			ratio = 4;
		} else if(ratio >= 320) {
			ratio = 2;
		} else {
			ratio = 1;
		}
		
		return ratio;
	}
    
    /**
     * The weak reference lets onPostExecute compare task identity without the placeholder keeping
     * a finished task reachable.
     */
    static class AsyncDrawable extends ColorDrawable {
    	private final WeakReference<PhotoTask> task;

    	/**
    	 * Transparent placeholder shown while decoding; it names the task the view waits for.
    	 */
    	public AsyncDrawable(PhotoTask bitmapWorkerTask) {
    		// 색상을 지정한다.
    		super(Color.TRANSPARENT);
    		task = new WeakReference<PhotoTask>(bitmapWorkerTask);
    	}
    }
    
}
