// Stand-in for the servers the app talks to, which can't be had here: the portal API
// (portal/api/...), the KM article API (km-api/v1/...) and the hospital pages that the A6 reply
// hands out (hospital/...). It keeps its state in memory, seeded from stub-data.json, and computes
// every reply from that state and the request. Runs in-process in the tests and the launcher, or
// alone: mvn -q test-compile exec:java -Dexec.args=8080
package com.fenberel.examine.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

    /** The state: accounts, hospitals, schedules, reports, consults, news and articles. */
    public final JSONObject data;
    /** Pending SMS logins of A24: account code -> {phone, code}. */
    public final Map<String, String[]> verifyCodes = new HashMap<>();
    /** Live sessions: cookie value -> account. */
    public final Map<String, JSONObject> sessions = new HashMap<>();

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    private StubServer(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/stub-data.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static StubServer start(int port) throws Exception {
        StubServer stub = new StubServer(port);
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server at " + stub.base() + " (run the app with -Dexamine.server=" + stub.base() + ")");
    }

    /** Base URL that the setting examine.server takes. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", image(path));
                return;
            }
            Object reply;
            synchronized (this) {
                if (path.startsWith("/portal/api/"))
                    reply = portal(ex, path.substring("/portal/api/".length()), body);
                else if (path.startsWith("/km-api/v1/"))
                    reply = km(path.substring("/km-api/v1/".length()), form(query));
                else if (path.startsWith("/hospital/"))
                    reply = hospital(path.substring("/hospital/".length()), query, body);
                else
                    reply = null;
            }
            if (reply == null)
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            else
                send(ex, 200, reply instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8",
                        reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---------------------------------------------------------------- portal API

    private JSONObject portal(HttpExchange ex, String name, String body) throws Exception {
        if (name.equals("AppLogin"))
            return loginPassword(new JSONObject(body));
        if (name.equals("AppLoginEx"))
            return loginEx(new JSONObject(body));
        if (name.equals("AppRegister"))
            return register(new JSONObject(body));

        Map<String, String> p = form(body);
        switch (name) {
            case "login":
                return loginA1(ex, p);
            case "ProgressLogin":
                return loginA19(ex, p);
            case "GetVerifyCode":
                return verifyCodeA24(p);
            case "Login_V2":
                return loginA23(ex, p);
        }

        String sid = session(ex);
        if (sid == null)
            return code("401", "請重新登入");
        JSONObject acc = sessions.get(sid);
        switch (name) {
            case "isLogin":
                return code("0", "已登入");
            case "logout":
            case "ProgressLogout":
                sessions.remove(sid);
                return code("0", "已登出");
            case "Bind":
                return bindA3(acc, p.get("idno"));
            case "UpdateUser":
                for (String key : new String[]{"name", "birth", "sex", "email"})
                    if (p.containsKey(key))
                        acc.put(key, p.get(key));
                return code("0", "更新成功");
            case "UserInfo":
                return ok(new JSONObject().put("isbind", acc.getString("isbind")).put("name", acc.getString("name"))
                        .put("birth", acc.getString("birth")).put("sex", acc.getString("sex"))
                        .put("idno", acc.getString("idno")).put("email", acc.getString("email")));
            case "UserHospital":
                return hospitalA6(acc);
            case "ListReport": {
                JSONArray list = new JSONArray();
                for (JSONObject r : reportsOf(acc))
                    list.put(new JSONObject().put("rid", r.getString("rid")).put("date", r.getString("date"))
                            .put("hospital", r.getString("hospital")));
                return ok(list);
            }
            case "Report":
                for (JSONObject r : reportsOf(acc))
                    if (r.getString("rid").equals(p.get("rid")))
                        return ok(new JSONObject().put("report", reportHead(r)).put("itemdata", reportItems(r)));
                return code("404", "查無此報告");
            case "ListNews":
                return ok(data.getJSONArray("news"));
            case "ListConsult":
                return ok(acc.getJSONArray("consults"));
            case "AddConsult": {
                String message = p.get("message");
                if (message == null || message.trim().isEmpty())
                    return code("1", "訊息不可空白");
                JSONArray consults = acc.getJSONArray("consults");
                consults.put(new JSONObject().put("iid", String.valueOf(consults.length() + 1)).put("icreator", "1")
                        .put("smessage", message).put("tcreate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())));
                return code("0", "已送出");
            }
            case "GetKmUserNowID": {
                JSONObject km = acc.optJSONObject("km");
                return ok(km != null ? km : new JSONObject().put("KMID", "").put("isRead", "0").put("usertag", ""));
            }
            case "UpdateReadKmID": {
                JSONObject km = acc.optJSONObject("km");
                if (km == null || !km.getString("KMID").equals(p.get("KMID")))
                    return code("1", "查無此推薦文章");
                km.put("isRead", "1");
                return code("0", "已讀");
            }
            case "GetWebKey":
                return ok(new JSONObject().put("Key", UUID.randomUUID().toString().replace("-", "")));
        }
        return null;
    }

    private JSONObject loginA1(HttpExchange ex, Map<String, String> p) throws Exception {
        if (empty(p.get("fid")) || empty(p.get("idtoken")) || empty(p.get("mobile")))
            return code("1", "手機驗證資料不完整");
        return login(ex, p.get("mobile"));
    }

    private JSONObject loginA19(HttpExchange ex, Map<String, String> p) throws Exception {
        JSONObject acc = account("phone", p.get("mobile"));
        if (acc == null || empty(p.get("idno")) || !acc.getString("idno").equals(p.get("idno")))
            return code("2", "帳號或身分證字號錯誤");
        // The app concatenates a missing instance token as "null".
        String token = p.get("token") == null ? "null" : p.get("token");
        String expected = md5(p.get("mobile") + p.get("idno") + data.getString("checksumSalt") + token);
        if (!expected.equals(p.get("verify")))
            return code("3", "檢查碼錯誤");
        return login(ex, p.get("mobile"));
    }

    private JSONObject verifyCodeA24(Map<String, String> p) throws Exception {
        String mobile = p.get("mobile");
        if (mobile == null || !mobile.matches("09[0-9]{8}"))
            return code("1", "手機號碼格式錯誤");
        String accountCode = "AC" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String sms = String.format("%06d", random.nextInt(1000000));
        verifyCodes.put(accountCode, new String[]{mobile, sms});
        // Unlike the SMS login it stands in for, this code reaches no phone: it is only printed to
        // the console, so the tests read it from verifyCodes, as StubTest.loginAs does.
        System.out.println("SMS to " + mobile + ": verification code " + sms);
        return ok(new JSONObject().put("accountcode", accountCode));
    }

    private JSONObject loginA23(HttpExchange ex, Map<String, String> p) throws Exception {
        String[] pending = verifyCodes.get(p.get("accountcode"));
        if (pending == null || !pending[1].equals(p.get("verifycode")))
            return code("2", "驗證碼錯誤");
        verifyCodes.remove(p.get("accountcode"));
        return login(ex, pending[0]);
    }

    // Starts a session for the phone's account, making the account on its first login.
    private JSONObject login(HttpExchange ex, String phone) throws Exception {
        JSONObject acc = account("phone", phone);
        boolean isNew = acc == null;
        if (isNew) {
            acc = new JSONObject().put("phone", phone).put("idno", "").put("isbind", "0").put("name", "")
                    .put("birth", "").put("sex", "M").put("email", "").put("sogi", "0").put("hospital", "")
                    .put("barcode", "").put("consults", new JSONArray());
            data.getJSONArray("accounts").put(acc);
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, acc);
        ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
        return ok(new JSONObject().put("isbind", acc.getString("isbind")).put("isnew", isNew ? "1" : "0")
                .put("idno", acc.getString("idno")).put("name", acc.getString("name")).put("birth", acc.getString("birth")));
    }

    private JSONObject bindA3(JSONObject acc, String idno) throws Exception {
        if (empty(idno))
            return code("1", "請填寫身分證字號");
        JSONObject owner = account("idno", idno);
        if (owner != null && owner != acc)
            return code("2", "此身分證字號已綁定其他帳號");
        acc.put("idno", idno).put("isbind", "1");
        return code("0", "綁定成功");
    }

    private JSONObject hospitalA6(JSONObject acc) throws Exception {
        JSONObject h = data.getJSONObject("hospitals").optJSONObject(acc.getString("hospital"));
        if (h == null)
            return code("301", "尚未完成報到,請洽健檢中心");
        String hosUrl = base() + "hospital/";
        JSONObject d = new JSONObject().put("name", h.getString("name")).put("icon", base() + h.getString("icon"))
                .put("hosid", acc.getString("hospital")).put("reserve", hosUrl + "reserve")
                .put("process", hosUrl + "process/").put("survey", hosUrl + "survey/")
                .put("report", hosUrl + "report/").put("address", h.getString("address"))
                .put("barcode", acc.getString("barcode")).put("function", h.getString("function"));
        if (h.getBoolean("satisfaction"))
            d.put("good", hosUrl + "satisfaction");
        return ok(d);
    }

    private List<JSONObject> reportsOf(JSONObject acc) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray reports = data.getJSONObject("reports").optJSONArray(acc.getString("idno"));
        for (int i = 0; reports != null && i < reports.length(); i++)
            list.add(reports.getJSONObject(i));
        // newest first
        list.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return list;
    }

    private JSONObject reportHead(JSONObject r) throws Exception {
        JSONArray attach = new JSONArray();
        JSONArray list = r.getJSONArray("attachList");
        for (int i = 0; i < list.length(); i++)
            attach.put(new JSONObject().put("AttachName", list.getJSONObject(i).getString("AttachName"))
                    .put("AttachUrl", base() + list.getJSONObject(i).getString("AttachUrl")));
        return new JSONObject().put("drAdvise", r.getString("drAdvise")).put("checkDate", r.getString("date"))
                .put("attachList", attach);
    }

    // Items as the hospital system sends them: imgUrl is the image list as JSON text.
    private JSONArray reportItems(JSONObject r) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray list = r.getJSONArray("itemdata");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = new JSONObject(list.getJSONObject(i).toString());
            JSONArray images = (JSONArray) item.remove("images");
            if (images != null) {
                JSONArray urls = new JSONArray();
                for (int j = 0; j < images.length(); j++)
                    urls.put(base() + images.getString(j));
                item.put("imgUrl", urls.toString());
            }
            items.put(item);
        }
        return items;
    }

    private JSONObject loginEx(JSONObject req) throws Exception {
        JSONObject acc = account("idno", req.optString("id"));
        if (acc == null)
            return new JSONObject().put("result", "0").put("ErrMsg", "查無此身分證字號");
        return new JSONObject().put("result", "1").put("ErrMsg", "").put("barcode", acc.getString("barcode"))
                .put("name", acc.getString("name")).put("sex", acc.getString("sex"))
                .put("birthday", acc.getString("birth")).put("sogi", acc.getString("sogi"));
    }

    // ID and password of an account made by AppRegister; the reply is that of AppLoginEx.
    private JSONObject loginPassword(JSONObject req) throws Exception {
        JSONObject acc = account("idno", req.optString("id"));
        if (acc == null || !req.optString("password").equals(acc.optString("password", null)))
            return new JSONObject().put("result", "0").put("ErrMsg", "身分證字號或密碼錯誤");
        return loginEx(req);
    }

    private JSONObject register(JSONObject req) throws Exception {
        String id = req.optString("id");
        if (id.isEmpty() || account("idno", id) != null)
            return new JSONObject().put("result", "0").put("ErrMsg", "此身分證字號已註冊");
        String name = new String(Base64.getMimeDecoder().decode(req.optString("name")), StandardCharsets.UTF_8);
        data.getJSONArray("accounts").put(new JSONObject().put("phone", "").put("idno", id).put("isbind", "1")
                .put("name", name).put("birth", req.optString("birthday")).put("sex", req.optString("sex"))
                .put("email", "").put("sogi", req.optString("sogi")).put("password", req.optString("password"))
                .put("hospital", "").put("barcode", "").put("consults", new JSONArray()));
        return new JSONObject().put("result", "1").put("ErrMsg", "");
    }

    // ---------------------------------------------------------------- KM API

    private JSONObject km(String action, Map<String, String> p) throws Exception {
        JSONArray all = data.getJSONArray("km");
        if (action.startsWith("article/")) {
            String id = action.substring("article/".length());
            for (int i = 0; i < all.length(); i++) {
                JSONObject a = all.getJSONObject(i);
                if (a.getString("id").equals(id))
                    return new JSONObject().put("status", "200").put("data", new JSONObject().put("content",
                            new JSONObject().put("content", a.getString("content")).put("imageUrl", imageUrl(a))));
            }
            return new JSONObject().put("status", "404").put("ErrMsg", "查無此文章");
        }
        if (!action.equals("new") && !action.equals("search-by-tag"))
            return null;
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            JSONArray tags = a.getJSONArray("tags");
            boolean match = action.equals("new");
            for (int j = 0; j < tags.length(); j++)
                match |= tags.getString(j).equals(p.get("tags"));
            if (match)
                found.add(a);
        }
        found.sort((a, b) -> b.optString("releaseTime").compareTo(a.optString("releaseTime")));
        int page = Integer.parseInt(p.get("page"));
        int size = Integer.parseInt(p.get("size"));
        JSONArray content = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(found.size(), page * size); i++) {
            JSONObject a = found.get(i);
            content.put(new JSONObject().put("id", a.getString("id")).put("title", a.getString("title"))
                    .put("releaseTime", a.getString("releaseTime")).put("imageUrl", imageUrl(a))
                    .put("authorName", a.getString("authorName")));
        }
        return new JSONObject().put("status", "200").put("data", new JSONObject().put("content", content));
    }

    private String imageUrl(JSONObject article) throws Exception {
        return article.getString("imageUrl").isEmpty() ? "" : base() + article.getString("imageUrl");
    }

    // ---------------------------------------------------------------- hospital system

    private Object hospital(String path, String query, String body) throws Exception {
        if (path.equals("process/AppQueryReport")) {
            JSONObject acc = account("idno", query);
            List<JSONObject> reports = acc == null ? new ArrayList<>() : reportsOf(acc);
            if (reports.isEmpty())
                return new JSONObject().put("result", "0").put("ErrMsg", "查無報告資料");
            JSONObject r = reports.get(0);
            return new JSONObject().put("result", "1").put("ErrMsg", "").put("report", reportHead(r))
                    .put("itemdata", reportItems(r));
        }
        if (path.startsWith("process/")) {
            JSONArray rooms = data.getJSONObject("schedules").optJSONArray(path.substring("process/".length()));
            return rooms != null ? rooms : new JSONArray();
        }
        if (path.equals("report/AppQueryAccno")) {
            JSONArray accnos = data.getJSONObject("accnos").optJSONArray(new JSONObject(body).optString("barcode"));
            return accnos != null ? accnos : new JSONArray();
        }
        if (path.equals("report/GetAllCheckItem")) {
            JSONArray projects = data.getJSONObject("checkItems").optJSONArray(query);
            if (projects == null)
                return new JSONObject().put("result", "0").put("ErrMsg", "查無體檢項目");
            return new JSONObject().put("result", "1").put("ErrMsg", "").put("Projdata", projects);
        }
        // reserve, survey/{barcode}, satisfaction: pages shown in the app's WebView
        return "<html><body><h3>" + path + "</h3></body></html>";
    }

    // A solid square whose colour comes from the file name.
    private static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject account(String key, String value) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; value != null && !value.isEmpty() && i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString(key).equals(value))
                return accounts.getJSONObject(i);
        return null;
    }

    // The live session among the SID cookies sent.
    private String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SID") && sessions.containsKey(kv[1]))
                    return kv[1];
            }
        return null;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty())
            return map;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : null);
        }
        return map;
    }

    // A refusal carries its text as "msg" and, for the screens that read that, "ErrMsg".
    private static JSONObject code(String code, String msg) throws Exception {
        JSONObject reply = new JSONObject().put("code", code).put("msg", msg);
        return code.equals("0") ? reply : reply.put("ErrMsg", msg);
    }

    private static JSONObject ok(Object data) throws Exception {
        return code("0", "OK").put("data", data);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String md5(String s) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.US_ASCII));
        return String.format("%032x", new java.math.BigInteger(1, hash));
    }
}
