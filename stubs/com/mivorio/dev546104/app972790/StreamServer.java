package com.mivorio.dev546104.app972790;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Shoutcast-style live-stream server that the live-stream tracks point at, which
 * can't be had. Plain Java, run on this machine:
 * {@code java -cp target/classes com.mivorio.dev546104.app972790.StreamServer [port] [mp3 files...]}
 * (port 8000 and the MP3 files under src/main/assets by default). One station plays the files one
 * after another, endlessly: GET of any path but /7.html is a listener, who gets the station's audio
 * from the moment of joining, sent at the files' bitrates; GET /7.html gives the status line read
 * by StreamMetadataTask: current listeners, status, peak, max, unique listeners, bitrate and the
 * song (file name) playing now.
 */
public final class StreamServer implements Closeable {

    static final int MAX_LISTENERS = 32;
    /** Seconds of audio a new listener gets at once, to fill the player's buffer. */
    private static final double HEAD_START = 2;
    /** Layer III bitrates (kbps) by header index: MPEG 1, then MPEG 2 and 2.5. */
    private static final int[][] BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

    private final ServerSocket server;
    private final File[] files;
    private final int[] bitrates;
    private final long start = System.nanoTime();
    private final List<Socket> listeners = new CopyOnWriteArrayList<>();
    private int peak;

    public StreamServer(int port, File... files) throws IOException {
        this.files = files;
        bitrates = new int[files.length];
        for (int i = 0; i < files.length; i++)
            bitrates[i] = readBitrate(files[i]);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File[] files = new File[Math.max(0, args.length - 1)];
        for (int i = 1; i < args.length; i++)
            files[i - 1] = new File(args[i]);
        if (files.length == 0)
            files = Files.walk(Paths.get("src/main/assets")).filter(p -> p.toString().endsWith(".mp3"))
                    .sorted().map(p -> p.toFile()).toArray(File[]::new);
        if (files.length == 0)
            throw new IllegalArgumentException("no MP3 files to stream");
        StreamServer station = new StreamServer(port, files);
        System.out.println("Streaming " + files.length + " file(s) on http://127.0.0.1:" + station.getPort()
                + "/ (status page /7.html)");
        Thread.sleep(Long.MAX_VALUE);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : listeners)
            socket.close();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "StreamServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            for (String header; (header = in.readLine()) != null && !header.isEmpty(); )
                ;
            OutputStream out = socket.getOutputStream();
            if (request.length < 2 || !request[0].equals("GET")) {
                out.write("HTTP/1.0 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else if (request[1].equals("/7.html")) {
                byte[] page = statusPage().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                        + page.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(page);
            } else if (listeners.size() >= MAX_LISTENERS) {
                out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                listeners.add(socket);
                synchronized (this) {
                    peak = Math.max(peak, listeners.size());
                }
                stream(out);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            listeners.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Shoutcast's 7.html: the seven figures in one line, the song title last. */
    private synchronized String statusPage() {
        Set<InetAddress> unique = new HashSet<>();
        for (Socket socket : listeners)
            unique.add(socket.getInetAddress());
        int now = (int) position(System.nanoTime())[0];
        String song = files[now].getName().replaceFirst("\\.[^.]*$", "");
        return "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners.size() + ",1,"
                + peak + "," + MAX_LISTENERS + "," + unique.size() + "," + bitrates[now] + ","
                + song.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</body></html>";
    }

    /** Sends the station's audio from now on, never more than HEAD_START seconds ahead. */
    private void stream(OutputStream out) throws IOException, InterruptedException {
        long joined = System.nanoTime();
        long[] at = position(joined);
        double sentSeconds = 0;
        byte[] buffer = new byte[4096];
        for (int i = (int) at[0]; ; i = (i + 1) % files.length, at[1] = 0) {
            try (RandomAccessFile in = new RandomAccessFile(files[i], "r")) {
                in.seek(at[1]);
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    sentSeconds += n / byteRate(i);
                    long aheadMs = (long) ((sentSeconds - HEAD_START) * 1000) - (System.nanoTime() - joined) / 1000000;
                    if (aheadMs > 0)
                        Thread.sleep(aheadMs);
                }
            }
        }
    }

    /** The file playing at time t (System.nanoTime) and how many of its bytes have played. */
    private long[] position(long t) {
        double total = 0;
        for (int i = 0; i < files.length; i++)
            total += files[i].length() / byteRate(i);
        double seconds = (t - start) / 1e9 % total;
        int i = 0;
        for (; i < files.length - 1 && seconds >= files[i].length() / byteRate(i); i++)
            seconds -= files[i].length() / byteRate(i);
        return new long[]{i, (long) (seconds * byteRate(i))};
    }

    private double byteRate(int file) {
        return bitrates[file] * 1000 / 8.0;
    }

    /** The bitrate in the first MPEG layer III frame header after any ID3v2 tag. */
    static int readBitrate(File file) throws IOException {
        byte[] head = new byte[65536];
        int length;
        try (InputStream in = new FileInputStream(file)) {
            length = Math.max(0, in.read(head));
        }
        int i = 0;
        if (length > 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3')
            i = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
        for (; i + 2 < length; i++) {
            int version = head[i + 1] >> 3 & 3;
            int index = head[i + 2] >> 4 & 15;
            if ((head[i] & 0xff) == 0xff && (head[i + 1] & 0xe6) == 0xe2 && version != 1 && index > 0 && index < 15)
                return BITRATES[version == 3 ? 0 : 1][index];
        }
        throw new IOException(file + " is no MP3 file");
    }
}
