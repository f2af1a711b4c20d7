// Stand-in for Fabric's net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry: the registered factories.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

public final class PictureInPictureRendererRegistry {
    /** Read by the stand-in client, which makes one renderer per factory (each names its state class). */
    public static final List<Factory> FACTORIES = new CopyOnWriteArrayList<>();

    private PictureInPictureRendererRegistry() {}

    public static void register(Factory factory) { FACTORIES.add(factory); }

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> create(Context context);
    }

    /** What a factory is handed (the mod reads nothing from it). */
    public record Context() {}
}
