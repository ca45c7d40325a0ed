/*
 * Part of the stand-in server (see StandInServer): the app's backend endpoints, computed from
 * data.json and the request. Users log in by phone, image captcha and SMS code; SMS codes go to
 * an outbox (printed, and readable by tests) instead of a phone.
 */
package com.lormevio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Answers the app's backend requests from one parsed JSON document plus in-memory state. handle
 * maps a request path to one handler, which reads the document, sometimes changes it in place, and
 * returns an Answer. App login runs in a fixed order: an image captcha stored under the mobile,
 * then sendCode, which checks that captcha and puts an SMS code in the outbox, then appLogin,
 * which uses up that code and creates a session token that later requests send as accessToken.
 * Fund-account binding checks a captcha stored under "fund:" plus the city, or an SMS code, and
 * may park the account in pendingSteps for a second SMS step. sessions, captchas, outbox and
 * pendingSteps are read and written inside synchronized blocks; the other sets and maps, and the
 * document itself, are not.
 */
class Backend {
    /**
     * sendCode appends this key to the string it hashes, so a signMsg computed with any other key
     * gets 1003.
     */
    static final String SIGN_KEY = "YOUR_SIGN_KEY";

    /** A computed answer: code, desc and results (or raw bytes for pages and images). */
    static final class Answer {
        /**
         * Defaults mean success: ok() and atRoot() keep code 1 and this desc. fail() is also used
         * with code 1 by handlers whose success carries only a message, such as sendCode and
         * modifyNickname.
         */
        int code = 1;
        String desc = "成功";
        /**
         * Stays an empty object unless ok() or a handler replaces it, so an error answer still
         * carries results.
         */
        JsonElement results = new JsonObject();
        /** fields answered beside code and desc, for the screens that read the root */
        JsonObject top;
        /**
         * Set only by bytes(), together with type; code, desc and results then keep their
         * defaults.
         */
        byte[] raw;
        String type;

        /**
         * Success with the given results and the default code and desc.
         */
        static Answer ok(JsonElement results) {
            Answer a = new Answer();
            a.results = results;
            return a;
        }

        /**
         * Only sets code and desc, so it serves both errors and the message-only successes that
         * use code 1.
         */
        static Answer fail(int code, String desc) {
            Answer a = new Answer();
            a.code = code;
            a.desc = desc;
            return a;
        }

        /**
         * The fields go into top and results stays an empty object; provinces, organizations and
         * pageUiConfig answer this way.
         */
        static Answer atRoot(JsonObject fields) {
            Answer a = new Answer();
            a.top = fields;
            return a;
        }

        /**
         * Raw content, such as a PNG captcha, an HTML page or the upgrade zip, labelled with its
         * content type.
         */
        static Answer bytes(String type, byte[] raw) {
            Answer a = new Answer();
            a.type = type;
            a.raw = raw;
            return a;
        }
    }

    /**
     * The constructor keeps the caller's object rather than a copy. Handlers add users, set
     * boundTo, cnickname, cicon, password, read and updatedate on it, so changes last as long as
     * this Backend and show in the caller's object too.
     */
    private final JsonObject data;
    /**
     * One generator serves captcha texts, SMS codes, new passwords and session tokens.
     */
    private final SecureRandom random = new SecureRandom();
    /** accessToken -> mobile */
    private final Map<String, String> sessions = new HashMap<>();
    /** mobile (or fund-site key) -> captcha text shown in the last image */
    private final Map<String, String> captchas = new HashMap<>();
    /** mobiles that passed the image captcha and may ask for SMS codes */
    private final Set<String> captchaPassed = new HashSet<>();
    /** mobile -> last SMS code sent */
    final Map<String, String> outbox = new LinkedHashMap<>();
    /** logged-in mobile -> the fund account whose second binding step it was asked for */
    private final Map<String, JsonObject> pendingSteps = new HashMap<>();
    /** mobiles that asked to be told when a fund site is back: city_businessType */
    private final Set<String> notifyRequests = new HashSet<>();

    /**
     * No check is made on the document here; a missing section such as users or fundAccounts fails
     * only when a handler first reads it.
     */
    Backend(JsonObject data) {
        this.data = data;
    }

