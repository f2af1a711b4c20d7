// Stand-in for Minecraft's net.minecraft.util.Prediction: whether a client predicts an action.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY
}
