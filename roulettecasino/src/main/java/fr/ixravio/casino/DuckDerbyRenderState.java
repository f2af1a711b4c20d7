/*
 * Holds a mutable snapshot of what is needed to draw a duck derby block: its facing, a list of
 * bettors, one pose per lane, gate, light and panel values, enrollment figures and the per-slot
 * stake icons. The constructor creates eight bettors, one Stake per slot and one Pose per lane up
 * front, so these entries can be overwritten in place each frame without null checks.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

public final class DuckDerbyRenderState extends CasinoNamedRenderState {
    /**
     * One bettor row with a name, lane and skin, plus four arrays that are each three entries
     * long; the item entries start as Stake objects, while the sprites start as null.
     */
    public static final class Bettor {
        public String name = "";
        public int lane;
        public Identifier skin;
        public final ItemStackRenderState[] items = {
            new CasinoBetIcons.Stake(), new CasinoBetIcons.Stake(), new CasinoBetIcons.Stake()
        };
        public final TextureAtlasSprite[] sprites = new TextureAtlasSprite[3];
        public final boolean[] blocks = new boolean[3];
        public final int[] counts = new int[3];
    }

    public Direction facing = Direction.SOUTH;
    public final List<Bettor> bettors = new ArrayList<>();
    public final DuckDerbyRace.Pose[] poses = new DuckDerbyRace.Pose[DuckDerbyBlockEntity.LANES];
    public float gate;
    public double lightTime;
    public float panelVisibility;
    public float enrollmentProgress;
    public boolean shared;
    public boolean enrolling;
    public int members;
    public int seconds;
    public int bettorCount;
    public final ItemStackRenderState[] items = new ItemStackRenderState[DuckDerbyBlockEntity.SLOTS];
    public final TextureAtlasSprite[] iconSprites = new TextureAtlasSprite[DuckDerbyBlockEntity.SLOTS];
    public final int[] counts = new int[DuckDerbyBlockEntity.SLOTS];
    public final boolean[] blockIcons = new boolean[DuckDerbyBlockEntity.SLOTS];
    /**
     * Both start at -1, which is outside every lane index, so no winner or runner-up is marked
     * until a lane is stored here.
     */
    public int winnerShown = -1;
    public int secondShown = -1;

    public DuckDerbyRenderState() {
        for (int i = 0; i < 8; i++) bettors.add(new Bettor());
        for (int i = 0; i < items.length; i++) items[i] = new CasinoBetIcons.Stake();
        for (int i = 0; i < poses.length; i++) poses[i] = new DuckDerbyRace.Pose();
    }
}
