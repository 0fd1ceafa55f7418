// Build tool (JDK source-file mode, run by exec-maven-plugin): the app's resources without the Android SDK.
// Takes the res/ of every AAR (patched for Debian's aapt v1 and its API 29 framework-res.apk), merges the
// manifests, runs aapt into target/android/resources.ap_, checks the ids pinned by the committed R.java,
// writes one R class per AAR package and Robolectric's com/android/tools/test_config.properties.
// Usage: java AndroidResources.java <project dir> <target dir> <framework-res.apk>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Everything runs as one pass in main. The helpers are static, and the steps share only files
 * under target/android and the lines of aapt's R.txt.
 */
public class AndroidResources {
    static final String APP_PACKAGE = "ru.melraren.diaone";
    /**
     * Written into uses-sdk only when the app's own manifest has none.
     */
    static final String MIN_SDK = "26", TARGET_SDK = "35";
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";
    // Framework attribute newer than API 29: dropped for aapt, put back into styleable arrays of the R classes.
    static final String LSTAR_ID = "0x01010647";
    // Manifest attributes newer than API 29 that aapt v1 cannot compile (read by no code under Robolectric).
    static final Set<String> NEWER_MANIFEST_ATTRS = Set.of("dataExtractionRules");

    /**
     * One unpacked AAR: file is its file name, pkg the package attribute of its manifest (null
     * when it has none), dir the folder holding its manifest, R.txt and res/, and test is true
     * when it appears only among the test AARs.
     */
    record Aar(String file, String pkg, Path dir, boolean test) {}

