// Stand-in for Minecraft's net.minecraft.util.RandomSource: a seeded random number generator.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    int nextInt(int bound);
    long nextLong();
    float nextFloat();
    double nextDouble();
    boolean nextBoolean();
    void setSeed(long seed);

    /**
     * Seeded from the clock and thread id here, unlike Minecraft, which takes RandomSupport's
     * unique seed.
     */
    static RandomSource create() { return create(System.nanoTime() ^ 0x5DEECE66DL * Thread.currentThread().threadId()); }

    static RandomSource create(long seed) {
        Random r = new Random(seed); // the 48-bit linear congruential generator
        return new RandomSource() {
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
            @Override public long nextLong() { return r.nextLong(); }
            @Override public float nextFloat() { return r.nextFloat(); }
            @Override public double nextDouble() { return r.nextDouble(); }
            @Override public boolean nextBoolean() { return r.nextBoolean(); }
            @Override public void setSeed(long seed) { r.setSeed(seed); }
        };
    }
}
