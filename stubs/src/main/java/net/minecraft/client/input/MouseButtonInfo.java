// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo: which button, with which modifiers (1 Shift, 2 Control).
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
