// Stand-in for the chan sites' servers (4chan, 8chan, 420chan and the vichan sites lainchan, wizchan, samachan):
// an HTTPS server on 127.0.0.1:443 that answers the app's own URLs (the test JVM maps the host names to
// 127.0.0.1 with -Djdk.net.hosts.file and trusts the key in -Djavax.net.ssl.trustStore, which this server also
// serves with). It serves, in each site's own JSON shape, the boards, threads and files kept in its data folder,
// and adds every post the app submits to that folder.
//
// Data folder (System property chanserver.data, set by start): <data>/<site>/boards.json =
// [{"board":"g","title":..,"desc":..,"sfw":true}]; <data>/<site>/<board>/<no>.json = one thread, a JSON array of
// posts in 4chan's keys (no, resto, time, name, sub, com, tim, ext, filename, w, h, tn_w, tn_h, fsize, md5,
// sticky, closed, ...), opening post first; files next to them (<board>/<tim><ext>; a thumbnail request falls
// back to the full file). <site> is 4chan, 8chan, 420chan, lainchan, wizchan or samachan.
package chanserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the site folder name from each request's Host header, with any port removed, and
 * answers unknown hosts with 404. It turns the query string, or a urlencoded or multipart body,
 * into Part records before dispatching on method and path. get serves board lists, vichan settings
 * and captchas, catalog pages of 15 threads, whole threads, and raw files. post handles the 4chan
 * Pass form, 420chan verification tokens and the three sites' post forms. A submitted post is
 * built by newPost and stored by the synchronized addPost, the same route the test helpers use.
 * All state lives in the data folder plus lastTim, and start binds the socket only once per JVM,
 * guarded by a system property.
 */
public final class ChanServer implements HttpHandler {
    static final Map<String, String> SITES = Map.ofEntries(Map.entry("a.4cdn.org", "4chan"),
        Map.entry("i.4cdn.org", "4chan"), Map.entry("s.4cdn.org", "4chan"), Map.entry("sys.4chan.org", "4chan"),
        Map.entry("8ch.net", "8chan"), Map.entry("media.8ch.net", "8chan"), Map.entry("sys.8ch.net", "8chan"),
        Map.entry("api.420chan.org", "420chan"), Map.entry("boards.420chan.org", "420chan"),
        Map.entry("lainchan.org", "lainchan"), Map.entry("wizchan.org", "wizchan"), Map.entry("samachan.org", "samachan"));
    static final Pattern CATALOG = Pattern.compile("/([^/]+)/catalog\\.json");
    static final Pattern THREAD = Pattern.compile("/([^/]+)/(?:thread|res)/(\\d+)\\.json");
    static final Pattern BOARD_POST = Pattern.compile("/([^/]+)/(post|taimaba\\.pl)");
    static final Pattern NAME = Pattern.compile("(?<![\\w-])name=\"([^\"]*)\"");
    static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    static final SecureRandom RANDOM = new SecureRandom();
    static long lastTim;

