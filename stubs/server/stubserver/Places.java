package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Collator;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Places (POIs) of the replacement navigation server, a stand-in for the maker's local-search
 * service, which can't be had: reads stubs/data/pois.txt and answers lsPoiList, lsPoiDetails and
 * poiGallery in the layouts LocalSearchWorkflow reads; images are plain generated PNGs.
 */
final class Places {
    static final class Poi {
        int id, lon, lat, images; String name, cat, street, house, phone, fax, mail, web, hours, info; String[] tags; long since;
        final List<String[]> comments = new ArrayList<>(); // author id, author, date ms, rating, title, text
        int ratingAvg() { int s = 0; for (String[] c : comments) s += Integer.parseInt(c[3]); return comments.isEmpty() ? 0 : s * 100 / comments.size(); }
    }
    static final class Hit { Poi p; int dist, score; Hit(Poi p, int dist, int score) { this.p = p; this.dist = dist; this.score = score; } }

    final Map<Integer, Poi> pois = new LinkedHashMap<>();
    final List<Integer> seedFavourites = new ArrayList<>();
    private final RoadNet net;

    Places(Path file, RoadNet net) throws IOException {
        this.net = net;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.length() > 2 ? line.substring(2).split("\\|", -1) : new String[0];
            if (line.startsWith("P ")) {
                Poi p = new Poi();
                p.id = Integer.parseInt(f[0]); p.name = f[1]; p.cat = f[2]; p.street = f[3]; p.house = f[4];
                p.phone = f[5]; p.fax = f[6]; p.mail = f[7]; p.web = f[8]; p.hours = f[9];
                p.tags = f[10].isEmpty() ? new String[0] : f[10].split(","); p.info = f[11];
                p.images = Integer.parseInt(f[12]); p.since = millis(f[13]);
                RoadNet.Street s = net.findStreets(p.street, false).stream()
                        .filter(x -> Integer.parseInt(p.house) >= x.from && Integer.parseInt(p.house) <= x.to).findFirst()
                        .orElse(net.findStreets(p.street, false).get(0));
                int[] pt = RoadNet.housePoint(s, Integer.parseInt(p.house));
                p.lon = pt[0]; p.lat = pt[1];
                pois.put(p.id, p);
            } else if (line.startsWith("C ")) {
                pois.get(Integer.parseInt(f[0])).comments.add(new String[] { f[1], f[2], "" + millis(f[3]), f[4], f[5], f[6] });
            } else if (line.startsWith("F ")) {
                for (String id : f[0].split(",")) seedFavourites.add(Integer.parseInt(id.trim()));
            }
        }
    }
    static long millis(String date) { return LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); }

    /** Where: "lon;lat" in degrees, or free text (street [number], place name, city or postcode). */
    int[] where(String where) {
        if (where == null) return null;
        String w = where.trim();
        if (w.matches("-?[0-9.]+\\s*;\\s*-?[0-9.]+")) {
            String[] f = w.split(";");
            double lon = Double.parseDouble(f[0].trim()), lat = Double.parseDouble(f[1].trim());
            return Math.abs(lon) > 1000 ? new int[] { (int) lon, (int) lat } : new int[] { (int) (lon * 1e5), (int) (lat * 1e5) };
        }
        for (String part : w.split(",")) {
            String t = part.trim();
            if (t.isEmpty()) continue;
            if (RoadNet.norm(t).equals(RoadNet.norm(net.city)) || t.equals(net.postcode)) return new int[] { net.cLon, net.cLat };
            String num = t.replaceAll("^.*?\\s(\\d+)\\s*[a-zA-Z]?$", "$1");
            String street = num.equals(t) ? t : t.substring(0, t.lastIndexOf(num)).trim();
            for (RoadNet.Street s : net.findStreets(street, true)) {
                if (num.equals(t)) return RoadNet.pointAt(s, s.length() / 2);
                int n = Integer.parseInt(num);
                if (n >= s.from && n <= s.to) return RoadNet.housePoint(s, n);
            }
            for (Poi p : pois.values()) if (p.name.toLowerCase(Locale.ROOT).contains(t.toLowerCase(Locale.ROOT))) return new int[] { p.lon, p.lat };
        }
        return null;
    }

    /** Matching places near a point; returns {within radius sorted, count beyond radius}. */
    Object[] search(int[] at, int radius, String what, String category, String keyword, String sort) {
        List<Hit> in = new ArrayList<>(); int beyond = 0;
        String[] words = what == null ? new String[0] : what.toLowerCase(Locale.ROOT).split("[\\s,;]+");
        String[] keys = keyword == null ? new String[0] : keyword.split(";");
        next:
        for (Poi p : pois.values()) {
            if (category != null && !category.isEmpty() && !p.cat.equalsIgnoreCase(category)) continue;
            for (String k : keys) if (!k.isEmpty() && !hasTag(p, k)) continue next;
            int score = 0;
            for (String w : words) {
                if (w.isEmpty()) continue;
                int s = (p.name.toLowerCase(Locale.ROOT).contains(w) ? 3 : 0) + (p.cat.toLowerCase(Locale.ROOT).contains(w) ? 2 : 0)
                        + (String.join(",", p.tags).toLowerCase(Locale.ROOT).contains(w) ? 2 : 0) + (p.info.toLowerCase(Locale.ROOT).contains(w) ? 1 : 0);
                if (s == 0) continue next;
                score += s;
            }
            int d = (int) RoadNet.dist(at[0], at[1], p.lon, p.lat);
            if (d <= radius) in.add(new Hit(p, d, score)); else beyond++;
        }
        Comparator<Hit> byDist = Comparator.comparingInt(h -> h.dist);
        Collator col = Collator.getInstance(Locale.GERMAN);
        Comparator<Hit> c = "distance".equals(sort) ? byDist
                : "name".equals(sort) ? (x, y) -> col.compare(x.p.name, y.p.name)
                : "rating".equals(sort) ? Comparator.<Hit>comparingInt(h -> -h.p.ratingAvg()).thenComparing(h -> -h.p.comments.size()).thenComparing(byDist)
                : Comparator.<Hit>comparingInt(h -> -h.score).thenComparing(byDist);
        in.sort(c);
        return new Object[] { in, beyond };
    }
    static boolean hasTag(Poi p, String k) {
        for (String t : p.tags) if (t.equalsIgnoreCase(k.trim())) return true;
        return false;
    }

    /** lsPoiList body: version, refinement keywords, no ads, no related searches, beyond-radius count, the list. */
    byte[] listBody(List<Hit> page, List<Hit> all, int beyond, String keyword, String imageBase) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(1);
        Map<String, Integer> freq = new LinkedHashMap<>();
        for (Hit h : all) for (String t : h.p.tags) if (keyword == null || !(";" + keyword + ";").toLowerCase(Locale.ROOT).contains(";" + t.toLowerCase(Locale.ROOT) + ";")) freq.merge(t, 1, Integer::sum);
        List<String> kw = new ArrayList<>(freq.keySet());
        kw.sort(Comparator.comparingInt(k -> -freq.get(k)));
        kw = kw.subList(0, Math.min(6, kw.size()));
        o.writeInt(kw.size());
        for (String k : kw) str16(o, k);
        o.writeInt(0); o.writeInt(0); o.writeInt(beyond); o.writeInt(0);
        o.writeInt(1); o.writeInt(page.size());
        for (Hit h : page) {
            Poi p = h.p;
            o.writeLong(p.id); o.writeInt(h.dist);
            str16(o, new Locale("", net.iso).getDisplayCountry(Locale.GERMAN)); str16(o, net.city); str16(o, net.postcode);
            str16(o, p.street); str16(o, p.house);
            o.writeLong(p.lon); o.writeLong(p.lat);
            str16(o, p.name); str16(o, p.info); str16(o, p.cat); str16(o, p.hours);
            str16(o, p.web); str16(o, p.phone); str16(o, p.fax); str16(o, p.mail);
            o.writeLong(p.since); o.writeLong(p.since);
            o.writeInt(p.tags.length);
            for (String t : p.tags) str16(o, t);
            o.writeInt(p.ratingAvg()); o.writeInt(p.comments.size());
            byte[] small = png(24, 24, color(p.cat, 0));
            o.writeInt(small.length); o.write(small);
            str16(o, p.images > 0 ? imageBase + p.id + ".png" : "");
            o.writeInt(p.comments.size());
        }
        return bo.toByteArray();
    }

    /** lsPoiDetails body: the authors, then the comments (author id, date, title, text), paged. */
    byte[] commentsBody(Poi p, int page, int items) throws IOException {
        List<String[]> cs = p.comments.subList(Math.min(p.comments.size(), (page - 1) * items), Math.min(p.comments.size(), page * items));
        Map<String, String> users = new LinkedHashMap<>();
        for (String[] c : cs) users.put(c[0], c[1]);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(1); o.writeInt(users.size());
        for (Map.Entry<String, String> u : users.entrySet()) { o.writeLong(Long.parseLong(u.getKey())); str16(o, u.getValue()); o.writeInt(0); }
        o.writeInt(1); o.writeInt(cs.size());
        for (String[] c : cs) { o.writeLong(Long.parseLong(c[0])); o.writeLong(Long.parseLong(c[2])); str16(o, c[4]); str16(o, c[5]); }
        return bo.toByteArray();
    }

    /** poiGallery body: version, total images, images in this page (1), the image. */
    byte[] galleryBody(Poi p, int n) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        byte[] img = png(160, 120, color(p.cat, n));
        o.writeShort(1); o.writeInt(p.images); o.writeInt(1); o.writeInt(img.length); o.write(img);
        return bo.toByteArray();
    }

    static void str16(DataOutputStream o, String s) throws IOException {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        o.writeShort(b.length); o.write(b);
    }

    /** A colour per category, a little lighter for each further image number. */
    static int color(String cat, int n) {
        int[] base = { 0xC0392B, 0xD35400, 0x8E44AD, 0x2980B9, 0x16A085, 0x7F6000, 0x2C3E50, 0x27AE60 };
        int c = base[Math.floorMod(cat.hashCode(), base.length)];
        int r = Math.min(255, (c >> 16) + 24 * n), g = Math.min(255, ((c >> 8) & 255) + 24 * n), b = Math.min(255, (c & 255) + 24 * n);
        return (r << 16) | (g << 8) | b;
    }

    /** A plain PNG of one colour with a light square in the middle (RGB, 8 bit). */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    boolean in = x > w / 3 && x < 2 * w / 3 && y > h / 3 && y < 2 * h / 3;
                    int c = in ? 0xF0F0F0 : rgb;
                    raw.write(c >> 16); raw.write((c >> 8) & 255); raw.write(c & 255);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw.toByteArray()); }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream ih = new DataOutputStream(ihdr);
            ih.writeInt(w); ih.writeInt(h); ih.write(new byte[] { 8, 2, 0, 0, 0 });
            chunk(o, "IHDR", ihdr.toByteArray()); chunk(o, "IDAT", z.toByteArray()); chunk(o, "IEND", new byte[0]);
            return bo.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.writeInt(data.length); o.write(t); o.write(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        o.writeInt((int) crc.getValue());
    }

    static <T> List<T> page(List<T> all, int page, int items) {
        int from = Math.max(0, (page - 1) * items);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + items));
    }
}
