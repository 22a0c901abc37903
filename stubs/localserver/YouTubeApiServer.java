// Replaces the YouTube Data API v3 (https://youtube.googleapis.com/youtube/v3/), which can't be had
// in test runs: a small HTTPS server on 127.0.0.4:443 (the hosts file maps youtube.googleapis.com
// there). It keeps per-account state (broadcasts, streams, their bindings and life cycle) and
// answers only the calls the app makes - liveBroadcasts list (the upcoming ones, or by id), insert,
// update, bind (to a stream), transition (to live or complete) and liveStreams insert (rtmp) - with
// the API's JSON resources, or with Google JSON error bodies carrying the API's reasons
// (liveStreamingNotEnabled, livePermissionBlocked, invalidScheduledStartTime, errorStreamInactive,
// ...). The account is the bearer token, less the "local-" prefix that the sign-in stand-in puts
// in front of the account name. New streams ingest at the local RTMP server
// (rtmp://127.0.0.1/live/<streamName>); whether it is receiving a stream is asked of a predicate
// over the stream name (a test points it at that server's recordings).
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

public class YouTubeApiServer implements HttpHandler {

    /** An API error: HTTP code, reason and message, sent as a Google JSON error body. */
    static class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    /** One signed-in user's channel. */
    static class Account {
        final Map<String, JsonObject> broadcasts = new LinkedHashMap<>();
        final Map<String, JsonObject> streams = new LinkedHashMap<>();
    }

    private final HttpsServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Set<String> notEnabled = new HashSet<>();
    private final Set<String> blocked = new HashSet<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile Predicate<String> receiving = name -> false;
    /** The ingest new streams are given: the local RTMP server's application "live". */
    private static final String INGESTION_ADDRESS = "rtmp://127.0.0.1/live";
    private boolean held;
    private boolean stopped;
    private volatile Duration clockOffset = Duration.ZERO;

    private YouTubeApiServer() throws Exception {
        server = LocalTls.https("127.0.0.4", "/youtube/v3/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static YouTubeApiServer start() throws Exception {
        return new YouTubeApiServer();
    }

    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        setHeld(false);
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** The account's channel is not enabled for live streaming (liveStreamingNotEnabled). */
    public synchronized void disableLiveStreaming(String account) {
        notEnabled.add(account);
    }

    /** The account is blocked from live streaming (livePermissionBlocked). */
    public synchronized void blockAccount(String account) {
        blocked.add(account);
    }

    /** Tells whether the ingest receives a stream of the given name (errorStreamInactive otherwise). */
    public void setReceiving(Predicate<String> receiving) {
        this.receiving = receiving;
    }

    /** How far this server's clock runs ahead of the machine's (a device clock that lags). */
    public void setClockOffset(Duration clockOffset) {
        this.clockOffset = clockOffset;
    }

    /** While held, requests wait unanswered (a stalled network). */
    public synchronized void setHeld(boolean held) {
        this.held = held;
        notifyAll();
    }

    /** "METHOD /path" of every request answered so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** A copy of the account's broadcast, or null. */
    public synchronized JsonObject broadcast(String account, String id) {
        JsonObject broadcast = account(account).broadcasts.get(id);
        return broadcast == null ? null : broadcast.deepCopy();
    }

    /** A copy of the account's stream, or null. */
    public synchronized JsonObject stream(String account, String id) {
        JsonObject stream = account(account).streams.get(id);
        return stream == null ? null : stream.deepCopy();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/youtube/v3/".length());
        String method = exchange.getRequestMethod();
        int code = 200;
        JsonObject body;
        try {
            waitWhileHeld();
            Map<String, String> query = LocalTls.form(exchange.getRequestURI().getRawQuery());
            InputStream content = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                content = new GZIPInputStream(content);
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            JsonObject in = type == null || !type.startsWith("application/json") ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(content, StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                Account account = authorize(exchange.getRequestHeaders().getFirst("Authorization"));
                Set<String> parts = parts(query);
                if ("liveBroadcasts".equals(path) && "GET".equals(method)) {
                    body = listBroadcasts(account, query, parts);
                } else if ("liveBroadcasts".equals(path) && "POST".equals(method)) {
                    body = select(insertBroadcast(account, in), parts);
                } else if ("liveBroadcasts".equals(path) && "PUT".equals(method)) {
                    body = select(updateBroadcast(account, in), parts);
                } else if ("liveBroadcasts/bind".equals(path) && "POST".equals(method)) {
                    body = select(bind(account, query), parts);
                } else if ("liveBroadcasts/transition".equals(path) && "POST".equals(method)) {
                    body = select(transition(account, query), parts);
                } else if ("liveStreams".equals(path) && "POST".equals(method)) {
                    body = select(insertStream(account, in), parts);
                } else {
                    throw new ApiError(404, "notFound", "Not Found");
                }
            }
        } catch (ApiError e) {
            code = e.code;
            body = errorBody(e);
        } catch (InterruptedException | IOException | RuntimeException e) {
            code = 400;
            body = errorBody(new ApiError(400, "parseError", "Bad request: " + e));
        }
        requests.add(method + " /youtube/v3/" + path);
        LocalTls.send(exchange, code, body.toString());
    }

    private synchronized void waitWhileHeld() throws InterruptedException {
        while (held) {
            wait();
        }
    }

    private Account authorize(String authorization) throws ApiError {
        // Any non-empty bearer token is accepted here without validation and names an account that
        // account() creates on first use; the API answers 401 for an invalid token.
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            throw new ApiError(401, "required", "Login Required.");
        }
        String token = authorization.substring(7);
        String name = token.startsWith("local-") ? token.substring(6) : token;
        if (notEnabled.contains(name)) {
            throw new ApiError(403, "liveStreamingNotEnabled", "The user is not enabled for live streaming.");
        }
        if (blocked.contains(name)) {
            throw new ApiError(403, "livePermissionBlocked", "The user is blocked from live streaming.");
        }
        return account(name);
    }