    public static void main(String[] args) throws Exception {
        // Both roots are made absolute, so the paths later written into test_config.properties
        // hold from any working directory.
        Path project = Path.of(args[0]).toAbsolutePath(), target = Path.of(args[1]).toAbsolutePath();
        Path out = target.resolve("android");
        // The whole android output is rebuilt on each run, so files from AARs that are no longer
        // present cannot linger in assets or res.
        deleteTree(out);
        Files.createDirectories(out.resolve("assets"));
        // The app's assets go in first. extract then writes AAR assets into the same folder, and
        // those overwrite an app file at the same path.
        copyTree(project.resolve("src/main/assets"), out.resolve("assets"));

        // Only names are kept here; membership in this set is what marks an AAR as not test-only.
        Set<String> mainAars = new TreeSet<>();
        try (DirectoryStream<Path> s = Files.newDirectoryStream(target.resolve("aars/main"), "*.aar")) {
            for (Path p : s) mainAars.add(p.getFileName().toString());
        }
        List<Aar> aars = new ArrayList<>();
        // aars/test holds every AAR, so only it is unpacked. Sorting fixes the order of -S
        // folders, manifest merging and R class writing from run to run.
        try (DirectoryStream<Path> s = Files.newDirectoryStream(target.resolve("aars/test"), "*.aar")) {
            List<Path> files = new ArrayList<>();
            s.forEach(files::add);
            Collections.sort(files);
            for (Path p : files) {
                String name = p.getFileName().toString();
                aars.add(extract(p, out.resolve("aars").resolve(name.replaceAll("\\.aar$", "")), out.resolve("assets"),
                        !mainAars.contains(name)));
            }
        }

        Path manifest = out.resolve("AndroidManifest.xml");
        mergeManifests(project.resolve("src/main/AndroidManifest.xml"), aars, manifest);

        // The app's res is the first -S folder, followed by each AAR's in file-name order;
        // --auto-add-overlay lets the later folders add resources the app does not declare.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", args[2], "-S", project.resolve("src/main/res").toString()));
        for (Aar aar : aars) {
            // An AAR without resources has no res folder and adds no -S.
            if (Files.isDirectory(aar.dir.resolve("res"))) cmd.addAll(List.of("-S", aar.dir.resolve("res").toString()));
        }
        Path rJava = out.resolve("r");
        Files.createDirectories(rJava);
        // --output-text-symbols writes R.txt into out, which the rest of main reads; resources.ap_
        // is the package the properties file points to.
        cmd.addAll(List.of("-F", out.resolve("resources.ap_").toString(), "-J", rJava.toString(),
                "--output-text-symbols", out.toString()));
        // inheritIO sends aapt's messages to the build log. A non-zero exit stops the build before
        // any R class is written.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) fail("aapt failed");

        // Lines take three forms: int attr name 0x7f010000, int[] styleable Name { ids }, and int
        // styleable Name_attr 3. Both checks below parse these forms.
        List<String> full = Files.readAllLines(out.resolve("R.txt"));
        checkPinnedIds(project.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/R.java"), full);
        writeLibraryRClasses(aars, full, target.resolve("generated-sources/r"), target.resolve("generated-test-sources/r"));

        // The file goes under com/android/tools in test-classes so Robolectric finds it on the
        // test class path.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_merged_assets=" + out.resolve("assets") + "\n"
                + "android_resource_apk=" + out.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static void fail(String message) {
        // Exits with status 1, so no caller continues after it; the non-zero status is what fails
        // the calling build step.
        System.err.println("AndroidResources: " + message);
        System.exit(1);
    }

    // Unzips AndroidManifest.xml, R.txt, res/ (patched) and assets/ of one AAR.
    static Aar extract(Path file, Path dir, Path assets, boolean test) throws Exception {
        // Entries under assets/ lose that prefix (substring(7)) and land in the shared assets
        // folder, while the other kept entries stay under this AAR's own dir.
        try (ZipFile zip = new ZipFile(file.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                Path to;
                if (name.equals("AndroidManifest.xml") || name.equals("R.txt") || name.startsWith("res/")) to = dir.resolve(name);
                else if (name.startsWith("assets/")) to = assets.resolve(name.substring(7));
                else continue;
                byte[] data = zip.getInputStream(e).readAllBytes();
                // Only XML under res/ goes through patchRes; binary resources are written as read.
                // A null result means the entry is not written at all.
                if (name.startsWith("res/") && name.endsWith(".xml")) {
                    String patched = patchRes(name, new String(data, "UTF-8"));
                    if (patched == null) continue;
                    data = patched.getBytes("UTF-8");
                }
                Files.createDirectories(to.getParent());
                Files.write(to, data);
            }
        }
        String pkg = null;
        Path m = dir.resolve("AndroidManifest.xml");
        // An AAR without a manifest keeps pkg null and is later left out of manifest merging and R
        // class writing.
        if (Files.exists(m)) pkg = parse(m).getDocumentElement().getAttribute("package");
        return new Aar(file.getFileName().toString(), pkg, dir, test);
    }

    // What aapt v1 with an API 29 framework refuses; null drops the file.
    static String patchRes(String name, String xml) {
        // A values-v30 to values-v39 file that names any @android:color/system_ colour is dropped
        // whole rather than edited.
        if (name.matches("res/values-v3\\d/.*") && xml.contains("@android:color/system_")) return null;
        // Rewrites the id element into the item form, e.g. <id name="tag"/> and <id
        // name="tag"></id> both become <item type="id" name="tag"/>.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // lStar is removed in all three places it can appear: as an XML attribute, as a style item
        // and as a declare-styleable entry. writeLibraryRClasses later restores it through
        // LSTAR_ID.
        return xml.replaceAll("\\s+android:lStar=\"[^\"]*\"", "")
                .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    static Document parse(Path file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what lets getAttributeNS and getNamespaceURI tell the android and
        // tools namespaces apart.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(file.toFile());
    }

    // The app's manifest plus every AAR's permissions, features and application components.
    static void mergeManifests(Path appManifest, List<Aar> aars, Path out) throws Exception {
        Document doc = parse(appManifest);
        Element root = doc.getDocumentElement();
        // Library permissions and features are inserted before this element, and library
        // components are appended inside it.
        Element app = child(root, "application");
        // A uses-sdk is added as the first child only when the app manifest lacks one, so an
        // app-declared one is never overridden.
        if (child(root, "uses-sdk") == null) {
            Element sdk = doc.createElement("uses-sdk");
            sdk.setAttributeNS(ANDROID, "android:minSdkVersion", MIN_SDK);
            sdk.setAttributeNS(ANDROID, "android:targetSdkVersion", TARGET_SDK);
            root.insertBefore(sdk, root.getFirstChild());
        }
        for (Aar aar : aars) {
            Path m = aar.dir.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Element libRoot = parse(m).getDocumentElement();
            for (Element e : children(libRoot)) {
                String tag = e.getTagName();
                // A permission or feature is copied only if no element with the same tag and
                // android:name exists yet, so each appears once however many AARs declare it.
                if (tag.matches("uses-permission|uses-permission-sdk-23|permission|uses-feature")) {
                    // importNode is needed because DOM nodes from the library document cannot be
                    // inserted into doc directly.
                    if (find(root, tag, name(e)) == null) root.insertBefore(doc.importNode(e, true), app);
                } else if (tag.equals("application")) {
                    for (Element c : children(e)) {
                        Element imported = (Element) doc.importNode(c, true);
                        String n = imported.getAttributeNS(ANDROID, "name");
                        // Relative class names are qualified with the AAR package, so both ".Foo"
                        // and "Foo" become pkg.Foo. A name that already has an inner dot is left
                        // alone, and meta-data names are keys, not classes, so they are never
                        // rewritten.
                        if (!c.getTagName().equals("meta-data") && (n.startsWith(".") || !n.contains("."))) {
                            imported.setAttributeNS(ANDROID, "android:name", aar.pkg + (n.startsWith(".") ? "" : ".") + n);
                        }
                        // Matching uses the qualified name, so a component declared twice, by two
                        // AARs or by the app and an AAR, ends up as one element.
                        Element existing = find(app, imported.getTagName(), name(imported));
                        if (existing == null) app.appendChild(imported);
                        else mergeInto(existing, imported);
                    }
                }
            }
        }
        // Cleaning runs after merging, so attributes and placeholders imported from AARs are
        // handled too.
        clean(root);
        // Once every tools: attribute is gone, the root's tools namespace declaration is dropped
        // as well.
        root.removeAttribute("xmlns:tools");
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }

    // Same-named components (androidx.startup's InitializationProvider): attributes and children joined.
    static void mergeInto(Element existing, Element extra) {
        // Attributes the existing element lacks are added; where both have one, the existing value
        // wins.
        NamedNodeMap attrs = extra.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (!existing.hasAttributeNS(a.getNamespaceURI(), a.getLocalName())) {
                existing.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
            }
        }
        // A child is added unless the existing element already has an equal node or a child with
        // the same non-empty android:name. appendChild moves c out of extra, which works here
        // because children returned a copy; two providers whose meta-data name different
        // initializers thus end up as one provider holding both.
        for (Element c : children(extra)) {
            boolean present = false;
            for (Element have : children(existing)) present |= have.isEqualNode(c) || (!name(c).isEmpty() && name(c).equals(name(have)));
            if (!present) existing.appendChild(c);
        }
    }

    // ${applicationId} replaced; tools: attributes and framework attributes newer than API 29 dropped.
    static void clean(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // The loop walks backwards because removing from the live NamedNodeMap shifts the later
        // indexes.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (TOOLS.equals(a.getNamespaceURI()) || (ANDROID.equals(a.getNamespaceURI()) && NEWER_MANIFEST_ATTRS.contains(a.getLocalName()))) {
                e.removeAttributeNode(a);
            } else {
                // Each kept attribute gets ${applicationId} replaced, e.g.
                // ${applicationId}.provider becomes APP_PACKAGE followed by .provider.
                a.setValue(a.getValue().replace("${applicationId}", APP_PACKAGE));
            }
        }
        // next is read before any removal, since a removed node no longer has a next sibling.
        // Stripping whitespace-only text keeps the indenting transformer from mixing the old line
        // breaks with its own.
        for (Node n = e.getFirstChild(), next; n != null; n = next) {
            next = n.getNextSibling();
            if (n instanceof Text && n.getTextContent().isBlank()) e.removeChild(n);
        }
        // The recursion covers the whole tree, including components imported from AARs.
        for (Element c : children(e)) clean(c);
    }

