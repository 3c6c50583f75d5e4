/*
 * Stand-in for the lessons API server (the real one can't be had): a small local HTTP server on
 * 127.0.0.1:8765 that reads stubs/server/data.json (relative to the project root, re-read when it
 * changes) and computes every answer from it, in the URL shapes ApiConfig builds from the api__*
 * strings and the JSON shapes the app's handlers and parsers read. Lists of subjects, schedules
 * and top and new lessons carry ETag and Last-Modified and answer 304 to a matching conditional
 * request. Tests and the start run it in-process (ensureStarted); alone: run main.
 */
package com.ixbetro.interneturok.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public final class ApiServer {
    public static final int PORT = 8765;
    private static final String BASE = "http://127.0.0.1:" + PORT;
    private static final File DATA_FILE = new File("stubs/server/data.json");
    /** The running server is kept in the system properties: each Robolectric sandbox loads this class anew. */
    private static final String KEY = ApiServer.class.getName();
    private static final Pattern ROUTE = Pattern.compile("/api/v1/(?:lessons/ru(\\.json|/top\\.json|/new\\.json)?"
            + "|subjects/ru/full\\.json|schedules/(\\d+)/full\\.json|lessons/lastmod\\.json"
            + "|lessons/(\\d+)(\\.json|/questions\\.json|/preview/(?:big|small)\\.png|/video\\.mp4))");
    private static final int VIDEO_SIZE = 200 * 1024;
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .withZone(ZoneOffset.UTC);

    private static long sStamp = -1;
    private static Data sData;

    private ApiServer() {
    }

    public static void main(String[] args) {
        ensureStarted();
        System.out.println("Lessons API stand-in on " + BASE + "/ (data " + DATA_FILE.getAbsolutePath() + ")");
    }

    public static void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(KEY) != null) return;
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                server.createContext("/", ApiServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "ApiServer");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                System.getProperties().put(KEY, server);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Stops the server (tests of a refused connection); ensureStarted starts it again. */
    public static void stop() {
        synchronized (System.getProperties()) {
            HttpServer server = (HttpServer) System.getProperties().remove(KEY);
            if (server != null) server.stop(0);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Matcher m = ROUTE.matcher(ex.getRequestURI().getPath());
            if (!m.matches()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Data data = data();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (m.group(3) != null) {
                JsonObject lesson = data.lessons.get(Integer.parseInt(m.group(3)));
                if (lesson == null) {
                    ex.sendResponseHeaders(404, -1);
                } else if (m.group(4).equals(".json")) {
                    send(ex, record("record", info(data, lesson)), null, 0);
                } else if (m.group(4).equals("/questions.json")) {
                    JsonArray questions = data.raw.get(lesson.get("id").getAsInt()).getAsJsonArray("questions");
                    send(ex, record("records", questions == null ? new JsonArray() : questions), null, 0);
                } else if (m.group(4).endsWith(".png")) {
                    sendBytes(ex, "image/png", preview(lesson.get("id").getAsInt(), path.endsWith("big.png")));
                } else {
                    byte[] video = new byte[VIDEO_SIZE];
                    for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 31 + lesson.get("id").getAsInt());
                    sendBytes(ex, "video/mp4", video);
                }
            } else if (m.group(2) != null) {
                JsonObject schedule = data.schedules.get(Integer.parseInt(m.group(2)));
                if (schedule == null) ex.sendResponseHeaders(404, -1);
                else send(ex, record("record", schedule), ex, lastmod(data, schedule.getAsJsonArray("sections")));
            } else if (path.endsWith("/subjects/ru/full.json")) {
                send(ex, record("records", data.subjects), ex, lastmod(data, data.lessons.values()));
            } else if (path.endsWith("/lastmod.json")) {
                JsonArray result = new JsonArray();
                for (String id : query.getOrDefault("ids", "").split(",")) {
                    JsonObject raw = id.matches("\\d+") ? data.raw.get(Integer.parseInt(id)) : null;
                    if (raw == null) continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("id", Integer.parseInt(id));
                    item.add("lastmod", raw.get("lastmod"));
                    result.add(item);
                }
                send(ex, result, null, 0);
            } else if (".json".equals(m.group(1))) {
                String text = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                JsonArray result = new JsonArray();
                for (JsonObject lesson : data.lessons.values())
                    if (lesson.get("name").getAsString().toLowerCase(Locale.ROOT).contains(text)) result.add(lesson);
                send(ex, record("records", result), null, 0);
            } else {
                // A list the data file lacks answers 404.
                JsonArray ids = m.group(1) == null ? null : data.root.getAsJsonArray(m.group(1).contains("top") ? "top" : "new");
                JsonArray list = new JsonArray();
                if (m.group(1) == null) data.lessons.values().forEach(list::add);
                else if (ids != null) for (JsonElement id : ids) list.add(data.lessons.get(id.getAsInt()));
                if (m.group(1) != null && ids == null) ex.sendResponseHeaders(404, -1);
                else send(ex, record("records", list), ex, lastmod(data, list));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** The latest lastmod of the lessons in the given lessons, or in the sections holding them. */
    private static long lastmod(Data data, Iterable<? extends JsonElement> items) {
        long max = 0;
        for (JsonElement item : items) {
            JsonObject o = item.getAsJsonObject();
            if (o.has("lessons")) max = Math.max(max, lastmod(data, o.getAsJsonArray("lessons")));
            else max = Math.max(max, Instant.parse(data.raw.get(o.get("id").getAsInt()).get("lastmod").getAsString()).toEpochMilli());
        }
        return max;
    }

    private static long lastmod(Data data, Collection<JsonObject> lessons) {
        JsonArray list = new JsonArray();
        lessons.forEach(list::add);
        return lastmod(data, list);
    }

    /** Lesson info: the list form plus lastmod and the video source, which points back at this server. */
    private static JsonObject info(Data data, JsonObject lesson) {
        JsonObject info = lesson.deepCopy();
        int id = lesson.get("id").getAsInt();
        info.add("lastmod", data.raw.get(id).get("lastmod"));
        JsonObject source = new JsonObject();
        source.addProperty("url", BASE + "/api/v1/lessons/" + id + "/video.mp4");
        JsonArray sources = new JsonArray();
        sources.add(source);
        JsonObject video = new JsonObject();
        video.add("sources", sources);
        JsonObject player = new JsonObject();
        player.add("video", video);
        info.add("player", player);
        return info;
    }

    private static JsonObject record(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    /**
     * Sends JSON (non-ASCII as \\u escapes, so any client charset reads it); with a conditional
     * exchange, adds ETag and Last-Modified and answers 304 when the request's validators match.
     */
    private static void send(HttpExchange ex, JsonElement json, HttpExchange conditional, long lastModified) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toString().toCharArray()) {
            if (c < 0x80) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        byte[] body = sb.toString().getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (conditional != null) {
            CRC32 crc = new CRC32();
            crc.update(body);
            String etag = "\"" + Long.toHexString(crc.getValue()) + "\"";
            long seconds = lastModified / 1000 * 1000;
            ex.getResponseHeaders().set("ETag", etag);
            ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(seconds)));
            String ifNoneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
            String ifModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
            boolean notModified = ifNoneMatch != null ? ifNoneMatch.equals(etag)
                    : ifModifiedSince != null && !Instant.from(HTTP_DATE.parse(ifModifiedSince)).isBefore(Instant.ofEpochMilli(seconds));
            if (notModified) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void sendBytes(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** A plain PNG of one colour per lesson, 16:9. */
    private static byte[] preview(int id, boolean big) throws IOException {
        BufferedImage image = new BufferedImage(big ? 320 : 96, big ? 180 : 54, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(id * 0.13f, 0.5f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static synchronized Data data() throws IOException {
        long stamp = DATA_FILE.lastModified() * 31 + DATA_FILE.length();
        if (sData == null || stamp != sStamp) {
            sData = new Data(JsonParser.parseString(new String(Files.readAllBytes(DATA_FILE.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
            sStamp = stamp;
        }
        return sData;
    }

    /** The data file indexed: lessons in their list form, schedules in their full form. */
    private static final class Data {
        final JsonObject root;
        final JsonArray subjects = new JsonArray();
        final Map<Integer, JsonObject> raw = new LinkedHashMap<>();
        final Map<Integer, JsonObject> lessons = new LinkedHashMap<>();
        final Map<Integer, JsonObject> schedules = new LinkedHashMap<>();

        Data(JsonObject root) {
            this.root = root;
            for (JsonElement s : root.getAsJsonArray("subjects")) {
                JsonObject subject = s.getAsJsonObject();
                JsonObject subjectRef = ref(subject);
                JsonObject subjectOut = ref(subject);
                JsonArray schedulesOut = new JsonArray();
                for (JsonElement sc : subject.getAsJsonArray("schedules")) {
                    JsonObject schedule = sc.getAsJsonObject();
                    JsonObject scheduleRef = ref(schedule);
                    scheduleRef.add("class", schedule.get("class"));
                    scheduleRef.add("sc_class", schedule.get("class"));
                    schedulesOut.add(scheduleRef);
                    JsonObject full = scheduleRef.deepCopy();
                    full.add("subject", subjectRef);
                    JsonArray sections = new JsonArray();
                    for (JsonElement se : schedule.getAsJsonArray("sections")) {
                        JsonObject section = se.getAsJsonObject();
                        JsonObject sectionOut = ref(section);
                        JsonArray lessonsOut = new JsonArray();
                        for (JsonElement l : section.getAsJsonArray("lessons")) {
                            JsonObject lesson = l.getAsJsonObject().deepCopy();
                            raw.put(lesson.get("id").getAsInt(), l.getAsJsonObject());
                            lesson.remove("lastmod");
                            lesson.remove("questions");
                            lesson.add("subject", subjectRef);
                            lesson.add("schedule", scheduleRef);
                            lesson.add("section", ref(section));
                            lessons.put(lesson.get("id").getAsInt(), lesson);
                            lessonsOut.add(lesson);
                        }
                        sectionOut.add("lessons", lessonsOut);
                        sections.add(sectionOut);
                    }
                    full.add("sections", sections);
                    schedules.put(schedule.get("id").getAsInt(), full);
                }
                subjectOut.add("schedules", schedulesOut);
                subjects.add(subjectOut);
            }
        }

        private static JsonObject ref(JsonObject o) {
            JsonObject ref = new JsonObject();
            ref.add("id", o.get("id"));
            ref.add("name", o.get("name"));
            return ref;
        }
    }
}
