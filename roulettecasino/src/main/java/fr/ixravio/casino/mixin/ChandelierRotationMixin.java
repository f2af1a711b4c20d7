/*
 * Intercepts block model element deserialization so that elements whose "ixravio_chandelier" flag
 * is true get their rotation parsed here instead of by getRotation. Unflagged elements return
 * early and fall through to the normal parser. For flagged ones the angle is only required to be
 * finite and between -180 and 180 degrees, while the origin, axis and rescale flag are read as
 * usual.
 */
package fr.ixravio.casino.mixin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.client.renderer.block.model.BlockElementRotation;
import net.minecraft.core.Direction;
import net.minecraft.util.GsonHelper;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Parses the rotation of elements flagged "ixravio_chandelier", accepting any
 * finite angle between -180 and 180 degrees.
 */
@Mixin(targets = "net.minecraft.client.renderer.block.model.BlockElement$Deserializer")
public abstract class ChandelierRotationMixin {

    /**
     * Shadow of the deserializer's own vector reader; Mixin binds calls to the target method, so
     * this body never runs.
     */
    @Shadow
    private Vector3f getVector3f(JsonObject json, String name) {
        throw new AssertionError();
    }

    @Shadow
    private Direction.Axis getAxis(JsonObject json) {
        throw new AssertionError();
    }

    @Inject(method = "getRotation", at = @At("HEAD"), cancellable = true)
    private void ixravio$rotation(JsonObject element, CallbackInfoReturnable<BlockElementRotation> result) {
        // The flag defaults to false, so elements without it leave the result unset and normal
        // parsing continues.
        if (!GsonHelper.getAsBoolean(element, "ixravio_chandelier", false)) {
            return;
        }

        // A flagged element must carry a rotation object with an angle; GsonHelper throws a
        // JsonParseException subtype when either is missing.
        JsonObject rotation = GsonHelper.getAsJsonObject(element, "rotation");
        float angle = GsonHelper.getAsFloat(rotation, "angle");

        // NaN and infinities fail isFinite; for example 200 or -181 is rejected, while 22.5 or
        // exactly 180 passes.
        if (!Float.isFinite(angle) || angle < -180.0F || angle > 180.0F) {
            throw new JsonParseException("Invalid chandelier rotation " + angle);
        }

        // Setting the return value cancels getRotation; 0.0625 is 1/16, so an origin coordinate of
        // 8 becomes 0.5 block units.
        result.setReturnValue(new BlockElementRotation(
                getVector3f(rotation, "origin").mul(0.0625F), getAxis(rotation), angle,
                GsonHelper.getAsBoolean(rotation, "rescale", false)));
    }
}
