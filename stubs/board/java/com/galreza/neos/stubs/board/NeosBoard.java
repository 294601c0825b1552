// Stand-in for the NEOS camera board: runs its SSH shell, MJPEG video and CoT announcements on 127.0.0.1 over its own data dir.
package com.galreza.neos.stubs.board;

import org.apache.sshd.server.SshServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The board as the app meets it: SSH (user root, the app's password) answering the board's
 * commands on the stored values and file copies under dataDir, an MJPEG stream, and a "-neos" CoT
 * event sent to TCP 127.0.0.1:cotPort every cotIntervalMs. Ports 0 pick free ones.
 */
public class NeosBoard {

    private static final DateTimeFormatter COT_TIME =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final List<String> commands = new ArrayList<>();
    private BoardShell shell;
    private MjpegServer video;
    private SshServer ssh;
    private ScheduledExecutorService cot;

    public void start(File dataDir, int sshPort, int videoPort, int cotPort, long cotIntervalMs) throws IOException {
        System.setProperty("java.awt.headless", "true");
        video = new MjpegServer(videoPort, () -> shell == null ? Instant.now() : shell.now());
        shell = new BoardShell(dataDir, video.port(), commands);
        ssh = BoardSsh.start(shell, new File(dataDir, "hostkey.ser"), sshPort);
        cot = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "board-cot");
            t.setDaemon(true);
            return t;
        });
        cot.scheduleWithFixedDelay(() -> sendCot(cotPort), 0, cotIntervalMs, TimeUnit.MILLISECONDS);
    }

    public void stop() throws IOException {
        if (cot != null) {
            cot.shutdownNow();
        }
        if (ssh != null) {
            ssh.stop(true);
        }
        if (video != null) {
            video.close();
        }
    }

    public int sshPort() {
        return ssh.getPort();
    }

    public int videoPort() {
        return video.port();
    }

    /** Every command line received over SSH, in arrival order. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** The stored values of a getConfigs option, e.g. "network" or "ipAddresses". */
    public List<String> values(String option) {
        return shell.values(option);
    }

    /** The stand-in's copy of a board file, e.g. "/etc/motion/camera1.conf". */
    public File file(String boardPath) {
        return shell.file(boardPath);
    }

    /** Board clock minus this machine's clock, as set by updateConfigs.sh setDateTime. */
    public long clockOffsetMs() {
        return shell.clockOffsetMs();
    }

    /** One connection, one line; a refused connection is simply tried again next round. */
    private void sendCot(int cotPort) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), cotPort), 2000);
            OutputStream out = socket.getOutputStream();
            out.write((cotEvent() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // the app is not listening right now
        }
    }

    private String cotEvent() {
        List<String> configs = shell.values("overwatchConfigs");
        List<String> sa = shell.values("camSA");
        String uid = "board-" + videoPort() + "-neos";
        String now = COT_TIME.format(shell.now());
        String stale = COT_TIME.format(shell.now().plusSeconds(300));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<event version=\"2.0\" uid=\"" + uid + "\" type=\"a-f-G-E-S\" time=\"" + now
                + "\" start=\"" + now + "\" stale=\"" + stale + "\" how=\"m-g\">"
                + "<point lat=\"" + xml(item(sa, 0)) + "\" lon=\"" + xml(item(sa, 1))
                + "\" hae=\"0\" ce=\"10\" le=\"10\"/>"
                + "<detail><contact callsign=\"" + xml(item(configs, 0)) + "\"/>"
                + "<sensor azimuth=\"0\" fov=\"60\" range=\"100\"/>"
                + "<__video uid=\"" + uid + "-video\"><ConnectionEntry protocol=\"http\" alias=\""
                + xml(item(configs, 1)) + "\" address=\"127.0.0.1\" port=\"" + videoPort()
                + "\" uid=\"" + uid + "-video\" path=\"\"/></__video></detail></event>";
    }

    private static String item(List<String> list, int index) {
        return index < list.size() ? list.get(index) : "";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
