// Stand-in for Fabric's net.fabricmc.fabric.api.networking.v1.PacketSender: handed to JOIN listeners (the mod uses none of it).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
