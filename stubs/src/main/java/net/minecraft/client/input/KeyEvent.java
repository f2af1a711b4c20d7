// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: a key press. The host's key codes are the
// USB HID usage ids the screens compare (41 Escape, 40 Enter, 42 Backspace, 79-82 arrows, 75/78 PageUp/PageDown).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public KeyEvent(int key) { this(key, key, 0); }
    public int input() { return key; }
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
    public boolean isEscape() { return key == 41; }
    public boolean isConfirmation() { return key == 40 || key == 88; }
    public boolean isLeft() { return key == 80; }
    public boolean isRight() { return key == 79; }
}
