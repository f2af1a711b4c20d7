/*
 * Passes its constructor arguments unchanged to class_2586 and adds preRemoveSideEffects as an
 * empty hook that subclasses may override.
 */
package fr.ixravio.casino.compat;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;

public class CasinoBlockEntity extends class_2586 {
  public CasinoBlockEntity(class_2591<?> entityType, class_2338 pos, class_2680 state) {
    super(entityType, pos, state);
  }

  public void preRemoveSideEffects(class_2338 pos, class_2680 state) {}
}
