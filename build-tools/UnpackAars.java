// Build tool (JDK source-file mode, run by exec-maven-plugin): puts the classes of the AARs that
// maven-dependency-plugin copied onto the class path, since Maven cannot read AARs itself.
// Usage: java UnpackAars.java <aars dir> <classes dir> <test classes dir>
// <aars dir>/main holds the runtime AARs (-> classes), <aars dir>/test all AARs (the rest -> test classes).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aars = Path.of(args[0]);
        Set<String> main = names(aars.resolve("main"));
        // Main AARs are unpacked into classes first. The test pass then takes only the AARs not in
        // main, so no AAR is unpacked into both folders.
        unpackAll(aars.resolve("main"), main, Path.of(args[1]), true);
        unpackAll(aars.resolve("test"), main, Path.of(args[2]), false);
    }

    static Set<String> names(Path dir) throws IOException {
        // A missing folder yields an empty set, and TreeSet sorting keeps the stamp text stable
        // across runs.
        Set<String> names = new TreeSet<>();
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "*.aar")) {
                for (Path p : s) names.add(p.getFileName().toString());
            }
        }
        return names;
    }

    static void unpackAll(Path dir, Set<String> main, Path out, boolean isMain) throws IOException {
        // The stamp lists what was unpacked; an unchanged list is not unpacked again.
        List<String> todo = new ArrayList<>();
        // isMain == main.contains(n) selects main AARs for the main pass and all others for the
        // test pass.
        for (String n : names(dir)) if (isMain == main.contains(n)) todo.add(n);
        Path stamp = out.resolve("META-INF/aars.unpacked");
        String list = String.join("\n", todo);
        if (Files.exists(stamp) && Files.readString(stamp).equals(list)) return;
        // Service files from several jars share one path, so their lines are gathered here rather
        // than copied over one another.
        Map<String, Set<String>> services = new TreeMap<>();
        for (String n : todo) {
            try (ZipFile aar = new ZipFile(dir.resolve(n).toFile())) {
                for (ZipEntry e : Collections.list(aar.entries())) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unpackJar(aar.getInputStream(e), out, services);
                    }
                }
            }
        }
        for (Map.Entry<String, Set<String>> s : services.entrySet()) {
            Path p = out.resolve(s.getKey());
            Set<String> lines = new LinkedHashSet<>();
            // Lines already in the file are kept and duplicates dropped; the folder exists because
            // unpackJar created it before reading the entry.
            if (Files.exists(p)) lines.addAll(Files.readAllLines(p));
            lines.addAll(s.getValue());
            Files.write(p, lines);
        }
        Files.createDirectories(stamp.getParent());
        // The stamp is written last, so an interrupted run is redone on the next build.
        Files.writeString(stamp, list);
    }

    static void unpackJar(InputStream in, Path out, Map<String, Set<String>> services) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            // Jar manifests, signature files and module-info.class are skipped, since many jars
            // carry them at the same path.
            if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.matches("META-INF/[^/]*\\.(SF|RSA|DSA)")
                    || name.endsWith("module-info.class")) continue;
            Path target = out.resolve(name).normalize();
            // Entries whose normalized path would leave the output folder are skipped.
            if (!target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            if (name.startsWith("META-INF/services/")) {
                for (String line : new String(jar.readAllBytes()).split("\n")) {
                    if (!line.isBlank()) services.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(line.trim());
                }
            } else {
                // Copies just the current entry, because the stream ends at that entry's end; a
                // later jar's file at the same path replaces an earlier one.
                Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
