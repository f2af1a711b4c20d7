// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: the resource packs are the class
// path; id ns:path is the file assets/ns/path, and every class-path root holding it adds one resource to its stack.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    private final ClassLoader loader;

    public ResourceManager(ClassLoader loader) { this.loader = loader; }

    /**
     * Every id resolves under assets/ in this stub, whereas the game's server resource manager
     * reads data packs under data/.
     */
    private static String file(Identifier id) { return "assets/" + id.getNamespace() + "/" + id.getPath(); }

    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> stack = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(file(id)))) stack.add(new Resource(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return stack;
    }

    public InputStream open(Identifier id) throws IOException {
        InputStream in = loader.getResourceAsStream(file(id));
        if (in == null) throw new FileNotFoundException(id.toString());
        return in;
    }

    /** Every file under assets/<ns>/<path>/ of every namespace whose id passes the filter. */
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        try {
            for (URL root : Collections.list(loader.getResources("assets"))) {
                Path assets = path(root);
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                        Path dir = ns.resolve(path);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path f : files.filter(Files::isRegularFile).toList()) {
                                String rel = ns.relativize(f).toString().replace('\\', '/');
                                Identifier id = Identifier.tryParse(ns.getFileName().toString().replace("/", "") + ":" + rel);
                                if (id != null && filter.test(id)) found.putIfAbsent(id, new Resource(f.toUri().toURL()));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    // A class-path root's assets folder, inside a jar or on disk.
    private static Path path(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if (!"jar".equals(uri.getScheme())) return Path.of(uri);
            FileSystem fs;
            try { fs = FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(uri); }
            return fs.getPath(uri.getSchemeSpecificPart().substring(uri.getSchemeSpecificPart().indexOf("!/") + 1));
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
