/*
 * Stand-in alarm server (not the real product): a small single-file program that speaks the phone
 * app's XML-over-TCP link, written from what the client sends and expects. It needs nothing but a JDK:
 *
 *   java stubs/server/AlarmServer.java <port> [--cipher] [--tasks] [--http <port>] [--script <file>]
 *        [--config <json file>] [--time-offset <seconds>] [--protocol <version>] [--refuse <code>]
 *
 * Primary link on <port>, second link on <port>+1. Each link starts with the byte 'n' (no cipher) or,
 * with --cipher, a 2048-byte key block for the wire stream cipher. The server logs phones in, answers
 * keep-alive, alarm list, presence, open tasks (--tasks turns the advanced task features on), launches,
 * config and file requests, confirms status updates, and prints every message a phone sends. Lines typed on the console (or read from --script
 * once a phone has logged in) push messages to every logged-in phone:
 *   alarm <subject> | <text>       task <subject> | <text>      info <subject> | <text>
 *   report <ref> | <text>          update <ref> <status> [message]   presence <number>
 *   survey <id>    camera <ref>    getlog    config <ip> <port> <clientId>   raw <xml>
 *   sleep <ms>     quit
 * --http serves the legacy HTTP launch port (POST /alarm/launch, /task, /call/transfer) and the server cameras'
 * pictures (GET /nvr/<camera>), which the record answering a camera launch links.
 */

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlarmServer {

    static final int[] PASSLOC = {1532, 1853, 94, 752, 2040, 1083, 1798, 603, 1232, 999, 41, 1943, 2030, 860, 1491, 887};
    static final int[] TABLE = new int[256];

    static {
        // reflected CRC-32 table of the polynomial 0x87E117C3, the one the wire cipher runs on
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0x87E117C3 : c >>> 1;
            TABLE[i] = c;
        }
    }

    /** The wire stream cipher: one state per direction, both seeded from the 16 key bytes. */
    static final class Cipher {
        final byte[] key;
        int state;
        int ptr;

        Cipher(byte[] key) {
            this.key = key;
            state = 1;
            for (byte b : key) state = step(state, b);
        }

        static int step(int crc, byte ch) {
            int r = crc ^ (ch & 0xff);
            return TABLE[r & 0xff] ^ (r >>> 8);
        }

        private void next(int plain) {
            byte k = key[ptr];
            state = step(state, (state & 0x100) != 0 ? (byte) (plain + k) : (byte) (plain ^ k));
            ptr = (ptr + 1) % key.length;
        }

        int encrypt(int plain) {
            int res = (state ^ plain) & 0xff;
            next(plain);
            return res;
        }

        int decrypt(int enc) {
            int res = (state ^ enc) & 0xff;
            next(res);
            return res;
        }
    }

    /** One TCP link (primary or second) to a phone. */
    final class Link {
        final Socket socket;
        final boolean primary;
        final InputStream in;
        final OutputStream out;
        Cipher inCipher, outCipher;
        String clientId = "?";
        String connectionId;

        Link(Socket socket, boolean primary) throws IOException {
            this.socket = socket;
            this.primary = primary;
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        void handshake() throws IOException {
            if (!cipher) {
                out.write('n');
            } else {
                byte[] block = new byte[2048];
                random.nextBytes(block);
                if (block[0] == 'n') block[0] = 'N';
                byte[] key = new byte[PASSLOC.length];
                for (int i = 0; i < key.length; i++) key[i] = block[PASSLOC[i] + 1];
                out.write(block);
                inCipher = new Cipher(key);
                outCipher = new Cipher(key);
            }
            out.flush();
        }

        int read() throws IOException {
            int b = in.read();
            if (b < 0) throw new EOFException();
            return inCipher == null ? b : inCipher.decrypt(b);
        }

        /** Next message: a framed packet (header + Size bytes) or, without header, text up to \u0017. */
        String[] receive() throws IOException {
            int b;
            do b = read(); while (b == '\n' || b == '\r' || b == 0x17);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (b != '<') {
                while (b != 0x17 && b != '\n') { buf.write(b); b = read(); }
                return new String[]{null, buf.toString(StandardCharsets.UTF_8)};
            }
            while (b != '>') { buf.write(b); b = read(); }
            buf.write(b);
            String header = buf.toString(StandardCharsets.UTF_8);
            read(); // the newline after the header
            int size = Integer.parseInt(attr(header, "Size"));
            byte[] body = new byte[size];
            for (int i = 0; i < size; i++) body[i] = (byte) read();
            return new String[]{header, new String(body, StandardCharsets.UTF_8)};
        }

        synchronized void send(String body, boolean json) {
            String packet = (json ? "<?NVPOPUP_PACKET_JSON Size=\"" : "<?NVPOPUP_PACKET Size=\"") + body.length() + "\"?>\n" + body;
            try {
                byte[] bytes = packet.getBytes(StandardCharsets.UTF_8);
                if (outCipher != null) for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) outCipher.encrypt(bytes[i]);
                out.write(bytes);
                out.flush();
                log(">> [" + clientId + (primary ? "" : "/2") + "] " + shorten(body));
            } catch (IOException e) {
                log("!! send failed to " + clientId + ": " + e.getMessage());
            }
        }
    }

    final boolean cipher;
    final String configJson;
    final long timeOffset;
    final String protocol;
    final String refuse;
    final boolean advancedTasks;
    final SecureRandom random = new SecureRandom();
    final List<Link> phones = new CopyOnWriteArrayList<>();
    final List<String> received = new CopyOnWriteArrayList<>();
    final Map<String, Integer> ownPresence = new HashMap<>();
    final Map<String, String> backups = new LinkedHashMap<>();
    final List<String[]> tasks = new CopyOnWriteArrayList<>();
    final List<ServerSocket> listeners = new ArrayList<>();
    HttpServer http;
    long lastRef;

    AlarmServer(Map<String, String> opts) throws IOException {
        cipher = opts.containsKey("--cipher");
        configJson = opts.containsKey("--config") ? Files.readString(Path.of(opts.get("--config")))
                : "{\"checksum\":\"standin-1\",\"mainConfig\":{}}";
        timeOffset = Long.parseLong(opts.getOrDefault("--time-offset", "0"));
        protocol = opts.getOrDefault("--protocol", "3.1");
        refuse = opts.get("--refuse");
        advancedTasks = opts.containsKey("--tasks");
    }

    /** Starts the server on the given arguments (as on the command line) and returns at once. */
    public static AlarmServer start(String... args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Map<String, String> opts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            boolean flag = args[i].equals("--cipher") || args[i].equals("--tasks");
            opts.put(args[i], flag || i + 1 >= args.length ? "" : args[++i]);
        }
        AlarmServer server = new AlarmServer(opts);
        int port = Integer.parseInt(args[0]);
        server.listen(port, true);
        server.listen(port + 1, false);
        if (opts.containsKey("--http")) server.serveHttp(Integer.parseInt(opts.get("--http")));
        if (opts.containsKey("--script")) {
            List<String> lines = Files.readAllLines(Path.of(opts.get("--script")));
            server.thread(() -> {
                while (server.phones.isEmpty()) server.sleep(200);
                server.sleep(2500);
                for (String line : lines) server.command(line);
            });
        }
        log("Alarm stand-in server on port " + port + " (second link " + (port + 1) + ")" + (server.cipher ? ", cipher on" : ""));
        return server;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: java AlarmServer.java <port> [--cipher] [--tasks] [--http <port>] [--script <file>] [--config <json>] [--time-offset <s>] [--protocol <v>] [--refuse <code>]");
            System.exit(2);
        }
        AlarmServer server = start(args);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) server.command(line);
        Thread.currentThread().join(); // input ended (started in the background): serve until quit or a signal
    }

    public void stop() throws IOException {
        for (ServerSocket s : listeners) s.close();
        for (Link l : phones) l.socket.close();
        if (http != null) http.stop(0);
    }

    /** Waits up to ms for a message from a phone that contains the fragment; returns it, or null. */
    public String await(String fragment, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            for (String r : received) if (r.contains(fragment)) return r;
            sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    void listen(int port, boolean primary) throws IOException {
        ServerSocket ss = new ServerSocket(port);
        listeners.add(ss);
        thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    thread(() -> serve(s, primary));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    void serve(Socket socket, boolean primary) {
        Link link = null;
        try {
            link = new Link(socket, primary);
            link.handshake();
            while (true) {
                String[] msg = link.receive();
                if (msg[0] == null) {
                    // the second link opens with the connection id alone
                    link.connectionId = msg[1].trim();
                    for (Link p : phones) if (link.connectionId.equals(p.connectionId)) link.clientId = p.clientId;
                    log("<< [" + link.clientId + "/2] second link, connection id " + link.connectionId);
                    continue;
                }
                String id = attr(msg[0], "ClientID");
                if (id != null) link.clientId = id;
                received.add(msg[1]);
                log("<< [" + link.clientId + (primary ? "" : "/2") + "] " + shorten(msg[1]));
                answer(link, msg[1]);
            }
        } catch (IOException | RuntimeException e) {
            log("-- link closed (" + (link == null ? "?" : link.clientId) + "): " + e);
        } finally {
            phones.remove(link);
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** Answers one message from a phone, by its root element. */
    void answer(Link link, String xml) {
        Matcher m = Pattern.compile("<\\s*([A-Za-z_]+)").matcher(xml);
        String root = m.find() ? m.group(1) : "";
        String command = attr(xml, "command");
        switch (root) {
            case "NvPopupAnswer":
                if ("Connect".equals(attr(xml, "JobID"))) login(link, xml);
                break;
            case "keepalive":
                link.send("<keepaliveack/>", false);
                break;
            case "device":
                if ("getAlarmList".equals(command)) link.send(launchables(), false);
                else if ("GetConfig".equals(command)) link.send(configJson, true);
                else if ("GetRingtonesList".equals(command)) link.send("<ringtones/>", false);
                break;
            case "getpresencestatustypes":
                link.send("<presencestatustypes><presencestatustype number=\"0\" identifier=\"Available\"/>"
                        + "<presencestatustype number=\"1\" identifier=\"Busy\"/>"
                        + "<presencestatustype number=\"2\" identifier=\"Away\"/></presencestatustypes>", false);
                break;
            case "setpresencestatus":
                ownPresence.put(link.clientId, Integer.parseInt(attr(xml, "status")));
                // fall through: the new status goes back as presence data
            case "getpresencestatus":
                link.send(presence(link.clientId), false);
                break;
            case "getopentasklist":
                StringBuilder list = new StringBuilder("<opentasklist>");
                for (String[] t : tasks)
                    list.append("<task taskid=\"").append(t[0]).append("\" alertRef=\"").append(t[0]).append("\" subject=\"").append(esc(t[1]))
                            .append("\" description=\"").append(esc(t[2])).append("\" timestamp=\"").append(Long.parseLong(t[0], 16))
                            .append("\" priority=\"1\" status=\"1\" substatus=\"0\"><properties/><history/></task>");
                link.send(list.append("</opentasklist>").toString(), false);
                break;
            case "launch":
                link.send("<launch jobId=\"" + attr(xml, "jobId") + "\"><status success=\"1\">Launched "
                        + esc(attr(xml, "type")) + " " + esc(attr(xml, "alarmKey")) + "</status></launch>", false);
                // a camera launched: its record links the camera's pictures, which --http serves
                Matcher camera = Pattern.compile("<camera key=\"([^\"]*)\" number=\"" + Pattern.quote("" + attr(xml, "alarmKey")) + "\"").matcher(launchables());
                String key = esc(attr(xml, "alarmKey"));
                if (camera.find() && http != null)
                    link.send("<alarm ref=\"" + nextRef() + "\" alarmkey=\"" + key + "\" vp=\"60\" prio=\"1\" escalationCounter=\"0\"><message><subject>" + camera.group(1)
                            + "</subject></message><attachements><nvr fileId=\"" + key + "\" interval=\"1\">http://" + link.socket.getLocalAddress().getHostAddress()
                            + ":" + http.getAddress().getPort() + "/nvr/" + key + "</nvr></attachements></alarm>", false);
                break;
            case "alarm":
                statusUpdate(link, xml, command);
                break;
            case "getdata":
                fileData(link, attr(xml, "id"), attr(xml, "type"));
                break;
            case "config":
                String action = attr(xml, "action");
                if ("export".equals(action)) {
                    backups.put(attr(xml, "title"), xml.replaceAll("(?s)^<config[^>]*>|</config>$", ""));
                    link.send("<configreply action=\"saved\"/>", false);
                } else if ("getbackuplist".equals(action)) {
                    link.send("<configreply action=\"backuplist\">" + esc(String.join(":", backups.keySet())) + "</configreply>", false);
                } else if ("getbackup".equals(action)) {
                    link.send("<configreply action=\"configload\">" + esc(backups.getOrDefault(attr(xml, "title"), "{}")) + "</configreply>", false);
                }
                break;
            default:
                // pushToken, status, positions, registerpresencestatusupdates, video, filedata: printed only
        }
    }

    void login(Link link, String xml) {
        if (refuse != null) {
            link.send("<connection><status>0</status><message><textmsg1>" + refuse + "</textmsg1></message></connection>", false);
            return;
        }
        link.connectionId = UUID.randomUUID().toString();
        if (!phones.contains(link)) phones.add(link);
        String version = protocol.isEmpty() ? "" : " ProtocolVer=\"" + protocol + "\"";
        link.send("<connection><status>1</status><message><textmsg1>CONNECTION_ACCEPTED</textmsg1></message>"
                + "<mobicall servername=\"Standin\"" + version + " ConnectionId=\"" + link.connectionId + "\" ServerVersion=\"1.0\""
                + " ServerTime=\"" + (System.currentTimeMillis() / 1000 + timeOffset) + "\" enabledAdvancedTaskFeatures=\"" + advancedTasks + "\"/>"
                + "<config deletealertsafterxhours=\"24\" maxalertlistsize=\"100\" demoMode=\"false\" checksum=\""
                + esc(jsonChecksum()) + "\"/>"
                + "<person account=\"" + account(link.clientId) + "\" alarmperson=\"" + esc(link.clientId) + "\" accountname=\"" + esc(link.clientId)
                + "\"/></connection>", false);
    }

    void statusUpdate(Link link, String xml, String command) {
        String status = "Info".equals(command) ? "confirmed" : attr(xml, "status");
        if ("continued".equals(status)) status = "accept"; // running again (the app reads "confirmed" as its own "CON")
        if (status == null || status.equals("ringing") || status.equals("comment")) return;
        link.send("<update ref=\"" + attr(xml, "ref") + "\" originator=\"" + esc(link.clientId) + "\" status=\"" + status
                + "\" changemessage=\"yes\" lastupdate=\"" + Long.toHexString(System.currentTimeMillis() / 1000) + "\"/>", false);
    }

    void fileData(Link link, String id, String type) {
        String head = "<filedata id=\"" + esc(id) + "\" size=\"%d\" mimetype=\"%s\" status=\"%s\" time_modified=\"0\"/>\n";
        if (type != null || id.endsWith(".xml")) { // sound files and the beacon list are not kept here
            link.send(String.format(head, 0, "unsupported/unknown", "NOT_FOUND"), false);
            return;
        }
        try {
            // any other id is taken as a server camera: one generated frame per request
            String b64 = Base64.getMimeEncoder().encodeToString(frame(id));
            link.send(String.format(head, b64.length(), "image/jpeg", "OK") + b64, false);
        } catch (IOException e) {
            link.send(String.format(head, 0, "unsupported/unknown", "NOT_FOUND"), false);
        }
    }

    /** One generated JPEG frame of a server camera. */
    byte[] frame(String id) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(random.nextInt(0xffffff)));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.drawString(id + " " + new Date(), 4, 60);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    String launchables() {
        return "<data><mobicall servername=\"Standin\"/><alarmlist>"
                + "<alarm key=\"Fire\" number=\"1\" message=\"Fire alarm\" wav_cksum=\"NO\"/>"
                + "<alarm key=\"Medical\" number=\"2\" message=\"Medical emergency\" wav_cksum=\"NO\"/>"
                + "<task key=\"Cleaning\" number=\"10\" message=\"Cleaning needed\"/></alarmlist>"
                + "<cameralist><camera key=\"Entrance\" number=\"cam1\"/></cameralist>"
                + "<taelist><tae key=\"Panic\" number=\"100\" locationType=\"0\"/></taelist>"
                + "<calls><call key=\"Reception\" number=\"200\"/></calls>"
                + "<configlist><config name=\"standin\" value=\"1\"/></configlist></data>";
    }

    String presence(String clientId) {
        return "<presencestatus complete=\"true\"><person accountuuid=\"" + account(clientId) + "\" persname=\"" + esc(clientId)
                + "\" status=\"" + ownPresence.getOrDefault(clientId, 0) + "\"/>"
                + "<person accountuuid=\"" + account("colleague") + "\" persname=\"Colleague\" status=\"1\"/></presencestatus>";
    }

    /** One console or script line. */
    public void command(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] st = rest.split("\\s*\\|\\s*", 2);
        String subject = esc(st[0]), text = esc(st.length > 1 ? st[1] : st[0]);
        long now = System.currentTimeMillis() / 1000;
        switch (w[0]) {
            case "alarm":
                String ref = nextRef();
                push("<alarm ref=\"" + ref + "\" alarmkey=\"1\" alarmTimeStamp=\"" + Long.toHexString(now) + "\" vp=\"300\" prio=\"1\""
                        + " escalationCounter=\"0\"><mobicall servername=\"Standin\" dbentry=\"" + ref + "\" postedTimestamp=\""
                        + Long.toHexString(now) + "\"/><ring type=\"1\"/><confirmation type=\"1\"/><menu accept=\"Accept\" cancel=\"Cancel\" yes=\"Accept\" no=\"Reject\"/>"
                        + "<message><subject>" + subject + "</subject><displaymsg1>" + subject + "</displaymsg1><textmsg>" + text
                        + "</textmsg></message></alarm>");
                break;
            case "task":
                String tref = nextRef();
                tasks.add(new String[]{tref, st[0], st.length > 1 ? st[1] : st[0]});
                push("<task ref=\"" + tref + "\" taskid=\"" + tref + "\" vp=\"3600\" prio=\"1\" escalationCounter=\"0\">"
                        + "<mobicall servername=\"Standin\" dbentry=\"" + tref + "\" postedTimestamp=\"" + Long.toHexString(now) + "\"/>"
                        + "<ring type=\"1\"/><confirmation type=\"1\"/><menu accept=\"Accept\" cancel=\"Cancel\" yes=\"Accept\" no=\"Reject\"/><message><subject>"
                        + subject + "</subject><displaymsg1>" + subject + "</displaymsg1><textmsg>" + text + "</textmsg></message></task>");
                break;
            case "info":
                push("<info><ring type=\"1\"/><message><subject>" + subject + "</subject><textmsg1>" + text + "</textmsg1></message></info>");
                break;
            case "report":
                push("<report ref=\"" + subject + "\" resultStatus=\"1\"><message><subject>Report</subject><textmsg>" + text + "</textmsg></message></report>");
                break;
            case "update": {
                String[] u = rest.split("\\s+", 3);
                push("<update ref=\"" + esc(u[0]) + "\" originator=\"Standin\" status=\"" + esc(u.length > 1 ? u[1] : "cancelled")
                        + "\" changemessage=\"yes\" lastupdate=\"" + Long.toHexString(now) + "\"><message subject=\"Update\" message=\""
                        + esc(u.length > 2 ? u[2] : "") + "\"/></update>");
                break;
            }
            case "presence":
                for (Link p : phones) { ownPresence.put(p.clientId, Integer.parseInt(rest)); p.send(presence(p.clientId), false); }
                break;
            case "survey":
                push("<site_survey_req id=\"" + subject + "\"/>");
                break;
            case "camera":
                push("<camera action=\"open\" ref=\"" + subject + "\" timeout=\"30\"/>");
                break;
            case "getlog":
                push("<getlog/>");
                break;
            case "config": {
                String[] c = rest.split("\\s+");
                push("<config><mobicall><server1><servername>Standin</servername><ip>" + esc(c[0]) + "</ip><port>" + esc(c[1])
                        + "</port><cliid>" + esc(c[2]) + "</cliid><clitype>0</clitype></server1></mobicall>"
                        + "<message><subject>New configuration</subject><textmsg2>Server settings changed</textmsg2></message>"
                        + "<actions reconnect=\"true\"/></config>");
                break;
            }
            case "raw":
                push(rest);
                break;
            case "sleep":
                sleep(Long.parseLong(rest));
                break;
            case "quit":
                System.exit(0);
            default:
                log("?? unknown command: " + line);
        }
    }

    void push(String xml) {
        if (phones.isEmpty()) log("-- no phone logged in");
        for (Link p : phones) p.send(xml, false);
    }

    void serveHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            log("<< HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + shorten(body.replaceAll("\\s+", " ")));
            received.add(ex.getRequestURI() + " " + body);
            // /nvr/<camera> is a server camera's picture (NVR): one generated frame per request
            String path = ex.getRequestURI().getPath();
            byte[] ok = path.startsWith("/nvr/") ? frame(path.substring(5)) : "OK".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        http.start();
        log("Legacy HTTP launch port " + port);
    }

    synchronized String nextRef() {
        lastRef = Math.max(lastRef + 1, System.currentTimeMillis() / 1000);
        return Long.toHexString(lastRef).toUpperCase();
    }

    String jsonChecksum() {
        Matcher m = Pattern.compile("\"checksum\"\\s*:\\s*\"([^\"]*)\"").matcher(configJson);
        return m.find() ? m.group(1) : "";
    }

    static String account(String clientId) {
        return UUID.nameUUIDFromBytes(clientId.getBytes(StandardCharsets.UTF_8)).toString();
    }

    static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String shorten(String s) {
        s = s.trim();
        if (s.startsWith("<filedata") && s.length() > 300) return s.substring(0, s.indexOf('>') + 1) + " [" + s.length() + " chars]";
        return s.length() > 4000 ? s.substring(0, 4000) + " ..." : s;
    }

    static void log(String s) {
        System.out.println(s);
    }

    void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }
}
