/* Stand-in for the game's server (a game's server, not part of this code): every action the SDK posts. */
package gameserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listens on loopback at the settings' port; each action is the path after "/". Requests are JSON
 * with the player's userId; answers are {code, msg, data}, code 0 for success. The settings file
 * gives the init config, the red-packet config, the daily bonus and the past dividend records;
 * players' state lives while the server runs.
 *
 * Run: java gameserver.GameServer [settings.json] (default stubs/server-settings.json).
 */
public class GameServer {
    public static final int CODE_OK = 0;
    public static final int CODE_HAS_DRAWN = 100008;
    public static final int CODE_NO_WATCHES = 100020;
    public static final int CODE_NOT_BOUND = 100021;
    public static final int CODE_PLAN_NOT_DONE = 100022;
    public static final int CODE_BAD_AUTH = 100023;
    public static final int CODE_NOT_OPEN = 100024;
    public static final int CODE_BAD_REQUEST = 100400;
    public static final int CODE_UNKNOWN_ACTION = 100404;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final int PAGE = 50;

    private final JSONObject settings;
    private final HttpServer http;
    private final Map<String, Player> players = new HashMap<>();
    /** Dividend records, oldest first; ids ascend. */
    private final List<JSONObject> dividends = new ArrayList<>();

    private static class Player {
        LocalDate day;
        int watches;
        int level;
        boolean bound;
        Map<String, Double> plans = new HashMap<>();
        Set<String> withdrawnToday = new HashSet<>();
    }

