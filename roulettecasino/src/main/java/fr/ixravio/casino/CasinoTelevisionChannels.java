package fr.ixravio.casino;

/** The TV channel cycle: 0 is off, then channels 1 to 9, then off again. */
final class CasinoTelevisionChannels {
    /** Matches the range 0 to 9 of {@link CasinoTelevisionBlock#SCREEN}. */
    private static final int CHANNELS = 10;

    private CasinoTelevisionChannels() {
    }

    static int next(int channel) {
        return (channel + 1) % CHANNELS;
    }
}
