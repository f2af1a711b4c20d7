// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: named events recorded by the level.
package net.minecraft.world.level.gameevent;

public record GameEvent(String name) {
    public static final GameEvent BLOCK_OPEN = new GameEvent("block_open");
    public static final GameEvent BLOCK_CLOSE = new GameEvent("block_close");
}
