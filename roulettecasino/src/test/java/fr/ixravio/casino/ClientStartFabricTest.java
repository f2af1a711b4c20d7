package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeStorage;
import org.junit.jupiter.api.Test;

/** The client start under Fabric: the "client" entrypoint, screens, renderers, payloads. */
class ClientStartFabricTest extends ClientStartChecks {
    @Override String loader() { return "fabric"; }

    @Test
    void aFadedDerbyPanelDrawsThroughTheClientMixins() {
        launch();
        int[] alpha = new int[2];
        for (int faded = 0; faded < 2; faded++) {
            SubmitNodeStorage out = new SubmitNodeStorage();
            // The felt backing, at half opacity: DerbyPanelItems reads the render type through the accessor mixins.
            CasinoFloatingPanels.background(out, new PoseStack(), 0, 0, 32, 32, 0xF0224938, faded == 1 ? 0.5F : 1.0F);
            alpha[faded] = out.nodes().getFirst().vertices().getFirst().color >>> 24;
        }
        assertEquals(alpha[0] / 2.0, alpha[1], 1.0);
    }
}
