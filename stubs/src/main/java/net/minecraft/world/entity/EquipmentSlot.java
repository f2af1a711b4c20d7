// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot: the slots a living entity wears or holds.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY }
