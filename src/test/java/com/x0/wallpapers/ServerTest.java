package com.x0.wallpapers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import wallpaperserver.WallpaperServer;

/**
 * Starts the stand-in wallpaper server for each test and points the app's HTTP proxy settings at
 * it, as the start command does.
 */
public abstract class ServerTest {

    /**
     * Replaced on each startServer call, including calls made in the middle of a test.
     */
    WallpaperServer server;
    /** The activity on screen, drawn in each frame that waitFor runs. */
    Activity activity;

    @Before
    public void startServer() throws IOException {
        // The path is relative to the working directory, so tests must run from the module's
        // folder.
        server = new WallpaperServer(new File("stubs/server/data"));
        server.setAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
        // The loader is a static singleton that outlives the test's application.
        ImageLoader.getInstance().destroy();
    }

    /**
     * Runs the main looper with its clock going forward, drawing the screen as a device's frames
     * would (drawing runs the drawer's animation), until the condition holds.
     */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // 500 rounds of 20 ms looper time plus a 20 ms sleep: about 10 seconds of each before
            // failing.
            assertTrue("timed out", i < 500);
            // Moves the main looper's clock on and runs what is due, including answers posted from
            // background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (activity != null) {
                drawScreen();
            }
            // Real time for the request threads and the HTTP server, which the looper clock does
            // not drive.
            Thread.sleep(20);
        }
    }

    /** Draws the activity's window into a new bitmap, as a device draws a frame. */
    Bitmap drawScreen() {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour of a wallpaper in the server's folder. */
    static int color(String name) {
        // Relative to the working directory, like the server's data folder.
        return BitmapFactory.decodeFile("stubs/server/data/" + name).getPixel(0, 0);
    }

    /** Volley's dispatcher threads still running: five for each request queue that isn't stopped. */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /** The text of the snackbar on screen, or null. */
    String snackbarText() {
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }

    /** Waits for a snackbar with this text, then taps its action. */
    void tapSnackbarAction(String text) throws InterruptedException {
        waitFor(() -> text.equals(snackbarText()));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
    }

    /** Asks the server directly, through the same proxy settings as the app. */
    static String get(String url) throws IOException {
        // URL.openStream follows the http.proxyHost and http.proxyPort system properties, as the
        // app's requests do.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Points the proxy settings at a server giving answers that the stand-in never gives: the
     * body given for each path, 404 for the others.
     */
    static HttpServer answer(String... pathsAndBodies) throws IOException {
        // Port 0 takes any free port on the loopback address.
        HttpServer answers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Arguments come in path and body pairs; an odd count throws when reading the missing
        // body.
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            byte[] body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
            // HttpServer matches contexts by path prefix, so a request with a query still reaches
            // its path; unmatched paths get 404.
            answers.createContext(pathsAndBodies[i], exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        answers.start();
        // Only the port changes: the host that setAsProxy set is already the loopback address this
        // server listens on.
        System.setProperty("http.proxyPort", String.valueOf(answers.getAddress().getPort()));
        return answers;
    }
}
