/*
 * Holds a camera orientation quaternion, set once by the constructor and read through a final
 * field.
 */
package fr.ixravio.casino.compat.client;

import org.joml.Quaternionf;

/** Legacy camera render state. */
public final class CameraRenderState {
    public final Quaternionf orientation;

    public CameraRenderState(Quaternionf orientation) {
        this.orientation = orientation;
    }
}
