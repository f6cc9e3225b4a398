/*
 * Serves a local HTTP host from a pool of daemon threads. Its handlers share the listener
 * counters: each /stream connection raises them for as long as it stays open, and /7.html reports
 * them. stop() must be called to free the port.
 */
package com.mivorio.dev661033.app964542;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the stations' stream host, a SHOUTcast server out on the internet, which can't be
 * had here. It listens on 127.0.0.1, on the port of the system property "streamhost.port"
 * (default 8765), and serves:
 * <ul>
 * <li>{@code /stream}: the live stream, an endless WAV tone sent in real time;</li>
 * <li>{@code /7.html}: the status page StreamInfoTask reads, with the listener counts of /stream;</li>
 * <li>{@code /audio/tone.wav}: a remote audio file, one second of the same tone;</li>
 * <li>{@code /audio/long.wav}: a long remote audio file, sent slowly enough to be cancelled.</li>
 * </ul>
 */
public final class StreamHost {
    public static final String PORT_PROPERTY = "streamhost.port";
    public static final int DEFAULT_PORT = 8765;
    public static final String STREAM_PATH = "/stream";
    public static final String STATUS_PATH = "/7.html";
    public static final String FILE_PATH = "/audio/tone.wav";
    public static final String LONG_FILE_PATH = "/audio/long.wav";
    public static final String SONG_TITLE = "Stand-in Host - Test Tone";
    public static final int MAX_LISTENERS = 32;

    private static final int SAMPLE_RATE = 8000; // 8-bit mono: 64 kbps

    private final HttpServer server;
    private final ExecutorService executor;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();

    /** Starts the host on the port of the "streamhost.port" property. */
    public static StreamHost start() throws IOException {
        return start(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
    }

    /** Starts the host on the given port; 0 picks a free one. */
    public static StreamHost start(int port) throws IOException {
        return new StreamHost(port);
    }

    private StreamHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "StreamHost");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext(STATUS_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // SHOUTcast's 7.html: current listeners, status, peak, max, unique listeners,
                // bitrate and song title, comma separated in the body.
                int current = listeners.get();
                // Unlike a SHOUTcast server, this page always reports status 1 and gives the
                // current listener count as the unique count too. The bitrate of 64 is worked from
                // 8000 one-byte samples a second: 8000 * 8 / 1000.
                String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + current + ",1," + peakListeners.get() + "," + MAX_LISTENERS + "," + current + ","
                        + (SAMPLE_RATE * 8 / 1000) + "," + SONG_TITLE + "</body></html>";
                send(exchange, "text/html", page.getBytes("UTF-8"));
            }
        });
        server.createContext(FILE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "audio/wav", wav(SAMPLE_RATE));
            }
        });
        server.createContext(LONG_FILE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // 1024 seconds of the tone (about 8 MB), 32 seconds every 50 ms: the downloader
                // checks for a cancel every 2 MiB, which arrive after about 0.4 s
                int seconds = 1024;
                byte[] tone = wav(SAMPLE_RATE);
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, 44 + seconds * SAMPLE_RATE);
                OutputStream out = exchange.getResponseBody();
                try {
                    writeHeader(out, seconds * SAMPLE_RATE);
                    for (int i = 1; i <= seconds; i++) {
                        out.write(tone, 44, SAMPLE_RATE);
                        if (i % 32 == 0) {
                            Thread.sleep(50);
                        }
                    }
                }
                catch (InterruptedException e) {
                    // the host is stopping
                }
                finally {
                    exchange.close();
                }
            }
        });
        server.createContext(STREAM_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int current = listeners.incrementAndGet();
                peakListeners.accumulateAndGet(current, Math::max);
                try {
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    // A SHOUTcast server sends MP3 or AAC with icy- headers; this one sends a WAV
                    // tone with no icy- headers, so only the status page carries the song title.
                    exchange.sendResponseHeaders(200, 0);
                    OutputStream out = exchange.getResponseBody();
                    // the header claims the longest data a WAV can hold; then the one-second tone,
                    // a tenth of it every tenth of a second, until the player goes away
                    byte[] tone = wav(SAMPLE_RATE);
                    int chunk = SAMPLE_RATE / 10;
                    writeHeader(out, Integer.MAX_VALUE - 36);
                    for (int i = 0; ; i = (i + 1) % 10) {
                        out.write(tone, 44 + i * chunk, chunk);
                        out.flush();
                        Thread.sleep(100);
                    }
                }
                catch (IOException | InterruptedException e) {
                    // the player closed the connection, or the host is stopping
                }
                finally {
                    listeners.decrementAndGet();
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address of one of the paths above on this host. */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A WAV file of 8-bit mono samples of a 440 Hz tone. */
    static byte[] wav(int samples) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(44 + samples);
        try {
            writeHeader(out, samples);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        return out.toByteArray();
    }

    private static void writeHeader(OutputStream out, int dataLength) throws IOException {
        out.write("RIFF".getBytes("US-ASCII"));
        writeInt(out, 36 + dataLength);
        out.write("WAVEfmt ".getBytes("US-ASCII"));
        writeInt(out, 16);
        writeShort(out, 1); // PCM
        writeShort(out, 1); // mono
        writeInt(out, SAMPLE_RATE);
        writeInt(out, SAMPLE_RATE); // bytes per second
        writeShort(out, 1); // bytes per frame
        writeShort(out, 8); // bits per sample
        out.write("data".getBytes("US-ASCII"));
        writeInt(out, dataLength);
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        writeShort(out, value & 0xffff);
        writeShort(out, value >>> 16);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
    }
}
