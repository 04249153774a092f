/*
 * Two-mode Maven build step driven by main. In "main" mode, AARs are unpacked into class
 * directories, then resources() gathers the framework's attribute names, copies each library's res
 * with edits that aapt v1 accepts, scans every res folder for names and ids, and pins the
 * committed R values in a generated public.xml. It then runs aapt package, checks aapt's R.txt
 * against the committed values, and writes R sources for the other library packages. The static
 * fields are filled by earlier steps and read by later ones, so the order inside resources()
 * matters: frameworkAttrs must be loaded before copyFixed runs, and readTextR must fill arraysKeys
 * before writeLibraryR calls isArray.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android build steps for Maven (run as `java tools/AndroidBuild.java MODE BASEDIR TARGET MANIFEST FRAMEWORK_APK`).
 * main: unzips the AARs copied to target/aars, puts their classes.jar and libs/*.jar into target/classes,
 *       links src/main/res and every AAR's res with aapt (v1), pinning the ids of the committed R files,
 *       fails when a committed R value differs from aapt's, and writes the library R classes.
 * test: puts the test AARs' classes into target/test-classes and writes Robolectric's test_config.properties.
 */
public class AndroidBuild {
    /**
     * Set once by main: the first three are made absolute, while framework is passed to aapt
     * exactly as given. Every later static method reads these, so main must run first.
     */
    static Path base, target, manifest, framework;
    /**
     * Packages that get no generated library R class; these are the packages of the two committed
     * R files below.
     */
    static final Set<String> SKIP_PACKAGES = Set.of("com.eltetix.player", "androidx.recyclerview");
    /**
     * Paths relative to base. Their non-styleable values are pinned into public.xml and compared
     * against aapt's R.txt after linking.
     */
    static final String[] COMMITTED_R = {"src/main/java/com/eltetix/player/R.java", "src/main/java/androidx/recyclerview/R.java"};

    /**
     * Argument a[0] selects the mode, and any value other than "main" runs the test branch.
     */
    public static void main(String[] a) throws Exception {
        base = Paths.get(a[1]).toAbsolutePath();
        target = Paths.get(a[2]).toAbsolutePath();
        manifest = Paths.get(a[3]).toAbsolutePath();
        framework = Paths.get(a[4]);
        if (a[0].equals("main")) {
            // The returned unpacked directories later supply each AAR's res folder, R.txt and
            // AndroidManifest.xml.
            List<Path> aars = unzipAars(target.resolve("aars"), target.resolve("aar"), target.resolve("classes"));
            resources(aars);
        } else {
            // Test mode does no linking. The properties point Robolectric at the resources.ap_
            // that an earlier main run produced under target/aapt.
            unzipAars(target.resolve("test-aars"), target.resolve("test-aar"), target.resolve("test-classes"));
            Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
            Files.createDirectories(cfg.getParent());
            Files.writeString(cfg, "android_resource_apk=" + target.resolve("aapt/resources.ap_") + "\n"
                    + "android_merged_manifest=" + manifest + "\n"
                    + "android_custom_package=com.eltetix.player\n");
        }
    }

    // ---------------------------------------------------------------- AARs

