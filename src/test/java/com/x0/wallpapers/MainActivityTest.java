/*
 * Drives MainActivity against the WallpaperServer that ServerTest starts for each test: start()
 * builds the activity and keeps its drawer, navigation view, toolbar and grid, and each test then
 * acts on them and polls waitFor until the screen settles. Expected names and orders come from the
 * server's data, where Recent lists newest first and Popular is ordered by how often each
 * wallpaper was set.
 */
package com.x0.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    private static final String LIST_FAILED = "Failed to load the wallpapers";

    private DrawerLayout drawer;
    private NavigationView navigation;
    private Toolbar toolbar;
    private GridView grid;

    private void start() {
        // Assigning the inherited activity field lets waitFor draw this screen each frame and lets
        // the snackbar helpers search it.
        activity = Robolectric.setupActivity(MainActivity.class);
        drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        navigation = (NavigationView) activity.findViewById(R.id.navigation_view);
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        grid = (GridView) activity.findViewById(R.id.content);
    }

    private void waitForList() throws InterruptedException {
        // getChildCount counts only cells the grid has laid out, so this waits until rows are on
        // screen, not only until an adapter is set.
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0);
    }

    private void openDrawer() throws InterruptedException {
        drawer.openDrawer(navigation);
        waitFor(() -> drawer.isDrawerOpen(navigation));
    }

    /**
     * Reads the adapter rather than the child views, so names scrolled out of view are included
     * too.
     */
    private List<String> shownNames() {
        ListAdapter adapter = grid.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    @Test
    public void startShowsTheRecentWallpapers() throws Exception {
        // Taken before start so the test can later check that every request queue the activity
        // opened has stopped.
        long threads = volleyThreads();
        start();
        assertEquals("Recent", toolbar.getTitle());
        waitForList();
        assertEquals(Arrays.asList("yellow.jpg", "blue.jpg", "orange.jpg", "purple.jpg", "green.jpg", "red.jpg"),
                shownNames());

        ImageView cell = (ImageView) grid.getChildAt(1).findViewById(R.id.thumbnail);
        waitFor(() -> cell.getDrawable() != null);
        assertEquals(color("blue.jpg"), ((BitmapDrawable) cell.getDrawable()).getBitmap().getPixel(0, 0));

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // With a 480×800 screen the cell must be 160 wide and (int) (160 × 800 / 480f) = 266 high,
        // keeping the screen's shape.
        int width = metrics.widthPixels / 3;
        assertEquals(width, cell.getLayoutParams().width);
        assertEquals((int) (width * (float) metrics.heightPixels / metrics.widthPixels), cell.getLayoutParams().height);
        // Each list's request queue stops once it has its answer.
        waitFor(() -> navigation.getMenu().size() == 3 && volleyThreads() <= threads);
    }

    @Test
    public void categoriesFillTheDrawer() throws Exception {
        start();
        Menu menu = navigation.getMenu();
        waitFor(() -> menu.size() == 3);
        assertEquals("Category", menu.getItem(2).getTitle());
        SubMenu categories = menu.getItem(2).getSubMenu();
        // The submenu's item ids are the server's category ids, which is why findItem(1) gives
        // Warm.
        assertEquals(3, categories.size());
        assertEquals("Warm", categories.findItem(1).getTitle());
        assertEquals("Nature", categories.findItem(2).getTitle());
        assertEquals("Cool", categories.findItem(3).getTitle());
        assertTrue(categories.findItem(3).isCheckable());
    }

    @Test
    public void failedCategoriesRetryOnce() throws Exception {
        // Only the list path answers, so the menu request gets a 404 and the categories snackbar
        // appears.
        HttpServer listOnly = answer("/images/list.json", "[{\"image_url\":\"red.jpg\"}]");
        start();
        waitFor(() -> "Failed to load the categories".equals(snackbarText()));
        listOnly.stop(0);
        // The retry must reach the full server again, so the proxy port is pointed back at it
        // before the tap.
        server.setAsProxy();

        tapSnackbarAction("Failed to load the categories");
        Menu menu = navigation.getMenu();
        waitFor(() -> menu.size() == 3);
        waitFor(() -> snackbarText() == null);
        // Asked again after the snackbar is gone, so a second Category item added by then would
        // fail the test.
        assertEquals(3, menu.size());
        assertEquals(3, menu.getItem(2).getSubMenu().size());
    }

    @Test
    public void browsingLoadsTheChosenList() throws Exception {
        get("http://wallpapers.example/images/updatecount.php?name=green.jpg");
        start();
        waitFor(() -> navigation.getMenu().size() == 3);
        waitForList();

        openDrawer();
        navigation.getMenu().performIdentifierAction(R.id.navigation_popular, 0);
        // The title changes as soon as the item is chosen, while the list arrives later.
        assertEquals("Popular", toolbar.getTitle());
        waitForList();
        assertEquals(Arrays.asList("green.jpg", "yellow.jpg", "blue.jpg", "orange.jpg", "purple.jpg", "red.jpg"),
                shownNames());
        waitFor(() -> !drawer.isDrawerOpen(navigation));

        openDrawer();
        navigation.getMenu().performIdentifierAction(3, 0);
        assertEquals("Cool", toolbar.getTitle());
        waitForList();
        assertEquals(Arrays.asList("blue.jpg", "purple.jpg"), shownNames());
        waitFor(() -> !drawer.isDrawerOpen(navigation));
    }

    @Test
    public void listFailureRetriesTheCurrentChoice() throws Exception {
        start();
        waitFor(() -> navigation.getMenu().size() == 3);
        waitForList();

        server.stop();
        navigation.getMenu().performIdentifierAction(1, 0);
        waitFor(() -> LIST_FAILED.equals(snackbarText()));
        // startServer replaces the field with a new server on a new port and points the proxy at
        // it; that is the one @After stops.
        startServer();
        tapSnackbarAction(LIST_FAILED);
        waitForList();
        assertEquals(Arrays.asList("yellow.jpg", "orange.jpg", "red.jpg"), shownNames());

        // A category the server holds no wallpapers for fails the same way.
        navigation.getMenu().getItem(2).getSubMenu().add(Menu.NONE, 99, Menu.NONE, "Empty");
        navigation.getMenu().performIdentifierAction(99, 0);
        waitFor(() -> LIST_FAILED.equals(snackbarText()));
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void backClosesTheDrawerThenFinishes() throws Exception {
        start();
        openDrawer();

        // The first Back only closes the open drawer; only the second finishes the activity.
        activity.onBackPressed();
        waitFor(() -> !drawer.isDrawerOpen(navigation));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
