package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * REPLACEMENT NAVIGATION SERVER: a small working stand-in for the maker's servers, which can't be
 * had (navigation server navserver.example, tile server tiles.example:8080/streaming-server, bug
 * reports bugreport.example, account pages beta.mapservice.example, manual/FAQ docs.example). It
 * computes every answer from the request and the data files in stubs/data (roads.txt, pois.txt,
 * docs.txt; tables/sounds.txt for the voice tokens). JDK only; a minimal HTTP/1.1 responder on
 * plain sockets, because the client takes its session only from a header spelled exactly
 * "Set-Cookie" and com.sun.net.httpserver rewrites response header names to "Set-cookie".
 * <p>
 * Start: {@link #startOnce()} in tests, {@link #main} from the command line (blocks). Port 80 is
 * bound to the address of navserver.example and port 8080 to that of tiles.example, as resolved
 * through -Djdk.net.hosts.file. Every answer: HTTP 200, Content-Type with charset=UTF-8, the result
 * code in x-chromium-result-code (x-sserver-result-code for tiles), a JSESSIONID session cookie,
 * a fixed Content-Length and no Content-Encoding.
 * <p>
 * Route packets (agreed with RouteArrayManager): navigate_osm answers 100 with headers
 * x-chromium-ra-geoatoms (geo atoms of the route), x-chromium-ra-routes (1) and
 * x-chromium-ra-packets (N) and a short route id as body; a worker thread then cuts the route into
 * N packets. packet_osm&packet_idx=i (0..N-1) serves the newest route of the session (JSESSIONID;
 * else the newest route overall): 100 with the packet in RouteArray.readData's layout; 203 while
 * packet i is not cut yet (ask again); 101 with an empty body for i >= N (end of download).
 * Packet 0 carries the destination and route 0's header; every packet carries the geo atoms its
 * items need that no earlier packet carried, then the next run of route 0's items (at most
 * packet_size bytes and packet_size/500 items); the last item of the last packet lies on the
 * destination geo atom. Codes 206 no route, 207/208 start/destination off the network, 209 same point.
 */
public final class StubServer {
    private static final String STARTED = "stubserver.started";
    private static final String[] BUG_TYPES = { "wrong_turn", "bad_routing", "oneway_road", "blocked_street",
            "missing_street", "wrong_roundabout", "missing_speedlimit", "other" };
    private static final SecureRandom RND = new SecureRandom();

    private final Path root;
    private final RoadNet net;
    private final Places places;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>(); // user -> {password hash, token}
    private final Map<String, Set<Integer>> favourites = new ConcurrentHashMap<>();
    private final List<Bug> bugs = Collections.synchronizedList(new ArrayList<>());
    private volatile Route newestRoute;

    static final class Session { String id, user; Route route; }
    static final class Route { String id; RoadNet.RouteResult r; List<int[]> cuts = new ArrayList<>(); volatile byte[][] packets; int geoAtoms; }
    static final class Bug { long id, date; String user, type, desc, street, house; int lon, lat; }
    static final class Req {
        String method, path; int port; byte[] body; Map<String, String> q = new HashMap<>(); List<String[]> headers = new ArrayList<>();
        String p(String k) { return q.get(k); }
        int i(String k, int dflt) { try { return Integer.parseInt(q.get(k).trim()); } catch (RuntimeException e) { return dflt; } }
    }
    static final class Resp {
        String type = "text/plain; charset=UTF-8"; byte[] body = new byte[0]; List<String[]> headers = new ArrayList<>();
        Resp h(String k, Object v) { headers.add(new String[] { k, String.valueOf(v) }); return this; }
        Resp code(int c) { return h("x-chromium-result-code", c); }
        Resp text(String s) { body = s.getBytes(StandardCharsets.UTF_8); return this; }
        Resp bin(byte[] b) { type = "application/octet-stream; charset=UTF-8"; body = b; return this; }
    }

    private StubServer(Path root) throws IOException {
        this.root = root;
        Path data = root.resolve("stubs/data");
        net = new RoadNet(data.resolve("roads.txt"));
        places = new Places(data.resolve("pois.txt"), net);
    }

