/*
 * Stand-in of the app's remote servers for local runs and tests (not the real account server).
 * AccountEndpoints: sign-in for the users of data/users.json, profile, logout, the web OAuth login
 * page and callbacks, orders (never paid: every user stays free), novice tasks and rewards, and the
 * per-user sync data, in the shapes account/ImtApiClient.kt reads. Sessions and data are in memory.
 */
package com.jalnorix.stubserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

final class AccountEndpoints {
    private static final Set<String> PLANS = Set.of("pro", "pro_year", "trial", "premium");

    private static final class User {
        final JSONObject data;
        volatile String plan;

        User(JSONObject data) { this.data = data; }

        String id() { return data.optString("id"); }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<JSONObject> tasks = new ArrayList<>();
    /** session token -> user id */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** one-time OAuth code -> {user id, state} */
    private final Map<String, String[]> oauthCodes = new ConcurrentHashMap<>();
    private final Map<String, String> syncData = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> takenTasks = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

    AccountEndpoints(StubServer s, Path dataDir) throws Exception {
        JSONArray list = new JSONObject(Files.readString(dataDir.resolve("users.json"), StandardCharsets.UTF_8)).getJSONArray("users");
        for (int i = 0; i < list.length(); i++) users.put(list.getJSONObject(i).getString("id"), new User(list.getJSONObject(i)));
        JSONArray t = new JSONObject(Files.readString(dataDir.resolve("novice-tasks.json"), StandardCharsets.UTF_8)).getJSONArray("tasks");
        for (int i = 0; i < t.length(); i++) tasks.add(t.getJSONObject(i));
        s.route("/v1/user-account/web-login", this::emailLogin);
        s.route("/v1/user-account/register-phone", this::phoneLogin);
        s.route("/v1/user-account/get-web-login-url", this::webLoginUrl);
        s.route("/oauth/login", this::oauthPage);
        s.route("/v1/user-account/web-oauth-callback", r -> oauthCallback(r, true));
        s.route("/v1/user-account/wechat-google-v2-oauth-callback", r -> oauthCallback(r, false));
        s.route("/v1/user", this::user);
        s.route("/v1/user/device-info", this::deviceInfo);
        s.route("/v1/user/logout", this::logout);
        s.route("/v1/subscription/create-order", this::createOrder);
        s.route("/pay/*", this::payPage);
        s.route("/v1/novice-tasks", this::noviceTasks);
        s.route("/v1/novice-tasks/*", this::takeReward);
        s.route("/v1/user/sync-data", this::syncData);
    }

    /** [plan] is the member level the user gets (e.g. "pro", "premium"); null makes the user free again. */
    void setPlan(String email, String plan) {
        User u = byEmail(email);
        if (u == null) throw new IllegalArgumentException("no stand-in user " + email);
        u.plan = plan;
    }

    /** The signed-in user of a session token, or null. */
    JSONObject userForToken(String token) throws Exception {
        User u = token == null ? null : users.get(sessions.get(token));
        return u == null ? null : userJson(u);
    }

    private User byEmail(String email) {
        return users.values().stream().filter(u -> u.data.optString("email").equalsIgnoreCase(email.trim()))
                .findFirst().orElse(null);
    }

    private User sessionUser(Req r) {
        String token = r.header("token");
        return token == null ? null : users.get(sessions.get(token));
    }

    private static JSONObject ok(Object data) throws Exception { return new JSONObject().put("code", 0).put("message", "success").put("data", data); }

    private static JSONObject fail(int code, String message) throws Exception { return new JSONObject().put("code", code).put("message", message); }

    /** The profile AccountManager keeps: nickName, email, subscription.memberShip / expiredAt. */
    private static JSONObject userJson(User u) throws Exception {
        JSONObject sub = new JSONObject().put("memberShip", u.plan != null ? u.plan : "free");
        if (u.plan != null) sub.put("expiredAt", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
        return new JSONObject().put("id", u.id()).put("email", u.data.optString("email"))
                .put("phone", u.data.optString("phone")).put("nickName", u.data.optString("name"))
                .put("subscription", sub);
    }

    private JSONObject newSession(User u) throws Exception {
        String token = "tk_" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id());
        return new JSONObject().put("token", token).put("refreshToken", "rt_" + UUID.randomUUID().toString().replace("-", ""))
                .put("user", userJson(u));
    }

    /** A wrong password answers HTTP 200 with a non-zero code and no data; the app shows its check-your-account message. */
    private static JSONObject wrongLogin() throws Exception { return fail(10003, "account or password is wrong"); }

    /** ImtApiClient.emailLogin: {userName, password}; reads data.loginResult.{token, refreshToken, user}. */
    private void emailLogin(Req r) throws Exception {
        JSONObject b = r.json();
        User u = byEmail(b.optString("userName"));
        if (u == null || !u.data.getString("password").equals(b.optString("password"))) { r.json(200, wrongLogin()); return; }
        r.json(200, ok(new JSONObject().put("loginResult", newSession(u))));
    }

