/*
 * Passes its constructor arguments unchanged to BlockEntity and adds preRemoveSideEffects as an
 * empty hook that subclasses may override.
 */
package fr.ixravio.casino.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CasinoBlockEntity extends BlockEntity {
  public CasinoBlockEntity(BlockEntityType<?> entityType, BlockPos pos, BlockState state) {
    super(entityType, pos, state);
  }

  public void preRemoveSideEffects(BlockPos pos, BlockState state) {}
}
