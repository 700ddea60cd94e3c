/*
 * Lets the app build and test with plain javac: runtime AARs are unpacked under target/aars with
 * their jars extracted into target/classes, test AARs into target/test-classes, and the runtime
 * AARs' resource folders and packages are added to one aapt command. aapt writes R sources and
 * target/resources.ap_, which the written Robolectric config then names. Extracted files share
 * folders, so a later file with the same path replaces an earlier one.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (JDK only): unpacks the app's AARs, puts their classes on javac's and the tests'
 * class path, runs Debian's aapt once for R and the resources apk, and writes Robolectric's
 * test_config.properties.
 * Arguments: project dir, framework-res.apk, runtime AARs, test AARs (path-separator lists).
 */
public class Aars {

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Set<String> main = split(args[2]);
        Set<String> test = split(args.length > 3 ? args[3] : "");
        // An AAR named in both lists is handled only as a runtime AAR.
        test.removeAll(main);

        // -m puts R.java in package folders under -J, and --auto-add-overlay lets the AAR resource
        // folders added below define resources the app lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-A", base.resolve("src/main/assets").toString(),
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        for (String aar : main) {
            Path dir = unpack(aar, target.resolve("aars"), target.resolve("classes"));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                fixIds(res);
                cmd.add("-S");
                cmd.add(res.toString());
            }
            // A non-empty R.txt marks an AAR with resources; its manifest package goes to
            // --extra-packages so aapt also writes an R class there for that AAR's code.
            Path rTxt = dir.resolve("R.txt");
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        for (String aar : test) {
            unpack(aar, target.resolve("aars"), target.resolve("test-classes"));
        }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Files.createDirectories(target.resolve("generated-sources/r"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Any non-zero aapt exit stops the build before the Robolectric config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric loads com/android/tools/test_config.properties from the test class path,
        // hence inside test-classes.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=com.smart.workshop\n");
    }

    /**
     * Blank pieces are skipped and repeats dropped in first-seen order; on Unix
     * "a.aar:b.aar::a.aar" gives {a.aar, b.aar}, and "" gives an empty set.
     */
    private static Set<String> split(String list) {
        Set<String> set = new LinkedHashSet<>();
        for (String s : list.split(File.pathSeparator)) {
            if (!s.isBlank()) set.add(s);
        }
        return set;
    }

    /** Unzips the AAR, then unzips its classes.jar and libs/*.jar into classes. */
    private static Path unpack(String aar, Path aars, Path classes) throws IOException {
        Path dir = aars.resolve(Path.of(aar).getFileName().toString());
        unzip(Files.newInputStream(Path.of(aar)), dir);
        List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                libs.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes);
        }
        return dir;
    }

    private static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves the destination are skipped, as are
                // directories and META-INF, keeping jar manifests and signatures out of the shared
                // class folders.
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to) || e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Files.createDirectories(out.getParent());
                // Copies only the current entry; the stream ends at the entry's end.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 wants {@code <item type="id" name="x"/>} where newer AARs write {@code <id name="x"/>}. */
    private static void fixIds(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            // Cast to Iterable so the loop body may throw IOException, which a lambda could not.
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                String xml = Files.readString(f);
                if (xml.contains("<id name=")) {
                    Files.writeString(f, xml.replace("<id name=", "<item type=\"id\" name="));
                }
            }
        }
    }
}