    /** ImtApiClient.phoneLogin: {phoneNumber, password, isDevice}; reads data.{token, refreshToken, user}. */
    private void phoneLogin(Req r) throws Exception {
        JSONObject b = r.json();
        String phone = b.optString("phoneNumber").replaceAll("[^0-9]", "");
        User u = phone.isEmpty() ? null : users.values().stream()
                .filter(x -> x.data.optString("phone").replaceAll("[^0-9]", "").equals(phone)).findFirst().orElse(null);
        if (u == null || !u.data.getString("password").equals(b.optString("password"))) { r.json(200, wrongLogin()); return; }
        r.json(200, ok(newSession(u)));
    }

    /** ImtApiClient.getOAuthLoginUrl: {loginType, externalOAuthAppName}; reads data.redirectTo (else url). */
    private void webLoginUrl(Req r) throws Exception {
        String provider = r.json().optString("externalOAuthAppName", "Google");
        String url = r.base() + "/oauth/login?provider=" + URLEncoder.encode(provider, StandardCharsets.UTF_8)
                + "&state=" + UUID.randomUUID();
        r.json(200, ok(new JSONObject().put("redirectTo", url).put("url", url)));
    }

    /**
     * The login page OAuthWebActivity loads: one link per data-file user allowed for the provider, to
     * imt-extension://oauth?access_token=<one-time code>&state=<state>&token_type=Bearer (and a redirect
     * when there is just one such user).
     */
    private void oauthPage(Req r) throws Exception {
        String provider = r.q("provider") == null ? "" : r.q("provider"), state = r.q("state") == null ? "" : r.q("state");
        StringBuilder links = new StringBuilder();
        String only = null;
        int count = 0;
        for (User u : users.values()) {
            JSONArray allowed = u.data.optJSONArray("oauth");
            boolean match = false;
            for (int i = 0; allowed != null && i < allowed.length(); i++) match |= provider.equalsIgnoreCase(allowed.optString(i));
            if (!match) continue;
            String code = "oc_" + UUID.randomUUID().toString().replace("-", "");
            oauthCodes.put(code, new String[] {u.id(), state});
            only = "imt-extension://oauth?access_token=" + code + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)
                    + "&token_type=Bearer";
            count++;
            links.append("<li><a href=\"").append(Req.esc(only)).append("\">Continue as ")
                    .append(Req.esc(u.data.optString("name"))).append(" (").append(Req.esc(u.data.optString("email")))
                    .append(")</a></li>\n");
        }
        r.html(200, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Sign in with " + Req.esc(provider)
                + " (local stand-in)</title></head><body>\n<h1>Sign in with " + Req.esc(provider) + "</h1>\n"
                + "<p>Local stand-in sign-in page: pick an account.</p>\n<ul>\n"
                + (count == 0 ? "<li>No stand-in account for this provider.</li>\n" : links)
                + "</ul>\n" + (count == 1 ? "<script>location.href = \"" + only + "\";</script>\n" : "") + "</body></html>\n");
    }

    /**
     * ImtApiClient.oauthCallback / googleV2OAuthCallback: ?access_token=<code>&state=&token_type=Bearer;
     * reads data.loginResult like the e-mail login. The web callback also checks the page's state; the
     * Google v2 callback takes the app's fixed state and only the code.
     */
    private void oauthCallback(Req r, boolean checkState) throws Exception {
        String code = r.q("access_token");
        String[] grant = code == null ? null : oauthCodes.remove(code);
        if (grant == null || checkState && !grant[1].equals(r.q("state"))) {
            r.json(200, fail(10010, "invalid or used OAuth code"));
            return;
        }
        r.json(200, ok(new JSONObject().put("loginResult", newSession(users.get(grant[0])))));
    }

    /** ImtApiClient.fetchUserInfo: GET with the token header; code 0 and data, else a non-zero code. */
    private void user(Req r) throws Exception {
        User u = sessionUser(r);
        r.json(200, u == null ? fail(401, "Token invalid or expired") : ok(userJson(u)));
    }

    private void deviceInfo(Req r) throws Exception {
        r.json(200, sessionUser(r) == null ? fail(401, "Token invalid or expired") : ok(new JSONObject()));
    }

    /** ImtApiClient.logout: DELETE with the token header; the session ends. */
    private void logout(Req r) throws Exception {
        String token = r.header("token");
        if (token != null) sessions.remove(token);
        r.json(200, ok(new JSONObject()));
    }

    /** ImtApiClient.createOrder: {planId, platform}; reads data.payUrl, a local page. The order is never paid. */
    private void createOrder(Req r) throws Exception {
        User u = sessionUser(r);
        if (u == null) { r.json(200, fail(401, "Token invalid or expired")); return; }
        String plan = r.json().optString("planId");
        if (!PLANS.contains(plan)) { r.json(200, fail(400, "unknown plan " + plan)); return; }
        String id = "ord_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        JSONObject order = new JSONObject().put("orderId", id).put("planId", plan).put("userId", u.id())
                .put("status", "unpaid").put("payUrl", r.base() + "/pay/" + id);
        orders.put(id, order);
        r.json(200, ok(order));
    }

