/*
 * Stairs block for floor families, passing the floor's default state and copied properties
 * straight to StairBlock.
 */
package fr.ixravio.casinodeco;

import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class CasinoFloorStairsBlock extends StairBlock {
    public CasinoFloorStairsBlock(BlockState material, BlockBehaviour.Properties properties) {
        super(material, properties);
    }
}
