// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent: renderer factories per state class.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.neoforged.bus.api.Event;

public class RegisterPictureInPictureRenderersEvent extends Event {
    private final Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> factories;

    /** factories: where the stand-in client keeps what is registered. */
    public RegisterPictureInPictureRenderersEvent(Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> factories) {
        this.factories = factories;
    }

    public <T extends PictureInPictureRenderState> void register(Class<T> stateClass, Supplier<? extends PictureInPictureRenderer<T>> factory) {
        factories.put(stateClass, factory);
    }
}
