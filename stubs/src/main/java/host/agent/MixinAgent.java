// Host part (no published counterpart): the Java agent that applies the mod's mixins config with the Mixin library, as a loader does.
package host.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    /** Mixin configs applied, and classes whose transformation failed (the JVM would load them untransformed). */
    public static final List<String> CONFIGS = new CopyOnWriteArrayList<>();
    public static final List<String> FAILURES = new CopyOnWriteArrayList<>();
    private static volatile boolean active;

    private MixinAgent() {}

    /** Whether the agent ran in this JVM (the launcher and tests check it before loading the mod). */
    public static boolean active() { return active; }

    // Agent argument or -Dhost.mixins: comma-separated config names; default the mod's config.
    public static void premain(String args, Instrumentation inst) throws Exception {
        String names = args != null && !args.isBlank() ? args : System.getProperty("host.mixins", "roulettecasino.mixins.json");
        MixinBootstrap.init();
        // The stand-in host holds client and server classes, so the config's "client" list applies too.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.valueOf(System.getProperty("host.side", "CLIENT")));
        for (String name : names.split(",")) {
            if (name.isBlank()) continue;
            // A JVM without the mod on its classpath (the stubs' own tests) has no config to apply: skip it, noted.
            if (ClassLoader.getSystemResource(name.trim()) == null) {
                System.err.println("[mixin agent] no mixins config " + name.trim() + " on the classpath; skipped");
                continue;
            }
            Mixins.addConfiguration(name.trim());
            CONFIGS.add(name.trim());
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((HostMixinService) MixinService.getService()).factory().createTransformer();
        inst.addTransformer(new Transformer(transformer));
        active = true;
    }

    private record Transformer(IMixinTransformer mixins) implements ClassFileTransformer {
        private static final String[] SKIP = {"org/spongepowered/", "org/objectweb/asm/", "host/agent/",
                "java/", "javax/", "jdk/", "sun/", "com/sun/"};

        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (loader == null || name == null || redefined != null) return null;
            for (String prefix : SKIP) if (name.startsWith(prefix)) return null;
            String dotted = name.replace('/', '.');
            try {
                byte[] out = mixins.transformClassBytes(dotted, dotted, bytes);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                // A ClassFileTransformer's exception is dropped by the JVM: keep it so the launcher can fail loudly.
                FAILURES.add(dotted + ": " + t);
                System.err.println("[mixin agent] failed to transform " + dotted + ": " + t);
                t.printStackTrace();
                return null;
            }
        }
    }
}
