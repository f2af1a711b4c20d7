/*
 * Wraps a new empty class_2487 in a ValueOutput, and buildResult hands back that same tag once
 * values have been written.
 */
package fr.ixravio.casino.compat;

import net.minecraft.class_2487;
import net.minecraft.class_7225;

public final class TagValueOutput extends ValueOutput {
  private TagValueOutput(class_7225.class_7874 registries) {
    super(new class_2487(), registries);
  }

  public static TagValueOutput create(class_7225.class_7874 registries) {
    return new TagValueOutput(registries);
  }

  public class_2487 buildResult() {
    return tag;
  }
}
