// Stand-in for the Intellus climate-chamber controller, used by the start command and the tests.
// It is not part of the app. It answers the HTTP form (protocol.md 4.2) and the XML form of the USB and Bluetooth
// transports (4.3, 9.4) from one in-memory state, which is loaded from stubs/controller/standin/state.txt.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInController {
    public static final Path DEFAULT_STATE_FILE = Paths.get("stubs/controller/standin/state.txt");
    /** Real seconds an export to the USB stick takes per day of data (dataset 44). */
    static final int TRANSFER_SECONDS_PER_DAY = 20;
    /** UrlText of the read datasets (protocol.md 9.2): Cmd=read or Cmd=menu on these answers tags from the state. */
    private static final Set<String> READ_PATHS = new HashSet<>(Arrays.asList((
            "lights lightsonoff lightsdim lightslife control alarmstatus config inputnames time mode miscstatus outputs"
            + " outputsrm logicsource logicsource2 logicsource3 logicsource4 logicsource5 alarmconfig alarmconfig2"
            + " alarmconfig3 manual inputlimits diurnal defrost dli calibration calibration2 security realtime transfer"
            + " diagnostic_part0 diagnostic_part1 diagnostic_part2 diagnostic_part3 diagnostic_part4 diagnostic_part5"
            + " diagnostic_part6 programtype network rhsource channels manualCLCMethods setpointstatus setpointstatus2"
            + " setpointstatus3").split(" ")));
    private static final Pattern XML_ELEMENT = Pattern.compile("<([A-Za-z_][\\w.\\-]*)>(.*?)</\\1>", Pattern.DOTALL);
    private static final Pattern DATALOG_TAG =
            Pattern.compile("(PV|SP)_\\d+|EO_\\d+_(Dim|On_Off)|ALM_Temp_(Safety|Limit2)_Alarm_(High|Low)");

    private final int requestedPort;
    private final Map<String, String> state = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> programs = new LinkedHashMap<>();
    private final List<String[]> sequence = new ArrayList<>();
    private final Map<String, Map<String, String>> savedStates = new LinkedHashMap<>();
    private long clockOffsetSeconds;   // controller clock = local time + offset
    private long transferEndMillis;    // 0 = no export running
    private HttpServer server;

    public StandInController(int port) throws IOException {
        this(port, DEFAULT_STATE_FILE);
    }

    public StandInController(int port, Path stateFile) throws IOException {
        this.requestedPort = port;
        loadStateFile(stateFile);
        state.put("Last_Power_Up", Long.toString(System.currentTimeMillis() / 1000));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java standin.StandInController <port> [stateFile]");
            System.exit(2);
        }
        StandInController c = args.length > 1 ? new StandInController(Integer.parseInt(args[0]), Paths.get(args[1]))
                : new StandInController(Integer.parseInt(args[0]));
        c.start();
        System.out.println("StandInController listening on port " + c.getPort());
    }

    // ---- lifecycle ------------------------------------------------------------------------------------------------

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(requestedPort), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            String reply = answer(path.startsWith("/") ? path.substring(1) : path, exchange.getRequestURI().getRawQuery());
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    // ---- test access ----------------------------------------------------------------------------------------------

    public synchronized String get(String tag) {
        tick();
        return state.get(tag);
    }

    /** Stores a value like a write would; SYS_Current_Time sets the clock. */
    public synchronized void set(String tag, String value) {
        store(tag, value);
    }

    public synchronized List<Map<String, String>> getProgram(String name) {
        List<Map<String, String>> steps = programs.get(name);
        if (steps == null) return null;
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> s : steps) copy.add(new LinkedHashMap<>(s));
        return copy;
    }

    public synchronized List<String> getProgramNames() {
        return new ArrayList<>(programs.keySet());
    }

    public synchronized List<String[]> getSequence() {
        List<String[]> copy = new ArrayList<>();
        for (String[] s : sequence) copy.add(s.clone());
        return copy;
    }

    // ---- the two request forms ------------------------------------------------------------------------------------

    /** HTTP form: UrlText (no leading '/') and the raw query "Cmd=read&Tag=PV_1&..." (only %20 is decoded). */
    public String answer(String urlText, String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        List<String> tags = new ArrayList<>();
        if (rawQuery != null) {
            for (String piece : rawQuery.split("&")) {
                if (piece.isEmpty()) continue;
                int eq = piece.indexOf('=');
                String key = eq < 0 ? piece : piece.substring(0, eq);
                String value = eq < 0 ? "" : piece.substring(eq + 1).replace("%20", " ");
                if (key.equals("Tag")) tags.add(value); else params.put(key, value);
            }
        }
        return answer(urlText, params, tags);
    }

    /** XML form of the USB and Bluetooth transports: {@code <Req><Uri>..</Uri><Cmd>..</Cmd>[<Tags>a,b</Tags>]...}. */
    public String answerXml(String requestXml) {
        String xml = requestXml.replaceAll("\0+$", "");
        int req = xml.indexOf("<Req>");
        Map<String, String> params = new LinkedHashMap<>();
        List<String> tags = new ArrayList<>();
        String uri = "null";
        Matcher m = XML_ELEMENT.matcher(req < 0 ? xml : xml.substring(req + 5));
        while (m.find()) {
            if (m.group(1).equals("Uri")) uri = m.group(2);
            else if (m.group(1).equals("Tags")) for (String t : m.group(2).split(",")) { if (!t.isBlank()) tags.add(t.trim()); }
            else params.put(m.group(1), m.group(2));
        }
        return answer(uri, params, tags);
    }

    /**
     * The XML form over the byte stream of a USB accessory or Bluetooth SPP link (protocol.md 9.4): a request runs up
     * to its "</Req>" (bytes before its "<Req>", such as the NUL after a request of 64-byte packets, are skipped), each
     * reply goes out in one write. Returns when the stream ends.
     */
    public void serve(InputStream requests, OutputStream replies) throws IOException {
        byte[] buffer = new byte[4096];
        StringBuilder pending = new StringBuilder();
        for (int n; (n = requests.read(buffer)) >= 0; ) {
            pending.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
            for (int end; (end = pending.indexOf("</Req>")) >= 0; pending.delete(0, end + 6)) {
                String request = pending.substring(Math.max(0, pending.lastIndexOf("<Req>", end)), end + 6);
                replies.write(answerXml(new String(request.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8));
                replies.flush();
            }
        }
    }

    // ---- the core -------------------------------------------------------------------------------------------------

    private synchronized String answer(String path, Map<String, String> p, List<String> tags) {
        String cmd = p.getOrDefault("Cmd", "");
        String name = path.endsWith(".xml") ? path.substring(0, path.length() - 4) : path;
        tick();
        try {
            if ((cmd.equals("read") || cmd.equals("menu")) && READ_PATHS.contains(name)) {
                StringBuilder b = new StringBuilder();
                for (String t : tags) if (state.containsKey(t)) el(b, t, state.get(t));
                return reply(cmd.equals("menu") ? name : "Req", b);
            }
            switch (name + " " + cmd) {
                case "write write": return write(p);
                case "programs list": {
                    StringBuilder b = new StringBuilder();
                    int n = 1;
                    for (String prog : programs.keySet()) el(b, "File_" + n++ + "_Name", prog);
                    return reply("Req", b);
                }
                case "readprogram readprogram": return readProgram(p.getOrDefault("Name", ""), p.getOrDefault("Step", "1"));
                case "alterprogram deleteprogram":
                    programs.remove(p.getOrDefault("Name", ""));
                    return ok();
                case "alterprogram addstep": {
                    String file = p.get("File");
                    if (file == null || file.isEmpty()) return error("Missing File");
                    Map<String, String> step = new LinkedHashMap<>(p);
                    step.remove("Cmd");
                    step.remove("File");
                    programs.computeIfAbsent(file, k -> new ArrayList<>()).add(step);
                    return ok();
                }
                case "run runmanual": return run("Running Manual");
                case "run rundiurnal": return run("Running Diurnal");
                case "run rundli": return run("Running DLI");
                case "run runprogram": {
                    String prog = p.getOrDefault("Name", "");
                    return programs.containsKey(prog) ? run(prog + ", Step 1") : error("No such program");
                }
                case "runsequnce runsequence":
                case "runsequence runsequence": {
                    int s = parseInt(p.get("Step"), 0);
                    if (s < 1 || s > sequence.size()) return error("No such sequence step");
                    return run("Sequence Step " + s + " Iteration " + parseInt(p.get("Iteration"), 1));
                }
                case "readsequence readsequence": {
                    StringBuilder b = new StringBuilder();
                    for (int k = 0; k < sequence.size(); k++) {
                        b.append("<Step_").append(k + 1).append('>');
                        el(b, "Name", sequence.get(k)[0]);
                        el(b, "Iterations", sequence.get(k)[1]);
                        b.append("</Step_").append(k + 1).append('>');
                    }
                    return reply("Req", b);
                }
                case "altersequence deletesequence":
                    sequence.clear();
                    return ok();
                case "altersequence addstep": {
                    String prog = p.get("Name");
                    if (prog == null || prog.isEmpty()) return error("Missing Name");
                    String it = p.getOrDefault("Iterations", p.getOrDefault("Iteration", "1"));
                    int at = parseInt(p.get("Step"), sequence.size() + 1);   // Step = 1-based position, else append
                    if (at >= 1 && at <= sequence.size()) sequence.set(at - 1, new String[]{prog, it});
                    else sequence.add(new String[]{prog, it});
                    return ok();
                }
                case "savestate save":
                case "restorestate restore":
                case "downloadfirmware download": return usbAction(cmd);
                case "datalog datalogsingle": return datalog(p, 1);
                case "datalog datalog5minute": return datalog(p, 5);
                default: return error("no datasetcommands row");
            }
        } catch (RuntimeException e) {
            return error(e.toString());
        }
    }

    private String write(Map<String, String> p) {
        String problem = null;
        for (Map.Entry<String, String> e : p.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            if (k.equals("Cmd") || k.equals("Silence_Buzzer") || k.equals("Export_Data") || k.equals("Cancel_Data_Transfer")) continue;
            if (k.equals("SYS_Current_Time") && parseInt(v, -1) < 0) problem = "Bad SYS_Current_Time";
            else store(k, v);
        }
        // actions after the plain values, so Data_Transfer_Days of the same write counts
        if ("Yes".equals(p.get("Silence_Buzzer")))
            state.replaceAll((k, v) -> v.equals("Alarm On") ? "Silenced" : v);
        if ("Yes".equals(p.get("Cancel_Data_Transfer"))) transferEndMillis = 0;
        if ("Yes".equals(p.get("Export_Data"))) {
            if (!"Yes".equals(state.get("USB_Present"))) problem = "No USB";
            else transferEndMillis = System.currentTimeMillis()
                    + Math.max(1, parseInt(state.get("Data_Transfer_Days"), 1)) * TRANSFER_SECONDS_PER_DAY * 1000L;
        }
        // the program type (70) is how program steps are timed, which config (11) and mode (14) report
        if (p.containsKey("Program_Type")) state.put("CM_Step_Type", p.get("Program_Type"));
        followManualSetPoints();
        tick();
        return problem == null ? ok() : error(problem);
    }

    private String readProgram(String prog, String stepText) {
        List<Map<String, String>> steps = programs.get(prog);
        StringBuilder b = new StringBuilder();
        el(b, "File_Name", prog);
        if (steps == null) {
            el(b, "Start_Step_Error", "No such program");
            return reply("Req", b);
        }
        int s = parseInt(stepText, 1);
        String stepTag = "Step_" + s;
        if (s < 1 || s > steps.size()) {
            el(b, stepTag, "Step doesn't exist");
        } else {
            b.append('<').append(stepTag).append('>');
            for (Map.Entry<String, String> e : steps.get(s - 1).entrySet()) el(b, e.getKey(), e.getValue());
            b.append("</").append(stepTag).append('>');
        }
        return reply("Req", b);
    }

    private String run(String info) {
        state.put("UI_Current_Info", info);
        followManualSetPoints();
        return ok();
    }

    /** Save, restore, firmware download: raw text the app searches (protocol.md 9.3), the stick is USB_Present. */
    private String usbAction(String cmd) {
        if (!"Yes".equals(state.get("USB_Present"))) return text(cmd, "No USB");
        if (cmd.equals("save")) {
            String file = String.format("STATE%02d.CFG", savedStates.size() + 1);
            savedStates.put(file, new LinkedHashMap<>(state));
            return text(cmd, "State Saved:" + file);
        }
        if (cmd.equals("restore")) {
            if (savedStates.isEmpty()) return text(cmd, "No saved state");
            String file = new ArrayList<>(savedStates.keySet()).get(savedStates.size() - 1);
            state.clear();
            state.putAll(savedStates.get(file));
            tick();
            return text(cmd, "State Restored:" + file);
        }
        String firmware = state.get("USB_Firmware_Revision");   // the firmware file on the stick
        if (firmware == null) return text(cmd, "Incorrect file");
        state.put("SYS_Firmware_Revision", firmware);
        return text(cmd, "Download started");
    }

    /**
     * Dataset 42 (protocol.md 8, a design guess there): one record "Name:Value|..." of the current PV/SP/EO and
     * safety alarm values, stamped with the slot given as Day (yyyyMMdd) + Minute (HH:mm) or else the controller
     * clock; the stand-in keeps no history, so every slot carries the current values.
     */
    private String datalog(Map<String, String> p, int minutes) {
        String day = p.get("Day"), minute = p.get("Minute");
        LocalDateTime t = clock();
        if (day != null && day.matches("\\d{8}") && minute != null && minute.matches("\\d\\d\\D\\d\\d"))
            t = LocalDateTime.of(parseInt(day.substring(0, 4), 2000), parseInt(day.substring(4, 6), 1),
                    parseInt(day.substring(6, 8), 1), parseInt(minute.substring(0, 2), 0), parseInt(minute.substring(3, 5), 0));
        t = t.withMinute(t.getMinute() / minutes * minutes);
        StringBuilder data = new StringBuilder(String.format(
                "Real_Time_Year:%d|Real_Time_Month:%d|Real_Time_Day:%d|Real_Time_Hour:%d|Real_Time_Minute:%d",
                t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute()));
        for (Map.Entry<String, String> e : state.entrySet())
            if (DATALOG_TAG.matcher(e.getKey()).matches()) data.append('|').append(e.getKey()).append(':').append(e.getValue().split(" ")[0]);
        StringBuilder b = new StringBuilder();
        el(b, "Data", data.toString());
        el(b, "Day", String.format("%04d%02d%02d", t.getYear(), t.getMonthValue(), t.getDayOfMonth()));
        el(b, "Minute", String.format("%02d:%02d", t.getHour(), t.getMinute()));
        return reply("Req", b);
    }

    // ---- state helpers --------------------------------------------------------------------------------------------

    private void store(String tag, String value) {
        if (tag.equals("SYS_Current_Time"))
            clockOffsetSeconds = parseInt(value, 0) - LocalTime.now().toSecondOfDay();
        state.put(tag, value);
        tick();
    }

    private LocalDateTime clock() {
        return LocalDateTime.now().plusSeconds(clockOffsetSeconds);
    }

    /** Brings the time-driven tags up to date: clock, real-time fields and the USB export countdown. */
    private void tick() {
        LocalDateTime t = clock();
        state.put("SYS_Current_Time", Integer.toString(t.toLocalTime().toSecondOfDay()));
        state.put("Real_Time_Year", Integer.toString(t.getYear()));
        state.put("Real_Time_Month", Integer.toString(t.getMonthValue()));
        state.put("Real_Time_Day", Integer.toString(t.getDayOfMonth()));
        state.put("Real_Time_Hour", Integer.toString(t.getHour()));
        state.put("Real_Time_Minute", Integer.toString(t.getMinute()));
        state.put("Real_Time_Second", Integer.toString(t.getSecond()));
        long left = transferEndMillis - System.currentTimeMillis();
        if (left <= 0) transferEndMillis = left = 0;
        state.put("Data_Transferring", left > 0 ? "Yes" : "No");
        // days left counting the one in progress, and the minutes of data left of that day
        long day = TRANSFER_SECONDS_PER_DAY * 1000L, days = (left + day - 1) / day;
        state.put("Data_Days_Remaining", Long.toString(days));
        state.put("Data_Mins_Remaining", Long.toString(days == 0 ? 0 : ((left - (days - 1) * day) * 1440 + day - 1) / day));
    }

    /** In manual mode the working set points follow CM_SP_n_Manual. */
    private void followManualSetPoints() {
        if (!"Running Manual".equals(state.get("UI_Current_Info"))) return;
        for (int n = 1; n <= 7; n++)
            if (state.containsKey("SP_" + n) && state.containsKey("CM_SP_" + n + "_Manual"))
                state.put("SP_" + n, state.get("CM_SP_" + n + "_Manual"));
    }

    /**
     * state.txt: "TAG=value" lines ('#' comments); a tag may hold one or more "{a..b}" or "{x,y}" groups that expand
     * ("AI_Sensor_{3..7}=Off"). "@program NAME|Time=..|SP1=..|EO1=.." appends one step to program NAME;
     * "@sequence NAME|ITERATIONS" appends one sequence step.
     */
    private void loadStateFile(Path file) throws IOException {
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("@program ") || line.startsWith("@sequence ")) {
                String[] parts = line.substring(line.indexOf(' ') + 1).split("\\|");
                String name = parts[0].trim();
                if (line.startsWith("@sequence ")) {
                    sequence.add(new String[]{name, parts.length > 1 ? parts[1].trim() : "1"});
                    continue;
                }
                Map<String, String> step = new LinkedHashMap<>();
                for (int i = 1; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    if (eq > 0) step.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
                }
                programs.computeIfAbsent(name, k -> new ArrayList<>()).add(step);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) throw new IOException(file + ": bad line: " + raw);
            for (String tag : expand(line.substring(0, eq).trim())) state.put(tag, line.substring(eq + 1).trim());
        }
    }

    private static List<String> expand(String tag) {
        int a = tag.indexOf('{'), b = tag.indexOf('}', a + 1);
        if (a < 0 || b < 0) return List.of(tag);
        String inner = tag.substring(a + 1, b);
        List<String> alternatives = new ArrayList<>();
        int dots = inner.indexOf("..");
        if (dots >= 0) {
            for (int i = Integer.parseInt(inner.substring(0, dots)); i <= Integer.parseInt(inner.substring(dots + 2)); i++)
                alternatives.add(Integer.toString(i));
        } else {
            alternatives.addAll(Arrays.asList(inner.split(",")));
        }
        List<String> out = new ArrayList<>();
        for (String alt : alternatives) out.addAll(expand(tag.substring(0, a) + alt.trim() + tag.substring(b + 1)));
        return out;
    }

    // ---- reply helpers (never self-closing: the Bluetooth reader waits for "</root>") ------------------------------

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void el(StringBuilder b, String tag, String value) {
        b.append('<').append(tag).append('>').append(escape(value)).append("</").append(tag).append('>');
    }

    private static String reply(String root, CharSequence body) {
        return "<?xml version=\"1.0\"?><" + root + ">" + body + "</" + root + ">";
    }

    private static String ok() {
        return reply("Req", "");
    }

    private static String error(String message) {
        StringBuilder b = new StringBuilder();
        el(b, "Error", message);
        return reply("Req", b);
    }

    /**
     * The outcome text right after the command's element, so it ends just before the closing tag:
     * the app takes a file name between the last ':' and the last '<', and a message after the last "Cmd>".
     */
    private static String text(String cmd, String message) {
        StringBuilder b = new StringBuilder();
        el(b, "Cmd", cmd);
        b.append(escape(message));
        return reply("Req", b);
    }
}
