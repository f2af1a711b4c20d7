package fr.ixravio.casino.compat.client;

/** Minimal legacy model-feature namespace. */
public final class ModelFeatureRenderer {
    /**
     * Carries only an overlay value.
     */
    public record CrumblingOverlay(int overlay) {}
}
