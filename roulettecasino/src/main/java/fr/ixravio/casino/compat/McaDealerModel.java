/*
 * Extends MCA's body mesh into a humanoid model whose arms are replaced with two segments, an
 * upper arm and a forearm that bends at the elbow. The Kind picks the cube dilation when building
 * and the visible parts when animating. Each frame setupAnim resets the pose, evaluates the idle
 * animation for the tick count, applies the play animation onto the same pose, positions the
 * breast parts, and then turns the head, arms and body as one unit around a hip pivot.
 */
package fr.ixravio.casino.compat;

import fr.ixravio.casino.DealerIdleAnimation;
import fr.ixravio.casino.DealerPlayAnimation;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Humanoid dealer model built on MCA's body mesh with jointed arms, animated by
 * {@link DealerIdleAnimation} and {@link DealerPlayAnimation}.
 */
final class McaDealerModel extends HumanoidModel<HumanoidRenderState> {
    /** Render layer; selects the mesh dilation and the visible parts. */
    enum Kind { SKIN, FACE, CLOTHES, HAIR }

    private final Kind kind;
    private final ModelPart rightForearm;
    private final ModelPart leftForearm;
    private final ModelPart breasts;
    private final ModelPart breastplate;
    /**
     * Parts moved together by the torso rotation; the legs are left out so they stay planted.
     */
    private final ModelPart[] torsoParts;
    /**
     * Scratch pose reused every frame: evaluate overwrites it, then apply layers the play motion
     * on top.
     */
    private final DealerIdleAnimation.Pose animated = new DealerIdleAnimation.Pose();
    /**
     * Reusable math objects shared by every setupAnim call, so animating allocates nothing.
     */
    private final Quaternionf torsoRotation = new Quaternionf();
    private final Quaternionf rotation = new Quaternionf();
    private final Quaternionf childRotation = new Quaternionf();
    private final Vector3f position = new Vector3f();
    private final Vector3f angles = new Vector3f();

    McaDealerModel(McaDealerApi api, Kind kind) throws ReflectiveOperationException {
        super(layer(api, kind), RenderTypes::entityCutout);
        this.kind = kind;
        // These child names must match the ones added in layer(), and the breast children come
        // from MCA's mesh; a missing name throws during construction, which the renderer catches.
        this.rightForearm = rightArm.getChild("forearm");
        this.leftForearm = leftArm.getChild("forearm");
        this.breasts = body.getChild("breast_transform");
        this.breastplate = breasts.getChild("breastplate");
        this.torsoParts = new ModelPart[] { body, head, rightArm, leftArm };
    }

    private static ModelPart layer(McaDealerApi api, Kind kind) throws ReflectiveOperationException {
        // Each outer layer is grown a little more, so it sits just outside the one beneath;
        // CLOTHES grows by 0.0625, one texel on a 64-wide texture.
        float dilation = switch (kind) {
            case SKIN -> 0.0F;
            case FACE -> 0.01F;
            case CLOTHES -> 0.0625F;
            case HAIR -> 0.125F;
        };
        MeshDefinition mesh = api.mesh(dilation, kind == Kind.HAIR);
        // addOrReplaceChild discards MCA's arm with all its children and builds a new one: an
        // upper-arm box from y -2 to 4, plus a forearm hung at y 4 that reaches to 10. That gives
        // the 12-unit length of a vanilla arm, with the forearm reading its texture 6 rows lower.
        for (boolean left : new boolean[] { false, true }) {
            int u = left ? 32 : 40, v = left ? 48 : 16;
            int wearU = left ? 48 : 40, wearV = left ? 48 : 32;
            CubeDeformation sleeve = new CubeDeformation(0.24F);
            PartDefinition arm = mesh.getRoot().addOrReplaceChild(left ? "left_arm" : "right_arm",
                    CubeListBuilder.create()
                            .texOffs(u, v).addBox(-2, -2, -2, 4, 6, 4)
                            .texOffs(wearU, wearV).addBox(-2, -2, -2, 4, 6, 4, sleeve),
                    PartPose.offset(left ? 6 : -6, 2, 0));
            // Replacing the arm removed its children, so an empty sleeve part is added back under
            // the arm.
            arm.addOrReplaceChild(left ? "left_sleeve" : "right_sleeve", CubeListBuilder.create(), PartPose.ZERO);
            // Lower arm hangs from the upper arm so the elbow can bend.
            arm.addOrReplaceChild("forearm", CubeListBuilder.create()
                            .texOffs(u, v + 6).addBox(-2, 0, -2, 4, 6, 4, new CubeDeformation(-0.04F, 0, 0))
                            .texOffs(wearU, wearV + 6).addBox(-2, 0, -2, 4, 5.5F, 4, sleeve),
                    PartPose.offset(0, 4, 0));
        }
        // Uses a 64x64 texture layout, matching the UV offsets above.
        return LayerDefinition.create(mesh, 64, 64).bakeRoot();
    }

