/*
 * Finds a companion mod's icon by locating the jar or directory that holds one of its known
 * classes and then reading the first image file that exists there. The image is registered as a
 * dynamic texture, and its identifier is cached per mod. Misses are cached as empty too, so a
 * failed lookup is not repeated.
 */
package fr.ixravio.casino;

import com.mojang.blaze3d.platform.NativeImage;

import fr.ixravio.casino.platform.Services;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** Loads and caches icons of companion mods from their installed jars or directories. */
public final class GuideModIcons {
    /**
     * Empty values record mods whose icon could not be found.
     */
    private static final Map<String, Optional<Identifier>> ICONS = new HashMap<>();

    public static Identifier icon(String mod) {
        // Returns null when no icon was found.
        return ICONS.computeIfAbsent(mod, GuideModIcons::load).orElse(null);
    }

    private static Optional<Identifier> load(String mod) {
        String legacyMca = Services.PLATFORM.loaderName().equals("Fabric")
            ? "fabric.net.mca.entity.VillagerLike" : "forge.net.mca.entity.VillagerLike";
        // Any mod name other than "easy_npc" is searched through the MCA class names.
        String[] anchors = mod.equals("easy_npc")
            ? new String[] { "de.markusbordihn.easynpc.entity.easynpc.EasyNPC" }
            : new String[] { "net.conczin.mca.entity.VillagerLike", legacyMca,
                "net.mca.entity.VillagerLike" };
        for (String name : anchors) {
            // A missing class, an unresolvable location or a bad image skips to the next candidate
            // class.
            try {
                // Passing false loads the class without running its static initialisers.
                Class<?> anchor = Class.forName(name, false, GuideModIcons.class.getClassLoader());
                Path location = Path.of(anchor
                    .getProtectionDomain().getCodeSource().getLocation().toURI());
                String[] paths = mod.equals("easy_npc")
                    ? new String[] { "logo.png", "icon.png" }
                    : new String[] { "mca.png", "assets/mca/icon.png", "icon.png", "logo.png" };
                // For a directory, the candidate files are checked directly; if none exists, the
                // search moves on to the next class.
                if (Files.isDirectory(location)) {
                    for (String file : paths)
                        if (Files.isRegularFile(location.resolve(file))) try (InputStream
                            source = Files.newInputStream(location.resolve(file))) { return Optional.of(register(mod, NativeImage.read(source))); }
                    continue;
                }
                // Otherwise the location is opened as a jar, and the first listed entry that
                // exists wins.
                try (JarFile jar = new JarFile(location.toFile())) { for (String file : paths)
                    if (jar.getJarEntry(file) != null) try (InputStream source = jar.getInputStream(jar.getJarEntry(file)))
                    { return Optional.of(register(mod, NativeImage.read(source))); } }
            } catch (Exception | LinkageError ignored) {}
        }
        return Optional.empty();
    }

    private static Identifier register(String mod, NativeImage image) {
        // Each mod gets its own identifier under guide_compat.
        Identifier id = RouletteMod.id("guide_compat/" + mod);
        Minecraft.getInstance().getTextureManager().register(id,
            new DynamicTexture(() -> "IxraVio guide: " + mod, image));
        return id;
    }

    private GuideModIcons() {}
}