    private void payPage(Req r) throws Exception {
        JSONObject o = orders.get(r.path.substring("/pay/".length()));
        if (o == null) { r.html(404, "<!DOCTYPE html><html><body><h1>Order not found</h1></body></html>\n"); return; }
        r.html(200, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Order " + Req.esc(o.getString("orderId"))
                + "</title></head><body>\n<h1>Order " + Req.esc(o.getString("orderId")) + "</h1>\n<p>Plan: "
                + Req.esc(o.getString("planId")) + "</p>\n<p>Status: unpaid</p>\n"
                + "<p>Payment is not available on this local stand-in; the order stays unpaid.</p>\n</body></html>\n");
    }

    /** ImtApiClient.fetchNoviceTasks, read by RewardsProtocol: data.groupViews[].taskItems[] and data.rewardViews[]. */
    private void noviceTasks(Req r) throws Exception {
        User u = sessionUser(r);
        if (u == null) { r.json(200, fail(401, "Token invalid or expired")); return; }
        Set<String> taken = takenTasks.getOrDefault(u.id(), Set.of());
        JSONArray items = new JSONArray();
        Map<String, long[]> totals = new LinkedHashMap<>();
        for (JSONObject t : tasks) {
            boolean isTaken = taken.contains(t.getString("taskKey"));
            JSONArray rewards = t.getJSONArray("rewards");
            for (int i = 0; i < rewards.length(); i++) {
                long[] sum = totals.computeIfAbsent(rewards.getJSONObject(i).getString("rewardType"), k -> new long[2]);
                sum[1] += rewards.getJSONObject(i).getLong("rewardAmount");
                if (isTaken) sum[0] += rewards.getJSONObject(i).getLong("rewardAmount");
            }
            items.put(new JSONObject().put("taskConfig", new JSONObject().put("taskKey", t.getString("taskKey"))
                            .put("taskName", t.optString("taskName")).put("taskDescription", t.optString("taskDescription"))
                            .put("rewards", rewards))
                    .put("completed", t.optBoolean("completed")).put("taken", isTaken).put("enabled", true));
        }
        JSONArray rewardViews = new JSONArray();
        for (Map.Entry<String, long[]> e : totals.entrySet()) {
            rewardViews.put(new JSONObject().put("rewardType", e.getKey())
                    .put("completedAmount", e.getValue()[0]).put("rewardTotalAmount", e.getValue()[1]));
        }
        r.json(200, ok(new JSONObject().put("groupViews", new JSONArray().put(new JSONObject()
                .put("groupKey", "novice").put("taskItems", items))).put("rewardViews", rewardViews)));
    }

    /** ImtApiClient.takeNoviceTaskReward: POST /v1/novice-tasks/<key>/take-reward; code 0 or an error code. */
    private void takeReward(Req r) throws Exception {
        String rest = r.path.substring("/v1/novice-tasks/".length());
        if (!"POST".equals(r.method) || !rest.endsWith("/take-reward")) { r.json(404, fail(404, "not found")); return; }
        User u = sessionUser(r);
        if (u == null) { r.json(200, fail(401, "Token invalid or expired")); return; }
        String key = rest.substring(0, rest.length() - "/take-reward".length());
        JSONObject task = tasks.stream().filter(t -> t.optString("taskKey").equals(key)).findFirst().orElse(null);
        Set<String> taken = takenTasks.computeIfAbsent(u.id(), k -> ConcurrentHashMap.newKeySet());
        if (task == null) r.json(200, fail(4004, "no such task"));
        else if (!task.optBoolean("completed")) r.json(200, fail(4001, "task not completed"));
        else if (!taken.add(key)) r.json(200, fail(4002, "reward already taken"));
        else r.json(200, ok(new JSONObject().put("taskKey", key).put("rewards", task.getJSONArray("rewards"))));
    }

    /**
     * ImtApiClient.uploadSync (POST {syncData: "<JSON text>"}) and downloadSync (GET; reads
     * data.syncData), kept per user in memory.
     */
    private void syncData(Req r) throws Exception {
        User u = sessionUser(r);
        if (u == null) { r.json(200, fail(401, "Token invalid or expired")); return; }
        if ("POST".equals(r.method)) {
            String data = r.json().getString("syncData");
            new JSONObject(data);
            syncData.put(u.id(), data);
            r.json(200, ok(new JSONObject().put("updatedAt", System.currentTimeMillis())));
        } else {
            String data = syncData.get(u.id());
            r.json(200, ok(data == null ? new JSONObject() : new JSONObject().put("syncData", data)));
        }
    }
}
