/*
 * Builds MCA villager visuals through reflection, so the casino can draw dealers with MCA skins
 * without compiling against MCA. load() returns null when MCA's visuals class is absent; otherwise
 * the constructor resolves every handle up front and throws if any is missing. profile() creates a
 * throwaway MCA villager seeded from the block position and dimension, sets its age, genes, hair
 * and clothes, and captures its visuals record, overwriting fixed fields for preview presets.
 * texture() passes that record to MCA's skin cache, and mesh() supplies the body geometry that the
 * dealer model extends.
 */
package fr.ixravio.casino.compat;

import fr.ixravio.casino.GuideDealerPreview;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Reflective adapter over MCA's internal villager-rendering API.
 *
 * <p>Visual fields are discovered by record component name at startup; a missing type, method,
 * field or registry entry raises an exception that the caller treats as a failure.
 */
final class McaDealerApi {
    /**
     * Package prefix prepended to every suffix passed to type().
     */
    private static final String PREFIX = "net.conczin.mca.";

    private final Class<?> villagerLike;
    private final Class<?> visuals;
    private final Method stitchedSkin;
    private final Method bodyMesh;
    private final Method capture;
    private final Constructor<?> visualConstructor;
    /**
     * Components of the visuals record in declaration order; every index returned by index()
     * points into this array and into the values array built in profile().
     */
    private final RecordComponent[] components;
    /**
     * Positions of the three components read or written on every profile, resolved once so that a
     * renamed field fails at construction.
     */
    private final int entityId, female, breastSize;

    /**
     * The probe passes initialize=false, so no MCA static initializer runs; absence means MCA is
     * not installed and yields null, while an incompatible MCA throws from the constructor
     * instead.
     */
    static McaDealerApi load() throws ReflectiveOperationException {
        try {
            Class.forName("net.conczin.mca.client.render.VillagerVisuals", false,
                    McaDealerApi.class.getClassLoader());
        } catch (ClassNotFoundException missing) {
            return null;
        }
        return new McaDealerApi();
    }

    /**
     * Any class missing under the prefix becomes an IllegalStateException naming the suffix, which
     * the renderer's RuntimeException handler turns into disabling.
     */
    private static Class<?> type(String suffix) {
        try {
            return Class.forName(PREFIX + suffix, false, McaDealerApi.class.getClassLoader());
        } catch (ClassNotFoundException renamed) {
            throw new IllegalStateException("Unsupported MCA client API: " + suffix, renamed);
        }
    }

    private McaDealerApi() throws ReflectiveOperationException {
        this.villagerLike = type("entity.VillagerLike");
        this.visuals = type("client.render.VillagerVisuals");
        this.components = visuals.getRecordComponents();
        // A record's canonical constructor takes the component types in declaration order, so this
        // finds it, and newInstance(values) later works with an array in that same order.
        this.visualConstructor = visuals.getConstructor(Arrays.stream(components)
                .map(RecordComponent::getType).toArray(Class<?>[]::new));
        this.entityId = index("entityId");
        this.female = index("female");
        this.breastSize = index("breastSize");
        this.capture = visuals.getMethod("capture", villagerLike);
        this.stitchedSkin = type("client.render.DynamicSkinCache")
                .getMethod("getOrCreateStitchedSkin", visuals);
        this.bodyMesh = type("client.model.MCAModelGeometry")
                .getMethod("overlayData", CubeDeformation.class, boolean.class);
    }

    /**
     * Linear search by component name that throws rather than returning -1, so a missing field
     * stops the caller instead of writing to a wrong slot.
     */
    private int index(String name) {
        for (int i = 0; i < components.length; i++) {
            if (components[i].getName().equals(name)) return i;
        }
        throw new IllegalStateException("Unsupported MCA visual field: " + name);
    }

