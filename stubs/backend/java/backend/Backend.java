// Stands in for the app's backend servers: storage.example (course config), backend.example (posts
// /sm /sc /sd /profile, marketing mail list) and webinarjam.genndi.com (EverWebinar API). One HTTPS
// server on 127.0.0.1:443; stubs/hosts points those names here. Data: course.json, webinars.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts one HTTPS server per JVM on a local port, where handle first records each non-control
 * request it can parse: path, method, decoded Basic credentials, and the JSON fields (with
 * "content" gunzipped) or the form fields. It then answers by path. The config paths get the
 * served JSON or the sample course, with ${now+N} placeholders filled. POSTed JSON to /sm, /sc,
 * /sd and /profile gets a status of ok, EverWebinar paths go to webinar, and the mailing-list path
 * named in the config's options checks the API key. Anything else gets a 404, and any exception
 * becomes a 500. Tests in other class loaders call records, serve and reset, which reach the
 * instance that owns the port through control requests over HTTPS, so they share its records and
 * served config.
 */
public class Backend {
    static final String DIR = System.getProperty("backend.dir", System.getProperty("user.dir") + "/stubs/backend");
    static final String CONFIG = "/shopbucket/hotmart/verticals/fotografia/config_";
    // Control calls for tests: each Robolectric sandbox loads its own copy of this class, so the
    // records live in the copy that owns the port and are read over HTTPS.
    static final String CONTROL = "/_backend/";
    static boolean started;
    static final List<JSONObject> records = new ArrayList<>();
    static volatile String served;

