/*
 * Runs nginx with its RTMP module as a child process for tests and reads back the FLV files it
 * records. start() first takes an exclusive lock on a file shared by every JVM on the machine,
 * then waits for the port to be free. It then writes a config into a fresh temporary directory,
 * launches nginx and polls until the port accepts connections. close() stops the process before it
 * releases that lock. recordings(), log() and awaitLog() read the directory the running server
 * writes into, and readFlv() turns one recording into Tag values for the tests to inspect.
 */
package com.calnorel.gusher;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local RTMP ingest for tests: Debian's nginx with libnginx-mod-rtmp on 127.0.0.1:1935, run as
 * a child process from a temporary prefix directory. Applications "live", "push" (Hitbox's) and "app" (Twitch's)
 * relay and record every published stream ("record all") as an FLV file in that directory; the
 * debug error log shows what nginx parsed (e.g. "codec: data frame: width=..." for onMetaData,
 * which nginx-rtmp's recorder does not write into the FLV). {@link #readFlv(File)} reads a
 * recording back as tags.
 */
public class RtmpServer implements AutoCloseable {

    /**
     * The listen directive and accepts() use this constant, but the lock file name in start()
     * spells the number out, so changing the port means changing that name too.
     */
    public static final int PORT = 1935;

    /** One FLV tag: 8 audio, 9 video, 18 script data. */
    public static class Tag {
        public final int type;
        public final int timestamp;
        public final byte[] data;

        Tag(int type, int timestamp, byte[] data) {
            this.type = type;
            this.timestamp = timestamp;
            this.data = data;
        }

        /** Video tag holding the AVC decoder configuration (AVCPacketType 0). */
        public boolean isAvcConfig() {
            // The low nibble of the first byte is the codec id, 7 for AVC, and the second byte is
            // the packet type. The length check keeps a one-byte tag from failing on data[1].
            // Example: 0x17 0x00 gives true, and 0x17 0x01 (a coded frame) gives false.
            return type == 9 && data.length > 1 && (data[0] & 0x0F) == 7 && data[1] == 0;
        }

        /** Audio tag holding the AAC AudioSpecificConfig (AACPacketType 0). */
        public boolean isAacConfig() {
            // The high nibble of the first byte is the sound format, 10 for AAC, and data[1] is 0
            // for the config but 1 for raw frames. Example: 0xAF 0x00 gives true, and 0xAF 0x01
            // gives false.
            return type == 8 && data.length > 1 && ((data[0] & 0xF0) >> 4) == 10 && data[1] == 0;
        }

        public boolean isKeyFrame() {
            // The high nibble is the frame type, and 1 means key frame. So 0x17 counts and 0x27
            // does not, and the AVC config tag also counts because it starts with 0x17.
            return type == 9 && (data[0] & 0xF0) == 0x10;
        }

        @Override
        public String toString() {
            return "Tag(" + type + " @" + timestamp + " ms, " + data.length + " bytes)";
        }
    }

    /**
     * The nginx prefix directory, which holds nginx.conf, error.log, stdout.log, the pid file and
     * every FLV recording.
     */
    public final File dir;
    private final Process process;
    /**
     * Held from start() until close(). Closing its channel releases it, which lets another JVM
     * waiting in start() go on.
     */
    private final FileLock portLock;

    private RtmpServer(File dir, Process process, FileLock portLock) {
        this.dir = dir;
        this.process = process;
        this.portLock = portLock;
    }

    /**
     * Starts nginx and waits until it accepts connections. Port 1935 is taken in turn: a lock file
     * makes test JVMs running at the same time on this machine wait for each other.
     */
    public static RtmpServer start() throws IOException, InterruptedException {
        // The file lives in the shared temp directory so that separate JVMs find the same one.
        // Only the lock on it matters, and the file itself is left in place.
        FileChannel lockFile = FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "gusher-rtmp-1935.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock = null;
        // tryLock returns null while another process holds the lock, so this retries every 100 ms
        // for up to five minutes. Inside one JVM, a second start() before close() gets an
        // OverlappingFileLockException from tryLock instead of waiting.
        for (long end = System.currentTimeMillis() + 300_000; lock == null && System.currentTimeMillis() < end; ) {
            lock = lockFile.tryLock();
            if (lock == null) {
                Thread.sleep(100);
            }
        }
        if (lock == null) {
            // No server object owns the channel yet, so it is closed here.
            lockFile.close();
            throw new IOException("port " + PORT + " stays taken by another test run");
        }
        // Holding the lock does not prove the port is free, because a listener not started under
        // this lock may still hold it. This waits up to 10 s for the port to stop accepting, then
        // releases the lock and fails.
        for (long end = System.currentTimeMillis() + 10_000; accepts(); ) {
            if (System.currentTimeMillis() > end) {
                lock.channel().close();
                throw new IOException("port " + PORT + " is taken by a server not started here");
            }
            Thread.sleep(100);
        }
        // Each start gets its own directory, so recordings and logs from earlier runs never show
        // up in recordings() or log().
        File dir = Files.createTempDirectory("rtmp").toFile();
        String d = dir.getAbsolutePath();
        // With daemon and master_process off, nginx stays one foreground process, so the Process
        // handle is the one that serves. All three applications record every published stream into
        // the same directory.
        String conf = "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off;\nmaster_process off;\n"
                + "pid " + d + "/nginx.pid;\n"
                + "error_log " + d + "/error.log debug;\n"
                + "events { worker_connections 64; }\n"
                + "rtmp {\n  server {\n    listen 127.0.0.1:" + PORT + ";\n"
                + "    application live {\n      live on;\n      record all;\n"
                + "      record_path " + d + ";\n    }\n"
                + "    application push {\n      live on;\n      record all;\n      record_path " + d + ";\n    }\n"
                + "    application app {\n      live on;\n      record all;\n      record_path " + d + ";\n    }\n  }\n}\n";
        Files.write(new File(dir, "nginx.conf").toPath(), conf.getBytes(StandardCharsets.UTF_8));
        // -p makes the directory the prefix, and -e sends errors raised before the config is read
        // to the same error.log. The process's own output is merged into stdout.log.
        Process p = new ProcessBuilder("nginx", "-p", d, "-c", d + "/nginx.conf", "-e", d + "/error.log")
                .redirectErrorStream(true).redirectOutput(new File(dir, "stdout.log")).start();
        // The object exists before the server is up so that a failed start can go through close(),
        // which kills the process and releases the lock.
        RtmpServer server = new RtmpServer(dir, p, lock);
        // Polls every 50 ms for up to 10 s and gives up early once the process has exited. The
        // error log goes into the exception message.
        for (long end = System.currentTimeMillis() + 10_000; !accepts(); ) {
            if (!p.isAlive() || System.currentTimeMillis() > end) {
                server.close();
                throw new IOException("nginx did not start: " + server.log());
            }
            Thread.sleep(50);
        }
        return server;
    }

    private static boolean accepts() {
        // A refused connection or a timeout after 200 ms both count as not accepting.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Stops nginx; recordings are closed and stay readable. */
    @Override
    public void close() throws InterruptedException {
        // The plain destroy comes first so nginx can close its recordings. destroyForcibly is used
        // only if the process is still alive after 5 s.
        process.destroy();
        if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        try {
            // The lock is released only after the process is gone, so a JVM that wakes up in
            // start() does not find this nginx still on the port.
            portLock.channel().close();
        } catch (IOException e) {
            // the lock goes with the channel anyway
        }
        // Files are deleted at JVM exit rather than now, so a test can still read recordings and
        // the log after close(). Deletion at exit runs in reverse order of registration, so the
        // directory registered first is removed after its files. A file created after this call is
        // not registered.
        dir.deleteOnExit();
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.deleteOnExit();
        }
    }

    /** The FLV files recorded so far. */
    public List<File> recordings() {
        // listFiles returns null if the directory can't be read, and that becomes an empty list.
        // Sorting with null uses File's natural order, by path, so the order is the same on every
        // call.
        File[] files = dir.listFiles((f, name) -> name.endsWith(".flv"));
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        list.sort(null);
        return list;
    }

    /** nginx's error log (debug level). */
    public String log() {
        try {
            // The whole file is reread on each call. A missing or unreadable log gives an empty
            // string, so awaitLog simply keeps polling.
            return new String(Files.readAllBytes(new File(dir, "error.log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Polls the log until it contains text or the timeout passes. */
    public boolean awaitLog(String text, long timeoutMs) throws InterruptedException {
        // One last check after the deadline lets text written during the final sleep still count.
        // A timeout of 0 means exactly one check.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (log().contains(text)) {
                return true;
            }
            Thread.sleep(50);
        }
        return log().contains(text);
    }

    /** Reads the tags of an FLV file; a tag still being written at the end is left out. */
    public static List<Tag> readFlv(File file) throws IOException {
        List<Tag> tags = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The FLV header is 3 signature bytes, a version byte, a flags byte, then a 4-byte
            // big-endian header size.
            byte[] header = new byte[9];
            in.readFully(header);
            if (header[0] != 'F' || header[1] != 'L' || header[2] != 'V') {
                throw new IOException("not an FLV file: " + file);
            }
            // Big-endian assembly: the usual bytes 00 00 00 09 give 9, so the skip below is 0.
            int headerSize = ((header[5] & 0xFF) << 24) | ((header[6] & 0xFF) << 16) | ((header[7] & 0xFF) << 8) | (header[8] & 0xFF);
            in.skipBytes(headerSize - 9);
            in.readInt(); // PreviousTagSize0
            while (true) {
                try {
                    // Only the low five bits are the tag type. The mask drops the upper flag bits,
                    // so 8, 9 and 18 come out as they are.
                    int type = in.readUnsignedByte() & 0x1F;
                    int size = (int) readUnsigned(in, 3);
                    // A timestamp is 24 low bits followed by an extension byte holding bits 31 to
                    // 24. Example: 00 01 F4 then 00 gives 500 ms, and an extension of 01 adds
                    // 16777216.
                    int ts = (int) readUnsigned(in, 3) | (in.readUnsignedByte() << 24);
                    readUnsigned(in, 3); // stream id
                    byte[] data = new byte[size];
                    in.readFully(data);
                    in.readInt(); // PreviousTagSize
                    tags.add(new Tag(type, ts, data));
                } catch (EOFException e) {
                    return tags;
                }
            }
        }
    }

    /**
     * Reads a big-endian unsigned value of the given width. On a short read it throws EOFException
     * instead of returning -1, so readFlv's catch handles a truncated tag.
     */
    private static long readUnsigned(InputStream in, int bytes) throws IOException {
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            v = (v << 8) | b;
        }
        return v;
    }
}
