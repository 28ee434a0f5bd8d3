// Stand-in of the operator's HTTP JSON API, for the app's tests and for tries by hand; not the real server.
// All state is in memory and seeded afresh at each start; it listens on the loopback address (127.0.0.1) only.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    private static final Pattern ID = Pattern.compile("/(\\d{1,9})(?=/|$)");

    public Provider networkProvider;
    public Support defaultSupport;
    public final List<Packet> packets = new ArrayList<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Account> tokens = new HashMap<>();
    public final List<Entry> catalogue = new ArrayList<>();

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private int nextSubscriptionId = 104;
    private HttpServer http;

    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.seed();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8024);
        System.out.println("Stand-in API server at http://127.0.0.1:" + s.port() + "/");
    }

    private void seed() {
        defaultSupport = new Support("https://tv.example/help", "help@tv.example", "+7 800 555-01-00");
        networkProvider = new Provider("RedCom TV",
                new Support("https://redcom.example/support", "support@redcom.example", "+7 800 555-01-01"));
        packets.addAll(List.of(new Packet(10, "Basic", 150, true), new Packet(11, "Cinema", 200, false),
                new Packet(12, "Sport", 400, false), new Packet(13, "Kids", 100, false), new Packet(14, "Music", 120, false)));

        Account demo = new Account(1, "demo", "demo", 300, new AccountProvider("RedCom TV", false), new Parental("1234", false));
        demo.subscriptions.addAll(List.of(new Subscription(101, packet(10), true, in(30)),
                new Subscription(102, packet(13), false, in(30)), new Subscription(103, packet(14), true, in(30))));
        accounts.put(demo.username, demo);

        Account v3 = new Account(2, "v3", "v3", 1000, new AccountProvider("RedCom Plus", true), new Parental("1111", true));
        Purchase kino = new Purchase(31, "Kino+", List.of(new Period(1, "1 week", 99, 7),
                new Period(2, "1 month", 299, 30), new Period(3, "3 months", 799, 90)));
        kino.activate(kino.periods.get(1));
        Purchase sport = new Purchase(32, "Sport+", List.of(new Period(1, "1 month", 399, 30)));
        sport.activate(sport.periods.get(0));
        v3.purchases.addAll(List.of(kino, sport, new Purchase(33, "Kids+", List.of(new Period(1, "1 month", 149, 30)))));
        accounts.put(v3.username, v3);

        catalogue.addAll(List.of(
                new Entry(new Item(501, "Morning News", "Daily news and weather", null),
                        new Item(601, "Morning News: best of", "Highlights of the week's news", null)),
                new Entry(new Item(502, "Football Tonight", "Live football match review", null), null),
                new Entry(null, new Item(602, "The Great Journey", "Documentary film about the ocean", null)),
                new Entry(new Item(503, "Cinema Club", "Talk show about new films", null),
                        new Item(603, "Cinema Classics", "A classic comedy of the fifties", null)),
                new Entry(null, new Item(604, "Kids Cartoons", "Cartoons for children", null))));
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = route(ex);
        } catch (ApiError e) {
            status = e.code;
            answer = Map.of("error", new Err(e.code, e.getMessage()));
        } catch (IllegalArgumentException e) {
            status = 400;
            answer = Map.of("error", new Err(400, "Bad request"));
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Account a = tokens.get(q.get("token"));
        Matcher m = ID.matcher(path);
        int id = m.find() ? Integer.parseInt(m.group(1)) : -1;
        return switch (ex.getRequestMethod() + " " + ID.matcher(path).replaceAll("/{id}")) {
            case "GET /network" -> network(ex);
            case "POST /auth/login" -> login(body);
            case "GET /search" -> {
                if (q.containsKey("token") && a == null) throw new ApiError(401, "Not signed in");
                yield search(q.getOrDefault("text", ""), ex);
            }
            case "GET /users/self" -> signed(a);
            case "GET /users/self/balance" -> Map.of("balance", signed(a).balance);
            case "GET /packets" -> forSale(signed(a));
            case "GET /users/self/subscriptions" -> signed(a).subscriptions;
            case "POST /users/self/subscriptions" -> buy(signed(a), field(body, "packetId", JsonElement::getAsInt));
            case "DELETE /users/self/subscriptions" -> unsubscribe(signed(a), number(q.get("packetId"), "packetId"));
            case "PUT /users/self/subscriptions/{id}" -> resubscribe(signed(a), id);
            case "GET /v3/purchases" -> signed(a).purchases;
            case "POST /v3/purchases/{id}/subscribe" -> subscribe(purchase(signed(a), id));
            case "DELETE /v3/purchases/{id}/renew" -> renew(purchase(signed(a), id), false);
            case "POST /v3/purchases/{id}/renew" -> renew(purchase(signed(a), id), true);
            case "GET /v3/purchases/{id}/periods" -> purchase(signed(a), id).periods;
            case "PUT /v3/purchases/{id}/period" -> changePeriod(purchase(signed(a), id), field(body, "periodId", JsonElement::getAsInt));
            case "POST /billing/restore" -> {
                signed(a);
                throw new ApiError(404, "Nothing to restore");
            }
            default -> throw new ApiError(404, "Not found");
        };
    }

    private Network network(HttpExchange ex) {
        InetAddress remote = ex.getRemoteAddress().getAddress();
        return new Network(remote.getHostAddress(), remote.isLoopbackAddress() ? networkProvider : null,
                new SupportBlock(defaultSupport));
    }

    private Map<String, String> login(String body) {
        Account a = accounts.get(field(body, "login", JsonElement::getAsString));
        if (a == null || !a.password.equals(field(body, "password", JsonElement::getAsString))) {
            throw new ApiError(401, "Wrong login or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        return Map.of("token", token);
    }

    private List<Packet> forSale(Account a) {
        return packets.stream().filter(p -> a.subscriptions.stream().noneMatch(s -> s.packet.id == p.id)).toList();
    }

    private Subscription buy(Account a, int packetId) {
        Packet p = packet(packetId);
        if (p == null) throw new ApiError(404, "Packet not found");
        if (a.subscriptions.stream().anyMatch(s -> s.packet.id == packetId)) throw new ApiError(409, "Already subscribed");
        if (p.price > a.balance) {
            throw new ApiError(402, String.format(Locale.ROOT, "Not enough money: balance %.2f, price %.2f", a.balance, (double) p.price));
        }
        a.balance -= p.price;
        Subscription s = new Subscription(nextSubscriptionId++, p, true, in(30));
        a.subscriptions.add(s);
        return s;
    }

    private Subscription unsubscribe(Account a, int packetId) {
        Subscription s = a.subscriptions.stream().filter(x -> x.packet.id == packetId).findFirst()
                .orElseThrow(() -> new ApiError(404, "Subscription not found"));
        s.renew = false;
        return s.withMessage("Subscription to " + s.packet.name + " stays active until " + s.endAt);
    }

    private List<Subscription> resubscribe(Account a, int subscriptionId) {
        a.subscriptions.stream().filter(x -> x.id == subscriptionId).findFirst()
                .orElseThrow(() -> new ApiError(404, "Subscription not found")).renew = true;
        return a.subscriptions;
    }

    private Status subscribe(Purchase p) {
        if (p.subscription != null) throw new ApiError(409, "Already subscribed");
        p.activate(p.periods.get(0));
        return new Status("success", p.name + " is active until " + p.subscription.endAt);
    }

    private UserPurchase renew(Purchase p, boolean on) {
        if (p.subscription == null) throw new ApiError(409, "Not subscribed");
        p.subscription.renew = on;
        return new UserPurchase("Auto-renewal of " + p.name + " is " + (on ? "on" : "off"), p.userPurchase.purchaseType());
    }

    private UserPurchase changePeriod(Purchase p, int periodId) {
        Period n = p.periods.stream().filter(x -> x.id == periodId).findFirst()
                .orElseThrow(() -> new ApiError(404, "Period not found"));
        if (p.subscription == null) throw new ApiError(409, "Not subscribed");
        if (p.userPurchase.purchaseType().id() == periodId) throw new ApiError(409, "This period is already chosen");
        p.price = n.price;
        p.userPurchase = new UserPurchase(null, n.type());
        return new UserPurchase(p.name + " now renews every " + n.description + " for " + n.price, n.type());
    }

    private List<Entry> search(String text, HttpExchange ex) {
        String t = text.toLowerCase(Locale.ROOT);
        if (t.isBlank()) return List.of();
        String host = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "127.0.0.1:" + port());
        return catalogue.stream().filter(e -> matches(e.program(), t) || matches(e.video(), t))
                .map(e -> new Entry(withImage(e.program(), "cover", host), withImage(e.video(), "poster", host))).toList();
    }

    private static boolean matches(Item i, String t) {
        return i != null && (Objects.toString(i.name(), "") + "\n" + Objects.toString(i.description(), ""))
                .toLowerCase(Locale.ROOT).contains(t);
    }

    private static Item withImage(Item i, String type, String host) {
        return i == null ? null : new Item(i.id(), i.name(), i.description(),
                List.of(new Image(type, "http://" + host + "/images/" + type + "/" + i.id() + ".png")));
    }

    private static Account signed(Account a) {
        if (a == null) throw new ApiError(401, "Not signed in");
        return a;
    }

    private static Purchase purchase(Account a, int id) {
        return a.purchases.stream().filter(p -> p.id == id).findFirst().orElseThrow(() -> new ApiError(404, "Purchase not found"));
    }

    private Packet packet(int id) {
        return packets.stream().filter(p -> p.id == id).findFirst().orElse(null);
    }

    private <T> T field(String body, String name, Function<JsonElement, T> as) {
        try {
            return as.apply(gson.fromJson(body, JsonObject.class).get(name));
        } catch (RuntimeException e) {
            throw new ApiError(400, "Bad request: " + name + " expected");
        }
    }

    private static int number(String value, String name) {
        if (value == null || !value.matches("\\d{1,9}")) throw new ApiError(400, "Bad request: " + name + " expected");
        return Integer.parseInt(value);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String key = i < 0 ? kv : kv.substring(0, i), value = i < 0 ? "" : kv.substring(i + 1);
            q.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Instant in(int days) {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(days, ChronoUnit.DAYS);
    }

    static final class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    // State: mutable classes with public fields (transient ones stay out of the JSON).

    public static class Support {
        public String url, email, phone;
        public Support(String url, String email, String phone) { this.url = url; this.email = email; this.phone = phone; }
    }

    public static class SupportBlock {
        public Support support;
        public SupportBlock(Support support) { this.support = support; }
    }

    public static class Provider {
        public String name;
        public SupportBlock landing;
        public Provider(String name, Support support) { this.name = name; this.landing = new SupportBlock(support); }
    }

    public static class AccountProvider {
        public String name;
        public boolean havePurchases;
        public AccountProvider(String name, boolean havePurchases) { this.name = name; this.havePurchases = havePurchases; }
    }

    public static class Parental {
        public String pin;
        public boolean payAccess;
        public Parental(String pin, boolean payAccess) { this.pin = pin; this.payAccess = payAccess; }
    }

    public static class Account {
        public int id;
        public String username;
        public boolean allowPayment = true;
        public AccountProvider provider;
        public Parental parental;
        public transient String password;
        public transient double balance;
        public final transient List<Subscription> subscriptions = new ArrayList<>();
        public final transient List<Purchase> purchases = new ArrayList<>();
        public Account(int id, String username, String password, double balance, AccountProvider provider, Parental parental) {
            this.id = id; this.username = username; this.password = password; this.balance = balance;
            this.provider = provider; this.parental = parental;
        }
    }

    public static class Packet {
        public int id;
        public String name;
        public int price;
        public boolean base;
        public Packet(int id, String name, int price, boolean base) { this.id = id; this.name = name; this.price = price; this.base = base; }
    }

    public static class Subscription {
        public int id;
        public Packet packet;
        public String type = "paid";
        public boolean isPaused;
        public Boolean allowDeletePaused;
        public boolean renew;
        public String message;
        public transient Instant endAt;
        public Subscription(int id, Packet packet, boolean renew, Instant endAt) {
            this.id = id; this.packet = packet; this.renew = renew; this.endAt = endAt;
        }


        Subscription withMessage(String message) {
            Subscription s = new Subscription(id, packet, renew, endAt);
            s.type = type; s.isPaused = isPaused; s.allowDeletePaused = allowDeletePaused; s.message = message;
            return s;
        }
    }

    public static class Period {
        public int id;
        public String name, description;
        public int price;
        public transient int days;
        public Period(int id, String description, int price, int days) {
            this.id = id; this.name = description + ", " + price; this.description = description; this.price = price; this.days = days;
        }
        PurchaseType type() { return new PurchaseType(id, description); }
    }

    public static class ActivePurchase {
        public String endAt;
        public boolean renew;
        public ActivePurchase(String endAt, boolean renew) { this.endAt = endAt; this.renew = renew; }
    }

    public static class Purchase {
        public int id;
        public String name;
        public int price, periodsCount;
        public ActivePurchase subscription;
        public UserPurchase userPurchase;
        public transient List<Period> periods;
        public Purchase(int id, String name, List<Period> periods) {
            this.id = id; this.name = name; this.periods = periods; this.price = periods.get(0).price; this.periodsCount = periods.size();
        }

        void activate(Period p) {
            price = p.price;
            subscription = new ActivePurchase(in(p.days).toString(), true);
            userPurchase = new UserPurchase(null, p.type());
        }
    }

    // Answer shapes: immutable records.
    public record PurchaseType(int id, String description) {}
    public record UserPurchase(String message, PurchaseType purchaseType) {}
    public record Image(String type, String src) {}
    public record Item(int id, String name, String description, List<Image> images) {}
    public record Entry(Item program, Item video) {}
    record Network(String remote, Provider provider, @SerializedName("default") SupportBlock defaults) {}
    record Status(String status, String statusDescription) {}
    record Err(int code, String message) {}
}