    /** Starts the server once per JVM; a copy in another class loader finds the port taken. */
    public static synchronized void start() {
        if (started) return;
        try {
            char[] pw = "changeit".toCharArray();
            File ks = new File(System.getProperty("backend.keystore", System.getProperty("user.dir") + "/target/backend.jks"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(ks, pw), pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", Backend::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
            // The dispatcher thread inherits daemon status, so the server never keeps the JVM alive.
            Thread t = new Thread(s::start);
            t.setDaemon(true);
            t.start();
            t.join();
        } catch (BindException e) {
            // already served by another copy
        } catch (Exception e) {
            throw new RuntimeException("backend start", e);
        }
        started = true;
    }

    /** What the server received at path (a request path, e.g. "/profile"), oldest first. */
    public static List<Map<String, String>> records(String path) {
        List<Map<String, String>> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(control("records?path=" + path, null));
            for (int i = 0; i < a.length(); i++) out.add(map(a.getJSONObject(i)));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return out;
    }

    /** Serves json as the course config instead of the sample; null serves the sample again. */
    public static void serve(String json) {
        control("serve", json == null ? "" : json);
    }

    /** Forgets the records and serves the sample again. */
    public static void reset() {
        control("reset", "");
    }

    /** The sample course as served now (dates filled in). */
    public static String course() {
        return fill(read("course.json"));
    }

    static String control(String op, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://localhost" + CONTROL + op).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new RuntimeException("backend " + op, e);
        }
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            if (path.startsWith(CONTROL)) {
                control(x, path.substring(CONTROL.length()), q, body);
                return;
            }
            JSONObject rec = new JSONObject().put("path", path).put("method", x.getRequestMethod());
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Basic "))
                rec.put("auth", new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8));
            boolean json = body.trim().startsWith("{");
            if (json) {
                JSONObject j = new JSONObject(body);
                for (Iterator<String> k = j.keys(); k.hasNext(); ) {
                    String key = k.next();
                    rec.put(key, key.equals("content") ? gunzip(j.getString(key)) : String.valueOf(j.get(key)));
                }
            } else {
                q.putAll(form(body));
                for (Map.Entry<String, String> e : q.entrySet()) rec.put(e.getKey(), e.getValue());
            }
            synchronized (records) {
                records.add(rec);
            }
            JSONObject options = null;
            if (path.equals(CONFIG + "v1.json") || path.equals(CONFIG + "dev.json")) {
                reply(x, 200, config());
            } else if (path.matches("/(sm|sc|sd|profile)") && json && x.getRequestMethod().equals("POST")) {
                reply(x, 200, "{\"status\":\"ok\"}");
            } else if (path.startsWith("/api/everwebinar/")) {
                webinar(x, path.substring(17), q);
            } else if ((options = new JSONObject(config()).optJSONObject("options")) != null
                    && path.equals(new URL(options.optString("abandonedBuy", "http://none/none")).getPath())) {
                // Mailing list API: any user name, the API key as password.
                String key = rec.optString("auth").replaceFirst("^[^:]*:", "");
                if (!rec.has("auth") || !key.equals(options.optString("mailchimpApiKey")))
                    reply(x, 401, "{\"status\":401,\"title\":\"API Key Invalid\"}");
                else if (rec.optString("email_address").isEmpty())
                    reply(x, 400, "{\"status\":400,\"title\":\"Invalid Resource\"}");
                else
                    reply(x, 200, new JSONObject().put("email_address", rec.getString("email_address")).put("status", "subscribed").toString());
            } else {
                reply(x, 404, "{\"status\":\"error\",\"message\":\"Not found\"}");
            }
        } catch (Exception e) {
            reply(x, 500, "{\"status\":\"error\",\"message\":" + JSONObject.quote(e.toString()) + "}");
        }
    }

    static void control(HttpExchange x, String op, Map<String, String> q, String body) throws IOException {
        JSONArray a = new JSONArray();
        synchronized (records) {
            if (op.equals("records")) {
                for (JSONObject r : records) if (r.optString("path").equals(q.get("path"))) a.put(r);
            } else if (op.equals("serve")) {
                served = body.isEmpty() ? null : body;
            } else if (op.equals("reset")) {
                records.clear();
                served = null;
            }
        }
        reply(x, 200, a.toString());
    }

    // EverWebinar: "webinar" lists the schedules, "register" signs a registrant up for one of them.
    static void webinar(HttpExchange x, String op, Map<String, String> f) throws Exception {
        JSONObject data = new JSONObject(read("webinars.json"));
        if (!data.getString("apiKey").equals(f.get("api_key"))) {
            reply(x, 401, "{\"status\":\"error\",\"message\":\"Invalid API key\"}");
            return;
        }
        JSONObject w = null;
        JSONArray ws = data.getJSONArray("webinars");
        for (int i = 0; i < ws.length(); i++)
            if (ws.getJSONObject(i).getString("webinar_id").equals(f.get("webinar_id"))) w = ws.getJSONObject(i);
        if (w == null || !(op.equals("webinar") || op.equals("register"))) {
            reply(x, 404, "{\"status\":\"error\",\"message\":\"Webinar not found\"}");
            return;
        }
        TimeZone tz = zone(f.get("timezone"));
        boolean real = "1".equals(f.get("real_dates"));
        JSONArray schedules = w.getJSONArray("schedules");
        JSONArray out = new JSONArray();
        JSONObject chosen = null;
        for (int i = 0; i < schedules.length(); i++) {
            JSONObject s = schedules.getJSONObject(i);
            out.put(new JSONObject().put("schedule", s.getString("schedule")).put("date", date(s, tz, real)));
            if (s.getString("schedule").equals(f.get("schedule"))) chosen = s;
        }
        String id = w.getString("webinar_id");
        if (op.equals("webinar")) {
            reply(x, 200, new JSONObject().put("status", "success").put("webinar", new JSONObject().put("webinar_id", id)
                    .put("name", w.getString("name")).put("timezone", tz.getID()).put("schedules", out)).toString());
            return;
        }
        String name = f.getOrDefault("first_name", ""), email = f.getOrDefault("email", "");
        if (chosen == null || name.isEmpty() || !email.contains("@")) {
            reply(x, 400, "{\"status\":\"error\",\"message\":\"Invalid registration\"}");
            return;
        }
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
        stamp.setTimeZone(tz);
        String room = id + "/" + chosen.getString("schedule") + "?email=" + URLEncoder.encode(email, "UTF-8")
                + "&name=" + URLEncoder.encode(name, "UTF-8") + "&date=" + stamp.format(next(chosen, tz).getTime());
        reply(x, 200, new JSONObject().put("status", "success").put("user", new JSONObject().put("webinar_id", id)
                .put("first_name", name).put("email", email).put("schedule", chosen.getString("schedule"))
                .put("date", date(chosen, tz, true)).put("timezone", tz.getID())
                .put("live_room_url", "https://webinarjam.genndi.com/go/live/" + room)
                .put("replay_room_url", "https://webinarjam.genndi.com/go/replay/" + room)).toString());
    }

    // Next start of a schedule: {"every": "Day" or "Mon".."Sun", "time": "HH:mm"} or just in time
    // {"in": minutes from now}.
    static Calendar next(JSONObject s, TimeZone tz) throws JSONException {
        Calendar now = Calendar.getInstance(tz), c = (Calendar) now.clone();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (s.has("in")) {
            c.add(Calendar.MINUTE, s.getInt("in"));
            return c;
        }
        String every = s.getString("every");
        int day = every.equals("Day") ? 0 : "SunMonTueWedThuFriSat".indexOf(every) / 3 + 1;
        String[] hm = s.getString("time").split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        while (!c.after(now) || (day > 0 && c.get(Calendar.DAY_OF_WEEK) != day)) c.add(Calendar.DATE, 1);
        return c;
    }

    // Real dates read "Sat, 21 Dec 07:00 PM"; recurring ones "Every Day, 07:00 PM" or "Every Sat, 07:00 PM".
    static String date(JSONObject s, TimeZone tz, boolean real) throws JSONException {
        String p = real || s.has("in") ? "E, dd MMM hh:mm a" : s.getString("every").equals("Day") ? "'Every Day,' hh:mm a" : "'Every 'E, hh:mm a";
        SimpleDateFormat f = new SimpleDateFormat(p, Locale.ENGLISH);
        f.setTimeZone(tz);
        return f.format(next(s, tz).getTime());
    }

    // The app sends its zone's short name ("UTC", "CET", "GMT+01:00"); unknown names mean this machine's zone.
    static TimeZone zone(String z) {
        String n = z == null ? "?" : z;
        TimeZone t = TimeZone.getTimeZone(n);
        return t.getID().equals("GMT") && !n.startsWith("GMT") ? TimeZone.getDefault() : t;
    }

    static String config() {
        return served != null ? fill(served) : course();
    }

    // "${now+3d}" (d, h or m) becomes that moment as the app's lock dates read: "dd/MM/yyyy hh:mm a".
    static String fill(String s) {
        Matcher m = Pattern.compile("\\$\\{now\\+(\\d+)([dhm])\\}").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Calendar c = Calendar.getInstance();
            c.add("d".equals(m.group(2)) ? Calendar.DATE : "h".equals(m.group(2)) ? Calendar.HOUR : Calendar.MINUTE, Integer.parseInt(m.group(1)));
            m.appendReplacement(sb, new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH).format(c.getTime()));
        }
        return m.appendTail(sb).toString();
    }

    static String gunzip(String b64) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // Form text, decoded as a server does: "+" is a space.
    static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty())
            for (String p : s.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
        return m;
    }

    static Map<String, String> map(JSONObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Iterator<String> k = o.keys(); k.hasNext(); ) {
            String key = k.next();
            m.put(key, o.optString(key));
        }
        return m;
    }

    static String read(String name) {
        try {
            return new String(Files.readAllBytes(new File(DIR, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void reply(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }
}
