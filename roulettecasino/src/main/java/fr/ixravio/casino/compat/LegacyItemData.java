/*
 * Walks a tag tree and sends every compound shaped like an old item stack through the data fixer,
 * from a fixed old data version to the running game's version. upgrade recurses through compounds
 * and lists and copies a container only when some child really changed, so an untouched tree comes
 * back as the same instance and callers can compare by identity. If the fixer throws, fix falls
 * back to a minimal compound holding only id and count.
 */
package fr.ixravio.casino.compat;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Dynamic;

import net.minecraft.class_1208;
import net.minecraft.class_155;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_3551;

import org.slf4j.Logger;

/** Upgrades legacy stack-shaped item data found anywhere in a tag through the data fixer. */
final class LegacyItemData {
  private static final Logger LOGGER = LogUtils.getLogger();
  private static final int LEGACY_DATA_VERSION = 3465;

  private LegacyItemData() {}

  static class_2520 upgrade(class_2520 tag) {
    if (tag instanceof class_2487 compound) {
      // A legacy stack is replaced as a whole, so the children inside it are never visited.
      if (isLegacyStack(compound)) return fix(compound);
      class_2487 upgraded = null;
      for (String key : compound.method_10541()) {
        class_2520 child = compound.method_10580(key);
        class_2520 fixed = upgrade(child);
        if (fixed != child) {
          // Copy on write: the first changed key makes a copy, and this and later changes go into
          // the copy, so the input compound is never modified.
          if (upgraded == null) upgraded = compound.method_10553();
          upgraded.method_10566(key, fixed);
        }
      }
      return upgraded != null ? upgraded : compound;
    }
    if (tag instanceof class_2499 list) {
      class_2499 upgraded = null;
      for (int i = 0; i < list.size(); i++) {
        class_2520 element = list.method_10534(i);
        class_2520 fixed = upgrade(element);
        // When element i is the first one to change, elements 0 to i-1 are copied in, and then
        // every later element is appended. With three elements and a change at index 1, element 0
        // is copied, then the fixed element 1 and element 2 are added.
        if (fixed != element && upgraded == null) {
          upgraded = new class_2499();
          for (int before = 0; before < i; before++) upgraded.add(list.method_10534(before));
        }
        if (upgraded != null) upgraded.add(fixed);
      }
      return upgraded != null ? upgraded : list;
    }
    return tag;
  }

  private static boolean isLegacyStack(class_2487 stack) {
    // The old shape has a string id and "Count" but no lowercase "count". A compound carrying both
    // keys counts as current and is left alone.
    return stack.method_10573("id", 8)
        && stack.method_10545("Count")
        && !stack.method_10545("count");
  }

  private static class_2520 fix(class_2487 stack) {
    try {
      int current = class_155.method_16673().method_37912().method_38494();
      return class_3551.method_15450()
          .update(
              class_1208.field_5712,
              new Dynamic<class_2520>(
                  class_2509.field_11560,
                  stack),
              LEGACY_DATA_VERSION,
              current)
          .getValue();
    } catch (RuntimeException failure) {
      LOGGER.warn(
          "Casino: legacy item {} could not be upgraded by the data fixer ({}); keeping its id and count",
          stack.method_10558("id"),
          failure.toString());
      class_2487 minimal = new class_2487();
      minimal.method_10582("id", stack.method_10558("id"));
      // Math.max keeps the count at 1 or more, so a missing or zero Count becomes 1.
      minimal.method_10569("count", Math.max(1, stack.method_10550("Count")));
      return minimal;
    }
  }
}