    /**
     * Returns null for a path that is neither mapped here, nor the path of app.url, nor an .html
     * page linked from the data. Several paths share handlers: gonggao.go reuses newsList, and
     * both yzm.go and getLoginYzm.go draw a fund-site captcha.
     */
    Answer handle(String path, Map<String, String> p) throws IOException {
        switch (path) {
            case "/msg/unreadcount.go": return unreadCount(p);
            case "/msg/list.go": return messageList(p);
            case "/gjj/supportcity.go": return supportCity();
            case "/gjj/defaultuserdata.go": return defaultUserData(p);
            case "/news/list.go": return newsList(p);
            case "/user/logincheck.go": return loginCheck(p);
            case "/user/imagecode.go": return captchaImage(p.getOrDefault("mobileNo", ""));
            case "/user/sendcode.go": return sendCode(p);
            // The same path serves two logins. A request carrying mobileNo is the app's SMS login;
            // one without it is a re-login to the fund site for an account already bound.
            case "/user/login.go": return p.containsKey("mobileNo") ? appLogin(p) : fundRelogin(p);
            case "/user/info.go": return userInfo(p);
            case "/user/uploadavatar.go": return uploadAvatar(p);
            case "/user/modifynickname.go": return modifyNickname(p);
            case "/app/upgrade.go": return Answer.ok(upgrade());
            case "/gjj/loginconfig.go": return loginConfig(p);
            // The "fund:" prefix keeps a city's fund-site captcha apart from the app-login
            // captcha, which is stored under the bare mobile, so one never overwrites the other.
            case "/gjj/yzm.go": return captchaImage("fund:" + p.getOrDefault("city", ""));
            // Both fund SMS paths reach fundSms but read the number from different parameters:
            // mobile here, mobileNo for sendpin.go.
            case "/gjj/input.go": return fundSms(p.getOrDefault("mobile", ""));
            case "/gjj/query.go": return bind(p);
            case "/gjj/notifyservice.go": return notifyService(p);
            case "/gjj/sendpin.go": return fundSms(p.getOrDefault("mobileNo", ""));
            case "/gjj/retrievepwd.go": return retrievePassword(p);
            case "/payment/step1.html":
            case "/payment/detail.html":
            case "/gjj/querycount.html":
            case "/chat/index.html": return page(path, p);
            case "/calc/guideitems.go": return guides(p);
            case "/payment/records.go": return paymentRecords(p);
            case "/app/servicecenter.go": return serviceCenter();
            case "/gjj/branchlist.go": return branches(p);
            case "/calc/ratedata.go": return Answer.ok(data.getAsJsonObject("rates"));
            case "/loan/submit.go": return loanSubmit(p);
            case "/loan/confirm.go": return loanConfirm(p);
            case "/gjj/accountdetail.go":
            case "/gjj/defaultaccountdetail.go": return accountDetail(p);
            case "/gjj/index.go": return fundSummary(p);
            case "/gjj/gonggao.go": return newsList(p);
            case "/user/getLoginYzm.go": return captchaImage("fund:" + p.getOrDefault("city", ""));
            case "/gjj/getcitys.go": return provinces();
            case "/gjj/getOrgnizationsById.go": return organizations(p.getOrDefault("icityid", ""));
            case "/gjj/logInPageUiConfig.go": return pageUiConfig(p.getOrDefault("addressCode", ""));
            case "/user/gjjlogin.go": return bind(p);
            case "/guide/extract.html": return page(path, p);
            default:
                // Compares against only the path part of app.url. An app.url whose path is
                // /dl/a.apk makes /dl/a.apk serve the package; the lookup runs on every unmapped
                // request.
                if (path.equals(java.net.URI.create(data.getAsJsonObject("app").get("url").getAsString()).getPath())) {
                    return upgradePackage();
                }
                // Other .html paths become a page only if some string in the data links to them;
                // anything else yields null.
                return path.endsWith(".html") ? linkedPage(path) : null;
        }
    }

    // ---- session ----

    /** The logged-in mobile, or null; an unknown token is answered with 9001 through {@link #expired}. */
    private String user(Map<String, String> p) {
        // Locked because session() adds tokens on other request threads. A missing token reads as
        // "", which never matches, because every stored token contains "+".
        synchronized (sessions) {
            return sessions.get(p.getOrDefault("accessToken", ""));
        }
    }

    /**
     * An empty token counts as not sent, just like a missing one.
     */
    private static boolean sentToken(Map<String, String> p) {
        return !p.getOrDefault("accessToken", "").isEmpty();
    }

    /**
     * Tells a stale session (9001, a token that matches no session) apart from a client that sent
     * none (9009).
     */
    private Answer needLogin(Map<String, String> p) {
        return sentToken(p) ? Answer.fail(9001, "登录已过期，请重新登录") : Answer.fail(9009, "未登录");
    }

