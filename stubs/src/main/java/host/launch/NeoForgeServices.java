// Host part (no published counterpart): the class-loader view the NeoForge mode runs with (as thread context class loader).
// The mod's one jar carries both loaders' classes: META-INF/services names the Fabric ones, META-INF/neoforge-services
// the NeoForge ones. This view serves META-INF/neoforge-services/X as META-INF/services/X wherever the former exists,
// so ServiceLoader finds the NeoForge classes, as in a NeoForge jar. Classes come from the parent unchanged.
package host.launch;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

final class NeoForgeServices extends ClassLoader {
    private static final String SERVICES = "META-INF/services/", NEOFORGE = "META-INF/neoforge-services/";

    NeoForgeServices(ClassLoader parent) { super("neoforge-services", parent); }

    private String redirect(String name) {
        if (!name.startsWith(SERVICES)) return name;
        String alt = NEOFORGE + name.substring(SERVICES.length());
        return getParent().getResource(alt) != null ? alt : name;
    }

    @Override public URL getResource(String name) { return getParent().getResource(redirect(name)); }

    @Override public Enumeration<URL> getResources(String name) throws IOException { return getParent().getResources(redirect(name)); }
}
