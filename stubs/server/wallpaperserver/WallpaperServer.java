// Stand-in for the wallpaper server that the app names as media.example and wallpapers.example.
// It serves the wallpapers listed in its folder's index.tsv (name, category id, category name,
// date) on 127.0.0.1; the app reaches it through the http.proxyHost and http.proxyPort settings.
package wallpaperserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class WallpaperServer {

    private final File mDir;
    /** Each wallpaper as its index line: name, category id, category name, date; newest first. */
    private final List<String[]> mWallpapers = new ArrayList<>();
    /** How often each wallpaper has been set, as updatecount.php reports it. */
    private final Map<String, Integer> mCounts = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    public WallpaperServer(File dir) throws IOException {
        mDir = dir;
        for (String line : Files.readAllLines(new File(dir, "index.tsv").toPath())) {
            mWallpapers.add(line.split("\t"));
        }
        mWallpapers.sort(Comparator.comparing((String[] w) -> w[3]).reversed());

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Points the JVM's HTTP proxy settings at this server, so the app's requests reach it. */
    public void setAsProxy() {
        System.setProperty("http.proxyHost", mServer.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> query = new HashMap<>();
        final String rawQuery = exchange.getRequestURI().getQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }

        byte[] body = null;
        String type = "application/json";
        if (path.equals("/images/menu.json")) {
            body = menu().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/images/list.json")) {
            body = list(query.get("type"), query.get("id")).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/images/updatecount.php") && find(query.get("name")) != null) {
            mCounts.merge(query.get("name"), 1, Integer::sum);
            body = new byte[0];
        } else if ((path.startsWith("/s/") || path.startsWith("/l/")) && find(path.substring(3)) != null) {
            body = Files.readAllBytes(new File(mDir, path.substring(3)).toPath());
            type = "image/jpeg";
        }

        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** {"category":[{"id":..,"name":..,"count":..}]}, by id, counting each category's wallpapers. */
    private String menu() {
        final Map<Integer, String> names = new TreeMap<>();
        final Map<Integer, Integer> counts = new HashMap<>();
        for (String[] wallpaper : mWallpapers) {
            final int id = Integer.parseInt(wallpaper[1]);
            names.put(id, wallpaper[2]);
            counts.merge(id, 1, Integer::sum);
        }
        final StringBuilder json = new StringBuilder("{\"category\":[");
        for (Map.Entry<Integer, String> category : names.entrySet()) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"id\":").append(category.getKey())
                    .append(",\"name\":").append(quote(category.getValue()))
                    .append(",\"count\":").append(counts.get(category.getKey())).append('}');
        }
        return json.append("]}").toString();
    }

    /** [{"image_url":NAME}]: type 0 newest first, 1 the category id, 8 most set first. */
    private String list(String type, String id) {
        final List<String[]> result = new ArrayList<>();
        for (String[] wallpaper : mWallpapers) {
            if ("0".equals(type) || "8".equals(type) || ("1".equals(type) && wallpaper[1].equals(id))) {
                result.add(wallpaper);
            }
        }
        if ("8".equals(type)) {
            result.sort(Comparator.comparing((String[] w) -> mCounts.getOrDefault(w[0], 0)).reversed());
        }
        final StringBuilder json = new StringBuilder("[");
        for (String[] wallpaper : result) {
            json.append(json.length() > 1 ? "," : "").append("{\"image_url\":").append(quote(wallpaper[0])).append('}');
        }
        return json.append(']').toString();
    }

    private String[] find(String name) {
        for (String[] wallpaper : mWallpapers) {
            if (wallpaper[0].equals(name)) {
                return wallpaper;
            }
        }
        return null;
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
