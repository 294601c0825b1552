// Stand-in for the NEOS camera board: its MJPEG video server on 127.0.0.1, drawing its own frames (frame counter, board time, a moving block).
package com.galreza.neos.stubs.board;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/** Answers every GET with a multipart/x-mixed-replace stream of 320x240 JPEG frames, a thread per client. */
final class MjpegServer {

    private static final String BOUNDARY = "boardframe";
    private static final long FRAME_MS = 200;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    private final ServerSocket server;
    private final Supplier<Instant> clock;
    private final Instant started = Instant.now();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean text = true;

    MjpegServer(int port, Supplier<Instant> clock) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.clock = clock;
        thread(this::accept, "board-video");
    }

    int port() {
        return server.getLocalPort();
    }

    void close() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
    }

    private static void thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                thread(() -> serve(s), "board-video-client");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String header = request; header != null && !header.isEmpty(); header = in.readLine()) {
                // the request headers are read and ignored
            }
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            if (request == null || !request.startsWith("GET ")) {
                out.write("HTTP/1.0 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY
                    + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            while (true) {
                long n = (Instant.now().toEpochMilli() - started.toEpochMilli()) / FRAME_MS;
                byte[] jpeg = frame(n);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread.sleep(FRAME_MS);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the board stopped
        } finally {
            clients.remove(socket);
        }
    }

    /** Frame n: the counter in binary blocks along the bottom, a block moving across, and as text when fonts work. */
    private byte[] frame(long n) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(20, 60, 110));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.ORANGE);
        g.fillRect((int) (n * 8 % 280), 100, 40, 40);
        for (int bit = 0; bit < 16; bit++) {
            g.setColor(((n >> bit) & 1) != 0 ? Color.WHITE : Color.DARK_GRAY);
            g.fillRect(8 + (15 - bit) * 19, 210, 15, 20);
        }
        if (text) {
            try {
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 18));
                g.drawString("frame " + n, 10, 30);
                g.drawString(TIME.format(clock.get()), 10, 55);
            } catch (Throwable t) {
                text = false; // a host without fonts: the blocks still count
            }
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
