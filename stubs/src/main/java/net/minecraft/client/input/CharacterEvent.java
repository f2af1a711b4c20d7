// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent: one typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public CharacterEvent(int codepoint) { this(codepoint, 0); }
    public boolean isAllowedChatCharacter() { return codepoint >= 32 && codepoint != 127 && codepoint != 167; }
    public String codepointAsString() { return Character.toString(codepoint); }
}
