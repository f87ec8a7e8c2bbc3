// Stand-in for the desktop media player's web interface (MPC-HC/BE, port 13579 by default), a host
// program these machines lack. It serves only what the app sends and reads (../shared/PLAYER.md):
// /command.html, /variables.html, /snapshot.jpg and /browser.html, on 127.0.0.1, keeping a small
// player state (file, play state, position, volume, mute) that the requests change. Every request
// is printed. Run with the JDK alone:
//     java stubs/PlayerStandIn.java PORT FOLDER...

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class PlayerStandIn {

    private final List<File> roots;
    private File file;              // the open file, or null
    private int state = -1;         // -1 no file, 0 stopped, 1 paused, 2 playing
    private long positionMs;        // position when the clock last stopped or was set
    private long playingSince;      // clock time at which playing (re)started
    private long durationMs;
    private int volume = 100;
    private boolean muted;

    PlayerStandIn(List<File> roots) {
        this.roots = roots;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/PlayerStandIn.java PORT FOLDER...");
            System.exit(2);
        }
        File[] folders = new File[args.length - 1];
        for (int i = 1; i < args.length; i++) folders[i - 1] = new File(args[i]).getAbsoluteFile();
        PlayerStandIn player = new PlayerStandIn(Arrays.asList(folders));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", player::handle);
        server.start();
        System.out.println("player stand-in on http://127.0.0.1:" + args[0] + "/ serving " + Arrays.toString(folders));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        Map<String, String> params = parseQuery(query);
        try {
            synchronized (this) {
                switch (path) {
                    case "/command.html":
                        command(params);
                        send(exchange, 200, "text/html", "<html><body>OK</body></html>".getBytes(StandardCharsets.UTF_8));
                        break;
                    case "/variables.html":
                        send(exchange, 200, "text/html", variables().getBytes(StandardCharsets.UTF_8));
                        break;
                    case "/snapshot.jpg":
                        if (file == null) send(exchange, 404, "text/plain", "no file open".getBytes(StandardCharsets.UTF_8));
                        else send(exchange, 200, "image/jpeg", snapshot());
                        break;
                    case "/browser.html":
                        String page = browser(params.get("path"));
                        if (page == null) send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                        else send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                        break;
                    default:
                        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            System.out.println("  error: " + e);
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- player state ----

    private long position() {
        // The position comes only from the wall clock: while playing, it grows with elapsed time
        // and is clamped to the made-up duration. The real player reports where its playback
        // actually is.
        long position = positionMs + (state == 2 ? System.currentTimeMillis() - playingSince : 0);
        return Math.max(0, Math.min(durationMs, position));
    }

    private void setPosition(long ms) {
        positionMs = Math.max(0, Math.min(durationMs, ms));
        playingSince = System.currentTimeMillis();
    }

    private void setPlaying(boolean playing) {
        if (file == null) return;
        setPosition(position());
        state = playing ? 2 : 1;
    }

    private void command(Map<String, String> params) {
        String id = params.getOrDefault("wm_command", "");
        switch (id) {
            case "-1": setPosition(parseTime(params.getOrDefault("position", "0"))); break;
            case "-2": volume = clampVolume(Integer.parseInt(params.getOrDefault("volume", "0").trim())); break;
            case "889": setPlaying(state != 2); break;
            case "887": setPlaying(true); break;
            case "888": setPlaying(false); break;
            case "890": if (file != null) { state = 0; setPosition(0); } break;
            case "899": setPosition(position() - 5_000); break;
            case "900": setPosition(position() + 5_000); break;
            case "901": setPosition(position() - 20_000); break;
            case "902": setPosition(position() + 20_000); break;
            case "903": setPosition(position() - 60_000); break;
            case "904": setPosition(position() + 60_000); break;
            case "907": volume = clampVolume(volume + 5); break;
            case "908": volume = clampVolume(volume - 5); break;
            case "909": muted = !muted; break;
            // Only the ids listed above change the state; any other id is printed and ignored,
            // while the real web interface carries out many more commands.
            default: System.out.println("  command " + id + " (no change to the stand-in's state)");
        }
    }

    private static int clampVolume(int volume) {
        return Math.max(0, Math.min(100, volume));
    }

    private static long parseTime(String hhmmss) {
        long ms = 0;
        for (String part : hhmmss.trim().split(":")) ms = ms * 60 + Long.parseLong(part);
        return ms * 1000;
    }

    private static String timeString(long ms) {
        long s = ms / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private String variables() {
        long position = position();
        StringBuilder page = new StringBuilder("<html><head><title>Variables</title></head><body>\n");
        Map<String, String> vars = new java.util.LinkedHashMap<>();
        vars.put("file", file == null ? "" : file.getName());
        vars.put("filepath", file == null ? "" : file.getPath());
        vars.put("state", String.valueOf(state));
        vars.put("position", String.valueOf(position));
        vars.put("positionstring", timeString(position));
        vars.put("duration", String.valueOf(durationMs));
        vars.put("durationstring", timeString(durationMs));
        vars.put("volumelevel", String.valueOf(volume));
        vars.put("muted", muted ? "1" : "0");
        for (Map.Entry<String, String> var : vars.entrySet())
            page.append("<p id=\"").append(var.getKey()).append("\">").append(escape(var.getValue())).append("</p>\n");
        return page.append("</body></html>\n").toString();
    }

    /** A plain frame whose colour follows the position, so a changing preview can be seen. */
    private byte[] snapshot() {
        // Unlike the real player, whose snapshot is the current video frame, this returns a 160 by
        // 90 JPEG whose hue cycles once every 60 seconds of position.
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((position() / 1000 % 60) / 60f, 0.6f, 0.8f));
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    // ---- file browser ----

    private boolean inRoots(File f) {
        for (File root : roots) {
            if (f.toPath().normalize().startsWith(root.toPath())) return true;
        }
        return false;
    }

    /** The listing of a folder, Root (no path) for the given folders; a file's path opens and plays it. */
    private String browser(String path) {
        StringBuilder rows = new StringBuilder();
        String location;
        File[] entries;
        if (path == null || path.isEmpty()) {
            location = "Root";
            entries = roots.toArray(new File[0]);
        } else {
            File target = new File(path).getAbsoluteFile();
            if (!target.exists() || !inRoots(target)) return null;
            if (target.isFile()) {
                // Opening a file only records it, gives it a made-up length and starts the clock;
                // nothing is decoded or played.
                open(target);
                target = target.getParentFile();
            }
            location = target.getPath();
            String up = roots.contains(target) ? "" : encode(target.getParentFile().getPath());
            rows.append(row("/browser.html?path=" + up, "..", "Directory", ""));
            entries = target.listFiles();
            if (entries == null) entries = new File[0];
            Arrays.sort(entries);
        }
        for (File entry : entries) {
            String name = location.equals("Root") ? entry.getPath() : entry.getName();
            boolean folder = entry.isDirectory();
            rows.append(row("/browser.html?path=" + encode(entry.getPath()), name,
                    folder ? "Directory" : extension(entry.getName()),
                    folder ? "" : ((entry.length() + 1023) / 1024) + "K"));
        }
        return "<html><head><title>File browser</title></head><body><table>\n"
                + "<tr><td>Location: " + escape(location) + "</td></tr>\n"
                + rows + "</table></body></html>\n";
    }

    private void open(File target) {
        file = target;
        // A made-up length: ten seconds per 100 KB, at least a minute.
        durationMs = Math.max(60_000, target.length() / 100 * 10);
        state = 2;
        setPosition(0);
    }

    private static String row(String href, String name, String type, String size) {
        return "<tr><td><a href=\"" + escape(href) + "\">" + escape(name) + "</a></td><td>" + escape(type)
                + "</td><td>" + size + "</td></tr>\n";
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "File" : name.substring(dot + 1).toUpperCase() + " file";
    }

    private static String encode(String path) {
        return URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
