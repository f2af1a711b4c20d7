package fr.ixravio.casino.fabric;

import fr.ixravio.casino.compat.client.CasinoLightEmission;

import net.fabricmc.fabric.api.renderer.v1.model.ForwardingBakedModel;
import net.minecraft.class_1087;
import net.minecraft.class_2960;

/**
 * Wraps the glowing models of this mod so that Fabric Rendering can treat
 * them as emissive. Models that are not ours, or do not glow, are returned
 * unchanged.
 */
final class EmissiveModel extends ForwardingBakedModel {

    private EmissiveModel(class_1087 model) {
        // ForwardingBakedModel forwards its calls to this field.
        this.wrapped = model;
    }

    /**
     * Always false, so the model is not handled as a plain vanilla adapter.
     */
    @Override
    public boolean isVanillaAdapter() {
        return false;
    }

    static class_1087 wrap(class_1087 model, class_2960 id) {
        // An already wrapped model is returned as is, so repeated calls never stack wrappers; a
        // null model comes back as null.
        if (model == null || model instanceof EmissiveModel || !CasinoLightEmission.ours(id)
                || !CasinoLightEmission.glows(model)) {
            return model;
        }
        return new EmissiveModel(model);
    }
}
