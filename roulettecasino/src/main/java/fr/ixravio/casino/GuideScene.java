/*
 * Builds a small block scene for the guide from a JSON description and supplies the renderer with
 * what it needs to draw it. parse reads block boxes, sofa rows and whole multi-part machines into
 * one flat list of placed block states. The constructor then fixes the pivot, size, camera and
 * animation settings from that list. blocks(age) returns the list with the animated property set
 * for that age. Machines, flames and the hiring preview are built on first request and cached in
 * the instance. parse sets compat and seed before returning, so they are in place before machines
 * or hiringFrame can first run.
 */
package fr.ixravio.casino;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.ixravio.casinodeco.CasinoChandelierBlock;
import fr.ixravio.casinodeco.CasinoSofaBlock;
import fr.ixravio.casinodeco.LargeCasinoSignBlock;
import fr.ixravio.casinodeco.SofaBack;
import fr.ixravio.casinodeco.SofaLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class GuideScene {
    /**
     * Added to x and z of every machine's block entity position. seed adds a further 137 per step,
     * so seed 2 shifts a block at x 3 to x 3 + 1,000,000 + 274; y is left unchanged.
     */
    private static final int AWAY = 1_000_000;
    private final List<Placed> blocks;
    /**
     * Null until the first machines() call, then reused for every later frame.
     */
    private List<Machine> machines;
    /**
     * Null until the first flames() call, then reused.
     */
    private List<GuideFlames.Flame> flames;

    /** A block state at integer coordinates in the scene. */
    public record Placed(BlockState state, int x, int y, int z) { }

    /** A block entity created for a game block of the scene. */
    public record Machine(Placed placed, BlockEntity entity) { }

    /** Props for an optional compatibility mod; empty unless the scene asks for one. */
    private String compatibility = "";
    /** Shifts the machines' block entity positions so different scenes don't share them. */
    private int seed;

    /** Whether the hiring preview is shown. */
    private final boolean hiring;
    /**
     * Created on the first hiringFrame call that has hiring on and a player present, then kept for
     * later frames.
     */
    private GuideHiringPreview hiringPreview;

    /** Block property rotated through its possible values, or null for a still scene. */
    private final String animated;
    /** Number of animation frames. */
    private final int frames;
    /** Client ticks to display each frame. */
    private final int ticksPerFrame;
    /** Bounds center used as the fixed pivot. */
    public final float centerX;
    public final float centerY;
    public final float centerZ;
    /** Horizontal radius used when fitting the viewport. */
    public final float radius;
    /** Vertical size used when fitting the viewport. */
    public final float height;
    /** Opening camera orientation. */
    public final float yaw;
    public final float pitch;
    /** Multiplier for the fitted scale. */
    public final float zoom;
    /** Whether it turns by itself. */
    public final boolean spin;

    /**
     * Copies the block list and takes the pivot and size from the block bounds, unless focus
     * supplies them as center x, y, z, radius and height in that order.
     */
    private GuideScene(List<Placed> blocks, String animated, int frames, int ticksPerFrame,
            float yaw, float pitch, float zoom, boolean spin, float[] focus, boolean hiring) {
        this.blocks = List.copyOf(blocks);
        this.hiring = hiring;
        this.animated = animated;
        // Both are clamped to at least 1, so the division and modulo in blocks(age) never see
        // zero.
        this.frames = Math.max(1, frames);
        this.ticksPerFrame = Math.max(1, ticksPerFrame);
        this.yaw = yaw;
        this.pitch = pitch;
        this.zoom = zoom;
        this.spin = spin;
        // Bounds are half-open: a block at p covers p to p + 1, so a single block at the origin
        // gives 0 to 1 on every axis.
        int x0 = Integer.MAX_VALUE, y0 = x0, z0 = x0;
        int x1 = Integer.MIN_VALUE, y1 = x1, z1 = x1;
        for (Placed p : this.blocks) {
            x0 = Math.min(x0, p.x);
            y0 = Math.min(y0, p.y);
            z0 = Math.min(z0, p.z);
            x1 = Math.max(x1, p.x + 1);
            y1 = Math.max(y1, p.y + 1);
            z1 = Math.max(z1, p.z + 1);
        }
        // With no blocks the loop leaves the extreme int values in place, so a unit cube at the
        // origin is used instead to keep center and radius finite.
        if (this.blocks.isEmpty()) {
            x0 = y0 = z0 = 0;
            x1 = y1 = z1 = 1;
        }
        this.centerX = focus != null ? focus[0] : (x0 + x1) / 2f;
        this.centerY = focus != null ? focus[1] : (y0 + y1) / 2f;
        this.centerZ = focus != null ? focus[2] : (z0 + z1) / 2f;
        // Radius is half the horizontal diagonal: a 4 by 3 footprint gives hypot(4, 3) / 2 = 2.5.
        this.radius = focus != null ? focus[3] : (float) Math.hypot(x1 - x0, z1 - z0) / 2f;
        this.height = focus != null ? focus[4] : y1 - y0;
    }

    /** The blocks for one age, with the animated property set to the current frame. */
    public List<Placed> blocks(int age) {
        // Still scenes return the shared immutable list itself, while animated scenes build a
        // fresh list on each call.
        if (animated == null)
            return blocks;
        // With 4 frames of 5 ticks, age 23 gives 23 / 5 = 4 and 4 % 4 = 0, so the cycle restarts
        // every 20 ticks.
        int frame = age / ticksPerFrame % frames;
        // For screens, the frame counts channel steps from channel 0.
        if (animated.equals("screen")) {
            // The frame index is turned into a channel by calling next() that many times from 0,
            // so frames follow the order CasinoTelevisionChannels defines rather than raw numbers.
            int channel = 0;
            for (int i = 0; i < frame; i++)
                channel = CasinoTelevisionChannels.next(channel);
            frame = channel;
        }
        // The value is applied by name as text. A block without the property, or one whose
        // property rejects the value, keeps its state through with().
        String value = Integer.toString(frame);
        List<Placed> result = new ArrayList<>(blocks.size());
        for (Placed placed : blocks) {
            BlockState state = with(placed.state, animated, value);
            // Channel 0 is shown as the screen switched off.
            if (animated.equals("screen")
                    && state.getBlock() instanceof CasinoTelevisionBlock) {
                state = state.setValue(CasinoTelevisionBlock.ON, frame != 0);
            }
            result.add(new Placed(state, placed.x, placed.y, placed.z));
        }
        return result;
    }

    /** Creates block entities for the game blocks once, far away from the player in the client level. */
    public List<Machine> machines() {
        // Only the seven game block types get entities. If no client level exists on the first
        // call, the cached list stays empty for the life of the scene.
        if (machines == null) {
            machines = new ArrayList<>();
            ClientLevel level = Minecraft.getInstance().level;
            for (Placed placed : blocks) {
                Block block = placed.state.getBlock();
                boolean game = block instanceof RouletteBlock
                        || block instanceof BlackjackTableBlock
                        || block instanceof CardTableBlock
                        || block instanceof DuckDerbyBlock
                        || block instanceof SlotMachineBlock
                        || block instanceof FortuneWheelBlock
                        || block instanceof PlinkoBlock;
                if (!game || level == null)
                    continue;
                // Only the entity's position is shifted; the Machine keeps the original placed
                // coordinates for drawing.
                BlockPos position = new BlockPos(placed.x + AWAY + seed * 137,
                        placed.y, placed.z + AWAY + seed * 137);
                // The entity is created with the shifted position and the part's own state, and a
                // null result skips the block.
                BlockEntity entity = ((EntityBlock) block).newBlockEntity(position, placed.state);
                if (entity == null)
                    continue;
                // Only the level reference is set; nothing in this method adds the entity to the
                // level.
                entity.setLevel(level);
                // The compat string picks the dealer look. easy_npc sets the guide appearance on
                // the table, and mca marks the entity with a poker or blackjack preset for
                // GuideDealerPreview.
                if (compatibility.equals("easy_npc") && entity instanceof CasinoDealerTable table)
                    table.dealerAppearance(EasyNpcDealerRenderer.guideAppearance());
                if (compatibility.equals("mca") && entity instanceof CasinoDealerTable)
                    GuideDealerPreview.mark(entity, block instanceof PokerTableBlock
                            ? GuideDealerPreview.Preset.POKER : GuideDealerPreview.Preset.BLACKJACK);
                machines.add(new Machine(placed, entity));
            }
        }
        return machines;
    }

    /** Flame positions for the scene's blocks, computed once. */
    public List<GuideFlames.Flame> flames() {
        if (flames == null)
            flames = GuideFlames.positions(blocks);
        return flames;
    }

    /** The current hiring preview frame, creating the preview on first use. */
    public GuideHiringPreview.Frame hiringFrame(float age) {
        // Returns the empty frame without creating the preview when hiring is off or there is no
        // player, so a later call with a player still creates it.
        if (!hiring || Minecraft.getInstance().player == null)
            return GuideHiringPreview.Frame.EMPTY;
        if (hiringPreview == null)
            hiringPreview = new GuideHiringPreview(compatibility.equals("easy_npc"));
        return hiringPreview.frame(age);
    }

    /** Scale that keeps the scene visible in a rectangular viewport. */
    public float fit(int width, int height, float pitch) {
        // Projected height adds the scene height foreshortened by pitch to the footprint diameter
        // tilted into view. For example, pitch 30, height 2 and radius 2.5 give 2·0.866 + 5·0.5 ≈
        // 4.23. A 200 by 100 viewport then yields zoom times min(200/5 = 40, 100/4.23 ≈ 23.6).
        double radians = Math.toRadians(pitch);
        double projectedHeight = this.height * Math.cos(radians) + 2F * radius * Math.sin(radians);
        return zoom * (float) Math.min(width / (2D * radius), height / projectedHeight);
    }

    /**
     * Each blocks entry is tested in turn as a sofa row, then as a whole machine at one origin,
     * and otherwise as one state filling the box from at to to.
     */
    public static GuideScene parse(JsonObject root) {
        List<Placed> blocks = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("blocks")) {
            JsonObject block = element.getAsJsonObject();
            if (block.has("sofa")) {
                sofa(blocks, block.getAsJsonArray("sofa"), block.get("y").getAsInt());
                continue;
            }
            // Without to, to refers to the same array as from, so the box is the single block at
            // at.
            int[] from = ints(block.getAsJsonArray("at")), to = from;
            if (block.has("machine")) {
                // A missing facing defaults to south, and machine() also replaces a null or
                // vertical facing with south.
                machine(blocks, block(block.get("machine").getAsString()),
                        Direction.byName(block.has("facing") ? block.get("facing").getAsString() : "south"),
                        from[0], from[1], from[2]);
                continue;
            }
            BlockState state = state(block.get("state").getAsString());
            if (block.has("to"))
                to = ints(block.getAsJsonArray("to"));
            // Corners may come in either order and both ends are inclusive: at [0,0,0] to [2,0,-1]
            // fills x 0 to 2 and z -1 to 0, six blocks.
            for (int x = Math.min(from[0], to[0]); x <= Math.max(from[0], to[0]); x++)
                for (int y = Math.min(from[1], to[1]); y <= Math.max(from[1], to[1]); y++)
                    for (int z = Math.min(from[2], to[2]); z <= Math.max(from[2], to[2]); z++)
                        blocks.add(new Placed(state, x, y, z));
        }
        JsonObject animate = root.has("animate") ? root.getAsJsonObject("animate") : null;
        float[] focus = null;
        // focus must hold at least five numbers, read as center x, y, z, radius and height.
        if (root.has("focus")) {
            JsonArray array = root.getAsJsonArray("focus");
            focus = new float[5];
            for (int i = 0; i < focus.length; i++)
                focus[i] = array.get(i).getAsFloat();
        }
        // The defaults are yaw -35, pitch 30 and zoom 1; spin is on unless set to false, and
        // hiring is off unless set to true.
        GuideScene scene = new GuideScene(blocks,
                animate == null ? null : animate.get("property").getAsString(),
                animate == null ? 1 : animate.get("count").getAsInt(),
                animate == null ? 1 : animate.get("ticks").getAsInt(),
                root.has("yaw") ? root.get("yaw").getAsFloat() : -35,
                root.has("pitch") ? root.get("pitch").getAsFloat() : 30,
                root.has("zoom") ? root.get("zoom").getAsFloat() : 1,
                !root.has("spin") || root.get("spin").getAsBoolean(), focus,
                root.has("hiring") && root.get("hiring").getAsBoolean());
        // compat and seed are not constructor arguments, so they are assigned here on the finished
        // scene.
        scene.compatibility = root.has("compat") ? root.get("compat").getAsString() : "";
        if (root.has("seed"))
            scene.seed = root.get("seed").getAsInt();
        return scene;
    }

    /**
     * Reads only the first three numbers as x, y and z; further entries are ignored.
     */
    private static int[] ints(JsonArray array) {
        return new int[] { array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt() };
    }

    /** Lays out sofa cells at one height, joining neighbours and setting their backs. */
    private static void sofa(List<Placed> blocks, JsonArray coordinates, int height) {
        // Each coordinate entry is [x, z, facing name]. Both maps are keyed by cell, and the
        // cardinal map is passed to SofaLayout.calculate, whose joins and backs results set each
        // sofa's state.
        Map<SofaLayout.Cell, Integer> cardinals = new HashMap<>();
        Map<SofaLayout.Cell, Direction> facings = new HashMap<>();
        for (JsonElement element : coordinates) {
            JsonArray item = element.getAsJsonArray();
            SofaLayout.Cell cell = new SofaLayout.Cell(item.get(0).getAsInt(), item.get(1).getAsInt());
            Direction facing = Direction.byName(item.get(2).getAsString());
            facings.put(cell, facing);
            cardinals.put(cell, CasinoSofaBlock.cardinal(facing));
        }
        Block sofa = block("casinodeco:casino_sofa");
        // Places one sofa for each cell that calculate returns, all at the given height, with
        // facing looked up for that same cell.
        for (Map.Entry<SofaLayout.Cell, SofaLayout.Layout> entry : SofaLayout.calculate(cardinals).entrySet()) {
            blocks.add(new Placed(sofa.defaultBlockState()
                    .setValue(CasinoSofaBlock.FACING, facings.get(entry.getKey()))
                    .setValue(CasinoSofaBlock.JOINS, entry.getValue().joins())
                    .setValue(CasinoSofaBlock.BACK, SofaBack.fromMask(entry.getValue().backs())),
                    entry.getKey().x(), height, entry.getKey().z()));
        }
    }

    /** A full machine at its origin, expanded into all of its parts. */
    static void machine(List<Placed> blocks, Block block, Direction facing, int x, int y, int z) {
        // A null or up/down facing becomes south before any parts are laid out.
        if (facing == null || facing.getAxis() == Direction.Axis.Y)
            facing = Direction.SOUTH;
        if (block instanceof RouletteBlock) {
            // Roulette parts form a 2 by 2 square from the origin with x = part & 1 and z = part
            // >> 1, so part 3 sits at x + 1, z + 1 whatever the facing.
            for (int part = 0; part < 4; part++)
                blocks.add(new Placed(block.defaultBlockState()
                        .setValue(RouletteBlock.PART, part), x + (part & 1), y, z + (part >> 1)));
        } else if (block instanceof BlackjackTableBlock) {
            // Multi-part blocks ask their own class for each part's offset from the zero position
            // at this facing, and add() moves that offset to the origin.
            for (int part = 0; part < 8; part++)
                add(blocks, block.defaultBlockState().setValue(BlackjackTableBlock.FACING, facing)
                        .setValue(BlackjackTableBlock.PART, part),
                        BlackjackTableBlock.partPos(BlockPos.ZERO, facing, part), x, y, z);
        } else if (block instanceof CardTableBlock table) {
            CardTableFootprint footprint = table.footprint();
            for (int part = 0; part < footprint.parts; part++)
                add(blocks, block.defaultBlockState().setValue(CardTableBlock.FACING, facing)
                        .setValue(footprint.property, part),
                        footprint.partPos(BlockPos.ZERO, facing, part), x, y, z);
        } else if (block instanceof DuckDerbyBlock) {
            for (int part = 0; part < 12; part++)
                add(blocks, block.defaultBlockState().setValue(DuckDerbyBlock.FACING, facing)
                        .setValue(DuckDerbyBlock.PART, part),
                        DuckDerbyBlock.partPos(BlockPos.ZERO, facing, part), x, y, z);
        } else if (block instanceof FortuneWheelBlock) {
            for (int part = 0; part < 9; part++)
                add(blocks, block.defaultBlockState().setValue(FortuneWheelBlock.FACING, facing)
                        .setValue(FortuneWheelBlock.PART, part),
                        FortuneWheelBlock.partPos(BlockPos.ZERO, facing, part), x, y, z);
        } else if (block instanceof PlinkoBlock) {
            for (int part = 0; part < 9; part++)
                add(blocks, block.defaultBlockState().setValue(PlinkoBlock.FACING, facing)
                        .setValue(PlinkoBlock.PART, part),
                        PlinkoBlock.partPos(BlockPos.ZERO, facing, part), x, y, z);
        } else if (block instanceof SlotMachineBlock) {
            int column = 0;
            // Halves stack upward from LOWER, one block higher each, until above() returns null.
            for (SlotMachinePart half = SlotMachinePart.LOWER; half != null; half = half.above())
                blocks.add(new Placed(block.defaultBlockState()
                        .setValue(SlotMachineBlock.FACING, facing)
                        .setValue(SlotMachineBlock.HALF, half), x, y + column++, z));
        } else if (block instanceof CasinoTelevisionBlock television) {
            // Every part is placed with the screen switched on.
            for (int part = 0; part < television.parts(); part++)
                add(blocks, block.defaultBlockState()
                        .setValue(CasinoTelevisionBlock.FACING, facing)
                        .setValue(CasinoTelevisionBlock.ON, true)
                        .setValue(television.partProperty(), part),
                        television.cellPos(BlockPos.ZERO, facing, part), x, y, z);
        } else if (block instanceof LargeCasinoSignBlock) {
            for (int part = 0; part < 6; part++)
                add(blocks, block.defaultBlockState()
                        .setValue(LargeCasinoSignBlock.FACING, facing)
                        .setValue(LargeCasinoSignBlock.PART, part),
                        LargeCasinoSignBlock.partPos(BlockPos.ZERO, facing, part), x, y, z);
        } else if (block instanceof CasinoChandelierBlock) {
            for (int part = 0; part < 9; part++)
                add(blocks, block.defaultBlockState().setValue(CasinoChandelierBlock.PART, part),
                        CasinoChandelierBlock.bodyPos(BlockPos.ZERO, part), x, y, z);
            // The two chain pieces the body hangs from.
            add(blocks, block.defaultBlockState().setValue(CasinoChandelierBlock.PART, 9),
                    CasinoChandelierBlock.chainPos(BlockPos.ZERO, 1), x, y, z);
            add(blocks, block.defaultBlockState().setValue(CasinoChandelierBlock.PART, 10),
                    CasinoChandelierBlock.chainPos(BlockPos.ZERO, 2), x, y, z);
        } else {
            // Any other block gets a single placement, with facing set only if the block has such
            // a property.
            blocks.add(new Placed(with(block.defaultBlockState(), "facing",
                    facing.getSerializedName()), x, y, z));
        }
    }

    private static void add(List<Placed> blocks, BlockState state, BlockPos part, int x, int y, int z) {
        blocks.add(new Placed(state, x + part.getX(), y + part.getY(), z + part.getZ()));
    }

    /**
     * Parses text of the form id[key=value,...], where the closing bracket is taken to be the last
     * character. Items with no = or with = first are skipped, and unknown keys or values leave the
     * state unchanged.
     */
    static BlockState state(String text) {
        int bracket = text.indexOf('[');
        BlockState state = block(bracket < 0 ? text : text.substring(0, bracket)).defaultBlockState();
        if (bracket < 0)
            return state;
        for (String item : text.substring(bracket + 1, text.length() - 1).split(",")) {
            int equal = item.indexOf('=');
            if (equal > 0)
                state = with(state, item.substring(0, equal).trim(), item.substring(equal + 1).trim());
        }
        return state;
    }

    static Block block(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
    }

    static BlockState with(BlockState state, String property, String value) {
        // Looks the property up by name on the block's state definition and returns the state
        // untouched if it is missing.
        Property<?> found = state.getBlock().getStateDefinition().getProperty(property);
        return found == null ? state : with(state, found, value);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        // Keeps the parsed value and the property on the same type T; a value the property cannot
        // parse returns the state untouched.
        return property.getValue(value).map(current -> state.setValue(property, current)).orElse(state);
    }
}
