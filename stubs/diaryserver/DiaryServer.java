/*
 * Replacement for the diary app's PHP server (flower/1.0.6/*.php and webservice/fileupload.php),
 * which can't be had here: a small JDK-only HTTP server that keeps users, diaries, who received
 * which, reports, feedback and uploads in memory, and answers the app's calls in JSON.
 * It starts with the diaries in diaries.txt beside it: the admin's, which every user gets, and a
 * few of other users, so that a first user has someone to trade with.
 * The app keeps its own https URLs; the JVM's proxy setting (https.proxyHost=127.0.0.1,
 * https.proxyPort=port()) sends them here: each CONNECT is tunnelled to this server's TLS port, whose
 * certificate, made with the JDK's keytool when first needed, names the app's hosts. A client trusts
 * it through tls(). Each call is logged on stdout with its fields.
 */
package diaryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryServer {
    public static final Path DIARIES = Paths.get("stubs", "diaryserver", "diaries.txt");
    static final String HOSTS = "dns:diary-backend.example,dns:diary-api.example,dns:app-server.example,dns:upload-host.example";
    private static SSLContext tls;

    static class Diary {
        final int id;
        final String owner, content, creationTime;

        Diary(int id, String owner, String content, String creationTime) {
            this.id = id;
            this.owner = owner;
            this.content = content;
            this.creationTime = creationTime;
        }
    }

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final int latestVersionCode;
    private final Path uploadDir;
    private final Random random = new Random();
    private final Map<String, String> users = new HashMap<>();
    private final List<Diary> diaries = new ArrayList<>();
    private final Map<String, List<Diary>> received = new HashMap<>();
    private final Map<String, List<String>> removed = new HashMap<>();
    public final List<String> reports = new ArrayList<>();
    public final List<String> feedback = new ArrayList<>();

    public DiaryServer(int port, int latestVersionCode, Path uploadDir) throws Exception {
        this.latestVersionCode = latestVersionCode;
        this.uploadDir = Files.createDirectories(uploadDir);
        for (String line : Files.readAllLines(DIARIES, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", 3);
            if (!line.startsWith("#") && fields.length == 3) {
                store(fields[0], fields[2], fields[1]);
            }
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 0, server.getAddress().getAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                }
            } catch (IOException closed) {
            }
        });
    }

    // a key and certificate for the app's hosts, trusted by a client that uses this context
    public static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            Path store = Files.createTempDirectory("diaryserver").resolve("tls.p12");
            char[] pass = "diaryserver".toCharArray();
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", store.toString(), "-storepass", String.valueOf(pass), "-alias", "server",
                    "-keyalg", "RSA", "-dname", "CN=diary server replacement", "-ext", "SAN=" + HOSTS)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, pass);
            }
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(keys, pass);
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        }
        return tls;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    // answers a CONNECT and then carries the bytes both ways between the client and the TLS port
    private void tunnel(Socket client) {
        try (Socket c = client; Socket s = new Socket(server.getAddress().getAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            for (int b, ends = 0; ends < 4 && (b = in.read()) != -1; ) {
                ends = (b == '\r' || b == '\n') ? ends + 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> copy(in, s));
            copy(s.getInputStream(), c);
        } catch (IOException closed) {
        }
    }

    private static void copy(InputStream from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) != -1; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException closed) {
        }
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
        }
        server.stop(0);
    }

    public Path uploadDir() {
        return uploadDir;
    }

    private Diary store(String owner, String content, String creationTime) {
        Diary d = new Diary(diaries.size() + 1, owner, content, creationTime);
        diaries.add(d);
        return d;
    }

    private List<Diary> receivedBy(String user) {
        return received.computeIfAbsent(user, k -> new ArrayList<>());
    }

    // contents this user removed from the received list: the admin's among them are no longer sent to them
    private List<String> removedBy(String user) {
        return removed.computeIfAbsent(user, k -> new ArrayList<>());
    }

    private static JSONObject answer(int success, String message) throws JSONException {
        return new JSONObject().put("success", success).put("message", message);
    }

    private static JSONObject posts(List<Diary> list) throws JSONException {
        JSONArray posts = new JSONArray();
        for (Diary d : list) {
            posts.put(new JSONObject().put("content", d.content).put("creationTime", d.creationTime));
        }
        return answer(1, "ok").put("posts", posts);
    }

    private List<Diary> ownedBy(String owner) {
        List<Diary> list = new ArrayList<>();
        for (Diary d : diaries) {
            if (d.owner.equals(owner)) {
                list.add(d);
            }
        }
        return list;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> f = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0], f, files);
        } else {
            parseForm(ex.getRequestURI().getRawQuery(), f);
            parseForm(new String(body, StandardCharsets.UTF_8), f);
        }
        System.out.println("[diary server] " + ex.getRequestMethod() + " " + path + " " + f
                + (files.isEmpty() ? "" : " files " + files.keySet()));
        JSONObject json;
        try {
            json = call(path.substring(path.lastIndexOf('/') + 1), f, files);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = (json == null ? "{\"success\":0,\"message\":\"no such call\"}" : json.toString())
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(json == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject call(String name, Map<String, String> f, Map<String, byte[]> files) throws IOException, JSONException {
        String user = f.getOrDefault("username", "");
        switch (name) {
            case "register.php":
                if (user.isEmpty() || f.getOrDefault("password", "").isEmpty()) {
                    return answer(0, "用户名和密码不能为空");
                }
                if (users.containsKey(user)) {
                    return answer(0, "该用户名已被注册");
                }
                users.put(user, f.get("password"));
                return answer(1, "注册成功");
            case "login.php":
                if (!users.containsKey(user)) {
                    return answer(0, "用户不存在");
                }
                return users.get(user).equals(f.get("password")) ? answer(1, "登录成功") : answer(0, "密码不正确");
            case "changePassword.php":
                if (!users.containsKey(user) || f.getOrDefault("password", "").isEmpty()) {
                    return answer(0, "无法更改密码");
                }
                users.put(user, f.get("password"));
                return answer(1, "密码已更改");
            case "myDiary.php":
                return posts(ownedBy(f.getOrDefault("ownerName", "")));
            case "otherDiary.php":
                return posts(receivedBy(f.getOrDefault("userName", "")));
            case "getAdminDiary.php": {
                List<Diary> admin = ownedBy("admin");
                admin.removeIf(d -> removedBy(f.getOrDefault("viewerName", "")).contains(d.content));
                return posts(admin);
            }
            case "addRandomDiary.php": {
                String owner = f.getOrDefault("ownerName", "");
                List<Diary> candidates = new ArrayList<>();
                for (Diary d : diaries) {
                    if (!d.owner.equals(owner) && !d.owner.equals("admin") && !receivedBy(owner).contains(d)) {
                        candidates.add(d);
                    }
                }
                if (candidates.isEmpty()) {
                    return answer(0, "暂时没有可以交换的日记").put("error", "no diary left for " + owner);
                }
                Diary d = candidates.get(random.nextInt(candidates.size()));
                receivedBy(owner).add(d);
                return answer(1, "交换成功").put("content", d.content);
            }
            case "postDiary.php":
                if (f.getOrDefault("content", "").isEmpty()) {
                    return answer(0, "无法发送空日记");
                }
                store(f.getOrDefault("ownerName", ""), f.get("content"), f.getOrDefault("creationTime", ""));
                return answer(1, "日记已发送");
            case "getSpecificDiary.php":
                for (Diary d : diaries) {
                    if (String.valueOf(d.id).equals(f.get("diaryID"))) {
                        List<Diary> one = new ArrayList<>();
                        one.add(d);
                        return posts(one);
                    }
                }
                return answer(0, "日记不存在");
            case "removeMyDiary.php":
                diaries.removeIf(d -> d.owner.equals(user) && d.creationTime.equals(f.get("creationTime"))
                        && d.content.equals(f.get("content")));
                return answer(1, "日记已删除");
            case "removeAndReportOtherDiary.php":
                reports.add(user + ": " + f.get("content"));
                // fall through: the reported diary is removed too
            case "removeOtherDiary.php":
                receivedBy(user).removeIf(d -> d.content.equals(f.get("content")));
                removedBy(user).add(f.get("content"));
                return answer(1, "日记已删除");
            case "getVersionCode.php":
                return answer(1, "ok").put("posts", new JSONArray().put(new JSONObject().put("code", latestVersionCode)));
            case "postFeedback.php":
                if (f.getOrDefault("content", "").isEmpty()) {
                    return answer(0, "无法发送空反馈");
                }
                feedback.add(user + ": " + f.get("content"));
                return answer(1, "感谢你的反馈");
            case "fileupload.php": {
                JSONObject json = new JSONObject();
                byte[] image = files.get("image");
                boolean stored = image != null && image.length > 0 && !f.getOrDefault("imagename", "").isEmpty();
                if (stored) {
                    Files.write(uploadDir.resolve(f.get("imagename").replaceAll("[^\\w.-]", "_") + ".jpg"), image);
                }
                json.put("file_success", stored ? 1 : 0).put("file_message", stored ? "图片已上传。" : "没有收到图片。");
                json.put("db_success", stored ? 1 : 0).put("db_message", stored ? "已记录为 " + user + " 的图片。" : "没有记录。");
                return json;
            }
            default:
                return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> f) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    // multipart/form-data: file parts go to files, the others to f; bytes kept as they are through ISO-8859-1
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> f, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary.replace("\"", ""))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String name = attribute(headers, "name");
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (name == null) {
                continue;
            }
            if (attribute(headers, "filename") != null) {
                files.put(name, bytes);
            } else {
                f.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0) {
            return null;
        }
        int start = i + key.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }
}
