import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step run by Maven in generate-sources (Maven itself can't unpack an AAR):
 * unpacks each AAR listed in target/aars.txt, puts its classes on the class path
 * (androidx.test ones, which Robolectric brings, into test-classes), runs Debian's aapt
 * over the app's, the stand-ins' and the AARs' resources (R classes and target/resources.ap_),
 * and makes the game-server stand-in's certificate and the hosts file that tests use.
 * Usage: java tools/PrepareAndroid.java <project dir> <build dir>
 */
public class PrepareAndroid {

    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /** R packages of the stand-ins' own resources in stubs/res. */
    private static final String STUB_PACKAGES = "de.codecrafters.tableview";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        List<String> resDirs = new ArrayList<>();
        StringBuilder packages = new StringBuilder(STUB_PACKAGES);

        for (String aar : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            if (aar.isEmpty()) continue;
            // Named after the group's last part too: several AARs share a file name (runtime-1.1.1.aar).
            Path file = Path.of(aar);
            Path dir = target.resolve("aars").resolve(file.getParent().getParent().getParent().getFileName() + "-"
                    + file.getFileName().toString().replace(".aar", ""));
            unzip(Path.of(aar), dir);
            Path classes = target.resolve(aar.contains("/androidx/test/") ? "test-classes" : "classes");
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (var libs = Files.list(dir.resolve("libs"))) {
                    libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                if (Files.exists(jar)) unzip(jar, classes);
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && res.toFile().list().length > 0) {
                resDirs.add(res.toString());
                Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.append(':').append(m.group(1));
            }
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString(), "-S", base.resolve("stubs/res").toString(),
                "-A", base.resolve("src/main/assets").toString()));
        for (String res : resDirs) {
            aapt.add("-S");
            aapt.add(res);
        }
        aapt.add("--extra-packages");
        aapt.add(packages.toString());
        run(aapt);

        // The game-server stand-in's key, trusted by the tests; both host names point at this machine.
        Path keystore = target.resolve("game-server.p12");
        if (!Files.exists(keystore)) {
            run(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=game-backend.example", "-ext", "SAN=DNS:game-backend.example,DNS:api-server.example",
                    "-storetype", "PKCS12", "-keystore", keystore.toString(),
                    "-storepass", "gamestub", "-keypass", "gamestub"));
        }
        Files.writeString(target.resolve("hosts"), "127.0.0.1 game-backend.example api-server.example localhost\n");
    }

    private static void unzip(Path zip, Path dest) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path out = dest.resolve(entry.getName()).normalize();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/MANIFEST")) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void run(List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }
}
