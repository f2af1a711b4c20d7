package fr.ixravio.casino.platform;

import java.util.ServiceLoader;

/**
 * Finds the running loader's implementation of a platform service. Each loader's jar names its own
 * classes in META-INF/services, so the one the loader's class loader finds is the loader's own.
 */
public final class Services {
    private Services() {}

    /** The server and common services of the running loader. */
    public static final CasinoPlatform PLATFORM = load(CasinoPlatform.class);

    /** Loads the single implementation of a service; fails loudly when the loader gives none. */
    public static <T> T load(Class<T> type) {
        return ServiceLoader.load(type).findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + type.getName() + " for this loader"));
    }
}
