/*
 * Defines a television variant split into nine parts laid out in three columns; each block stores
 * its part index, 0 to 8, in its own "part" property.
 */
package fr.ixravio.casino;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class CasinoTelevision3x3Block extends CasinoTelevisionBlock {
    private static final IntegerProperty PARTS_3X3 = IntegerProperty.create("part", 0, 8);

    public CasinoTelevision3x3Block(BlockBehaviour.Properties properties) {
        super(properties, true);
    }

    @Override
    public int parts() {
        return 9;
    }

    @Override
    public int columns() {
        return 3;
    }

    @Override
    public IntegerProperty partProperty() {
        return PARTS_3X3;
    }
}
