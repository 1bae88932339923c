/*
 * Stand-in for the station API and the postal-code service: a small HTTP server on port 80 of the
 * address "localhost" resolves to (127.0.0.1 in stubs/hosts)
 * used by the app's tests and its start example. Station routes (/api/...) answer from the shipped
 * data (class path "data/...") and from what was posted, which is kept in memory until reset();
 * the same server also answers the postal-code path /ws/{cep}/json (whatever the Host), the
 * stations' metadata, a live audio stream and the shipped files.
 */
package br.com.selvevel.smartradio.stub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request goes through handle(), which logs it in requests and passes /api/ paths to api()
 * and all other paths to other(). api() reads a POST or PATCH body as JSON and then routes it.
 * Listener routes need the Bearer token of a stored listener, except for an anonymous survey
 * answer. Station routes and monetization clicks need a Basic credential holding a station's
 * token. Any other /api/ path gets 404. Answers are JSON:API documents made by doc(), item() and
 * errors(). Posted state lives in static collections guarded by the class lock, and reset(), which
 * runs once when the class loads, seeds it from listeners.json.
 */
public final class StubServer {

    /** When true every /api/ route answers 503 with an empty body. */
    public static volatile boolean down = false;
    /** Every request as "METHOD /path?query" (raw query as received), in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static final String BASE = "http://localhost";
    private static final String JSON_API = "application/vnd.api+json; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Gson GSON = new Gson();
    private static final Pattern CLICK = Pattern.compile("/api/v1/monetization/([^/]+)/click");
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");
    private static final List<String> STATION_ROUTES = Arrays.asList("GET /api/v1/info", "POST /api/v2/listeners/login",
            "GET /api/v1/surveys", "GET /api/v1/monetization", "GET /api/v1/contents", "GET /api/v1/posts",
            "GET /api/v2/promotions", "GET /api/v3/promotions", "POST /api/v2/promotion-entries");
    private static final List<String> LISTENER_ROUTES = Arrays.asList("GET /api/v2/listeners",
            "PATCH /api/v2/listeners", "POST /api/v1/survey-answers", "POST /api/v3/promotion-entries");
    private static final String[] LISTENER_KEYS = {"name", "email", "cpf", "rg", "mobile-number", "birthdate", "gender", "picture"};
    private static final String[] ADDRESS_KEYS = {"postal-code", "state", "city", "neighborhood", "street", "number", "complement"};

    // Shipped data, read once; the JSON files are objects keyed by station slug (or content id, CEP).
    private static final JsonArray STATIONS = read("stations.json").getAsJsonArray("stations");
    private static final JsonObject MONETIZATION = read("monetization.json"), SURVEYS = read("surveys.json"),
            CONTENTS = read("contents.json"), POSTS = read("posts.json"), PROMOTIONS = read("promotions.json"),
            CEPS = read("ceps.json"), METADATA = read("metadata.json");

    // What was posted; guarded by StubServer.class.
    private static final Map<String, JsonObject> listeners = new LinkedHashMap<String, JsonObject>();
    private static final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    private static final List<JsonObject> answers = new ArrayList<JsonObject>();
    private static final List<JsonObject> entries = new ArrayList<JsonObject>();
    private static final List<JsonObject> clickLog = new ArrayList<JsonObject>();
    private static int nextListenerId;
    private static HttpServer server;

    static {
        reset();
    }

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 80), 50);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        // Started from a daemon thread so the server's own dispatcher thread is a daemon too and
        // never keeps a finished test JVM alive.
        Thread starter = new Thread(server::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Drops everything posted (listeners revert to the shipped ones), the request log, and clears down. */
    public static synchronized void reset() {
        listeners.clear();
        pictures.clear();
        answers.clear();
        entries.clear();
        clickLog.clear();
        requests.clear();
        nextListenerId = 1;
        for (JsonElement e : read("listeners.json").getAsJsonArray("listeners")) {
            JsonObject l = e.getAsJsonObject();
            listeners.put(l.get("token").getAsString(), l);
            nextListenerId = Math.max(nextListenerId, number(l.get("id").getAsString(), 0) + 1);
        }
        down = false;
    }

    public static synchronized List<JsonObject> surveyAnswers() {
        return copies(answers);
    }

    public static synchronized List<JsonObject> promotionEntries() {
        return copies(entries);
    }

    public static synchronized List<JsonObject> clicks() {
        return copies(clickLog);
    }

