package fr.ixravio.casino;

/**
 * Key frames of the dealer gestures read by {@link DealerPlayAnimation}: for each gesture the key
 * times in ticks (X_T), the blend weight over the idle pose at each key (X_W) and the key poses
 * (X), each of 16 components in the order of {@link DealerPlayAnimation#keyPose}. The hand
 * positions were fitted with {@link DealerKinematics} to the table layout (shoe, dealer cards,
 * tray); every gesture starts and ends on the idle rest pose with weight 0.
 */
final class DealerPlayPoses {
    private DealerPlayPoses() {
    }

    /** The idle loop's rest pose, so a gesture blends in and out without a jump. */
    static final float[] REST = {
        0f, 0f, DealerIdleAnimation.REST_TORSO_LEAN, 0f, 0f, DealerIdleAnimation.REST_HEAD_X, 0f, 0f,
        DealerIdleAnimation.REST_SHOULDER_X, DealerIdleAnimation.REST_SHOULDER_Y, DealerIdleAnimation.REST_SHOULDER_Z,
        DealerIdleAnimation.REST_ELBOW_X,
        DealerIdleAnimation.REST_SHOULDER_X, -DealerIdleAnimation.REST_SHOULDER_Y, -DealerIdleAnimation.REST_SHOULDER_Z,
        DealerIdleAnimation.REST_ELBOW_X
    };