    static String name(Element e) {
        // Gives an empty string, not null, when there is no android:name, so the equals checks in
        // callers never meet null.
        return e.getAttributeNS(ANDROID, "name");
    }

    static Element find(Element parent, String tag, String name) {
        for (Element c : children(parent)) if (c.getTagName().equals(tag) && name(c).equals(name)) return c;
        return null;
    }

    static Element child(Element parent, String tag) {
        for (Element c : children(parent)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    static List<Element> children(Element parent) {
        // Builds a snapshot list of element children only, so callers may insert, move or remove
        // nodes while looping over it.
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element el) list.add(el);
        return list;
    }

    /**
     * Matches lines of the form int type name 0xhex. Index lines with a decimal value, such as int
     * styleable Foo_bar 2, do not match.
     */
    static final Pattern SYMBOL = Pattern.compile("int (\\w+) (\\w+) (0x[0-9a-f]+)");
    /**
     * Captures the styleable name and the comma-separated ids between the braces, which may be
     * empty.
     */
    static final Pattern ARRAY = Pattern.compile("int\\[\\] styleable (\\w+) \\{ *(.*?) *\\}");

    // The committed R.java is the app's R: every id it names must be the one aapt gave.
    static void checkPinnedIds(Path rJava, List<String> full) throws IOException {
        // Keys are type/name, e.g. id/button maps to the hex id aapt assigned.
        Map<String, String> ids = new HashMap<>();
        for (String line : full) {
            Matcher m = SYMBOL.matcher(line);
            if (m.matches()) ids.put(m.group(1) + "/" + m.group(2), m.group(3));
        }
        String type = null;
        List<String> wrong = new ArrayList<>();
        // A line declaring a class sets the current type (id, string and so on); the outer class R
        // line sets R, which has no fields of its own.
        Pattern cls = Pattern.compile("class (\\w+)"), field = Pattern.compile("int (\\w+) = (0x[0-9a-fA-F]+);");
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find() && !f.group(2).toLowerCase().equals(ids.get(type + "/" + f.group(1)))) {
                wrong.add(type + "/" + f.group(1) + " is " + f.group(2) + " in R.java, " + ids.get(type + "/" + f.group(1)) + " from aapt");
            }
        }
        // All mismatches are gathered first, so one run lists every id that needs pinning.
        if (!wrong.isEmpty()) fail("ids differ from the committed R.java (pin them in res/values/public.xml):\n  " + String.join("\n  ", wrong));
    }

    // One R class per AAR package with symbols: the AAR's R.txt names, the ids of aapt's full R.txt.
    static void writeLibraryRClasses(List<Aar> aars, List<String> full, Path mainDir, Path testDir) throws IOException {
        // From aapt's full R.txt these maps take ids by type/name, styleable arrays by name, and
        // index values by their Name_attr key.
        Map<String, String> ids = new HashMap<>();
        Map<String, List<String>> arrays = new HashMap<>();
        Map<String, String> indexes = new HashMap<>();
        for (String line : full) {
            Matcher m = SYMBOL.matcher(line), a = ARRAY.matcher(line);
            // An empty brace pair gives an empty list instead of a list holding one empty string.
            if (a.matches()) arrays.put(a.group(1), a.group(2).isEmpty() ? List.of() : List.of(a.group(2).split(", *")));
            else if (m.matches()) ids.put(m.group(1) + "/" + m.group(2), m.group(3));
            else if (line.startsWith("int styleable ")) {
                String[] p = line.split(" ");
                indexes.put(p[2], p[3]);
            }
        }
        deleteTree(mainDir);
        deleteTree(testDir);
        Set<String> done = new HashSet<>();
        for (Aar aar : aars) {
            Path rTxt = aar.dir.resolve("R.txt");
            // Skipped are AARs without a manifest, without an R.txt or with an empty one, and any
            // later AAR whose package was already written, so each package gets exactly one R
            // class.
            if (aar.pkg == null || !Files.exists(rTxt) || Files.size(rTxt) == 0 || !done.add(aar.pkg)) continue;
            List<String> lines = Files.readAllLines(rTxt);
            // Attribute lists of each styleable of this library, from its index lines.
            Map<String, List<String>> styleables = new LinkedHashMap<>();
            for (String line : lines) {
                Matcher a = ARRAY.matcher(line);
                // LinkedHashMap keeps the library's declaration order for the generated styleable
                // fields.
                if (a.matches()) styleables.put(a.group(1), new ArrayList<>());
            }
            for (String line : lines) {
                String[] p = line.split(" ");
                // Split on spaces, an index line int styleable Name_attr N has exactly four parts.
                if (p.length == 4 && p[0].equals("int") && p[1].equals("styleable")) {
                    String owner = null;
                    for (String s : styleables.keySet()) {
                        // The longest matching prefix wins because styleable names can contain
                        // underscores: with Foo and Foo_Bar declared, Foo_Bar_baz belongs to
                        // Foo_Bar with attribute baz, not to Foo.
                        if (p[2].startsWith(s + "_") && (owner == null || s.length() > owner.length())) owner = s;
                    }
                    if (owner != null) styleables.get(owner).add(p[2].substring(owner.length() + 1));
                }
            }
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : lines) {
                String[] p = line.split(" ");
                // Styleables are built separately below. Every other symbol takes its id from
                // aapt's R.txt, and a symbol aapt did not produce is left out.
                if (p.length < 3 || p[1].equals("styleable")) continue;
                String id = ids.get(p[1] + "/" + p[2]);
                if (id != null) types.computeIfAbsent(p[1], k -> new StringBuilder())
                        .append("        public static int ").append(p[2]).append(" = ").append(id).append(";\n");
            }
            StringBuilder styleable = new StringBuilder();
            for (Map.Entry<String, List<String>> s : styleables.entrySet()) {
                List<String[]> attrs = new ArrayList<>();
                for (String attr : s.getValue()) {
                    // An attribute whose id cannot be found is left out of both the array and the
                    // indexes.
                    String id = attrId(s.getKey(), attr, ids, arrays, indexes);
                    if (id != null) attrs.add(new String[] {attr, id});
                }
                // Sorting by numeric id puts framework ids (0x01...) before app ids (0x7f...). The
                // index constants are positions in this sorted array, e.g. alpha 0x7f030001 and
                // android_lStar 0x01010647 give { 0x01010647, 0x7f030001 } with Name_android_lStar
                // = 0 and Name_alpha = 1.
                attrs.sort(Comparator.comparing((String[] x) -> Long.decode(x[1])));
                List<String> values = new ArrayList<>();
                for (String[] x : attrs) values.add(x[1]);
                styleable.append("        public static int[] ").append(s.getKey()).append(" = { ")
                        .append(String.join(", ", values)).append(" };\n");
                for (int i = 0; i < attrs.size(); i++) {
                    styleable.append("        public static int ").append(s.getKey()).append('_').append(attrs.get(i)[0])
                            .append(" = ").append(i).append(";\n");
                }
            }
            // types is a TreeMap, so styleable takes its alphabetical place among the other nested
            // classes.
            if (styleable.length() > 0) types.put("styleable", styleable);
            StringBuilder src = new StringBuilder("// Generated by build-tools/AndroidResources.java from " + aar.file + "\n");
            src.append("package ").append(aar.pkg).append(";\n\npublic final class R {\n    private R() {}\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                src.append("\n    public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("    }\n");
            }
            src.append("}\n");
            // An AAR found only in the test set gets its R class in the test sources folder; all
            // others go in the main one.
            Path file = (aar.test ? testDir : mainDir).resolve(aar.pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src);
        }
    }

    // Id of an attribute of a styleable: app attrs by name, framework ones from aapt's array of that styleable.
    static String attrId(String styleable, String attr, Map<String, String> ids, Map<String, List<String>> arrays,
            Map<String, String> indexes) {
        // lStar was stripped from the resources, so aapt has no id for it and the fixed framework
        // id is used instead.
        if (attr.equals("android_lStar")) return LSTAR_ID;
        // App and library attributes are looked up by name among aapt's attr symbols.
        if (!attr.startsWith("android_")) return ids.get("attr/" + attr);
        String index = indexes.get(styleable + "_" + attr);
        List<String> array = arrays.get(styleable);
        // Framework attributes have no attr line in R.txt, so the id is taken from aapt's array
        // for the same styleable at the index aapt gave it; index 2 picks the array's third
        // element. The result is null when aapt produced no such styleable or index.
        return index == null || array == null ? null : array.get(Integer.parseInt(index));
    }

    static void copyTree(Path from, Path to) throws IOException {
        // A missing source folder copies nothing.
        if (!Files.isDirectory(from)) return;
        try (var walk = Files.walk(from)) {
            // Files.walk yields a folder before its contents, so each target folder exists before
            // a file is copied into it.
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // In reverse order a folder's contents come before the folder itself, e.g. a/b/c, then
            // a/b, then a, so each folder is empty when it is deleted.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
