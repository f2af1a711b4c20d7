// Stand-in for Minecraft's net.minecraft.client.renderer.feature.ModelFeatureRenderer: holds the block-breaking overlay type.
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {}

    public record CrumblingOverlay(int progress) {}
}
