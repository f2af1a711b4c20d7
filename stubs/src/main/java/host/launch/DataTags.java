// Host part (no published counterpart): the tag files the mods ship, data/<namespace>/tags/<registry>/<path>.json, bound to
// a registry at server start as the game's data pack load binds them ("values": ids, "#tag" references, {"id", "required"}).
package host.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public final class DataTags {
    private DataTags() {}

    /** Binds every shipped tag file of the registry (folder tags/<registry path>) to its entries. */
    public static <T> void bind(Registry<T> registry) {
        String folder = "tags/" + registry.key().identifier().getPath() + "/";
        Map<Identifier, List<JsonElement>> files = new LinkedHashMap<>();
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader loader = context != null ? context : DataTags.class.getClassLoader();
        try {
            for (URL root : Collections.list(loader.getResources("data"))) {
                for (Map.Entry<String, URL> file : list(root).entrySet()) {
                    // <namespace>/tags/<registry>/<path>.json
                    String name = file.getKey();
                    int slash = name.indexOf('/');
                    if (slash < 0 || !name.startsWith(folder, slash + 1) || !name.endsWith(".json")) continue;
                    Identifier tag = Identifier.fromNamespaceAndPath(name.substring(0, slash),
                            name.substring(slash + 1 + folder.length(), name.length() - 5));
                    try (InputStream in = file.getValue().openStream();
                         Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        // Files of one tag from several data roots are merged with addAll, and a
                        // "replace" member is never read, so no entry is ever dropped; in the game
                        // a "replace": true file discards what earlier packs listed.
                        files.computeIfAbsent(tag, t -> new ArrayList<>())
                                .addAll(JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values").asList());
                    }
                }
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            throw new IllegalStateException("Cannot read the tag files of " + registry.key().identifier(), e);
        }
        for (Identifier tag : files.keySet())
            registry.bindTag(TagKey.create(registry.key(), tag), resolve(tag, files, new LinkedHashSet<>()));
    }

    /** The ids a tag file lists, "#tag" references expanded (a reference to a tag nobody ships adds nothing). */
    private static Set<Identifier> resolve(Identifier tag, Map<Identifier, List<JsonElement>> files, Set<Identifier> seen) {
        Set<Identifier> ids = new LinkedHashSet<>();
        if (!seen.add(tag)) return ids;
        for (JsonElement value : files.getOrDefault(tag, List.of())) {
            // An object entry gives its id whatever its "required" member says, so an optional id
            // that nothing registers is still passed to bindTag, where the game skips it.
            String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (id.startsWith("#")) ids.addAll(resolve(Identifier.parse(id.substring(1)), files, seen));
            else ids.add(Identifier.parse(id));
        }
        return ids;
    }

    /** The files under one data/ root (a folder or a jar), by path relative to it. */
    private static Map<String, URL> list(URL root) throws IOException, URISyntaxException {
        Map<String, URL> files = new LinkedHashMap<>();
        if (root.getProtocol().equals("file")) {
            Path base = Path.of(root.toURI());
            try (Stream<Path> walk = Files.walk(base)) {
                for (Path path : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator)
                    files.put(base.relativize(path).toString().replace('\\', '/'), path.toUri().toURL());
            }
        } else if (root.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) root.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                for (JarEntry entry : Collections.list(jar.entries()))
                    if (!entry.isDirectory() && entry.getName().startsWith("data/"))
                        files.put(entry.getName().substring(5), new URL("jar:" + connection.getJarFileURL() + "!/" + entry.getName()));
            }
        }
        return files;
    }
}