    public GameServer(String settingsPath) throws IOException {
        settings = JSON.parseObject(new String(Files.readAllBytes(Paths.get(settingsPath)), StandardCharsets.UTF_8));
        JSONArray past = settings.getJSONArray("pastDividends");
        for (int i = 0; past != null && i < past.size(); i++) {
            addDividend(past.getJSONObject(i).getString("nickName"), past.getJSONObject(i).getString("imgUrl"),
                    past.getJSONObject(i).getString("ctimeStr"));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), settings.getIntValue("port")), 0);
        http.createContext("/", this::handle);
    }

    public static GameServer start(String settingsPath) throws IOException {
        GameServer server = new GameServer(settingsPath);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? args[0] : "stubs/server-settings.json");
        System.out.println("game server stand-in on " + server.http.getAddress());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject req = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath().substring(1), req == null ? new JSONObject() : req);
        } catch (RuntimeException e) {
            answer = reply(CODE_BAD_REQUEST, "bad request: " + e.getMessage(), null);
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    JSONObject answer(String action, JSONObject req) {
        switch (action) {
            case "config/InitConfig":
                return reply(CODE_OK, "ok", settings.getJSONObject("initConfig"));
            case "config/RedPacketConfigV2":
                return reply(CODE_OK, "ok", settings.getJSONObject("redPacketConfig"));
            case "daily/dividend":
                if (bonusSettings() == null) {
                    return reply(CODE_NOT_OPEN, "每日分红活动未开启", null);
                }
                return reply(CODE_OK, "ok", dailyBonus(player(req)));
            case "daily/watch":
                return watch(player(req));
            case "user/bindWx":
                return bind(player(req), req.getString("code"));
            case "withdraw":
                return withdraw(req.getString("userId"), player(req), req.getString("amount"), req.getString("blackBox"));
            case "gate/num":
                Player p = player(req);
                p.level = Math.max(p.level, req.getIntValue("gateNumber"));
                return reply(CODE_OK, "ok", null);
            case "vx/dividend":
                return reply(CODE_OK, "ok", dividendPage(req.getLongValue("maxId")));
            default:
                return reply(CODE_UNKNOWN_ACTION, "unknown action " + action, null);
        }
    }

    private static JSONObject reply(int code, String msg, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }

    /** The request's player, with a new day's watches and withdrawals cleared. */
    private Player player(JSONObject req) {
        String userId = req.getString("userId");
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("no userId");
        }
        Player p = players.computeIfAbsent(userId, id -> new Player());
        if (!LocalDate.now().equals(p.day)) {
            p.day = LocalDate.now();
            p.watches = 0;
            p.withdrawnToday.clear();
        }
        return p;
    }

    private JSONObject bonusSettings() {
        return settings.getJSONObject("dailyBonus");
    }

    private JSONObject dailyBonus(Player p) {
        JSONObject bonus = bonusSettings();
        JSONObject data = new JSONObject();
        data.put("times", bonus.getIntValue("watchesPerDay") - p.watches);
        data.put("baseTimes", bonus.getIntValue("watchesPerDay"));
        data.put("userLimit", p.level);
        data.put("ultimateLimit", bonus.getIntValue("ultimateLimit"));
        data.put("ultimateAmount", bonus.getString("ultimateAmount"));
        data.put("ultimateInfo", bonus.getString("ultimateInfo"));
        data.put("tabInfos", bonus.getString("tabInfos"));
        data.put("tabTips", bonus.getString("tabTips"));
        JSONArray rows = new JSONArray();
        for (Object o : bonus.getJSONArray("amounts")) {
            JSONObject amount = (JSONObject) o;
            JSONObject row = new JSONObject();
            row.put("amount", amount.getString("amount"));
            row.put("plan", String.valueOf(p.plans.getOrDefault(amount.getString("amount"), 0d)));
            row.put("info", amount.getString("info"));
            rows.add(row);
        }
        data.put("balanceConfigs", rows);
        return data;
    }

    private JSONObject watch(Player p) {
        if (p.watches >= bonusSettings().getIntValue("watchesPerDay")) {
            return reply(CODE_NO_WATCHES, "今日观看次数已用完，请明天继续。", null);
        }
        p.watches++;
        for (Object o : bonusSettings().getJSONArray("amounts")) {
            JSONObject amount = (JSONObject) o;
            double plan = p.plans.getOrDefault(amount.getString("amount"), 0d) + amount.getDoubleValue("step");
            p.plans.put(amount.getString("amount"), Math.min(1d, Math.round(plan * 100000) / 100000d));
        }
        return reply(CODE_OK, "ok", null);
    }

    private JSONObject bind(Player p, String authCode) {
        if (authCode == null || authCode.isEmpty()) {
            return reply(CODE_BAD_AUTH, "微信授权码无效", null);
        }
        p.bound = true;
        return reply(CODE_OK, "绑定成功", null);
    }

    private JSONObject withdraw(String userId, Player p, String amount, String blackBox) {
        if (!p.bound) {
            return reply(CODE_NOT_BOUND, "请先绑定微信", null);
        }
        // The ultimate bonus is complete once the player's level reaches its limit.
        boolean ultimate = amount.equals(bonusSettings().getString("ultimateAmount"))
                && p.level >= bonusSettings().getIntValue("ultimateLimit");
        if (blackBox == null || blackBox.isEmpty() || (!ultimate && p.plans.getOrDefault(amount, 0d) < 1)) {
            return reply(CODE_PLAN_NOT_DONE, "提现进度未达成", null);
        }
        if (!p.withdrawnToday.add(amount)) {
            return reply(CODE_HAS_DRAWN, "今日已提现" + amount + "元，请明天再来。", null);
        }
        addDividend("玩家" + userId.substring(0, Math.min(4, userId.length())), "", LocalDateTime.now().format(TIME));
        return reply(CODE_OK, "提现" + amount + "元成功，请留意微信到账。", null);
    }

    private void addDividend(String nickName, String imgUrl, String ctimeStr) {
        JSONObject record = new JSONObject();
        record.put("id", (long) dividends.size() + 1);
        record.put("nickName", nickName);
        record.put("imgUrl", imgUrl);
        record.put("ctimeStr", ctimeStr);
        dividends.add(record);
    }

    /** Newest first, the page after the record maxId (0: the first page). */
    private JSONObject dividendPage(long maxId) {
        int from = dividends.size() - 1;
        if (maxId > 0) {
            from = (int) Math.min(maxId - 2, dividends.size() - 1);
        }
        JSONArray page = new JSONArray();
        for (int i = from; i >= 0 && page.size() < PAGE; i--) {
            page.add(dividends.get(i));
        }
        JSONObject data = new JSONObject();
        data.put("nums", dividends.size());
        data.put("userDailyDividends", page);
        return data;
    }
}
