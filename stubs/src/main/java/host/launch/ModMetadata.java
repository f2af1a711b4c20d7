// Host part (no published counterpart): reads the mod's loader metadata (fabric.mod.json, META-INF/neoforge.mods.toml)
// and finds the @Mod classes of a mod id by reading class files with ASM (nothing is loaded to look).
package host.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.neoforged.api.distmarker.Dist;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class ModMetadata {
    private ModMetadata() {}

    /** One fabric.mod.json: its id, entrypoints per name (class names), and mixins configs. */
    record Fabric(String id, Map<String, List<String>> entrypoints, List<String> mixins) {}

    /** One neoforge.mods.toml: its mod ids and mixins configs, and the classpath entry that holds it. */
    record NeoForge(List<String> modIds, List<String> mixins, URL source) {}

    /** A class annotated @Mod: its name, mod id and sides (empty: every side). */
    record ModClass(String className, String modId, Set<Dist> dist) {
        boolean runsOn(Dist side) { return dist.isEmpty() || dist.contains(side); }
    }

    static List<Fabric> fabric(ClassLoader loader) {
        List<Fabric> mods = new ArrayList<>();
        for (URL url : resources(loader, "fabric.mod.json")) {
            try (InputStream in = url.openStream()) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                Map<String, List<String>> entrypoints = new LinkedHashMap<>();
                if (json.has("entrypoints")) {
                    for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                        // Only the class name is kept: an object entry's "adapter" is dropped, so
                        // each entrypoint is taken as a plain class, where Fabric Loader would
                        // hand it to the language adapter that entry names.
                        List<String> classes = new ArrayList<>();
                        // An entry is a class name, or an object whose "value" is one.
                        for (JsonElement entry : e.getValue().getAsJsonArray())
                            classes.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                        entrypoints.put(e.getKey(), classes);
                    }
                }
                List<String> mixins = new ArrayList<>();
                if (json.has("mixins")) {
                    // An object entry's "environment" is ignored, so a config limited to the
                    // client or the server is listed for both sides, where Fabric Loader applies
                    // it only in that environment.
                    for (JsonElement entry : json.getAsJsonArray("mixins"))
                        mixins.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
                }
                mods.add(new Fabric(json.get("id").getAsString(), entrypoints, mixins));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return mods;
    }

    // A small reader of the toml the mod ships: [[mods]] modId = "..." and [[mixins]] config = "...".
    static List<NeoForge> neoforge(ClassLoader loader) {
        List<NeoForge> mods = new ArrayList<>();
        for (URL url : resources(loader, "META-INF/neoforge.mods.toml")) {
            List<String> ids = new ArrayList<>(), mixins = new ArrayList<>();
            String table = "";
            try (InputStream in = url.openStream()) {
                for (String raw : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                    String line = raw.strip();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    if (line.startsWith("[")) { table = line.replaceAll("[\\[\\]\\s]", ""); continue; }
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    String key = line.substring(0, eq).strip(), value = unquote(line.substring(eq + 1).strip());
                    if (table.equals("mods") && key.equals("modId")) ids.add(value);
                    if (table.equals("mixins") && key.equals("config")) mixins.add(value);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mods.add(new NeoForge(ids, mixins, url));
        }
        return mods;
    }

    private static String unquote(String value) {
        int hash = value.indexOf(" #");
        if (hash >= 0 && !value.startsWith("\"")) value = value.substring(0, hash).strip();
        // Escapes are not processed and the value ends at the next quote, where TOML reads a
        // backslash-escaped quote as part of a basic string.
        if (value.startsWith("\"")) return value.substring(1, value.indexOf('"', 1));
        if (value.startsWith("'")) return value.substring(1, value.indexOf('\'', 1));
        return value;
    }

    /** The @Mod classes in the classpath entry (directory or jar) that holds the toml. */
    static List<ModClass> modClasses(NeoForge toml) {
        List<ModClass> found = new ArrayList<>();
        try {
            if (toml.source().getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) toml.source().openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (!entry.getName().endsWith(".class")) continue;
                        try (InputStream in = jar.getInputStream(entry)) { read(in.readAllBytes(), found); }
                    }
                }
            } else {
                Path root = Path.of(toml.source().toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator)
                        read(Files.readAllBytes(file), found);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static void read(byte[] bytes, List<ModClass> found) {
        String[] name = new String[1], modId = new String[1];
        Set<Dist> dist = EnumSet.noneOf(Dist.class);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override public void visit(int version, int access, String n, String sig, String sup, String[] itfs) { name[0] = n; }

            @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!descriptor.equals("Lnet/neoforged/fml/common/Mod;")) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override public void visit(String key, Object value) { if (key.equals("value")) modId[0] = (String) value; }

                    @Override public AnnotationVisitor visitArray(String key) {
                        if (!key.equals("dist")) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override public void visitEnum(String k, String desc, String value) { dist.add(Dist.valueOf(value)); }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (modId[0] != null) found.add(new ModClass(name[0].replace('/', '.'), modId[0], dist));
    }

    private static List<URL> resources(ClassLoader loader, String name) {
        try {
            return Collections.list(loader.getResources(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
