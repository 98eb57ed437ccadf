// Stand-in for the app's web server (its PHP paths), for running and testing the app here.
// JDK only: an HTTPS server on 127.0.0.1 that answers every path the app calls, whatever the
// hostname, from state kept in memory and seeded from the text files in seed/.
// Run on its own: java stubs/server/stub/AppServer.java [seed dir] [key store] [port]
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {
    public static final int PAGE_SIZE = 10;
    public static final String FILES = "https://app-server.example/files/";

    /** The server this process runs, if any. */
    public static volatile AppServer running;

    public static class Member {
        public String id, group, name, phone, company, duty, photo, token;
    }

    public static class Post {
        public String idx, board, title, memberid, content, date, document;
        public List<String> photos = new ArrayList<>();
    }

    public static class Comment {
        public String idx, post, parent, memberid, text, date;
    }

    public final List<Member> members = new ArrayList<>();
    public final List<String[]> ads = new ArrayList<>();
    public final List<Post> posts = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<String[]> schedules = new ArrayList<>();
    public final List<String> chat = new ArrayList<>();
    public String slogan;
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Path pages;
    /** Photos uploaded for the next new post, and for posts being modified, by post idx. */
    final List<String> pendingPhotos = new ArrayList<>();
    final Map<String, List<String>> modifyPhotos = new HashMap<>();
    int nextId = 1000;

    public AppServer(Path seed) throws IOException {
        pages = seed.resolve("pages");
        for (String[] f : rows(seed.resolve("members.txt"))) {
            Member m = new Member();
            m.id = f[0]; m.group = f[1]; m.name = f[2]; m.phone = f[3]; m.company = f[4]; m.duty = f[5]; m.photo = f[6];
            members.add(m);
        }
        ads.addAll(rows(seed.resolve("ads.txt")));
        for (String[] f : rows(seed.resolve("posts.txt"))) {
            Post p = new Post();
            p.idx = f[0]; p.board = f[1]; p.title = f[2]; p.memberid = f[3]; p.content = f[4]; p.date = f[5];
            if (!f[6].equals("-")) p.photos.addAll(Arrays.asList(f[6].split(",")));
            p.document = f[7].equals("-") ? null : f[7];
            posts.add(p);
        }
        for (String[] f : rows(seed.resolve("comments.txt"))) {
            Comment c = new Comment();
            c.idx = f[0]; c.post = f[1]; c.parent = f[2]; c.memberid = f[3]; c.text = f[4]; c.date = f[5];
            comments.add(c);
        }
        schedules.addAll(rows(seed.resolve("schedules.txt")));
        slogan = Files.readString(seed.resolve("slogan.txt")).trim();
        try (var list = Files.list(seed.resolve("files"))) {
            for (Path p : (Iterable<Path>) list::iterator)
                files.put(p.getFileName().toString(), Files.readAllBytes(p));
        }
    }

    private static List<String[]> rows(Path file) throws IOException {
        return Files.readAllLines(file).stream().filter(l -> !l.isBlank() && !l.startsWith("#"))
                .map(l -> l.split("\t", -1)).collect(Collectors.toList());
    }

    /** Starts serving HTTPS on 127.0.0.1:port with the key pair in the PKCS12 store. */
    public void start(String keyStore, String password, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        running = this;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            q.putAll(params(new String(body, StandardCharsets.UTF_8)));
        String path = ex.getRequestURI().getPath();
        String contentType = "text/plain; charset=utf-8";
        byte[] out;
        synchronized (this) {
            if (path.startsWith("/files/")) {
                out = files.get(path.substring(7));
                contentType = "application/octet-stream";
            } else if (path.startsWith("/jci_intro/")) {
                Path page = pages.resolve(path.substring(1)).normalize();
                out = page.startsWith(pages) && Files.isRegularFile(page) ? Files.readAllBytes(page) : null;
                contentType = "text/html; charset=utf-8";
            } else {
                String text = answer(path, q, body, type);
                out = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
                if (path.startsWith("/chat/") || path.endsWith("board_view.php"))
                    contentType = "text/html; charset=utf-8";
            }
        }
        int status = 200;
        if (out == null) {
            status = 404;
            out = "failed".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    String answer(String path, Map<String, String> q, byte[] body, String type) {
        String mdiv = q.getOrDefault("mdiv", "");
        switch (path) {
            case "/members/members.php":
                return mdiv.equals("membercheck") ? memberCheck(q.get("phsecure")) : mdiv.equals("c2dmId") ? storeToken(q) : null;
            case "/members/members_list.php":
                return memberList(q);
            case "/advertise/advertise_list.php":
                return q.containsKey("page") ? page(newestFirst(ads.stream()), q, a -> join(a[0], FILES + a[1], a[2], a[3], a[4], a[5]))
                        : ads.stream().limit(5).map(a -> join(a[0], FILES + a[1], a[2], a[3], a[4])).collect(Collectors.joining("\n"));
            case "/slogan/slogan.php":
                return slogan;
            case "/board/board_list.php":
                return q.containsKey("idx") ? commentList(q) : postList(q);
            case "/board/board_view.php":
                return postPage(post(q.get("idx")), member(q.get("memberid")));
            case "/board/board.php":
                return board(mdiv, q);
            case "/board/board_comment.php":
                return comment(mdiv, q);
            case "/board/board_upload.php":
                return upload(q, body, type);
            case "/schedule/schedule_list.php":
                return scheduleList(q);
            case "/schedule/schedule.php":
                return schedules.stream().filter(s -> s[0].equals(q.get("idx"))).findFirst()
                        .map(s -> join(s[2], s[4]) + "<split>").orElse("failed");
            case "/chat/":
                return chat(q);
            default:
                return null;
        }
    }

    static String join(String... fields) {
        return String.join("\t", fields);
    }

    /** The app's protocol encoding of a phone number: each character's code plus 10, in decimal. */
    static String encodePhone(String phone) {
        StringBuilder sb = new StringBuilder();
        for (char c : phone.toCharArray()) sb.append(c + 10);
        return sb.toString();
    }

    Member member(String id) {
        return members.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null);
    }

    Post post(String idx) {
        return posts.stream().filter(p -> p.idx.equals(idx)).findFirst().orElse(null);
    }

    String memberCheck(String phsecure) {
        for (Member m : members)
            if (encodePhone(m.phone).equals(phsecure)) return join("success", m.id, m.name) + "<split>";
        return "failed";
    }

    String storeToken(Map<String, String> q) {
        Member m = member(q.get("memberid"));
        if (m == null) return "failed";
        m.token = q.get("regId");
        return "success";
    }

    /** Rows of one page of the list, each ending with the row mark. */
    static <T> String page(List<T> list, Map<String, String> q, Function<T, String> row) {
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        return list.stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).map(t -> row.apply(t) + "<split>")
                .collect(Collectors.joining());
    }

    static <T> List<T> newestFirst(Stream<T> items) {
        List<T> list = items.collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    String memberList(Map<String, String> q) {
        String search = q.getOrDefault("search", "");
        List<Member> list = members.stream().filter(m -> m.group.equals(q.get("member_div")) && m.name.contains(search))
                .collect(Collectors.toList());
        return page(list, q, m -> join(m.id, FILES + m.photo, m.name, m.phone, m.company, m.duty));
    }

    String postList(Map<String, String> q) {
        List<Post> list = newestFirst(posts.stream().filter(p -> p.board.equals(q.get("board_div"))));
        return page(list, q, p -> {
            Member m = member(p.memberid);
            return join(p.idx, p.photos.isEmpty() ? "" : FILES + p.photos.get(0), p.title, m == null ? "" : m.name, p.content, p.date);
        });
    }

    /** A post's comments in thread order: each comment followed by its replies. */
    String commentList(Map<String, String> q) {
        List<Comment> ordered = new ArrayList<>();
        for (Comment c : comments)
            if (c.post.equals(q.get("idx")) && c.parent.equals("0")) {
                ordered.add(c);
                for (Comment r : comments)
                    if (r.parent.equals(c.idx)) ordered.add(r);
            }
        return page(ordered, q, c -> {
            Member m = member(c.memberid);
            return join(c.idx, m == null ? "" : m.name, c.text, c.date, m == null ? "" : m.phone, c.memberid,
                    c.parent.equals("0") ? "0" : "1");
        });
    }

    static String call(String msg, String cmd) {
        return "<a href=\"javascript:WebViewCall.setMessage('" + msg + "','" + cmd + "')\">" + msg + "</a>\n";
    }

    String postPage(Post p, Member viewer) {
        if (p == null) return null;
        Member writer = member(p.memberid);
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>\n");
        html.append("<h3>").append(p.title).append("</h3>\n<p>").append(p.content).append("</p>\n");
        for (String photo : p.photos) html.append("<img src=\"").append(FILES).append(photo).append("\"/>\n");
        if (p.document != null) html.append("<a href=\"").append(FILES).append(p.document).append("\">").append(p.document).append("</a>\n");
        if (writer != null) html.append(call("sms", writer.phone)).append(call("call", writer.phone));
        html.append(call("share", FILES.replace("files/", "") + "board/board_view.php?idx=" + p.idx));
        if (viewer == null) html.append(call("login", ""));
        else if (viewer.id.equals(p.memberid)) html.append(call("modify", p.idx)).append(call("delete", p.idx));
        return html.append("</body></html>\n").toString();
    }

    String board(String mdiv, Map<String, String> q) {
        Post p = post(q.get("idx"));
        switch (mdiv) {
            case "getinfo":
                if (p == null) return "failed";
                List<String> fields = new ArrayList<>(List.of(p.title, p.content));
                // A photo the post lacks is an empty field.
                for (int i = 0; i < 3; i++) fields.add(i < p.photos.size() ? FILES + p.photos.get(i) : "");
                return String.join("\t", fields);
            case "update":
                if (p == null || !p.memberid.equals(q.get("memberid")) || !"1".equals(q.get("idelete"))) return "failed";
                posts.remove(p);
                comments.removeIf(c -> c.post.equals(p.idx));
                return "success";
            case "modify":
                if (p == null || !p.memberid.equals(q.get("memberid"))) return "failed";
                p.title = q.get("title");
                p.content = q.get("content");
                p.photos = takePhotos(modifyPhotos.getOrDefault(p.idx, new ArrayList<>()), q);
                modifyPhotos.remove(p.idx);
                return "success";
            case "":
                if (member(q.get("memberid")) == null || q.get("title") == null) return "failed";
                Post n = new Post();
                n.idx = String.valueOf(nextId++);
                n.board = q.get("board_div");
                n.title = q.get("title");
                n.content = q.get("content");
                n.memberid = q.get("memberid");
                n.date = LocalDate.now().toString();
                n.photos = takePhotos(pendingPhotos, q);
                posts.add(n);
                return "success";
            default:
                return null;
        }
    }

    /** The photocnt most recent uploads of the list, which is emptied. */
    static List<String> takePhotos(List<String> uploads, Map<String, String> q) {
        int count = Math.min(Integer.parseInt(q.getOrDefault("photocnt", "0")), uploads.size());
        List<String> taken = new ArrayList<>(uploads.subList(uploads.size() - count, uploads.size()));
        uploads.clear();
        return taken;
    }

    String comment(String mdiv, Map<String, String> q) {
        Member m = member(q.get("memberid"));
        Comment target = comments.stream().filter(c -> c.idx.equals(q.get("idx"))).findFirst().orElse(null);
        if (m == null || post(q.get("b_idx")) == null) return "failed";
        if (mdiv.equals("update") || mdiv.equals("delete")) {
            if (target == null || !target.memberid.equals(m.id)) return "failed";
            if (mdiv.equals("update")) target.text = q.get("comment");
            else comments.removeIf(c -> c == target || c.parent.equals(target.idx));
            return "success";
        }
        String text = q.get("comment");
        if (text == null || text.isEmpty() || (q.containsKey("idx") && target == null)) return "failed";
        Comment c = new Comment();
        c.idx = String.valueOf(nextId++);
        c.post = q.get("b_idx");
        c.parent = target == null ? "0" : target.parent.equals("0") ? target.idx : target.parent;
        c.memberid = m.id;
        c.text = text;
        c.date = LocalDate.now().toString();
        comments.add(c);
        return "success";
    }

    String upload(Map<String, String> q, byte[] body, String type) {
        if (type == null || !type.contains("boundary=")) return "failed";
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary));
        int end = text.lastIndexOf("\r\n" + boundary);
        if (start < 0 || end < start) return "failed";
        String name = "upload" + (nextId++) + ".jpg";
        files.put(name, Arrays.copyOfRange(body, start + 4, end));
        if ("modify".equals(q.get("mdiv")))
            modifyPhotos.computeIfAbsent(q.get("idx"), k -> new ArrayList<>()).add(name);
        else
            pendingPhotos.add(name);
        return "success";
    }

    String scheduleList(Map<String, String> q) {
        String year = q.get("schedule_year");
        String prefix = "0".equals(q.get("schedule_div")) ? year + "-" + q.get("schedule_month") : year;
        List<String[]> list = newestFirst(schedules.stream().filter(s -> s[1].startsWith(prefix)));
        return page(list, q, s -> join(s[0], "-", s[2], s[3], s[4], s[1]));
    }

    String chat(Map<String, String> q) {
        Member m = member(q.get("memberid"));
        String message = q.get("message");
        if (m != null && message != null && !message.isEmpty()) chat.add(m.name + ": " + message);
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>\n<ul>\n");
        for (String line : chat) html.append("<li>").append(line).append("</li>\n");
        html.append("</ul>\n");
        if (m == null) html.append(call("login", ""));
        else html.append("<form method=\"post\"><input type=\"hidden\" name=\"memberid\" value=\"").append(m.id)
                .append("\"/><input name=\"message\"/><input type=\"submit\"/></form>\n");
        return html.append("</body></html>\n").toString();
    }

    public static void main(String[] args) throws Exception {
        String seed = args.length > 0 ? args[0] : "stubs/server/seed";
        String keyStore = args.length > 1 ? args[1] : "target/tls/server.p12";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        new AppServer(Paths.get(seed)).start(keyStore, "changeit", port);
        System.out.println("app server stand-in on 127.0.0.1:" + port);
    }
}