    /**
     * Linear scan of users; returns the first record whose mobileNo matches, or null.
     */
    private JsonObject userRecord(String mobile) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (mobile.equals(e.getAsJsonObject().get("mobileNo").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- home ----

    private Answer unreadCount(Map<String, String> p) {
        String mobile = user(p);
        if (mobile == null) {
            return needLogin(p);
        }
        int unread = 0;
        // Each message whose read flag is false adds one; three messages with one read give an
        // unreadCnt of 2.
        for (JsonElement m : userRecord(mobile).getAsJsonArray("messages")) {
            unread += m.getAsJsonObject().get("read").getAsBoolean() ? 0 : 1;
        }
        JsonObject r = new JsonObject();
        r.addProperty("unreadCnt", unread);
        return Answer.ok(r);
    }

    /** The user's messages, newest first; once listed they are read. */
    private Answer messageList(Map<String, String> p) {
        String mobile = user(p);
        if (mobile == null) {
            return needLogin(p);
        }
        // Copies the references into a list so they can be sorted without reordering the stored
        // array.
        java.util.List<JsonObject> sorted = new java.util.ArrayList<>();
        for (JsonElement m : userRecord(mobile).getAsJsonArray("messages")) {
            sorted.add(m.getAsJsonObject());
        }
        // Newest first by comparing the date strings as text. This gives time order only when
        // every date has the same zero-padded layout, such as yyyy-MM-dd.
        sorted.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
        JsonArray list = new JsonArray();
        for (JsonObject m : sorted) {
            // The copy is taken before the stored message is marked read, so this list still shows
            // the old state, while the next unreadcount call counts the message as 0.
            list.add(m.deepCopy());
            m.addProperty("read", true);
        }
        JsonObject r = new JsonObject();
        r.add("list", list);
        return Answer.ok(r);
    }

    private Answer supportCity() {
        JsonObject r = new JsonObject();
        // The data's own cities array goes out, not a copy.
        r.add("list", data.getAsJsonArray("cities"));
        return Answer.ok(r);
    }

    /**
     * Lists the accounts whose boundTo is this user. Only the named fields are copied out, so a
     * password or cardNo never appears. No bound account gives 9009, the same code as "not logged
     * in".
     */
    private Answer defaultUserData(Map<String, String> p) {
        String mobile = user(p);
        if (mobile == null) {
            return needLogin(p);
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("fundAccounts")) {
            JsonObject a = e.getAsJsonObject();
            if (mobile.equals(a.get("boundTo").getAsString())) {
                JsonObject item = new JsonObject();
                for (String k : new String[]{"caccount", "caddressCode", "caddressName", "crealName", "updatedate",
                        "updateddays", "businessType", "balList"}) {
                    item.add(k, a.get(k));
                }
                list.add(item);
            }
        }
        if (list.size() == 0) {
            return Answer.fail(9009, "暂无绑定账户");
        }
        JsonObject r = new JsonObject();
        r.add("accountList", list);
        return Answer.ok(r);
    }

    private Answer newsList(Map<String, String> p) {
        // A missing or unparsable articleType counts as type 0.
        int type = StandInServer.parseInt(p.get("articleType"), 0);
        JsonArray all = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("news")) {
            if (e.getAsJsonObject().get("articleType").getAsInt() == type) {
                all.add(e);
            }
        }
        return Answer.ok(page(all, p));
    }

    /** results {data:[page pn of size ps], page:{tr,tp,pn}} */
    static JsonObject page(JsonArray all, Map<String, String> p) {
        // Both ps and pn are at least 1, so a page size of 0 cannot divide by zero. With 23 items
        // and ps 10, tp is 3; pn 3 returns items 20 to 22; pn 4 returns an empty data list but
        // still reports pn "4". An empty list reports tp 1.
        int ps = Math.max(1, StandInServer.parseInt(p.get("ps"), 15));
        int pn = Math.max(1, StandInServer.parseInt(p.get("pn"), 1));
        int tp = Math.max(1, (all.size() + ps - 1) / ps);
        JsonArray items = new JsonArray();
        for (int i = (pn - 1) * ps; i < Math.min(all.size(), pn * ps); i++) {
            items.add(all.get(i));
        }
        JsonObject page = new JsonObject();
        // tr, tp and pn are sent as strings, not numbers.
        page.addProperty("tr", String.valueOf(all.size()));
        page.addProperty("tp", String.valueOf(tp));
        page.addProperty("pn", String.valueOf(pn));
        JsonObject r = new JsonObject();
        r.add("data", items);
        r.add("page", page);
        return r;
    }

    /**
     * Sends the whole app object, including version and url, under results.app.
     */
    private JsonObject upgrade() {
        JsonObject r = new JsonObject();
        r.add("app", data.getAsJsonObject("app"));
        return r;
    }

    /** The package at app.url: a small zip, as an APK is, naming the version it stands for. */
    private Answer upgradePackage() throws IOException {
        // Builds a zip in memory whose single entry, version.txt, holds app.version as UTF-8 text.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(data.getAsJsonObject("app").get("version").getAsString().getBytes(StandardCharsets.UTF_8));
        }
        return Answer.bytes("application/vnd.android.package-archive", out.toByteArray());
    }

    // ---- app login: phone, image captcha, SMS code ----

    private Answer loginCheck(Map<String, String> p) {
        String mobile = p.getOrDefault("mobileNo", "");
        // Accepts only 11 digits: a 1, then a digit from 3 to 9, then nine more. Anything else is
        // code 0.
        if (!mobile.matches("1[3-9][0-9]{9}")) {
            return Answer.fail(0, "手机号格式不正确");
        }
        // 1: new user, image captcha; 2: registered user, image captcha and password hint
        return Answer.fail(userRecord(mobile) == null ? 1 : 2, "请输入图片验证码");
    }

