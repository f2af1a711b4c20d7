/*
 * Checks how GuideScene.parse turns a JSON scene into placed blocks, bounds, camera settings and
 * animation frames. Each test builds a scene from a JSON string through scene. It then reads the
 * blocks placed at a given age in ticks, plus the public centre, radius, height, yaw, pitch, zoom
 * and spin fields. Machines expand into parts that each carry their own PART and FACING, state
 * entries fill every cell of a box, and an animate entry cycles one property with age.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import host.launch.Launcher;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/** How GuideScene reads a scene of the guide book: machines, filled boxes, states, camera and animation. */
class GuideSceneParseTest {
    static { Launcher.start("fabric"); }

    /**
     * Gson's getAsJsonObject rejects any text whose top level is not a JSON object, so every scene
     * here is written as {...}.
     */
    static GuideScene scene(String json) {
        return GuideScene.parse(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Blocks at age 0, each as x,y,z, so one list comparison checks both the positions and the
     * order parse placed them in.
     */
    static List<String> cells(GuideScene scene) {
        return scene.blocks(0).stream().map(p -> p.x() + "," + p.y() + "," + p.z()).toList();
    }

    @Test
    void machinesExpandIntoAllTheirPartsFacingTheirWay() {
        GuideScene roulette = scene("{\"blocks\":[{\"machine\":\"roulettecasino:roulette_table\",\"at\":[3,1,5]}]}");
        // With no facing given, the four parts fill a 2 by 2 square from the anchor: first along
        // +x, then the next row along +z.
        assertEquals(List.of("3,1,5", "4,1,5", "3,1,6", "4,1,6"), cells(roulette));
        // List order follows PART order, so the block at index i carries part i.
        assertEquals(List.of(0, 1, 2, 3), roulette.blocks(0).stream().map(p -> p.state().getValue(RouletteBlock.PART)).toList());
        GuideScene slot = scene("{\"blocks\":[{\"machine\":\"roulettecasino:slot_machine\",\"at\":[0,0,0],\"facing\":\"up\"}]}");
        // The loop then checks that each slot machine part sits straight above the anchor, at (0,
        // i, 0).
        assertTrue(slot.blocks(0).size() >= 2);
        for (int i = 0; i < slot.blocks(0).size(); i++) {
            assertEquals(List.of(0, i, 0), List.of(slot.blocks(0).get(i).x(), slot.blocks(0).get(i).y(), slot.blocks(0).get(i).z()));
            // A vertical facing falls back to south.
            assertEquals(Direction.SOUTH, slot.blocks(0).get(i).state().getValue(SlotMachineBlock.FACING));
        }
        GuideScene blackjack = scene("{\"blocks\":[{\"machine\":\"roulettecasino:blackjack_table\",\"at\":[0,0,0],\"facing\":\"east\"}]}");
        // Eight blocks with eight different PART values, all turned east as asked.
        assertEquals(8, blackjack.blocks(0).size());
        assertEquals(8, blackjack.blocks(0).stream().map(p -> p.state().getValue(BlackjackTableBlock.PART)).distinct().count());
        assertTrue(blackjack.blocks(0).stream().allMatch(p -> p.state().getValue(BlackjackTableBlock.FACING) == Direction.EAST));
    }

    @Test
    void statesFillTheirBoxAndSetOnlyKnownProperties() {
        // The chair only takes facing=west; bogus=1 and the bare part entry are dropped without
        // failing the parse. The corners come in reverse order and still fill 3 by 1 by 2 cells.
        GuideScene box = scene("{\"blocks\":[{\"state\":\"roulettecasino:casino_chair[facing=west,bogus=1,part]\",\"at\":[2,0,1],\"to\":[0,0,0]}]}");
        assertEquals(6, box.blocks(0).size());
        // Cells run x by x, and along z within each x.
        assertEquals(List.of("0,0,0", "0,0,1", "1,0,0", "1,0,1", "2,0,0", "2,0,1"), cells(box));
        assertTrue(box.blocks(0).stream().allMatch(p -> p.state().getValue(CasinoSeatBlock.FACING) == Direction.WEST));
        // Bounds: centre of the box, half its horizontal diagonal, its height.
        assertEquals(1.5f, box.centerX);
        // The cells span x 0..3 and z 0..2, so the centre is (1.5, 1) and the radius is hypot(3,
        // 2) / 2, about 1.80.
        assertEquals(1f, box.centerZ);
        assertEquals((float) Math.hypot(3, 2) / 2f, box.radius, 1e-5);
        assertEquals(1f, box.height);
        // Defaults: yaw -35, pitch 30, zoom 1, spinning.
        assertEquals(List.of(-35f, 30f, 1f), List.of(box.yaw, box.pitch, box.zoom));
        assertTrue(box.spin);
        // A focus array replaces the computed bounds, in the order centre x, y, z, radius, height.
        GuideScene focused = scene("{\"blocks\":[{\"state\":\"roulettecasino:casino_chair\",\"at\":[0,0,0]}],"
                + "\"yaw\":170,\"pitch\":12,\"zoom\":2,\"spin\":false,\"focus\":[1.5,2,0.5,4,2]}");
        assertEquals(List.of(170f, 12f, 2f, 1.5f, 2f, 0.5f, 4f, 2f), List.of(focused.yaw, focused.pitch, focused.zoom,
                focused.centerX, focused.centerY, focused.centerZ, focused.radius, focused.height));
        assertFalse(focused.spin);
        // Fit: the narrower of width over diameter and height over the tilted height, times the zoom.
        double tilted = 2 * Math.cos(Math.toRadians(30)) + 8 * Math.sin(Math.toRadians(30));
        // Here the diameter is 8 and the tilted height is 2·cos 30° + 8·sin 30° ≈ 5.73. Then
        // min(100/8 = 12.5, 60/5.73 ≈ 10.47) times zoom 2 gives about 20.93.
        assertEquals(2 * Math.min(100 / 8.0, 60 / tilted), focused.fit(100, 60, 30), 1e-4);
    }

    @Test
    void animatedScenesStepTheirPropertyWithAge() {
        GuideScene spinning = scene("{\"blocks\":[{\"machine\":\"roulettecasino:roulette_table\",\"at\":[0,0,0]}],"
                + "\"animate\":{\"property\":\"frame\",\"count\":4,\"ticks\":10}}");
        // The frame is (age / 10) mod 4: age 9 gives 0, age 57 gives 5 mod 4 = 1, and age 40 gives
        // 4 mod 4 = 0.
        assertEquals(0, spinning.blocks(9).getFirst().state().getValue(RouletteBlock.FRAME));
        assertEquals(1, spinning.blocks(57).getFirst().state().getValue(RouletteBlock.FRAME));
        assertEquals(0, spinning.blocks(40).getFirst().state().getValue(RouletteBlock.FRAME));
        // The part each block was placed with is kept.
        assertEquals(3, spinning.blocks(57).get(3).state().getValue(RouletteBlock.PART));
        // Without an animate entry, the block at age 57 is still the plain table block.
        Block still = scene("{\"blocks\":[{\"machine\":\"roulettecasino:roulette_table\",\"at\":[0,0,0]}]}").blocks(57)
                .getFirst().state().getBlock();
        assertEquals(RouletteMod.TABLE, still);
    }
}
