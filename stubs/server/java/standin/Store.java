package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's API server: the in-memory store, loaded from data.json, and every API
 * method the app calls. Each reply is computed from the store and the request; calls change the store.
 */
final class Store {
    static final String BASE = "http://api.example";
    /** Methods that work without a ucode; every other method needs a known one. */
    static final Set<String> OPEN = Set.of("info", "aboutUs", "blogin", "register", "sendRegisterSMS", "smspw",
            "pwcheck", "newpw", "chiefIndex", "getdynamic", "newsList", "newsDetail", "getrecruitlist", "getjoblist",
            "filterProjectCooperationList", "projectCooperationFilterOption", "getjobsinfo", "chiefInfo",
            "chiefCommentList", "statuslist", "suggest", "project", "im");
    static final List<String> ROOM_ORDER = List.of("ws", "kt", "cf", "wsj", "yt", "sf", "ymj", "cwj", "sdzh", "cczh");

    final JSONObject db;
    final int port;
    final Map<String, String> codes = new HashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Random rnd = new Random();
    long clock;
    int seq = 100000;

    Store(String dataFile, int port) throws Exception {
        this.port = port;
        db = new JSONObject(Files.readString(Path.of(dataFile)));
        long start = System.currentTimeMillis();
        clock = start;
        for (String k : db.keySet()) {
            JSONArray a = db.optJSONArray(k);
            if (a == null) continue;
            for (JSONObject o : objs(a)) {
                times(o, start);
                if (o.has("comments")) objs(o.getJSONArray("comments")).forEach(c -> times(c, start));
            }
        }
        for (JSONObject p : objs(arr("projects"))) {
            if (p.has("alert_stamp_in")) p.put("alert", start / 1000 + p.getLong("alert_stamp_in"));
            p.put("work_time", fmt("yyyy-MM-dd 10:00", p.getLong("t") + 2 * 86400000L));
        }
        for (JSONObject q : objs(arr("quotations"))) {
            q.put("ord", q.getLong("t"));
            if (!q.has("rooms")) q.put("rooms", buildRooms(q.getJSONObject("spec"), null));
        }
        for (JSONObject c : objs(arr("chats"))) c.put("send_time", c.getLong("t"));
    }

    static void times(JSONObject o, long start) {
        if (o.has("ago")) o.put("t", start - 1000L * o.getLong("ago")).remove("ago");
    }

    // ---------------------------------------------------------------- helpers
    JSONArray arr(String name) {
        if (!db.has(name)) db.put(name, new JSONArray());
        return db.getJSONArray(name);
    }

