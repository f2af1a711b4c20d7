package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Shared floating machine name for every IxraVio block entity. */
public final class CasinoMachineNames {

    private CasinoMachineNames() {}

    /**
     * Fills the label fields for one frame. The label is cleared first, so a machine that fails
     * any check below shows no name, because submit skips a null label.
     */
    public static void extract(BlockEntity machine, CasinoNamedRenderState state, Vec3 camera) {
        state.panelPos = machine.getBlockPos();
        state.panelPlayer = CasinoFloatingPanels.player(machine);
        state.machineLabel = null;

        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        // 64 is the squared distance, so names show only within 8 blocks of the block centre.
        // Unconfigured machines, and machines with number 0 or below, stay unlabelled.
        if (!CasinoSettings.allowed(player)
                || !(machine instanceof CasinoConfiguredMachine configured)
                || player.position().distanceToSqr(Vec3.atCenterOf(machine.getBlockPos())) > 64.0D
                || configured.machineIdentity().number() <= 0) return;

        var identity = configured.machineIdentity();
        String type = CasinoMachine.type(machine);
        state.machineLabel = CasinoMachine.displayName(type, identity.name(), identity.number());
        // Roulette labels sit one block in on both axes; other machines centre on their base block.
        state.machineLabelX = type.equals("roulette") ? 1.0D : 0.5D;
        state.machineLabelZ = type.equals("roulette") ? 1.0D : 0.5D;
        // Heights are in blocks above the block origin. Each type has its own height; unknown
        // types use 3.5.
        state.machineLabelY = switch (type) {
            case "roulette" -> 2.8D;
            case "blackjack", "poker", "baccarat" -> 3.4D;
            case "slots" -> 4.1D;
            default -> 3.5D;
        };
    }

    public static void submit(CasinoNamedRenderState state, PoseStack pose, SubmitNodeCollector output,
                              CameraRenderState camera) {
        if (state.machineLabel == null) return;
        Font font = Minecraft.getInstance().font;
        FormattedCharSequence label = state.machineLabel.getVisualOrderText();
        int width = font.width(label);
        // The label is capped at 4 blocks wide. For example, a 500 px label gets 4/500 = 0.008
        // instead of SCALE (0.011). Math.max keeps an empty label from dividing by zero.
        float scale = Math.min(CasinoPanelStyle.SCALE, 4.0F / Math.max(1, width));

        pose.pushPose();
        pose.translate(state.machineLabelX, state.machineLabelY, state.machineLabelZ);
        pose.rotate(camera.orientation);
        // Y is negated because text coordinates grow downward while world Y grows upward.
        pose.scale(scale, -scale, scale);

        // FRAME is drawn as a thin outline 4 px outside the text rather than as a solid fill.
        CasinoPanelStyle.background(output, pose,
                -width / 2.0F - 4, -3, width / 2.0F + 4, 12, CasinoPanelStyle.FRAME);
        // Each layer moves 1 unit toward the viewer so the inner fill and then the text draw in
        // front of the layer before.
        pose.translate(0, 0, 1);
        CasinoPanelStyle.background(output, pose,
                -width / 2.0F - 3, -2, width / 2.0F + 3, 11, CasinoPanelStyle.INSIDE);
        pose.translate(0, 0, 1);
        // 0x00F000F0 is full-bright packed light, so the label does not darken at night or in
        // shade.
        output.submitText(pose, -width / 2.0F, 1, label, true,
                Font.DisplayMode.NORMAL, 0x00F000F0, 0xFFFFD675, 0, 0);
        pose.popPose();
    }
}
