// Stand-in for the ad-mediation servers: configuration, auction, event collector and tracking, on 127.0.0.1.
package org.qtproject.qt5.android.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdServer {

    private static final int SDK_START_EVENT = 2000;

    private static HttpServer server;
    private static ExecutorService executor;
    private static final java.util.Set<PrintStream> logs = new java.util.concurrent.CopyOnWriteArraySet<>();
    private static String base;
    private static JSONObject data;
    // How an ad unit's auctions are answered: "auto" (worked out from the request), "nofill", "badjson". Kept in a
    // system property: the host calls answer() from inside the Robolectric sandbox, whose classes are not the server's.
    private static final String ANSWER = "adserver.answer.";

    private AdServer() {
    }

    public static synchronized String start(PrintStream logStream) throws IOException {
        logs.add(logStream);
        if (server != null) {
            return base;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        try (InputStream in = AdServer.class.getResourceAsStream("/adserver.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base));
        } catch (JSONException e) {
            throw new IOException("adserver.json: " + e.getMessage(), e);
        }
        server.createContext("/config", AdServer::handle);
        server.createContext("/auction", AdServer::handle);
        server.createContext("/event", AdServer::handle);
        server.createContext("/track", AdServer::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ad-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return base;
    }

    /** How the auctions of ad unit {@code unitId} are answered from now on: auto, nofill or badjson. */
    public static String answer(String unitId, String mode) {
        if (!mode.equals("auto") && !mode.equals("nofill") && !mode.equals("badjson")) {
            throw new IllegalArgumentException("answer mode auto|nofill|badjson, not " + mode);
        }
        System.setProperty(ANSWER + unitId, mode);
        return "auctions of ad unit " + unitId + " answered " + mode;
    }

    /** From now on the configuration asked for app `asked` is app `served`'s (the same app: its own again). */
    public static String serveAs(String asked, String served) {
        System.setProperty(ANSWER + "app." + asked, served);
        return "configuration of app " + asked + " answered with app " + served + "'s";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = method + " " + path + (query == null ? "" : "?" + query);
        try {
            if (path.startsWith("/track")) {
                reply(exchange, line + " -> 200", 200, null);
            } else if (path.equals("/config") && method.equals("GET")) {
                config(exchange, line, queryParam(query, "app_id"));
            } else if (path.equals("/auction") && method.equals("POST")) {
                auction(exchange, line, new JSONObject(body));
            } else if (path.equals("/event") && method.equals("POST")) {
                event(exchange, line, new JSONObject(body));
            } else {
                reply(exchange, line + " -> 404", 404, null);
            }
        } catch (JSONException e) {
            reply(exchange, line + " bad JSON (" + e.getMessage() + ") -> 400", 400, null);
        }
    }

    private static void config(HttpExchange exchange, String line, String appId) throws IOException, JSONException {
        JSONObject config = appConfig(appId == null ? null : System.getProperty(ANSWER + "app." + appId, appId));
        if (config == null) {
            reply(exchange, line + " unknown app -> 404", 404, null);
            return;
        }
        reply(exchange, line + " -> 200 configuration of app " + appId + " (" + config.getJSONArray("placements").length() + " placements)", 200, config);
    }

    // An app's configuration; "extends" names the app whose configuration it starts from, "extra_placements" adds to its placements,
    // "network_overrides" changes its networks' configuration values.
    private static JSONObject appConfig(String appId) throws JSONException {
        JSONObject app = appId == null ? null : data.getJSONObject("apps").optJSONObject(appId);
        if (app == null) {
            return null;
        }
        JSONObject config = app.has("extends") ? appConfig(app.getString("extends")) : new JSONObject();
        for (Iterator<String> keys = app.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("extra_placements")) {
                JSONArray extra = app.getJSONArray(key); // placements added to the inherited ones
                for (int i = 0; i < extra.length(); i++) {
                    config.getJSONArray("placements").put(extra.get(i));
                }
            } else if (key.equals("network_overrides")) {
                JSONObject overrides = app.getJSONObject(key); // configuration values changed in inherited networks
                JSONArray networks = config.getJSONArray("networks");
                for (int i = 0; i < networks.length(); i++) {
                    JSONObject changed = overrides.optJSONObject(networks.getJSONObject(i).getString("name"));
                    for (Iterator<String> names = changed == null ? null : changed.keys(); names != null && names.hasNext(); ) {
                        String name = names.next();
                        networks.getJSONObject(i).getJSONObject("configuration").put(name, changed.get(name));
                    }
                }
            } else if (!key.equals("extends")) {
                config.put(key, app.get(key));
            }
        }
        return config;
    }

    // Works the answer out from the request: the exchange bid of the ad unit's data wins when it beats the
    // waterfall winner and the programmatic bids (or on a fallback auction), else the best programmatic bid
    // that beats the waterfall winner, else the waterfall winner is served, else no fill.
    private static void auction(HttpExchange exchange, String line, JSONObject request) throws IOException, JSONException {
        JSONObject unitParams = request.optJSONObject("unit_params");
        String placementId = unitParams == null ? "" : unitParams.optString("placement_id");
        String unitId = unitParams == null ? "" : unitParams.optString("unit_id");
        JSONObject auctionData = request.optJSONObject("mediation_auction_data");
        JSONObject exchangeData = auctionData == null ? null : auctionData.optJSONObject("exchange_data");
        String appId = exchangeData == null ? "" : exchangeData.optString("app_id");
        boolean fallback = "true".equals(exchange.getRequestHeaders().getFirst("X-FairBid-Fallback"));
        JSONObject adUnit = findAdUnit(appConfig(appId), placementId, unitId);
        for (Iterator<String> apps = data.getJSONObject("apps").keys(); adUnit == null && apps.hasNext(); ) {
            adUnit = findAdUnit(appConfig(apps.next()), placementId, unitId);
        }
        line += " app=" + appId + " placement=" + placementId + " unit=" + unitId + (fallback ? " fallback" : "") + consent(request);
        if (adUnit == null) {
            reply(exchange, line + " unknown ad unit -> 204 no fill", 204, null);
            return;
        }
        unitId = adUnit.optString("id");
        String mode = System.getProperty(ANSWER + unitId, "auto");
        if (mode.equals("nofill")) {
            reply(exchange, line + " answered nofill -> 204 no fill", 204, null);
            return;
        }
        if (mode.equals("badjson")) {
            replyRaw(exchange, line + " answered badjson -> 200 bad JSON", 200, "{\"auction\": {\"pricing_value\": ".getBytes(StandardCharsets.UTF_8));
            return;
        }

        JSONObject winner = null;
        JSONArray bids = auctionData == null ? null : auctionData.optJSONArray("mediation_bids");
        StringBuilder outcomes = new StringBuilder();
        for (int i = 0; bids != null && i < bids.length(); i++) {
            JSONObject bid = bids.getJSONObject(i);
            outcomes.append(i == 0 ? "" : ",").append(bid.optString("placement_id")).append(':').append(bid.optString("request_outcome"));
            if (bid.optBoolean("winner") && "fill".equals(bid.optString("request_outcome"))) {
                winner = bid;
            }
        }
        line += " bids=[" + outcomes + "]";
        double winnerPrice = winner == null ? 0.0 : instancePrice(adUnit, winner);

        // A programmatic network's bid: the data's pmn_bid of the instance the request's pmn_bids entry names (none while
        // the host turns that instance's fill off).
        JSONArray pmnBids = auctionData == null ? null : auctionData.optJSONArray("pmn_bids");
        JSONObject pmnWinner = null;
        String pmnNetwork = null;
        double pmnPrice = 0.0;
        StringBuilder pmnNames = new StringBuilder();
        for (int i = 0; pmnBids != null && i < pmnBids.length(); i++) {
            JSONObject pmn = pmnBids.getJSONObject(i);
            pmnNames.append(i == 0 ? "" : ",").append(pmn.optString("pmn_id")).append(':').append(pmn.optString("pmn_placement"));
            JSONArray instances = adUnit.getJSONArray("instances");
            for (int j = 0; j < instances.length(); j++) {
                JSONObject instance = instances.getJSONObject(j);
                JSONObject pmnBid = instance.optJSONObject("pmn_bid");
                if (pmnBid != null && StandInAds.fills(instance.optString("instance_id"))
                        && instance.optString("network_name").equalsIgnoreCase(pmn.optString("pmn_id"))
                        && instance.optString("instance_id").equals(pmn.optString("pmn_placement"))
                        && pmnBid.getDouble("price") > pmnPrice) {
                    pmnWinner = pmnBid;
                    pmnNetwork = pmn.optString("pmn_id");
                    pmnPrice = pmnBid.getDouble("price");
                }
            }
        }
        if (pmnBids != null) {
            line += " pmn_bids=[" + pmnNames + "]";
        }

        JSONObject bid = data.getJSONObject("exchange").optJSONObject(unitId);
        boolean exchangeBids = bid != null && !bid.optString("markup").isEmpty()
                && (fallback || !bid.optBoolean("fallback_only"))
                && (fallback || (bid.getDouble("price") > winnerPrice && bid.getDouble("price") > pmnPrice));
        String track = base + "/track/auction/%s?placement=" + placementId + "&unit=" + unitId;
        JSONObject requestParams = request.optJSONObject("request_params");
        exchange.getResponseHeaders().add("X-IA-Session", "session-" + (requestParams == null ? unitId : requestParams.optString("ad_request_id", unitId)));
        JSONObject answer = new JSONObject()
                .put("impression", String.format(track, "impression"))
                .put("click", String.format(track, "click"))
                .put("completion", String.format(track, "completion"));
        if (exchangeBids) {
            double price = bid.getDouble("price");
            String adTrack = base + "/track/exchange/%s?placement=" + placementId + "&unit=" + unitId;
            answer.put("auction", new JSONObject().put("pricing_value", price).put("currency", "USD"));
            answer.put("ad", new JSONObject()
                    .put("markup", bid.getString("markup"))
                    .put("width", bid.optInt("width", 320))
                    .put("height", bid.optInt("height", 50))
                    .put("tracking", new JSONObject()
                            .put("impression", String.format(adTrack, "impression"))
                            .put("click", String.format(adTrack, "click"))
                            .put("completion", String.format(adTrack, "completion"))));
            exchange.getResponseHeaders().add("X-IA-Ad-Type", "4");
            exchange.getResponseHeaders().add("X-IA-Adomain", "exchange.test");
            exchange.getResponseHeaders().add("X-IA-Creative-ID", "creative-" + unitId);
            exchange.getResponseHeaders().add("X-IA-Campaign-ID", "campaign-" + unitId);
            exchange.getResponseHeaders().add("X-IA-AdNetwork", "exchange");
            reply(exchange, line + " -> 200 exchange bid " + price, 200, answer);
        } else if (pmnWinner != null && !fallback && pmnPrice > winnerPrice) {
            answer.put("auction", new JSONObject().put("pricing_value", pmnPrice).put("currency", "USD"));
            answer.put("ad", new JSONObject().put("markup", pmnWinner.getString("markup")));
            answer.put("pmn", new JSONObject().put("pmn_id", pmnNetwork));
            exchange.getResponseHeaders().add("X-IA-Ad-Type", "11");
            reply(exchange, line + " -> 200 programmatic winner " + pmnNetwork + " " + pmnPrice, 200, answer);
        } else if (winner != null && !fallback) {
            answer.put("auction", new JSONObject().put("pricing_value", winnerPrice).put("currency", "USD"));
            exchange.getResponseHeaders().add("X-IA-Ad-Type", "14");
            reply(exchange, line + " -> 200 mediation winner " + winner.optString("placement_id") + " " + winnerPrice, 200, answer);
        } else {
            reply(exchange, line + " -> 204 no fill", 204, null);
        }
    }

    // The consent the request carries: client_params.privacy's gdpr/lgpd flags ("unset" when left out).
    private static String consent(JSONObject request) {
        JSONObject client = request.optJSONObject("client_params");
        JSONObject privacy = client == null ? null : client.optJSONObject("privacy");
        if (privacy == null) {
            return " privacy=none";
        }
        return " gdpr=" + (privacy.has("gdpr_privacy_consent") ? privacy.opt("gdpr_privacy_consent") : "unset")
                + " lgpd=" + (privacy.has("lgpd_privacy_consent") ? privacy.opt("lgpd_privacy_consent") : "unset");
    }

    private static JSONObject findAdUnit(JSONObject config, String placementId, String unitId) throws JSONException {
        JSONArray placements = config == null ? null : config.optJSONArray("placements");
        for (int i = 0; placements != null && i < placements.length(); i++) {
            JSONObject placement = placements.getJSONObject(i);
            if (!placement.optString("id").equals(placementId)) {
                continue;
            }
            JSONArray units = placement.getJSONArray("ad_units");
            for (int j = 0; j < units.length(); j++) {
                if (units.getJSONObject(j).optString("id").equals(unitId)) {
                    return units.getJSONObject(j);
                }
            }
            return units.length() > 0 ? units.getJSONObject(0) : null;
        }
        return null;
    }

    // The price the data gives the winning instance, else the price its instance data carries.
    private static double instancePrice(JSONObject adUnit, JSONObject bid) throws JSONException {
        JSONArray instances = adUnit.getJSONArray("instances");
        for (int i = 0; i < instances.length(); i++) {
            JSONObject instance = instances.getJSONObject(i);
            if (instance.optString("instance_id").equals(bid.optString("placement_id"))) {
                return instance.optDouble("pricing_value", 0.0);
            }
        }
        JSONObject instanceData = bid.optJSONObject("instance_data");
        return instanceData == null ? 0.0 : instanceData.optDouble("pricing_value", 0.0);
    }

    private static void event(HttpExchange exchange, String line, JSONObject body) throws IOException, JSONException {
        String header = exchange.getRequestHeaders().getFirst("X-FairBid-EventId");
        JSONArray events = body.optJSONArray("events");
        boolean start = String.valueOf(SDK_START_EVENT).equals(header);
        String crash = "";
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            JSONObject details = e == null ? null : e.optJSONObject("details");
            JSONObject params = e == null ? null : e.optJSONObject("params");
            if (params != null && params.has("exception_name")) {
                crash += " " + params.optString("exception_name") + ": " + params.optString("exception_reason") + " (stack trace of "
                        + params.optString("exception_stack_trace").split("\n").length + " lines)";
            }
            start |= e != null && (e.optInt("event_id") == SDK_START_EVENT || e.optInt("type") == SDK_START_EVENT
                    || (details != null && details.optInt("event_id") == SDK_START_EVENT));
        }
        line += " event " + header + " (" + (events == null ? 0 : events.length()) + " in body)" + crash;
        if (start) {
            long now = System.currentTimeMillis();
            reply(exchange, line + " -> 200 init_timestamp " + now, 200, new JSONObject().put("init_timestamp", now));
        } else {
            reply(exchange, line + " -> 200", 200, new JSONObject());
        }
    }

    private static String queryParam(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, String line, int status, JSONObject json) throws IOException {
        replyRaw(exchange, line, status, json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void replyRaw(HttpExchange exchange, String line, int status, byte[] bytes) throws IOException {
        synchronized (AdServer.class) {
            for (PrintStream log : logs) {
                log.println("[ad-server] " + line);
            }
        }
        if (bytes.length > 0) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