    /** Starts the server in this JVM once (also across class loaders); a port already bound counts as started. */
    public static synchronized void startOnce() {
        if (Boolean.getBoolean(STARTED)) return;
        System.setProperty(STARTED, "true");
        try {
            StubServer s = new StubServer(Paths.get(System.getProperty("user.dir")));
            s.listen(InetAddress.getByName("navserver.example"), 80);
            s.listen(InetAddress.getByName("tiles.example"), 8080);
        } catch (IOException e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        startOnce();
        System.out.println("stub server listening on " + System.getProperty("jdk.net.hosts.file", "system hosts"));
        Thread.currentThread().join();
    }

    private void listen(InetAddress addr, int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        try {
            ss.bind(new InetSocketAddress(addr, port), 50);
        } catch (BindException e) {
            ss.close(); // another instance serves this address already
            return;
        }
        daemon(() -> {
            while (true) {
                try {
                    Socket c = ss.accept();
                    daemon(() -> serve(c, port));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }
    private static void daemon(Runnable r) { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); t.start(); }

    // ------------------------------------------------------------------ HTTP

    private void serve(Socket c, int port) {
        try (Socket s = c) {
            s.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            Req req = new Req(); req.port = port;
            String[] first = line(in).split(" ");
            req.method = first[0];
            String target = first.length > 1 ? first[1] : "/";
            for (String l = line(in); !l.isEmpty(); l = line(in)) {
                int k = l.indexOf(':');
                if (k > 0) req.headers.add(new String[] { l.substring(0, k).trim().toLowerCase(Locale.ROOT), l.substring(k + 1).trim() });
            }
            int len = 0;
            for (String[] h : req.headers) {
                if (h[0].equals("content-length")) len = Integer.parseInt(h[1]);
                if (h[0].equals("expect") && h[1].equalsIgnoreCase("100-continue")) // HttpClient waits for it before a POST body
                    s.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            req.body = in.readNBytes(len);
            int qm = target.indexOf('?');
            req.path = qm < 0 ? target : target.substring(0, qm);
            if (qm >= 0) parseQuery(target.substring(qm + 1), req.q);
            if (len > 0) parseQuery(new String(req.body, StandardCharsets.UTF_8), req.q);
            Session session = session(req);
            Resp resp;
            try {
                resp = dispatch(req, session);
            } catch (RuntimeException | IOException e) {
                resp = new Resp().code(4).text("server error: " + e);
            }
            StringBuilder sb = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: ").append(resp.type).append("\r\n");
            sb.append("Set-Cookie: JSESSIONID=").append(session.id).append("; Path=/\r\n");
            for (String[] h : resp.headers) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
            sb.append("Content-Length: ").append(resp.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(resp.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // connection dropped by the client
        }
    }
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch = in.read(); ch != -1 && ch != '\n'; ch = in.read()) if (ch != '\r') b.write(ch);
        return b.toString(StandardCharsets.ISO_8859_1);
    }
    private static void parseQuery(String q, Map<String, String> into) {
        for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            if (e <= 0) continue;
            String k = URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8);
            into.putIfAbsent(k, URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
    }
    private Session session(Req req) {
        for (String[] h : req.headers) {
            if (!h[0].equals("cookie")) continue;
            for (String part : h[1].split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        }
        Session s = new Session();
        s.id = token(8);
        sessions.put(s.id, s);
        return s;
    }
    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private Resp dispatch(Req req, Session s) throws IOException {
        if (req.port == 8080) return tile(req);
        if ("add_bug".equals(req.p("cmd")) && "POST".equals(req.method)) return addBug(req, s);
        if (req.path.startsWith("/account/mobilefavs/")) return myLocations(req.path);
        if (req.path.startsWith("/__live/")) return docs(req);
        if (req.path.startsWith("/poi/")) return poiImage(req, s);
        String cmd = req.p("cmd");
        switch (cmd == null ? "" : cmd) {
            case "resource": return resource(req);
            case "reg_offboard": return register(req, s);
            case "login": return login(req, s);
            case "soundstream": return soundstream(req);
            case "address_osm": return address(req);
            case "reverse_osm": return reverse(req);
            case "request_adv": return advert(req);
            case "navigate_osm": return navigate(req, s);
            case "packet_osm": return packet(req, s);
            case "lsPoiList": return poiList(req);
            case "lsPoiDetails": return poiComments(req, s);
            case "poiGallery": return gallery(req, s);
            case "list_bugs": return listBugs(req, s);
            case "bug_details": return bugDetails(req);
            default: return new Resp().code(101).h("x-chromium-result-text", "unknown command");
        }
    }

    // ------------------------------------------------------------------ start, sign-in, voice

    private static String host(Req req) {
        for (String[] h : req.headers) if (h[0].equals("host")) return h[1];
        return "navserver.example";
    }
    private Resp resource(Req req) {
        String base = "http://" + host(req) + "/?cmd=";
        return new Resp().code(100).text(base + "soundstream;" + base + "advisor");
    }
    private static final String TRIAL_REFUSED = "Trial licence refused: no licence server is available. Please sign in with user name and password.";

    private Resp register(Req req, Session s) {
        String user = req.p("username"), pw = req.p("pw");
        if ("true".equals(req.p("trial")) || (user == null && req.p("device_id") != null))
            return new Resp().code(500).h("x-chromium-result-text", TRIAL_REFUSED);
        if (user == null || user.isEmpty()) return new Resp().code(515).h("x-chromium-result-text", "user name missing");
        if (pw == null || pw.isEmpty()) return new Resp().code(512).h("x-chromium-result-text", "password missing");
        if (!user.matches("[A-Za-z0-9._@-]{2,40}")) return new Resp().code(518).h("x-chromium-result-text", "invalid user name");
        String hash = sha(user + ":" + pw);
        String[] acc = accounts.computeIfAbsent(user, u -> new String[] { hash, null });
        if (!acc[0].equals(hash)) return new Resp().code(513).h("x-chromium-result-text", "invalid password");
        acc[1] = token(12);
        s.user = user;
        return new Resp().code(100).text("OK;0;;;" + acc[1]);
    }
    private Resp login(Req req, Session s) {
        String user = req.p("username"), tok = req.p("auth_token");
        if (user == null && req.p("device_id") != null) return new Resp().code(500).h("x-chromium-result-text", TRIAL_REFUSED);
        String[] acc = user == null ? null : accounts.get(user);
        if (acc == null || tok == null || !tok.equals(acc[1])) return new Resp().code(303).h("x-chromium-result-text", "not signed in");
        s.user = user;
        return new Resp().code(100);
    }
    private static String sha(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Voice tokens: tables/sounds.txt (one a line) read now, plus Attention. */
    private List<String> soundTokens() throws IOException {
        Set<String> t = new LinkedHashSet<>();
        Path f = root.resolve("tables/sounds.txt");
        if (Files.exists(f)) for (String l : Files.readAllLines(f, StandardCharsets.UTF_8)) if (!l.trim().isEmpty() && !l.startsWith("#")) t.add(l.trim());
        t.add("Attention");
        return new ArrayList<>(t);
    }
    /** File name the audio player looks for (tables/sounds.txt lines are that already): single letters and "...geschlossen" capitalised, blanks as '_'. */
    private static String soundFile(String token) {
        String r = token;
        if (r.endsWith(".mp3")) return r;
        if (r.length() == 1 || r.endsWith("geschlossen")) r = Character.toUpperCase(r.charAt(0)) + r.substring(1);
        return r.replace(' ', '_') + ".mp3";
    }
    private Resp soundstream(Req req) throws IOException {
        List<String> tokens = soundTokens();
        int version = (tokens.hashCode() & 0x7E) + 1;
        int start = req.i("start_idx", 0), limit = req.i("limit", -1), asked = req.i("version", -1);
        if (asked > 0 && asked != version) start = 0; // another voice set: download it all again
        start = Math.max(0, Math.min(start, tokens.size()));
        int end = limit > 0 ? Math.min(tokens.size(), start + limit) : tokens.size();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(end - start); o.writeByte(version);
        for (int i = start; i < end; i++) {
            byte[] name = soundFile(tokens.get(i)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] wav = tone(440 + Math.floorMod(tokens.get(i).hashCode(), 400));
            o.writeInt(i); o.writeShort(i); o.writeByte(Math.min(name.length, 127)); o.write(name, 0, Math.min(name.length, 127));
            o.writeInt(wav.length); o.write(wav);
        }
        return new Resp().code(100).bin(bo.toByteArray());
    }
    /** A 0.1 s placeholder tone, 8 kHz 8-bit mono WAV. */
    private static byte[] tone(int hz) throws IOException {
        int n = 800;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeBytes("RIFF"); o.writeInt(Integer.reverseBytes(36 + n)); o.writeBytes("WAVEfmt ");
        o.writeInt(Integer.reverseBytes(16)); o.writeShort(Short.reverseBytes((short) 1)); o.writeShort(Short.reverseBytes((short) 1));
        o.writeInt(Integer.reverseBytes(8000)); o.writeInt(Integer.reverseBytes(8000));
        o.writeShort(Short.reverseBytes((short) 1)); o.writeShort(Short.reverseBytes((short) 8));
        o.writeBytes("data"); o.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) o.writeByte(128 + (int) (60 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        return bo.toByteArray();
    }

    // ------------------------------------------------------------------ addresses

    private String country(String iso, Req req) {
        String lang = req.p("lang") == null ? "en" : req.p("lang");
        return new Locale("", iso).getDisplayCountry(new Locale(lang));
    }
    private String addressLine(Req req, RoadNet.Street s, String cross, String house, int[] pt) {
        return country(net.iso, req) + ";" + net.iso + ";" + net.state + ";" + net.city + ";;;" + net.postcode + ";" + s.name + ";"
                + (cross == null ? "" : cross) + ";" + (house == null ? "" : house) + ";" + pt[0] + ";" + pt[1] + "\n";
    }
    private Resp address(Req req) {
        String ctry = req.p("country"), city = req.p("city"), zip = req.p("postal_code"), street = req.p("street");
        String house = req.p("house_number"), cross = req.p("cross_street");
        boolean fuzzy = !"false".equals(req.p("fuzzy"));
        int max = req.i("max_results", 20);
        boolean placeOk = (ctry == null || ctry.equalsIgnoreCase(net.iso))
                && (city == null || RoadNet.norm(net.city).startsWith(RoadNet.norm(city)))
                && (zip == null || net.postcode.startsWith(zip.trim()));
        List<String> lines = new ArrayList<>();
        if (placeOk && street == null) {
            lines.add(country(net.iso, req) + ";" + net.iso + ";" + net.state + ";" + net.city + ";;;" + net.postcode + ";;;;" + net.cLon + ";" + net.cLat + "\n");
        } else if (placeOk) {
            Set<String> seen = new HashSet<>();
            for (RoadNet.Street s : net.findStreets(street, fuzzy)) {
                String line;
                if (cross != null) {
                    RoadNet.Street t = null;
                    for (RoadNet.Street x : net.findStreets(cross, fuzzy)) if (RoadNet.crossing(s, x) != null) { t = x; break; }
                    if (t == null) continue;
                    RoadNet.Node j = RoadNet.crossing(s, t);
                    line = addressLine(req, s, t.name, null, new int[] { j.lon, j.lat });
                } else if (house != null && house.matches("\\d+.*")) {
                    int n = Integer.parseInt(house.replaceAll("\\D.*", ""));
                    if (n < s.from || n > s.to) continue;
                    line = addressLine(req, s, null, house, RoadNet.housePoint(s, n));
                } else {
                    if (!seen.add(s.name)) continue;
                    line = addressLine(req, s, null, null, RoadNet.pointAt(s, s.length() / 2));
                }
                lines.add(line);
            }
        }
        if (lines.isEmpty()) return new Resp().code(101);
        int code = lines.size() > max ? 102 : 100;
        List<String> out = lines.subList(0, Math.min(max, lines.size()));
        return new Resp().code(code).h("x-chromium-result-count", out.size()).text(String.join("", out));
    }
    private Resp reverse(Req req) {
        try {
            double lat = Double.parseDouble(req.p("lat")), lon = Double.parseDouble(req.p("lon"));
            RoadNet.Snap sn = net.snap(lon * 1e5, lat * 1e5, false);
            if (sn == null || sn.d > RoadNet.MAX_SNAP) return new Resp().code(101);
            return new Resp().code(100).h("x-chromium-result-count", 1)
                    .text(addressLine(req, sn.e.st, null, "" + RoadNet.houseAt(sn), new int[] { sn.lon, sn.lat }));
        } catch (RuntimeException e) {
            return new Resp().code(101);
        }
    }
    private static int[] coord(String v) {
        try {
            String[] f = v.split(";");
            return new int[] { Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()) };
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ ad, routes, tiles

    /** Ad stand-in: the nearest place with a web address, as click URL and a plain image. */
    private Resp advert(Req req) throws IOException {
        int[] at = coord(req.p("origin"));
        if (at == null) at = new int[] { net.cLon, net.cLat };
        Places.Poi best = null;
        for (Places.Poi p : places.pois.values())
            if (!p.web.isEmpty() && (best == null || RoadNet.dist(at[0], at[1], p.lon, p.lat) < RoadNet.dist(at[0], at[1], best.lon, best.lat))) best = p;
        byte[] img = Places.png(200, 50, Places.color(best.cat, 0));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        byte[] url = best.web.getBytes(StandardCharsets.UTF_8);
        o.writeShort(1); o.writeInt(2 + url.length + 4 + img.length); o.writeInt(img.length);
        o.writeShort(url.length); o.write(url); o.writeInt(img.length); o.write(img);
        return new Resp().code(100).bin(bo.toByteArray());
    }

    private Resp navigate(Req req, Session s) {
        boolean car = !"foot".equals(req.p("vehicle")), fastest = !"shortest".equals(req.p("mode"));
        RoadNet.RouteResult r = net.route(coord(req.p("origin")), coord(req.p("destination")), car, fastest);
        if (r.code != 100) return new Resp().code(r.code);
        int size = Math.max(300, req.i("packet_size", 2000)), maxItems = Math.max(1, size / 500);
        Route route = new Route();
        route.r = r;
        Set<Integer> atoms = new HashSet<>();
        int from = 0, bytes = 0;
        for (int i = 0; i < r.items.size(); i++) { // plan the cuts now, so the packet count is known
            RoadNet.Edge e = r.items.get(i).e;
            int b = RoadNet.itemBytes(r.items, i) + (atoms.contains(e.id) ? 0 : RoadNet.geoAtomBytes(e));
            if (i > from && (i - from >= maxItems || bytes + b > size)) { route.cuts.add(new int[] { from, i }); from = i; bytes = 0; }
            bytes += b; atoms.add(e.id);
        }
        route.cuts.add(new int[] { from, r.items.size() });
        route.geoAtoms = atoms.size();
        route.id = "R" + token(4);
        route.packets = new byte[route.cuts.size()][];
        s.route = route;
        newestRoute = route;
        daemon(() -> { // cut the packets after the answer
            Set<Integer> sent = new HashSet<>();
            try {
                for (int i = 0; i < route.cuts.size(); i++) {
                    byte[] p = RoadNet.packet(r, route.cuts.get(i)[0], route.cuts.get(i)[1], sent);
                    byte[][] ps = route.packets;
                    ps[i] = p;
                    route.packets = ps;
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return new Resp().code(100).h("x-chromium-ra-geoatoms", route.geoAtoms).h("x-chromium-ra-routes", 1)
                .h("x-chromium-ra-packets", route.cuts.size()).text(route.id);
    }
    private Resp packet(Req req, Session s) {
        Route route = s.route != null ? s.route : newestRoute;
        if (route == null) return new Resp().code(200); // no route calculated yet
        int i = req.i("packet_idx", 0), n = route.cuts.size();
        Resp resp = new Resp().h("x-chromium-ra-packets", n).h("x-chromium-ra-routes", 1);
        if (i >= n || i < 0) return resp.code(101);
        byte[] p = route.packets[i];
        if (p == null) return resp.code(203);
        return resp.code(100).bin(p);
    }

    private Resp tile(Req req) throws IOException {
        Resp r = new Resp();
        try {
            String[] t = req.p("tiles").split(",");
            return r.h("x-sserver-result-code", 100).bin(net.tile(Integer.parseInt(t[0].trim()), Integer.parseInt(t[1].trim()), Integer.parseInt(t[2].trim())));
        } catch (RuntimeException e) {
            return r.h("x-sserver-result-code", 102).h("x-sserver-result-text", "bad tile request");
        }
    }

    // ------------------------------------------------------------------ local search

    private Resp poiList(Req req) throws IOException {
        int[] at = places.where(req.p("where"));
        if (at == null) return new Resp().code(600).h("x-chromium-result-text", "place not found");
        Object[] res = places.search(at, req.i("radius", 2500), req.p("what"), req.p("category"), req.p("keyword"), req.p("sort_by"));
        @SuppressWarnings("unchecked") List<Places.Hit> all = (List<Places.Hit>) res[0];
        List<Places.Hit> page = Places.page(all, Math.max(1, req.i("page", 1)), Math.max(1, req.i("items", 20)));
        if (page.isEmpty()) return new Resp().code(101);
        byte[] body = places.listBody(page, all, (Integer) res[1], req.p("keyword"), "http://" + host(req) + "/poi/");
        return new Resp().code(100).h("x-chromium-result-count", page.size()).bin(body);
    }
    private Places.Poi poi(Req req, Session s) {
        Places.Poi p = places.pois.get(req.i("poi_id", -1));
        if (p != null && s.user != null) places(s.user).add(p.id); // opened places join the account's places
        return p;
    }
    private Resp poiComments(Req req, Session s) throws IOException {
        Places.Poi p = poi(req, s);
        if (p == null || p.comments.isEmpty()) return new Resp().code(101);
        byte[] b = places.commentsBody(p, Math.max(1, req.i("page", 1)), Math.max(1, req.i("items", 10)));
        return new Resp().code(100).bin(b);
    }
    private Resp gallery(Req req, Session s) throws IOException {
        Places.Poi p = poi(req, s);
        int n = req.i("page", 1);
        if (p == null || n < 1 || n > p.images) return new Resp().code(101);
        return new Resp().code(100).bin(places.galleryBody(p, n));
    }
    private Resp poiImage(Req req, Session s) {
        String id = req.path.replaceAll("\\D", "");
        Places.Poi p = id.isEmpty() ? null : places.pois.get(Integer.parseInt(id));
        if (p == null) return new Resp().code(101);
        if (s.user != null) places(s.user).add(p.id);
        Resp r = new Resp().code(100);
        r.body = Places.png(240, 180, Places.color(p.cat, 1));
        r.type = "image/png; charset=UTF-8";
        return r;
    }

    // ------------------------------------------------------------------ bug reports

    private Resp addBug(Req req, Session s) {
        Bug b = new Bug();
        b.type = req.p("type");
        int[] at = coord(req.p("where"));
        if (b.type == null || !java.util.Arrays.asList(BUG_TYPES).contains(b.type) || at == null)
            return new Resp().code(101).h("x-chromium-result-text", "bad report");
        RoadNet.Snap sn = net.snap(at[0], at[1], false);
        b.lon = at[0]; b.lat = at[1];
        b.street = sn != null && sn.d <= RoadNet.MAX_SNAP ? sn.e.st.name : "";
        b.house = b.street.isEmpty() ? "" : "" + RoadNet.houseAt(sn);
        b.desc = req.p("description") == null ? "" : req.p("description");
        b.user = s.user;
        b.date = java.time.Instant.now().toEpochMilli(); // not System.currentTimeMillis: Robolectric fakes it
        synchronized (bugs) { b.id = 1000 + bugs.size(); bugs.add(b); }
        return new Resp().code(100).text("OK;" + b.id);
    }
    private Resp listBugs(Req req, Session s) throws IOException {
        List<Bug> mine = new ArrayList<>();
        synchronized (bugs) { for (Bug b : bugs) if (java.util.Objects.equals(b.user, s.user)) mine.add(0, b); }
        List<Bug> page = Places.page(mine, Math.max(1, req.i("page", 1)), Math.max(1, req.i("items", 20)));
        if (page.isEmpty()) return new Resp().code(101);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(1); o.writeInt(page.size());
        for (Bug b : page) {
            o.writeLong(b.id); o.writeLong(b.date); Places.str16(o, b.type);
            bugPlace(o, b, req);
        }
        return new Resp().code(100).h("x-chromium-result-count", page.size()).bin(bo.toByteArray());
    }
    private void bugPlace(DataOutputStream o, Bug b, Req req) throws IOException {
        Places.str16(o, country(net.iso, req)); Places.str16(o, net.iso); Places.str16(o, net.city);
        Places.str16(o, net.postcode); Places.str16(o, b.street); Places.str16(o, b.house);
    }
    private Resp bugDetails(Req req) throws IOException {
        Bug b = null;
        synchronized (bugs) { for (Bug x : bugs) if (x.id == req.i("bug_id", -1)) b = x; }
        if (b == null) return new Resp().code(101);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(1); o.writeLong(b.id); Places.str16(o, b.type); Places.str16(o, "open");
        bugPlace(o, b, req);
        o.writeLong(b.date); o.writeInt(b.lon); o.writeInt(b.lat); Places.str16(o, b.desc);
        Places.str16(o, ""); o.writeLong(0); Places.str16(o, "");
        return new Resp().code(100).bin(bo.toByteArray());
    }

    // ------------------------------------------------------------------ web pages

    private Set<Integer> places(String user) {
        return favourites.computeIfAbsent(user, u -> Collections.synchronizedSet(new LinkedHashSet<>(places.seedFavourites)));
    }
    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
    private static Resp html(String title, String body) {
        Resp r = new Resp().code(100);
        r.type = "text/html; charset=UTF-8";
        return r.text("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>");
    }
    /** /account/mobilefavs/user/lang[/poidetails|navigate|map|save/id]: the account's places. */
    private Resp myLocations(String path) {
        String[] p = path.split("/"); // "", account, mobilefavs, user, lang, action, id
        if (p.length < 4) return html("My Locations", "<p>No account given.</p>" + favDivs("", ""));
        String user = URLDecoder.decode(p[3], StandardCharsets.UTF_8), base = "/account/mobilefavs/" + p[3] + "/" + (p.length > 4 ? p[4] : "en");
        Set<Integer> mine = places(user);
        Places.Poi poi = p.length > 6 && p[6].matches("\\d+") && mine.contains(Integer.parseInt(p[6])) ? places.pois.get(Integer.parseInt(p[6])) : null;
        String action = poi == null ? "" : p[5];
        if (poi != null) {
            String lat = String.valueOf(poi.lat / 1e5), lon = String.valueOf(poi.lon / 1e5);
            String addr = "street:" + poi.street + ";house:" + poi.house + ";area:;zip:" + net.postcode + ";city:" + net.city + ";state:" + net.state + ";iso:" + net.iso;
            String info = "<p>" + esc(poi.street + " " + poi.house + ", " + net.postcode + " " + net.city) + "</p>";
            switch (action) {
                case "navigate": return html(poi.name, info + favDivs("navigate;lat:" + lat + ";lon:" + lon + ";" + addr, ""));
                case "map": return html(poi.name, info + favDivs("map;lat:" + lat + ";lon:" + lon, ""));
                case "save": return html(poi.name, info + favDivs("save;" + addr + ";lat:" + lat + ";lon:" + lon, ""));
                default:
                    return html(poi.name, info + "<p>" + esc(poi.info) + "</p><p>" + esc(poi.phone) + "</p><p><a href=\"" + base + "\">My Locations</a></p>"
                            + favDivs("", "urls;" + base + "/navigate/" + poi.id + ";" + base + "/map/" + poi.id + ";" + base + "/save/" + poi.id));
            }
        }
        StringBuilder list = new StringBuilder("<ul>");
        synchronized (mine) {
            for (int id : mine) {
                Places.Poi x = places.pois.get(id);
                list.append("<li><a href=\"").append(base).append("/poidetails/").append(id).append("\">").append(esc(x.name))
                        .append("</a> ").append(esc(x.street + " " + x.house)).append("</li>");
            }
        }
        return html("My Locations of " + user, list.append("</ul>").toString() + favDivs("", ""));
    }
    private static String favDivs(String resp, String uris) {
        return "<div id=\"sko_mobile_favs_resp\" style=\"display:none\">" + esc(resp) + "</div><div id=\"sko_mobile_favs_details_act_uris\" style=\"display:none\">" + esc(uris) + "</div>";
    }
    /** Manual and FAQ (?mid=manual|faq) from stubs/data/docs.txt. */
    private Resp docs(Req req) throws IOException {
        String mid = req.p("mid") == null ? "manual" : req.p("mid"), title = null, found = null;
        StringBuilder b = new StringBuilder();
        for (String l : Files.readAllLines(root.resolve("stubs/data/docs.txt"), StandardCharsets.UTF_8)) {
            if (l.startsWith("= ")) {
                String[] f = l.substring(2).split("\\|");
                title = f[0].equals(mid) ? f[1] : null;
                if (title != null) found = title;
            } else if (title != null && !l.trim().isEmpty()) {
                b.append(l.startsWith("## ") ? "<h2>" + esc(l.substring(3)) + "</h2>" : "<p>" + esc(l) + "</p>");
            }
        }
        return found == null ? html("Not found", "<p>No page " + esc(mid) + ".</p>") : html(found, b.toString());
    }
}
