// Stand-in for the NEOS camera board: its shell, answering the app's commands from its stored values (board.json) and its copies of the board's /etc files.
package com.galreza.neos.stubs.board;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Runs one command line the way the board's shell does, for the commands the app sends. Nothing
 * is ever run on this machine: reboot and init.d are only logged, grep and sed work on the
 * copies under dataDir/etc.
 */
class BoardShell {

    private static final String SCRIPTS = "/etc/checkpoint/checkpoint/";
    private static final DateTimeFormatter SET_TIME = DateTimeFormatter.ofPattern("uuuuMMddHH:mm:ss");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** What board.json holds: values by getConfigs option, radios by IP (lat, lon, source), the clock offset. */
    private static class State {
        Map<String, List<String>> values = new LinkedHashMap<>();
        Map<String, List<String>> radios = new LinkedHashMap<>();
        long clockOffsetMs;
    }

    private final File dataDir;
    private final File stateFile;
    private final int videoPort;
    private final List<String> log;
    private State state;

    BoardShell(File dataDir, int videoPort, List<String> log) throws IOException {
        this.dataDir = dataDir;
        this.stateFile = new File(dataDir, "board.json");
        this.videoPort = videoPort;
        this.log = log;
        if (stateFile.isFile()) {
            state = GSON.fromJson(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8), State.class);
            for (Map.Entry<String, String> f : defaultFiles().entrySet()) {
                if (!file(f.getKey()).isFile()) {
                    write(file(f.getKey()), f.getValue());
                }
            }
        } else {
            state = new State();
            state.radios.put("127.0.0.1", words("34.0522 -118.2437 gps"));
            reset();
        }
    }

    /** The factory values; the overwatchConfigs video port is the port this board streams on. */
    private Map<String, List<String>> defaultValues() {
        Map<String, List<String>> d = new LinkedHashMap<>();
        d.put("overwatchConfigs", words("Board1 CAM1 false true " + videoPort));
        d.put("camConfigs", words("5 70 off 50 32 redbox 480 360"));
        d.put("saNetwork", words("5 5 30 224.3.4.5 23434 1777 224.3.4.6 23435 8089"));
        d.put("camSA", words("34.0522 -118.2437 null null null null null user none 10"));
        d.put("network", words("127.0.0.1 255.0.0.0 true true false 127.0.0.1 127.0.0.0 127.255.255.255"
                + " 127.0.0.50 127.0.0.75 false"));
        d.put("ipAddresses", words("127.0.0.1"));
        return d;
    }

    private static Map<String, String> defaultFiles() {
        Map<String, String> f = new LinkedHashMap<>();
        for (int cam = 1; cam <= 3; cam++) {
            f.put("/etc/motion/camera" + cam + ".conf",
                    "framerate 5\nstream_quality 70\nrotate 0\ntext_left CAM" + cam + "\n");
        }
        f.put("/etc/network/interfaces", "auto lo\niface lo inet loopback\n\nauto eth0\niface eth0 inet static\n"
                + "address 127.0.0.1\nnetmask 255.0.0.0\nnetwork 127.0.0.0\n#gateway 127.0.0.1\n");
        f.put("/etc/dhcp/dhcpd.conf", "authoritative;\nsubnet 127.0.0.0 netmask 255.0.0.0 {\n"
                + "  range 127.0.0.50 127.0.0.75;\n  option routers 127.0.0.1;\n"
                + "  option broadcast-address 127.255.255.255;\n}\n");
        return f;
    }

    private void reset() throws IOException {
        state.values = defaultValues();
        save();
        for (Map.Entry<String, String> f : defaultFiles().entrySet()) {
            write(file(f.getKey()), f.getValue());
        }
    }

    private void save() throws IOException {
        write(stateFile, GSON.toJson(state));
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The copy of a board path under dataDir, or null for a path outside /etc. */
    File file(String boardPath) {
        if (!boardPath.startsWith("/etc/") || boardPath.contains("..")) {
            return null;
        }
        return new File(dataDir, boardPath.substring(1));
    }

    synchronized List<String> values(String option) {
        List<String> v = state.values.get(option);
        return v == null ? new ArrayList<>() : new ArrayList<>(v);
    }

    synchronized long clockOffsetMs() {
        return state.clockOffsetMs;
    }

    synchronized Instant now() {
        return Instant.now().plusMillis(state.clockOffsetMs);
    }

    /** Runs one command line, appends its stdout to out and returns its exit status. */
    synchronized int run(String command, StringBuilder out) {
        synchronized (log) {
            log.add(command);
        }
        System.out.println("NeosBoard ssh: " + command);
        try {
            // Unlike sh, the line is only split into words: there is no $ expansion, globbing or
            // redirection, and ;, | or && arrive as ordinary arguments instead of joining
            // commands.
            List<String> w = words(command);
            if (!w.isEmpty() && w.get(0).equals("sudo")) {
                w = w.subList(1, w.size());
            }
            if (w.isEmpty()) {
                return 0;
            }
            List<String> args = w.subList(1, w.size());
            switch (w.get(0)) {
                case "echo":
                    out.append(String.join(" ", args)).append('\n');
                    return 0;
                case SCRIPTS + "getConfigs.sh":
                    return getConfigs(args, out);
                case SCRIPTS + "updateConfigs.sh":
                    return updateConfigs(args, out);
                case "/etc/checkpoint/update.sh":
                    reset();
                    out.append("factory defaults restored\n");
                    return 0;
                case "reboot":
                case "/etc/init.d/networking":
                case "/etc/init.d/dhcp-server":
                    return 0; // logged above, never run
                case "grep":
                    return grep(args, out);
                case "sed":
                    return sed(args);
                // An unknown command exits 1 here, whereas sh reports a command it cannot find
                // with status 127.
                default:
                    return 1;
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("NeosBoard ssh: failed: " + e);
            return 2;
        }
    }

    private int getConfigs(List<String> a, StringBuilder out) {
        if (a.isEmpty()) {
            return 1;
        }
        if (a.get(0).equals("checkRadio")) {
            List<String> r = a.size() > 1 ? state.radios.get(a.get(1)) : null;
            out.append(r == null ? "connection_failure" : "{\"latitude\":\"" + r.get(0) + "\",\"longitude\":\""
                    + r.get(1) + "\",\"source\":\"" + r.get(2) + "\"}").append('\n');
            return 0;
        }
        List<String> v = state.values.get(a.get(0));
        if (v == null) {
            return 1;
        }
        if (a.get(0).equals("ipAddresses")) {
            v.forEach(ip -> out.append(ip).append('\n'));
        } else {
            out.append(String.join(" ", v)).append('\n');
        }
        return 0;
    }

    private int updateConfigs(List<String> a, StringBuilder out) throws IOException {
        if (a.isEmpty()) {
            return 1;
        }
        String option = a.get(0);
        List<String> v = new ArrayList<>(a.subList(1, a.size()));
        if (option.equals("setDateTime")) {
            Instant set = LocalDateTime.parse(v.get(0) + v.get(1), SET_TIME).toInstant(ZoneOffset.UTC);
            state.clockOffsetMs = set.toEpochMilli() - Instant.now().toEpochMilli();
        } else if (state.values.containsKey(option)) {
            String mode = option.equals("saNetwork") ? "both" : option.equals("ipAddresses") ? "addAll" : null;
            if (!v.isEmpty() && v.get(0).equals(mode)) {
                v.remove(0);
            }
            state.values.put(option, v);
        } else {
            return 1;
        }
        save();
        out.append("done\n");
        return 0;
    }

    /** grep PATTERN FILE: the matching lines, status 0 when any matched, 1 when none. */
    private int grep(List<String> a, StringBuilder out) throws IOException {
        // Only exactly PATTERN FILE is accepted; an option such as -q gives status 2 here, whereas
        // grep accepts options.
        File f = a.size() == 2 ? file(a.get(1)) : null;
        if (f == null || !f.isFile()) {
            return 2;
        }
        Pattern p = Pattern.compile(bre(a.get(0)));
        int found = 0;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (p.matcher(line).find()) {
                out.append(line).append('\n');
                found++;
            }
        }
        return found > 0 ? 0 : 1;
    }

    /** sed -i '/RE/c\TEXT' FILE: each line that RE matches becomes TEXT; a backslash keeps the next character. */
    private int sed(List<String> a) throws IOException {
        // Only the -i '/RE/c\TEXT' form is carried out; any other script, such as an s command,
        // exits 1 here, where sed would run it.
        String script = a.size() == 3 && a.get(0).equals("-i") ? a.get(1) : "";
        int end = script.indexOf('/', 1);
        if (!script.startsWith("/") || end < 0 || !script.startsWith("c\\", end + 1)) {
            return 1;
        }
        File f = file(a.get(2));
        if (f == null || !f.isFile()) {
            return 2;
        }
        Pattern address = Pattern.compile(bre(script.substring(1, end)));
        StringBuilder text = new StringBuilder();
        for (int i = end + 3; i < script.length(); i++) {
            char ch = script.charAt(i);
            text.append(ch == '\\' && i + 1 < script.length() ? script.charAt(++i) : ch);
        }
        StringBuilder lines = new StringBuilder();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            lines.append(address.matcher(line).find() ? text : line).append('\n');
        }
        write(f, lines.toString());
        return 0;
    }

    /** A POSIX basic regular expression (GNU flavour) as a java.util.regex pattern. */
    static String bre(String re) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < re.length(); i++) {
            char ch = re.charAt(i);
            if (ch == '\\' && i + 1 < re.length()) {
                char n = re.charAt(++i);
                if ("(){}|+?".indexOf(n) >= 0) {
                    b.append(n);
                } else if (Character.isDigit(n) || "wWsSnt".indexOf(n) >= 0) {
                    b.append('\\').append(n);
                } else if ("<>b".indexOf(n) >= 0) {
                    // \< and \> both become \b, which also matches at the opposite edge of a word,
                    // whereas GNU grep and sed tie \< to a word's start and \> to its end.
                    b.append("\\b");
                } else {
                    b.append(Character.isLetter(n) ? "" : "\\").append(n);
                }
            } else if (ch == '[') {
                b.append('[');
                int j = i + 1;
                if (re.startsWith("^", j)) {
                    b.append('^');
                    j++;
                }
                if (re.startsWith("]", j)) {
                    b.append("\\]");
                    j++;
                }
                for (; j < re.length() && re.charAt(j) != ']'; j++) {
                    b.append("\\[&".indexOf(re.charAt(j)) >= 0 ? "\\" : "").append(re.charAt(j));
                }
                if (j >= re.length()) {
                    throw new IllegalArgumentException("unmatched [ in " + re);
                }
                b.append(']');
                i = j;
            } else if ("(){}|+?".indexOf(ch) >= 0 || (ch == '*' && b.length() == 0)) {
                b.append('\\').append(ch);
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    /** Splits a command line into words as sh does: single quotes, double quotes, backslashes. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder w = null;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (Character.isWhitespace(ch)) {
                if (w != null) {
                    words.add(w.toString());
                    w = null;
                }
                continue;
            }
            if (w == null) {
                w = new StringBuilder();
            }
            if (ch == '\'') {
                int end = line.indexOf('\'', i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unterminated quote: " + line);
                }
                w.append(line, i + 1, end);
                i = end;
            } else if (ch == '"') {
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < line.length() && "$`\"\\\n".indexOf(line.charAt(i + 1)) >= 0) {
                        i++;
                    }
                    w.append(line.charAt(i));
                }
                if (i >= line.length()) {
                    throw new IllegalArgumentException("unterminated quote: " + line);
                }
            } else if (ch == '\\' && i + 1 < line.length()) {
                w.append(line.charAt(++i));
            } else {
                w.append(ch);
            }
        }
        if (w != null) {
            words.add(w.toString());
        }
        return words;
    }
}