    private Answer captchaImage(String key) throws IOException {
        // Zero-padded to four digits, so a draw of 7 gives "0007". Each new image replaces the
        // text stored under the key, so only the code in the latest picture is accepted.
        String text = String.format("%04d", random.nextInt(10000));
        synchronized (captchas) {
            captchas.put(key, text);
        }
        // Draws the text in bold monospace on a 120 by 40 pixel image and sends it as PNG bytes.
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEEF3FA));
        g.fillRect(0, 0, 120, 40);
        g.setColor(new Color(0x1D5FA8));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(text, 24, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Answer.bytes("image/png", out.toByteArray());
    }

    /** The captcha last shown under this key; tests read it as a user reads the picture. */
    String captchaFor(String key) {
        // Returns null until an image has been drawn for the key, and after sendCode has used up
        // an app-login captcha.
        synchronized (captchas) {
            return captchas.get(key);
        }
    }

    /**
     * The %032x format restores the leading zeros that BigInteger drops, so the hex is always 32
     * characters. A digest starting with byte 0x0A gives "0A..." rather than "A...".
     */
    static String md5Upper(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d)).toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Answer sendCode(Map<String, String> p) {
        String mobile = p.getOrDefault("mobileNo", "");
        // The signature covers mobileNo, timestamp and the key in this exact order. A missing
        // timestamp becomes the text "null" in the hashed string, so the client must have signed
        // the same text. The signature is checked before the captcha.
        String expected = md5Upper("mobileNo=" + mobile + "&timestamp=" + p.get("timestamp") + "&key=" + SIGN_KEY);
        if (!expected.equals(p.get("signMsg"))) {
            return Answer.fail(1003, "签名校验失败");
        }
        // With imgYzm, the value must equal the latest captcha for this mobile. A match removes
        // that captcha, so it works only once, and records the mobile as passed. Without imgYzm,
        // the mobile must already have passed, so resending a code needs no new picture. No shown
        // code removes a mobile from captchaPassed.
        if (p.containsKey("imgYzm")) {
            String shown = captchaFor(mobile);
            if (shown == null || !shown.equals(p.get("imgYzm"))) {
                return Answer.fail(1001, "图片验证码错误");
            }
            synchronized (captchas) {
                captchas.remove(mobile);
            }
            captchaPassed.add(mobile);
        } else if (!captchaPassed.contains(mobile)) {
            return Answer.fail(1002, "请先完成图片验证");
        }
        sms(mobile);
        return Answer.fail(1, "验证码已发送");
    }

    private void sms(String mobile) {
        // Six zero-padded digits, replacing any earlier code for the mobile. App login, fund SMS
        // login, the second binding step and password retrieval all use this outbox, so a newer
        // code to the same number makes the older one fail.
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (outbox) {
            outbox.put(mobile, code);
        }
        System.out.println("[stand-in SMS] to " + mobile + ": 验证码 " + code);
    }

    /**
     * The code is removed once it matches, so it logs in only once. A mobile without a record gets
     * an empty user with no messages before its session is made.
     */
    private Answer appLogin(Map<String, String> p) {
        String mobile = p.getOrDefault("mobileNo", "");
        String code;
        synchronized (outbox) {
            code = outbox.get(mobile);
        }
        if (code == null || !code.equals(p.get("yzm"))) {
            return Answer.fail(0, "验证码错误");
        }
        synchronized (outbox) {
            outbox.remove(mobile);
        }
        if (userRecord(mobile) == null) {
            JsonObject u = new JsonObject();
            u.addProperty("mobileNo", mobile);
            u.addProperty("cnickname", "");
            u.addProperty("cicon", "");
            u.addProperty("crealname", "");
            u.add("messages", new JsonArray());
            data.getAsJsonArray("users").add(u);
        }
        String[] s = session(mobile);
        JsonObject r = new JsonObject();
        r.addProperty("appId", s[0]);
        r.addProperty("accessToken", s[1]);
        return Answer.ok(r);
    }

    String[] session(String mobile) {
        // The token is 96 random bits in base 36, then "+", then everything from the eighth
        // character of the mobile. For an 11-digit number that is the last four digits; a mobile
        // shorter than eight characters throws here. Each call adds a token and keeps the older
        // ones valid.
        String token = new BigInteger(96, random).toString(36) + "+" + mobile.substring(7);
        synchronized (sessions) {
            sessions.put(token, mobile);
        }
        // appId is "app" plus the same last digits, so the same mobile always gets the same appId.
        return new String[]{"app" + mobile.substring(7), token};
    }

    /**
     * Reads the record straight from the data, so a nickname or avatar changed earlier shows up
     * here at once.
     */
    private Answer userInfo(Map<String, String> p) {
        String mobile = user(p);
        if (mobile == null) {
            return needLogin(p);
        }
        JsonObject u = userRecord(mobile);
        JsonObject r = new JsonObject();
        r.add("cicon", u.get("cicon"));
        r.addProperty("cmobileno", mobile);
        r.add("crealname", u.get("crealname"));
        r.add("cnickname", u.get("cnickname"));
        return Answer.ok(r);
    }

    private Answer modifyNickname(Map<String, String> p) {
        String mobile = user(p);
        if (mobile == null) {
            return needLogin(p);
        }
        // Trimmed first, so a nickname of only spaces is rejected as empty.
        String nickname = p.getOrDefault("cnickname", "").trim();
        if (nickname.isEmpty()) {
            return Answer.fail(0, "昵称不能为空");
        }
        userRecord(mobile).addProperty("cnickname", nickname);
        return Answer.fail(1, "昵称修改成功");
    }

    private Answer uploadAvatar(Map<String, String> p) {
        String mobile = user(p);
        if (mobile == null) {
            return needLogin(p);
        }
        if (!p.containsKey(":file")) {
            return Answer.fail(0, "没有收到图片");
        }
        // No image is stored; cicon becomes a path built from the mobile and the length of the
        // :file value. A value of length 2048 gives "/image/avatar/<mobile>_2048.png".
        userRecord(mobile).addProperty("cicon", "/image/avatar/" + mobile + "_" + p.get(":file").length() + ".png");
        return Answer.ok(new JsonObject());
    }

    // ---- fund accounts ----

    private JsonObject cityConfig(String city) {
        // The key is the city's addressCode; a city without an entry gives null.
        JsonObject all = data.getAsJsonObject("loginConfigs");
        return all.has(city) ? all.getAsJsonObject(city) : null;
    }

    private Answer loginConfig(Map<String, String> p) {
        JsonObject config = cityConfig(p.getOrDefault("addressCode", ""));
        if (config == null) {
            // -3000 marks a city that has no login form in the data.
            return Answer.fail(-3000, "该城市暂不支持查询");
        }
        return Answer.ok(config);
    }

    /**
     * Needs no login; only the number's format is checked before a code goes to the shared outbox.
     */
    private Answer fundSms(String mobile) {
        if (!mobile.matches("1[3-9][0-9]{9}")) {
            return Answer.fail(0, "请输入正确的手机号");
        }
        sms(mobile);
        return Answer.fail(1, "短信验证码已发送");
    }

    /** The account of that city and business type whose field (caccount, cardNo, mobile) is value; any when value is null. */
    private JsonObject findAccount(String city, int businessType, String field, String value) {
        // The first account in data order whose city, business type and field all match. The match
        // ignores letter case, so values that differ only in upper or lower case, such as in a
        // card number, still match.
        for (JsonElement e : data.getAsJsonArray("fundAccounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("caddressCode").getAsString().equals(city) && a.get("businessType").getAsInt() == businessType
                    && (value == null || a.get(field).getAsString().equalsIgnoreCase(value))) {
                return a;
            }
        }
        return null;
    }

    /** Binds a fund-site account to the logged-in user after checking its credentials. */
    private Answer bind(Map<String, String> p) {
        // Three ways to prove the account: a second SMS step, an SMS login by phone, or card
        // number, password and captcha. Whichever way is used, a found account is bound to the
        // logged-in user.
        String mobile = user(p);
        if (mobile == null) {
            return needLogin(p);
        }
        String city = p.getOrDefault("city", "");
        int businessType = StandInServer.parseInt(p.get("businessType"), 0);
        JsonObject account;
        // Step 2 takes the account parked for this user by secondStep, which must be in the same
        // city. Every input named by step.input must carry the SMS code sent to the account's
        // reserved phone. The parked account is then removed, but the code stays in the outbox.
        if ("2".equals(p.get("step"))) {
            synchronized (pendingSteps) {
                account = pendingSteps.get(mobile);
            }
            if (account == null || !account.get("caddressCode").getAsString().equals(city)) {
                return Answer.fail(-1, "账号不存在");
            }
            String sent;
            synchronized (outbox) {
                sent = outbox.get(account.get("mobile").getAsString());
            }
            for (JsonElement in : account.getAsJsonObject("step").getAsJsonArray("input")) {
                if (sent == null || !sent.equals(p.get(in.getAsJsonObject().get("paramsubmit").getAsString()))) {
                    return Answer.fail(-2, "短信验证码错误");
                }
            }
            synchronized (pendingSteps) {
                pendingSteps.remove(mobile);
            }
        } else if ("2".equals(p.get("clogintype"))) {
            String sent;
            synchronized (outbox) {
                sent = outbox.get(p.getOrDefault("mobile", ""));
            }
            if (sent == null || !sent.equals(p.get("smscode"))) {
                return Answer.fail(-2, "短信验证码错误");
            }
            account = findAccount(city, businessType, "mobile", p.getOrDefault("mobile", ""));
        } else {
            // The fund captcha is compared here but not removed, so the same picture's code keeps
            // working until a new picture is drawn for that city.
            String shown = captchaFor("fund:" + city);
            if (shown == null || !shown.equals(p.get("yzm"))) {
                return Answer.fail(-2, "验证码错误");
            }
            account = findAccount(city, businessType, "cardNo", p.getOrDefault("cardNo", ""));
            // A wrong password returns the -1150 guide. A right password on an account that has a
            // step returns -4 rather than binding. An unknown card number falls through to -1.
            if (account != null && !account.get("password").getAsString().equals(p.get("password"))) {
                return passwordGuide(account);
            }
            if (account != null && account.has("step")) {
                return secondStep(mobile, account);
            }
        }
        if (account == null) {
            return Answer.fail(-1, "账号不存在");
        }
        // Overwrites any earlier binding, so an account bound to another user moves to this one.
        account.addProperty("boundTo", mobile);
        JsonObject info = new JsonObject();
        info.add("caccount", account.get("caccount"));
        info.add("addressCode", account.get("caddressCode"));
        info.add("businessType", account.get("businessType"));
        JsonObject r = new JsonObject();
        r.add("accountInfo", info);
        return Answer.ok(r);
    }

    /** The fund centre asks for a second step (-4): the SMS code it sends to the phone the account reserves. */
    private Answer secondStep(String user, JsonObject account) {
        // Parked per user, so a second -4 answer replaces the account the user was asked about
        // before.
        synchronized (pendingSteps) {
            pendingSteps.put(user, account);
        }
        // The code goes to the phone stored on the account, not to the logged-in user's number.
        sms(account.get("mobile").getAsString());
        // A copy of the account's step object, plus city and businessType, so the client can send
        // step 2 back; the stored step is not changed.
        JsonObject r = account.getAsJsonObject("step").deepCopy();
        r.add("city", account.get("caddressCode"));
        r.add("businessType", account.get("businessType"));
        Answer a = Answer.fail(-4, "请完成短信验证");
        a.results = r;
        return a;
    }

    /**
     * Builds the -1150 answer: an error guide whose single button carries an intent URI naming
     * RetrievePwdActivity, with the account's city and business type.
     */
    private Answer passwordGuide(JsonObject account) {
        JsonObject button = new JsonObject();
        button.addProperty("cbtnname", "找回密码");
        button.addProperty("cbtnurl", "");
        button.addProperty("cbtntype", 1);
        button.addProperty("android_btnurl", "intent:#Intent;component=pkg/com.lormevio.funds.RetrievePwdActivity;end");
        button.addProperty("android_param", "");
        JsonArray buttons = new JsonArray();
        buttons.add(button);
        JsonObject guide = new JsonObject();
        guide.addProperty("ctitle", "密码错误");
        guide.addProperty("ccontent", "查询密码不正确，可通过手机验证找回密码");
        guide.add("btnlist", buttons);
        JsonObject r = new JsonObject();
        r.add("errorguide", guide);
        r.add("addressCode", account.get("caddressCode"));
        r.add("businessType", account.get("businessType"));
        Answer a = Answer.fail(-1150, "密码错误");
        a.results = r;
        return a;
    }

    private Answer notifyService(Map<String, String> p) {
        // One shared set keyed by addressCode and businesstype joined with "_", such as
        // "<code>_1", not per user. handle=delete removes the key; any other value adds it.
        // Results are 1 if the key is now set, else 0.
        String key = p.getOrDefault("addressCode", "") + "_" + p.getOrDefault("businesstype", "");
        if ("delete".equals(p.get("handle"))) {
            notifyRequests.remove(key);
        } else {
            notifyRequests.add(key);
        }
        Answer a = Answer.ok(new com.google.gson.JsonPrimitive(notifyRequests.contains(key) ? 1 : 0));
        a.desc = "提醒设置成功";
        return a;
    }

    /**
     * Collects the user's bound accounts of the requested business type, and only the named
     * caccount when one is given. Each balList entry becomes one item; cbalance comes from the
     * entry, every other field from its account.
     */
    private Answer accountDetail(Map<String, String> p) {
        String mobile = user(p);
        if (mobile == null) {
            return needLogin(p);
        }
        int businessType = StandInServer.parseInt(p.get("businessType"), 0);
        String caccount = p.get("caccount");
        JsonArray list = new JsonArray();
        JsonObject first = null;
        for (JsonElement e : data.getAsJsonArray("fundAccounts")) {
            JsonObject a = e.getAsJsonObject();
            if (mobile.equals(a.get("boundTo").getAsString()) && a.get("businessType").getAsInt() == businessType
                    && (caccount == null || caccount.equals(a.get("caccount").getAsString()))) {
                // The first matching account alone decides the city, name, maintenance state and
                // staleness reported at the top.
                first = first == null ? a : first;
                for (JsonElement b : a.getAsJsonArray("balList")) {
                    JsonObject item = new JsonObject();
                    // Business type 1 is titled as social insurance; any other type as the housing
                    // fund.
                    item.addProperty("title", businessType == 1 ? "社保" : "公积金");
                    item.add("cbalance", b.getAsJsonObject().get("cbalance"));
                    item.add("cpay", a.get("cpay"));
                    item.add("balanceChanged", a.get("balanceChanged"));
                    item.add("balUpdateDate", a.get("updatedate"));
                    item.add("crealname", a.get("crealName"));
                    item.add("cstate", a.get("cstate"));
                    item.add("caccount", a.get("caccount"));
                    item.add("cworkunitname", a.get("cworkunitname"));
                    item.add("records", a.get("records"));
                    list.add(item);
                }
            }
        }
        if (first == null) {
            return Answer.fail(9009, "暂无绑定账户");
        }
        JsonObject config = cityConfig(first.get("caddressCode").getAsString());
        // Maintenance counts only when the city's maintainflag is the string "true".
        boolean maintain = config != null && "true".equals(config.get("maintainflag").getAsString());
        JsonObject r = new JsonObject();
        r.addProperty("businessType", businessType);
        r.addProperty("needYzm", false);
        r.add("addressCode", first.get("caddressCode"));
        r.add("addressName", first.get("caddressName"));
        r.addProperty("maintainflag", String.valueOf(maintain));
        r.addProperty("maintainhint", maintain ? config.getAsJsonObject("maintain").get("maintainhint").getAsString() : "");
        int days = first.get("updateddays").getAsInt();
        // More than 30 days without an update gives parseState "0" and a hint with the count, so
        // 31 days gives "0" while 30 gives "1".
        r.addProperty("parseState", days > 30 ? "0" : "1");
        r.addProperty("parseStateDesc", days > 30 ? "数据已" + days + "天未更新，请刷新" : "");
        r.add("list", list);
        return Answer.ok(r);
    }

    private Answer guides(Map<String, String> p) {
        JsonObject all = data.getAsJsonObject("guides");
        String type = p.getOrDefault("measuresType", "");
        JsonObject r = new JsonObject();
        // An unknown or missing measuresType gives an empty list rather than an error.
        r.add("data", all.has(type) ? all.getAsJsonArray(type) : new JsonArray());
        return Answer.ok(r);
    }

    private Answer paymentRecords(Map<String, String> p) {
        String mobile = user(p);
        if (mobile == null) {
            return needLogin(p);
        }
        JsonObject all = data.getAsJsonObject("paymentRecords");
        // Records are stored per mobile; a user without any gets an empty first page.
        return Answer.ok(page(all.has(mobile) ? all.getAsJsonArray(mobile) : new JsonArray(), p));
    }

    private Answer serviceCenter() {
        JsonObject r = new JsonObject();
        r.add("entrys", data.getAsJsonArray("serviceGroups"));
        return Answer.ok(r);
    }

    /** The city's branches; with a point, nearest first with the distance in km. */
    private Answer branches(Map<String, String> p) {
        // Branches are deep-copied so the cdistance added below never reaches the stored data.
        JsonObject all = data.getAsJsonObject("branches");
        String city = p.getOrDefault("ccitycode", "");
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        if (all.has(city)) {
            for (JsonElement e : all.getAsJsonArray(city)) {
                list.add(e.getAsJsonObject().deepCopy());
            }
        }
        if (p.containsKey("clongitude") && p.containsKey("clatitude")) {
            // Commas are stripped before parsing, and parsing is not guarded, so a coordinate that
            // is not a number fails the request.
            double lng = Double.parseDouble(p.get("clongitude").replace(",", ""));
            double lat = Double.parseDouble(p.get("clatitude").replace(",", ""));
            for (JsonObject b : list) {
                b.addProperty("cdistance", String.format(java.util.Locale.ROOT, "%.1f", km(lat, lng, b.get("lat").getAsDouble(), b.get("lng").getAsDouble())));
            }
            // Sorted by the rounded one-decimal distance, so branches that round alike keep their
            // data order, since List.sort is stable.
            list.sort((a, b) -> Double.compare(Double.parseDouble(a.get("cdistance").getAsString()),
                    Double.parseDouble(b.get("cdistance").getAsString())));
        }
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        JsonObject r = new JsonObject();
        r.add("list", out);
        return Answer.ok(r);
    }

    /**
     * Great-circle distance by the haversine formula on a sphere of radius 6371 km. Points one
     * degree of latitude apart give about 111.2 km.
     */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** loan applications submitted with their details: applyId -> confirmed */
    private final Map<String, Boolean> loanApplications = new HashMap<>();

    /**
     * Every one of the eight fields must be non-empty. The first blank one is named in a code-0
     * error.
     */
    private Answer loanSubmit(Map<String, String> p) {
        if (user(p) == null) {
            return needLogin(p);
        }
        for (String k : new String[]{"applyId", "clocProvince", "clocCity", "clocAddress", "name", "mobile", "name2", "mobile2"}) {
            if (p.getOrDefault(k, "").isEmpty()) {
                return Answer.fail(0, "资料不完整：" + k);
            }
        }
        // Submitting the same applyId again resets it to unconfirmed.
        loanApplications.put(p.get("applyId"), false);
        return Answer.fail(1, "资料已提交");
    }

    private Answer loanConfirm(Map<String, String> p) {
        if (user(p) == null) {
            return needLogin(p);
        }
        // Confirmation needs an earlier submission under the same applyId.
        if (!loanApplications.containsKey(p.getOrDefault("applyId", ""))) {
            return Answer.fail(0, "请先提交资料");
        }
        loanApplications.put(p.get("applyId"), true);
        return Answer.fail(1, "贷款申请已确认");
    }

    /** A new fund-site password, sent by SMS, once the account, ID number and SMS code match. */
    private Answer retrievePassword(Map<String, String> p) {
        // Needs no login, only the SMS code last sent to mobileNo, the account number and the card
        // number; the card number ignores letter case.
        String mobile = p.getOrDefault("mobileNo", "");
        String sent;
        synchronized (outbox) {
            sent = outbox.get(mobile);
        }
        if (sent == null || !sent.equals(p.get("checkCode"))) {
            return Answer.fail(0, "验证码错误");
        }
        for (JsonElement e : data.getAsJsonArray("fundAccounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("caccount").getAsString().equals(p.get("accountNo"))
                    && a.get("cardNo").getAsString().equalsIgnoreCase(p.get("cardNo"))) {
                // The new password replaces the stored one and also replaces the SMS code in the
                // outbox, so the checkCode just used no longer matches.
                String password = String.format("%06d", random.nextInt(1000000));
                a.addProperty("password", password);
                synchronized (outbox) {
                    outbox.put(mobile, password);
                }
                System.out.println("[stand-in SMS] to " + mobile + ": 新密码 " + password);
                return Answer.fail(1, "新密码已通过短信发送");
            }
        }
        return Answer.fail(0, "账号与身份证号不匹配");
    }

    /** The simple web pages the app shows in its web view. */
    private Answer page(String path, Map<String, String> p) {
        // Picks the body by path prefix. recordId is written into the HTML as given. The last
        // branch serves querycount.html, the only other path handle sends here.
        String body;
        if (path.startsWith("/payment/detail")) {
            body = "<h3>缴存详情</h3><p>记录号：" + p.getOrDefault("recordId", "") + "</p>";
        } else if (path.startsWith("/payment/step1")) {
            body = "<h3>在线缴存</h3><p>请选择缴存类型并填写缴存金额。</p>";
        } else if (path.startsWith("/chat/")) {
            body = "<h3>在线客服</h3><p>您好，请问有什么可以帮您？</p>";
        } else if (path.startsWith("/guide/extract")) {
            // Names the city from its login config, or shows a no-guide line when the city has
            // none.
            JsonObject site = cityConfig(p.getOrDefault("city", ""));
            body = "<h3>提取指南</h3><p>" + (site == null ? "该城市暂无提取指南" : site.get("locname").getAsString()
                    + "：购房、租房、退休等情形可申请提取，需携带身份证及相关证明材料。") + "</p>";
        } else {
            body = "<h3>查询公积金账号</h3><p>公积金账号即身份证号码，或见单位发放的缴存凭证。</p>";
        }
        return Answer.bytes("text/html; charset=utf-8",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** A page that the data links to (an entry, guide tab, question or article), titled as its link is; else none. */
    private Answer linkedPage(String path) {
        // Answers only when linkTitle finds a title, so handle passes its null on for unlinked
        // pages.
        String title = linkTitle(data, path);
        return title == null ? null : Answer.bytes("text/html; charset=utf-8",
                ("<html><body><h3>" + title + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Searches the whole data depth-first. A string field counts as a link when its text before
     * the first "?" or ";" ends with the path, so "…/news/12.html?from=app" matches /news/12.html.
     * The title comes from the first of title, lname, ques or ntitle that the same object has; an
     * object with none of these does not stop the search.
     */
    private static String linkTitle(JsonElement e, String path) {
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                String t = linkTitle(item, path);
                if (t != null) {
                    return t;
                }
            }
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> f : o.entrySet()) {
                if (f.getValue().isJsonPrimitive() && f.getValue().getAsString().split("[?;]")[0].endsWith(path)) {
                    for (String key : new String[]{"title", "lname", "ques", "ntitle"}) {
                        if (o.has(key)) {
                            return o.get(key).getAsString();
                        }
                    }
                }
                String t = linkTitle(f.getValue(), path);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Re-login to the fund site for a bound account: the data is fetched again today. */
    private Answer fundRelogin(Map<String, String> p) {
        // The account must be found by city, type and caccount and must be bound to this user;
        // otherwise -1.
        String mobile = user(p);
        if (mobile == null) {
            return needLogin(p);
        }
        int businessType = StandInServer.parseInt(p.get("businessType"), 0);
        JsonObject a = findAccount(p.getOrDefault("addressCode", ""), businessType, "caccount", p.get("caccount"));
        if (a == null || !mobile.equals(a.get("boundTo").getAsString())) {
            return Answer.fail(-1, "账户不存在");
        }
        // Sets today's date and zero days, so accountDetail then reports parseState "1".
        a.addProperty("updatedate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        a.addProperty("updateddays", 0);
        JsonObject r = new JsonObject();
        r.add("caccount", a.get("caccount"));
        r.add("addressCode", a.get("caddressCode"));
        r.add("businessType", a.get("businessType"));
        return Answer.ok(r);
    }

    // ---- screens of the other versions: home summary, province chooser, login page ----

    /**
     * The first bound account's balance and date; a forced refresh (flush=1) re-reads the fund
     * site, which asks for the site's picture captcha (-4005 until it is typed right).
     */
    private Answer fundSummary(Map<String, String> p) {
        // Only the first account bound to the user is read. With no bound account, base holds only
        // the icon.
        String mobile = user(p);
        if (mobile == null) {
            return needLogin(p);
        }
        JsonObject base = new JsonObject();
        JsonObject r = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("fundAccounts")) {
            JsonObject a = e.getAsJsonObject();
            if (!mobile.equals(a.get("boundTo").getAsString())) {
                continue;
            }
            // flush=1 needs yzm matching the fund captcha of that account's city. A missing yzm
            // and a wrong one both give -4005, with different messages. The captcha is not
            // removed, and updateddays is left as it was.
            if ("1".equals(p.get("flush"))) {
                String shown = captchaFor("fund:" + a.get("caddressCode").getAsString());
                if (!p.containsKey("yzm")) {
                    return Answer.fail(-4005, "请输入验证码");
                }
                if (shown == null || !shown.equals(p.get("yzm"))) {
                    return Answer.fail(-4005, "验证码错误");
                }
                a.addProperty("updatedate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            }
            // The balance comes from the first balList entry only.
            String balance = a.getAsJsonArray("balList").get(0).getAsJsonObject().get("cbalance").getAsString();
            base.addProperty("balance", balance);
            base.add("updateTime", a.get("updatedate"));
            break;
        }
        base.add("icon", userRecord(mobile).get("cicon"));
        r.add("base", base);
        // The icon is sent both inside base and at the top of results.
        r.add("icon", base.get("icon"));
        return Answer.ok(r);
    }

    /**
     * Only id and name go out; each province's cities are served separately by organizations.
     */
    private Answer provinces() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("provinces")) {
            JsonObject item = new JsonObject();
            item.add("id", e.getAsJsonObject().get("id"));
            item.add("name", e.getAsJsonObject().get("name"));
            list.add(item);
        }
        JsonObject r = new JsonObject();
        r.add("provinces", list);
        return Answer.atRoot(r);
    }

    /**
     * An unknown province id gives code 0 in the normal form, while a found one answers at the
     * root.
     */
    private Answer organizations(String provinceId) {
        for (JsonElement e : data.getAsJsonArray("provinces")) {
            if (provinceId.equals(e.getAsJsonObject().get("id").getAsString())) {
                JsonObject r = new JsonObject();
                r.add("cities", e.getAsJsonObject().get("cities"));
                return Answer.atRoot(r);
            }
        }
        return Answer.fail(0, "没有该省份");
    }

    /** The city's login form (see loginConfigs) as the older login page reads it. */
    private Answer pageUiConfig(String city) {
        // nonSupport is the string "true" when the city has no config or is under maintenance.
        // Login types, fields and help links are renamed from the loginConfigs layout into the
        // names this page reads.
        JsonObject site = cityConfig(city);
        JsonObject config = new JsonObject();
        config.addProperty("nonSupport", String.valueOf(site == null || "true".equals(site.get("maintainflag").getAsString())));
        if (site != null) {
            config.add("cityName", site.get("locname"));
            if (site.has("maintain")) {
                config.add("hint", site.getAsJsonObject("maintain").get("maintainhint"));
            }
            JsonArray types = new JsonArray();
            // A city without a config array gives an empty list of login types rather than
            // failing.
            for (JsonElement c : site.getAsJsonArray("config") == null ? new JsonArray() : site.getAsJsonArray("config")) {
                JsonObject type = new JsonObject();
                type.add("name", c.getAsJsonObject().get("lname"));
                type.add("type", c.getAsJsonObject().get("lparam"));
                JsonArray fields = new JsonArray();
                for (JsonElement in : c.getAsJsonObject().getAsJsonArray("input")) {
                    JsonObject field = new JsonObject();
                    field.add("label", in.getAsJsonObject().get("paramname"));
                    field.add("key", in.getAsJsonObject().get("paramsubmit"));
                    field.add("hint", in.getAsJsonObject().get("hint"));
                    fields.add(field);
                }
                type.add("fields", fields);
                types.add(type);
            }
            config.add("loginTypes", types);
            JsonArray helps = new JsonArray();
            // Questions are optional too: each becomes a help with its question as title and its
            // link as url.
            for (JsonElement q : site.has("questions") ? site.getAsJsonArray("questions") : new JsonArray()) {
                JsonObject help = new JsonObject();
                help.add("title", q.getAsJsonObject().get("ques"));
                help.add("url", q.getAsJsonObject().get("qlink"));
                helps.add(help);
            }
            config.add("helps", helps);
        }
        JsonObject r = new JsonObject();
        r.addProperty("message", "成功");
        r.add("config", config);
        return Answer.atRoot(r);
    }
}
