/*
 * MarketServer: a stand-in for the 双喜应用市场 backend (/api/v1/...), for local runs and tests.
 * It is not the real service. JDK 17 only, no dependencies, run with the single-file launcher:
 *
 *   java stubs/market-server/MarketServer.java <port> [crashFile] [dataDir]
 *
 * port 0 picks a free port. crashFile (POST /api/v1/crash appends one line per report) defaults to
 * a temp file. dataDir holds catalog.json and messages.json; it defaults to $MARKET_DATA_DIR, then
 * stubs/market-server under the working directory, then the working directory. Binds 127.0.0.1
 * and prints "MarketServer listening on http://127.0.0.1:<port>" once ready.
 *
 * All state is in memory and every answer is computed from the data files and the request. At
 * start each app's APK (a placeholder zip) is built and JAR-signed with a key made by the JDK's
 * keytool; sizeBytes, sha256 and signatureSha256 (SHA-256 of the signing certificate) come from
 * those files. APKs are served only with a ticket from /apps/{id}/download sent in the request
 * header X-Download-Ticket (or in the ?ticket= link that /latest hands out). Success is {"code":0,"data":...}; a logical failure is a non-zero
 * code with a message (HTTP 200); missing or invalid bearer tokens get HTTP 401.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.*;
import jdk.security.jarsigner.JarSigner;

public class MarketServer {
  static final Charset U = StandardCharsets.UTF_8;
  static final int TICKET_SECONDS = 300;
  static final String TICKET_HEADER = "X-Download-Ticket";
  static final SecureRandom RND = new SecureRandom();

  record Apk(String file, byte[] bytes, String sha256) {}
  record Ticket(String file, long expiresAt) {}
  record Account(String deviceId, String token, String nickname, String model, Set<String> favorites) {}
  record Resp(int status, String type, byte[] body) {}

  final List<Map<String, Object>> apps = new ArrayList<>();       // catalogue, in data order
  final Map<String, Map<String, Object>> byId = new HashMap<>();
  final Map<String, Apk> apkById = new HashMap<>(), apkByFile = new HashMap<>();
  // appId -> ("seed:n" | "device:<id>") -> review; insertion order is oldest first
  final Map<String, LinkedHashMap<String, Map<String, Object>>> reviews = new HashMap<>();
  final Map<String, Account> byDevice = new HashMap<>(), byToken = new HashMap<>();
  final Map<String, Ticket> tickets = new HashMap<>();
  final List<Object> hotWords, messages;
  final Path crashFile;
  String signatureSha256;

  public static void main(String[] a) throws Exception {
    int port = a.length > 0 ? Integer.parseInt(a[0]) : 0;
    Path crash = a.length > 1 && !a[1].isBlank() ? Path.of(a[1]).toAbsolutePath()
        : Files.createTempFile("market-server-crash", ".jsonl");
    Path dir = a.length > 2 ? Path.of(a[2]) : dataDir();
    MarketServer s = new MarketServer(dir, crash);
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", s::handle);
    http.setExecutor(Executors.newFixedThreadPool(16));
    http.start();
    System.out.println("MarketServer data " + dir.toAbsolutePath() + ", " + s.apps.size()
        + " apps; crash reports -> " + crash);
    System.out.println("MarketServer listening on http://127.0.0.1:" + http.getAddress().getPort());
    System.out.flush();
  }

  static Path dataDir() {
    String env = System.getenv("MARKET_DATA_DIR");
    if (env != null && !env.isBlank()) return Path.of(env);
    Path p = Path.of("stubs", "market-server");
    return Files.exists(p.resolve("catalog.json")) ? p : Path.of(".");
  }

  @SuppressWarnings("unchecked")
  MarketServer(Path dir, Path crash) throws Exception {
    crashFile = crash;
    if (crash.getParent() != null) Files.createDirectories(crash.getParent());
    Map<String, Object> cat = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("catalog.json"), U));
    Map<String, Object> msg = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("messages.json"), U));
    hotWords = (List<Object>) cat.getOrDefault("hotWords", List.of());
    messages = (List<Object>) msg.getOrDefault("items", List.of());
    for (Object o : (List<Object>) cat.get("apps")) {
      Map<String, Object> app = (Map<String, Object>) o;
      String id = str(app, "id");
      if (id.isBlank() || str(app, "packageName").isBlank() || byId.put(id, app) != null)
        throw new IllegalStateException("catalog.json: blank id/packageName or duplicate id: " + id);
      apps.add(app);
      LinkedHashMap<String, Map<String, Object>> rv = new LinkedHashMap<>();
      List<Object> seed = (List<Object>) app.remove("reviews");
      if (seed != null) for (int i = 0; i < seed.size(); i++) rv.put("seed:" + i, (Map<String, Object>) seed.get(i));
      reviews.put(id, rv);
    }
    buildApks();
  }

  // ---------------------------------------------------------------- APK building and signing
  void buildApks() throws Exception {
    Path tmp = Files.createTempDirectory("market-server-apks");
    Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(tmp)));
    Path ks = tmp.resolve("signer.p12");
    char[] pw = "market-stub".toCharArray();
    String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "market", "-keyalg", "RSA",
        "-keysize", "2048", "-validity", "3650", "-dname", "CN=Elbebex Market Stand-in,O=Elbebex,C=CN",
        "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", new String(pw),
        "-keypass", new String(pw)).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), U);
    if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(ks)) { store.load(in, pw); }
    Files.delete(ks);
    PrivateKey key = (PrivateKey) store.getKey("market", pw);
    java.security.cert.Certificate[] chain = store.getCertificateChain("market");
    signatureSha256 = sha256(chain[0].getEncoded());
    JarSigner signer = new JarSigner.Builder(key,
        CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain))).build();
    for (Map<String, Object> app : apps) {
      String id = str(app, "id"), pkg = str(app, "packageName"), file = id + "-" + lng(app.get("versionCode")) + ".apk";
      Path unsigned = tmp.resolve(file + ".unsigned"), signed = tmp.resolve(file);
      // Only the outline of an APK is built here: AndroidManifest.xml is plain-text XML and
      // classes.dex is a line of text, whereas a real APK holds its manifest in Android's compiled
      // binary XML and Dalvik bytecode in classes.dex. The package installer cannot parse these
      // files, so against them only the size, SHA-256 and signing-certificate checks can pass.
      try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(unsigned))) {
        z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        z.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- placeholder built by MarketServer -->\n"
            + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
            + "\" android:versionCode=\"" + lng(app.get("versionCode")) + "\" android:versionName=\""
            + str(app, "version") + "\"/>\n").getBytes(U));
        z.putNextEntry(new ZipEntry("classes.dex"));
        z.write(("dex placeholder for " + pkg + " (" + str(app, "name") + ")\n").getBytes(U));
      }
      // JarSigner writes only a JAR signature: the manifest, signature file and signature block
      // under META-INF, which Android calls the v1 scheme. The v2/v3 APK Signature Scheme block,
      // which the Android build tools normally add, is never written into these files.
      try (ZipFile zf = new ZipFile(unsigned.toFile()); OutputStream os = Files.newOutputStream(signed)) {
        signer.sign(zf, os);
      }
      Files.delete(unsigned);
      byte[] bytes = Files.readAllBytes(signed);
      Apk apk = new Apk(file, bytes, sha256(bytes));
      apkById.put(id, apk);
      apkByFile.put(file, apk);
    }
  }

  static void deleteTree(Path root) {
    try (var w = Files.walk(root)) {
      w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    } catch (IOException ignored) { }
  }

  // ---------------------------------------------------------------- HTTP plumbing
  void handle(HttpExchange x) {
    Resp r;
    try {
      String body = new String(x.getRequestBody().readAllBytes(), U);
      synchronized (this) { r = route(x, body); }
    } catch (IllegalArgumentException | ClassCastException e) {
      r = http(400, "请求格式错误: " + e.getMessage());
    } catch (Exception e) {
      e.printStackTrace();
      r = http(500, "服务器内部错误: " + e);
    }
    try (x) {
      x.getResponseHeaders().set("Content-Type", r.type);
      x.sendResponseHeaders(r.status, r.body.length);
      x.getResponseBody().write(r.body);
    } catch (IOException e) {
      System.err.println("MarketServer: response failed: " + e);
    }
  }

  static Resp json(int status, Object o) {
    return new Resp(status, "application/json; charset=utf-8", Json.write(o).getBytes(U));
  }
  static Resp ok(Object data) { return json(200, map("code", 0, "data", data)); }
  static Resp fail(int code, String message) { return json(200, map("code", code, "message", message)); }
  static Resp http(int status, String message) { return json(status, map("code", status, "message", message)); }

  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static Map<String, String> query(String raw) {
    Map<String, String> m = new HashMap<>();
    if (raw != null) for (String kv : raw.split("&")) {
      if (kv.isEmpty()) continue;
      int i = kv.indexOf('=');
      m.putIfAbsent(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), U),
          i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), U));
    }
    return m;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> obj(String body) {
    if (Json.parse(body) instanceof Map<?, ?> m) return (Map<String, Object>) m;
    throw new IllegalArgumentException("请求体须为 JSON 对象");
  }

  Account auth(HttpExchange x) {
    String h = x.getRequestHeaders().getFirst("Authorization");
    if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
    return byToken.get(h.substring(7).trim());
  }

  // ---------------------------------------------------------------- routes
  Resp route(HttpExchange x, String body) throws IOException {
    String m = x.getRequestMethod(), path = x.getRequestURI().getRawPath();
    Map<String, String> q = query(x.getRequestURI().getRawQuery());
    if (!path.startsWith("/api/v1/")) return http(404, "没有这个接口: " + m + " " + path);
    String[] p = Arrays.stream(path.substring(8).split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    boolean get = m.equals("GET"), post = m.equals("POST");
    String route = String.join("/", p);
    if (get && route.equals("apps")) return listApps(q);
    if (p.length >= 2 && p[0].equals("apps") && p.length <= 3) {
      Map<String, Object> app = byId.get(p[1]);
      String sub = p.length == 3 ? p[2] : "";
      boolean known = sub.isEmpty() && get || sub.equals("download") && get || sub.equals("latest") && get
          || sub.equals("reviews") && (get || post);
      if (known) {
        if (sub.equals("reviews") && post && auth(x) == null) return unauthorized();
        if (app == null) return fail(404, "应用不存在: " + p[1]);
        return switch (sub) {
          case "" -> ok(view(app));
          case "download" -> download(x, app);
          case "latest" -> latest(x, app, q);
          default -> post ? postReview(auth(x), app, body) : listReviews(app);
        };
      }
    }
    if (get && p.length == 2 && p[0].equals("files")) return file(x, p[1]);
    if (post && route.equals("checkupdates")) return checkUpdates(x, body);
    if (post && route.equals("user/device")) return register(body);
    if ((get || post) && route.equals("user/favorites")) {
      Account acc = auth(x);
      if (acc == null) return unauthorized();
      return get ? ok(map("items", acc.favorites().stream().map(byId::get).filter(Objects::nonNull)
          .map(this::view).collect(Collectors.toList()))) : setFavorite(acc, body);
    }
    if (get && route.equals("messages")) return ok(map("items", messages));
    if (get && route.equals("search/suggest")) return suggest(q);
    if (post && route.equals("crash")) return crash(body);
    return http(404, "没有这个接口: " + m + " " + path);
  }

  static Resp unauthorized() { return http(401, "需要设备令牌（Authorization: Bearer <token>）"); }

  /** The app as the client sees it: catalogue fields plus the APK size and live ratings. */
  Map<String, Object> view(Map<String, Object> app) {
    Map<String, Object> v = new LinkedHashMap<>(app);
    v.remove("hidden");
    v.put("sizeBytes", (long) apkById.get(str(app, "id")).bytes().length);
    long n = lng(app.get("ratingCount"));
    double sum = num(app.get("ratingAvg")) * n;
    for (var e : reviews.get(str(app, "id")).entrySet())
      if (e.getKey().startsWith("device:")) { sum += num(e.getValue().get("rating")); n++; }
    v.put("ratingAvg", n == 0 ? 0.0 : Math.round(sum / n * 100) / 100.0);
    v.put("ratingCount", n);
    return v;
  }

  Resp listApps(Map<String, String> q) {
    String sort = q.getOrDefault("sort", "download");
    String key = sort.equals("download") ? "downloadCount" : sort.equals("rating") ? "ratingAvg" : null;
    if (key == null) return fail(400, "sort 只能是 download 或 rating");
    String kw = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT), cat = q.getOrDefault("category", "").trim();
    List<Map<String, Object>> items = apps.stream().filter(a -> !hidden(a))
        .filter(a -> cat.isEmpty() || cat.equals(str(a, "category")))
        .filter(a -> kw.isEmpty() || (str(a, "name") + "\n" + str(a, "summary") + "\n" + str(a, "category"))
            .toLowerCase(Locale.ROOT).contains(kw))
        .map(this::view)
        .sorted(Comparator.comparingDouble((Map<String, Object> v) -> num(v.get(key))).reversed())
        .collect(Collectors.toList());
    return ok(map("items", items));
  }

  String fileUrl(HttpExchange x, Apk apk) {
    String host = x.getRequestHeaders().getFirst("Host");
    if (host == null || host.isBlank()) host = "127.0.0.1:" + x.getLocalAddress().getPort();
    return "http://" + host + "/api/v1/files/" + apk.file();
  }

  Resp download(HttpExchange x, Map<String, Object> app) {
    if (str(app, "beianNo").isBlank()) return fail(451, "未备案，不可分发");
    Apk apk = apkById.get(str(app, "id"));
    String ticket = issueTicket(apk);
    return ok(map("url", fileUrl(x, apk), "sizeBytes", apk.bytes().length, "sha256", apk.sha256(),
        "signatureSha256", signatureSha256, "verifyRequired", List.of("sha256", "signature"),
        "ticket", ticket, "ticketExpiresIn", TICKET_SECONDS));
  }

  String issueTicket(Apk apk) {
    long now = System.currentTimeMillis();
    tickets.values().removeIf(t -> t.expiresAt() < now);
    String ticket = randomHex(16);
    tickets.put(ticket, new Ticket(apk.file(), now + TICKET_SECONDS * 1000L));
    return ticket;
  }

  // the ticket comes in the header, or in the link that /latest hands out (?ticket=...)
  Resp file(HttpExchange x, String name) {
    Apk apk = apkByFile.get(name);
    if (apk == null) return http(404, "文件不存在: " + name);
    String t = x.getRequestHeaders().getFirst(TICKET_HEADER), qs = x.getRequestURI().getRawQuery();
    if (t == null && qs != null && qs.startsWith("ticket=")) t = qs.substring(7);
    Ticket tk = t == null ? null : tickets.get(t.trim());
    if (tk == null || !tk.file().equals(name) || tk.expiresAt() < System.currentTimeMillis())
      return http(403, "下载票据缺失、无效或已过期（请求头 " + TICKET_HEADER + "）");
    return new Resp(200, "application/vnd.android.package-archive", apk.bytes());
  }

  Resp latest(HttpExchange x, Map<String, Object> app, Map<String, String> q) {
    long cur;
    try { cur = Long.parseLong(q.getOrDefault("versionCode", "0").trim()); }
    catch (NumberFormatException e) { return fail(400, "versionCode 须为整数"); }
    long vc = lng(app.get("versionCode"));
    if (vc <= cur) return ok(null);
    Apk apk = apkById.get(str(app, "id"));
    return ok(map("version", str(app, "version"), "versionCode", vc, "sizeBytes", apk.bytes().length,
        "changelog", str(app, "changelog"), "sha256", apk.sha256(), "signatureSha256", signatureSha256,
        "url", fileUrl(x, apk) + "?ticket=" + issueTicket(apk)));
  }

  Resp checkUpdates(HttpExchange x, String body) {
    if (!(obj(body).get("installed") instanceof List<?> installed)) return fail(400, "installed 须为数组");
    List<Object> updates = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (Object o : installed) {
      if (!(o instanceof Map<?, ?> e) || !seen.add(String.valueOf(e.get("packageName")))) continue;
      Map<String, Object> app = apps.stream().filter(a -> str(a, "packageName").equals(e.get("packageName")))
          .findFirst().orElse(null);
      if (app == null || lng(app.get("versionCode")) <= lng(e.get("versionCode"))) continue;
      Apk apk = apkById.get(str(app, "id"));
      updates.add(map("appId", str(app, "id"), "name", str(app, "name"), "packageName", str(app, "packageName"),
          "version", str(app, "version"), "versionCode", lng(app.get("versionCode")),
          "sizeBytes", apk.bytes().length, "sha256", apk.sha256(), "url", fileUrl(x, apk),
          "icon", str(app, "icon")));
    }
    return ok(map("updates", updates));
  }

  Resp listReviews(Map<String, Object> app) {
    List<Object> items = new ArrayList<>(reviews.get(str(app, "id")).values());
    Collections.reverse(items);
    return ok(map("items", items));
  }

  Resp postReview(Account acc, Map<String, Object> app, String body) {
    Map<String, Object> b = obj(body);
    Object r = b.get("rating"), c = b.getOrDefault("content", "");
    if (!(r instanceof Number n) || n.doubleValue() != Math.rint(n.doubleValue()) || n.doubleValue() < 1
        || n.doubleValue() > 5) return fail(400, "评分须为 1 到 5 的整数");
    if (!(c instanceof String s)) return fail(400, "content 须为字符串");
    String content = s.trim();
    if (content.codePointCount(0, content.length()) > 500) return fail(400, "评价内容不能超过 500 字");
    LinkedHashMap<String, Map<String, Object>> rv = reviews.get(str(app, "id"));
    String key = "device:" + acc.deviceId();
    rv.remove(key);   // one review per device: the new one replaces the old and becomes newest
    rv.put(key, map("nickname", acc.nickname(), "rating", n.longValue(), "content", content,
        "ts", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "reply", ""));
    Map<String, Object> v = view(app);
    return ok(map("ratingAvg", v.get("ratingAvg"), "ratingCount", v.get("ratingCount")));
  }

  Resp register(String body) {
    Map<String, Object> b = obj(body);
    String did = str(b, "deviceId").trim();
    if (did.isEmpty()) return fail(400, "deviceId 不能为空");
    Account acc = byDevice.get(did);
    if (acc == null) {
      String nick = str(b, "nickname").trim();
      acc = new Account(did, randomHex(24), nick.isEmpty() ? "双喜用户" : nick, str(b, "model"), new LinkedHashSet<>());
      byDevice.put(did, acc);
      byToken.put(acc.token(), acc);
    }
    return ok(map("token", acc.token(), "nickname", acc.nickname()));
  }

  Resp setFavorite(Account acc, String body) {
    Map<String, Object> b = obj(body);
    String id = str(b, "appId"), action = str(b, "action");
    if (!byId.containsKey(id)) return fail(404, "应用不存在: " + id);
    if (action.equals("add")) acc.favorites().add(id);
    else if (action.equals("remove")) acc.favorites().remove(id);
    else return fail(400, "action 只能是 add 或 remove");
    return ok(map("appId", id, "favorite", acc.favorites().contains(id)));
  }

  Resp suggest(Map<String, String> q) {
    String kw = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
    List<Object> hits = kw.isEmpty() ? List.of() : apps.stream()
        .filter(a -> !hidden(a) && str(a, "name").toLowerCase(Locale.ROOT).contains(kw))
        .sorted(Comparator.comparingDouble((Map<String, Object> a) -> num(a.get("downloadCount"))).reversed())
        .limit(8).map(a -> map("id", str(a, "id"), "name", str(a, "name"))).collect(Collectors.toList());
    return ok(map("apps", hits, "words", hotWords));
  }

  Resp crash(String body) throws IOException {
    String line = body.replaceAll("[\\r\\n]+", " ").trim();
    if (line.isEmpty()) return fail(400, "崩溃报告为空");
    Files.writeString(crashFile, line + "\n", U, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    return ok(null);
  }

  // ---------------------------------------------------------------- small helpers
  static boolean hidden(Map<String, Object> a) { return Boolean.TRUE.equals(a.get("hidden")); }
  static String str(Map<?, ?> m, String k) { Object o = m.get(k); return o == null ? "" : String.valueOf(o); }
  static double num(Object o) { return o instanceof Number n ? n.doubleValue() : 0; }
  static long lng(Object o) {
    if (o instanceof Number n) return n.longValue();
    try { return Long.parseLong(String.valueOf(o).trim()); } catch (NumberFormatException e) { return 0; }
  }
  static String randomHex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); return HexFormat.of().formatHex(b); }
  static String sha256(byte[] b) throws NoSuchAlgorithmException {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
  }

  /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, integers Long, other numbers Double. */
  static final class Json {
    final String s;
    int i;
    Json(String s) { this.s = s; }

    static Object parse(String s) {
      Json j = new Json(s);
      Object v = j.value();
      j.ws();
      if (j.i != s.length()) throw j.err();
      return v;
    }
    IllegalArgumentException err() { return new IllegalArgumentException("JSON 格式错误，位置 " + i); }
    void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }
    char next() { if (i >= s.length()) throw err(); return s.charAt(i++); }
    boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
    void expect(char c) { if (!eat(c)) throw err(); }

    Object value() {
      ws();
      if (i >= s.length()) throw err();
      char c = s.charAt(i);
      if (c == '{') {
        i++;
        Map<String, Object> m = new LinkedHashMap<>();
        if (eat('}')) return m;
        do { ws(); if (i >= s.length() || s.charAt(i) != '"') throw err(); String k = string(); expect(':'); m.put(k, value()); }
        while (eat(','));
        expect('}');
        return m;
      }
      if (c == '[') {
        i++;
        List<Object> l = new ArrayList<>();
        if (eat(']')) return l;
        do l.add(value()); while (eat(','));
        expect(']');
        return l;
      }
      return c == '"' ? string() : c == 't' ? literal("true", true) : c == 'f' ? literal("false", false)
          : c == 'n' ? literal("null", null) : number();
    }
    Object literal(String w, Object v) { if (!s.startsWith(w, i)) throw err(); i += w.length(); return v; }
    Object number() {
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      String t = s.substring(start, i);
      if (t.isEmpty()) throw err();
      if (t.matches("-?\\d+")) try { return Long.parseLong(t); } catch (NumberFormatException ignored) { }
      return Double.parseDouble(t);   // NumberFormatException is an IllegalArgumentException
    }
    String string() {
      i++;
      StringBuilder b = new StringBuilder();
      for (char c; (c = next()) != '"'; ) {
        if (c < 0x20) throw err();
        if (c != '\\') { b.append(c); continue; }
        char e = next();
        int k = "\"\\/bfnrt".indexOf(e);
        if (k >= 0) b.append("\"\\/\b\f\n\r\t".charAt(k));
        else if (e == 'u' && i + 4 <= s.length()) { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
        else throw err();
      }
      return b.toString();
    }

    static String write(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }
    static void write(StringBuilder b, Object o) {
      if (o == null) b.append("null");
      else if (o instanceof String str) quote(b, str);
      else if (o instanceof Map<?, ?> m) {
        b.append('{');
        int n = 0;
        for (var e : m.entrySet()) {
          if (n++ > 0) b.append(',');
          quote(b, String.valueOf(e.getKey()));
          b.append(':');
          write(b, e.getValue());
        }
        b.append('}');
      } else if (o instanceof Collection<?> c) {
        b.append('[');
        int n = 0;
        for (Object e : c) { if (n++ > 0) b.append(','); write(b, e); }
        b.append(']');
      } else if (o instanceof Double d && (d.isNaN() || d.isInfinite())) b.append("null");
      else if (o instanceof Number || o instanceof Boolean) b.append(o);
      else quote(b, String.valueOf(o));
    }
    static void quote(StringBuilder b, String s) {
      b.append('"');
      for (int k = 0; k < s.length(); k++) {
        char c = s.charAt(k);
        int e = "\"\\\n\r\t".indexOf(c);
        if (e >= 0) b.append('\\').append("\"\\nrt".charAt(e));
        else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      }
      b.append('"');
    }
  }
}
