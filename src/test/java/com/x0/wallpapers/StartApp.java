/*
 * Its single method reads the launch intent's component name and builds that class with
 * Robolectric, so whichever activity the manifest makes the launcher is the one shown. After
 * waitFor sees three drawer items and a thumbnail in the last laid-out grid cell, it prints one
 * line for the toolbar, each drawer item and each grid item, then draws the window to a PNG. The
 * qualifiers fix a 360×640 dp screen at hdpi, 540×960 pixels, so each run's image has the same
 * size.
 */
package com.x0.wallpapers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README), not one of the tests: Robolectric, the app's host here, starts
 * the launcher activity from the manifest as a device would, against the stand-in wallpaper
 * server, prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp extends ServerTest {

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Returns null if the manifest declares no launcher activity, and the next line then
        // throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        GridView grid = (GridView) activity.findViewById(R.id.content);
        // Waiting on the last laid-out cell's thumbnail keeps the saved image from showing an
        // empty cell there.
        waitFor(() -> drawer.size() == 3 && grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.thumbnail)).getDrawable() != null);

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < drawer.size(); i++) {
            MenuItem item = drawer.getItem(i);
            StringBuilder line = new StringBuilder("Drawer: " + item.getTitle());
            for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                // With the server's data this prints "Drawer: Category: Warm, Nature, Cool"; items
                // without a submenu print only their title.
                line.append(j == 0 ? ": " : ", ").append(item.getSubMenu().getItem(j).getTitle());
            }
            System.out.println(line);
        }
        // Prints every adapter item, including those beyond the laid-out cells.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.println("Grid: " + grid.getAdapter().getItem(i));
        }

        // The target folder must already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            drawScreen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
