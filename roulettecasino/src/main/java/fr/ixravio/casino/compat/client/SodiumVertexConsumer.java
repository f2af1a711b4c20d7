/*
 * Wraps a vertex consumer so that, when Sodium's vertex writer API is on the class path, bulk
 * pushes keep Sodium's fast path but with alpha scaled by an opacity. Api.load finds the API once
 * by reflection and chooses one of two format shapes. wrap then builds a dynamic proxy that copies
 * each pushed batch, fades its alpha and forwards it to the original writer. Every other call goes
 * to the plain faded consumer.
 */
package fr.ixravio.casino.compat.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Optional Sodium vertex-API adapter. Intrinsic buffer batches pushed through
 * Sodium's writer interface get their alpha scaled before being forwarded.
 *
 * <p>This is not a compiled Sodium dependency; the bridge only exists when the
 * optional Sodium API class is present.
 */
public final class SodiumVertexConsumer {
    /**
     * Null when the Sodium writer class is missing; an unsupported API shape throws during class
     * initialisation.
     */
    private static final Api API = Api.load();

    private SodiumVertexConsumer() {
    }

    /**
     * Returns a faded writer that preserves Sodium's intrinsic write interface
     * for this batch, or {@code faded} when Sodium's optional API is absent or
     * {@code original} is not a Sodium writer.
     */
    public static VertexConsumer wrap(VertexConsumer original, VertexConsumer faded, float opacity) {
        // Without the API, or with a non-Sodium target, the faded consumer is returned unchanged.
        if (API == null || !API.writer.isInstance(original)) {
            return faded;
        }
        // The proxy implements both interfaces, so callers testing for Sodium's writer still take
        // the bulk push path.
        return (VertexConsumer) Proxy.newProxyInstance(
                SodiumVertexConsumer.class.getClassLoader(),
                new Class<?>[]{VertexConsumer.class, API.writer},
                (proxy, method, args) -> {
                    try {
                        // The bulk push takes a memory stack, a vertex data address, a vertex
                        // count and a format.
                        if (method.getName().equals("push") && method.getParameterCount() == 4) {
                            MemoryStack stack = (MemoryStack) args[0];
                            long source = (Long) args[1];
                            int length = (Integer) args[2];
                            Object format = args[3];
                            int stride = API.getStride(format);
                            // Throws ArithmeticException rather than allocating a wrapped-around
                            // size.
                            int byteCount = Math.multiplyExact(length, stride);
                            try (MemoryStack scratch = MemoryStack.stackPush()) {
                                // A 4-byte-aligned copy on a fresh stack frame, so the caller's
                                // source buffer is left as it was.
                                long copy = scratch.nmalloc(4, byteCount);
                                MemoryUtil.memCopy(source, copy, byteCount);
                                if (API.hasColor(format)) {
                                    int offset = API.getColorOffset(format);
                                    // The colour's four bytes must fit inside one vertex, or the
                                    // writes below would touch the next vertex.
                                    if (offset < 0 || offset + 4 > stride) {
                                        throw new IllegalArgumentException("Invalid Sodium colour offset");
                                    }
                                    for (int i = 0; i < length; i++) {
                                        // The fourth byte of the colour element is treated as
                                        // alpha.
                                        long address = copy + (long) i * stride + (long) offset + 3L;
                                        int alpha = MemoryUtil.memGetByte(address) & 0xFF;
                                        // Alpha scales and rounds, so 200 at opacity 0.5 becomes
                                        // 100.
                                        MemoryUtil.memPutByte(address, (byte) Math.round(alpha * opacity));
                                    }
                                }
                                // Must run before the try block closes, because closing pops the
                                // scratch frame that holds the copy.
                                API.push.invoke(original, stack, copy, length, format);
                            }
                            // Push has no result.
                            return null;
                        }
                        if (method.getName().equals("canUseIntrinsics")) {
                            // Answered by the original, since bulk pushes still reach it.
                            return method.invoke(original, args);
                        }
                        if (method.getDeclaringClass() == Object.class) {
                            return switch (method.getName()) {
                                // Identity semantics, so the proxy equals only itself.
                                case "equals" -> proxy == args[0];
                                case "hashCode" -> System.identityHashCode(proxy);
                                default -> "IxraVio translucent Sodium writer";
                            };
                        }
                        Object result = method.invoke(faded, args);
                        // Chaining methods that return a consumer give back the proxy, so chained
                        // calls stay on this wrapper.
                        return result instanceof VertexConsumer ? proxy : result;
                    } catch (InvocationTargetException error) {
                        // Rethrows what the target method threw, not the reflection wrapper.
                        throw error.getCause();
                    }
                });
    }

    /**
     * When modern is true the format is Minecraft's VertexFormat and the four reflective fields
     * are null. Otherwise those fields reach Sodium's own format description through its COLOR
     * attribute.
     */
    private record Api(Class<?> writer, Method push, boolean modern, Object color,
                       Method stride, Method contains, Method offset) {
        int getStride(Object format) throws ReflectiveOperationException {
            return this.modern ? ((VertexFormat) format).getVertexSize()
                    : ((Integer) this.stride.invoke(format));
        }

        boolean hasColor(Object format) throws ReflectiveOperationException {
            return this.modern ? ((VertexFormat) format).contains(VertexFormatElement.COLOR)
                    : ((Boolean) this.contains.invoke(format, this.color));
        }

        int getColorOffset(Object format) throws ReflectiveOperationException {
            return this.modern ? ((VertexFormat) format).getOffset(VertexFormatElement.COLOR)
                    : ((Integer) this.offset.invoke(format, this.color));
        }

        /**
         * Returns null only when a Sodium class is absent; other reflection failures become
         * IllegalStateException.
         */
        static Api load() {
            try {
                ClassLoader loader = SodiumVertexConsumer.class.getClassLoader();
                String prefix = "net.caffeinemc.mods.sodium.api.vertex.";
                // Loaded without initialising, so probing does not run Sodium's static code.
                Class<?> writerType = Class.forName(prefix + "buffer.VertexBufferWriter", false, loader);
                Method writerPush = null;
                for (Method candidate : writerType.getMethods()) {
                    if (candidate.getName().equals("push") && candidate.getParameterCount() == 4) {
                        writerPush = candidate;
                        break;
                    }
                }
                if (writerPush == null) {
                    return null;
                }
                // The shape is chosen from the push method's fourth parameter type name.
                boolean modern = !writerPush.getParameterTypes()[3].getName().endsWith("VertexFormatDescription");
                if (modern) {
                    return new Api(writerType, writerPush, true,
                            null, null, null, null);
                }
                // The legacy path reads stride, containsElement and getElementOffset from that
                // parameter's own class.
                Class<?> formatType = writerPush.getParameterTypes()[3];
                Class<?> attributeType = Class.forName(
                        prefix + "attributes.CommonVertexAttribute", false, loader);
                return new Api(
                        writerType,
                        writerPush,
                        false,
                        attributeType.getField("COLOR").get(null),
                        formatType.getMethod("stride"),
                        formatType.getMethod("containsElement", attributeType),
                        formatType.getMethod("getElementOffset", attributeType));
            } catch (ClassNotFoundException absent) {
                return null;
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Unsupported Sodium vertex API", error);
            }
        }
    }

}
