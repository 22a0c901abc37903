// Replaces the Twitch API (Kraken v3, https://api.twitch.tv) for test runs on this machine:
// GET /kraken/channel (the channel of the "Authorization: OAuth <token>" user, with its stream
// key), PUT /kraken/channels/<name> (body {"channel":{"status","game"}}; stores them and answers
// the stored channel), GET /kraken/ingests (the ingest servers, one flagged default). An unknown
// token gets 401, another user's channel 403. api.twitch.tv resolves to 127.0.0.2 through the
// hosts file beside this file; TwitchIrc (the chat server) checks its logins against these users.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TwitchApi implements HttpHandler {

    /** A user's channel, as the API keeps it. */
    public static class Channel {
        public final String name;
        public final String streamKey;
        public String status;
        public String game;

        Channel(String name, String streamKey, String status, String game) {
            this.name = name;
            this.streamKey = streamKey;
            this.status = status;
            this.game = game;
        }
    }

    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final List<JSONObject> ingests = new ArrayList<>();
    private HttpsServer server;
    /** Each request as "METHOD path token", in arrival order. */
    public final List<String> requests = new ArrayList<>();

    /** Adds a user who signs in with token and owns the channel name. */
    public Channel addUser(String token, String name, String streamKey, String status, String game) {
        Channel channel = new Channel(name, streamKey, status, game);
        synchronized (channels) {
            channels.put(token, channel);
        }
        return channel;
    }

    /** The login name of the token's user, or null for an unknown token. */
    public String login(String token) {
        synchronized (channels) {
            Channel channel = channels.get(token);
            return channel == null ? null : channel.name;
        }
    }

    public void addIngest(String name, String urlTemplate, boolean isDefault) throws JSONException {
        synchronized (ingests) {
            ingests.add(new JSONObject().put("_id", ingests.size() + 1).put("name", name)
                    .put("url_template", urlTemplate).put("default", isDefault).put("availability", 1.0));
        }
    }

    public TwitchApi start() throws Exception {
        server = LocalTls.https("127.0.0.2", "/", this);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("OAuth ") ? auth.substring(6) : null;
            synchronized (requests) {
                requests.add(method + " " + path + " " + token);
            }
            if ("GET".equals(method) && path.equals("/kraken/ingests")) {
                synchronized (ingests) {
                    LocalTls.send(exchange, 200, new JSONObject().put("ingests", new JSONArray(ingests)).toString());
                }
                return;
            }
            Channel channel;
            synchronized (channels) {
                channel = token == null ? null : channels.get(token);
            }
            if (channel == null) {
                // Any known token passes here whatever its scopes, whereas Twitch also requires
                // channel_read for GET /kraken/channel and channel_editor for PUT.
                error(exchange, 401, "Unauthorized", "Token invalid or missing required scope");
            } else if ("GET".equals(method) && path.equals("/kraken/channel")) {
                LocalTls.send(exchange, 200, json(channel).put("stream_key", channel.streamKey).toString());
            } else if ("PUT".equals(method) && path.startsWith("/kraken/channels/")) {
                // Only the channel's owner may update it here; Twitch also lets the editors the
                // owner named do so.
                if (!path.substring("/kraken/channels/".length()).equalsIgnoreCase(channel.name)) {
                    error(exchange, 403, "Forbidden", "Not the channel's editor");
                    return;
                }
                // Only status and game are read from the body here, so other fields Twitch accepts
                // on this call, such as delay, are ignored.
                JSONObject update = new JSONObject(LocalTls.body(exchange)).getJSONObject("channel");
                synchronized (channels) {
                    if (update.has("status")) {
                        channel.status = update.getString("status");
                    }
                    if (update.has("game")) {
                        channel.game = update.getString("game");
                    }
                }
                LocalTls.send(exchange, 200, json(channel).toString());
            } else {
                error(exchange, 404, "Not Found", "No such resource");
            }
        } catch (JSONException e) {
            error(exchange, 400, "Bad Request", e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private static JSONObject json(Channel channel) throws JSONException {
        // display_name here is always the name with its first letter upper-cased ("alice" gives
        // "Alice"), while on Twitch it is the name as the user chose to show it.
        return new JSONObject()
                .put("name", channel.name)
                .put("display_name", channel.name.substring(0, 1).toUpperCase() + channel.name.substring(1))
                .put("status", channel.status == null ? JSONObject.NULL : channel.status)
                .put("game", channel.game == null ? JSONObject.NULL : channel.game)
                .put("url", "http://www.twitch.tv/" + channel.name)
                .put("_links", new JSONObject().put("self", "https://api.twitch.tv/kraken/channels/" + channel.name));
    }

    private static void error(HttpExchange exchange, int code, String error, String message) throws IOException {
        try {
            LocalTls.send(exchange, code, new JSONObject().put("error", error).put("status", code)
                    .put("message", message).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