    /** The stored listener's attributes, or null for an unknown token. */
    public static synchronized JsonObject listener(String token) {
        JsonObject l = listenerOf(token);
        return l == null ? null : l.getAsJsonObject("attributes").deepCopy();
    }

    // ---------------------------------------------------------------- dispatch

    /** A status code and a JSON document. */
    private static final class Answer {
        final int status; final JsonElement json;
        Answer(int status, JsonElement json) { this.status = status; this.json = json; }
    }

    private static void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath(), raw = ex.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (raw == null ? "" : "?" + raw));
        try {
            if (path.startsWith("/api/")) {
                if (down) send(ex, 503, JSON_API, new byte[0]);
                else api(ex, method, path, query(raw));
            } else {
                other(ex, method, path);
            }
        } catch (Exception e) {
            try {
                send(ex, 500, JSON_API, bytes(errors(null, "Erro interno: " + e)));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void api(HttpExchange ex, String method, String path, Map<String, String> q) throws IOException {
        String route = method + " " + path;
        Matcher click = CLICK.matcher(path);
        boolean isClick = method.equals("GET") && click.matches();
        JsonObject body = new JsonObject();
        if (method.equals("POST") || method.equals("PATCH")) {
            try {
                JsonElement parsed = GSON.fromJson(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), JsonElement.class);
                if (parsed != null && parsed.isJsonObject()) body = parsed.getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, JSON_API, bytes(errors(null, "JSON inválido")));
                return;
            }
        }
        Answer a;
        if (LISTENER_ROUTES.contains(route)) {
            String token = bearer(ex);
            boolean anonymous = route.equals("POST /api/v1/survey-answers") && token.isEmpty();
            a = !anonymous && listenerOf(token) == null ? new Answer(401, errors(null, "Não autorizado"))
                    : listenerRoutes(route, token, body);
        } else if (!isClick && !STATION_ROUTES.contains(route)) {
            a = new Answer(404, errors(null, "Não encontrado"));
        } else {
            JsonObject station = station(ex);
            if (station == null) a = new Answer(401, errors(null, "Token inválido"));
            else if (isClick) a = click(station, URLDecoder.decode(click.group(1), "UTF-8"), q.get("listener_token"));
            else a = stationRoutes(route, station, q, body);
        }
        send(ex, a.status, JSON_API, bytes(a.json));
    }

    private static void other(HttpExchange ex, String method, String path) throws IOException {
        String[] p = path.split("/");
        boolean get = method.equals("GET") || method.equals("HEAD");
        if (get && p.length == 4 && p[1].equals("ws") && p[3].equals("json")) {
            JsonObject out = new JsonObject();
            JsonObject found = p[2].matches("\\d{8}") && CEPS.has(p[2]) ? CEPS.getAsJsonObject(p[2]) : null;
            if (found == null) out.addProperty("erro", true);
            for (String k : found == null ? new String[0] : new String[]{"cep", "logradouro", "complemento", "bairro", "localidade", "uf"}) {
                out.addProperty(k, value(string(found, k)));
            }
            send(ex, p[2].matches("\\d{8}") ? 200 : 400, JSON, bytes(out));
        } else if (get && p.length == 3 && p[1].equals("metadata") && list(METADATA, p[2]).size() > 0) {
            JsonArray playlist = list(METADATA, p[2]);
            send(ex, 200, JSON, bytes(playlist.get((int) ((System.currentTimeMillis() / 15000) % playlist.size()))));
        } else if (get && p.length == 3 && p[1].equals("stream") && stationBySlug(p[2]) != null) {
            stream(ex);
        } else if (get && p.length == 4 && p[1].equals("files") && p[2].equals("pictures") && picture(p[3]) != null) {
            send(ex, 200, "image/png", picture(p[3]));
        } else if (get && p.length == 3 && (p[1].equals("files") || p[1].equals("rss"))
                && SAFE_NAME.matcher(p[2]).matches() && resource("data/" + p[1] + "/" + p[2]) != null) {
            String type = p[1].equals("rss") ? "application/rss+xml; charset=utf-8" : p[2].endsWith(".png") ? "image/png"
                    : p[2].endsWith(".wav") ? "audio/wav" : p[2].endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            send(ex, 200, type, resource("data/" + p[1] + "/" + p[2]));
        } else {
            send(ex, 404, JSON_API, bytes(errors(null, "Não encontrado")));
        }
    }

    // ---------------------------------------------------------------- station routes (HTTP Basic)

    private static synchronized Answer stationRoutes(String route, JsonObject station, Map<String, String> q, JsonObject body) {
        String slug = station.get("slug").getAsString();
        JsonArray data = new JsonArray();
        switch (route) {
            case "GET /api/v1/info":
                for (JsonElement e : STATIONS) {
                    JsonObject s = e.getAsJsonObject();
                    if ("true".equals(q.get("multiple")) || s == station) {
                        data.add(item(s.get("slug"), "stations", s.getAsJsonObject("attributes")));
                    }
                }
                return new Answer(200, doc(data));
            case "POST /api/v2/listeners/login":
                return login(body);
            case "GET /api/v1/surveys":
                for (JsonElement e : list(SURVEYS, slug)) {
                    JsonObject s = e.getAsJsonObject(), attrs = new JsonObject();
                    if (answered(s.get("id").getAsInt(), value(q.get("listener_token")))) continue;
                    attrs.add("description", s.get("description"));
                    attrs.add("survey-options", s.get("survey-options"));
                    data.add(item(s.get("id"), "surveys", attrs));
                }
                return new Answer(200, doc(data));
            case "GET /api/v1/monetization": {
                JsonObject m = MONETIZATION.has(slug) ? MONETIZATION.getAsJsonObject(slug) : new JsonObject();
                String type = value(q.get("type"));
                if (!m.has(type)) return new Answer(404, errors(null, "Nenhuma monetização"));
                JsonObject ad = m.getAsJsonObject(type);
                return new Answer(200, doc(item(ad.get("id"), "monetizations", ad.getAsJsonObject("attributes"))));
            }
            case "GET /api/v1/contents":
                return new Answer(200, doc(items(list(CONTENTS, slug), 0, Integer.MAX_VALUE, "contents")));
            case "GET /api/v1/posts":
                return posts(slug, q);
            case "GET /api/v2/promotions":
            case "GET /api/v3/promotions":
                JsonObject byStation = PROMOTIONS.getAsJsonObject(route.contains("/v2/") ? "v2" : "v3");
                return new Answer(200, doc(items(list(byStation, slug), 0, Integer.MAX_VALUE, "promotions")));
            default: // POST /api/v2/promotion-entries
                return classicEntry(slug, body);
        }
    }

    private static Answer login(JsonObject body) {
        String code = value(string(attributes(body), "authorization-code")).replaceAll("\\D", "");
        if (code.isEmpty()) return new Answer(422, errors(null, "Código de autorização inválido"));
        for (JsonObject l : listeners.values()) {
            if (code.equals(string(l.getAsJsonObject("attributes"), "mobile-number"))) return new Answer(200, listenerDoc(l, true));
        }
        String id = String.valueOf(nextListenerId++);
        JsonObject l = new JsonObject(), attrs = new JsonObject(), address = new JsonObject();
        l.addProperty("id", id);
        l.addProperty("token", "ouvinte-" + id);
        for (String k : LISTENER_KEYS) attrs.addProperty(k, "");
        for (String k : ADDRESS_KEYS) address.addProperty(k, "");
        attrs.addProperty("mobile-number", code);
        attrs.add("address", address);
        l.add("attributes", attrs);
        listeners.put("ouvinte-" + id, l);
        return new Answer(200, listenerDoc(l, true));
    }

    private static Answer posts(String slug, Map<String, String> q) {
        String content = value(q.get("filter[content]"));
        int limit = Math.max(1, Math.min(100, number(q.get("page[limit]"), 10)));
        int offset = Math.max(0, number(q.get("page[offset]"), 0));
        JsonArray all = find(list(CONTENTS, slug), content) != null ? list(POSTS, content) : new JsonArray();
        JsonObject d = doc(items(all, offset, offset + limit, "posts")), links = new JsonObject();
        links.addProperty("self", postsLink(content, limit, offset));
        if (offset + limit < all.size()) links.addProperty("next", postsLink(content, limit, offset + limit));
        d.add("links", links);
        return new Answer(200, d);
    }

    /** Ends with the offset number: the app reads the next page's offset from the link's end. */
    private static String postsLink(String content, int limit, int offset) {
        try {
            return BASE + "/api/v1/posts?filter%5Bcontent%5D=" + URLEncoder.encode(content, "UTF-8")
                    + "&page%5Blimit%5D=" + limit + "&page%5Boffset%5D=" + offset;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Answer click(JsonObject station, String id, String listenerToken) {
        String slug = station.get("slug").getAsString();
        JsonObject m = MONETIZATION.has(slug) ? MONETIZATION.getAsJsonObject(slug) : new JsonObject();
        for (Map.Entry<String, JsonElement> ad : m.entrySet()) {
            if (!ad.getValue().getAsJsonObject().get("id").getAsString().equals(id)) continue;
            JsonObject c = new JsonObject(), attrs = new JsonObject();
            c.addProperty("id", id);
            c.addProperty("type", ad.getKey());
            c.add("listener", nullIfEmpty(listenerToken));
            c.addProperty("station", slug);
            clickLog.add(c);
            attrs.addProperty("monetization-id", id);
            attrs.add("url", ad.getValue().getAsJsonObject().getAsJsonObject("attributes").get("url"));
            return new Answer(200, doc(item(new JsonPrimitive(String.valueOf(clickLog.size())), "clicks", attrs)));
        }
        return new Answer(404, errors(null, "Monetização não encontrada"));
    }

    private static Answer classicEntry(String slug, JsonObject body) {
        String promotionId = relationshipId(body, "promotion");
        if (find(list(PROMOTIONS.getAsJsonObject("v2"), slug), promotionId) == null) {
            return new Answer(422, errors(null, "Promoção não encontrada"));
        }
        JsonObject attrs = attributes(body);
        List<String> problems = new ArrayList<String>();
        if (value(string(attrs, "name")).trim().isEmpty()) problems.add("Nome obrigatório");
        if (value(string(attrs, "email")).trim().isEmpty()) problems.add("E-mail obrigatório");
        String birthdate = value(string(attrs, "birthdate"));
        if (birthdate.isEmpty()) problems.add("Data de nascimento obrigatória");
        else if (!date(birthdate, "yyyy-MM-dd")) problems.add("Data de nascimento inválida");
        if (!problems.isEmpty()) return new Answer(422, errors(null, problems.toArray(new String[0])));
        // The same person is recognised by the Facebook id, or by the e-mail when there is none.
        String whoKey = value(string(attrs, "facebook-id")).isEmpty() ? "email" : "facebook-id";
        for (JsonObject e : entries) {
            if (e.get("version").getAsInt() == 2 && e.get("promotion").getAsString().equals(promotionId)
                    && string(attrs, whoKey).equals(string(e.getAsJsonObject("attributes"), whoKey))) {
                return new Answer(422, errors(null, "Você já está participando desta promoção"));
            }
        }
        return new Answer(201, storeEntry(2, promotionId, slug, JsonNull.INSTANCE, attrs));
    }

    // ---------------------------------------------------------------- listener routes (Bearer)

    private static synchronized Answer listenerRoutes(String route, String token, JsonObject body) {
        JsonObject listener = listenerOf(token);
        if (route.equals("GET /api/v2/listeners")) return new Answer(200, listenerDoc(listener, false));
        if (route.equals("PATCH /api/v2/listeners")) return editListener(listener, body);
        if (route.equals("POST /api/v1/survey-answers")) {
            String surveyId = relationshipId(body, "survey"), slug = owner(SURVEYS, surveyId);
            if (slug == null) return new Answer(422, errors(null, "Enquete não encontrada"));
            JsonObject a = new JsonObject(), attrs = new JsonObject();
            a.addProperty("survey", number(surveyId, 0));
            a.addProperty("option", number(relationshipId(body, "survey-option"), 0));
            a.add("listener", nullIfEmpty(token));
            a.addProperty("station", slug);
            answers.add(a);
            attrs.add("survey-id", a.get("survey"));
            attrs.add("survey-option-id", a.get("option"));
            return new Answer(201, doc(item(new JsonPrimitive(String.valueOf(answers.size())), "survey-answers", attrs)));
        }
        // POST /api/v3/promotion-entries
        String promotionId = relationshipId(body, "promotion");
        JsonObject byStation = PROMOTIONS.getAsJsonObject("v3");
        String slug = owner(byStation, promotionId);
        if (slug == null) return new Answer(422, errors(null, "Promoção não encontrada"));
        JsonObject promotion = find(list(byStation, slug), promotionId);
        List<String> missing = new ArrayList<String>();
        for (JsonElement r : promotion.has("requires") ? promotion.getAsJsonArray("requires") : new JsonArray()) {
            if (!hasProfileValue(listener.getAsJsonObject("attributes"), r.getAsString())) missing.add(r.getAsString());
        }
        if (!missing.isEmpty()) return new Answer(422, errors("449", "Complete seu perfil: " + String.join(", ", missing)));
        for (JsonObject e : entries) {
            if (e.get("version").getAsInt() == 3 && e.get("promotion").getAsString().equals(promotionId)
                    && token.equals(string(e, "listener"))) {
                return new Answer(422, errors(null, "Você já está participando desta promoção"));
            }
        }
        return new Answer(201, storeEntry(3, promotionId, slug, new JsonPrimitive(token), attributes(body)));
    }

    private static Answer editListener(JsonObject listener, JsonObject body) {
        JsonObject given = attributes(body), attrs = listener.getAsJsonObject("attributes");
        List<String> problems = new ArrayList<String>();
        String email = value(string(given, "email")), cpf = value(string(given, "cpf"));
        String birthdate = value(string(given, "birthdate")), picture = value(string(given, "picture"));
        if (!email.isEmpty() && !email.contains("@")) problems.add("E-mail inválido");
        if (!cpf.isEmpty() && !cpf.matches("\\d{11}")) problems.add("CPF inválido");
        if (!birthdate.isEmpty() && !date(birthdate, "dd/MM/yyyy")) problems.add("Data de nascimento inválida");
        byte[] png = null;
        if (!picture.isEmpty() && !picture.startsWith("http") && !picture.startsWith("data:")) {
            try {
                png = Base64.getMimeDecoder().decode(picture); // the app's base64 has line breaks
            } catch (IllegalArgumentException e) {
                png = new byte[0];
            }
            if (png.length == 0) problems.add("Imagem inválida");
        }
        if (!problems.isEmpty()) return new Answer(422, errors(null, problems.toArray(new String[0])));
        for (String k : LISTENER_KEYS) {
            if (given.has(k)) attrs.addProperty(k, value(string(given, k)));
        }
        if (png != null) { // served from memory, so the app can show it like any picture URL
            String id = listener.get("id").getAsString();
            pictures.put(id, png);
            attrs.addProperty("picture", BASE + "/files/pictures/" + id + ".png");
        }
        if (given.has("address") && given.get("address").isJsonObject()) {
            JsonObject address = attrs.has("address") && attrs.get("address").isJsonObject()
                    ? attrs.getAsJsonObject("address") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : given.getAsJsonObject("address").entrySet()) {
                address.addProperty(e.getKey(), value(string(given.getAsJsonObject("address"), e.getKey())));
            }
            attrs.add("address", address);
        }
        return new Answer(200, listenerDoc(listener, false));
    }

    /** Whether a profile has a value for a promotion's required attribute ("address": a full one). */
    private static boolean hasProfileValue(JsonObject profile, String name) {
        if (!name.equals("address")) return !value(string(profile, name)).trim().isEmpty();
        if (!profile.has("address") || !profile.get("address").isJsonObject()) return false;
        for (String k : new String[]{"postal-code", "state", "city", "street", "number"}) {
            if (value(string(profile.getAsJsonObject("address"), k)).trim().isEmpty()) return false;
        }
        return true;
    }

    private static JsonObject storeEntry(int version, String promotionId, String slug, JsonElement listener, JsonObject attrs) {
        JsonObject e = new JsonObject(), rel = new JsonObject();
        e.addProperty("version", version);
        e.addProperty("promotion", promotionId);
        e.addProperty("station", slug);
        e.add("listener", listener);
        e.add("attributes", attrs.deepCopy());
        entries.add(e);
        rel.add("promotion", doc(item(new JsonPrimitive(promotionId), "promotions", null)));
        JsonObject res = item(new JsonPrimitive(String.valueOf(entries.size())), "promotion-entries", attrs);
        res.add("relationships", rel);
        return doc(res);
    }

    /** Answers given without a listener token do not hide a survey. */
    private static boolean answered(int survey, String token) {
        for (JsonObject a : answers) {
            if (!token.isEmpty() && a.get("survey").getAsInt() == survey && token.equals(string(a, "listener"))) return true;
        }
        return false;
    }

    /** A never-ending 8 kHz 16-bit mono WAV: a quiet 400 Hz tone paced at 16000 bytes a second. */
    private static void stream(HttpExchange ex) {
        byte[] block = new byte[1600];
        for (int i = 0; i < 800; i++) {
            short s = (short) (600 * Math.sin(2 * Math.PI * 400 * i / 8000.0));
            block[2 * i] = (byte) s;
            block[2 * i + 1] = (byte) (s >> 8);
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(header.array());
            while (true) {
                out.write(block);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away: the stream ends here
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The station whose token is the Basic credential's user part ("token:" or "token"), or null. */
    private static JsonObject station(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String credential;
        try {
            credential = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String token = credential.split(":", 2)[0];
        for (JsonElement s : STATIONS) {
            if (!token.isEmpty() && token.equals(s.getAsJsonObject().get("token").getAsString())) return s.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject stationBySlug(String slug) {
        for (JsonElement s : STATIONS) {
            if (s.getAsJsonObject().get("slug").getAsString().equals(slug)) return s.getAsJsonObject();
        }
        return null;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h == null || !h.regionMatches(true, 0, "Bearer", 0, 6) ? "" : h.substring(6).trim();
    }

    private static synchronized JsonObject listenerOf(String token) {
        return token == null || token.isEmpty() ? null : listeners.get(token);
    }

    private static synchronized byte[] picture(String fileName) {
        return pictures.get(fileName.replaceAll("\\.png$", ""));
    }

    private static JsonObject listenerDoc(JsonObject listener, boolean withToken) {
        JsonObject attrs = listener.getAsJsonObject("attributes").deepCopy();
        if (withToken) attrs.add("token", listener.get("token"));
        return doc(item(listener.get("id"), "listeners", attrs));
    }

    private static JsonObject item(JsonElement id, String type, JsonObject attributes) {
        JsonObject r = new JsonObject();
        r.add("id", id);
        r.addProperty("type", type);
        if (attributes != null) r.add("attributes", attributes.deepCopy());
        return r;
    }

    /** JSON:API items for list[from, to) of shipped {id, attributes} entries. */
    private static JsonArray items(JsonArray list, int from, int to, String type) {
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(list.size(), to); i++) {
            JsonObject o = list.get(i).getAsJsonObject();
            out.add(item(o.get("id"), type, o.getAsJsonObject("attributes")));
        }
        return out;
    }

    private static JsonObject doc(JsonElement data) {
        JsonObject d = new JsonObject();
        d.add("data", data);
        return d;
    }

    private static JsonObject errors(String code, String... titles) {
        JsonArray list = new JsonArray();
        for (String t : titles) {
            JsonObject e = new JsonObject();
            if (code != null) e.addProperty("code", code);
            e.addProperty("title", t);
            list.add(e);
        }
        JsonObject d = new JsonObject();
        d.add("errors", list);
        return d;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (body.length == 0 || ex.getRequestMethod().equals("HEAD")) {
            if (body.length > 0) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        }
    }

    private static byte[] bytes(JsonElement json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** "data" → "attributes" of a JSON:API body, or an empty object. */
    private static JsonObject attributes(JsonObject body) {
        JsonElement data = body.get("data"), a = data != null && data.isJsonObject() ? data.getAsJsonObject().get("attributes") : null;
        return a != null && a.isJsonObject() ? a.getAsJsonObject() : new JsonObject();
    }

    /** "data" → "relationships" → name → "data" → "id" as text (numbers too), or null. */
    private static String relationshipId(JsonObject body, String name) {
        try {
            return body.getAsJsonObject("data").getAsJsonObject("relationships").getAsJsonObject(name)
                    .getAsJsonObject("data").get("id").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject find(JsonArray list, String id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The station slug whose list in byStation holds the id, or null. */
    private static String owner(JsonObject byStation, String id) {
        for (JsonElement s : STATIONS) {
            String slug = s.getAsJsonObject().get("slug").getAsString();
            if (find(list(byStation, slug), id) != null) return slug;
        }
        return null;
    }

    /** The array under key (never the files' "about" note), or an empty array. */
    private static JsonArray list(JsonObject o, String key) {
        JsonElement e = o == null || key == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** A member as text: null when absent, "" for JSON null. */
    private static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null ? null : e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    private static JsonElement nullIfEmpty(String s) {
        return s == null || s.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(s);
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Strictly in the pattern's shape (two-digit parts, four-digit year) and a real day. */
    private static boolean date(String s, String pattern) {
        if (!s.matches(pattern.replaceAll("[A-Za-z]", "\\\\d"))) return false;
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            f.parse(s);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** Decoded query keys and values ("page%5Blimit%5D=10" → "page[limit]" = "10"); the first value wins. */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], "UTF-8");
            if (!q.containsKey(k)) q.put(k, kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
        }
        return q;
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : list) out.add(o.deepCopy());
        return out;
    }

    private static JsonObject read(String name) {
        byte[] b = resource("data/" + name);
        if (b == null) throw new IllegalStateException("missing shipped data: data/" + name);
        return GSON.fromJson(new String(b, StandardCharsets.UTF_8), JsonObject.class);
    }

    private static byte[] resource(String path) {
        try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
