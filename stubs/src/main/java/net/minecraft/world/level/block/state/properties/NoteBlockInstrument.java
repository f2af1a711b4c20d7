// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.NoteBlockInstrument: the instrument a block gives a note block.
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument { HARP, BASS }
