import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step of repose: unpacks the AARs that Maven copied into target/aars (their classes into
 * target/classes, Robolectric's own androidx.test ones into target/test-classes), rewrites their
 * resources where Debian's aapt v1 rejects them, links them with the app's resources against
 * framework-res plus a shim of the newer framework entries, and writes Robolectric's test config.
 * Arguments: the module folder, framework-res.apk, the android-all jar.
 */
public class Resources {
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    static final Pattern MACRO_USE = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern FORWARD_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    static final Pattern DECLARED_ID = Pattern.compile("<item name=\"([^\"]+)\" type=\"id\"|<item type=\"id\" name=\"([^\"]+)\"");
    static final Pattern SPEC = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/(\\S+):");
    static final Map<String, String> macros = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path framework = Path.of(args[1]), work = target.resolve("aar-res"), shim = target.resolve("shim");
        delete(work);
        delete(target.resolve("generated-sources/aapt"));
        Files.createDirectories(target.resolve("generated-sources/aapt"));
        List<String> link = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-crunch", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", framework.toString(), "-I", shim.resolve("shim.apk").toString(),
                "-S", base.resolve("src/main/res").toString()));
        Set<String> packages = new LinkedHashSet<>();
        List<Path> aars;
        try (Stream<Path> list = Files.list(target.resolve("aars"))) {
            aars = list.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            boolean test = name.startsWith("androidx.test");
            Path classes = target.resolve(test ? "test-classes" : "classes"), res = work.resolve(name).resolve("res");
            Set<String> ids = new TreeSet<>(), declared = new TreeSet<>();
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : zip.stream().toList()) {
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    if (path.equals("classes.jar") || path.startsWith("libs/") && path.endsWith(".jar")) {
                        unjar(zip.getInputStream(entry), classes);
                    } else if (path.equals("AndroidManifest.xml") && !test) {
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) packages.add(m.group(1));
                    } else if (path.startsWith("res/") && !test) {
                        byte[] bytes = zip.getInputStream(entry).readAllBytes();
                        if (path.endsWith(".xml")) {
                            String text = new String(bytes, StandardCharsets.UTF_8);
                            if (path.startsWith("res/values")) {
                                text = rewrite(text);
                                Matcher d = DECLARED_ID.matcher(text);
                                while (d.find()) declared.add(d.group(1) != null ? d.group(1) : d.group(2));
                            }
                            Matcher m = FORWARD_ID.matcher(text);
                            while (m.find()) ids.add(m.group(1));
                            bytes = text.getBytes(StandardCharsets.UTF_8);
                        }
                        write(work.resolve(name).resolve(path), bytes);
                    }
                }
            }
            if (!Files.isDirectory(res)) continue;
            ids.removeAll(declared);
            StringBuilder forward = new StringBuilder("<resources>\n");
            for (String id : ids) forward.append("<item type=\"id\" name=\"").append(id).append("\"/>\n");
            write(res.resolve("values/forward_ids.xml"), forward.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
            link.add("-S");
            link.add(res.toString());
        }
        expandMacros(work);
        shim(framework, Path.of(args[2]), shim);
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            link.add("-A");
            link.add(base.resolve("src/main/assets").toString());
        }
        packages.remove("com.garvaro.repose");
        link.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", target.resolve("generated-sources/aapt").toString(), "-F", target.resolve("resources.ap_").toString()));
        run(link);
        // The committed R.java stays the app's R; aapt's copy of it is set aside.
        Files.delete(target.resolve("generated-sources/aapt/com/garvaro/repose/R.java"));
        write(target.resolve("test-classes/com/android/tools/test_config.properties"), (
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.garvaro.repose\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The value rewrites that aapt v1 needs; macro definitions are collected and dropped. */
    static String rewrite(String text) {
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1")
                .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        Matcher m = MACRO.matcher(text);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
        return m.replaceAll("");
    }

    static void expandMacros(Path work) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(work)) {
            files = walk.filter(p -> p.toString().endsWith(".xml")).toList();
        }
        for (Path file : files) {
            String text = Files.readString(file);
            if (!text.contains("@macro/")) continue;
            while (text.contains("@macro/")) {
                text = MACRO_USE.matcher(text).replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
            }
            Files.writeString(file, text);
        }
    }

    /**
     * A package named "android" holding, at their real ids, the public attrs and colors of the
     * android-all framework that framework-res (Android 10) lacks.
     */
    static void shim(Path framework, Path androidAll, Path shim) throws Exception {
        Set<String> present = new TreeSet<>();
        Matcher m = SPEC.matcher(output(List.of("aapt", "dump", "resources", framework.toString())));
        while (m.find()) present.add(m.group(1) + "/" + m.group(2));
        StringBuilder values = new StringBuilder("<resources>\n"), pins = new StringBuilder("<resources>\n");
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : new String[]{"attr", "color"}) {
                for (Field field : Class.forName("android.R$" + type, false, loader).getFields()) {
                    // Staged entries (type codes far past the real ones) are left out.
                    if (!Modifier.isStatic(field.getModifiers()) || present.contains(type + "/" + field.getName())
                            || (field.getInt(null) >> 16 & 0xff) > 0x20) continue;
                    values.append(type.equals("attr") ? "<attr name=\"" + field.getName() + "\"/>\n"
                            : "<color name=\"" + field.getName() + "\">#ff000000</color>\n");
                    pins.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, field.getName(), field.getInt(null)));
                }
            }
        }
        delete(shim);
        write(shim.resolve("res/values/values.xml"), values.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
        write(shim.resolve("res/values/public.xml"), pins.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
        write(shim.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n".getBytes(StandardCharsets.UTF_8));
        run(List.of("aapt", "package", "-f", "-x", "-M", shim.resolve("AndroidManifest.xml").toString(),
                "-S", shim.resolve("res").toString(), "-F", shim.resolve("shim.apk").toString()));
    }

    static void unjar(InputStream input, Path into) throws IOException {
        ZipInputStream jar = new ZipInputStream(input);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (entry.isDirectory() || entry.getName().endsWith("module-info.class") || entry.getName().startsWith("META-INF/")) continue;
            write(into.resolve(entry.getName()), jar.readAllBytes());
        }
    }

    static void write(Path path, byte[] bytes) throws IOException {
        Files.createDirectories(path.getParent());
        Files.write(path, bytes);
    }

    static String output(List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        process.getInputStream().transferTo(out);
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + "\n" + out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs aapt, dropping its harmless warnings about the second "android" package. */
    static void run(List<String> command) throws Exception {
        for (String line : output(command).split("\n")) {
            if (!line.isBlank() && !line.contains("ResourceType") && !line.contains("Package not found for resource #01")) System.out.println(line);
        }
    }

    static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
