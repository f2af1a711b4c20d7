// Host part (no published counterpart): starts the mod as its loader does, then runs the stand-in server.
//   java -javaagent:stubs/target/stubs-1.0.0.jar -cp <classpath> host.launch.Launcher fabric|neoforge [ticks] [--client|--server]
// Tests: Launcher.start(loader) gives the running Launch (one per JVM); Launcher.start(loader, ticks) also ticks and stops it.
// Launcher.startClient(loader) also runs the client entries and joins the stand-in client (see Launch for its API).
package host.launch;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import host.agent.MixinAgent;
import mezz.jei.api.IModPlugin;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.client.core.registries.BuiltInClientRegistries;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Launcher {
    /** The vanilla tabs the stand-in has. */
    static final List<ResourceKey<CreativeModeTab>> TABS =
            List.of(CreativeModeTabs.BUILDING_BLOCKS, CreativeModeTabs.FUNCTIONAL_BLOCKS, CreativeModeTabs.INGREDIENTS);
    /** The registries a RegisterEvent is posted for, blocks first. */
    static final List<ResourceKey<? extends Registry<?>>> REGISTRIES = List.of(Registries.BLOCK, Registries.ITEM,
            Registries.BLOCK_ENTITY_TYPE, Registries.ENTITY_TYPE, Registries.MENU, Registries.SOUND_EVENT,
            Registries.POINT_OF_INTEREST_TYPE, Registries.VILLAGER_PROFESSION, Registries.TRADE_SET, Registries.CREATIVE_MODE_TAB);

    private static Launch current;

    static {
        // The event bus logs through log4j-api; without log4j-core it would complain on the first log call.
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private Launcher() {}

    public static void main(String[] args) {
        String loader = null;
        int ticks = 20;
        boolean client = false;
        for (String arg : args) {
            if (arg.equals("--client")) client = true;
            else if (arg.equals("--server")) client = false;
            else if (arg.matches("\\d+")) ticks = Integer.parseInt(arg);
            else loader = arg;
        }
        if (loader == null) {
            System.err.println("usage: Launcher fabric|neoforge [ticks] [--client|--server]");
            System.exit(2);
        }
        if (client) {
            // The client start: server and client ticked together, then every registered screen shown once.
            Launch launch = startClient(loader).tick(ticks);
            List<String> screens = launch.showEveryScreen();
            launch.stop();
            System.out.println(launch.report());
            screens.forEach(System.out::println);
        } else {
            System.out.println(start(loader, ticks).report());
        }
    }

    /** The client registries a RegisterEvent is posted for under NeoForge's client start, after the common ones. */
    static final List<ResourceKey<? extends Registry<?>>> CLIENT_REGISTRIES = List.of(BuiltInClientRegistries.MENU_SCREEN.key(),
            BuiltInClientRegistries.BLOCK_ENTITY_RENDERER.key(), BuiltInClientRegistries.ENTITY_RENDERER.key());

    /** Starts, runs ticks server ticks, stops; returns the launch to inspect. */
    public static Launch start(String loader, int ticks) { return start(loader).tick(ticks).stop(); }

    /**
     * Loads the mod with the loader ("fabric" or "neoforge") and starts the server with one joined player. The mod's
     * registrations are JVM-wide, so there is one start per JVM: a second call with the same loader gives the same launch.
     */
    public static Launch start(String loader) { return start(loader, false); }

    /**
     * Loads the mod with the loader as a client does: the common entries, then the client ones (Fabric "client"
     * entrypoints; NeoForge @Mod classes for Dist.CLIENT, the client registries' RegisterEvent and
     * RegisterPictureInPictureRenderersEvent), starts the server and joins the stand-in client as its player. One start
     * per JVM: a later start(loader) or startClient(loader) gives this same launch.
     */
    public static Launch startClient(String loader) { return start(loader, true); }

    /** Starts the client, runs ticks ticks of server and client, stops; returns the launch to inspect. */
    public static Launch startClient(String loader, int ticks) { return startClient(loader).tick(ticks).stop(); }

    private static synchronized Launch start(String loader, boolean client) {
        if (current != null) {
            if (!current.loader.equals(loader))
                throw new IllegalStateException("This JVM already loaded the mod with " + current.loader + "; one loader per JVM");
            if (client && !current.client())
                throw new IllegalStateException("This JVM already started the mod without its client; start the client first");
            return current;
        }
        if (!MixinAgent.active())
            throw new IllegalStateException("The mixin agent is not running: start the JVM with -javaagent:stubs/target/stubs-1.0.0.jar");
        current = switch (loader) {
            case "fabric" -> fabric(client);
            case "neoforge" -> neoforge(client);
            default -> throw new IllegalArgumentException("Unknown loader " + loader + " (fabric or neoforge)");
        };
        return current;
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : Launcher.class.getClassLoader();
    }

    private static Launch fabric(boolean client) {
        ClassLoader loader = loader();
        List<ModMetadata.Fabric> mods = ModMetadata.fabric(loader);
        if (mods.isEmpty()) throw new IllegalStateException("No fabric.mod.json on the classpath");
        List<String> ran = new ArrayList<>();
        for (ModMetadata.Fabric mod : mods) {
            requireMixins(mod.id(), mod.mixins());
            for (String name : mod.entrypoints().getOrDefault("main", List.of())) {
                ((ModInitializer) instantiate(loader, name)).onInitialize();
                ran.add(name);
            }
        }
        // The loader runs every mod's main entrypoints, then (on a client) every mod's client entrypoints.
        Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> pictures = new LinkedHashMap<>();
        if (client) {
            for (ModMetadata.Fabric mod : mods)
                for (String name : mod.entrypoints().getOrDefault("client", List.of())) {
                    ((ClientModInitializer) instantiate(loader, name)).onInitializeClient();
                    ran.add(name);
                }
            // JEI, when present, calls the plugins named by the jei_mod_plugin entrypoint.
            for (ModMetadata.Fabric mod : mods)
                for (String name : mod.entrypoints().getOrDefault("jei_mod_plugin", List.of())) {
                    ((IModPlugin) instantiate(loader, name)).registerGuiHandlers(JeiHost.INSTANCE);
                    ran.add(name);
                }
            for (PictureInPictureRendererRegistry.Factory factory : PictureInPictureRendererRegistry.FACTORIES) {
                PictureInPictureRenderer<?> renderer = factory.create(new PictureInPictureRendererRegistry.Context());
                pictures.put(renderer.getRenderStateClass(), () -> factory.create(new PictureInPictureRendererRegistry.Context()));
            }
        }
        Map<ResourceKey<CreativeModeTab>, List<ItemLike>> tabs = new LinkedHashMap<>();
        for (ResourceKey<CreativeModeTab> tab : TABS) {
            List<ItemLike> items = new ArrayList<>();
            CreativeModeTabEvents.modifyOutputEvent(tab).invoker().modifyOutput(items::add);
            tabs.put(tab, items);
        }
        return new Launch("fabric", ran, tabs, client, pictures);
    }

    private static Launch neoforge(boolean client) {
        // From here on ServiceLoader (through the context class loader) sees the NeoForge services entries.
        ClassLoader loader = new NeoForgeServices(loader());
        Thread.currentThread().setContextClassLoader(loader);
        List<ModMetadata.NeoForge> tomls = ModMetadata.neoforge(loader);
        if (tomls.isEmpty()) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the classpath");
        Dist side = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        IEventBus modBus = BusBuilder.builder().build();
        List<String> ran = new ArrayList<>();
        for (ModMetadata.NeoForge toml : tomls) {
            for (String modId : toml.modIds()) requireMixins(modId, toml.mixins());
            for (ModMetadata.ModClass modClass : ModMetadata.modClasses(toml)) {
                if (!toml.modIds().contains(modClass.modId()) || !modClass.runsOn(side)) continue;
                construct(loader, modClass.className(), modBus, side);
                ran.add(modClass.className());
            }
        }
        if (ran.isEmpty()) throw new IllegalStateException("No @Mod class for " + side + " in " + tomls);
        for (ResourceKey<? extends Registry<?>> registry : REGISTRIES) modBus.post(new RegisterEvent(registry));
        Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> pictures = new LinkedHashMap<>();
        if (client) {
            for (ResourceKey<? extends Registry<?>> registry : CLIENT_REGISTRIES) modBus.post(new RegisterEvent(registry));
            modBus.post(new RegisterPictureInPictureRenderersEvent(pictures));
        }
        Map<ResourceKey<CreativeModeTab>, List<ItemLike>> tabs = new LinkedHashMap<>();
        for (ResourceKey<CreativeModeTab> tab : TABS) {
            List<ItemLike> items = new ArrayList<>();
            modBus.post(new BuildCreativeModeTabContentsEvent(tab, items::add));
            tabs.put(tab, items);
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        return new Launch("neoforge", ran, tabs, client, pictures);
    }

    /** A @Mod constructor may take the mod bus and the side, in any order. */
    private static void construct(ClassLoader loader, String name, IEventBus modBus, Dist side) {
        try {
            Class<?> type = Class.forName(name, true, loader);
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                Object[] args = new Object[params.length];
                boolean fits = true;
                for (int i = 0; i < params.length; i++) {
                    if (params[i] == IEventBus.class) args[i] = modBus;
                    else if (params[i] == Dist.class) args[i] = side;
                    else fits = false;
                }
                if (!fits) continue;
                constructor.setAccessible(true);
                constructor.newInstance(args);
                return;
            }
            throw new IllegalStateException(name + " has no constructor taking only IEventBus and Dist");
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct @Mod class " + name, e);
        }
    }

    private static Object instantiate(ClassLoader loader, String name) {
        try {
            return Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + name, e);
        }
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException r) return r;
        if (cause instanceof Error e) throw e;
        return new IllegalStateException(cause);
    }

    /** The loader applies the mixins configs its metadata names: here the agent must have been given them. */
    private static void requireMixins(String modId, List<String> configs) {
        for (String config : configs)
            if (!MixinAgent.CONFIGS.contains(config))
                throw new IllegalStateException(modId + " names mixins config " + config + ", which the agent did not apply "
                        + "(agent argument or -Dhost.mixins: " + MixinAgent.CONFIGS + ")");
    }

    /** A class whose mixins failed to apply loaded without them: stop, as a loader's crash would. */
    static void checkMixins() {
        if (!MixinAgent.FAILURES.isEmpty()) throw new IllegalStateException("Mixins failed to apply: " + MixinAgent.FAILURES);
    }
}
