// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: entity data synced to clients (the mod defines none).
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {
    }
}