    /**
     * Deal with the left hand: at the shoe by GRAB (7), carries the card forward, releases it at
     * 14; 22 ticks, the gap between deals.
     */
    static final float[] DEAL_T = {0.0f, 4.0f, 7.0f, 10.0f, 14.0f, 17.0f, 22.0f};
    static final float[] DEAL_W = {0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    static final float[][] DEAL = {
        REST,
        {1.2f, 0.0f, 0.15f, -0.1f, 0.08f, 0.3f, -0.35f, -0.017f, -0.3f, 0.04f, 0.07f, -1.05f, -0.936f, -0.59f, -0.758f, -0.006f},
        {2.0f, 0.0f, 0.22f, -0.14f, 0.12f, 0.35f, -0.45f, -0.023f, -0.3f, 0.04f, 0.07f, -1.05f, -0.973f, -0.632f, -0.791f, -0.005f},
        {1.2f, 0.0f, 0.2f, -0.05f, 0.06f, 0.3f, -0.2f, -0.01f, -0.3f, 0.04f, 0.07f, -1.05f, -1.231f, -0.395f, -0.542f, -0.008f},
        {0.3f, 0.0f, 0.24f, 0.0f, 0.02f, 0.28f, 0.0f, 0.0f, -0.3f, 0.04f, 0.07f, -1.05f, -1.431f, -0.029f, -0.102f, -0.007f},
        {0.2f, 0.0f, 0.16f, 0.0f, 0.0f, 0.22f, 0.0f, 0.0f, -0.3f, 0.04f, 0.07f, -1.05f, -1.312f, -0.078f, -0.158f, -0.013f},
        REST
    };

    /** Reveal with the left hand on dealer card 1 (mirrored for card 0): touches at 4, turns it 4 to 12; 16 ticks. */
    static final float[] FLIP_T = {0.0f, 4.0f, 8.0f, 12.0f, 16.0f};
    static final float[] FLIP_W = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    static final float[][] FLIP = {
        REST,
        {0.4f, 0.0f, 0.25f, -0.04f, 0.03f, 0.4f, -0.15f, -0.007f, -0.3f, 0.04f, 0.07f, -1.05f, -1.302f, 0.153f, 0.135f, -0.007f},
        {0.4f, 0.0f, 0.2f, -0.04f, 0.03f, 0.36f, -0.15f, -0.007f, -0.3f, 0.04f, 0.07f, -1.05f, -1.427f, 0.209f, 0.199f, -0.007f},
        {0.3f, 0.0f, 0.22f, -0.03f, 0.02f, 0.38f, -0.12f, -0.006f, -0.3f, 0.04f, 0.07f, -1.05f, -1.293f, 0.199f, 0.192f, -0.006f},
        REST
    };

    /** Peek at the hole card: the left hand lifts its corner over 5 to 10, holds, lowers by 27; 28 ticks. */
    static final float[] PEEK_T = {0.0f, 4.0f, 7.5f, 10.0f, 16.0f, 22.0f, 26.0f, 28.0f};
    static final float[] PEEK_W = {0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    static final float[][] PEEK = {
        REST,
        {0.5f, 0.0f, 0.28f, -0.05f, 0.03f, 0.5f, -0.2f, -0.01f, -0.3f, 0.04f, 0.07f, -1.05f, -1.325f, 0.164f, 0.147f, -0.007f},
        {0.5f, 0.0f, 0.28f, -0.05f, 0.03f, 0.55f, -0.2f, -0.01f, -0.3f, 0.04f, 0.07f, -1.05f, -1.382f, 0.18f, 0.164f, -0.009f},
        {0.5f, 0.0f, 0.27f, -0.05f, 0.03f, 0.6f, -0.22f, -0.011f, -0.3f, 0.04f, 0.07f, -1.05f, -1.404f, 0.205f, 0.193f, -0.011f},
        {0.5f, 0.0f, 0.27f, -0.05f, 0.03f, 0.58f, -0.18f, -0.009f, -0.3f, 0.04f, 0.07f, -1.05f, -1.404f, 0.205f, 0.193f, -0.011f},
        {0.5f, 0.0f, 0.27f, -0.05f, 0.03f, 0.6f, -0.22f, -0.011f, -0.3f, 0.04f, 0.07f, -1.05f, -1.404f, 0.205f, 0.193f, -0.011f},
        {0.5f, 0.0f, 0.28f, -0.05f, 0.03f, 0.52f, -0.2f, -0.01f, -0.3f, 0.04f, 0.07f, -1.05f, -1.332f, 0.165f, 0.148f, -0.007f},
        REST
    };

    /** Pay: the right hand slides the winnings forward twice, within the 36-tick result hold. */
    static final float[] PAY_T = {0.0f, 5.0f, 10.0f, 16.0f, 22.0f, 28.0f, 34.0f};
    static final float[] PAY_W = {0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    static final float[][] PAY = {
        REST,
        {-0.2f, 0.0f, 0.2f, 0.04f, -0.02f, 0.25f, 0.0f, 0.0f, -1.149f, -0.246f, -0.258f, -0.014f, -0.114f, -0.094f, -0.088f, -1.384f},
        {-0.4f, 0.0f, 0.32f, 0.06f, -0.03f, 0.3f, 0.0f, 0.0f, -1.319f, -0.332f, -0.352f, -0.004f, 0.086f, -0.179f, -0.098f, -1.68f},
        {-0.4f, 0.0f, 0.28f, 0.06f, -0.03f, 0.28f, 0.0f, 0.0f, -1.265f, -0.328f, -0.349f, -0.008f, 0.027f, -0.164f, -0.103f, -1.585f},
        {-0.4f, 0.0f, 0.32f, 0.06f, -0.03f, 0.3f, 0.0f, 0.0f, -1.347f, -0.333f, -0.322f, -0.004f, 0.086f, -0.179f, -0.098f, -1.68f},
        {-0.2f, 0.0f, 0.18f, 0.03f, -0.02f, 0.22f, 0.0f, 0.0f, -0.672f, -0.22f, -0.126f, -0.794f, -0.161f, -0.08f, -0.085f, -1.315f},
        REST
    };

    /** Collect: both hands reach out and rake the stake back, within the 34-tick result hold. */
    static final float[] COLLECT_T = {0.0f, 5.0f, 10.0f, 16.0f, 22.0f, 27.0f, 32.0f};
    static final float[] COLLECT_W = {0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    static final float[][] COLLECT = {
        REST,
        {0.0f, 0.0f, 0.3f, 0.0f, 0.0f, 0.32f, 0.0f, 0.0f, -1.386f, -0.189f, -0.175f, -0.005f, -1.386f, 0.189f, 0.175f, -0.005f},
        {0.0f, 0.0f, 0.35f, 0.0f, 0.0f, 0.36f, 0.0f, 0.0f, -1.437f, -0.223f, -0.215f, -0.004f, -1.437f, 0.223f, 0.215f, -0.004f},
        {0.0f, 0.0f, 0.22f, 0.0f, 0.0f, 0.3f, 0.0f, 0.0f, -1.085f, -0.274f, -0.297f, -0.022f, -1.085f, 0.274f, 0.297f, -0.022f},
        {0.0f, 0.0f, 0.12f, 0.0f, 0.0f, 0.26f, 0.0f, 0.0f, -0.535f, -0.366f, -0.315f, -0.605f, -0.535f, 0.366f, 0.315f, -0.605f},
        {0.0f, 0.0f, 0.08f, 0.0f, 0.0f, 0.18f, 0.0f, 0.0f, -0.181f, -0.158f, -0.033f, -1.305f, -0.181f, 0.158f, 0.033f, -1.305f},
        REST
    };

    /** Push: two light taps of the right hand on the felt, within the 32-tick result hold. */
    static final float[] PUSH_T = {0.0f, 5.0f, 10.0f, 15.0f, 20.0f, 28.0f};
    static final float[] PUSH_W = {0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    static final float[][] PUSH = {
        REST,
        {-0.2f, 0.0f, 0.18f, 0.03f, -0.02f, 0.22f, 0.0f, 0.0f, -1.228f, -0.247f, -0.253f, -0.012f, -0.161f, -0.08f, -0.085f, -1.315f},
        {-0.3f, 0.0f, 0.24f, 0.04f, -0.02f, 0.26f, 0.0f, 0.0f, -1.284f, -0.275f, -0.262f, -0.005f, -0.055f, -0.115f, -0.091f, -1.486f},
        {-0.3f, 0.0f, 0.22f, 0.04f, -0.02f, 0.24f, 0.0f, 0.0f, -1.317f, -0.299f, -0.279f, -0.006f, -0.085f, -0.11f, -0.093f, -1.434f},
        {-0.3f, 0.0f, 0.24f, 0.04f, -0.02f, 0.26f, 0.0f, 0.0f, -1.284f, -0.275f, -0.262f, -0.005f, -0.055f, -0.115f, -0.091f, -1.486f},
        REST
    };

    /** Celebrate a blackjack: a bouncing three-beat clap at chest height, within the 34-tick hold. */
    static final float[] CELEBRATE_T = {0.0f, 5.0f, 9.0f, 12.0f, 15.0f, 18.0f, 21.0f, 24.0f, 29.0f, 34.0f};
    static final float[] CELEBRATE_W = {0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    static final float[][] CELEBRATE = {
        REST,
        {0.0f, -0.3f, 0.0f, 0.0f, 0.0f, -0.05f, 0.0f, 0.0f, -0.564f, -0.083f, 0.001f, -1.051f, -0.564f, 0.083f, -0.001f, -1.051f},
        {0.0f, -0.4f, 0.0f, 0.0f, 0.0f, -0.08f, 0.0f, 0.0f, -1.098f, -0.38f, -0.412f, -0.046f, -1.098f, 0.38f, 0.412f, -0.046f},
        {0.0f, -0.2f, 0.0f, 0.0f, 0.0f, -0.05f, 0.0f, 0.0f, -0.566f, -0.083f, 0.003f, -1.066f, -0.566f, 0.083f, -0.003f, -1.066f},
        {0.0f, -0.4f, 0.0f, 0.0f, 0.0f, -0.08f, 0.0f, 0.0f, -1.098f, -0.38f, -0.412f, -0.046f, -1.098f, 0.38f, 0.412f, -0.046f},
        {0.0f, -0.2f, 0.0f, 0.0f, 0.0f, -0.05f, 0.0f, 0.0f, -0.566f, -0.083f, 0.003f, -1.066f, -0.566f, 0.083f, -0.003f, -1.066f},
        {0.0f, -0.4f, 0.0f, 0.0f, 0.0f, -0.08f, 0.0f, 0.0f, -1.098f, -0.38f, -0.412f, -0.046f, -1.098f, 0.38f, 0.412f, -0.046f},
        {0.0f, -0.2f, 0.0f, 0.0f, 0.0f, -0.05f, 0.0f, 0.0f, -0.566f, -0.083f, 0.003f, -1.066f, -0.566f, 0.083f, -0.003f, -1.066f},
        {0.0f, -0.1f, 0.02f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -0.385f, -0.028f, 0.018f, -1.077f, -0.385f, 0.028f, -0.018f, -1.077f},
        REST
    };

    /** Clear: both hands spread over the cards and sweep them into the tray (32, 3.4) as they fly. */
    static final float[] CLEAR_T = {0.0f, 4.0f, 8.0f, 12.0f, 16.0f, 20.0f};
    static final float[] CLEAR_W = {0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    static final float[][] CLEAR = {
        REST,
        {0.0f, 0.0f, 0.3f, 0.0f, 0.0f, 0.4f, 0.0f, 0.0f, -1.336f, 0.092f, 0.177f, -0.011f, -1.336f, -0.092f, -0.177f, -0.011f},
        {0.0f, 0.0f, 0.34f, 0.0f, 0.0f, 0.45f, 0.0f, 0.0f, -1.402f, -0.018f, 0.041f, -0.008f, -1.402f, 0.018f, -0.041f, -0.008f},
        {0.0f, 0.0f, 0.26f, 0.0f, 0.0f, 0.4f, 0.0f, 0.0f, -1.142f, -0.245f, -0.245f, -0.023f, -1.142f, 0.245f, 0.245f, -0.023f},
        {0.0f, 0.0f, 0.2f, 0.0f, 0.0f, 0.36f, 0.0f, 0.0f, -0.928f, -0.345f, -0.381f, -0.1f, -0.928f, 0.345f, 0.381f, -0.1f},
        REST
    };

    /** Shuffle: hands together over the felt riffling one above the other, within the 36-tick delay. */
    static final float[] SHUFFLE_T = {0.0f, 4.0f, 8.0f, 11.0f, 14.0f, 17.0f, 20.0f, 23.0f, 26.0f, 30.0f, 34.0f};
    static final float[] SHUFFLE_W = {0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    static final float[][] SHUFFLE = {
        REST,
        {0.0f, 0.0f, 0.12f, 0.0f, 0.0f, 0.45f, 0.0f, 0.0f, -0.692f, -0.369f, -0.238f, -0.773f, -0.692f, 0.369f, 0.238f, -0.773f},
        {0.0f, 0.0f, 0.12f, 0.0f, 0.0f, 0.45f, 0.0f, 0.0f, -0.752f, -0.369f, -0.238f, -0.913f, -0.632f, 0.369f, 0.238f, -0.633f},
        {0.0f, 0.0f, 0.12f, 0.0f, 0.0f, 0.45f, 0.0f, 0.0f, -0.632f, -0.369f, -0.238f, -0.633f, -0.752f, 0.369f, 0.238f, -0.913f},
        {0.0f, 0.0f, 0.12f, 0.0f, 0.0f, 0.45f, 0.0f, 0.0f, -0.752f, -0.369f, -0.238f, -0.913f, -0.632f, 0.369f, 0.238f, -0.633f},
        {0.0f, 0.0f, 0.12f, 0.0f, 0.0f, 0.45f, 0.0f, 0.0f, -0.632f, -0.369f, -0.238f, -0.633f, -0.752f, 0.369f, 0.238f, -0.913f},
        {0.0f, 0.0f, 0.12f, 0.0f, 0.0f, 0.45f, 0.0f, 0.0f, -0.752f, -0.369f, -0.238f, -0.913f, -0.632f, 0.369f, 0.238f, -0.633f},
        {0.0f, 0.0f, 0.12f, 0.0f, 0.0f, 0.45f, 0.0f, 0.0f, -0.632f, -0.369f, -0.238f, -0.633f, -0.752f, 0.369f, 0.238f, -0.913f},
        {0.0f, 0.0f, 0.12f, 0.0f, 0.0f, 0.45f, 0.0f, 0.0f, -0.752f, -0.369f, -0.238f, -0.913f, -0.632f, 0.369f, 0.238f, -0.633f},
        {0.0f, 0.0f, 0.12f, 0.0f, 0.0f, 0.45f, 0.0f, 0.0f, -0.692f, -0.369f, -0.238f, -0.773f, -0.692f, 0.369f, 0.238f, -0.773f},
        REST
    };
}
