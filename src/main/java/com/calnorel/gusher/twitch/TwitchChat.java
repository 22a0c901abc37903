/*
 * Keeps a TLS IRC connection to Twitch chat on its own thread and shows chat lines and status
 * messages as toasts. The constructor starts the thread, and run logs in with PASS and NICK, joins
 * the login's channel after the 001 welcome, and answers PING. stop can end the session from any
 * thread by closing the shared socket. Toasts and the stop listener are posted to a main-looper
 * handler, so the toast field is only touched on the main thread.
 */
package com.calnorel.gusher.twitch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.calnorel.gusher.IrcMessage;
import com.calnorel.gusher.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TwitchChat implements Runnable {

    private static final AtomicInteger instanceCount = new AtomicInteger(0);
    private static final String TAG = "gsh_" + TwitchChat.class.getSimpleName() + "-" + instanceCount.incrementAndGet();

    private Context context;
    private String authToken;
    private String login;

    private final Handler handler;
    private Toast toast;
    private OnStopListener listener;
    private volatile Socket socket;
    private volatile boolean stopped;

    public TwitchChat(Context context, String authToken, String login, OnStopListener listener) {
        this.context = context;
        this.authToken = authToken;
        this.login = login;
        this.listener = listener;

        handler = new Handler(Looper.getMainLooper());

        // The thread starts as soon as the object is built, so every field it reads is assigned
        // above first.
        new Thread(this).start();
    }

    /**
     * Callable from any thread. Closing the socket makes the blocking readLine() in run() throw,
     * which ends the loop. The field is copied once so the null check and the close use the same
     * socket. A stop while connecting is seen by run() once the socket is open.
     */
    public void stop() {
        Log.i(TAG, "Stopping chat session");
        stopped = true;
        Socket socket = this.socket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // we don't care about this
            }
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("TwitchChat");

        BufferedReader reader = null;
        try {
            Log.i(TAG, "Starting chat session");
            showToast(R.string.chat_starting_toast);
            socket = openSecureSocket("irc.twitch.tv", 6697);
            // After this close, the first sendCommand throws IOException, which leads to the
            // cleanup below.
            if (stopped) {
                socket.close();
            }
            Log.i(TAG, "Connected to server");
            sendCommand("PASS oauth:" + authToken);
            sendCommand("NICK " + login);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            while (true) {
                // Blocks until a line arrives. A null line means the server closed the connection,
                // and an IOException here is how stop() ends the loop.
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.length() == 0) {
                    continue;
                }
                IrcMessage message = new IrcMessage(line);

                // 001 is the welcome reply, so the channel is joined only after the login has been
                // accepted.
                if ("001".equals(message.getCommand())) {
                    showToast(R.string.chat_started_toast);
                    Log.i(TAG, "Logged in: " + message.getTrailing());
                    sendCommand("JOIN #" + login);
                } else if ("NOTICE".equals(message.getCommand())) {
                    Log.i(TAG, line);
                    showToast(message.getTrailing(), true);
                    stop();
                } else if ("353".equals(message.getCommand())) {
                    Log.i(TAG, "Joined channel");
                } else if ("PRIVMSG".equals(message.getCommand())) {
                    showToast(message);
                } else if ("PING".equals(message.getCommand())) {
                    // The server drops clients that do not answer its PING.
                    sendCommand("PONG tmi.twitch.tv");
                }
            }
        } catch (IOException e) {
            // A failed connect and a stop both end up here; in either case the cleanup, the
            // listener and the stopped toast follow.
            Log.i(TAG, "Stopped by " + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // we don't care
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // we don't care
                }
            }
        }
        // The listener runs on the main thread, after the socket has been closed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onChatStop();
                }
            }
        });
        showToast(R.string.chat_stopped_toast);
        Log.i(TAG, "Chat thread completed");
    }

    private static Socket openSecureSocket(String host, int port) throws IOException {
        // The default factory does not check the host name, so after the handshake the session is
        // matched against host with the default HTTPS verifier. On any failure the socket is
        // closed before the exception is rethrown.
        SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
        try {
            sslSocket.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                throw new SSLPeerUnverifiedException("Host name mismatch: " + host);
            }
        } catch (IOException e) {
            sslSocket.close();
            throw e;
        }
        return sslSocket;
    }

    private void sendCommand(String command) throws IOException {
        // The command ends with a newline and is encoded with the platform default charset.
        command += "\n";
        socket.getOutputStream().write(command.getBytes());
    }

    private void showToast(int messageRes) {
        showToast(context.getString(messageRes), true);
    }

    private void showToast(IrcMessage message) {
        showToast(message.getNick() + ": " + message.getTrailing(), false);
    }

    /**
     * Status toasts pass true so they replace the toast on screen; chat lines pass false so they
     * are shown in turn.
     */
    private void showToast(final String message, final boolean cancelPrevious) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelPrevious && toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Called on the main thread after the chat thread has finished.
     */
    public interface OnStopListener {
        void onChatStop();
    }
}
