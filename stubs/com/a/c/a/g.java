// Stands in for the Flazr RTMP client's options (com.flazr.rtmp.client.ClientOptions): the
// rtmp:// target, handshake version, publish type, start time, the message source and whether the
// connection closes when the source ends.
package com.a.c.a;

public class g {

    private String host;
    private int port = 1935;
    private String appName;
    private String streamName;
    private String tcUrl;
    private byte[] clientVersion = new byte[4];
    private com.a.c.c publishType = com.a.c.c.LIVE;
    private int start;
    private com.a.c.p reader;
    private boolean closeOnEnd;

    /**
     * Parses rtmp://host[:port]/app/streamName; the stream name is everything after the
     * application, query included (e.g. rtmp://live.hitbox.tv/push/name?key=k).
     */
    public void a(String url) {
        if (url == null || !url.regionMatches(true, 0, "rtmp://", 0, 7)) {
            throw new IllegalArgumentException("Not an rtmp:// url: " + url);
        }
        String rest = url.substring(7);
        int slash = rest.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("No application in url: " + url);
        }
        String hostPort = rest.substring(0, slash);
        String path = rest.substring(slash + 1);
        int colon = hostPort.lastIndexOf(':');
        if (colon > 0 && hostPort.indexOf(']') < colon) {
            port = Integer.parseInt(hostPort.substring(colon + 1));
            host = hostPort.substring(0, colon);
        } else {
            host = hostPort;
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        int appEnd = path.indexOf('/');
        appName = appEnd < 0 ? path : path.substring(0, appEnd);
        streamName = appEnd < 0 ? "" : path.substring(appEnd + 1);
        tcUrl = "rtmp://" + hostPort + "/" + appName;
    }

    /** Four version bytes sent in the handshake (zeros: simple handshake). */
    public void a(byte[] version) {
        this.clientVersion = version;
    }

    public void a(com.a.c.c type) {
        this.publishType = type;
    }

    /** Milliseconds added to every published timestamp. */
    public void a(int start) {
        this.start = start;
    }

    /** Source of the messages to publish. */
    public void a(com.a.c.p reader) {
        this.reader = reader;
    }

    /** If set, the connection is closed once the source has no more messages. */
    public void a(boolean closeOnEnd) {
        this.closeOnEnd = closeOnEnd;
    }

    public String o() {
        return host;
    }

    public int p() {
        return port;
    }

    String getAppName() {
        return appName;
    }

    String getStreamName() {
        return streamName;
    }

    String getTcUrl() {
        return tcUrl;
    }

    byte[] getClientVersion() {
        return clientVersion;
    }

    com.a.c.c getPublishType() {
        return publishType;
    }

    int getStart() {
        return start;
    }

    com.a.c.p getReader() {
        return reader;
    }

    boolean isCloseOnEnd() {
        return closeOnEnd;
    }
}
