package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoWSD;

/**
 * Stand-in for the app's servers, on one port: the HTTP API (reached through the JVM proxy setting,
 * so requests come in absolute form, http://api.example/?method=...), the files it hands out under
 * http://api.example/ (uploads, drawn placeholder pictures, pages), and the socket.io 0.9 chat.
 * Usage: java standin.Server port dataFile logFile
 */
public final class Server extends NanoWSD {
    static final Set<String> ENVELOPE = Set.of("method", "plat", "os", "channel", "cver", "ctype", "cspec", "token", "app_key", "unique_cart");
    static Writer logFile;
    final Store store;

    Server(int port, Store store) {
        super(port);
        this.store = store;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        logFile = new FileWriter(args[2]);
        Server s = new Server(port, new Store(args[1], port));
        s.start(0, false);
        log(time() + " START port " + port + " data " + args[1]);
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }).scheduleAtFixedRate(Chat::heartbeat, 25, 25, TimeUnit.SECONDS);
    }

    static synchronized void log(String line) {
        System.out.println(line);
        try {
            logFile.write(line + "\n");
            logFile.flush();
        } catch (Exception ignored) {
        }
    }

    static String time() { return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()); }

    @Override
    protected WebSocket openWebSocket(IHTTPSession session) { return new Chat(session, store); }

    @Override
    protected Response serveHttp(IHTTPSession s) {
        try {
            String uri = s.getUri().replaceFirst("^[a-zA-Z]+://[^/]*", "");
            Map<String, String> files = new HashMap<>();
            if (s.getMethod() == Method.POST || s.getMethod() == Method.PUT) s.parseBody(files);
            Map<String, String> p = new HashMap<>();
            for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) p.put(e.getKey(), e.getValue().get(0));
            if (uri.startsWith("/socket.io/1")) {
                String sid = UUID.randomUUID().toString().replace("-", "");
                Chat.sids.put(sid, p.getOrDefault("ucode", ""));
                log(time() + " HANDSHAKE ucode=" + p.get("ucode") + " sid=" + sid);
                return newFixedLengthResponse(Response.Status.OK, "text/plain", sid + ":60:60:websocket");
            }
            String method = p.get("method");
            if (method != null) {
                byte[] file = files.containsKey("data") ? Files.readAllBytes(Path.of(files.get("data"))) : null;
                JSONObject r = store.call(method, p, file);
                StringBuilder line = new StringBuilder(time()).append(' ').append(method);
                p.forEach((k, v) -> {
                    if (!ENVELOPE.contains(k) && !(k.equals("data") && file != null))
                        line.append(' ').append(k).append('=').append(v == null || v.length() <= 60 ? v : v.substring(0, 60) + "…");
                });
                if (file != null) line.append(" data=<").append(file.length).append(" bytes>");
                log(line.append(" -> ").append(r.optInt("result")).append(' ').append(r.optString("message")).toString());
                return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", r.toString());
            }
            byte[] body = uri.startsWith("/pic/") ? picture(uri) : store.files.get(uri);
            String mime = uri.endsWith(".png") ? "image/png" : uri.endsWith(".jpg") ? "image/jpeg" : uri.endsWith(".amr") ? "audio/amr" : "application/octet-stream";
            String html = body != null ? null : uri.startsWith("/page/") ? page(uri.substring(6), p)
                    : uri.equals("/RegisterUpgrade/index") || uri.equals("/Home/Apply/license.html") ? page(uri.substring(1), p) : null;
            Response answer = body != null ? newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(body), body.length)
                    : html != null ? newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html)
                    : newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found: " + uri);
            log(time() + " " + s.getMethod() + " " + uri + " -> " + answer.getStatus().getRequestStatus());
            return answer;
        } catch (Exception e) {
            log(time() + " ERROR " + e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", Store.err("服务器错误").toString());
        }
    }

    /** A plain placeholder PNG of one colour, drawn once per name. */
    byte[] picture(String uri) throws Exception {
        if (!uri.endsWith(".png")) return null;
        byte[] b = store.files.get(uri);
        if (b != null) return b;
        String name = uri.substring(5);
        boolean avatar = name.startsWith("avatar"), banner = name.startsWith("banner");
        BufferedImage img = new BufferedImage(avatar ? 120 : banner ? 720 : 480, avatar ? 120 : banner ? 300 : 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.35f, 0.85f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        store.files.put(uri, out.toByteArray());
        return out.toByteArray();
    }

    /**
     * Pages the app opens in its web views, drawn from the store: news/ID, banner/N, scramble/ID, quotation/ID, msg/ID, chief/ID, download/N,
     * the certification upgrade page (RegisterUpgrade/index?ucode=&city_name=&city_code=, which certifies nothing) and the terms (Home/Apply/license.html).
     */
    String page(String path, Map<String, String> p) {
        String[] kv = path.split("/", 2);
        String id = kv.length > 1 ? kv[1].replaceFirst("\\?.*", "") : "";
        StringBuilder h = new StringBuilder("<html><head><meta charset='utf-8'><title>");
        synchronized (store) {
            switch (kv[0]) {
                case "news": {
                    JSONObject n = store.find("news", "news_id", id);
                    if (n == null) return null;
                    h.append(n.getString("short_title")).append("</title></head><body><h3>").append(n.getString("short_title")).append("</h3><p>")
                            .append(n.optString("video_summary")).append("</p>");
                    for (Object u : n.getJSONArray("img_list")) h.append("<img width='100%' src='").append(u).append("'/>");
                    break;
                }
                case "banner": {
                    int i = (int) Store.num(id, 0) - 1;
                    JSONArray b = store.arr("banners");
                    if (i < 0 || i >= b.length()) return null;
                    h.append(b.getJSONObject(i).getString("title")).append("</title></head><body><h3>").append(b.getJSONObject(i).getString("title"))
                            .append("</h3><img width='100%' src='").append(b.getJSONObject(i).getString("pic_url")).append("'/>");
                    break;
                }
                case "scramble": {
                    JSONObject sc = store.find("scrambles", "scramble_id", id);
                    if (sc == null) return null;
                    h.append(sc.getString("title")).append("</title></head><body><h3>").append(sc.getString("title")).append("</h3><p>").append(sc.getString("text"))
                            .append("</p><p>已抢 ").append(sc.getJSONArray("grabs").length()).append(" / ").append(sc.getInt("quota")).append("</p>");
                    break;
                }
                case "quotation": {
                    JSONObject q = store.find("quotations", "quotation_id", id);
                    if (q == null) return null;
                    double total = Store.total(q.getJSONArray("rooms"));
                    h.append(q.getString("quotation_name")).append("</title></head><body><h3>").append(q.getString("quotation_name")).append("</h3><table border='1'>");
                    for (JSONObject r : Store.objs(q.getJSONArray("rooms"))) {
                        h.append("<tr><th colspan='4'>").append(r.optString("room_name")).append(" ").append(r.optDouble("room_quote")).append("元</th></tr>");
                        for (JSONObject it : Store.objs(r.optJSONArray("room_item_list")))
                            h.append("<tr><td>").append(it.optString("item_name")).append("</td><td>").append(it.optDouble("item_num")).append(it.optString("item_unit"))
                                    .append("</td><td>").append(it.optDouble("item_price")).append("</td><td>").append(it.optString("item_note")).append("</td></tr>");
                    }
                    h.append("</table><p>合计 ").append(total).append(" 元</p>");
                    break;
                }
                case "msg": {
                    JSONObject m = store.find("sysmsgs", "msg_id", id);
                    if (m == null) return null;
                    h.append("系统消息</title></head><body><p>").append(m.getString("text")).append("</p>");
                    break;
                }
                case "chief": {
                    JSONObject u = store.find("users", "userid", id);
                    if (u == null) return null;
                    h.append(u.getString("name")).append("</title></head><body><h3>工长 ").append(u.getString("name")).append("</h3><img src='").append(u.optString("picurl")).append("'/>");
                    break;
                }
                case "download": {
                    JSONObject a = store.db.getJSONObject("app");
                    h.append("下载</title></head><body><h3>版本 ").append(a.optString("ver")).append(" (").append(a.getInt("cver")).append(")</h3><pre>").append(a.getString("body")).append("</pre>");
                    break;
                }
                case "RegisterUpgrade": {
                    JSONObject u = store.userByUcode(p.get("ucode"));
                    if (u == null) return null;
                    h.append("认证升级</title></head><body><h3>工长 ").append(u.optString("name")).append(" 认证升级</h3><p>城市 ")
                            .append(p.getOrDefault("city_name", "")).append(" (").append(p.getOrDefault("city_code", "")).append(")</p>");
                    break;
                }
                case "Home":
                    h.append("服务协议</title></head><body><h3>服务协议</h3><p>使用本应用即表示同意按实填写资料、文明交流，并对发布的信息负责。</p>");
                    break;
                default:
                    return null;
            }
        }
        return h.append("</body></html>").toString();
    }
}
