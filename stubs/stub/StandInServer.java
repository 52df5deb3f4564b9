/*
 * Stand-in for the keyboard app's server, for local runs and tests; NOT the real service. There is
 * no drafting AI (drafts are built from the request fields by plain string rules) and no e-mail
 * (sign-in codes are printed on stdout). State is in memory only. Binds 127.0.0.1; port 0 = free port.
 *
 *   java stubs/stub/StandInServer.java --port 8787 [--version-code 4] [--version-name 1.2.0]
 *        [--url http://127.0.0.1:8787/app.apk] [--drafts-limit 100]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.*;
import static java.time.temporal.ChronoUnit.DAYS;
import static java.util.stream.Collectors.joining;

public final class StandInServer {
    private record Session(String email, String label) {}
    private record Account(Instant created, AtomicInteger used) {}

    /** email -> last sign-in code issued (removed once used). */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Session> tokens = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer http;
    private final int versionCode, limit;
    private final String versionName, url;

    private static final Pattern ITEM = Pattern.compile("(?i)(\\border\\s*(?:id|no\\.?|number)?\\s*[:#]?\\s*[a-z0-9-]*\\d[a-z0-9-]*)"
            + "|(?:[₹$€£]|\\b(?:rs\\.?|inr)\\s?)\\s?\\d[\\d,]*(?:\\.\\d+)?|\\d[\\d,.-]*\\d");
    private static final Pattern CODE = Pattern.compile("(?i)\\b(otp|pin|password|cvv|verification code)\\b"),
            MONEY = Pattern.compile("(?i)\\b(send|transfer|pay|deposit|upi)\\b"),
            URGENT = Pattern.compile("(?i)\\b(urgent(ly)?|immediately|right now|asap|today|blocked|suspended)\\b"),
            LINK = Pattern.compile("(?i)(https?://|www\\.|bit\\.ly/)\\S+");
    /** Reply styles: label, wording, answer to a question, answer otherwise (an instruction replaces both answers). */
    private static final String[][] STYLES = {
            {"short", "Re %s: %s", "I'll check and reply soon.", "Noted, thanks."},
            {"formal", "Thank you for your message about %s. %s Kind regards.", "I will look into this and respond shortly.", "I have noted it."},
            {"friendly", "Hey, thanks for the message about %s! %s", "Let me check and get back to you 🙂", "All noted 🙂"}};

    private StandInServer(int port, int versionCode, String versionName, String url, int limit) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.versionCode = versionCode;
        this.versionName = versionName != null ? versionName : "1.1.0";
        this.url = url != null ? url : "http://127.0.0.1:" + port() + "/app.apk";
        this.limit = limit;
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port); a null versionName or url takes the default. */
    public static StandInServer start(int port, int versionCode, String versionName, String url, int draftsLimit) throws IOException {
        return new StandInServer(port, versionCode, versionName, url, draftsLimit);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i], args[i + 1]);
        if (args.length % 2 != 0 || !Set.of("--port", "--version-code", "--version-name", "--url", "--drafts-limit").containsAll(o.keySet()))
            throw new IllegalArgumentException("flags: --port N [--version-code N] [--version-name S] [--url U] [--drafts-limit N]");
        StandInServer s = start(Integer.parseInt(o.getOrDefault("--port", "8787")), Integer.parseInt(o.getOrDefault("--version-code", "3")),
                o.get("--version-name"), o.get("--url"), Integer.parseInt(o.getOrDefault("--drafts-limit", "100")));
        System.out.println("listening on http://127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) {
        try {
            switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
                case "POST /api/auth/start" -> authStart(ex);
                case "POST /api/auth/verify" -> authVerify(ex);
                case "GET /api/account" -> account(ex);
                case "POST /api/auth/logout" -> {
                    String token = ex.getRequestHeaders().getFirst("X-Z-Token");
                    if (token != null) tokens.remove(token);
                    reply(ex, 200, obj("status", "ok"));
                }
                case "GET /api/android/latest" -> reply(ex, 200, obj("version_code", versionCode, "version_name", versionName, "url", url));
                case "POST /api/draft" -> draft(ex);
                default -> reply(ex, 404, error("Not found.", "not_found"));
            }
        } catch (Exception e) {
            boolean bad = e instanceof IllegalArgumentException; // e.g. a malformed form or multipart body
            try {
                if (ex.getResponseCode() < 0) reply(ex, bad ? 400 : 500, error(bad ? "Bad request." : "Server error.", bad ? "bad_request" : "server"));
            } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private void authStart(HttpExchange ex) throws IOException {
        String email = form(ex).getOrDefault("email", "").trim();
        if (!email.contains("@")) { reply(ex, 400, error("Enter a valid email.", "bad_email")); return; }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(email, code);
        System.out.println("code for " + email + ": " + code);
        reply(ex, 200, obj("status", "ok"));
    }

    private void authVerify(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        String email = f.getOrDefault("email", "").trim(), code = f.getOrDefault("code", "").trim();
        if (code.isEmpty() || !codes.remove(email, code)) { reply(ex, 400, error("Wrong or expired code.", "bad_code")); return; }
        String token = UUID.randomUUID().toString().replace("-", ""); // random (SecureRandom-based) 32 hex chars
        tokens.put(token, new Session(email, f.getOrDefault("label", "")));
        accounts.computeIfAbsent(email, e -> new Account(Instant.now(), new AtomicInteger()));
        reply(ex, 200, obj("status", "ok", "token", token, "account", accountJson(email)));
    }

    private void account(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null) reply(ex, 401, signedOut());
        else reply(ex, 200, obj("account", accountJson(s.email())));
    }

    private void draft(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Session s = session(ex);
        if (s == null) { reply(ex, 401, signedOut()); return; }
        Map<String, String> f = new HashMap<>();
        byte[] audio = multipart(body, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), f);
        String mode = f.getOrDefault("mode", "reply"), instruction = f.getOrDefault("instruction", "").trim();
        if (audio != null && instruction.isEmpty()) instruction = "(voice note, " + audio.length + " bytes)";
        boolean empty = mode.equals("write") && instruction.isEmpty();
        AtomicInteger used = accounts.get(s.email()).used();
        if ((empty ? used.get() : used.getAndUpdate(n -> n < limit ? n + 1 : n)) >= limit) {
            reply(ex, 402, error("Your Z plan has no drafts left this month.", "limit"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        if (empty) { frame(out, "error", obj("message", "Tell Z what to write.", "code", "empty")); return; }
        if (!f.getOrDefault("context", "").isBlank()) frame(out, "status", obj("text", "Reading the chat…"));
        if (audio != null) frame(out, "status", obj("text", "Listening to your voice note…"));
        frame(out, "status", obj("text", "Writing the draft…"));
        frame(out, "result", obj("draft", buildDraft(mode, instruction, f, audio != null)));
    }

    /** The "draft": built from the request fields by plain rules, nothing canned. */
    private static Map<String, Object> buildDraft(String mode, String instruction, Map<String, String> f, boolean voice) {
        String context = f.getOrDefault("context", ""), sel = f.getOrDefault("selected_text", "");
        List<String> lines = context.lines().map(String::trim).filter(l -> !l.isEmpty()).toList();
        String last = lines.isEmpty() ? "" : lines.get(lines.size() - 1).replaceFirst("^[^:]{1,30}:\\s+", "");
        String ask = clean(instruction.replaceFirst("(?i)^(please\\s+)?(say|tell (them|him|her)|reply|answer)(\\s+that)?\\s+", ""));
        List<Object> options = new ArrayList<>();
        String type = Map.of("write", "message", "rewrite", "rewrite", "translate", "translation").getOrDefault(mode, "reply"), subject;
        if (type.equals("message")) {
            subject = shorten(ask, 40);
            options.add(obj("label", "Message", "text", ask));
        } else if (type.equals("rewrite")) {
            subject = "Rewrite: " + shorten(sel, 30);
            String t = clean(sel.isBlank() ? last : sel), how = instruction.toLowerCase();
            if (how.contains("upper") || how.contains("caps")) t = t.toUpperCase();
            else if (how.contains("lower")) t = t.toLowerCase();
            if (how.contains("short")) t = t.replaceFirst("([.!?])\\s.*$", "$1");
            if (how.contains("polite")) t = "Hello! " + t + " Thank you.";
            options.add(obj("label", "Rewrite", "text", t));
        } else if (type.equals("translation")) {
            // No real translation: the cleaned text is only marked with the target language.
            String lang = f.getOrDefault("target_language", "").isBlank() ? "English" : f.get("target_language").trim();
            subject = lang + ": " + shorten(sel, 30);
            options.add(obj("label", lang, "text", "[" + lang + "] " + clean(sel)));
        } else {
            subject = last.isEmpty() ? "Reply" : "Re: " + shorten(last, 40);
            String style = f.getOrDefault("reply_style", "").trim(), topic = last.isEmpty() ? "your message" : "“" + shorten(last, 60) + "”";
            for (String[] st : STYLES)
                if (style.isEmpty() || style.equals(st[0]))
                    options.add(obj("label", st[0], "text", String.format(st[1], topic, !ask.isEmpty() ? ask : st[last.contains("?") ? 2 : 3])));
        }
        List<String> checked = new ArrayList<>(), found = new ArrayList<>(), notFound = new ArrayList<>(), signs = new ArrayList<>();
        if (!lines.isEmpty()) checked.add(lines.size() == 1 ? "the copied message" : "the chat (" + lines.size() + " lines)");
        if (!sel.isBlank()) checked.add("your selection");
        if (voice) checked.add("your voice note");
        String read = context + "\n" + sel;
        boolean orderId = false;
        for (Matcher m = ITEM.matcher(read); m.find(); ) {
            orderId |= m.group(1) != null;
            if (!found.contains(m.group())) found.add(m.group());
        }
        if (!orderId && read.toLowerCase().matches("(?s).*\\border.*")) notFound.add("order id");
        String code = find(CODE, read), money = find(MONEY, read), urgent = find(URGENT, read), link = find(LINK, read);
        String level = code != null || money != null && urgent != null ? "danger" : link != null && urgent != null ? "caution" : "none";
        if (!level.equals("none")) {
            if (code != null) signs.add("Asks for a code: " + code);
            if (money != null && urgent != null) signs.add("Asks for money: " + money);
            if (urgent != null) signs.add("Urgent wording: " + urgent);
            if (link != null) signs.add("Contains a link: " + link);
        }
        return obj("output_type", type, "subject", subject, "options", options,
                "private_note", obj("checked", checked, "found", found, "not_found", notFound),
                "scam_alert", obj("level", level, "signs", signs, "safe_step", switch (level) {
                    case "danger" -> "Do not share codes or send money. Call the company on its official number.";
                    case "caution" -> "Do not open the link. Go to the company's app or website yourself.";
                    default -> "";
                }));
    }

    /** Whitespace collapsed, first letter of each sentence capitalised, ending punctuation added. */
    private static String clean(String s) {
        s = s.trim().replaceAll("\\s+", " ");
        if (s.isEmpty()) return s;
        s = Pattern.compile("(^|[.!?] )(\\p{Ll})").matcher(s).replaceAll(m -> m.group(1) + m.group(2).toUpperCase());
        return ".!?…)".indexOf(s.charAt(s.length() - 1)) >= 0 ? s : s + ".";
    }

    private static String shorten(String s, int max) {
        s = s.trim().replaceAll("\\s+", " ");
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    private static String find(Pattern p, String s) {
        Matcher m = p.matcher(s);
        return m.find() ? m.group() : null;
    }

    /** Puts the text parts into fields and returns the bytes of the "audio" file part, or null. */
    private static byte[] multipart(byte[] body, String type, Map<String, String> fields) {
        Matcher b = Pattern.compile("^multipart/form-data;.*boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) throw new IllegalArgumentException("not multipart");
        byte[] audio = null;
        // ISO-8859-1 maps bytes 1:1 to chars, so the body is split as text and each part turned back into bytes.
        for (String part : ("\r\n" + new String(body, ISO_8859_1)).split(Pattern.quote("\r\n--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            String headers = h < 0 || part.startsWith("--") ? "" : part.substring(0, h);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            byte[] data = part.substring(h + 4).getBytes(ISO_8859_1);
            if (name.group(1).equals("audio") && headers.contains("filename=")) audio = data;
            else fields.put(name.group(1), new String(data, UTF_8));
        }
        return audio;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String p : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = p.split("=", 2);
            if (!p.isEmpty()) m.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
        return m;
    }

    private Session session(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("X-Z-Token");
        return token == null ? null : tokens.get(token);
    }

    private Map<String, Object> accountJson(String email) {
        Account a = accounts.get(email);
        int used = a.used().get();
        return obj("email", email, "plan_name", "Pro", "drafts_used", used, "drafts_limit", limit,
                "period_end", a.created().truncatedTo(DAYS).plus(30, DAYS).toString(), "can_draft", used < limit);
    }

    private static Map<String, Object> signedOut() { return error("Sign in again in the Acme Typer app.", "signed_out"); }

    private static Map<String, Object> error(String text, String code) { return obj("error", text, "code", code); }

    private static void frame(OutputStream out, String event, Object data) throws IOException {
        out.write(("event: " + event + "\ndata: " + json(data) + "\n\n").getBytes(UTF_8));
        out.flush();
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = json(body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Minimal one-line JSON writer for maps, lists, strings, numbers and booleans. */
    private static String json(Object v) {
        if (v instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(joining(",", "{", "}"));
        if (v instanceof List<?> l) return l.stream().map(StandInServer::json).collect(joining(",", "[", "]"));
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(v).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
