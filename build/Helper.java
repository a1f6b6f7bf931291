// Build helper, run by exec-maven-plugin with the JDK's single-file launcher from the project root.
// It puts the classes of every AAR on the class path (target/classes, test-only AARs in
// target/test-classes), stages the app's and the libraries' resources in forms that Debian's aapt v1
// reads, runs aapt once, and writes the R classes and Robolectric's test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Helper {
    /**
     * Made absolute once, from the project root the launcher runs in, so the aapt arguments and
     * the paths written into test_config.properties stay valid wherever they are read.
     */
    static final Path TARGET = Path.of("target").toAbsolutePath();
    static final Path RES = TARGET.resolve("res");
    static final String APP = "com.lanmedex.house";
    /**
     * Finds an API-level qualifier in a resource directory name: "values-v31" gives 31 and
     * "drawable-night-v8" gives 8, while plain "values" has no match.
     */
    static final Pattern API = Pattern.compile("-v(\\d+)(-|$)");
    /**
     * Captures the name of every id declared in place, so "@+id/postList" gives postList.
     */
    static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

    public static void main(String[] args) throws Exception {
        // Cleared first because the copies below use Files.copy without REPLACE_EXISTING, which
        // fails on a file left by an earlier run. Clearing also means a library no longer listed
        // leaves no directory behind.
        deleteTree(RES);
        List<String> resDirs = new ArrayList<>();
        // Sorted sets: a name found in many files is kept once, and the output order is the same
        // on every run.
        Set<String> ids = new TreeSet<>();
        Set<String> libraryPackages = new TreeSet<>();

        // The app's resources: aapt v1 has no navigation type, so the graph goes in as xml.
        Path app = RES.resolve("app");
        copyTree(Path.of("src/main/res"), app);
        // Added first: aapt takes the first match among the -S directories, left to right, so an
        // app resource overrides a library resource of the same name.
        resDirs.add(app.toString());

        List<String> main = aars("aars-main.txt");
        int n = 0;
        for (String aar : main) {
            // Each AAR gets its own lib<n> directory, in list order. n advances even for an AAR
            // without resources; that AAR's directory is never created, so the check after the
            // loop never passes it to aapt.
            Path dir = RES.resolve("lib" + n++);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    // && binds tighter than ||, so this takes classes.jar and any jar under libs/,
                    // at any depth.
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        // Unpacked into target/classes, where a class already unpacked from
                        // another AAR is overwritten, so the last AAR in the list wins.
                        unjar(zip.getInputStream(entry), TARGET.resolve("classes"));
                    } else if (name.equals("AndroidManifest.xml")) {
                        // The first package="..." in the manifest text names the library's R
                        // package; a manifest without one adds nothing.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(entry)));
                        if (m.find()) libraryPackages.add(m.group(1));
                    } else if (name.startsWith("res/") && !entry.isDirectory()) {
                        // parts[1] is the resource directory, for example "values-v31" for
                        // "res/values-v31/values-v31.xml".
                        String[] parts = name.split("/");
                        Matcher api = API.matcher(parts[1]);
                        // Directories for API levels above 29 are dropped: values-v31 is skipped,
                        // while values-v21 and plain values are kept.
                        if (api.find() && Integer.parseInt(api.group(1)) > 29) continue;
                        // Strips the leading "res/", so the library's directory layout is kept
                        // under lib<n>.
                        Path out = dir.resolve(name.substring(4));
                        Files.createDirectories(out.getParent());
                        if (name.endsWith(".xml")) {
                            // XML goes through rewrite; images and other binary files are copied
                            // unchanged.
                            Files.writeString(out, rewrite(read(zip.getInputStream(entry))));
                        } else {
                            Files.copy(zip.getInputStream(entry), out);
                        }
                    }
                }
            }
            if (Files.isDirectory(dir)) resDirs.add(dir.toString());
        }
        for (String aar : aars("aars-test.txt")) {
            // An AAR in both lists was already unpacked into target/classes above. For a test-only
            // AAR, only its classes.jar is taken, not its libs/ jars or its resources.
            if (main.contains(aar)) continue;
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes != null) unjar(zip.getInputStream(classes), TARGET.resolve("test-classes"));
            }
        }

        // aapt compiles each file in one pass, so every @+id name is declared up front.
        try (Stream<Path> files = Files.walk(RES)) {
            // Collected before the loop so the walk finishes inside the try. It covers the app's
            // and every library's staged XML, because the ids directory is written only after the
            // scan.
            for (Path file : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = NEW_ID.matcher(Files.readString(file));
                while (m.find()) ids.add(m.group(1));
            }
        }
        Path idsDir = RES.resolve("ids");
        Files.createDirectories(idsDir.resolve("values"));
        // Each name becomes an item such as <item type="id" name="postList"/>; an empty set still
        // gives a valid, empty resources element.
        Files.writeString(idsDir.resolve("values/ids.xml"), "<resources>\n"
                + ids.stream().map(id -> "<item type=\"id\" name=\"" + id + "\"/>\n").collect(Collectors.joining())
                + "</resources>\n");
        resDirs.add(idsDir.toString());

        Path gen = TARGET.resolve("generated-sources/r");
        // Emptied so that an R.java for a library no longer listed does not stay among the
        // generated sources.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -f overwrites earlier output, and -m writes R.java under package directories.
        // --auto-add-overlay lets the later -S directories add resources that the first one lacks,
        // and -I links against the framework's resources.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk"));
        for (String dir : resDirs) {
            aapt.add("-S");
            aapt.add(dir);
        }
        // -J is where R.java goes. -F writes the resource package that test_config.properties
        // points Robolectric at.
        aapt.addAll(List.of("-J", gen.toString(), "-F", TARGET.resolve("resources.ap_").toString()));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        // aapt's output goes straight to the build log. Any non-zero exit stops the build here,
        // before R.java is read.
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The app's R: nested classes open for the libraries' R classes, plus the aliases aapt v1 can't make.
        Path r = gen.resolve(APP.replace('.', '/') + "/R.java");
        String text = Files.readString(r);
        Matcher lStar = Pattern.compile("ColorStateListItem_lStar\\s*=\\s*(\\d+);").matcher(text);
        // R.java must contain this field: if it doesn't, find() fails and group(1) below throws
        // IllegalStateException.
        lStar.find();
        // Dropping final lets the library R classes extend these nested classes. The styleable
        // alias copies the value, so ColorStateListItem_lStar = 5 gives
        // ColorStateListItem_android_lStar = 5. replaceFirst matches the file's last brace, which
        // puts navigation inside R, so R.navigation.nav_graph resolves to the id aapt made under
        // xml.
        text = text.replace("public static final class ", "public static class ")
                .replace("public static class styleable {", "public static class styleable {\n"
                        + "        public static final int ColorStateListItem_android_lStar = " + lStar.group(1) + ";")
                .replaceFirst("\\}\\s*$", "    public static class navigation extends xml {}\n}\n");
        Files.writeString(r, text);
        List<String> kinds = new ArrayList<>();
        // Collects every nested kind after the edit, navigation included. R itself is declared
        // "public final class", so it is not matched.
        Matcher kind = Pattern.compile("public static class (\\w+)").matcher(text);
        while (kind.find()) kinds.add(kind.group(1));
        // Removed so that an AAR declaring the app's own package cannot overwrite the app's R.
        libraryPackages.remove(APP);
        for (String pkg : libraryPackages) {
            // Library classes refer to their resources as <pkg>.R.<kind>.<name>. Each generated
            // kind is empty but inherits the static fields of the app's R kind of the same name,
            // as in "public static final class string extends" the app's R.string. This way every
            // package shares the app's single set of ids.
            StringBuilder lib = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
            for (String k : kinds) lib.append("  public static final class ").append(k)
                    .append(" extends ").append(APP).append(".R.").append(k).append(" {}\n");
            Path out = gen.resolve(pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, lib.append("}\n"));
        }

        // Robolectric looks for this file on the test class path at
        // com/android/tools/test_config.properties.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Created even when there are no assets, so the assets path named below exists.
        Files.createDirectories(TARGET.resolve("assets"));
        Files.writeString(config, "android_resource_apk=" + TARGET.resolve("resources.ap_")
                + "\nandroid_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_merged_assets=" + TARGET.resolve("assets")
                + "\nandroid_custom_package=" + APP + "\n");
    }

    /** The aapt2-era constructs in library resources that aapt v1 rejects, each in a form it reads. */
    static String rewrite(String xml) {
        Matcher attr = Pattern.compile("<attr [^>]*name=\"android:[^>]*>").matcher(xml);
        // Drops format from attributes redeclared under the android: namespace: <attr
        // name="android:textColor" format="color"/> becomes <attr name="android:textColor"/>.
        // quoteReplacement keeps any $ or \ in the matched text literal.
        xml = attr.replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        // Runs after the format strip, so an lStar attribute that carried a format is already in
        // the bare form removed last; main then restores the styleable field this removal costs.
        // <id name="x"/> becomes an id item, and a percent dimen such as <dimen
        // name="w">50%</dimen> becomes <item name="w" type="dimen" format="fraction">50%</item>.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                        "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    static List<String> aars(String file) throws IOException {
        String text = Files.readString(TARGET.resolve(file)).trim();
        // An empty or blank file gives no AARs rather than one empty path. Entries are split on
        // the platform path separator, ':' on Linux.
        return text.isEmpty() ? List.of() : List.of(text.split(File.pathSeparator));
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            // Skips directory entries (their parents are created as needed), the jar manifest,
            // signature files, module-info and multi-release versions. Only the base classes and
            // resources land in dest.
            if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.startsWith("META-INF/versions/")
                    || name.endsWith("module-info.class") || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
            Path out = dest.resolve(name);
            Files.createDirectories(out.getParent());
            // Copies only the current entry's bytes. REPLACE_EXISTING lets a later jar overwrite a
            // class of the same name.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Only a top-level navigation/ is renamed: "navigation/nav_graph.xml" becomes
                // "xml/nav_graph.xml", while "layout/navigation.xml" is left unchanged.
                String rel = from.relativize(file).toString().replaceFirst("^navigation/", "xml/");
                Path out = to.resolve(rel);
                Files.createDirectories(out.getParent());
                // References are rewritten in every XML file, layouts included, so they match the
                // moved graph.
                if (rel.endsWith(".xml")) Files.writeString(out, Files.readString(file).replace("@navigation/", "@xml/"));
                else Files.copy(file, out);
            }
        }
    }

    static String read(InputStream in) throws IOException {
        // Reads the whole stream and decodes it as UTF-8.
        return new String(in.readAllBytes(), "UTF-8");
    }

    static void deleteTree(Path dir) throws IOException {
        // A missing directory is not an error.
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order visits target/res/app/x.xml before target/res/app, so every directory
            // is already empty when it is deleted.
            for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
