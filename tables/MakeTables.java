import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Builds the advisor's raw tables from their readable sources: java tables/MakeTables.java tables res/raw
 * Each table becomes a sequence of DataOutputStream.writeUTF records (as CConfiguration reads them).
 * Sources: lines "key = value" (generalproperties, soa, spokendistances, routenumbers), "key v0 .. v5" (sod),
 * and for decisiontables blocks of "table Name", "vars V1 V2 ..", rows "value1 value2 .. -> Result".
 * Empty lines and lines starting with "//" are skipped.
 */
public class MakeTables {
    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        Files.createDirectories(out);
        for (String name : new String[] {"generalproperties", "soa", "spokendistances", "routenumbers", "sod", "decisiontables"}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            List<String[]> rows = new ArrayList<>();
            String table = null;
            String[] vars = null;
            for (String line : Files.readAllLines(in.resolve(name + ".txt"), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("//")) continue;
                if (name.equals("sod")) {
                    for (String s : line.trim().split("\\s+")) dos.writeUTF(s);
                } else if (!name.equals("decisiontables")) {
                    int eq = line.indexOf(" = ");
                    dos.writeUTF(line.substring(0, eq).trim());
                    dos.writeUTF(line.substring(eq + 3));
                } else if (line.startsWith("table ")) {
                    writeTable(dos, table, vars, rows);
                    table = line.substring(6).trim();
                } else if (line.startsWith("vars ")) {
                    vars = line.substring(5).trim().split("\\s+");
                } else {
                    String[] parts = line.split("->");
                    List<String> row = new ArrayList<>(Arrays.asList(parts[0].trim().split("\\s+")));
                    row.add(parts[1].trim());
                    rows.add(row.toArray(new String[0]));
                }
            }
            writeTable(dos, table, vars, rows);
            dos.close();
            // written whole and then renamed, so a build running in parallel never reads half a file
            Path tmp = Files.createTempFile(out, "." + name, ".tmp"); // hidden: aapt skips it
            Files.write(tmp, bytes.toByteArray());
            Files.move(tmp, out.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    private static void writeTable(DataOutputStream dos, String table, String[] vars, List<String[]> rows) throws IOException {
        if (table == null) return;
        dos.writeUTF(table);
        dos.writeByte(vars.length);
        for (String v : vars) dos.writeUTF(v);
        dos.writeByte(rows.size());
        for (String[] row : rows) {
            if (row.length != vars.length + 1) throw new IOException(table + ": row " + String.join(" ", row));
            for (String v : row) dos.writeUTF(v);
        }
        rows.clear();
    }
}
