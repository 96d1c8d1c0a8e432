/*
 * A stand-in for the app's REST API (RemOnlineService, RemTokenService at BuildConfig.API_URL), which can't be had.
 * JDK HttpServer + Gson on 127.0.0.1 (a free port). Every answer is computed from the data file
 * stubs/api/data.json (classpath) and the request; what requests change lives in memory only: tokens,
 * FCM registration ids, used QR codes, answered OTPs. The app is pointed at it with -Dapi.url=<url()>.
 */
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiServer {
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /** An error reply: the status code and {"message": ...}. */
    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, Integer> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> refreshTokens = new ConcurrentHashMap<>();
    private final Map<Integer, Set<String>> fcm = new ConcurrentHashMap<>();
    private final Set<String> usedQrCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> answeredOtpCodes = ConcurrentHashMap.newKeySet();
    /** Each answer as "OTP:accepted" or "OTP:declined" (2fa/confirm), with ":enabled" or ":disabled" added by 2fa/update. */
    private final List<String> answered = new CopyOnWriteArrayList<>();
    private final AtomicLong serial = new AtomicLong();

    private ApiServer() throws IOException {
        try (Reader r = new InputStreamReader(ApiServer.class.getResourceAsStream("data.json"), UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiServer start() {
        try { return new ApiServer(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    public Set<String> fcmIds(int employeeId) { return Set.copyOf(fcm.getOrDefault(employeeId, Set.of())); }

    public List<String> answeredOtps() { return List.copyOf(answered); }

    /** A session for the employee with this login, as v1/auth/login would give it: {access, refresh}. */
    public String[] issueTokens(String login) {
        for (JsonElement e : list("employees"))
            if (login.equals(str(e, "login"))) return tokens(num(e, "id"));
        throw new IllegalArgumentException("no employee " + login);
    }

    /** Forgets every access token: the next authenticated call gets 401 and the app refreshes. */
    public void expireAccessTokens() { accessTokens.clear(); }

    public static void main(String[] args) {
        System.out.println(start().url());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonElement reply;
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            JsonElement parsed = raw.length == 0 ? null : JsonParser.parseString(new String(raw, UTF_8));
            JsonObject body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            reply = switch (route) {
                case "POST v1/auth/login" -> login(body);
                case "POST v1/auth/2fa/login" -> qrLogin(body);
                case "POST v1/auth/refresh" -> refresh(body);
                case "GET v1/check-version" -> checkVersion(ex.getRequestHeaders().getFirst("X-Client-Agent"));
                default -> authorized(route, employee(ex), q, body);
            };
        } catch (Fail f) {
            code = f.code;
            reply = message(f.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            reply = message("Bad request: " + e);
        }
        byte[] out = reply.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JsonElement authorized(String route, int emp, Map<String, String> q, JsonObject body) {
        return switch (route) {
            case "GET v1/configs" -> config(emp);
            case "GET v1/employees" -> employees();
            case "GET v1/employees/latest-logins" -> latestLogins();
            case "GET v1/reports/insights" -> insights(q);
            case "GET v1/cashboxes/list" -> cashboxes(emp);
            case "GET v1/reviews" -> reviews(q);
            case "POST v1/auth/2fa/confirm" -> answerOtp(emp, body, false);
            case "POST v1/auth/2fa/update" -> answerOtp(emp, body, true);
            case "POST v1/fcm/register", "DELETE v1/fcm/unregister" -> fcm(emp, body, route.startsWith("POST"));
            default -> throw new Fail(404, "No such endpoint: " + route);
        };
    }

    /** The employee of a valid Bearer access token (any Authorization header may carry it), else 401. */
    private int employee(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Authorization", List.of())) {
            Integer id = accessTokens.get(h.replaceFirst("^Bearer\\s*", ""));
            if (id != null) return id;
        }
        throw new Fail(401, "Invalid or expired access token");
    }

    // ---- session ----

    private JsonElement login(JsonObject body) {
        for (JsonElement e : list("employees"))
            if (str(e, "login").equals(str(body, "login")) && str(e, "password").equals(str(body, "password")))
                return authReply(tokens(num(e, "id")));
        throw new Fail(400, "Wrong login or password");
    }

    private JsonElement qrLogin(JsonObject body) {
        String uuid = str(body, "uuid");
        for (JsonElement e : list("qrCodes"))
            if (str(e, "uuid").equals(uuid) && usedQrCodes.add(uuid)) return authReply(tokens(num(e, "employeeId")));
        throw new Fail(400, "The QR code is not a pending sign-in");
    }

    /** A known refresh token is exchanged for a new pair; an unknown one gets 200 {"isAuthenticated": false}. */
    private JsonElement refresh(JsonObject body) {
        Integer emp = refreshTokens.remove(str(body, "refreshToken"));
        if (emp != null) return authReply(tokens(emp));
        JsonObject o = new JsonObject();
        o.addProperty("isAuthenticated", false);
        return o;
    }

    private String[] tokens(int employeeId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("employee_id", String.valueOf(employeeId));
        payload.addProperty("jti", serial.incrementAndGet());
        payload.addProperty("iat", System.currentTimeMillis() / 1000);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String access = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
                + b64.encodeToString(payload.toString().getBytes(UTF_8)) + ".stub";
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, employeeId);
        refreshTokens.put(refresh, employeeId);
        return new String[]{access, refresh};
    }

    private static JsonObject authReply(String[] t) {
        JsonObject o = new JsonObject();
        o.addProperty("accessToken", t[0]);
        o.addProperty("refreshToken", t[1]);
        o.addProperty("isAuthenticated", true);
        o.addProperty("isStaff", false);
        return o;
    }

    /** From the version at the end of X-Client-Agent ("beldaren-mobile-boss/Android/1.8.2"). */
    private JsonElement checkVersion(String agent) {
        if (agent == null) throw new Fail(400, "X-Client-Agent is missing");
        String version = agent.substring(agent.lastIndexOf('/') + 1);
        JsonObject v = data.getAsJsonObject("versions");
        if (compare(version, str(v, "minimum")) < 0) throw new Fail(409, "Version " + version + " is no longer supported; please update");
        JsonObject o = new JsonObject();
        o.addProperty("isUpdateAvailable", compare(version, str(v, "latest")) < 0);
        o.addProperty("latestVersion", str(v, "latest"));
        return o;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    /** The leading digits of a version's i-th part ("2-beta" is 2), 0 when there are none. */
    private static int part(String[] v, int i) {
        String d = i < v.length ? v[i].replaceAll("\\D.*", "") : "";
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    // ---- push ----

    private JsonElement answerOtp(int emp, JsonObject body, boolean update) {
        String otp = str(body, "otp");
        boolean pending = false;
        for (JsonElement e : list("otps")) pending |= str(e, "otp").equals(otp) && num(e, "employeeId") == emp;
        if (!pending || !answeredOtpCodes.add(otp)) throw new Fail(404, "No pending OTP " + otp + " for this employee");
        boolean accepted = body.get("isAccepted").getAsBoolean();
        String answer = otp + (accepted ? ":accepted" : ":declined");
        if (update) answer += body.has("isEnabled") && body.get("isEnabled").getAsBoolean() ? ":enabled" : ":disabled";
        answered.add(answer);
        JsonObject o = new JsonObject();
        o.addProperty("otp", otp);
        o.addProperty("isAccepted", accepted);
        return o;
    }

    /** Keeps the employee's registration ids; a blank id is answered but not kept. */
    private JsonElement fcm(int emp, JsonObject body, boolean register) {
        String id = str(body, "registrationId");
        Set<String> ids = fcm.computeIfAbsent(emp, k -> ConcurrentHashMap.newKeySet());
        if (register && !id.isBlank()) ids.add(id);
        if (!register) ids.remove(id);
        JsonObject o = new JsonObject();
        o.add("registrationIds", strings(ids));
        return o;
    }

    // ---- config, employees ----

    private JsonElement config(int emp) {
        JsonObject company = data.getAsJsonObject("company").deepCopy();
        JsonArray employees = new JsonArray();
        for (JsonElement e : list("employees")) {
            JsonObject o = new JsonObject(), cp = new JsonObject(), perm = new JsonObject();
            o.addProperty("id", num(e, "id"));
            cp.addProperty("id", 100 + num(e, "id"));
            cp.addProperty("fullname", str(e, "name"));
            o.add("counterparty", cp);
            o.add("role", obj(e).get("role"));
            o.addProperty("phone", str(e, "phone"));
            o.addProperty("isDeleted", false);
            o.add("branchIds", obj(e).get("branchIds"));
            perm.add("isManager", obj(e).get("isManager"));
            perm.add("isEngineer", obj(e).get("isEngineer"));
            o.add("permission", perm);
            employees.add(o);
        }
        company.add("EMPLOYEES", employees);
        JsonObject e = byId("employees", emp), user = new JsonObject(), access = new JsonObject(), fields = new JsonObject();
        user.addProperty("ID", 100 + emp);
        user.addProperty("EMPLOYEE_ID", emp);
        user.addProperty("NAME", str(e, "name"));
        user.addProperty("EMAIL", str(e, "email"));
        user.addProperty("AVATAR_URL", "");
        user.addProperty("phone", str(e, "phone"));
        user.add("PHONES", new JsonArray());
        user.add("PERMISSIONS", e.get("permissions"));
        access.add("branch", e.get("branchIds"));
        access.add("cashbox", e.get("cashboxAccess"));
        user.add("ACCESS", access);
        for (String f : new String[]{"asset", "client", "order"}) fields.add(f, new JsonArray());
        JsonObject o = new JsonObject();
        o.add("company", company);
        o.add("fields", fields);
        o.add("user", user);
        return o;
    }

    private JsonElement employees() {
        JsonArray a = new JsonArray();
        for (JsonElement e : list("employees")) {
            JsonObject o = new JsonObject(), cp = new JsonObject(), role = new JsonObject();
            o.addProperty("id", num(e, "id"));
            o.addProperty("phone", str(e, "phone"));
            o.addProperty("position", obj(e).getAsJsonObject("role").get("name").getAsString());
            cp.addProperty("pk", 100 + num(e, "id"));
            role.addProperty("pk", obj(e).getAsJsonObject("role").get("id").getAsInt());
            o.add("counterparty", cp);
            o.add("role", role);
            a.add(o);
        }
        return a;
    }

    /** The sign-in history, newest first. */
    private JsonElement latestLogins() {
        List<JsonObject> rows = new ArrayList<>();
        int n = 0;
        for (JsonElement e : list("signIns")) {
            JsonObject o = new JsonObject(), em = new JsonObject();
            o.addProperty("id", ++n);
            o.addProperty("createdAt", UTC.format(Instant.ofEpochMilli(at(obj(e).get("at")))));
            o.addProperty("ip", str(e, "ip"));
            em.addProperty("id", num(e, "employeeId"));
            em.addProperty("name", str(byId("employees", num(e, "employeeId")), "name"));
            o.add("employee", em);
            rows.add(o);
        }
        rows.sort(Comparator.comparing((JsonObject o) -> o.get("createdAt").getAsString()).reversed());
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }

    // ---- report ----

    private JsonElement insights(Map<String, String> q) {
        long from = instant(q, "startDate"), to = instant(q, "endDate");
        Set<Integer> branches = ids(q.get("branchIds")), types = ids(q.get("orderTypes"));
        Map<String, JsonObject> newOrders = new LinkedHashMap<>(), closed = new LinkedHashMap<>(), byEmployee = new LinkedHashMap<>(),
                opsByBranch = new LinkedHashMap<>(), sold = new LinkedHashMap<>(), cashByBox = new LinkedHashMap<>(),
                cashByBranch = new LinkedHashMap<>(), profitByBranch = new LinkedHashMap<>();
        double[] profit = new double[2]; // orders, goods
        double[] cash = new double[6];   // income, incomeOrders, incomeGoods, outcome, outcomeOrders, outcomeGoods
        for (JsonElement e : list("orders")) {
            int b = num(e, "branchId");
            if (branches != null && !branches.contains(b) || types != null && !types.contains(num(e, "typeId"))) continue;
            String bn = branchName(b);
            double amount = dbl(e, "amount"), margin = amount - dbl(e, "cost");
            if (within(at(obj(e).get("created")), from, to)) add(newOrders, bn, "branchId", b, "count", 1, "sum", amount);
            if (obj(e).has("closed") && within(at(obj(e).get("closed")), from, to)) {
                add(closed, bn, "branchId", b, "count", 1, "sum", amount);
                add(opsByBranch, bn, "branchId", b, "count", 1, "sum", amount);
                int ex = num(e, "executorId");
                add(byEmployee, str(byId("employees", ex), "name"), "engineerUserId", ex, "count", 1, "sum", amount);
                add(profitByBranch, bn, "sum", margin);
                profit[0] += margin;
            }
        }
        for (JsonElement e : list("goodsSales")) {
            int b = num(e, "branchId");
            if (branches != null && !branches.contains(b) || !within(at(obj(e).get("at")), from, to)) continue;
            double qty = dbl(e, "qty"), margin = qty * (dbl(e, "price") - dbl(e, "cost"));
            add(sold, branchName(b), "branchId", b, "count", qty, "sum", qty * dbl(e, "price"));
            add(profitByBranch, branchName(b), "sum", margin);
            profit[1] += margin;
        }
        for (JsonElement e : list("cashOperations")) {
            int b = num(e, "branchId");
            String kind = str(e, "kind");
            if (branches != null && !branches.contains(b) || !within(at(obj(e).get("at")), from, to)) continue;
            // with an order-type filter, order payments count only when their order is of a chosen type
            if (types != null && kind.equals("orders") && !(obj(e).has("orderId") && types.contains(num(byId("orders", num(e, "orderId")), "typeId")))) continue;
            double s = dbl(e, "sum");
            int side = s >= 0 ? 0 : 3;
            cash[side] += s;
            if (kind.equals("orders")) cash[side + 1] += s;
            if (kind.equals("goods")) cash[side + 2] += s;
            add(cashByBox, str(byId("cashboxes", num(e, "cashboxId")), "title"), "incomeSum", Math.max(s, 0), "outcomeSum", Math.min(s, 0));
            add(cashByBranch, branchName(b), "incomeSum", Math.max(s, 0), "outcomeSum", Math.min(s, 0));
        }
        JsonObject operations = new JsonObject(), cashflow = new JsonObject(), profits = new JsonObject(), o = new JsonObject();
        operations.add("byEmployee", rows(byEmployee));
        operations.add("byBranch", rows(opsByBranch));
        String[] cashNames = {"incomeSum", "incomeOrdersSum", "incomeGoodsSum", "outcomeSum", "outcomeOrdersSum", "outcomeGoodsSum"};
        for (int i = 0; i < cash.length; i++) cashflow.addProperty(cashNames[i], cash[i]);
        cashflow.addProperty("refundsSum", 0);
        cashflow.add("byCashbox", rows(cashByBox));
        cashflow.add("byBranch", rows(cashByBranch));
        profits.addProperty("ordersSum", profit[0]);
        profits.addProperty("goodsSum", profit[1]);
        profits.add("byBranch", rows(profitByBranch));
        o.addProperty("currency", data.getAsJsonObject("company").get("CURRENCY").getAsString());
        o.add("newOrders", rows(newOrders));
        o.add("operations", operations);
        o.add("closedOrders", rows(closed));
        o.add("soldGoods", rows(sold));
        o.add("cashflow", cashflow);
        o.add("profit", profits);
        return o;
    }

    /** Adds to the row of this name: keys ending in "Id" are set, the others summed. */
    private static void add(Map<String, JsonObject> rows, String name, Object... kv) {
        JsonObject r = rows.computeIfAbsent(name, n -> { JsonObject o = new JsonObject(); o.addProperty("name", n); return o; });
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            double v = ((Number) kv[i + 1]).doubleValue();
            if (k.endsWith("Id")) r.addProperty(k, (int) v);
            else r.addProperty(k, (r.has(k) ? r.get(k).getAsDouble() : 0) + v);
        }
    }

    private static JsonArray rows(Map<String, JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.values().forEach(a::add);
        return a;
    }

    // ---- cash boxes, reviews ----

    /** The company's cash boxes that are not deleted; balance = the sum of their operations. */
    private JsonElement cashboxes(int emp) {
        JsonArray a = new JsonArray();
        long now = System.currentTimeMillis();
        for (JsonElement e : list("cashboxes")) {
            JsonObject c = obj(e);
            if (c.has("deleted") && at(c.get("deleted")) <= now) continue;
            double balance = 0;
            for (JsonElement op : list("cashOperations"))
                if (num(op, "cashboxId") == num(c, "id") && at(obj(op).get("at")) <= now) balance += dbl(op, "sum");
            List<String> perms = new ArrayList<>();
            for (JsonElement p : byId("employees", emp).getAsJsonArray("cashboxAccess"))
                if (num(p, "id") == num(c, "id")) obj(p).getAsJsonArray("permissions").forEach(x -> perms.add(x.getAsString()));
            JsonObject o = new JsonObject();
            o.addProperty("id", num(c, "id"));
            o.addProperty("companyId", data.getAsJsonObject("company").get("ID").getAsInt());
            o.addProperty("branchId", num(c, "branchId"));
            o.addProperty("isGlobal", c.get("isGlobal").getAsBoolean());
            o.addProperty("title", str(c, "title"));
            o.addProperty("type", str(c, "type"));
            o.addProperty("balance", Math.round(balance * 100) / 100.0);
            o.addProperty("isFiscal", false);
            o.addProperty("isVirtual", false);
            o.addProperty("createdAt", UTC.format(Instant.ofEpochMilli(at(c.get("created")))));
            o.addProperty("modifiedAt", UTC.format(Instant.ofEpochMilli(at(c.get("created")))));
            o.add("permissions", strings(perms));
            a.add(o);
        }
        return a;
    }

    /** Reviews of the range and branches (a given "[]" matches none), newest first, one page of them. */
    private JsonElement reviews(Map<String, String> q) {
        long from = instant(q, "startDate"), to = instant(q, "endDate");
        Set<Integer> branches = ids(q.get("branchIds"));
        int page = Integer.parseInt(q.getOrDefault("page", "1")), size = Integer.parseInt(q.getOrDefault("pageSize", "30"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : list("reviews")) {
            JsonObject order = byId("orders", num(e, "orderId"));
            long t = at(obj(e).get("at"));
            if (within(t, from, to) && (branches == null || branches.contains(num(order, "branchId")))) found.add(review(obj(e), order, t));
        }
        found.sort(Comparator.comparing((JsonObject o) -> o.get("createdAt").getAsString()).thenComparing(o -> o.get("id").getAsInt()).reversed());
        JsonArray page_ = new JsonArray();
        found.stream().skip((long) (page - 1) * size).limit(size).forEach(page_::add);
        JsonObject o = new JsonObject();
        o.addProperty("count", found.size());
        o.addProperty("page", page);
        o.add("data", page_);
        return o;
    }

    private JsonObject review(JsonObject r, JsonObject order, long t) {
        JsonObject b = byId("company.BRANCHES", num(order, "branchId")), branch = new JsonObject(), ord = new JsonObject(), manager = new JsonObject();
        branch.addProperty("id", num(b, "id"));
        branch.addProperty("name", str(b, "name"));
        branch.addProperty("icon", num(b, "icon"));
        branch.addProperty("color", num(b, "color"));
        branch.addProperty("isArchived", b.get("archived").getAsBoolean());
        branch.addProperty("isDeleted", b.get("deleted").getAsBoolean());
        ord.addProperty("id", num(order, "id"));
        ord.addProperty("orderIdLabel", str(order, "label"));
        ord.addProperty("branchId", num(order, "branchId"));
        ord.addProperty("typeId", num(order, "typeId"));
        ord.addProperty("engineerId", num(order, "executorId"));
        ord.addProperty("managerId", num(order, "managerId"));
        ord.addProperty("price", dbl(order, "amount"));
        ord.addProperty("createdAt", UTC.format(Instant.ofEpochMilli(at(order.get("created")))));
        JsonObject m = byId("employees", num(order, "managerId"));
        manager.addProperty("name", str(m, "name"));
        manager.addProperty("phone", str(m, "phone"));
        JsonObject o = new JsonObject();
        o.addProperty("id", num(r, "id"));
        o.addProperty("type", num(r, "type"));
        o.addProperty("rank", num(r, "rank"));
        if (r.has("text")) o.addProperty("text", str(r, "text"));
        o.addProperty("createdAt", UTC.format(Instant.ofEpochMilli(t)));
        o.add("branch", branch);
        o.add("order", ord);
        o.add("client", byId("clients", num(order, "clientId")));
        o.add("manager", manager);
        return o;
    }

    // ---- helpers ----

    /** [daysAgo, dayPart] as epoch millis (whole seconds) in the JVM's default time zone; see data.json "_about". */
    private static long at(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        ZoneId zone = TimeZone.getDefault().toZoneId();
        ZonedDateTime now = ZonedDateTime.now(zone), day = now.toLocalDate().minusDays(a.get(0).getAsInt()).atStartOfDay(zone);
        long start = day.toInstant().toEpochMilli();
        long end = a.get(0).getAsInt() == 0 ? now.toInstant().toEpochMilli() : day.plusDays(1).toInstant().toEpochMilli();
        return start + (long) (a.get(1).getAsDouble() * (end - start)) / 1000 * 1000;
    }

    private static boolean within(long t, long from, long to) { return t >= from && t <= to; }

    private static long instant(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null) throw new Fail(400, name + " is missing");
        return Instant.parse(v).toEpochMilli();
    }

    /** "[1, 2]" as a set; null when absent. */
    private static Set<Integer> ids(String v) {
        if (v == null) return null;
        Set<Integer> s = new java.util.HashSet<>();
        Matcher m = Pattern.compile("-?\\d+").matcher(v);
        while (m.find()) s.add(Integer.parseInt(m.group()));
        return s;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), UTF_8), URLDecoder.decode(p.substring(i + 1), UTF_8));
        }
        return q;
    }

    private String branchName(int id) { return str(byId("company.BRANCHES", id), "name"); }

    private JsonArray list(String name) {
        return name.startsWith("company.") ? data.getAsJsonObject("company").getAsJsonArray(name.substring(8)) : data.getAsJsonArray(name);
    }

    private JsonObject byId(String list, int id) {
        for (JsonElement e : list(list)) if (num(e, "id") == id) return obj(e);
        throw new Fail(500, "data.json: no " + list + " with id " + id);
    }

    private static JsonObject obj(JsonElement e) { return e.getAsJsonObject(); }
    private static String str(JsonElement e, String k) { JsonElement v = obj(e).get(k); return v == null || v.isJsonNull() ? "" : v.getAsString(); }
    private static int num(JsonElement e, String k) { return obj(e).get(k).getAsInt(); }
    private static double dbl(JsonElement e, String k) { return obj(e).get(k).getAsDouble(); }

    private static JsonArray strings(Iterable<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }
}
