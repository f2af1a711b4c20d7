package fr.ixravio.casino.compat;

import fr.ixravio.casino.DealerAppearance;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * The one place that speaks to Easy NPC.
 *
 * <p>Easy NPC is optional, so its classes and methods are reached by name at runtime, and failures
 * surface as {@link ReflectiveOperationException}.</p>
 */
public final class EasyNpcApi {

    public static final String PREFIX = "de.markusbordihn.easynpc.";

    /**
     * Resolved once when the class loads; null whenever Easy NPC is absent.
     */
    private static final Class<?> NPC = find("de.markusbordihn.easynpc.entity.easynpc.EasyNPC");

    private EasyNpcApi() {
    }

    private static Class<?> find(String name) {
        try {
            // Not initialized; this only tests whether the class is present.
            return Class.forName(name, false, EasyNpcApi.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            return null;
        }
    }

    public static boolean available() {
        return NPC != null;
    }

    public static boolean isNpc(Entity entity) {
        return NPC != null && NPC.isInstance(entity);
    }

    /** Calls a public method by name, rethrowing what it throws as a reflective exception. */
    public static Object call(Object target, String method, Class<?>[] types, Object... arguments)
            throws ReflectiveOperationException {
        try {
            // Only public methods, inherited ones included, are found, and types must match the
            // declared parameters exactly.
            return target.getClass().getMethod(method, types).invoke(target, arguments);
        } catch (InvocationTargetException failed) {
            // A reflective exception thrown by the target passes through as is. Any other cause is
            // wrapped so callers handle a single exception type.
            if (failed.getCause() instanceof ReflectiveOperationException refused) {
                throw refused;
            }
            throw new ReflectiveOperationException("Easy NPC " + method, failed.getCause());
        }
    }

    public static Object call(Object target, String method) throws ReflectiveOperationException {
        return call(target, method, new Class<?>[0]);
    }

    /** Whether the player may recruit the NPC: it has no owner, or the player owns it. */
    public static boolean canRecruit(Entity marked, Player patron)
            throws ReflectiveOperationException {
        Object data = call(marked, "getEasyNPCOwnerData");
        // no owner, the nil uuid or the player's own uuid allows it
        try {
            Object owner = call(data, "getOwnerUUID");
            // The nil UUID (0, 0) counts as no owner.
            if (owner == null || owner.equals(new UUID(0, 0)) || owner.equals(patron.getUUID())) {
                return true;
            }
        } catch (ReflectiveOperationException ignored) {
            // fall back to the owner checks below
        }
        // A null or false answer means no owner, so recruiting is allowed.
        Boolean assigned = (Boolean) call(data, "hasNPCOwner");
        if (assigned != null && assigned) {
            Boolean owns = (Boolean) call(data, "isNPCOwner", new Class<?>[]{UUID.class}, patron.getUUID());
            // A null answer refuses.
            return Boolean.TRUE.equals(owns);
        }
        return true;
    }

    /**
     * Reads an NPC's skin and variant into a dealer appearance.
     *
     * <p>Models other than humanoid, slim humanoid and villager yield {@link DealerAppearance#EMPTY};
     * oversized skin data is refused.</p>
     */
    public static DealerAppearance capture(Entity marked) throws ReflectiveOperationException {
        Object skin = call(marked, "getEasyNPCSkinData");
        // The model is compared by enum constant name, so no Easy NPC enum type is needed here.
        String model = ((Enum<?>) call(skin, "getSkinModel")).name();
        boolean carried = model.equals("HUMANOID") || model.equals("HUMANOID_SLIM") || model.equals("VILLAGER");
        if (!carried) {
            return DealerAppearance.EMPTY;
        }
        Object skinEntry = call(skin, "getSkinDataEntry");
        CompoundTag skinTag = (CompoundTag) call(skinEntry, "createTag");
        // The limit is on the tag's string form: 256 * 1024 = 262,144 characters, not bytes.
        if (skinTag.toString().length() > 256 * 1024) {
            throw new ReflectiveOperationException("NPC skin data exceeds the badge limit");
        }
        Object variant = call(marked, "getEasyNPCVariantData");
        String variantName = ((Enum<?>) call(variant, "getSkinVariantType")).name();
        return new DealerAppearance(
                BuiltInRegistries.ENTITY_TYPE.getKey(marked.getType()).toString(),
                model, variantName, skinTag, marked.getName().getString());
    }

    /** Writes a saved appearance's skin and variant onto an NPC. */
    public static void apply(Entity marked, DealerAppearance badge) throws ReflectiveOperationException {
        Object setup = call(marked, "getEasyNPCSkinData");
        Class<?> entryClass = Class.forName("de.markusbordihn.easynpc.data.skin.SkinDataEntry");
        // The tag is copied so the NPC does not share the badge's tag.
        Object entry = entryClass.getConstructor(CompoundTag.class).newInstance(badge.skin().copy());
        call(setup, "setSkinDataEntry", new Class<?>[]{entryClass}, entry);
        // The variant is passed by name, as capture() stored it through name().
        call(call(marked, "getEasyNPCVariantData"), "setSkinVariantType", new Class<?>[]{String.class},
                badge.variant());
    }
}