    static List<Path> unzipAars(Path from, Path to, Path classes) throws IOException {
        // Sorted list of the .aar files. A missing source directory gives an empty list and an
        // empty stamp.
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(from)) try (Stream<Path> s = Files.list(from)) {
            // Sorting keeps the stamp text and the extraction order stable. A later jar's entry
            // overwrites a same-named entry from an earlier one, because copying uses
            // REPLACE_EXISTING.
            s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(files::add);
        }
        StringBuilder stamp = new StringBuilder();
        // The stamp records each AAR's file name and size, e.g. "core-1.0.aar 52311\n", one line
        // per file.
        for (Path f : files) stamp.append(f.getFileName()).append(' ').append(Files.size(f)).append('\n');
        Path stampFile = to.resolve(".stamp");
        List<Path> dirs = new ArrayList<>();
        // Each AAR unpacks into a folder named after the file with its trailing ".aar" removed,
        // e.g. x-2.1.aar goes to to/x-2.1.
        for (Path f : files) dirs.add(to.resolve(f.getFileName().toString().replaceAll("\\.aar$", "")));
        // Work is skipped only when the stamp matches and the marker in classes also exists. The
        // marker check catches a classes directory that was wiped while the unpacked AARs
        // survived.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp.toString())
                && Files.exists(classes.resolve(".aar-classes"))) return dirs;
        // Only the unpacked AAR tree is deleted. The classes directory is not cleared, so
        // extracted entries overwrite whatever is already there.
        deleteTree(to);
        Files.createDirectories(classes);
        for (int i = 0; i < files.size(); i++) {
            Path dir = dirs.get(i);
            unzip(files.get(i), dir, null);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
            for (Path j : jars) unzip(j, classes, AndroidBuild::keepFromJar);
        }
        // The marker is written before the stamp. If the run stops between the two writes, the
        // stamp is missing and the next run unpacks everything again.
        Files.writeString(classes.resolve(".aar-classes"), stamp.toString());
        Files.writeString(stampFile, stamp.toString());
        System.out.println("[android] " + files.size() + " AARs unzipped into " + classes);
        return dirs;
    }

    /**
     * module-info.class and versioned META-INF entries are dropped. Other META-INF entries survive
     * only as .kotlin_module files or under META-INF/services/; every non-META-INF entry is kept.
     */
    static boolean keepFromJar(String name) {
        if (name.equals("module-info.class") || name.startsWith("META-INF/versions/")) return false;
        if (name.startsWith("META-INF/")) return name.endsWith(".kotlin_module") || name.startsWith("META-INF/services/");
        return true;
    }

    /**
     * Entry-name predicate for unzip; a null filter keeps every entry.
     */
    interface Filter { boolean keep(String name); }

    static void unzip(Path zip, Path dest, Filter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                if (filter != null && !filter.keep(n)) continue;
                // Entries whose normalized path would leave dest, such as "../x", are skipped
                // rather than written.
                Path out = dest.resolve(n).normalize();
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // Files.copy reads the stream only up to the end of the current entry, so the next
                // getNextEntry call continues correctly.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Walking in reverse sorted order deletes children before their parent directories, which
     * Files.delete requires for directories.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    // ---------------------------------------------------------------- resources

    static Set<String> frameworkAttrs = new HashSet<>();
    /**
     * Maps each resource type to its sorted set of names; ids are collected separately in the set
     * below. Both are filled by scan and read when public.xml is built.
     */
    static Map<String, Set<String>> names = new TreeMap<>();
    static Set<String> ids = new TreeSet<>();

    static void resources(List<Path> aars) throws Exception {
        Path aapt = target.resolve("aapt");
        Files.createDirectories(aapt);
        // stderr is merged into stdout, and all output is read before waitFor so the child process
        // cannot block on a full pipe.
        Process dump = new ProcessBuilder("aapt", "dump", "resources", framework.toString()).redirectErrorStream(true).start();
        Matcher fm = Pattern.compile("android:attr/(\\w+):").matcher(new String(dump.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (fm.find()) frameworkAttrs.add(fm.group(1));
        dump.waitFor();
        // An empty set means the framework APK could not be dumped. Continuing would make
        // copyFixed strip every android: attribute.
        if (frameworkAttrs.isEmpty()) throw new IllegalStateException("aapt could not read " + framework);

        // library res, with the fixes aapt v1 needs
        Path libRes = target.resolve("aar-res");
        // The library res copy is redone only when the list of AAR directory names changes; unlike
        // unzipAars, file sizes are not part of this stamp.
        String stamp = aars.stream().map(p -> p.getFileName().toString()).collect(Collectors.joining("\n"));
        List<Path> libDirs = new ArrayList<>();
        // libDirs is built whether or not the copy below runs, so a cached copy is still passed to
        // aapt.
        for (Path d : aars) if (Files.isDirectory(d.resolve("res"))) libDirs.add(libRes.resolve(d.getFileName()));
        Path libStamp = libRes.resolve(".stamp");
        if (!Files.exists(libStamp) || !Files.readString(libStamp).equals(stamp)) {
            deleteTree(libRes);
            for (Path d : aars) if (Files.isDirectory(d.resolve("res"))) copyFixed(d.resolve("res"), libRes.resolve(d.getFileName()));
            Files.writeString(libStamp, stamp);
        }

        List<Path> appDirs = new ArrayList<>();
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) appDirs.add(appRes);

        for (Path d : appDirs) scan(d);
        for (Path d : libDirs) scan(d);

        // committed R files
        Map<String, String> committed = new LinkedHashMap<>(); // "type name" -> value
        for (String f : COMMITTED_R) readJavaR(base.resolve(f), committed);

        // public.xml: the committed ids of every name that res defines, one pin per other type, every id declared
        Map<String, String> styleByField = new HashMap<>();
        // Style field names in R use underscores, so this maps them back to the dotted resource
        // names, e.g. Theme_App_Dark becomes Theme.App.Dark.
        for (String s : names.getOrDefault("style", Set.of())) styleByField.put(s.replace('.', '_'), s);
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        List<String> absent = new ArrayList<>();
        Set<String> committedTypes = new TreeSet<>();
        int maxType = 0;
        Set<String> pinned = new HashSet<>();
        // Each committed non-styleable field gets a public pin with its committed id, provided res
        // defines that name. Names with no resource are listed as absent, and the pinned set stops
        // a second committed file from emitting the same pin twice.
        for (Map.Entry<String, String> e : committed.entrySet()) {
            String[] tn = e.getKey().split(" ");
            String type = tn[0], name = tn[1];
            if (type.equals("styleable")) continue;
            int v = Integer.parseInt(e.getValue());
            committedTypes.add(type);
            // Bits 16–23 hold the type byte, e.g. 0x7f040012 gives 0x04. Absent names still count
            // toward the maximum.
            maxType = Math.max(maxType, (v >> 16) & 0xff);
            String res = type.equals("style") ? styleByField.get(name) : name;
            boolean exists = type.equals("id") ? ids.contains(name) : res != null && names.getOrDefault(type, Set.of()).contains(res);
            if (!exists) { absent.add(type + "/" + name); continue; }
            if (pinned.add(type + " " + res))
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />\n", type, res, v));
        }
        // A type found in res that has no committed field gets the next free type byte. Its first
        // name in sorted order is pinned at entry 0, e.g. maxType 0x0f gives 0x7f100000.
        int nextType = maxType + 1;
        for (String type : names.keySet()) {
            if (committedTypes.contains(type) || names.get(type).isEmpty()) continue;
            String first = names.get(type).iterator().next();
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\" />\n", type, first, nextType++));
        }
        pub.append("</resources>\n");
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Declaring every id found in res, whether referenced with @+id/@id or declared, lets aapt
        // assign all of them alongside the pins.
        for (String id : ids) idXml.append("  <item type=\"id\" name=\"").append(id).append("\" />\n");
        idXml.append("</resources>\n");
        Path pubDir = aapt.resolve("pub");
        deleteTree(pubDir);
        Files.createDirectories(pubDir.resolve("values"));
        Files.writeString(pubDir.resolve("values/public.xml"), pub);
        Files.writeString(pubDir.resolve("values/ids.xml"), idXml);
        // absent.txt is rewritten on every run and left empty when nothing is absent.
        Files.write(aapt.resolve("absent.txt"), absent);
        if (!absent.isEmpty())
            System.out.println("[android] " + absent.size() + " committed R names have no resource in res/ (listed in "
                    + aapt.resolve("absent.txt") + ")");

        // aapt
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--no-crunch", "--auto-add-overlay", "--non-constant-id",
                "-M", manifest.toString(), "-I", framework.toString(),
                "-F", aapt.resolve("resources.ap_").toString(), "-J", aapt.resolve("gen").toString(),
                "--output-text-symbols", aapt.toString(), "-S", pubDir.toString()));
        // The generated public.xml folder comes first, then the app res, then the library copies.
        // With --auto-add-overlay, resources new to later folders are added instead of rejected.
        for (Path d : appDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        for (Path d : libDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        Files.createDirectories(aapt.resolve("gen"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output goes straight to the console through inheritIO; a nonzero exit fails the
        // build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt package failed");

        // aapt's symbols against the committed R files
        Map<String, String> linked = readTextR(aapt.resolve("R.txt"));
        List<String> differ = new ArrayList<>();
        for (Map.Entry<String, String> e : committed.entrySet()) {
            String v = linked.get(e.getKey());
            // Only values that differ are collected. A committed name that aapt did not produce at
            // all is not counted here.
            if (v != null && !v.equals(e.getValue())) differ.add(e.getKey() + ": committed " + e.getValue() + ", aapt " + v);
        }
        if (!differ.isEmpty()) {
            differ.forEach(d -> System.out.println("[android] R value differs: " + d));
            throw new IllegalStateException(differ.size() + " committed R values differ from the linked resources");
        }

        // library R classes
        Map<String, Map<String, String>> byPackage = new TreeMap<>();
        // Only AARs with both a manifest and a non-empty R.txt contribute. The first package
        // attribute in the manifest names the package, and AARs sharing a package merge, with
        // later files overwriting earlier values.
        for (Path d : aars) {
            Path rtxt = d.resolve("R.txt");
            Path man = d.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || !Files.exists(man) || Files.size(rtxt) == 0) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(man));
            if (!m.find() || SKIP_PACKAGES.contains(m.group(1))) continue;
            byPackage.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>()).putAll(readTextR(rtxt));
        }
        Path rOut = target.resolve("generated-sources/r");
        // The output tree is cleared first, so a package that no longer appears loses its
        // generated R class.
        deleteTree(rOut);
        int unresolved = 0;
        for (Map.Entry<String, Map<String, String>> e : byPackage.entrySet())
            unresolved += writeLibraryR(e.getKey(), e.getValue(), linked, rOut);
        System.out.println("[android] linked " + appDirs.size() + " app and " + libDirs.size() + " library res folders; "
                + (committed.size() - absent.size()) + " committed R fields pinned; R classes for " + byPackage.size()
                + " library packages" + (unresolved > 0 ? " (" + unresolved + " names aapt did not define, set to 0)" : ""));
    }

    /**
     * Matches <id name="x"/> and <id name="x"></id>, which are rewritten to the item form.
     */
    static final Pattern ID_ELEM = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * Matches an android: attr declaration with or without a body. It becomes a bare reference
     * when the framework knows the attribute and is removed otherwise.
     */
    static final Pattern ANDROID_ATTR_ELEM = Pattern.compile("<attr\\b[^>]*?\\bname=\"android:(\\w+)\"([^>]*?)(/>|>(.*?)</attr>)", Pattern.DOTALL);
    /**
     * Style items that set android: attributes are kept only when the framework defines that
     * attribute.
     */
    static final Pattern ANDROID_ITEM = Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL);
    /**
     * Inside each declare-styleable body, repeated attr entries are removed and the first
     * occurrence is kept.
     */
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    static final Pattern ATTR_IN_STYLEABLE = Pattern.compile("\\s*<attr\\b[^>]*?\\bname=\"([^\"]+)\"(?:[^>]*?/>|[^>]*>.*?</attr>)", Pattern.DOTALL);
    /**
     * Outside values folders (layouts, drawables and so on), android: XML attributes unknown to
     * the framework are deleted together with their value.
     */
    static final Pattern ANDROID_XML_ATTR = Pattern.compile("\\s+android:(\\w+)\\s*=\\s*\"[^\"]*\"");

    static void copyFixed(Path from, Path to) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(from)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : files) {
            Path out = to.resolve(from.relativize(f).toString());
            Files.createDirectories(out.getParent());
            // The immediate parent folder name decides the fixes, e.g. values-v21 counts as a
            // values folder.
            String dir = f.getParent().getFileName().toString();
            // Non-XML files are copied unchanged. Copying without REPLACE_EXISTING works here
            // because the target tree was deleted before copyFixed runs.
            if (!f.toString().endsWith(".xml")) { Files.copy(f, out); continue; }
            String x = Files.readString(f);
            if (dir.startsWith("values")) {
                x = ID_ELEM.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
                x = replace(ANDROID_ATTR_ELEM, x, m -> frameworkAttrs.contains(m.group(1)) ? "<attr name=\"android:" + m.group(1) + "\"/>" : "");
                x = replace(ANDROID_ITEM, x, m -> frameworkAttrs.contains(m.group(1)) ? m.group() : "");
                x = replace(STYLEABLE, x, m -> {
                    Set<String> seen = new HashSet<>();
                    // The seen set is fresh for each styleable, so the same attribute may still
                    // appear in different styleables.
                    String body = replace(ATTR_IN_STYLEABLE, m.group(2), a -> seen.add(a.group(1)) ? a.group() : "");
                    return m.group(1) + body + m.group(3);
                });
            } else {
                x = replace(ANDROID_XML_ATTR, x, m -> frameworkAttrs.contains(m.group(1)) ? m.group() : "");
            }
            Files.writeString(out, x);
        }
    }

    /**
     * Regex replacement driven by a function. quoteReplacement makes "$" and "\" in the returned
     * text literal instead of group references.
     */
    static String replace(Pattern p, String s, java.util.function.Function<Matcher, String> f) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Captures the tag name and its attribute text. An item element counts only through its type
     * attribute, read below.
     */
    static final Pattern VALUE_ELEM = Pattern.compile("<(string-array|integer-array|array|string|color|dimen|style|bool|integer|fraction|plurals|attr|drawable|item)\\b([^>]*)>");
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");
    static final Pattern ID_REF = Pattern.compile("@\\+?id/([\\w.]+)");

    static void scan(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : files) {
            String dir = f.getParent().getFileName().toString();
            // The resource type is the folder name before its first dash, e.g. drawable-hdpi gives
            // drawable and mipmap-anydpi-v26 gives mipmap.
            String type = dir.split("-")[0];
            String file = f.getFileName().toString();
            if (file.startsWith(".")) continue;
            boolean xml = file.endsWith(".xml");
            String x = xml ? Files.readString(f) : "";
            // Every XML file, values files included, contributes the ids it references.
            if (xml) { Matcher m = ID_REF.matcher(x); while (m.find()) ids.add(m.group(1)); }
            if (!type.equals("values")) {
                // A file resource's name is the file name up to its first dot, e.g. ic_frame.9.png
                // gives ic_frame.
                names.computeIfAbsent(type, k -> new TreeSet<>()).add(file.substring(0, file.indexOf('.') < 0 ? file.length() : file.indexOf('.')));
                continue;
            }
            Matcher m = VALUE_ELEM.matcher(x);
            while (m.find()) {
                Matcher n = NAME.matcher(m.group(2));
                // Elements without a name, and names containing a colon such as android:..., are
                // not own resources.
                if (!n.find() || n.group(1).contains(":")) continue;
                String t = m.group(1);
                if (t.equals("item")) {
                    Matcher tm = TYPE.matcher(m.group(2));
                    if (!tm.find()) continue;
                    t = tm.group(1);
                }
                // string-array, integer-array and any item type ending in "array" are all counted
                // as the single array type.
                if (t.endsWith("array")) t = "array";
                // item type="id" entries go to the id set instead of names.
                if (t.equals("id")) { ids.add(n.group(1)); continue; }
                names.computeIfAbsent(t, k -> new TreeSet<>()).add(n.group(1));
            }
        }
    }

    static void readJavaR(Path f, Map<String, String> out) throws IOException {
        String cls = null;
        // The regex alternates between class headers and int fields, and each field is keyed by
        // the most recently seen class name. Only decimal scalar values match, while arrays may
        // hold hex entries.
        Matcher c = Pattern.compile("class (\\w+)|public static int(\\[\\])? (\\w+) = (\\{[^}]*}|-?\\d+);").matcher(Files.readString(f));
        while (c.find()) {
            if (c.group(1) != null) { cls = c.group(1); continue; }
            String v = c.group(4);
            // Array entries are normalized to a decimal comma list, e.g. {0x7f040001, 0x7f040002}
            // becomes "2130968577,2130968578".
            if (v.startsWith("{")) v = Arrays.stream(v.substring(1, v.length() - 1).split(",")).map(String::trim)
                    .filter(s -> !s.isEmpty()).map(s -> String.valueOf(Long.decode(s).intValue())).collect(Collectors.joining(","));
            out.put(cls + " " + c.group(3), v);
        }
    }

    /** R.txt lines as "type name" -> decimal value ("a,b,c" for int[]). */
    static Map<String, String> readTextR(Path f) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (String line : Files.readAllLines(f)) {
            // A line such as "int attr foo 0x7f010001" splits into four parts. The limit of 4
            // keeps an int[] value like "{ 0x1, 0x2 }" in one piece.
            String[] p = line.trim().split("\\s+", 4);
            if (p.length < 4) continue;
            String v = p[3];
            if (p[0].equals("int[]")) {
                // Side effect: every int[] key from any R.txt read so far is recorded in the
                // shared arraysKeys, which isArray consults.
                arraysKeys.add(p[1] + " " + p[2]);
                v = v.replaceAll("[{}]", "").trim();
                v = v.isEmpty() ? "" : Arrays.stream(v.split(",")).map(String::trim).map(s -> String.valueOf(Long.decode(s).intValue()))
                        .collect(Collectors.joining(","));
            } else v = String.valueOf(Long.decode(v).intValue());
            out.put(p[1] + " " + p[2], v);
        }
        return out;
    }

    /** Writes package's R with the names of its AARs' R.txt and the values aapt linked. Returns the count of unresolved names. */
    static int writeLibraryR(String pkg, Map<String, String> names, Map<String, String> linked, Path out) throws IOException {
        // The TreeMap keeps the nested classes in alphabetical order of type.
        Map<String, StringBuilder> classes = new TreeMap<>();
        int unresolved = 0;
        for (Map.Entry<String, String> e : names.entrySet()) {
            String[] tn = e.getKey().split(" ");
            String type = tn[0], name = tn[1];
            // Styleable entries are written separately below, because their arrays and indexes
            // need remapping.
            if (type.equals("styleable")) continue;
            String v = linked.get(e.getKey());
            // Names that aapt did not link are still emitted as 0 so library code compiles, and
            // each one is counted.
            if (v == null) { unresolved++; v = "0"; }
            classes.computeIfAbsent(type, k -> new StringBuilder())
                    .append("    public static int ").append(name).append(" = ").append(v).append(";\n");
        }
        // styleable arrays with their indexes
        List<String> arrays = new ArrayList<>();
        Set<String> arrayNames = new HashSet<>();
        // substring(10) drops the "styleable " prefix. The arrays keep the iteration order of the
        // package's merged R.txt map.
        for (String k : names.keySet()) if (k.startsWith("styleable ") && isArray(names, k)) { arrays.add(k.substring(10)); arrayNames.add(k.substring(10)); }
        Map<String, TreeMap<Integer, String>> idx = new HashMap<>();
        for (String k : names.keySet()) {
            if (!k.startsWith("styleable ") || isArray(names, k)) continue;
            String field = k.substring(10);
            String owner = null;
            // Each underscore is tried as a split point, and the last match wins. For Foo_Bar_baz
            // with arrays Foo and Foo_Bar, the owner is Foo_Bar and the child is baz.
            for (int i = field.indexOf('_'); i > 0; i = field.indexOf('_', i + 1))
                if (arrayNames.contains(field.substring(0, i))) owner = field.substring(0, i);
            if (owner == null) continue;
            // The library's index value is the key, so ch.get(i) below gives the child name at
            // position i of the library array.
            idx.computeIfAbsent(owner, o -> new TreeMap<>()).put(Integer.parseInt(names.get(k)), field.substring(owner.length() + 1));
        }
        // android attrs keep their framework ids (some are newer than aapt's framework), own attrs take aapt's values
        StringBuilder st = new StringBuilder();
        for (String arr : arrays) {
            String[] lib = names.get("styleable " + arr).isEmpty() ? new String[0] : names.get("styleable " + arr).split(",");
            TreeMap<Integer, String> ch = idx.getOrDefault(arr, new TreeMap<>());
            List<long[]> attrs = new ArrayList<>(); // {id, original index}
            List<String> attrNames = new ArrayList<>();
            for (int i = 0; i < lib.length; i++) {
                String child = ch.get(i);
                long libId = Integer.toUnsignedLong(Integer.parseInt(lib[i]));
                long id;
                // Nonzero ids below 0x7f000000 belong to the framework or another package and are
                // kept. Zero or app-range ids are replaced by aapt's id for the child attribute.
                if (libId != 0 && libId < 0x7f000000L) id = libId;
                else {
                    String v = child == null ? null : linked.get("attr " + child);
                    if (v == null) { unresolved++; id = 0; } else id = Integer.toUnsignedLong(Integer.parseInt(v));
                }
                // Each id is stored with its position in the library array, so names can be
                // matched back after sorting.
                attrs.add(new long[]{id, i});
                attrNames.add(child);
            }
            List<long[]> sorted = new ArrayList<>(attrs);
            // Ids are sorted as unsigned values, which places framework ids before 0x7f ids, and
            // the index constants are renumbered to sorted positions. For example, lib
            // {0x7f010005, 0x01010034} gives the second child index 0 and the first child index 1.
            sorted.sort(Comparator.comparingLong(x -> x[0]));
            st.append("    public static int[] ").append(arr).append(" = { ")
                    .append(sorted.stream().map(x -> String.valueOf((int) x[0])).collect(Collectors.joining(", "))).append(" };\n");
            for (int i = 0; i < sorted.size(); i++) {
                String child = attrNames.get((int) sorted.get(i)[1]);
                // A position with no known child name gets no index constant, though its id stays
                // in the array.
                if (child != null) st.append("    public static int ").append(arr).append('_').append(child).append(" = ").append(i).append(";\n");
            }
        }
        if (st.length() > 0) classes.put("styleable", st);
        // Fields are plain public static int rather than final, matching the non-constant ids
        // passed to aapt.
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
        for (Map.Entry<String, StringBuilder> c : classes.entrySet())
            src.append("  public static final class ").append(c.getKey()).append(" {\n    private ").append(c.getKey()).append("() {}\n")
                    .append(c.getValue()).append("  }\n");
        src.append("}\n");
        Path f = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, src);
        return unresolved;
    }

    static boolean isArray(Map<String, String> names, String key) {
        // The answer depends on arraysKeys, so it is correct only after readTextR has read the
        // R.txt that holds the key.
        return arraysKeys.contains(key);
    }

    /**
     * Shared across every readTextR call: the AAR R.txt files and aapt's own R.txt all add their
     * int[] keys to this one set.
     */
    static Set<String> arraysKeys = new HashSet<>();
}
