// Replaces the Twitch chat server (TLS IRC, irc.twitch.tv:6697) for test runs on this machine:
// PASS oauth:<token> then NICK <login> registers when the token belongs to that login in the
// TwitchApi users (001 welcome), else a NOTICE "Login authentication failed" and the connection
// closes; JOIN #channel, once registered, answers JOIN, 353 and 366. The test speaks for the
// server's other side: say() sends a PRIVMSG to the clients in a channel, ping() a PING,
// notice() a NOTICE. irc.twitch.tv resolves to 127.0.0.2 through the hosts file beside this file.
package localserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TwitchIrc implements Runnable {

    private final TwitchApi api;
    private ServerSocket serverSocket;
    private final List<Client> clients = new ArrayList<>();
    /** Every line the clients sent, in arrival order. */
    public final List<String> received = new ArrayList<>();

    private class Client implements Runnable {
        final Socket socket;
        String token;
        String nick;
        String channel;

        Client(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] parts = line.split(" ", 2);
                    String argument = parts.length > 1 ? parts[1] : "";
                    // Lines other than PASS, NICK and JOIN are only recorded, so a client PING
                    // gets no PONG and a CAP REQ no ACK here, though Twitch answers both.
                    switch (parts[0].toUpperCase()) {
                        case "PASS":
                            token = argument.startsWith("oauth:") ? argument.substring(6) : argument;
                            break;
                        case "NICK":
                            nick = argument.toLowerCase();
                            // A NICK with no PASS always fails here, whereas Twitch lets anonymous
                            // justinfan logins in to read chat.
                            if (token == null || !nick.equals(api.login(token))) {
                                send(":tmi.twitch.tv NOTICE * :Login authentication failed");
                                record(line);
                                socket.close();
                                return;
                            }
                            // Twitch sends 002, 003, 004, 375 and 372 between 001 and 376; only
                            // these two are sent here.
                            send(":tmi.twitch.tv 001 " + nick + " :Welcome, GLHF!");
                            send(":tmi.twitch.tv 376 " + nick + " :>");
                            break;
                        case "JOIN":
                            if (nick == null) {
                                send(":tmi.twitch.tv 451 * :You have not registered");
                                break;
                            }
                            // Each client holds one channel here, so a second JOIN replaces the
                            // first and PART is not handled, while Twitch keeps every joined
                            // channel.
                            channel = argument.toLowerCase();
                            send(":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv JOIN " + channel);
                            send(":" + nick + ".tmi.twitch.tv 353 " + nick + " = " + channel + " :" + nick);
                            send(":" + nick + ".tmi.twitch.tv 366 " + nick + " " + channel + " :End of /NAMES list");
                            break;
                    }
                    // recorded once handled, so a test that saw the line sees its effect
                    record(line);
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (clients) {
                    clients.remove(this);
                }
            }
        }

        void record(String line) {
            synchronized (received) {
                received.add(line);
                received.notifyAll();
            }
        }

        void send(String line) throws IOException {
            OutputStream out = socket.getOutputStream();
            synchronized (out) {
                out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public TwitchIrc(TwitchApi api) {
        this.api = api;
    }

    public TwitchIrc start() throws Exception {
        serverSocket = LocalTls.serverContext().getServerSocketFactory()
                .createServerSocket(6697, 8, InetAddress.getByName("127.0.0.2"));
        Thread thread = new Thread(this, "TwitchIrc");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        serverSocket.close();
        synchronized (clients) {
            for (Client client : clients) {
                client.socket.close();
            }
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                Client client = new Client(serverSocket.accept());
                synchronized (clients) {
                    clients.add(client);
                }
                Thread thread = new Thread(client, "TwitchIrc-client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /** A chat line from user to everyone in channel (e.g. "#name"). */
    public void say(String channel, String user, String text) {
        toChannel(channel, ":" + user + "!" + user + "@" + user + ".tmi.twitch.tv PRIVMSG " + channel + " :" + text);
    }

    public void notice(String channel, String text) {
        toChannel(channel, ":tmi.twitch.tv NOTICE " + channel + " :" + text);
    }

    public void ping() throws IOException {
        for (Client client : snapshot()) {
            client.send("PING :tmi.twitch.tv");
        }
    }

    /** Waits up to timeoutMs until a client has sent line; true when it has. */
    public boolean awaitReceived(String line, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (!received.contains(line) && System.currentTimeMillis() < end) {
                received.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return received.contains(line);
        }
    }

    /** The number of connected clients that joined channel. */
    public int joined(String channel) {
        int count = 0;
        for (Client client : snapshot()) {
            count += channel.equals(client.channel) ? 1 : 0;
        }
        return count;
    }

    private void toChannel(String channel, String line) {
        for (Client client : snapshot()) {
            if (channel.equals(client.channel)) {
                try {
                    client.send(line);
                } catch (IOException e) {
                    // the client left meanwhile
                }
            }
        }
    }

    private List<Client> snapshot() {
        synchronized (clients) {
            return new ArrayList<>(clients);
        }
    }
}
