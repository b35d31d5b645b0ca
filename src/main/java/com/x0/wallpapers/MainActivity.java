/*
 * Main screen: a grid of wallpapers with a navigation drawer to choose Recent, Popular or a
 * category, plus a banner ad and an interstitial ad. Each drawer choice is stored in two fields
 * and passed to PhotoListTask. When the result arrives, a new GridAdapter is built, or on an empty
 * result a retry Snackbar is shown. Category menu entries are added to the drawer when
 * MenuListTask returns. Tapping a cell saves the thumbnail bitmap in the application object and
 * starts PreviewActivity with a transition animation. Leaving with back shows the interstitial
 * first if it has loaded.
 */
package com.x0.wallpapers;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * These values are sent as PhotoListTask's type argument; only CATEGORY is paired with a
     * meaningful id.
     */
    private final int RECENT = 0;
    private final int CATEGORY = 1;
    private final int POPULAR = 8;

    private ActionBarDrawerToggle mDrawerToggle;
    private CustomApplication mApp;
    private DrawerLayout mDrawerLayout;
    private DisplayMetrics mDisplayMetrics;
    private GridAdapter mAdapter;
    private GridViewWithHeaderAndFooter mGridView;
    private ImageView mImageView;
    private InterstitialAd mInterstitialAd;
    private NavigationView mNavigationView;
    private List<String> mPhotoList;
    private ProgressBar mProgress;

    /**
     * The last selection is kept so that reloads, retries and onActivityResult repeat the same
     * query.
     */
    private int mSelectedCategory = 0;
    private int mSelectedSearchType = RECENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mProgress = (ProgressBar) findViewById(R.id.progress);

        // コンテンツのグリッドビュー
        mGridView = (GridViewWithHeaderAndFooter) findViewById(R.id.content);
        mGridView.setOnItemClickListener(this);

        // The cast needs the app's application class to be CustomApplication, otherwise it throws
        // ClassCastException.
        mApp = (CustomApplication) getApplication();

        // ドロワー
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // ツールバー
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_recent);
        setSupportActionBar(toolbar);

        // ナビゲーション
        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        mNavigationView.inflateHeaderView(R.layout.view_navigation_header);
        mNavigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.navigation_recent:
                                mSelectedSearchType = RECENT;
                                break;
                            case R.id.navigation_popular:
                                mSelectedSearchType = POPULAR;
                                break;
                            // Every menu item other than Recent and Popular is taken as a
                            // category. Category items are added with the server's category id as
                            // their item id, so that id is sent as the query id.
                            default:
                                mSelectedSearchType = CATEGORY;
                                mSelectedCategory = menuItem.getItemId();
                                break;
                        }

                        toolbar.setTitle(menuItem.getTitle());
                        loadImageList(mSelectedSearchType, mSelectedCategory);
                        mDrawerLayout.closeDrawer(mNavigationView);

                        return true;
                    }
                }
        );

        // トグル
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Forcing the slide offset back to 0 after opening keeps the toggle icon in its
                // closed form.
                super.onDrawerSlide(drawerView, 0);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The real offset is ignored, so the toggle icon never animates while the drawer
                // is dragged.
                super.onDrawerSlide(drawerView, 0);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // ActionBarのHome/Upボタンを有効化
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The metrics must be filled before any photo list arrives, because onComplete passes them
        // to GridAdapter to size its cells.
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
        display.getMetrics(mDisplayMetrics);

        loadCategoryList();
        loadImageList(RECENT, 0);

        // 広告
        AdRequest adRequest = new AdRequest.Builder().build();

        AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(adRequest);

        // The interstitial is loaded now so it can be ready when the user presses back.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The grid reloads with the current selection after any result, whatever the request or
        // result code.
        loadImageList(mSelectedSearchType, mSelectedCategory);
    }

    private void loadImageList(int type, int id){
        // ロード中/再ロード中はグリッドを非表示にする
        mGridView.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);

        PhotoListTask task = new PhotoListTask(getApplicationContext(),
                new PhotoListTask.PhotoListTaskListener() {
                    @Override
                    public void onComplete(ArrayList<String> result) {
                        mProgress.setVisibility(View.GONE);

                        // Both tasks report an error as an empty list, so a failed request and a
                        // response with no photos look the same here.
                        if (result.size() > 0) {
                            mPhotoList = result;
                            mGridView.setVisibility(View.VISIBLE);
                            // A new adapter is built on each load rather than updating the old
                            // one's data.
                            mAdapter = new GridAdapter(getApplicationContext(), result, mDisplayMetrics);
                            mGridView.setAdapter(mAdapter);
                        } else {
                            Snackbar.make(mDrawerLayout, getString(R.string.error_failed_load_image_list), Snackbar.LENGTH_INDEFINITE)
                                    .setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.accent))
                                    .setAction(getString(R.string.snackbar_retry), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view){
                                            // The retry reads the fields at click time, so it
                                            // repeats whichever selection is current then.
                                            loadImageList(mSelectedSearchType, mSelectedCategory);
                                        }
                                    })
                                    .show();
                        }
                    }
                });

        task.execute(type, id);
    }

    private void loadCategoryList(){
        MenuListTask task = new MenuListTask(getApplicationContext(),
                new MenuListTask.MenuListTaskListener() {
                    @Override
                    public void onComplete(ArrayList<MenuListItem> result) {
                        Menu menu = mNavigationView.getMenu();
                        // The Category submenu is built only when the list isn't empty, and each
                        // category's id becomes the item id that the navigation listener reads
                        // back.
                        if (result.size() > 0){
                            final SubMenu subMenu = menu.addSubMenu(R.string.menu_category);

                            for (MenuListItem item : result){
                                final MenuItem menuItem = subMenu.add(Menu.NONE, item.getId(), Menu.NONE, item.getTitle());
                                menuItem.setCheckable(true);
                            }
                        } else {
                            Snackbar.make(mDrawerLayout, getString(R.string.error_failed_load_category_list), Snackbar.LENGTH_INDEFINITE)
                                    .setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.accent))
                                    .setAction(getString(R.string.snackbar_retry), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view){
                                            loadCategoryList();
                                        }
                                    })
                                    .show();
                        }
                    }
                });

        task.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This turns off the drawing cache that onItemClick turned on, once the user is back from
        // the preview.
        if (mImageView != null) {
            mImageView.setDrawingCacheEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes the drawer and does not leave the screen.
        if (mDrawerLayout.isDrawerOpen(mNavigationView)){
            mDrawerLayout.closeDrawers();
        } else {
            // 広告をロードし終えていたら表示
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                // When the ad is shown, the activity finishes only once the ad is closed.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
            } else {
                finish();
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // SharedElementTransition用
        mImageView = (ImageView) view.findViewById(R.id.thumbnail);
        if (mImageView != null) {
            // Turning on the cache and clearing the pressed state before redrawing makes
            // getDrawingCache return the thumbnail without the press highlight.
            mImageView.setDrawingCacheEnabled(true);
            mImageView.setPressed(false);
            mImageView.refreshDrawableState();

            final Bitmap bitmap = mImageView.getDrawingCache();

            // CustomApplicationに保存(サムネイルのビットマップを渡す為に使う)
            mApp.setBitmap(bitmap);

            final Intent intent = new Intent(this, PreviewActivity.class);
            // The grid list and this list are the same object, so the position picks the same
            // image name that the cell shows.
            intent.putExtra("imageName", mPhotoList.get(position));

            // From Lollipop on, the thumbnail is a shared element named "image". Older versions
            // scale up from the bitmap, starting at the view's top-left corner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivity(intent, ActivityOptions
                        .makeSceneTransitionAnimation(this, mImageView, "image")
                        .toBundle());
            } else {
                final ActivityOptions opts = ActivityOptions.makeThumbnailScaleUpAnimation(mImageView, bitmap, 0, 0);
                startActivity(intent, opts.toBundle());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the activity's state is restored, so the toggle icon matches whether the
        // drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passing the configuration change lets the toggle update its icon for the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
}
