/*
 * Saves a bitmap as a JPEG file and sets it as the system wallpaper on a background thread, then
 * reports on the main thread. doInBackground returns an empty string on success or a localized
 * error message. onPostExecute turns that into one listener call: success passes the image path,
 * failure passes the message. Once the wallpaper attempt is reached, the bitmap given to execute
 * is recycled, so callers hand over a copy they no longer need.
 */
package com.x0.wallpapers;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WallpaperTask extends AsyncTask<Bitmap, Void, String> {

    private Context mContext;
    private String mImagePath;
    /**
     * When true, the file is already on disk and is not rewritten; the bitmap is only scanned and
     * applied.
     */
    private boolean mIsFileExists;
    private OnWallpaperSettingListener mListener;

    public WallpaperTask(Context context, String imagePath, boolean isFileExists,
                         OnWallpaperSettingListener listener) {
        mContext = context;
        mImagePath = imagePath;
        mIsFileExists = isFileExists;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Bitmap... bitmap) {

        Bitmap saveBitmap = bitmap[0];

        if(saveBitmap != null) {
            FileOutputStream outStream = null;

            if(!mIsFileExists) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                // The bitmap is encoded at maximum JPEG quality into memory first, then written to
                // the file with a single write call.
                saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);

                String dirPath = Environment.getExternalStoragePublicDirectory("com.x0.wallpapers").toString();

                try {
                    File dir = new File(dirPath);

                    if(!dir.exists()){
                        if(!dir.mkdirs()) {
                            return mContext.getString(R.string.error_failed_make_dir);
                        }
                    }

                    File file = new File(mImagePath);

                    if(!file.exists()) {
                        file.createNewFile();
                    }

                    outStream = new FileOutputStream(mImagePath);
                    outStream.write(byteStream.toByteArray());

                } catch(IOException e) {
                    return mContext.getString(R.string.error_save_image);

                } finally {
                    if(outStream != null) {
                        try {
                            outStream.close();

                        } catch(IOException e) {}
                    }
                }
            }

            String[] paths = { mImagePath };
            String[] mimeTypes = { "image/jpeg" };

            // Registers the file with the media store so gallery apps list it. This also runs when
            // the file already existed.
            MediaScannerConnection.scanFile(mContext, paths, mimeTypes, null);

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);

            try {
                wallpaperManager.setBitmap(saveBitmap);

            } catch (IOException e) {

                return mContext.getString(R.string.error_save_image);

            } finally {
                // Runs whether or not setBitmap throws, freeing the copy passed in by the caller.
                saveBitmap.recycle();
            }


        } else {
            return mContext.getString(R.string.error_save_image);
        }

        // The empty string is the success signal that onPostExecute checks with TextUtils.isEmpty.
        return "";
    }

    @Override
    protected void onPostExecute(String message) {
        super.onPostExecute(message);
        if(TextUtils.isEmpty(message)) {
            mListener.onComplete(true, mImagePath);

        } else {
            mListener.onComplete(false, message);
        }
    }

    public interface OnWallpaperSettingListener {
        public void onComplete(boolean isSuccess, String message);
    }
}
