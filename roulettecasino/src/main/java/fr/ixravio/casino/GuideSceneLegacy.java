/*
 * Draws a guide scene into the screen rectangle x0,y0 to x1,y1, clipped to that rectangle, under
 * one pose that is centred, scaled, given a half turn and rotated by pitch and yaw about the scene
 * centre. Elements are drawn in a fixed order: the given blocks, machine block-entity renderers,
 * then actors and sparks from a hiring frame sampled at age + partial, and finally the flames.
 * Each element is translated inside its own method_22903/method_22909 pair, so offsets never pile
 * up. The outer pair, the clip calls and the final calls after the loops must stay balanced for
 * whatever the caller draws next. The static warned flag is shared by all calls, so a failing
 * machine renderer is logged once per run.
 */
package fr.ixravio.casino;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import fr.ixravio.casino.compat.client.SubmitNodeCollector;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_827;
import net.minecraft.class_897;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class GuideSceneLegacy {
  /**
   * One packed light value is handed to every block, machine, actor and spark, so the preview
   * never depends on world lighting.
   */
  private static final int LIGHT = 0x00F0_00F0;
  /**
   * KEY_LIGHT and FILL_LIGHT mirror each other in x and z. Both are normalized once and passed to
   * setShaderLights on every draw.
   */
  private static final Vector3f KEY_LIGHT = new Vector3f(0.2F, 1.0F, 0.7F).normalize();
  private static final Vector3f FILL_LIGHT = new Vector3f(-0.2F, 1.0F, -0.7F).normalize();
  /**
   * Static and never reset, so after the first machine failure later failures are silent for the
   * rest of the run.
   */
  private static boolean warned;

  private GuideSceneLegacy() {}

  public static void draw(
      class_332 graphics,
      GuideScene scene,
      List<GuideScene.Placed> blocks,
      int age,
      float partial,
      float yaw,
      float pitch,
      int x0,
      int y0,
      int x1,
      int y1,
      float scale) {
    class_310 minecraft = class_310.method_1551();
    graphics.method_51452();
    // This clip is closed by method_44380 after drawing, so every path through draw must reach
    // that call.
    graphics.method_44379(x0, y0, x1, y1);
    class_4587 pose = graphics.method_51448();
    pose.method_22903();
    // Moves the origin to the rectangle centre; for example, x0 = 10 and x1 = 110 give 60.
    pose.method_46416((x0 + x1) / 2.0F, (y0 + y1) / 2.0F, 150.0F);
    // Scales all three axes by scale and negates z, so scene units become scale pixels.
    pose.method_34425(new Matrix4f().scaling(scale, scale, -scale));
    pose.method_22907(class_7833.field_40718.rotation(3.1415927F));
    pose.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
    pose.method_22907(class_7833.field_40716.rotationDegrees(yaw));
    // Done last, so it acts on vertices first: the scene centre moves to the origin, and the yaw
    // and pitch rotations pivot on it.
    pose.method_46416(-scene.centerX, -scene.centerY, -scene.centerZ);

    // La matrice des normales ne garde que la rotation de la vue, pour l'éclairage.
    pose.method_23760().method_23762().identity().rotateX((float) Math.toRadians(-pitch)).rotateY((float) Math.toRadians(yaw));
    RenderSystem.setShaderLights(KEY_LIGHT, FILL_LIGHT);

    // Depth testing is turned on before any geometry, so overlapping blocks, machines and actors
    // hide each other by depth and not by draw order.
    RenderSystem.enableDepthTest();
    for (GuideScene.Placed placed : blocks) {
      pose.method_22903();
      pose.method_46416(placed.x(), placed.y(), placed.z());
      GuideBlockModels.draw(placed, pose, graphics.method_51450(), LIGHT, class_4608.field_21444);
      pose.method_22909();
    }
    for (GuideScene.Machine machine : scene.machines()) {
      pose.method_22903();
      pose.method_46416(machine.placed().x(), machine.placed().y(), machine.placed().z());
      machine(machine, partial, pose, graphics);
      pose.method_22909();
    }
    // Sampling at age + partial moves actors and sparks smoothly between ticks; for example, age
    // 40 with partial 0.25 samples 40.25.
    GuideHiringPreview.Frame hiring = scene.hiringFrame(age + partial);
    for (GuideHiringPreview.Actor actor : hiring.actors()) {
      pose.method_22903();
      pose.method_46416(actor.x(), actor.y(), actor.z());
      actor(actor.entity(), pose, graphics);
      pose.method_22909();
    }
    for (GuideHiringPreview.Spark spark : hiring.sparks()) {
      pose.method_22903();
      pose.method_46416(spark.x(), spark.y(), spark.z());
      // Scaling after the translation grows each spark about its own position, not about the scene
      // centre.
      pose.method_22905(spark.size(), spark.size(), spark.size());
      minecraft
          .method_1541()
          .method_3353(spark.state(), pose, graphics.method_51450(), LIGHT, class_4608.field_21444);
      pose.method_22909();
    }
    // Flames get the view angles and the same buffer source, wrapped in a SubmitNodeCollector
    // instead of taking the pose stack directly.
    GuideFlames.draw(
        scene.flames(),
        age + partial,
        yaw,
        pitch,
        pose,
        new SubmitNodeCollector(graphics.method_51450()));

    graphics.method_51452();
    pose.method_22909();
    graphics.method_44380();
    class_308.method_24211();
    RenderSystem.clear(256, class_310.field_1703);
  }

  /**
   * Finds the renderer for the entity through method_3953 and casts it raw, because the wildcard
   * type cannot take the entity otherwise. It passes the entity's own method_36454 value and a
   * fixed 1.0F.
   */
  private static void actor(class_1309 entity, class_4587 pose, class_332 graphics) {
    @SuppressWarnings({"rawtypes", "unchecked"})
    class_897<class_1309, ?> renderer =
        (class_897) class_310.method_1551().method_1561().method_3953(entity);
    renderer.method_3936(entity, entity.method_36454(), 1.0F, pose, graphics.method_51450(), LIGHT);
  }

  /** Un échec du moteur de rendu propre à la machine ne doit pas interrompre la vue. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private static void machine(
      GuideScene.Machine machine, float partial, class_4587 pose, class_332 graphics) {
    try {
      // There is no renderer for entities without one; those machines are skipped, and only their
      // blocks appear.
      class_827 renderer =
          class_310.method_1551().method_31975().method_3550(machine.entity());
      if (renderer != null) {
        renderer.method_3569(
            machine.entity(), partial, pose, graphics.method_51450(), LIGHT, class_4608.field_21444);
      }
    } catch (RuntimeException exception) {
      // Only RuntimeException is caught, so errors still propagate. The flag is checked before it
      // is set, so only the first failure is logged with its stack trace.
      if (!warned) LogUtils.getLogger().warn("[IxraVio Casino] A machine's own renderer could not draw in the guide", exception);
      warned = true;
    }
  }
}