    @Override
    public void setupAnim(HumanoidRenderState raw) {
        // Any other render state leaves the model untouched.
        if (!(raw instanceof McaDealerRenderer.State state)) return;
        // Restores every baked pose first, since setPos, the scales and the additive leg offsets
        // below would otherwise pile up from frame to frame.
        for (ModelPart part : allParts()) part.resetPose();
        DealerIdleAnimation.evaluate(state.motion.ticks, animated);
        DealerPlayAnimation.apply(state.motion.play, animated);
        head.visible = true;
        hat.visible = true;
        boolean face = kind == Kind.FACE;
        boolean hair = kind == Kind.HAIR;
        // FACE shows only the head and hat, HAIR hides the legs as well, and SKIN and CLOTHES show
        // everything except what the breast test removes.
        leftArm.visible = rightArm.visible = body.visible = !face;
        rightLeg.visible = leftLeg.visible = !face && !hair;
        breasts.visible = state.female && state.breastSize > 0 && !face && !hair;
        breastplate.visible = breasts.visible;
        if (breasts.visible) {
            // Breast transform scaled by the captured breast size.
            float size = state.breastSize;
            // Worked example: with size 1 the position is (0.25, 2.5, -1.25), xScale 1.25 and y/z
            // scale 1.5; with size 0.25, sqrt gives 0.5, so y is 3.75, z is -1.4375, xScale is 1.1
            // and y/z scale is 0.9375.
            breasts.setPos(0.25F, 5 - (float) Math.sqrt(size) * 2.5F, -1.5F + size * 0.25F);
            breasts.xRot = 0.9424779F;
            breasts.xScale = 1.05F + size * 0.2F;
            breasts.yScale = breasts.zScale = 0.75F + size * 0.75F;
        }

        // Builds the torso rotation in ZYX Euler order, the same order used to decompose it again
        // below.
        torsoRotation.rotationZYX(animated.torsoZRot, animated.torsoYRot, animated.torsoXRot);
        head.setRotation(animated.headXRot, animated.headYRot, animated.headZRot);
        rightArm.setRotation(animated.shoulderXRot[0], animated.shoulderYRot[0], animated.shoulderZRot[0]);
        leftArm.setRotation(animated.shoulderXRot[1], animated.shoulderYRot[1], animated.shoulderZRot[1]);
        rightForearm.xRot = animated.elbowXRot[0];
        leftForearm.xRot = animated.elbowXRot[1];
        // Rotate the upper body around the hip pivot.
        for (ModelPart part : torsoParts) {
            // The pivot is y = 12 in model space: subtract it, rotate, then add it back along with
            // the torso offset. For example, the head at origin becomes (0, -12, 0) before
            // rotating.
            position.set(part.x, part.y - 12.0F, part.z).rotate(torsoRotation);
            part.setPos(position.x + animated.torsoX, position.y + 12.0F + animated.torsoY, position.z);
            // The torso rotation premultiplies each part's own rotation so the part turns with the
            // torso; the forearms, as children, follow their arms automatically.
            rotation.set(torsoRotation).mul(childRotation.rotationZYX(part.zRot, part.yRot, part.xRot));
            rotation.getEulerAnglesZYX(angles);
            part.setRotation(angles.x, angles.y, angles.z);
        }
        // Applied after the torso loop, on top of the reset leg positions.
        rightLeg.x += animated.legX[0];
        leftLeg.x += animated.legX[1];
        rightLeg.zRot = animated.legZRot[0];
        leftLeg.zRot = animated.legZRot[1];
    }
}