    private Account account(String name) {
        Account account = accounts.get(name);
        if (account == null) {
            account = new Account();
            accounts.put(name, account);
        }
        return account;
    }

    /** The broadcast of the given id, or else (broadcastStatus=upcoming) those not yet started. */
    private JsonObject listBroadcasts(Account account, Map<String, String> query, Set<String> parts) {
        String id = query.get("id");
        boolean upcoming = "upcoming".equals(query.get("broadcastStatus"));
        JsonArray items = new JsonArray();
        for (JsonObject broadcast : account.broadcasts.values()) {
            String lifeCycle = broadcast.getAsJsonObject("status").get("lifeCycleStatus").getAsString();
            // Here id is compared whole, so a comma-separated list of ids, which the API accepts,
            // matches nothing; mine=true or no filter gives an empty list, where the API needs
            // exactly one filter.
            boolean match = id != null ? id.equals(broadcast.get("id").getAsString())
                    : upcoming && (lifeCycle.equals("created") || lifeCycle.equals("ready"));
            if (match) {
                items.add(select(broadcast, parts));
            }
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", items.size());
        // Every match comes back in one page with no nextPageToken here, whereas the API caps a
        // page at maxResults, 5 by default.
        pageInfo.addProperty("resultsPerPage", 5);
        JsonObject list = new JsonObject();
        list.addProperty("kind", "youtube#liveBroadcastListResponse");
        list.add("pageInfo", pageInfo);
        list.add("items", items);
        return list;
    }

    private JsonObject insertBroadcast(Account account, JsonObject in) throws ApiError {
        JsonObject snippet = object(in, "snippet");
        // A missing title or privacyStatus is not rejected here; a missing scheduledStartTime
        // makes parse throw, so handle answers 400 parseError.
        if (OffsetDateTime.parse(string(snippet, "scheduledStartTime")).toInstant().isBefore(now())) {
            throw new ApiError(400, "invalidScheduledStartTime", "The scheduled start time is in the past.");
        }
        JsonObject status = object(in, "status");
        JsonObject broadcast = new JsonObject();
        broadcast.addProperty("kind", "youtube#liveBroadcast");
        broadcast.addProperty("id", newId(11));
        snippet.addProperty("publishedAt", now().toString());
        broadcast.add("snippet", snippet);
        status.addProperty("lifeCycleStatus", "created");
        status.addProperty("recordingStatus", "notRecording");
        broadcast.add("status", status);
        broadcast.add("contentDetails", object(in, "contentDetails"));
        account.broadcasts.put(broadcast.get("id").getAsString(), broadcast);
        return broadcast;
    }

    /** Takes the title, description and privacy status (the app updates parts snippet and status). */
    private JsonObject updateBroadcast(Account account, JsonObject in) throws ApiError {
        JsonObject broadcast = findBroadcast(account, string(in, "id"));
        JsonObject snippet = object(in, "snippet");
        JsonObject stored = broadcast.getAsJsonObject("snippet");
        // Only title, description and privacyStatus change here and other stored fields stay,
        // whereas the API overwrites the writable fields of the parts sent and deletes those left
        // out.
        stored.add("title", snippet.get("title"));
        stored.add("description", snippet.get("description"));
        broadcast.getAsJsonObject("status").add("privacyStatus", object(in, "status").get("privacyStatus"));
        return broadcast;
    }

    private JsonObject bind(Account account, Map<String, String> query) throws ApiError {
        JsonObject broadcast = findBroadcast(account, query.get("id"));
        // The stream id is not checked against the account's streams here, and the broadcast
        // becomes ready from any state.
        broadcast.getAsJsonObject("contentDetails").addProperty("boundStreamId", query.get("streamId"));
        broadcast.getAsJsonObject("status").addProperty("lifeCycleStatus", "ready");
        return broadcast;
    }

    private JsonObject transition(Account account, Map<String, String> query) throws ApiError {
        JsonObject broadcast = findBroadcast(account, query.get("id"));
        String target = query.get("broadcastStatus");
        JsonObject status = broadcast.getAsJsonObject("status");
        String lifeCycle = status.get("lifeCycleStatus").getAsString();
        // Monitor streams and the testing state are not modeled: live follows straight from ready,
        // and the state switches at once, with no liveStarting step as on YouTube.
        if ("live".equals(target)) {
            if (!lifeCycle.equals("ready")) {
                throw new ApiError(403, "invalidTransition", "The broadcast can't transition from " + lifeCycle + ".");
            }
            // a ready broadcast is bound to one of the account's streams
            JsonObject stream = account.streams.get(broadcast.getAsJsonObject("contentDetails").get("boundStreamId").getAsString());
            String streamName = string(stream.getAsJsonObject("cdn").getAsJsonObject("ingestionInfo"), "streamName");
            boolean active = receiving.test(streamName);
            // streamStatus becomes active only here, at the transition to live, rather than when
            // the ingest starts receiving, as on YouTube.
            stream.getAsJsonObject("status").addProperty("streamStatus", active ? "active" : "ready");
            if (!active) {
                throw new ApiError(403, "errorStreamInactive", "Stream is inactive.");
            }
            broadcast.getAsJsonObject("snippet").addProperty("actualStartTime", now().toString());
        } else {
            // "complete", the app's only other transition
            if (!lifeCycle.equals("live")) {
                throw new ApiError(403, "invalidTransition", "The broadcast can't transition from " + lifeCycle + ".");
            }
            broadcast.getAsJsonObject("snippet").addProperty("actualEndTime", now().toString());
        }
        status.addProperty("lifeCycleStatus", target);
        return broadcast;
    }

    /** The app's streams are rtmp ones: they ingest at INGESTION_ADDRESS. */
    private JsonObject insertStream(Account account, JsonObject in) {
        JsonObject snippet = object(in, "snippet");
        JsonObject cdn = object(in, "cdn");
        JsonObject ingestion = new JsonObject();
        ingestion.addProperty("streamName", newId(4) + "-" + newId(4) + "-" + newId(4) + "-" + newId(4));
        // Only ingestionAddress is set; the API's ingestionInfo also carries
        // backupIngestionAddress and rtmpsIngestionAddress.
        ingestion.addProperty("ingestionAddress", INGESTION_ADDRESS);
        cdn.add("ingestionInfo", ingestion);
        JsonObject status = new JsonObject();
        status.addProperty("streamStatus", "ready");
        JsonObject stream = new JsonObject();
        stream.addProperty("kind", "youtube#liveStream");
        stream.addProperty("id", newId(22));
        stream.add("snippet", snippet);
        stream.add("cdn", cdn);
        stream.add("status", status);
        account.streams.put(stream.get("id").getAsString(), stream);
        return stream;
    }

    private Instant now() {
        return Instant.now().plus(clockOffset);
    }

    private static JsonObject findBroadcast(Account account, String id) throws ApiError {
        JsonObject broadcast = account.broadcasts.get(id);
        if (broadcast == null) {
            throw new ApiError(404, "liveBroadcastNotFound", "Broadcast not found");
        }
        return broadcast;
    }

    /** The resource with only kind, id and the requested parts, as the API answers. */
    private static JsonObject select(JsonObject resource, Set<String> parts) {
        // No etag is added, though the API puts one on each resource and list response.
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> field : resource.entrySet()) {
            if (field.getKey().equals("kind") || field.getKey().equals("id") || parts.contains(field.getKey())) {
                out.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        return out;
    }

    /**
     * Without part, split runs on null and throws, so handle answers 400 parseError rather than
     * the API's error for a missing required parameter.
     */
    private static Set<String> parts(Map<String, String> query) {
        return new HashSet<>(Arrays.asList(query.get("part").split(",")));
    }

    private static JsonObject object(JsonObject in, String name) {
        JsonElement element = in == null ? null : in.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject().deepCopy() : new JsonObject();
    }

    private static String string(JsonObject in, String name) {
        JsonElement element = in == null ? null : in.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static String newId(int length) {
        String id = "";
        while (id.length() < length) {
            id += UUID.randomUUID().toString().replace("-", "");
        }
        return id.substring(0, length);
    }

    private static JsonObject errorBody(ApiError e) {
        JsonObject info = new JsonObject();
        info.addProperty("message", e.getMessage());
        // Every error but 401 gets the youtube.liveBroadcast domain here, even for liveStreams
        // calls and unknown paths.
        info.addProperty("domain", e.code == 401 ? "global" : "youtube.liveBroadcast");
        info.addProperty("reason", e.reason);
        JsonArray errors = new JsonArray();
        errors.add(info);
        JsonObject error = new JsonObject();
        error.addProperty("code", e.code);
        error.addProperty("message", e.getMessage());
        error.add("errors", errors);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }
}
