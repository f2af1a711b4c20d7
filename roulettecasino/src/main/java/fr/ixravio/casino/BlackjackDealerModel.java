package fr.ixravio.casino;

import java.util.function.Function;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * The croupier: a villager-shaped figure whose upper body turns about the hip and whose arms bend
 * at the elbow, posed each frame by {@link DealerIdleAnimation} with the gestures of
 * {@link DealerPlayAnimation} on top. The part tree (torso with body, head and two jointed arms;
 * legs on the root) is the one the skin models of {@link EasyNpcDealerRenderer} share, and the arm
 * geometry is the one {@link DealerKinematics} walks.
 */
public final class BlackjackDealerModel extends Model<BlackjackDealerModel.State> {
    /** What one frame of the dealer needs: the idle clock and the gesture input. */
    public static final class State {
        public float ticks;
        public final DealerPlayAnimation.Input play = new DealerPlayAnimation.Input();
    }

    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart[] arms;
    private final ModelPart[] forearms;
    private final ModelPart[] legs;
    /** Scratch pose reused every frame. */
    private final DealerIdleAnimation.Pose pose = new DealerIdleAnimation.Pose();

    public BlackjackDealerModel(ModelPart root, Function<Identifier, RenderType> renderType) {
        super(root, renderType);
        torso = root.getChild("torso");
        head = torso.getChild("head");
        arms = new ModelPart[] {torso.getChild("right_arm"), torso.getChild("left_arm")};
        forearms = new ModelPart[] {arms[0].getChild("right_forearm"), arms[1].getChild("left_forearm")};
        legs = new ModelPart[] {root.getChild("right_leg"), root.getChild("left_leg")};
    }

    /** Villager texture layout on 64x64, with the arms split at the elbow. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition torso = root.addOrReplaceChild("torso", CubeListBuilder.create(),
                PartPose.offset(0, DealerKinematics.HIP_Y, 0));
        // Body and the robe over it, reaching down over the upper legs.
        torso.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(16, 20).addBox(-4, -12, -3, 8, 12, 6)
                .texOffs(0, 38).addBox(-4, -12, -3, 8, 18, 6, new CubeDeformation(0.5f)), PartPose.ZERO);
        PartDefinition head = torso.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4, -10, -4, 8, 10, 8), PartPose.offset(0, -12, 0));
        head.addOrReplaceChild("nose", CubeListBuilder.create()
                .texOffs(24, 0).addBox(-1, -1, -6, 2, 4, 2), PartPose.offset(0, -2, 0));
        for (boolean left : new boolean[] {false, true}) {
            String side = left ? "left" : "right";
            // The sleeve texture: the forearm reads the rows below the upper arm.
            PartDefinition arm = torso.addOrReplaceChild(side + "_arm", CubeListBuilder.create()
                    .texOffs(44, 22).addBox(-2, -2, -2, 4, DealerKinematics.UPPER_ARM + 2, 4),
                    PartPose.offset(left ? DealerKinematics.SHOULDER_X : -DealerKinematics.SHOULDER_X,
                            DealerKinematics.SHOULDER_Y, 0));
            arm.addOrReplaceChild(side + "_forearm", CubeListBuilder.create()
                    .texOffs(44, 28).addBox(-2, 0, -2, 4, DealerKinematics.FOREARM, 4,
                            new CubeDeformation(-0.04f, 0, 0)),
                    PartPose.offset(0, DealerKinematics.UPPER_ARM, 0));
            root.addOrReplaceChild(side + "_leg", CubeListBuilder.create()
                    .texOffs(0, 22).addBox(-2, 0, -2, 4, 12, 4), PartPose.offset(left ? 2 : -2, 12, 0));
        }
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(State state) {
        // Restores the baked pose first, so the additive leg offsets do not pile up.
        super.setupAnim(state);
        DealerIdleAnimation.evaluate(state.ticks, pose);
        DealerPlayAnimation.apply(state.play, pose);
        torso.setPos(pose.torsoX, DealerKinematics.HIP_Y + pose.torsoY, 0);
        torso.setRotation(pose.torsoXRot, pose.torsoYRot, pose.torsoZRot);
        head.setRotation(pose.headXRot, pose.headYRot, pose.headZRot);
        for (int side = 0; side < 2; side++) {
            arms[side].setRotation(pose.shoulderXRot[side], pose.shoulderYRot[side], pose.shoulderZRot[side]);
            forearms[side].xRot = pose.elbowXRot[side];
            legs[side].x += pose.legX[side];
            legs[side].zRot = pose.legZRot[side];
        }
    }
}
