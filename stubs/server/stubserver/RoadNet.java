package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Road network of the replacement navigation server (a stand-in for the maker's map and routing
 * back end, which can't be had): reads stubs/data/roads.txt, geocodes addresses, finds the nearest
 * street, routes (Dijkstra, fastest or shortest, car or foot) and writes route packets in the
 * binary layout RouteArray.readData reads, and map tiles for TileUpdater.
 * Coordinates are degrees x 100000, longitude first, as on the wire.
 */
final class RoadNet {
    static final int CLS_PEDESTRIAN = 1005, ATTR_INVERTED = 1 << 4, ATTR_ROUNDABOUT = 1 << 27,
            ATTR_CITY = 1 << 31, ATTR_RESIDENTIAL = 1 << 2, DIR_SHIFT = 9;
    /** Farther than this from any road, a point is off the network (metres). */
    static final double MAX_SNAP = 250;

    static final class Node {
        final String id; final int lon, lat; final List<Edge> edges = new ArrayList<>();
        Node(String id, int lon, int lat) { this.id = id; this.lon = lon; this.lat = lat; }
    }
    static final class Street {
        String name; int cls, speed, from, to; boolean oneway, round; List<Node> pts = new ArrayList<>();
        double length() { double l = 0; for (int i = 1; i < pts.size(); i++) l += dist(pts.get(i - 1), pts.get(i)); return l; }
    }
    /** One geo atom: a street piece between two junctions, shape points in street order. */
    static final class Edge {
        int id; Street st; Node[] pts; double len, offset; // offset: metres from the street start
        Node a() { return pts[0]; }
        Node b() { return pts[pts.length - 1]; }
    }
    static final class Snap { Edge e; int lon, lat; double off, d; }
    /** One route item: a geo atom driven from (lon, lat) over len metres. */
    static final class Trav {
        Edge e; boolean fwd; double len, time; int lon, lat;
        Trav(Edge e, boolean fwd, double len, int lon, int lat) { this.e = e; this.fwd = fwd; this.len = len; this.lon = lon; this.lat = lat; }
    }
    static final class RouteResult { int code; List<Trav> items; Snap dest; boolean car; }

    String city, postcode, iso, state; int cLon, cLat;
    final Map<String, Node> nodes = new LinkedHashMap<>();
    final List<Street> streets = new ArrayList<>();
    final List<Edge> edges = new ArrayList<>();

    RoadNet(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.startsWith("T ")) {
                String[] f = line.substring(2).split("\\|");
                city = f[0]; postcode = f[1]; iso = f[2]; state = f[3];
                cLon = Integer.parseInt(f[4]); cLat = Integer.parseInt(f[5]);
            } else if (line.startsWith("N ")) {
                String[] f = line.substring(2).trim().split("\\s+");
                nodes.put(f[0], new Node(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2])));
            } else if (line.startsWith("S ")) {
                String[] f = line.substring(2).split("\\|");
                Street s = new Street();
                s.name = f[0]; s.cls = Integer.parseInt(f[1]); s.speed = Integer.parseInt(f[2]);
                s.oneway = f[3].contains("O"); s.round = f[3].contains("R");
                String[] h = f[4].split("-");
                s.from = Integer.parseInt(h[0]); s.to = Integer.parseInt(h[1]);
                for (String id : f[5].trim().split("\\s+")) s.pts.add(nodes.get(id));
                streets.add(s);
            }
        }
        Map<Node, Integer> use = new HashMap<>();
        for (Street s : streets) {
            for (Node n : new HashSet<>(s.pts)) use.merge(n, 1, Integer::sum);
            use.merge(s.pts.get(0), 1, Integer::sum);
            use.merge(s.pts.get(s.pts.size() - 1), 1, Integer::sum);
        }
        for (Street s : streets) { // cut each street at its junctions into geo atoms
            int start = 0; double off = 0;
            for (int i = 1; i < s.pts.size(); i++) {
                if (i == s.pts.size() - 1 || use.get(s.pts.get(i)) > 1) {
                    Edge e = new Edge();
                    e.id = edges.size() + 1; e.st = s; e.offset = off;
                    e.pts = s.pts.subList(start, i + 1).toArray(new Node[0]);
                    for (int k = 1; k < e.pts.length; k++) e.len += dist(e.pts[k - 1], e.pts[k]);
                    off += e.len;
                    e.a().edges.add(e); e.b().edges.add(e);
                    edges.add(e);
                    start = i;
                }
            }
        }
    }

    static double dist(double lon1, double lat1, double lon2, double lat2) {
        double k = Math.cos(Math.toRadians(lat1 / 1e5));
        return Math.hypot((lon2 - lon1) * k, lat2 - lat1) * 1.11195;
    }
    static double dist(Node a, Node b) { return dist(a.lon, a.lat, b.lon, b.lat); }

    static boolean allowed(Edge e, boolean fwd, boolean car) {
        return !car || (e.st.cls != CLS_PEDESTRIAN && (fwd || !e.st.oneway));
    }
    static double speed(Edge e, boolean car) { return car && e.st.speed > 0 ? e.st.speed / 3.6 : 5 / 3.6; }

    /** The nearest point on a road (cars: roads open to cars). */
    Snap snap(double lon, double lat, boolean car) {
        Snap best = null;
        for (Edge e : edges) {
            if (car && e.st.cls == CLS_PEDESTRIAN) continue;
            double off = 0, k = Math.cos(Math.toRadians(lat / 1e5));
            for (int i = 1; i < e.pts.length; i++) {
                Node p = e.pts[i - 1], q = e.pts[i];
                double dx = (q.lon - p.lon) * k, dy = q.lat - p.lat, l2 = dx * dx + dy * dy;
                double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((lon - p.lon) * k * dx + (lat - p.lat) * dy) / l2));
                int sx = clamp((int) Math.round(p.lon + t * (q.lon - p.lon)), p.lon, q.lon);
                int sy = clamp((int) Math.round(p.lat + t * (q.lat - p.lat)), p.lat, q.lat);
                double d = dist(lon, lat, sx, sy);
                if (best == null || d < best.d) {
                    best = new Snap(); best.e = e; best.lon = sx; best.lat = sy; best.d = d;
                    best.off = off + dist(p.lon, p.lat, sx, sy);
                }
                off += dist(p, q);
            }
        }
        return best;
    }
    private static int clamp(int v, int a, int b) { return Math.max(Math.min(a, b), Math.min(Math.max(a, b), v)); }

    /** Street parts matching the name (fuzzy: case, umlauts, "Str."/"Straße", prefixes). */
    List<Street> findStreets(String name, boolean fuzzy) {
        List<Street> exact = new ArrayList<>(), rest = new ArrayList<>();
        String q = norm(name);
        for (Street s : streets) {
            String n = norm(s.name);
            if (n.equals(q)) exact.add(s);
            else if (fuzzy && !q.isEmpty() && (n.startsWith(q) || n.contains(q))) rest.add(s);
        }
        exact.addAll(rest);
        return exact;
    }
    static String norm(String s) {
        s = s.toLowerCase(Locale.ROOT).replace("ß", "ss").replace("ä", "ae").replace("ö", "oe").replace("ü", "ue");
        return s.replace("strasse", "str").replaceAll("[^a-z0-9]", "");
    }

    /** The point of a house number on a street part (clamped to the part's range). */
    static int[] housePoint(Street s, int number) {
        double f = s.to == s.from ? 0.5 : Math.max(0, Math.min(1, (number - s.from) / (double) (s.to - s.from)));
        return pointAt(s, f * s.length());
    }
    static int[] pointAt(Street s, double at) {
        for (int i = 1; i < s.pts.size(); i++) {
            Node p = s.pts.get(i - 1), q = s.pts.get(i);
            double l = dist(p, q);
            if (at <= l || i == s.pts.size() - 1) {
                double t = l == 0 ? 0 : Math.min(1, at / l);
                return new int[] { (int) Math.round(p.lon + t * (q.lon - p.lon)), (int) Math.round(p.lat + t * (q.lat - p.lat)) };
            }
            at -= l;
        }
        return new int[] { s.pts.get(0).lon, s.pts.get(0).lat };
    }
    /** House number nearest to a snapped point. */
    static int houseAt(Snap sn) {
        Street s = sn.e.st;
        double f = (sn.e.offset + sn.off) / Math.max(1, s.length());
        return s.from + (int) Math.round(f * (s.to - s.from));
    }
    /** The junction of two streets, or null. */
    static Node crossing(Street s, Street t) {
        for (Node n : s.pts) if (t.pts.contains(n)) return n;
        return null;
    }

    // ------------------------------------------------------------------ routing

    RouteResult route(int[] from, int[] to, boolean car, boolean fastest) {
        RouteResult r = new RouteResult(); r.car = car;
        Snap s = from == null ? null : snap(from[0], from[1], car);
        Snap d = to == null ? null : snap(to[0], to[1], car);
        if (s == null || s.d > MAX_SNAP) { r.code = 207; return r; }
        if (d == null || d.d > MAX_SNAP) { r.code = 208; return r; }
        if (dist(from[0], from[1], to[0], to[1]) < 5 || (s.e == d.e && Math.abs(s.off - d.off) < 5)) { r.code = 209; return r; }
        Map<Node, Double> best = new HashMap<>();
        Map<Node, Object[]> prev = new HashMap<>(); // node -> {edge, fwd, previous node or null}
        PriorityQueue<Object[]> pq = new PriorityQueue<>((x, y) -> Double.compare((Double) x[0], (Double) y[0]));
        if (allowed(s.e, true, car)) relax(best, prev, pq, s.e.b(), cost(s.e, s.e.len - s.off, car, fastest), s.e, true, null);
        if (allowed(s.e, false, car)) relax(best, prev, pq, s.e.a(), cost(s.e, s.off, car, fastest), s.e, false, null);
        while (!pq.isEmpty()) {
            Object[] top = pq.poll(); Node u = (Node) top[1];
            if ((Double) top[0] > best.get(u)) continue;
            for (Edge x : u.edges) {
                if (x.a() == u && allowed(x, true, car)) relax(best, prev, pq, x.b(), best.get(u) + cost(x, x.len, car, fastest), x, true, u);
                if (x.b() == u && allowed(x, false, car)) relax(best, prev, pq, x.a(), best.get(u) + cost(x, x.len, car, fastest), x, false, u);
            }
        }
        double bestCost = Double.MAX_VALUE; Node last = null; boolean lastFwd = true;
        if (allowed(d.e, true, car) && best.containsKey(d.e.a()) && best.get(d.e.a()) + cost(d.e, d.off, car, fastest) < bestCost) {
            bestCost = best.get(d.e.a()) + cost(d.e, d.off, car, fastest); last = d.e.a(); lastFwd = true;
        }
        if (allowed(d.e, false, car) && best.containsKey(d.e.b()) && best.get(d.e.b()) + cost(d.e, d.e.len - d.off, car, fastest) < bestCost) {
            bestCost = best.get(d.e.b()) + cost(d.e, d.e.len - d.off, car, fastest); last = d.e.b(); lastFwd = false;
        }
        List<Trav> items = new ArrayList<>();
        boolean direct = s.e == d.e && allowed(s.e, d.off > s.off, car)
                && cost(s.e, Math.abs(d.off - s.off), car, fastest) <= bestCost;
        if (direct) {
            items.add(new Trav(s.e, d.off > s.off, Math.abs(d.off - s.off), s.lon, s.lat));
        } else if (last == null) {
            r.code = 206; return r;
        } else {
            List<Trav> mid = new ArrayList<>();
            Node n = last;
            for (; prev.get(n)[2] != null; n = (Node) prev.get(n)[2]) {
                Object[] p = prev.get(n); Edge e = (Edge) p[0]; boolean fwd = (Boolean) p[1];
                Node j = fwd ? e.a() : e.b();
                mid.add(0, new Trav(e, fwd, e.len, j.lon, j.lat));
            }
            boolean sFwd = (Boolean) prev.get(n)[1]; // n: the first junction, reached from the start point
            double sLen = sFwd ? s.e.len - s.off : s.off;
            if (sLen >= 1) items.add(new Trav(s.e, sFwd, sLen, s.lon, s.lat));
            items.addAll(mid);
            Node j = lastFwd ? d.e.a() : d.e.b();
            items.add(new Trav(d.e, lastFwd, lastFwd ? d.off : d.e.len - d.off, j.lon, j.lat));
        }
        double t = 0, l = 0;
        for (int i = items.size() - 1; i >= 0; i--) { // distance and time to the destination
            Trav it = items.get(i);
            l += it.len; t += it.len / speed(it.e, car);
            it.len = l; it.time = t;
        }
        r.code = 100; r.items = items; r.dest = d;
        return r;
    }
    private static double cost(Edge e, double len, boolean car, boolean fastest) { return fastest ? len / speed(e, car) : len; }
    private static void relax(Map<Node, Double> best, Map<Node, Object[]> prev, PriorityQueue<Object[]> pq,
                              Node v, double c, Edge e, boolean fwd, Node from) {
        if (!best.containsKey(v) || c < best.get(v)) {
            best.put(v, c); prev.put(v, new Object[] { e, fwd, from }); pq.add(new Object[] { c, v });
        }
    }

    // ------------------------------------------------------------------ packets (RouteArray layout)

    static int geoAtomAttributes(Edge e, boolean car) {
        int dir = car && e.st.oneway ? 1 : 2;
        return (e.st.cls != 1030 ? ATTR_CITY : 0) | (e.st.cls >= 1070 ? ATTR_RESIDENTIAL : 0)
                | (e.st.round ? ATTR_ROUNDABOUT : 0) | (dir << DIR_SHIFT);
    }

    static int itemBytes(List<Trav> items, int i) {
        int n = 0;
        if (i > 0) for (Edge x : junction(items, i).edges) if (x != items.get(i).e && x != items.get(i - 1).e) n++;
        return 27 + 19 * n;
    }
    static int geoAtomBytes(Edge e) {
        String[] names = names(e);
        int n = 4 + 2 + 2 + 4 + 2 + 8 * e.pts.length + 1 + 16 + 2 + 1 + 1 + 1 + 1 + utf8(e.st.name).length;
        for (String s : names) n += 1 + utf8(s).length;
        return n;
    }
    private static Node junction(List<Trav> items, int i) { Trav t = items.get(i); return t.fwd ? t.e.a() : t.e.b(); }
    static String[] names(Edge e) {
        int[] mid = pointAt(e.st, e.offset + e.len / 2);
        int[] tile = tileOf(mid[0] / 1e5, mid[1] / 1e5, 13);
        return new String[] { e.st.name, "tile_X:" + tile[0], "tile_Y:" + tile[1] };
    }
    private static byte[] utf8(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return b.length > 255 ? java.util.Arrays.copyOf(b, 255) : b;
    }
    private static void str8(DataOutputStream o, String s) throws IOException { byte[] b = utf8(s); o.writeByte(b.length); o.write(b); }

    /**
     * One packet: items [from, to) of route 0, the geo atoms they need that earlier packets did not
     * carry (sent is updated), the destination and the route header in packet 0.
     */
    static byte[] packet(RouteResult r, int from, int to, Set<Integer> sent) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        List<Trav> items = r.items;
        Trav last = items.get(items.size() - 1);
        if (from == 0) {
            o.writeByte(1); o.writeInt(r.dest.lon); o.writeInt(r.dest.lat); o.writeInt(last.e.id);
        } else o.writeByte(0);
        List<Edge> atoms = new ArrayList<>();
        for (int i = from; i < to; i++) if (sent.add(items.get(i).e.id)) atoms.add(items.get(i).e);
        if (atoms.isEmpty()) o.writeByte(0);
        else {
            o.writeByte(1); o.writeShort(atoms.size());
            for (Edge e : atoms) writeGeoAtom(o, e, r.car);
        }
        o.writeByte(1); o.writeShort(1); o.writeShort(0); // one route, id 0
        if (from == 0) {
            o.writeByte(1); o.writeInt((int) Math.round(items.get(0).len)); o.writeInt((int) Math.round(items.get(0).time));
            o.writeShort(0xFFFF); o.writeInt(0);
        } else o.writeByte(0);
        o.writeShort(to - from);
        for (int i = from; i < to; i++) {
            Trav t = items.get(i);
            o.writeInt(t.lon); o.writeInt(t.lat);
            o.writeInt((int) Math.round(t.len)); o.writeInt((int) Math.round(t.time));
            o.writeInt(t.e.id);
            int attr = geoAtomAttributes(t.e, r.car) | (t.fwd ? 0 : ATTR_INVERTED);
            boolean isDest = i == items.size() - 1;
            o.writeInt(attr); o.writeByte(isDest ? 1 : 0);
            List<Edge> ok = new ArrayList<>(), no = new ArrayList<>();
            List<Boolean> okOut = new ArrayList<>(), noOut = new ArrayList<>();
            if (i > 0) {
                Node j = junction(items, i);
                for (Edge x : j.edges) {
                    if (x == t.e || x == items.get(i - 1).e) continue;
                    boolean out = x.a() == j;
                    if (allowed(x, out, r.car)) { ok.add(x); okOut.add(out); } else { no.add(x); noOut.add(out); }
                }
            }
            writeCrossroads(o, ok, okOut, i > 0 ? junction(items, i) : null, r);
            writeCrossroads(o, no, noOut, i > 0 ? junction(items, i) : null, r);
        }
        o.flush();
        return bo.toByteArray();
    }
    private static void writeCrossroads(DataOutputStream o, List<Edge> xs, List<Boolean> outs, Node j, RouteResult r) throws IOException {
        o.writeByte(xs.size());
        for (int k = 0; k < xs.size(); k++) {
            Edge x = xs.get(k); boolean out = outs.get(k);
            Node p = out ? x.pts[1] : x.pts[x.pts.length - 2]; // the street's first point away from the junction
            int dir = !r.car || !x.st.oneway ? 2 : out ? 1 : 3;
            int attr = (geoAtomAttributes(x, r.car) & ~(3 << DIR_SHIFT)) | (dir << DIR_SHIFT);
            o.writeInt(x.id); o.writeInt(p.lon); o.writeInt(p.lat); o.writeShort(x.st.cls); o.writeInt(attr);
            o.writeByte(x == r.dest.e ? 1 : 0);
        }
    }
    private static void writeGeoAtom(DataOutputStream o, Edge e, boolean car) throws IOException {
        int cls = e.st.cls;
        o.writeInt(e.id); o.writeShort(cls);
        o.writeByte(cls == 1010 ? 'A' : cls >= 1020 && cls <= 1050 ? 'B' : 'S');
        o.writeByte(cls == 1030 ? 2 : cls == 1040 ? 4 : cls == 1050 ? 5 : cls == 1080 ? 6 : cls == 1070 ? 7 : 8);
        o.writeInt(geoAtomAttributes(e, car));
        o.writeShort(e.pts.length);
        int l = Integer.MAX_VALUE, b = Integer.MAX_VALUE, rt = Integer.MIN_VALUE, tp = Integer.MIN_VALUE;
        for (Node n : e.pts) {
            o.writeInt(n.lon); o.writeInt(n.lat);
            l = Math.min(l, n.lon); rt = Math.max(rt, n.lon); b = Math.min(b, n.lat); tp = Math.max(tp, n.lat);
        }
        o.writeByte(1); // country number (not 48/49, which mean miles)
        o.writeInt(l); o.writeInt(tp); o.writeInt(rt); o.writeInt(b);
        o.writeByte(e.st.speed); o.writeByte(0); // speed limit, little-endian u16
        String[] names = names(e);
        o.writeByte(names.length);
        for (String s : names) str8(o, s);
        o.writeByte(1); str8(o, e.st.name); // route names: the street name is spoken as "from street"
        o.writeByte(0); // no signposts
    }

    // ------------------------------------------------------------------ tiles

    static int[] tileOf(double lon, double lat, int z) {
        int n = 1 << z;
        int x = (int) Math.floor((lon + 180) / 360 * n);
        int y = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * n);
        return new int[] { x, y };
    }
    /**
     * Tile body: count 1, {x, y, zoom, status}, then the roads in the tile (id, class, speed, points).
     * Status 100 for the tiles of the town's map area (those its roads touch and their neighbours,
     * which may hold no road), 101 beyond it: the client asks again at once for a displayed tile that
     * is not 100, so the area the map shows around the town must answer 100.
     */
    byte[] tile(int x, int y, int z) throws IOException {
        boolean area = false;
        for (Node p : nodes.values()) {
            int[] t = tileOf(p.lon / 1e5, p.lat / 1e5, z);
            area |= Math.abs(t[0] - x) <= 1 && Math.abs(t[1] - y) <= 1;
        }
        double n = 1 << z;
        double w = x / n * 360 - 180, e = (x + 1) / n * 360 - 180;
        double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
        double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n))));
        List<Edge> in = new ArrayList<>();
        for (Edge ed : edges) {
            for (Node p : ed.pts) {
                if (p.lon / 1e5 >= w && p.lon / 1e5 <= e && p.lat / 1e5 >= south && p.lat / 1e5 <= north) { in.add(ed); break; }
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(1); o.writeInt(x); o.writeInt(y); o.writeInt(z); o.writeInt(area ? 100 : 101);
        o.writeInt(in.size());
        for (Edge ed : in) {
            o.writeInt(ed.id); o.writeShort(ed.st.cls); o.writeByte(ed.st.speed); o.writeShort(ed.pts.length);
            for (Node p : ed.pts) { o.writeInt(p.lon); o.writeInt(p.lat); }
        }
        return bo.toByteArray();
    }
}
