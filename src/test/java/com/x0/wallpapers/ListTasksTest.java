/*
 * Tests MenuListTask and PhotoListTask directly, each with a listener that stores its result: one
 * test serves hand-written JSON through answer() to check where parsing stops, the other cancels
 * tasks right after starting them. Each test then polls waitFor, which runs the main looper, until
 * the stored values appear.
 */
package com.x0.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ListTasksTest extends ServerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readingStopsAtTheFirstBadEntryKeepingThoseBefore() throws Exception {
        // Entry 2 of each list lacks a field (count, image_url) while entry 3 is whole; the
        // asserts expect one item each, so the valid third entry is dropped along with the bad
        // one.
        HttpServer answers = answer(
                "/images/menu.json", "{\"category\":[{\"id\":1,\"name\":\"Warm\",\"count\":3},"
                        + "{\"id\":2,\"name\":\"Nature\"},{\"id\":3,\"name\":\"Cool\",\"count\":2}]}",
                "/images/list.json", "[{\"image_url\":\"red.jpg\"},{\"name\":\"blue.jpg\"},{\"image_url\":\"green.jpg\"}]");
        AtomicReference<ArrayList<MenuListItem>> categories = new AtomicReference<>();
        AtomicReference<ArrayList<String>> photos = new AtomicReference<>();
        new MenuListTask(context, categories::set).execute();
        new PhotoListTask(context, photos::set).execute(0, 0);
        waitFor(() -> categories.get() != null && photos.get() != null);
        answers.stop(0);

        assertEquals(1, categories.get().size());
        assertEquals(1, categories.get().get(0).getId());
        assertEquals("Warm", categories.get().get(0).getTitle());
        assertEquals(Arrays.asList("red.jpg"), photos.get());
    }

    @Test
    public void canceledTasksNeverCallTheirListeners() throws Exception {
        AtomicBoolean called = new AtomicBoolean();
        MenuListTask menuTask = new MenuListTask(context, result -> called.set(true));
        PhotoListTask photoTask = new PhotoListTask(context, result -> called.set(true));
        menuTask.execute();
        photoTask.execute(0, 0);
        // Canceled straight after execute, before any waitFor has run the main looper.
        menuTask.cancel();
        photoTask.cancel();

        // A task sent after them, and left to run, tells when the server has answered.
        AtomicReference<ArrayList<String>> photos = new AtomicReference<>();
        new PhotoListTask(context, photos::set).execute(0, 0);
        waitFor(() -> photos.get() != null);
        int[] frames = {0};
        // Each pass idles the looper 20 ms and sleeps 20 ms, so 25 more passes give about half a
        // second of looper time for any late callback to show up.
        waitFor(() -> ++frames[0] > 25);
        assertFalse(called.get());
    }
}
