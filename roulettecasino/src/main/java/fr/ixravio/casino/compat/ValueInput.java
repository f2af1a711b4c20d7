/*
 * Reads typed values from a block entity's compound tag and returns the caller's fallback when a
 * key is missing or not of the requested tag type. Codec reads go through read: it passes the
 * stored tag through LegacyItemData.upgrade first, then parses it with registry-aware ops that are
 * built once in the constructor.
 */
package fr.ixravio.casino.compat;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_7225;

import org.slf4j.Logger;

/** Reads block-entity NBT values with fallbacks. */
public final class ValueInput {
  private static final Logger LOGGER = LogUtils.getLogger();
  private final class_2487 tag;
  private final DynamicOps<class_2520> ops;

  public ValueInput(class_2487 tag, class_7225.class_7874 registries) {
    this.tag = tag;
    this.ops = registries.method_57093(class_2509.field_11560);
  }

  public int getIntOr(String key, int fallback) {
    return tag.method_10573(key, 99) ? tag.method_10550(key) : fallback;
  }

  public long getLongOr(String key, long fallback) {
    return tag.method_10573(key, 99) ? tag.method_10537(key) : fallback;
  }

  public boolean getBooleanOr(String key, boolean fallback) {
    return tag.method_10573(key, 99) ? tag.method_10577(key) : fallback;
  }

  public String getStringOr(String key, String fallback) {
    return tag.method_10573(key, 8) ? tag.method_10558(key) : fallback;
  }

  /** Legacy item data is upgraded first; parse errors are logged and partial results kept. */
  public <T> Optional<T> read(String key, Codec<T> codec) {
    // A missing key gives empty without logging. A present value that fails to parse is logged,
    // and the result is any partial value, or empty if there is none.
    if (!tag.method_10545(key)) return Optional.empty();
    return codec
        .parse(ops, LegacyItemData.upgrade(tag.method_10580(key)))
        .resultOrPartial(error -> LOGGER.warn("Casino: cannot read '{}': {}", key, error));
  }

  public <T> List<T> listOrEmpty(String key, Codec<T> codec) {
    // Both a missing key and a parse with no usable result give the immutable List.of(), never
    // null.
    return read(key, codec.listOf()).orElse(List.of());
  }
}