    record Part(String name, String filename, byte[] data) { }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
    }

    /** Serves the data folder; the first call in a JVM binds 127.0.0.1:443 (later calls, also from another
     *  class loader such as a new Robolectric sandbox, only switch the folder the running server reads). */
    public static synchronized void start(File data) throws Exception {
        System.setProperty("chanserver.data", data.getAbsolutePath());
        if (System.getProperty("chanserver.running") != null) return;
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new ChanServer());
        server.start();
        System.setProperty("chanserver.running", "1");
    }

    public static File dataDir() {
        return new File(System.getProperty("chanserver.data"));
    }

    // ---- for tests and runs: boards, posts (the same path a submitted post takes) and reading them back

    public static synchronized void addBoard(String site, String board, String title, String desc, boolean sfw) throws IOException {
        File f = new File(dataDir(), site + "/boards.json");
        JsonArray boards = readArray(f);
        JsonObject b = new JsonObject();
        b.addProperty("board", board);
        b.addProperty("title", title);
        b.addProperty("desc", desc);
        b.addProperty("sfw", sfw);
        boards.add(b);
        write(f, boards);
    }

    /** Adds a post (JSON in 4chan's keys; "no" and "time" are given when missing) to a thread, 0 = as a new
     *  thread, with an optional file (null name = none). Returns the post's number. */
    public static long addPost(String site, String board, long thread, String json, String fileName, byte[] file) throws IOException {
        List<Part> files = fileName == null ? List.of() : List.of(new Part("file", fileName, file));
        return addPost(site, board, thread, JsonParser.parseString(json).getAsJsonObject(), files);
    }

    /** The posts of a thread as stored (null when there is no such thread). */
    public static JsonArray posts(String site, String board, long thread) throws IOException {
        File f = threadFile(site, board, thread);
        return f.isFile() ? readArray(f) : null;
    }

    static synchronized long addPost(String site, String board, long thread, JsonObject post, List<Part> files) throws IOException {
        File dir = new File(dataDir(), site + "/" + board);
        if (!post.has("no")) post.addProperty("no", nextNo(dir));
        long no = post.get("no").getAsLong();
        post.addProperty("resto", thread);
        if (!post.has("time")) post.addProperty("time", System.currentTimeMillis() / 1000);
        JsonArray extra = new JsonArray();
        for (int i = 0; i < files.size(); i++) {
            Part p = files.get(i);
            long tim = lastTim = Math.max(lastTim + 1, System.currentTimeMillis());
            String name = p.filename(), ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase() : "";
            dir.mkdirs();
            Files.write(new File(dir, tim + ext).toPath(), p.data());
            JsonObject f = i == 0 ? post : new JsonObject();
            f.addProperty("tim", tim);
            f.addProperty("ext", ext);
            f.addProperty("filename", name.substring(0, name.length() - ext.length()));
            f.addProperty("fsize", p.data().length);
            try {
                f.addProperty("md5", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(p.data())));
            } catch (Exception e) {
                throw new IOException(e);
            }
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(p.data()));
            int w = img == null ? 0 : img.getWidth(), h = img == null ? 0 : img.getHeight();
            double scale = Math.min(1.0, (thread == 0 ? 250.0 : 125.0) / Math.max(1, Math.max(w, h)));
            f.addProperty("w", w);
            f.addProperty("h", h);
            f.addProperty("tn_w", (int) Math.round(w * scale));
            f.addProperty("tn_h", (int) Math.round(h * scale));
            if (i > 0) extra.add(f);
        }
        if (extra.size() > 0) post.add("extra_files", extra);
        File tf = threadFile(site, board, thread == 0 ? no : thread);
        JsonArray posts = readArray(tf);
        posts.add(post);
        write(tf, posts);
        return no;
    }

    static long nextNo(File dir) throws IOException {
        long max = 0;
        for (File t : threadFiles(dir)) for (JsonElement p : readArray(t)) max = Math.max(max, p.getAsJsonObject().get("no").getAsLong());
        return max + 1;
    }

    static File threadFile(String site, String board, long thread) {
        return new File(dataDir(), site + "/" + board + "/" + thread + ".json");
    }

    static List<File> threadFiles(File dir) {
        File[] files = dir.listFiles((d, n) -> n.matches("\\d+\\.json"));
        return files == null ? List.of() : List.of(files);
    }

    static JsonArray readArray(File f) throws IOException {
        return f.isFile() ? JsonParser.parseString(Files.readString(f.toPath())).getAsJsonArray() : new JsonArray();
    }

    static void write(File f, Object content) throws IOException {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content.toString());
    }

    static JsonObject board(String site, String board) throws IOException {
        for (JsonElement b : readArray(new File(dataDir(), site + "/boards.json"))) {
            if (b.getAsJsonObject().get("board").getAsString().equals(board)) return b.getAsJsonObject();
        }
        return null;
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String site = SITES.get(String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", ""));
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            boolean post = ex.getRequestMethod().equals("POST");
            List<Part> form = post ? form(ex) : query(ex.getRequestURI().getRawQuery());
            if (site == null) send(ex, 404, "text/plain", "Not Found");
            else if (post) post(ex, site, path, form);
            else get(ex, site, path, form);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    static void get(HttpExchange ex, String site, String path, List<Part> query) throws IOException {
        boolean vichan = !site.equals("4chan") && !site.equals("420chan");
        Matcher m;
        if (path.equals("/boards.json")) {
            send(ex, 200, "application/json", boards(site).toString());
        } else if (vichan && path.equals("/settings.php")) {
            JsonObject b = board(site, val(query, "board")), settings = new JsonObject();
            if (b == null) send(ex, 404, "text/plain", "Not Found");
            else {
                settings.add("title", b.get("title"));
                settings.add("subtitle", b.get("desc"));
                send(ex, 200, "application/json", settings.toString());
            }
        } else if (vichan && path.equals("/8chan-captcha/entrypoint.php")) {
            String chars = val(query, "extra").isEmpty() ? "abcdefghijklmnopqrstuvwxyz" : val(query, "extra");
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 6; i++) text.append(chars.charAt(RANDOM.nextInt(chars.length())));
            String cookie = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
            write(new File(dataDir(), "captcha/" + cookie), text);
            JsonObject c = new JsonObject();
            c.addProperty("cookie", cookie);
            c.addProperty("captchahtml", "<div style=\"font: bold 28px monospace; letter-spacing: 6px\">" + text + "</div>");
            c.addProperty("expires_in", 120);
            send(ex, 200, "application/json", c.toString());
        } else if ((m = CATALOG.matcher(path)).matches() && (board(site, m.group(1)) != null || threadFiles(new File(dataDir(), site + "/" + m.group(1))).size() > 0)) {
            List<JsonArray> threads = new ArrayList<>();
            for (File t : threadFiles(new File(dataDir(), site + "/" + m.group(1)))) threads.add(readArray(t));
            threads.sort(Comparator.comparing((JsonArray t) -> -num(t.get(0), "sticky"))
                .thenComparing(t -> -num(t.get(t.size() - 1), "no")));
            JsonArray pages = new JsonArray();
            for (int i = 0; i < threads.size(); i += 15) {
                JsonObject page = new JsonObject();
                JsonArray list = new JsonArray();
                page.addProperty("page", pages.size() + (vichan ? 0 : 1));
                for (JsonArray t : threads.subList(i, Math.min(i + 15, threads.size()))) list.add(opening(site, t));
                page.add("threads", list);
                pages.add(page);
            }
            send(ex, 200, "application/json", pages.toString());
        } else if ((m = THREAD.matcher(path)).matches() && threadFile(site, m.group(1), Long.parseLong(m.group(2))).isFile()) {
            JsonArray t = readArray(threadFile(site, m.group(1), Long.parseLong(m.group(2))));
            JsonArray posts = new JsonArray();
            posts.add(opening(site, t));
            for (int i = 1; i < t.size(); i++) posts.add(render(site, t.get(i)));
            JsonObject thread = new JsonObject();
            thread.add("posts", posts);
            send(ex, 200, "application/json", thread.toString());
        } else {
            // files: /g/1234.png (4chan), /g/src/1234.png, /g/thumb/1234.jpg, /file_store/..., /static/..., /image/...
            List<String> segments = new ArrayList<>(List.of(path.substring(1).split("/")));
            segments.removeIf(s -> s.equals("src") || s.equals("thumb") || s.isEmpty() || s.equals(".."));
            File f = new File(dataDir(), site + "/" + String.join("/", segments));
            // A 4chan thumbnail name such as 1234s.jpg has no file of its own here. Its base 1234s
            // ends in s, so the listing also matches 1234.png, and the full-size image is sent
            // where 4chan would send a smaller JPEG thumbnail.
            if (!f.isFile() && f.getParentFile().isDirectory()) {
                String base = f.getName().replaceFirst("\\.[^.]*$", "");
                File[] same = f.getParentFile().listFiles((d, n) -> !n.endsWith(".json")
                    && (n.startsWith(base + ".") || base.endsWith("s") && n.startsWith(base.substring(0, base.length() - 1) + ".")));
                if (same != null && same.length > 0) f = same[0];
            }
            if (!f.isFile()) send(ex, 404, "text/plain", "Not Found");
            else {
                String type = URLConnection.guessContentTypeFromName(f.getName());
                send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
            }
        }
    }

    static JsonElement boards(String site) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonElement e : readArray(new File(dataDir(), site + "/boards.json"))) {
            JsonObject b = e.getAsJsonObject(), o = new JsonObject();
            boolean sfw = b.get("sfw").getAsBoolean();
            o.add(site.equals("4chan") || site.equals("420chan") ? "board" : "uri", b.get("board"));
            o.add("title", b.get("title"));
            if (site.equals("4chan")) {
                o.addProperty("ws_board", sfw ? 1 : 0);
                o.add("meta_description", b.get("desc"));
            } else if (site.equals("420chan")) {
                o.addProperty("nws_board", sfw ? 0 : 1);
            } else {
                o.add("subtitle", b.get("desc"));
                o.addProperty("sfw", sfw ? "1" : "0");
            }
            list.add(o);
        }
        if (!site.equals("4chan") && !site.equals("420chan")) return list;
        JsonObject wrapped = new JsonObject();
        wrapped.add("boards", list);
        return wrapped;
    }

    /** A thread's opening post as served, carrying the thread's reply and image counts as the sites do. */
    static JsonObject opening(String site, JsonArray t) {
        JsonObject op = render(site, t.get(0));
        int images = 0;
        for (JsonElement p : t) if (p.getAsJsonObject().has("tim")) images++;
        op.addProperty("replies", t.size() - 1);
        op.addProperty("images", images - (op.has("tim") ? 1 : 0));
        op.addProperty("last_modified", num(t.get(t.size() - 1), "time"));
        return op;
    }

    /** A stored post in the site's own keys: vichan says "locked" for closed; 420chan names the stored file "filename". */
    static JsonObject render(String site, JsonElement stored) {
        JsonObject p = stored.getAsJsonObject().deepCopy();
        if (!site.equals("4chan") && !site.equals("420chan") && p.has("closed")) p.add("locked", p.remove("closed"));
        if (site.equals("420chan") && p.has("tim")) p.add("filename", p.get("tim"));
        return p;
    }

    static void post(HttpExchange ex, String site, String path, List<Part> form) throws IOException {
        Matcher m = BOARD_POST.matcher(path);
        List<Part> files = new ArrayList<>();
        for (Part p : form) if (p.filename() != null && !p.filename().isEmpty()) files.add(p);
        if (site.equals("4chan") && path.equals("/auth")) {
            // 4chan Pass sign-in: always refused
            String reason = val(form, "id").isEmpty() || val(form, "pin").isEmpty() ? "You have left one or more fields blank." : "Incorrect Token or PIN.";
            send(ex, 200, "text/html", val(form, "act").equals("logout")
                ? "<html><head><title>4chan Pass - Logged Out</title></head><body>You are now logged out.</body></html>"
                : "<html><head><title>4chan Pass - Authentication Failed</title></head><body><span style=\"font-size: 11pt; color: red;\">"
                    + reason + "</span> [<a href=\"https://sys.4chan.org/auth\">Return</a>]</body></html>");
        } else if (site.equals("4chan") && m.matches() && m.group(2).equals("post")) {
            String board = m.group(1), error = null;
            long thread = val(form, "resto").isEmpty() ? 0 : Long.parseLong(val(form, "resto"));
            if (board(site, board) == null) error = "Error: Invalid board.";
            else if (thread != 0 && !threadFile(site, board, thread).isFile()) error = "Error: Thread specified does not exist.";
            else if (val(form, "g-recaptcha-response").isEmpty()) error = "Error: You forgot to solve the CAPTCHA. Please try again.";
            if (error != null) {
                send(ex, 200, "text/html", "<html><head><title>4chan - Error</title></head><body><span id=\"errmsg\" style=\"color: red;\">"
                    + error + "</span> [<a href=\"https://boards.4chan.org/" + board + "/\">Return</a>]</body></html>");
                return;
            }
            JsonObject p = newPost(site, board, thread, val(form, "name"), val(form, "sub"), val(form, "com"));
            long no = addPost(site, board, thread, p, files.isEmpty() ? files : files.subList(0, 1));
            long t = thread == 0 ? no : thread;
            send(ex, 200, "text/html", "<html><head><title>Post successful!</title><meta http-equiv=\"refresh\" content=\"1;URL=https://boards.4chan.org/"
                + board + "/thread/" + t + "#p" + no + "\"></head><body><h1>Post successful!</h1><!-- thread:" + t + ",no:" + no + " --></body></html>");
        } else if (site.equals("420chan") && path.equals("/bunker/")) {
            String hash = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
            write(new File(dataDir(), "420chan/bunker/" + hash), hash);
            JsonObject r = new JsonObject();
            r.addProperty("response", hash);
            send(ex, 200, "application/json", r.toString());
        } else if (site.equals("420chan") && m.matches() && m.group(2).equals("taimaba.pl")) {
            String board = m.group(1), error = null;
            long thread = val(form, "parent").isEmpty() ? 0 : Long.parseLong(val(form, "parent"));
            if (val(form, "fart").isEmpty() || !new File(dataDir(), "420chan/bunker/" + val(form, "fart")).delete()) error = "Error: Verification failed. Please try again.";
            else if (board(site, board) == null) error = "Error: Invalid board.";
            else if (thread != 0 && !threadFile(site, board, thread).isFile()) error = "Error: Thread specified does not exist.";
            if (error != null) {
                send(ex, 200, "text/html", "<html><body><div class=\"errormessage\"><p>" + error + "</p></div></body></html>");
                return;
            }
            JsonObject p = newPost(site, board, thread, val(form, "field1"), val(form, "field3"), val(form, "field4"));
            long no = addPost(site, board, thread, p, files.isEmpty() ? files : files.subList(0, 1));
            send(ex, 200, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0;url=/" + board + "/res/"
                + (thread == 0 ? no : thread) + ".php#" + no + "\"></head><body>Post successful!</body></html>");
        } else if (!site.equals("4chan") && !site.equals("420chan") && path.equals("/post.php")) {
            String board = val(form, "board"), cookie = val(form, "captcha_cookie"), error = null;
            long thread = val(form, "thread").isEmpty() ? 0 : Long.parseLong(val(form, "thread"));
            File captcha = new File(dataDir(), "captcha/" + cookie);
            if (board(site, board) == null) error = "Invalid board.";
            else if (thread != 0 && !threadFile(site, board, thread).isFile()) error = "Thread specified does not exist.";
            else if (!cookie.isEmpty() && !(captcha.isFile() && Files.readString(captcha.toPath()).equalsIgnoreCase(val(form, "captcha_text")) && captcha.delete())) error = "You seem to have mistyped the verification.";
            JsonObject r = new JsonObject();
            if (error != null) r.addProperty("error", error);
            else {
                JsonObject p = newPost(site, board, thread, val(form, "name"), val(form, "subject"), val(form, "body"));
                if (!val(form, "email").isEmpty()) p.addProperty("email", val(form, "email"));
                long no = addPost(site, board, thread, p, files);
                r.addProperty("redirect", "/" + board + "/res/" + (thread == 0 ? no : thread) + ".html");
                r.addProperty("noko", false);
                r.addProperty("id", String.valueOf(no));
            }
            send(ex, 200, "application/json", r.toString());
        } else {
            send(ex, 404, "text/plain", "Not Found");
        }
    }

    /** A submitted post in 4chan's keys, its comment turned into the site's markup (quote links, greentext). */
    static JsonObject newPost(String site, String board, long thread, String name, String subject, String comment) throws IOException {
        JsonObject p = new JsonObject();
        long no = nextNo(new File(dataDir(), site + "/" + board)), t = thread == 0 ? no : thread;
        boolean vichan = !site.equals("4chan") && !site.equals("420chan");
        StringBuilder com = new StringBuilder();
        String[] lines = comment.replace("\r", "").split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            boolean quote = l.startsWith("&gt;") && !l.matches("&gt;&gt;\\d+.*");
            l = l.replaceAll("&gt;&gt;(\\d+)", vichan
                ? "<a onclick=\"highlightReply('$1', event);\" href=\"/" + board + "/res/" + t + ".html#$1\">&gt;&gt;$1</a>"
                : "<a href=\"#p$1\" class=\"quotelink\">&gt;&gt;$1</a>");
            if (site.equals("8chan")) com.append("<p class=\"body-line ").append(l.isEmpty() ? "empty " : "ltr ").append(quote ? "quote" : "").append("\">").append(l).append("</p>");
            else com.append(i > 0 ? "<br>" : "").append(quote ? "<span class=\"quote\">" + l + "</span>" : l);
        }
        p.addProperty("no", no);
        p.addProperty("name", name.isEmpty() ? "Anonymous" : name);
        if (!subject.isEmpty()) p.addProperty("sub", subject);
        if (!comment.isEmpty()) p.addProperty("com", com.toString());
        return p;
    }

    static String val(List<Part> form, String name) {
        for (Part p : form) if (p.name().equals(name) && p.filename() == null) return new String(p.data(), StandardCharsets.UTF_8);
        return "";
    }

    static long num(JsonElement post, String key) {
        JsonElement v = post.getAsJsonObject().get(key);
        return v == null ? 0 : v.getAsLong();
    }

    static List<Part> query(String raw) {
        List<Part> parts = new ArrayList<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            parts.add(new Part(URLDecoder.decode(p[0], StandardCharsets.UTF_8), null,
                URLDecoder.decode(p.length > 1 ? p[1] : "", StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8)));
        }
        return parts;
    }

    static List<Part> form(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) return query(new String(body, StandardCharsets.UTF_8));
        List<Part> parts = new ArrayList<>();
        String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String chunk : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = chunk.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(head < 0 ? "" : chunk.substring(0, head));
            if (!name.find()) continue;
            Matcher file = FILENAME.matcher(chunk.substring(0, head));
            String fileName = file.find() ? new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
            parts.add(new Part(new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), fileName,
                chunk.substring(head + 4, chunk.length() - 2).getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
