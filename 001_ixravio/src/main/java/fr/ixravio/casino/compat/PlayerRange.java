/*
 * Tells whether a player can reach a block position with extra added distance, by passing the call
 * to method_56093.
 */
package fr.ixravio.casino.compat;

import net.minecraft.class_1657;
import net.minecraft.class_2338;

public final class PlayerRange {
  public static boolean canReach(class_1657 player, class_2338 pos, double extra) {
    return player.method_56093(pos, extra);
  }
}
