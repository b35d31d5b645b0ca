/*
 * Shows one wallpaper named by the launching intent. A small preview bitmap held by
 * CustomApplication appears first. The full-size image is then either decoded from a file saved
 * earlier in a public external-storage folder or fetched with Volley's ImageLoader, and it sits in
 * a horizontal scroll view centred on the screen. Tapping the floating button checks the
 * storage-write permission, then gives a copy of the kept bitmap to WallpaperTask, which saves the
 * file if needed and sets the wallpaper. On success a one-off count request goes to the server.
 */
package com.x0.wallpapers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;

public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {

    private CustomApplication mApp;
    private ImageView mImageView;
    /**
     * Private ARGB_8888 copy of the full image last shown. Each save takes its own copy from it,
     * and onDestroy recycles it.
     */
    private Bitmap mSaveBitmap;
    /**
     * Path of the saved JPEG: the public folder plus the file name from the intent. The same path
     * is used for reading in onCreate and for writing in WallpaperTask.
     */
    private String mFilePath;

    private LinearLayout mProgress;
    private HorizontalScrollView mScrollView;
    private ImageView mFullImageView;
    private DisplayMetrics mMetrics;

    private RequestQueue mQueue;
    private ImageLoader mImageLoader;
    private AlphaAnimation mFadeInAnim;
    private ProgressDialogFragment mProgressFragment;
    private FloatingActionButton mFloatingActionButton;
    private CoordinatorLayout mCoordinator;
    /**
     * Set once in onCreate. It tells WallpaperTask whether it must still write the JPEG or only
     * scan and apply it.
     */
    private boolean mIsFileExists;
    private RelativeLayout mContainer;
    private String mSaveFileName;
    private String mFullImageUrl;
    /**
     * Set when the permission dialog grants access, so that onResume starts the save once the
     * activity is back in front.
     */
    private boolean mIsPermissionCallback = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mSaveFileName = bundle.getString("imageName");
            // The full image URL is a fixed server path followed by the name passed in the intent
            // extras.
            mFullImageUrl = "http://wallpapers.example/l/" + mSaveFileName;

        } else {
            finish();
        }

        mContainer = (RelativeLayout) findViewById(R.id.container);
        mProgress = (LinearLayout) findViewById(R.id.progress);
        mCoordinator =(CoordinatorLayout) findViewById(R.id.coordinator);
        mScrollView = (HorizontalScrollView) findViewById(R.id.scroll);
        mImageView = (ImageView)findViewById(R.id.preview_image);
        mFullImageView = (ImageView)findViewById(R.id.full_image);

        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.action_button);
        mFloatingActionButton.setOnClickListener(this);
        mFloatingActionButton.setAlpha(0.8f);

        mFadeInAnim = new AlphaAnimation(0f, 1f);
        mFadeInAnim.setDuration(500);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        mMetrics = new DisplayMetrics();
        display.getMetrics(mMetrics);

        mApp = (CustomApplication)getApplication();
        // The preview is shown at once while the full image loads. It stays owned by the
        // application object, and onDestroy clears it there.
        Bitmap bitmap = mApp.getBitmap();

        if(bitmap != null) {
            mImageView.setImageBitmap(bitmap);

        }

        mQueue = Volley.newRequestQueue(getApplicationContext());
        // The LruBitmapCache lets a repeated get for the same URL, such as a retry from the error
        // snackbar, be answered from memory.
        mImageLoader = new ImageLoader(mQueue,
                                        new LruBitmapCache(getApplicationContext()));

        String dirPath = Environment.getExternalStoragePublicDirectory("com.x0.wallpapers").toString();

        mFilePath = dirPath + File.separator + mSaveFileName;
        File f = new File(mFilePath);
        // This check decides two things: how the full image is obtained now, and whether a later
        // save writes the file again.
        mIsFileExists = f.exists();

        if(mIsFileExists) {
            Bitmap savedBitmap = BitmapFactory.decodeFile(mFilePath);

            if(savedBitmap != null) {
                showFullImage(savedBitmap);

            } else {
                // The file exists but could not be decoded, so the image is downloaded instead.
                loadFullImage();
            }

        } else {
            loadFullImage();
        }
    }

    /**
     * Shows the progress layout and hides the scroll view, then requests the full image. A bitmap
     * reaches showFullImage; an error shows a retry snackbar that calls this method again.
     */
    private void loadFullImage() {

        mProgress.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.GONE);

        // The progress stays up for at least 750 ms. For example, a load that finishes after 200
        // ms waits another 550 ms before showFullImage, so the spinner does not just flash.
        final long startTime = System.currentTimeMillis();

        mImageLoader.get(mFullImageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response != null) {

                    final Bitmap bitmap = response.getBitmap();

                    // When the image is not cached, Volley's ImageLoader first calls back
                    // immediately with a null bitmap, and that call is ignored. Only a callback
                    // carrying a bitmap shows the image.
                    if(bitmap != null) {
                        long elapsedTime = System.currentTimeMillis() - startTime;

                        if(elapsedTime < 750) {
                            Handler handler = new Handler();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showFullImage(bitmap);
                                }
                            }, 750 - elapsedTime);

                        } else {
                            showFullImage(bitmap);
                        }
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

                mProgress.setVisibility(View.GONE);

                String msg;

                // A decode that ran out of memory gets its own message; every other failure gets
                // the generic one.
                if(error.getCause() instanceof OutOfMemoryError) {
                    msg = getString(R.string.error_out_of_memory);

                } else {
                    msg = getString(R.string.error_failed_load_full_image);
                }

                Snackbar snackBar = Snackbar.make(mCoordinator, msg, Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.accent))
                        .setAction(getString(R.string.snackbar_retry),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadFullImage();
                                    }
                                });

                snackBar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                        R.color.snackbar_transparent));

                snackBar.show();
            }

        }, mMetrics.widthPixels * 2 , mMetrics.heightPixels);
    }

    private void showFullImage(Bitmap bitmap) {

        // The copy keeps the saved bitmap separate from the one handed to the ImageView, so
        // recycling it later does not affect what was displayed.
        mSaveBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);

        mScrollView.setVisibility(View.VISIBLE);
        mFullImageView.setImageBitmap(bitmap);
        mFullImageView.startAnimation(mFadeInAnim);
        mProgress.setVisibility(View.GONE);

        // Center image horizontally when scroll view is visible
        if (mScrollView != null) {
            // Posted so it runs after layout, when the image width is known. A 2160 px wide image
            // on a 1080 px screen scrolls to x = 540, showing its middle.
            mScrollView.post(new Runnable() {
                public void run() {
                    mScrollView.scrollTo((mFullImageView.getWidth() -
                            mMetrics.widthPixels)/2, 0);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        mScrollView.setVisibility(View.GONE);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the floating button registers this listener, so any click here starts the save
        // flow.
        saveImageAndRequestPermission();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, after layout, so mContainer has a real height for
        // getNavigationBarHeight. The coordinator hosting the snackbars then gets a bottom margin
        // that keeps them above the navigation bar.
        RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, getNavigationBarHeight());
        mCoordinator.setLayoutParams(layoutParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared first, so each grant leads to one save. Deferring to onResume means
        // the progress dialog fragment is shown on a resumed activity rather than from inside the
        // permission callback.
        if(mIsPermissionCallback) {
            mIsPermissionCallback = false;

            saveBitmapAndSetWallpaper();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nulling the fragment also tells onComplete that the activity paused mid-task; the result
        // snackbar and the count request are then skipped.
        if(mProgressFragment != null) {
            mProgressFragment.dismiss();
            mProgressFragment = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases resources in order: detach the displayed image, recycle the kept copy, stop the
        // full-image queue, then drop the application's preview bitmap.
        mFullImageView.setImageBitmap(null);
        if(mSaveBitmap != null) {
            mSaveBitmap.recycle();
            mSaveBitmap = null;
        }
        mQueue.stop();
        mApp.clearBitmap();
    }

    private void saveImageAndRequestPermission() {
        // There are three outcomes. If already granted, the save starts at once. If the user
        // denied before, the explaining snackbar appears. Otherwise the system dialog opens with
        // request code 0, which onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(PreviewActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(PreviewActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionSnackBar();

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(PreviewActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            }
        } else {
            // Permission has already been granted
            saveBitmapAndSetWallpaper();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mIsPermissionCallback = true;

                } else {
                    // A denial shows the snackbar whose retry action repeats the same request with
                    // code 0.
                    showPermissionSnackBar();
                }
            }
        }
    }

    private void saveBitmapAndSetWallpaper() {
        // The non-cancelable dialog blocks further taps until onComplete or onPause dismisses it.
        mProgressFragment = ProgressDialogFragment.newInstance(getString(R.string.progress_set_wallpaper));
        mProgressFragment.setCancelable(false);
        mProgressFragment.show(getSupportFragmentManager(), "");

        WallpaperTask task = new WallpaperTask(this, mFilePath, mIsFileExists,
                new WallpaperTask.OnWallpaperSettingListener() {
            @Override
            public void onComplete(boolean isSuccess, String message) {
                if(mProgressFragment != null) {
                    mProgressFragment.dismiss();

                    if(isSuccess) {
                        // On success the message argument holds the image path, which is not used
                        // here. The server is then asked to update the count for this file name.
                        showMessageSnackBar(getString(R.string.snackbar_download_complete));

                        String url = "http://wallpapers.example/images/updatecount.php?name=" + mSaveFileName;

                        // This queue is separate from mQueue, which onDestroy stops. Either
                        // callback stops it once its single request has ended.
                        final RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

                        StringRequest  stringRequest = new StringRequest(Request.Method.GET, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    queue.stop();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    queue.stop();
                                }
                            });
                        queue.add(stringRequest);

                    } else {
                        // On failure the message is the localized error text returned by
                        // WallpaperTask.
                        showMessageSnackBar(message);
                    }
                }
            }
        });
        // Receives a copy of its own, which the task recycles when it finishes, so mSaveBitmap stays
        // whole for another tap and for onDestroy.
        task.execute(mSaveBitmap == null ? null : mSaveBitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    /**
     * An indefinite snackbar whose retry asks for the permission again with code 0. It is used
     * both when a rationale is due and after a denial.
     */
    private void showPermissionSnackBar() {
        Snackbar snackBar = Snackbar.make(mCoordinator,
                getString(R.string.snackbar_permission_denied),
                Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(getApplicationContext(),
                        R.color.accent))
                .setAction(getString(R.string.snackbar_retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(PreviewActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                0);
                    }
                });

        snackBar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                R.color.snackbar_transparent));

        snackBar.show();
    }

    private void showMessageSnackBar(String message) {
        // A short-lived notice for the outcome of a save, using the same translucent background as
        // the other snackbars.
        Snackbar snackBar = Snackbar.make(mCoordinator, message, Snackbar.LENGTH_LONG);

        snackBar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                R.color.snackbar_transparent));

        snackBar.show();
    }

    // Handle navigation bar height for mCoordinator's layout margin
    private int getNavigationBarHeight() {

        // Worked example: a laid-out container of 1920 px with metrics of 1794 px gives 126 px. A
        // difference of zero or less falls back to 48 dp, which is 144 px at density 3. Below
        // KitKat the margin stays 0.
        int navigationBarHeight = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            navigationBarHeight = mContainer.getHeight() - mMetrics.heightPixels;

            // Fall back to a default height of 48dp
            if(navigationBarHeight <= 0) {
                navigationBarHeight = (int) (48 * mMetrics.density);
            }
        }
        return navigationBarHeight;
    }
}