    static List<JSONObject> objs(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.getJSONObject(i));
        return l;
    }

    JSONObject find(String name, String key, String val) {
        for (JSONObject o : objs(arr(name))) if (o.optString(key).equals(val)) return o;
        return null;
    }

    /** The record of that list with that id, owned by the user, or null. */
    JSONObject own(String name, String key, String val, JSONObject me) {
        JSONObject o = find(name, key, val);
        return o != null && o.optString("uid").equals(me.optString("userid")) ? o : null;
    }

    void remove(String name, JSONObject o) {
        JSONArray a = arr(name);
        for (int i = 0; i < a.length(); i++) if (a.opt(i) == o) { a.remove(i); return; }
    }

    /** Records of a list that pass the filter, newest first (by 't'), older than the cursor, at most limit. */
    List<JSONObject> page(String name, Predicate<JSONObject> f, long before, int limit) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : objs(arr(name))) if (f.test(o) && o.optLong("t") < before) l.add(o);
        l.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("t")).reversed());
        return l.subList(0, Math.min(limit, l.size()));
    }

    synchronized long now() { return clock = Math.max(System.currentTimeMillis(), clock + 1); }

    synchronized String newId() { return String.valueOf(++seq); }

    static JSONObject ok(Object data, String msg) {
        JSONObject r = new JSONObject().put("result", 1).put("message", msg);
        return data == null ? r : r.put("data", data);
    }

    static JSONObject ok(Object data) { return ok(data, ""); }

    static JSONObject err(String msg) { return new JSONObject().put("result", 0).put("message", msg); }

    static JSONObject pick(JSONObject src, String... keys) {
        JSONObject o = new JSONObject();
        for (String k : keys) if (src.has(k)) o.put(k, src.get(k));
        return o;
    }

    static JSONObject copy(JSONObject o) { return new JSONObject(o.toString()); }

    static String fmt(String pattern, long t) { return new SimpleDateFormat(pattern).format(new Date(t)); }

    static long num(String s, long def) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty() || s.equals("null"); }

    static JSONArray list(List<JSONObject> l) { return new JSONArray(l); }

    String url(byte[] data, String ext) {
        String path = "/upload/" + newId() + "." + ext;
        files.put(path, data);
        return BASE + path;
    }

    String cityName(Map<String, String> p) {
        String code = p.getOrDefault("city_code", "");
        String n = db.getJSONObject("cities").optString(code, "");
        return !n.isEmpty() ? n : p.getOrDefault("city_name", code);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Undoes CC.encodePassword: Base64(md5hex[0,8) + Base64(raw) + md5hex[10,14)); null if it is not one. */
    static String password(String enc) {
        try {
            String s = new String(Base64.getMimeDecoder().decode(enc.trim().replace(' ', '+')), StandardCharsets.UTF_8);
            String raw = new String(Base64.getMimeDecoder().decode(s.substring(8, s.length() - 4)), StandardCharsets.UTF_8);
            String md5 = hex(MessageDigest.getInstance("MD5").digest(raw.getBytes(StandardCharsets.UTF_8)));
            boolean good = (s.substring(0, 8) + s.substring(s.length() - 4)).equalsIgnoreCase(md5.substring(0, 8) + md5.substring(10, 14));
            return good && raw.length() >= 6 ? raw : null;
        } catch (Exception e) {
            return null;
        }
    }

    JSONObject userByTel(String tel) { return find("users", "tel", tel); }

    JSONObject userByUcode(String uc) { return blank(uc) ? null : find("users", "ucode", uc); }

    String sms(String tel) {
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(tel, code);
        Server.log("SMS " + tel + " " + code);
        return code;
    }

    boolean code(String tel, String code) { return tel != null && code != null && code.equals(codes.get(tel)); }

    JSONObject account(JSONObject u) {
        if (!u.has("ucode")) u.put("ucode", "uc" + Long.toHexString(rnd.nextLong()));
        return pick(u, "userid", "name", "ucode", "usertype", "picurl", "tel", "assortment").put("server_time", now());
    }

    // ---------------------------------------------------------------- API
    synchronized JSONObject call(String method, Map<String, String> p, byte[] file) {
        String m = method.substring(method.lastIndexOf('.') + 1);
        JSONObject me = null;
        if (p.containsKey("ucode") || !OPEN.contains(m)) {
            me = userByUcode(p.get("ucode"));
            if (me == null) return err("登录已失效，请重新登录");
        }
        try {
            return api(method, m, p, file, me);
        } catch (RuntimeException e) {
            return err("请求参数错误：" + e.getMessage());
        }
    }

    JSONObject api(String method, String m, Map<String, String> p, byte[] file, JSONObject me) {
        String uid = me == null ? "" : me.getString("userid");
        String id = p.getOrDefault("id", "");
        long cursor = num(p.getOrDefault("last_access_time", ""), Long.MAX_VALUE);
        switch (method) {
            case "app.system.info": return ok(copy(db.getJSONObject("app")));
            case "app.system.aboutUs":
                return ok(new JSONObject().put("content", db.getString("about")).put("tel", db.getJSONObject("app").getString("tel")));
            case "app.upload.project":
            case "app.upload.im":
                if (file == null) return err("没有收到文件");
                return ok(new JSONObject().put("url", url(file, "1".equals(p.get("type")) ? "amr" : "jpg")));
        }
        switch (m) {
            // ------------------------------------------------ accounts
            case "sendRegisterSMS": {
                String tel = p.getOrDefault("mobile", "");
                if (!tel.matches("1\\d{10}")) return err("手机号格式不正确");
                if (userByTel(tel) != null) return err("该手机号已注册");
                sms(tel);
                return ok(null, "验证码已发送");
            }
            case "smspw": {
                String tel = p.getOrDefault("tel", "");
                if (userByTel(tel) == null) return err("该手机号未注册");
                sms(tel);
                return ok(null, "验证码已发送");
            }
            case "pwcheck": return code(p.get("tel"), p.get("code")) ? ok(null, "验证通过") : err("验证码错误");
            case "newpw": {
                JSONObject u = userByTel(p.getOrDefault("tel", ""));
                if (u == null) return err("该手机号未注册");
                if (!code(p.get("tel"), p.get("code"))) return err("验证码错误");
                String pw = password(p.getOrDefault("new_pw", ""));
                if (pw == null) return err("密码至少6位");
                u.put("password", pw);
                codes.remove(p.get("tel"));
                return ok(null, "密码已重置");
            }
            case "register": {
                String tel = p.getOrDefault("mobile", "");
                if (userByTel(tel) != null) return err("该手机号已注册");
                if (!code(tel, p.get("sms_code"))) return err("验证码错误");
                String pw = password(p.getOrDefault("password", ""));
                if (pw == null) return err("密码至少6位");
                codes.remove(tel);
                JSONObject u = new JSONObject().put("userid", newId()).put("tel", tel).put("password", pw)
                        .put("name", "工长" + tel.substring(7)).put("usertype", 1).put("assortment", "C").put("picurl", "").put("t", now());
                arr("users").put(u);
                arr("sysmsgs").put(new JSONObject().put("msg_id", newId()).put("uid", u.get("userid")).put("type", 1).put("url", "")
                        .put("text", "欢迎加入工长助手，完成工长认证后可使用更多功能。").put("need_ucode", false).put("t", now()));
                return ok(account(u), "注册成功");
            }
            case "blogin": {
                JSONObject u = userByTel(p.getOrDefault("username", ""));
                if (u == null) return err("账号不存在");
                if (!u.getString("password").equals(password(p.getOrDefault("password", "")))) return err("密码错误");
                return ok(account(u), "登录成功");
            }
            case "password": {
                if (!me.getString("password").equals(password(p.getOrDefault("old_pw", "")))) return err("原密码错误");
                String pw = password(p.getOrDefault("new_pw", ""));
                if (pw == null) return err("新密码至少6位");
                me.put("password", pw);
                return ok(null, "密码修改成功");
            }
            case "changeUserName": {
                String name = p.getOrDefault("username", "").trim();
                if (name.isEmpty() || name.length() > 20) return err("姓名应为1到20个字");
                me.put("name", name);
                return ok("修改成功");
            }
            case "changeAvatar":
                if (file == null) return err("没有收到图片");
                me.put("picurl", url(file, "jpg"));
                return ok(new JSONObject().put("avatar", me.getString("picurl")));

            // ------------------------------------------------ homepage, news, foremen
            case "chiefIndex": {
                JSONObject d = new JSONObject().put("server_time", String.valueOf(now()))
                        .put("owner_count", arr("customers").length())
                        .put("workorder_count", objs(arr("projects")).stream().filter(x -> x.getInt("house_step") < 40).count())
                        .put("contract_count", objs(arr("projects")).stream().filter(x -> x.getInt("house_step") >= 40).count())
                        .put("quotation_preview", db.optString("quotation_preview"));
                List<JSONObject> r = page("recruits", x -> true, Long.MAX_VALUE, 1), j = page("jobs", x -> true, Long.MAX_VALUE, 1),
                        c = page("cooperations", x -> true, Long.MAX_VALUE, 1), n = page("news", x -> true, Long.MAX_VALUE, 1);
                boolean job = !j.isEmpty() && (r.isEmpty() || j.get(0).getLong("t") > r.get(0).getLong("t"));
                if (job) r = j;
                d.put("job_recruit_type", fresh(r, cursor, r.isEmpty() ? "" : r.get(0).getString("city_name") + (job ? " 找活：" : " 招工：")
                        + recruit(r.get(0)).getString("workcate") + " " + recruit(r.get(0)).getString("pay")));
                d.put("project_cooperation_type", fresh(c, cursor, c.isEmpty() ? "" : coop(c.get(0)).getString("city_name") + " " + coop(c.get(0)).getString("house_type_name") + " " + c.get(0).getInt("area") + "平米"));
                d.put("recreation_type", fresh(n, cursor, n.isEmpty() ? "" : n.get(0).getString("short_title")));
                JSONArray banners = new JSONArray();
                objs(arr("banners")).forEach(b -> banners.put(pick(b, "pic_url", "title", "link_url", "type", "scramble_id")));
                JSONArray dyn = new JSONArray();
                page("dynamics", x -> true, Long.MAX_VALUE, 5).forEach(x -> dyn.put(dynamic(x)));
                return ok(d.put("focus_list", banners).put("dynamic", dyn));
            }
            case "getdynamic": {
                JSONArray l = new JSONArray();
                page("dynamics", x -> true, cursor, 20).forEach(x -> l.put(dynamic(x)));
                return ok(new JSONObject().put("list", l));
            }
            case "newsList": {
                long type = num(p.getOrDefault("news_type", "0"), 0);
                JSONArray l = new JSONArray();
                page("news", x -> type == 0 || x.getInt("list_news_type") == type, cursor, (int) num(p.getOrDefault("limit", ""), 50))
                        .forEach(x -> l.put(pick(x, "news_id", "clicks", "short_title", "pic_url", "list_news_type", "video_duration")
                                .put("add_time", fmt("yyyy-MM-dd", x.getLong("t"))).put("add_timestamp", String.valueOf(x.getLong("t")))
                                .put("newsdetail_h5_url", BASE + "/page/news/" + x.getString("news_id"))));
                return ok(new JSONObject().put("news_list", l));
            }
            case "newsDetail": {
                JSONObject x = find("news", "news_id", p.getOrDefault("news_id", ""));
                if (x == null) return err("资讯不存在");
                x.put("clicks", x.getInt("clicks") + 1);
                JSONArray imgs = x.getJSONArray("img_list");
                return ok(pick(x, "short_title", "video_summary", "clicks", "img_list").put("news_show_type", x.getInt("list_news_type"))
                        .put("show_time", fmt("yyyy-MM-dd", x.getLong("t"))).put("img_count", imgs.length())
                        .put("newsdetail_h5_url", BASE + "/page/news/" + x.getString("news_id")));
            }
            case "doscramble": {
                JSONObject s = find("scrambles", "scramble_id", p.getOrDefault("scramble_id", ""));
                if (s == null) return err("抢单信息不存在");
                if ("C".equals(me.optString("assortment"))) return err("完成工长认证后才能抢单");
                JSONArray g = s.getJSONArray("grabs");
                if (g.toList().contains(uid)) return err("您已抢过此单");
                if (g.length() >= s.getInt("quota")) return err("名额已抢完");
                g.put(uid);
                return ok(new JSONObject().put("url", BASE + "/page/scramble/" + s.getString("scramble_id")), "抢单成功");
            }
            case "chiefInfo": return chief(p.getOrDefault("chief_id", ""));
            case "chiefCommentList": {
                JSONObject u = find("users", "userid", p.getOrDefault("chief_id", ""));
                if (u == null || u.optInt("usertype") != 1) return err("工长不存在");
                JSONObject s = u.optJSONObject("detail") == null ? new JSONObject() : u.getJSONObject("detail").optJSONObject("scores");
                JSONObject d = s == null ? new JSONObject() : copy(s);
                List<JSONObject> cs = objs(u.optJSONArray("comments"));
                cs.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("t")).reversed());
                JSONArray l = new JSONArray();
                double sum = 0;
                for (JSONObject c : cs) {
                    sum += c.optDouble("score", 5);
                    l.put(pick(c, "nickname", "content").put("add_time", fmt("yyyy-MM-dd", c.optLong("t"))));
                }
                JSONObject det = u.optJSONObject("detail") == null ? new JSONObject() : u.getJSONObject("detail");
                return ok(d.put("id", u.getString("userid")).put("ranks", det.optString("ranks")).put("level", cs.isEmpty() ? 0 : Math.round(sum / cs.size() * 10) / 10.0)
                        .put("comment_count", cs.size()).put("chief_apply_status", det.optInt("chief_apply_status")).put("comment_list", l));
            }

            // ------------------------------------------------ recruits, jobs, cooperations
            case "getrecruitlist":
            case "getjoblist": {
                String city = p.getOrDefault("city_code", "");
                long wc = num(p.getOrDefault("workcate", "0"), 0), pay = num(p.getOrDefault("pay", "0"), 0);
                JSONArray l = new JSONArray();
                page(m.equals("getjoblist") ? "jobs" : "recruits", x -> (city.isEmpty() || city.equals(x.getString("city_code")))
                        && (wc == 0 || wc == num(x.getString("workcate"), -1)) && (pay == 0 || pay == num(x.getString("pay"), -1)), cursor, 20)
                        .forEach(x -> l.put(recruit(x)));
                return ok(new JSONObject().put("list", l));
            }
            case "userrecruit":
            case "userjob": {
                JSONArray l = new JSONArray();
                page(m.equals("userjob") ? "jobs" : "recruits", x -> uid.equals(x.optString("uid")), cursor, 20).forEach(x -> l.put(recruit(x)));
                return ok(new JSONObject().put("list", l));
            }
            case "saverecruit":
            case "savejob": {
                String name = m.equals("savejob") ? "jobs" : "recruits";
                JSONObject x = blank(id) ? null : own(name, "id", id, me);
                if (!blank(id) && x == null) return err("信息不存在");
                if (label("workcate", p.getOrDefault("workcate", "")).isEmpty()) return err("请选择工种");
                if (label("pay", p.getOrDefault("pay", "")).isEmpty()) return err("请选择工资水平");
                if (!p.getOrDefault("mobile", "").matches("1\\d{10}")) return err("手机号格式不正确");
                if (blank(p.get("city_code"))) return err("请选择城市");
                if (x == null) arr(name).put(x = new JSONObject().put("id", newId()).put("uid", uid).put("t", now()));
                x.put("workcate", p.get("workcate")).put("pay", p.get("pay")).put("city_code", p.get("city_code"))
                        .put("city_name", cityName(p)).put("mobile", p.get("mobile"));
                return ok(null, "发布成功");
            }
            case "delrecruit":
            case "deljob": {
                String name = m.equals("deljob") ? "jobs" : "recruits";
                JSONObject x = own(name, "id", id, me);
                if (x == null) return err("信息不存在");
                remove(name, x);
                return ok(null, "删除成功");
            }
            case "getjobsinfo":
                return ok(new JSONObject().put("workcate", db.getJSONArray("workcate")).put("pay", db.getJSONArray("pay")));
            case "projectCooperationFilterOption":
                return ok(new JSONObject().put("house_type_list", db.getJSONArray("house_types")));
            case "filterProjectCooperationList":
            case "myProjectCooperationList": {
                String city = p.getOrDefault("city_code", "");
                long no = num(p.getOrDefault("new_old", "0"), 0), ht = num(p.getOrDefault("house_type", "0"), 0);
                boolean mine = m.startsWith("my");
                JSONArray l = new JSONArray();
                page("cooperations", x -> mine ? uid.equals(x.optString("uid")) : (city.isEmpty() || city.equals(x.getString("city_code")))
                        && (no == 0 || no == x.getInt("new_old")) && (ht == 0 || ht == x.getInt("house_type_val")), cursor,
                        (int) num(p.getOrDefault("limit", ""), 15)).forEach(x -> l.put(coop(x)));
                return ok(new JSONObject().put("project_cooperation_list", l));
            }
            case "releaseProjectCooperation": {
                String cid = p.getOrDefault("project_cooperation_id", "");
                JSONObject x = blank(cid) ? null : own("cooperations", "project_cooperation_id", cid, me);
                if (!blank(cid) && x == null) return err("合作信息不存在");
                long no = num(p.getOrDefault("new_old", ""), 0), ht = num(p.getOrDefault("house_type", ""), 0),
                        pr = num(p.getOrDefault("decorate_progress", ""), 0), area = num(p.getOrDefault("area", ""), 0),
                        budget = num(p.getOrDefault("budget", ""), -1);
                if (no != 1 && no != 2) return err("请选择新房或二手房");
                if (ht < 1 || ht > 10) return err("请选择户型");
                if (pr != 1 && pr != 2) return err("请选择装修进度");
                if (area <= 0) return err("请填写房屋面积");
                if (budget < 0) return err("请填写项目预算");
                if (!p.getOrDefault("mobile", "").matches("1\\d{10}")) return err("手机号格式不正确");
                if (blank(p.get("city_code"))) return err("请选择城市");
                if (x == null) arr("cooperations").put(x = new JSONObject().put("project_cooperation_id", newId()).put("uid", uid).put("t", now()));
                x.put("new_old", no).put("house_type_val", ht).put("decorate_progress_val", pr).put("area", area).put("budget", budget)
                        .put("mobile", p.get("mobile")).put("city_code", p.get("city_code")).put("city_name", cityName(p));
                return ok(null, "发布成功");
            }
            case "delProjectCooperation": {
                JSONObject x = own("cooperations", "project_cooperation_id", p.getOrDefault("project_cooperation_id", ""), me);
                if (x == null) return err("合作信息不存在");
                remove("cooperations", x);
                return ok(null, "删除成功");
            }

            // ------------------------------------------------ projects, album, messages
            case "prolist": {
                boolean signed = "1".equals(p.get("ptype"));
                long since = num(p.getOrDefault("up_stamp", "0"), 0);
                List<JSONObject> ps = page("projects", x -> uid.equals(x.optString("uid")) && (x.getInt("house_step") >= 40) == signed, Long.MAX_VALUE, 1000);
                JSONArray l = new JSONArray();
                boolean changed = false;
                for (JSONObject x : ps) {
                    JSONObject o = project(x);
                    changed |= o.getLong("up_stamp") > since;
                    l.put(o);
                }
                return ok(l, changed ? "" : "no_data");
            }
            case "albumlist": {
                JSONObject pr = own("projects", "project_id", p.getOrDefault("project_id", ""), me);
                if (pr == null) return err("工地不存在");
                long end = num(p.getOrDefault("end_id", ""), Long.MAX_VALUE);
                List<JSONObject> l = albums(pr.getString("project_id"));
                l.removeIf(a -> num(a.getString("album_id"), 0) >= end);
                JSONArray out = new JSONArray();
                l.subList(0, Math.min(l.size(), (int) num(p.getOrDefault("limit", ""), 20))).forEach(a -> out.put(post(a)));
                return ok(new JSONObject().put("album_list", out));
            }
            case "statuslist": return ok(db.getJSONArray("statuslist"));
            case "publish": {
                JSONObject pr = own("projects", "project_id", p.getOrDefault("project_id", ""), me);
                if (pr == null) return err("工地不存在");
                JSONObject st = find("statuslist", "no", p.getOrDefault("work_status", "").trim());
                if (st == null) return err("施工阶段为必选项");
                JSONArray pics = new JSONArray();
                for (String u : p.getOrDefault("pic_urls", "").split(",")) if (!blank(u)) pics.put(u.trim());
                String des = p.getOrDefault("work_des", "").trim(), voice = p.getOrDefault("voice_url", "");
                if (pics.isEmpty() && des.isEmpty() && blank(voice)) return err("请添加图片、文字或语音");
                long t = now();
                arr("albums").put(new JSONObject().put("album_id", newId()).put("project_id", pr.getString("project_id")).put("work_status", st.getString("des"))
                        .put("work_des", des).put("pics", pics).put("voice_url", blank(voice) ? "" : voice)
                        .put("voice_length", blank(voice) ? "" : p.getOrDefault("voice_sec", "")).put("t", t));
                pr.put("up", t);
                return ok(null, "发布成功");
            }
            case "contract": {
                JSONObject pr = own("projects", "project_id", p.getOrDefault("project_id", ""), me);
                if (pr == null) return err("工地不存在");
                return ok(pr.optJSONArray("contract") == null ? new JSONArray() : pr.getJSONArray("contract"));
            }
            case "sysmsg": {
                long end = num(p.getOrDefault("end_id", ""), Long.MAX_VALUE), read = me.optLong("sys_read");
                List<JSONObject> l = page("sysmsgs", x -> (!x.has("uid") || uid.equals(x.getString("uid"))) && num(x.getString("msg_id"), 0) < end,
                        Long.MAX_VALUE, (int) num(p.getOrDefault("limit", ""), 50));
                JSONArray out = new JSONArray();
                for (JSONObject x : l) out.put(pick(x, "msg_id", "text", "url", "type", "need_ucode").put("add_time", fmt("yyyy-MM-dd HH:mm", x.getLong("t")))
                        .put("add_stamp", x.getLong("t") / 1000).put("is_read", x.getLong("t") / 1000 <= read ? 1 : 2));
                return ok(out);
            }
            case "readtime": {
                JSONObject reads = me.optJSONObject("reads");
                if (reads == null) me.put("reads", reads = new JSONObject());
                for (String pair : p.getOrDefault("time_info", "").split("\\|")) {
                    String[] kv = pair.split(",");
                    if (kv.length == 2 && !kv[0].isBlank()) reads.put(kv[0].trim(), Math.max(reads.optLong(kv[0].trim()), num(kv[1], 0)));
                }
                if (!blank(p.get("sys_read"))) me.put("sys_read", Math.max(me.optLong("sys_read"), num(p.get("sys_read"), 0)));
                JSONArray out = new JSONArray();
                for (JSONObject b : buddies(uid)) out.put(new JSONObject().put("userid", b.getString("userid")).put("last_read_time", reads.optLong(b.getString("userid"))));
                return ok(out);
            }
            case "cuslistv2": return ok(list(buddies(uid)));
            case "chatlist": {
                JSONArray out = new JSONArray();
                for (JSONObject b : buddies(uid)) {
                    JSONArray ml = new JSONArray();
                    for (JSONObject c : objs(arr("chats")))
                        if (c.getString("user_id").equals(uid) && c.getString("target_id").equals(b.getString("userid"))
                                || c.getString("target_id").equals(uid) && c.getString("user_id").equals(b.getString("userid"))) ml.put(msg(c, uid));
                    out.put(b.put("msglist", ml));
                }
                return ok(out);
            }
            case "cshost": return ok(new JSONObject().put("host", "127.0.0.1").put("port", port));
            case "suggest": {
                String text = p.getOrDefault("suggest_text", "").trim();
                if (text.isEmpty()) return err("请输入反馈内容");
                arr("feedback").put(new JSONObject().put("uid", uid).put("text", text).put("t", now()));
                return ok(new JSONObject().put("reply_text", "感谢您的反馈（第" + arr("feedback").length() + "条），我们会尽快处理。"));
            }

            // ------------------------------------------------ notes
            case "addnitem": {
                if (file == null) return err("没有收到文件");
                boolean audio = "1".equals(p.get("item_type"));
                JSONObject it = new JSONObject().put("nitem_id", newId()).put("uid", uid).put("type", audio ? 1 : 2)
                        .put("url", url(file, audio ? "amr" : "jpg")).put("voice_length", p.getOrDefault("voice_length", ""));
                arr("nitems").put(it);
                return ok(pick(it, "nitem_id", "url"));
            }
            case "addnote":
            case "setnote": {
                JSONObject n = m.equals("addnote") ? new JSONObject().put("note_id", newId()).put("uid", uid)
                        : own("notes", "note_id", p.getOrDefault("note_id", ""), me);
                if (n == null) return err("便签不存在");
                n.put("text", URLDecoder.decode(p.getOrDefault("note_text", ""), StandardCharsets.UTF_8)).put("note_time", num(p.getOrDefault("note_time", ""), 0))
                        .put("items", p.getOrDefault("note_items", "")).put("voice_id", p.getOrDefault("voice_id", "")).put("t", now());
                if (m.equals("addnote")) arr("notes").put(n);
                return ok(new JSONObject().put("note_id", n.getString("note_id")));
            }
            case "delnote": {
                JSONObject n = own("notes", "note_id", p.getOrDefault("note_id", ""), me);
                if (n == null) return err("便签不存在");
                remove("notes", n);
                return ok(null, "删除成功");
            }

            // ------------------------------------------------ templates and quotations
            case "quotationBase": {
                JSONObject b = db.getJSONObject("quote_base");
                // the base is no template of the user: a template made from it is new
                return ok(pick(b, "tpl_name", "note").put("tpl_id", "").put("tpl_note", b.getString("note")).put("tpl_up_time", "").put("tpl_house_list", b.getJSONArray("rooms")));
            }
            case "quotationTplList": {
                JSONArray out = new JSONArray();
                mine("templates", uid).forEach(x -> out.put(pick(x, "tpl_id", "tpl_name", "tpl_note", "tpl_up_time")));
                return ok(out);
            }
            case "quotationTplDetail": {
                JSONObject x = own("templates", "tpl_id", id, me);
                return x == null ? err("模板不存在") : ok(tpl(x));
            }
            case "quotationTplSave": {
                JSONObject x = blank(id) ? null : own("templates", "tpl_id", id, me);
                if (!blank(id) && x == null) return err("模板不存在");
                if (blank(p.get("name"))) return err("请输入模板名称");
                JSONArray rooms = new JSONArray(p.getOrDefault("house_list", "[]"));
                if (x == null) arr("templates").put(x = new JSONObject().put("tpl_id", newId()).put("uid", uid).put("ord", now()));
                x.put("tpl_name", p.get("name").trim()).put("tpl_note", p.getOrDefault("note", "")).put("rooms", rooms).put("tpl_up_time", fmt("yyyy-MM-dd HH:mm", now()));
                return ok(tpl(x), "保存成功");
            }
            case "quotationTplDel":
            case "quotationDel": {
                String name = m.startsWith("quotationTpl") ? "templates" : "quotations";
                JSONObject x = own(name, name.equals("templates") ? "tpl_id" : "quotation_id", id, me);
                if (x == null) return err("记录不存在");
                remove(name, x);
                return ok(null, "删除成功");
            }
            case "quotationTplStick":
            case "quotationStick":
            case "quotationTplChangeName":
            case "quotationChangeName": {
                boolean t = m.startsWith("quotationTpl");
                JSONObject x = own(t ? "templates" : "quotations", t ? "tpl_id" : "quotation_id", id, me);
                if (x == null) return err("记录不存在");
                if (m.endsWith("Stick")) x.put("ord", now());
                else if (blank(p.get("name"))) return err("请输入名称");
                else x.put(t ? "tpl_name" : "quotation_name", p.get("name").trim());
                return ok(null, "操作成功");
            }
            case "quotationList": {
                JSONArray out = new JSONArray();
                for (JSONObject q : mine("quotations", uid)) {
                    JSONObject pr = order(q, uid), cus = pr == null ? null : find("customers", "userid", pr.getString("customer"));
                    out.put(pick(q, "quotation_id", "quotation_name", "is_send").put("up_time", fmt("yyyy-MM-dd HH:mm", q.getLong("t")))
                            .put("owner_name", cus == null ? "" : cus.getString("name")).put("owner_id", cus == null ? "" : cus.getString("userid"))
                            .put("house_type", houseType(q.getJSONArray("rooms"))).put("proview_url", BASE + "/page/quotation/" + q.getString("quotation_id")));
                }
                return ok(out);
            }
            case "quotationDetail":
            case "quotationSendPreview": {
                JSONObject q = own("quotations", "quotation_id", id, me);
                return q == null ? err("报价单不存在") : ok(detail(q, uid));
            }
            case "quotationSend": {
                JSONObject q = own("quotations", "quotation_id", id, me);
                if (q == null) return err("报价单不存在");
                String mail = p.getOrDefault("email", "");
                if (!mail.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) return err("邮箱格式不正确");
                q.put("email", mail);
                Server.log("MAIL " + mail + " " + BASE + "/page/quotation/" + id);
                return ok(null, "报价单已发送到" + mail);
            }
            case "quotationSave":
            case "quotationToOwner": {
                JSONObject q = blank(id) ? null : own("quotations", "quotation_id", id, me);
                if (!blank(id) && q == null) return err("报价单不存在");
                if (blank(p.get("name"))) return err("请输入报价单名称");
                String wo = p.getOrDefault("work_order_id", "0");
                JSONObject pr = blank(wo) || wo.equals("0") ? null : find("projects", "work_id", wo);
                if (pr != null && !uid.equals(pr.optString("uid"))) pr = null;
                if (!blank(wo) && !wo.equals("0") && pr == null) return err("工单不存在");
                if (m.equals("quotationToOwner") && pr == null) return err("请先关联业主");
                JSONArray rooms = new JSONArray(p.getOrDefault("house_list", "[]"));
                long t = now();
                if (q == null) arr("quotations").put(q = new JSONObject().put("quotation_id", newId()).put("uid", uid).put("ord", t).put("is_send", 0));
                q.put("quotation_name", p.get("name").trim()).put("work_order_id", pr == null ? "0" : wo).put("rooms", rooms).put("t", t);
                if (m.equals("quotationToOwner")) q.put("is_send", 1);
                if (pr != null) pr.put("up", t);
                return ok(detail(q, uid), m.equals("quotationToOwner") ? "已提交给业主" : "保存成功");
            }
            case "quotationCreate": {
                JSONObject tp = null;
                if ("1".equals(p.get("type")) || !blank(id)) {
                    tp = own("templates", "tpl_id", id, me);
                    if (tp == null) return err("模板不存在");
                }
                JSONArray rooms = buildRooms(new JSONObject(p.getOrDefault("house_type", "{}")), tp);
                if (rooms.isEmpty()) return err("请至少选择一个房间");
                return ok(new JSONObject().put("quotation_id", "").put("quotation_name", "").put("owner_name", "")
                        .put("quote", total(rooms)).put("quotation_house_list", rooms));
            }
            case "quotationRoom": {
                String k = p.getOrDefault("type", "");
                JSONArray rt = db.getJSONObject("room_types").optJSONArray(k);
                if (rt == null) return err("房间类型错误");
                return ok(new JSONArray().put(room(k, rt.getString(0), null)));
            }
        }
        return err("未知接口 " + method);
    }

    // ---------------------------------------------------------------- reply shapes
    JSONObject fresh(List<JSONObject> newest, long since, String preview) {
        boolean has = !newest.isEmpty() && (since == Long.MAX_VALUE || newest.get(0).getLong("t") > since);
        return new JSONObject().put("has_new", has ? 1 : 0).put("preview_content", preview);
    }

    static JSONObject dynamic(JSONObject x) {
        return pick(x, "title", "is_contract", "city_name", "tips", "address", "owner", "chief_name")
                .put("add_time", String.valueOf(x.getLong("t"))).put("date", fmt("MM-dd", x.getLong("t")));
    }

    String label(String table, String key) {
        for (JSONObject o : objs(db.getJSONArray(table))) if (o.getString("key").equals(key)) return o.getString("value");
        return "";
    }

    JSONObject recruit(JSONObject x) {
        JSONObject u = find("users", "userid", x.optString("uid"));
        return pick(x, "id", "city_name", "city_code", "mobile").put("workcate", label("workcate", x.getString("workcate")))
                .put("pay", label("pay", x.getString("pay"))).put("add_time", String.valueOf(x.getLong("t")))
                .put("verify", u != null && !"C".equals(u.optString("assortment")) ? 1 : 0).put("date", fmt("MM-dd", x.getLong("t")));
    }

    JSONObject coop(JSONObject x) {
        JSONObject u = find("users", "userid", x.optString("uid"));
        String ht = "";
        for (JSONObject h : objs(db.getJSONArray("house_types"))) if (h.getInt("house_type_val") == x.getInt("house_type_val")) ht = h.getString("house_type_name");
        return pick(x, "project_cooperation_id", "budget", "area", "city_code", "city_name", "mobile", "house_type_val", "decorate_progress_val", "new_old")
                .put("house_type_name", ht).put("decorate_progress_name", db.getJSONObject("progress").optString(String.valueOf(x.getInt("decorate_progress_val"))))
                .put("add_time", fmt("yyyy-MM-dd", x.getLong("t"))).put("add_timestamp", String.valueOf(x.getLong("t")))
                .put("show_auth", u != null && !"C".equals(u.optString("assortment")) ? 1 : 0);
    }

    JSONObject chief(String cid) {
        JSONObject u = find("users", "userid", cid);
        if (u == null || u.optInt("usertype") != 1) return err("工长不存在");
        JSONObject d = u.optJSONObject("detail") == null ? new JSONObject() : copy(u.getJSONObject("detail"));
        d.remove("scores");
        JSONArray decorating = new JSONArray(), scene = new JSONArray();
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject pr : page("projects", x -> cid.equals(x.optString("uid")) && x.getInt("house_step") >= 40, Long.MAX_VALUE, 1000)) {
            if (pr.getInt("house_step") == 40) decorating.put(pick(pr, "room", "hall", "toilet", "total_amount", "area")
                    .put("address", pr.getString("house_addr")).put("start_date", fmt("yyyy-MM-dd", pr.getLong("t"))));
            posts.addAll(albums(pr.getString("project_id")));
        }
        posts.sort(Comparator.comparingLong((JSONObject a) -> a.getLong("t")).reversed());
        for (JSONObject a : posts) {
            JSONArray pics = a.getJSONArray("pics");
            scene.put(new JSONObject().put("title", find("projects", "project_id", a.getString("project_id")).getString("house_addr") + " " + a.getString("work_status"))
                    .put("summary", a.optString("work_des")).put("pic_url", pics.isEmpty() ? "" : pics.getString(0)).put("add_time", fmt("yyyy-MM-dd", a.getLong("t"))));
        }
        JSONArray cases = d.optJSONArray("caselist") == null ? new JSONArray() : d.getJSONArray("caselist");
        return ok(d.put("id", num(u.getString("userid"), 0)).put("name", u.getString("name")).put("avatar", u.optString("picurl")).put("tel", u.getString("tel"))
                .put("auth", "C".equals(u.optString("assortment")) ? 0 : 1).put("comment_count", objs(u.optJSONArray("comments")).size())
                .put("caselist", cases).put("case_count", cases.length()).put("decoratinglist", decorating).put("decorating_count", decorating.length())
                .put("zxxc_list", scene).put("share_url", BASE + "/page/chief/" + cid));
    }

    List<JSONObject> albums(String projectId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : objs(arr("albums"))) if (a.getString("project_id").equals(projectId)) l.add(a);
        l.sort(Comparator.comparingLong((JSONObject a) -> num(a.getString("album_id"), 0)).reversed());
        return l;
    }

    JSONObject post(JSONObject a) {
        long t = a.getLong("t");
        JSONArray pics = new JSONArray();
        for (Object u : a.getJSONArray("pics")) pics.put(new JSONObject().put("pic_url", u));
        boolean today = fmt("yyyyMMdd", t).equals(fmt("yyyyMMdd", System.currentTimeMillis()));
        return pick(a, "album_id", "work_status", "work_des").put("voice_url", a.optString("voice_url")).put("voice_length", a.optString("voice_length"))
                .put("album_date_b", today ? "今天" : fmt("d", t)).put("album_date_s", fmt("M月", t)).put("add_time", fmt("HH:mm", t))
                .put("add_stamp", t / 1000).put("up_stamp", t / 1000).put("pic_list", pics);
    }

    JSONObject project(JSONObject x) {
        JSONObject c = find("customers", "userid", x.getString("customer"));
        List<JSONObject> al = albums(x.getString("project_id"));
        JSONObject q = null;
        for (JSONObject o : objs(arr("quotations")))
            if (o.optString("uid").equals(x.optString("uid")) && o.optString("work_order_id").equals(x.getString("work_id")) && (q == null || o.getLong("t") > q.getLong("t"))) q = o;
        long last = al.isEmpty() ? 0 : al.get(0).getLong("t") / 1000;
        long up = Math.max(Math.max(x.optLong("up", x.getLong("t")), q == null ? 0 : q.getLong("t")) / 1000, last);
        return pick(x, "project_id", "house_addr", "house_step", "work_time", "work_id", "cop_type", "cop_name", "cop_tel")
                .put("add_time", fmt("yyyy-MM-dd", x.getLong("t"))).put("userid", x.getString("customer"))
                .put("cus_name", c == null ? "" : c.getString("name")).put("cus_avatar", c == null ? "" : c.getString("picurl"))
                .put("cus_tel", c == null ? "" : c.getString("tel")).put("alert_stamp", x.optLong("alert"))
                .put("album_count", al.size()).put("last_album_stamp", last).put("up_stamp", up)
                .put("quotation_id", q == null ? "0" : q.getString("quotation_id")).put("is_send", q == null ? 0 : q.getInt("is_send"));
    }

    /** The foreman's customers, one per customer, from his projects, newest project first. */
    List<JSONObject> buddies(String uid) {
        List<JSONObject> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (JSONObject pr : page("projects", x -> uid.equals(x.optString("uid")), Long.MAX_VALUE, 1000)) {
            JSONObject c = find("customers", "userid", pr.getString("customer"));
            if (c == null || seen.contains(c.getString("userid"))) continue;
            seen.add(c.getString("userid"));
            out.add(new JSONObject().put("userid", c.getString("userid")).put("picurl", c.getString("picurl")).put("cus_name", c.getString("name"))
                    .put("cus_tel", c.getString("tel")).put("house_step", pr.getInt("house_step")).put("house_addr", pr.getString("house_addr")));
        }
        return out;
    }

    List<JSONObject> mine(String name, String uid) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : objs(arr(name))) if (uid.equals(o.optString("uid"))) l.add(o);
        l.sort(Comparator.comparingLong((JSONObject o) -> o.getLong("ord")).reversed());
        return l;
    }

    JSONObject tpl(JSONObject x) {
        return pick(x, "tpl_id", "tpl_name", "tpl_note", "tpl_up_time").put("tpl_house_list", x.getJSONArray("rooms"));
    }

    JSONObject order(JSONObject q, String uid) {
        JSONObject pr = find("projects", "work_id", q.optString("work_order_id"));
        return pr != null && uid.equals(pr.optString("uid")) ? pr : null;
    }

    JSONObject detail(JSONObject q, String uid) {
        JSONObject pr = order(q, uid), c = pr == null ? null : find("customers", "userid", pr.getString("customer"));
        JSONArray rooms = q.getJSONArray("rooms");
        return pick(q, "quotation_id", "quotation_name").put("owner_name", c == null ? "" : c.getString("name"))
                .put("quote", total(rooms)).put("quotation_house_list", rooms);
    }

    /** Sums every room (item_num × item_price), writing each room_quote; returns the whole. */
    static double total(JSONArray rooms) {
        double all = 0;
        for (JSONObject r : objs(rooms)) {
            double s = 0;
            for (JSONObject it : objs(r.optJSONArray("room_item_list"))) s += it.optDouble("item_num", 0) * it.optDouble("item_price", 0);
            r.put("room_quote", Math.round(s * 100) / 100.0);
            all += s;
        }
        return Math.round(all * 100) / 100.0;
    }

    static String houseType(JSONArray rooms) {
        int[] n = new int[3];
        for (JSONObject r : objs(rooms)) {
            int t = r.optInt("room_type");
            if (t == 8) n[0]++;
            if (t == 7) n[1]++;
            if (t == 10) n[2]++;
        }
        return n[0] + "室" + n[1] + "厅" + n[2] + "卫";
    }

    /** Rooms for counts like {ws:3, kt:1, zdy:[{name,num}]}: base items per room type, priced by the template when it has them. */
    JSONArray buildRooms(JSONObject spec, JSONObject tp) {
        JSONArray rooms = new JSONArray();
        JSONObject types = db.getJSONObject("room_types");
        for (String k : ROOM_ORDER) {
            int n = spec.optInt(k);
            for (int i = 1; i <= n; i++) rooms.put(room(k, types.getJSONArray(k).getString(0) + (n > 1 ? i : ""), tp));
        }
        for (JSONObject z : objs(spec.optJSONArray("zdy"))) {
            int n = z.optInt("num");
            for (int i = 1; i <= n && !z.optString("name").isBlank(); i++) rooms.put(room("zdy", z.getString("name") + (n > 1 ? i : ""), tp));
        }
        total(rooms);
        return rooms;
    }

    JSONObject room(String k, String name, JSONObject tp) {
        JSONArray items = new JSONArray();
        for (Object o : db.getJSONObject("room_items").getJSONArray(k)) {
            JSONArray pair = (JSONArray) o;
            JSONObject it = baseItem(pair.getString(0), db.getJSONObject("quote_base").getJSONArray("rooms"));
            JSONObject own = tp == null ? null : baseItem(pair.getString(0), tp.getJSONArray("rooms"));
            if (it == null) continue;
            it = copy(it);
            if (own != null) for (String f : Arrays.asList("item_price", "item_min_price", "item_max_price", "item_note", "item_goods_name")) if (own.has(f)) it.put(f, own.get(f));
            items.put(it.put("item_num", pair.getDouble(1)));
        }
        JSONObject r = new JSONObject().put("room_name", name).put("room_type", db.getJSONObject("room_types").getJSONArray(k).getInt(1)).put("room_item_list", items);
        total(new JSONArray().put(r));
        return r;
    }

    static JSONObject baseItem(String code, JSONArray rooms) {
        for (JSONObject r : objs(rooms)) for (JSONObject it : objs(r.optJSONArray("room_item_list"))) if (code.equals(it.optString("item_code"))) return it;
        return null;
    }

    // ---------------------------------------------------------------- chat
    /** The chat id of whoever owns that ucode (foreman or customer), or null. */
    synchronized String chatUser(String ucode) {
        JSONObject u = userByUcode(ucode);
        if (u == null && !blank(ucode)) u = find("customers", "ucode", ucode);
        return u == null ? null : u.getString("userid");
    }

    synchronized JSONObject addMessage(String from, JSONObject a) {
        JSONObject c = pick(a, "target_id", "msg_content", "msg_type", "voice_length").put("chat_id", newId()).put("user_id", from);
        long t = now();
        arr("chats").put(c.put("t", t).put("send_time", t));
        return c;
    }

    JSONObject msg(JSONObject c, String viewer) {
        JSONObject o = pick(c, "chat_id", "user_id", "target_id", "msg_type", "msg_content", "voice_length", "send_time");
        JSONObject u = find("users", "userid", viewer);
        long read = u == null || u.optJSONObject("reads") == null ? 0 : u.getJSONObject("reads").optLong(c.getString("user_id"));
        return o.put("msg_type", c.optInt("msg_type", 1)).put("voice_length", c.optString("voice_length"))
                .put("is_read", !viewer.equals(c.getString("target_id")) || c.getLong("send_time") <= read ? 1 : 0);
    }

    /** getNewChatMsg for a requestChatMsg: after start_offset (oldest first), or before end_offset (0 = newest) with chat_tid. */
    synchronized JSONObject history(String me, JSONObject a) {
        String tid = a.optString("chat_tid", "");
        long start = a.has("start_offset") ? num(a.optString("start_offset"), 0) : -1, end = num(a.optString("end_offset", "0"), 0);
        int limit = (int) num(a.optString("limit", "1000"), 1000);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : objs(arr("chats"))) {
            String f = c.getString("user_id"), to = c.getString("target_id");
            long t = c.getLong("send_time");
            if (!f.equals(me) && !to.equals(me)) continue;
            if (start >= 0 ? t > start : (tid.isEmpty() || f.equals(tid) || to.equals(tid)) && (end <= 0 || t < end)) l.add(c);
        }
        l.sort(Comparator.comparingLong(c -> c.getLong("send_time")));
        List<JSONObject> pageL = start >= 0 ? l.subList(0, Math.min(limit, l.size())) : l.subList(Math.max(0, l.size() - limit), l.size());
        JSONArray out = new JSONArray();
        pageL.forEach(c -> out.put(msg(c, me)));
        return new JSONObject().put("total", l.size()).put("client_flag", a.optString("client_flag", "Drive")).put("list", out);
    }
}
