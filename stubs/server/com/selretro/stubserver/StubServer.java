package com.selretro.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the remote servers the app talks to, which cannot be reached from the test
 * machines: the gWhiz catalog server (www.flashcards.example), the premium pack server
 * (downloads.example), StudyStack (www.studystack.com) and the Quizlet API (api.quizlet.com).
 * The JVM reaches it under those names through -Djdk.net.hosts.file=stubs/hosts; https uses the
 * key in stubs/stub.jks, which the test JVM also trusts (-Djavax.net.ssl.trustStore).
 * <p>
 * Every answer is computed from the request (search words, creator, paging, ids) over the data
 * files in stubs/web (system property {@code stub.web.dir} overrides the folder):
 * catalog/ID.json, premium/* (served as is), studystack/USER/ID.json, quizlet/ID.json.
 */
public final class StubServer {
    private static final int QUIZLET_PAGE_SIZE = 3;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static boolean started;
    private static File web;

    private StubServer() {
    }

    private record Reply(int status, String type, byte[] body) {
        static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json; charset=utf-8",
                    GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts the server once per JVM (http on 127.0.0.1:80, https on 127.0.0.1:443). */
    public static synchronized void start() {
        if (started) {
            return;
        }
        web = new File(System.getProperty("stub.web.dir", "stubs/web")).getAbsoluteFile();
        if (!web.isDirectory()) {
            throw new IllegalStateException("stub web data folder not found: " + web);
        }
        File jks = new File(System.getProperty("stub.keystore",
                new File(web.getParentFile(), "stub.jks").getPath()));
        // Created from a daemon thread: the servers' threads inherit it and never keep the JVM alive.
        Throwable[] failure = new Throwable[1];
        Thread starter = new Thread(() -> {
            try {
                startServers(jks);
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw new IllegalStateException("stub server could not start on 127.0.0.1:80/443"
                    + " (port taken, e.g. by an earlier test JVM still running?)", failure[0]);
        }
        started = true;
    }

    private static void startServers(File jks) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(jks)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (IOException e) {
            http.stop(0);
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        var pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", StubServer::handle);
            s.setExecutor(pool);
            s.start();
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply r;
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        try {
            r = route(host.toLowerCase(Locale.ROOT) + path, query(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            e.printStackTrace();
            r = Reply.text(500, e.toString());
        }
        if (r.status() >= 400) {
            System.err.println("StubServer: " + r.status() + " for " + host + ex.getRequestURI());
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    private static Reply route(String where, Map<String, String> q) throws IOException {
        if (where.startsWith("downloads.example/iap/premium/")) {
            return staticFile("premium", where.substring("downloads.example/iap/premium/".length()));
        }
        switch (where) {
            case "www.flashcards.example/Catalog/GetCatalog.php":
                return catalogList(q);
            case "www.flashcards.example/Catalog/GetDataSet.php":
                return catalogDeck(q.get("key"));
            case "www.studystack.com/servlet/userStackListJson":
                return studyStackList(q.get("userName"));
            case "www.studystack.com/servlet/json":
                return studyStack(q.get("studyStackId"));
            case "api.quizlet.com/2.0/search/sets":
                return quizletSearch(q);
            case "api.quizlet.com/2.0/sets":
                return quizletSets(q.get("set_ids"));
            default:
                return Reply.text(404, "Not found");
        }
    }

    // ---- gWhiz catalog ----

    /** Lines "id \037 date \037 name \037 rating" joined by \036, entries start..stop (1-based). */
    private static Reply catalogList(Map<String, String> q) throws IOException {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : load(new File(web, "catalog")).entrySet()) {
            JsonObject d = e.getValue();
            if (containsAllWords(d.get("name").getAsString(), q.get("search"))) {
                lines.add(e.getKey() + "\037" + d.get("date").getAsString() + "\037"
                        + d.get("name").getAsString() + "\037" + d.get("rating").getAsString());
            }
        }
        int start = Math.max(1, intParam(q, "start", 1));
        int stop = Math.min(lines.size(), intParam(q, "stop", start + 9));
        return Reply.text(200, start > stop ? "" : String.join("\036", lines.subList(start - 1, stop)));
    }

    /** The deck as the catalog stream: entries of (short length, byte type, UTF-8 text), then 0. */
    private static Reply catalogDeck(String id) throws IOException {
        JsonObject d = load(new File(web, "catalog")).get(id);
        if (d == null) {
            return Reply.text(404, "No such data set: " + id);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] meta = {"name", "tags", "description"};
        for (int type = 0; type < meta.length; type++) {
            entry(out, type, d.get(meta[type]));
        }
        entry(out, 13, d.get("author"));
        for (JsonElement card : d.getAsJsonArray("cards")) {
            entry(out, 4, card.getAsJsonArray().get(0));
            entry(out, 5, card.getAsJsonArray().get(1));
        }
        out.writeShort(0);
        return new Reply(200, "application/octet-stream", bytes.toByteArray());
    }

    private static void entry(DataOutputStream out, int type, JsonElement value) throws IOException {
        if (value == null || value.getAsString().isEmpty()) {
            return; // a zero length would end the stream
        }
        byte[] b = value.getAsString().getBytes(StandardCharsets.UTF_8);
        out.writeShort(b.length);
        out.writeByte(type);
        out.write(b);
    }

    // ---- premium pack server ----

    private static Reply staticFile(String folder, String rel) throws IOException {
        File f = new File(new File(web, folder), rel);
        if (rel.contains("..") || !f.isFile()) {
            return Reply.text(404, "Not found");
        }
        String type = rel.endsWith(".txt") ? "text/plain" : rel.endsWith(".png") ? "image/png"
                : rel.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(f.toPath()));
    }

    // ---- StudyStack ----

    private static Reply studyStackList(String user) throws IOException {
        JsonArray list = new JsonArray();
        if (user != null && !user.isEmpty() && !user.contains("..") && !user.contains("/")) {
            for (Map.Entry<String, JsonObject> e : load(new File(web, "studystack/" + user)).entrySet()) {
                JsonObject s = e.getValue();
                JsonObject row = new JsonObject();
                row.addProperty("id", Integer.parseInt(e.getKey()));
                row.add("stackName", s.get("name"));
                row.add("description", s.get("description"));
                row.addProperty("numCards", s.getAsJsonArray("data").size());
                row.add("lastModifiedDate", s.get("lastModifiedDate"));
                list.add(row);
            }
        }
        return Reply.json(200, list);
    }

    private static Reply studyStack(String id) throws IOException {
        File[] users = new File(web, "studystack").listFiles(File::isDirectory);
        for (File user : users == null ? new File[0] : users) {
            JsonObject s = load(user).get(id);
            if (s != null) {
                return Reply.json(200, s);
            }
        }
        return Reply.text(404, "No such stack: " + id);
    }

    // ---- Quizlet ----

    private static Reply quizletSearch(Map<String, String> q) throws IOException {
        // This stub never looks for a client_id or access token, and it pages by a fixed three
        // sets whatever per_page says. The Quizlet 2.0 API refused requests that lacked a
        // client_id or token, and it read per_page.
        String phrase = q.getOrDefault("q", "");
        String creator = q.getOrDefault("creator", "");
        if (phrase.isBlank() && creator.isEmpty()) {
            return quizletError(400, "invalid_request", "Missing search",
                    "Please enter a search phrase (parameter q) or a creator.");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : load(new File(web, "quizlet")).values()) {
            if (containsAllWords(s.get("title").getAsString(), phrase)
                    && (creator.isEmpty() || creator.equalsIgnoreCase(s.get("creator").getAsString()))) {
                found.add(s);
            }
        }
        int page = Math.max(1, intParam(q, "page", 1));
        JsonArray sets = new JsonArray();
        int end = Math.min(found.size(), page * QUIZLET_PAGE_SIZE);
        for (int i = (page - 1) * QUIZLET_PAGE_SIZE; i < end; i++) {
            JsonObject s = found.get(i);
            JsonObject row = new JsonObject();
            for (String key : new String[] {"id", "title", "description", "modified_date"}) {
                row.add(key, s.get(key));
            }
            row.add("created_by", s.get("creator"));
            row.addProperty("term_count", s.getAsJsonArray("terms").size());
            sets.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total_results", found.size());
        answer.addProperty("total_pages", (found.size() + QUIZLET_PAGE_SIZE - 1) / QUIZLET_PAGE_SIZE);
        answer.addProperty("page", page);
        answer.add("sets", sets);
        return Reply.json(200, answer);
    }

    private static Reply quizletSets(String ids) throws IOException {
        Map<String, JsonObject> all = load(new File(web, "quizlet"));
        JsonArray sets = new JsonArray();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            JsonObject s = all.get(id.trim());
            if (s != null) {
                JsonObject set = s.deepCopy();
                set.add("created_by", set.remove("creator"));
                set.addProperty("term_count", s.getAsJsonArray("terms").size());
                sets.add(set);
            }
        }
        return sets.isEmpty() ? quizletError(404, "item_not_found", "Not Found", "No set with id " + ids)
                : Reply.json(200, sets);
    }

    private static Reply quizletError(int status, String error, String title, String description) {
        JsonObject e = new JsonObject();
        e.addProperty("http_code", status);
        e.addProperty("error", error);
        e.addProperty("error_title", title);
        e.addProperty("error_description", description);
        return Reply.json(status, e);
    }

    // ---- helpers ----

    /** The JSON files of a folder, by file name without ".json", in name order; empty if none. */
    private static TreeMap<String, JsonObject> load(File dir) throws IOException {
        TreeMap<String, JsonObject> map = new TreeMap<>();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            String id = f.getName().substring(0, f.getName().length() - ".json".length());
            map.put(id, JsonParser.parseString(text).getAsJsonObject());
        }
        return map;
    }

    /** True when text contains every whitespace-separated word of words (case-insensitive). */
    private static boolean containsAllWords(String text, String words) {
        String t = text.toLowerCase(Locale.ROOT);
        for (String w : words == null ? new String[0] : words.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!t.contains(w)) {
                return false;
            }
        }
        return true;
    }

    private static int intParam(Map<String, String> q, String name, int dflt) {
        try {
            return Integer.parseInt(q.get(name).trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }
}
