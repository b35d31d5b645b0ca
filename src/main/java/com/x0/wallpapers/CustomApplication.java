package com.x0.wallpapers;

import android.app.Application;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up Universal Image Loader for GridAdapter, and holds the tapped thumbnail's bitmap so
 * PreviewActivity can show it at once.
 */
public class CustomApplication extends Application {

    /**
     * Holds one bitmap at a time; each setBitmap replaces it, and it stays until clearBitmap.
     */
    private Bitmap mBitmap;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity, so GridAdapter finds the loader configured; Universal Image
        // Loader refuses to display images before init.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void clearBitmap() {
        mBitmap = null;
    }
}
