// Stand-in for Minecraft's net.minecraft.world.InteractionResult: the outcomes the mod returns.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, SUCCESS_SERVER, CONSUME, FAIL, PASS;

    // Whether the interaction was handled (the host stops looking for other handlers).
    public boolean consumesAction() { return this == SUCCESS || this == SUCCESS_SERVER || this == CONSUME; }
}
