// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: the player on the receiving side's end.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
