package fr.ixravio.casinodeco;

import fr.ixravio.casino.IxraVioClient;

import net.minecraft.client.renderer.entity.NoopRenderer;

/**
 * Client-side registrations for the deco content.
 */
public final class CasinoDecoClient {
    /**
     * Holds only static registration methods and is never instantiated.
     */
    private CasinoDecoClient() {}

    public static void registerEntityRenderers(IxraVioClient.EntityRendererRegistrar renderers) {
        // The seat entity is not rendered.
        renderers.register(CasinoDecoMod.SEAT, NoopRenderer::new);
    }
}