    MeshDefinition mesh(float expansion, boolean hair) throws ReflectiveOperationException {
        // Static call with a null receiver that returns MCA's body or hair mesh with every cube
        // grown by expansion.
        return (MeshDefinition) bodyMesh.invoke(null, new CubeDeformation(expansion), hair);
    }

    Profile profile(Level level, BlockPos origin, GuideDealerPreview.Preset preset) throws ReflectiveOperationException {
        // The lower 32 bits come only from the packed position, because the dimension name's hash
        // is shifted above them; the same block in the same dimension always yields the same seed
        // and therefore the same dealer.
        long seed = origin.asLong() ^ ((long) level.dimension().identifier().toString().hashCode() << 32);
        boolean preview = preset != GuideDealerPreview.Preset.WORLD;
        boolean poker = preset == GuideDealerPreview.Preset.POKER;
        SplittableRandom random = new SplittableRandom(seed);
        // Preview presets fix the gender (POKER male, any other preview female) without a draw;
        // WORLD draws it first. So in previews the genes take the first draws, and in WORLD they
        // take the second through seventh, followed by the hair index.
        boolean female = preview ? !poker : random.nextBoolean();
        String gender = female ? "female" : "male";
        @SuppressWarnings("unchecked")
        EntityType<Object> type = (EntityType<Object>) BuiltInRegistries.ENTITY_TYPE.getValue(
                Identifier.fromNamespaceAndPath("mca", gender + "_villager"));
        // An unregistered type and an entity that is not villager-like both abort with an
        // exception, which the renderer turns into disabling.
        if (type == null) throw new IllegalStateException("MCA villager type is not registered");
        // The entity is never added to the level; it only serves as the input to capture.
        Object dealer = type.create(level, EntitySpawnReason.COMMAND);
        if (dealer == null || !villagerLike.isInstance(dealer)) {
            throw new IllegalStateException("MCA villager could not be created");
        }
        // Deterministic id derived from the position seed.
        ((Entity) dealer).setId((int) seed);
        Class<?> age = type("entity.ai.relationship.AgeState");
        villagerLike.getMethod("setAgeState", age).invoke(dealer, age.getField("ADULT").get(null));

        // Seeded visual genes.
        Object genetics = villagerLike.getMethod("getGenetics").invoke(dealer);
        Class<?> genes = type("entity.ai.Genetics");
        // Found by name and arity because the type of its first parameter is only known at
        // runtime.
        Method setGene = Arrays.stream(genes.getMethods())
                .filter(m -> m.getName().equals("setGene") && m.getParameterCount() == 2)
                .findFirst().orElseThrow();
        for (String gene : List.of("SKIN", "MELANIN", "HEMOGLOBIN", "EUMELANIN", "PHEOMELANIN",
                "EYE_BRIGHTNESS")) {
            // Each gene gets a uniform value in [0.12, 0.88), drawn in list order from the same
            // seeded generator.
            setGene.invoke(genetics, genes.getField(gene).get(null), (float) random.nextDouble(0.12, 0.88));
        }

        villagerLike.getMethod("setSkin", String.class).invoke(dealer, "");
        String hairPath = "skins/hair/" + gender;
        // Candidates are mca-namespace PNGs under skins/hair/<gender>, excluding the *_overlay.png
        // files.
        List<Identifier> hair = new ArrayList<>(Minecraft.getInstance().getResourceManager()
                .listResources(hairPath, id -> id.getNamespace().equals("mca")
                        && id.getPath().endsWith(".png")
                        && !id.getPath().endsWith("_overlay.png")).keySet());
        // Sorting by full id gives a fixed order, so the seeded index picks the same file whatever
        // order the resource map iterates in.
        hair.sort(Comparator.comparing(Identifier::toString));
        // With no candidates, no setter is called and no random value is consumed.
        if (!hair.isEmpty()) setDealerHair(dealer, hair.get(random.nextInt(hair.size())).toString());
        villagerLike.getMethod("setClothes", String.class)
                .invoke(dealer, "roulettecasino:textures/entity/mca/croupier_" + gender + ".png");

        // The captured record's components are copied into an array so that single fields can be
        // replaced before a new record is built.
        Object captured = capture.invoke(null, dealer);
        Object[] values = new Object[components.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = components[i].getAccessor().invoke(captured);
        }
        // Replaced with the same truncated seed passed to setId.
        values[entityId] = (int) seed;

        // These names are looked up on every preview call, and a missing one throws only for
        // preview presets.
        if (preview) {
            int genderName = index("genderDataName");
            int skinGene = index("skinGene");
            int melaninGene = index("melaninGene");
            int eumelaninGene = index("eumelaninGene");
            int pheomelaninGene = index("pheomelaninGene");
            int skin = index("skin");
            int hairBase = index("hairBase");
            int hairBangs = index("hairBangs");
            int hairBack = index("hairBack");
            int hairFront = index("hairFront");
            int hairExtra = index("hairExtra");
            int hairDye = index("hairDye");
            int clothes = index("clothes");

            values[genderName] = gender;
            values[this.female] = female;
            // Clearing the other layers leaves hairBase as the only hair texture in previews.
            values[hairBangs] = "";
            values[hairBack] = "";
            values[hairFront] = "";
            values[hairExtra] = "";
            // Fixed appearance for the preview dealers: female unless poker.
            if (!poker) {
                values[breastSize] = 1.0F;
                values[skinGene] = 0.2F;
                values[melaninGene] = 0.25F;
                values[eumelaninGene] = 0.85F;
                values[pheomelaninGene] = 0.3F;
                values[skin] = "mca:skins/skin/female/0.png";
                values[hairBase] = "mca:skins/hair/female/2.png";
                values[hairDye] = 0xFF3D2314;
                values[clothes] = "roulettecasino:textures/entity/mca/croupier_female.png";
            } else {
                values[breastSize] = 0.0F;
                values[skinGene] = 0.65F;
                values[melaninGene] = 0.6F;
                values[eumelaninGene] = 0.98F;
                values[pheomelaninGene] = 0.08F;
                values[skin] = "mca:skins/skin/male/1.png";
                values[hairBase] = "mca:skins/hair/male/3.png";
                values[hairDye] = 0xFF121212;
                values[clothes] = "roulettecasino:textures/entity/mca/croupier_male.png";
            }
        }

        // This rebuilt record is what texture() later hands to the skin cache.
        Object key = visualConstructor.newInstance(values);
        // Gender and breast size are read back from the array, so preview overrides reach the
        // model; for example, POKER gives false and 0.0.
        return new Profile(key, (Boolean) values[this.female], ((Number) values[breastSize]).floatValue());
    }

    /** Uses layered hair when available, otherwise the older single hair setter. */
    private void setDealerHair(Object dealer, String texture) throws ReflectiveOperationException {
        // Whether the nested enum exists decides which setter is looked up, so only one of the two
        // setter names has to be present.
        Class<?> category;
        try {
            category = Class.forName("net.conczin.mca.resources.data.skin.LayeredHair$Category", false,
                    McaDealerApi.class.getClassLoader());
        } catch (ClassNotFoundException older) {
            villagerLike.getMethod("setHair", String.class).invoke(dealer, texture);
            return;
        }
        villagerLike.getMethod("setLayeredHair", category, String.class)
                .invoke(dealer, category.getField("BASE").get(null), texture);
    }

    Identifier texture(Profile profile) throws ReflectiveOperationException {
        // Any null or non-mca result becomes null, which makes the renderer's prepare() return
        // null without disabling.
        Identifier texture = (Identifier) stitchedSkin.invoke(null, profile.visuals());
        return texture != null && texture.getNamespace().equals("mca") ? texture : null;
    }

    /**
     * Cached per key by the renderer; visuals holds the rebuilt visuals record.
     */
    record Profile(Object visuals, boolean female, float breastSize) {}
}
