/*
 * Records the timeline of one blackjack spot as it receives round events, turning each event's
 * offset into an absolute time by adding start. Cards, the current phase, the result, the turn
 * deadline and the dealer's latest gesture are kept in public fields. dealerInput later samples
 * those fields at a given time to drive the dealer's animation and its gaze toward the spot.
 * encode and decode save and restore the same fields as a flat list of longs.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.List;

/** The recorded timeline of one blackjack spot, stamped with absolute times. */
public final class BlackjackTableState implements BlackjackRound.Listener {
    private static final int FORMAT = 1;
    /**
     * Number of longs before the first card: indices 0 to 15 hold the fields, 16 the card count
     * and 17 a reserved slot.
     */
    private static final int HEADER = 18;
    /**
     * Longs written for each card, so three cards need 18 + 3 * 8 = 42 entries.
     */
    private static final int PER_CARD = 8;
    public long start;
    public int spot = 2;
    public final List<BlackjackCardMotion.Card> cards = new ArrayList<>();
    /**
     * DONE is the idle state that isActive tests for.
     */
    public BlackjackRound.Phase phase = BlackjackRound.Phase.DONE;
    public long phaseAt;
    public BlackjackRound.Result result = BlackjackRound.Result.NONE;
    /**
     * A value of -1 marks a time that has not been set yet.
     */
    public long resultAt = -1L;
    public long deadline = -1L;
    public long clearAt = -1L;
    /**
     * Holds only the most recent dealer gesture, since every event that sets it overwrites the
     * previous one along with gestureAt.
     */
    public DealerPlayAnimation.Kind gesture = DealerPlayAnimation.Kind.NONE;
    public long gestureAt;
    public boolean gestureToDealer;
    public int gestureIndex;
    /** [watchFrom, watchTo) is the window in which the dealer watches this spot. */
    public long watchFrom = -1L;
    public long watchTo = -1L;
    public boolean doubled;

    public BlackjackTableState() {}

    public BlackjackTableState(long start, int spot) {
        this.start = start;
        this.spot = spot;
    }

    public boolean isActive() { return phase != BlackjackRound.Phase.DONE; }

    @Override public void shuffled(int at) {
        gesture = DealerPlayAnimation.Kind.SHUFFLE;
        gestureAt = start + at;
    }

    @Override
    public void cardDealt(boolean toDealer, int index, int card, boolean faceUp, int at) {
        BlackjackCardMotion.Card c = new BlackjackCardMotion.Card();
        c.toDealer = toDealer; c.index = index; c.value = card; c.faceUp = faceUp;
        c.dealtAt = start + at;
        c.spot = spot;
        cards.add(c);
        gesture = DealerPlayAnimation.Kind.DEAL;
        // Overwrites any gesture still playing, so a deal cut short by the next card restarts the
        // motion toward the new slot.
        gestureAt = start + at;
        gestureToDealer = toDealer;
        gestureIndex = index;
    }

    @Override
    public void holeCardRevealed(int card, int at) {
        // Index 1 of the dealer's cards is treated as the hole card; if it has not been dealt,
        // only the gesture is recorded.
        BlackjackCardMotion.Card hole = dealerCard(1);
        if (hole != null) { hole.value = card; hole.flipAt = start + at; }
        gesture = DealerPlayAnimation.Kind.FLIP;
        gestureAt = start + at;
    }

    @Override
    public void dealerPeek(boolean blackjack, int at) {
        BlackjackCardMotion.Card hole = dealerCard(1);
        if (hole != null) hole.peekAt = start + at;
        gesture = DealerPlayAnimation.Kind.PEEK;
        gestureAt = start + at;
    }

    /** Replaces the player's cards with {@code hand}, all face up, stamped as dealt
     *  23 ticks before {@code at}. */
    void displayHand(List<Integer> hand, int at) {
        // Removes only the player's cards, so the dealer's hand and its flip and peek stamps
        // survive the swap.
        cards.removeIf(c -> !c.toDealer);
        for (int i = 0; i < hand.size(); i++) {
            BlackjackCardMotion.Card c = new BlackjackCardMotion.Card();
            c.index = i;
            c.value = hand.get(i);
            c.faceUp = true;
            c.spot = spot;
            c.dealtAt = start + at - 23;
            cards.add(c);
        }
    }

    @Override
    public void turnOpened(int deadline, int at) {
        this.deadline = start + deadline;
        // Only the first turn starts the watch; later turns just reopen its end.
        if (watchFrom < 0L) watchFrom = start + at;
        // Setting -1 reopens the window, so a watch closed earlier stays open until the next
        // DEALER_TURN or RESULT.
        watchTo = -1L;
    }

    @Override
    public void phaseChanged(BlackjackRound.Phase next, int at) {
        phase = next;
        phaseAt = start + at;
        // The deadline applies only during the player's turn and is cleared on any other phase.
        if (next != BlackjackRound.Phase.PLAYER_TURN) {
            deadline = -1L;
        }
        // The window is closed only when it has been opened and is still open, so a second
        // DEALER_TURN or RESULT keeps the first end time.
        if ((next == BlackjackRound.Phase.DEALER_TURN || next == BlackjackRound.Phase.RESULT)
                && watchFrom >= 0L && watchTo < 0L) {
            watchTo = start + at;
        }
    }

    @Override
    public void decided(BlackjackRound.Result result, int at) {
        this.result = result;
        this.resultAt = start + at;
    }

    @Override
    public void reaction(BlackjackRound.Reaction reaction, int at) {
        // The switch has no default, so adding a Reaction constant will not compile until it is
        // mapped here.
        gesture = switch (reaction) {
            case PAY -> DealerPlayAnimation.Kind.PAY;
            case COLLECT -> DealerPlayAnimation.Kind.COLLECT;
            case PUSH -> DealerPlayAnimation.Kind.PUSH;
            case CELEBRATE -> DealerPlayAnimation.Kind.CELEBRATE;
        };
        gestureAt = start + at;
    }

    @Override
    public void cleared(int at) {
        clearAt = start + at;
        // Every card gets the same clear time, so the whole layout is swept away together.
        for (BlackjackCardMotion.Card c : cards) c.clearAt = clearAt;
        gesture = DealerPlayAnimation.Kind.CLEAR;
        gestureAt = clearAt;
    }

    /**
     * Returns the first dealer card with this index, or null if none has been dealt.
     */
    public BlackjackCardMotion.Card dealerCard(int index) {
        for (BlackjackCardMotion.Card c : cards) {
            if (c.toDealer && c.index == index) return c;
        }
        return null;
    }

    /** Write this spot's dealer gesture and watch state at time {@code now} into {@code in}. */
    public void dealerInput(double now, DealerPlayAnimation.Input in) {
        dealerInput(now, in, false);
    }

    /**
     * Resets in and then fills only what applies at now. A gesture is copied only while 0 <= now -
     * gestureAt < its duration. DEAL aims at the card's slot, and PAY, COLLECT and PUSH aim at the
     * spot's centre. The baccarat flag switches which layout supplies those positions.
     */
    public void dealerInput(double now, DealerPlayAnimation.Input in, boolean baccarat) {
        in.clear();
        double t = now - gestureAt;
        if (gesture != DealerPlayAnimation.Kind.NONE && t >= 0 && t < DealerPlayAnimation.duration(gesture)) {
            in.kind = gesture;
            in.time = (float) t;
            if (gesture == DealerPlayAnimation.Kind.DEAL) {
                BlackjackLayout.Slot slot = baccarat
                    ? BaccaratLayout.slot(gestureToDealer, gestureIndex)
                    : BlackjackLayout.slot(gestureToDealer, spot, gestureIndex);
                in.bearing = (float) BlackjackLayout.bearing(slot.x(), slot.z());
            } else if (gesture == DealerPlayAnimation.Kind.PAY || gesture == DealerPlayAnimation.Kind.COLLECT
                    || gesture == DealerPlayAnimation.Kind.PUSH) {
                double[] c = baccarat ? BaccaratLayout.spotCenter(spot) : BlackjackLayout.spotCenter(spot);
                in.bearing = (float) BlackjackLayout.bearing(c[0], c[1]);
            }
        }
        // The watch weight eases from 0 to 1 over the first 10 time units after watchFrom. Once
        // watchTo is set, the weight is multiplied by a factor that eases back to 0 over 10 units.
        // For example, 5 units after watchFrom it is 0.5.
        if (watchFrom >= 0L) {
            double w = smooth((now - watchFrom) / 10.0);
            if (watchTo >= 0L) w *= 1.0 - smooth((now - watchTo) / 10.0);
            in.watch = (float) w;
            double[] c = baccarat ? BaccaratLayout.spotCenter(spot) : BlackjackLayout.spotCenter(spot);
            in.watchBearing = (float) BlackjackLayout.bearing(c[0], c[1]);
            in.watchTime = (float) (now - watchFrom);
        }
    }

    /**
     * Clamps v to [0, 1] and applies the smoothstep curve v²(3 − 2v), so 0.5 gives 0.5 and 0.25
     * gives about 0.156.
     */
    private static double smooth(double v) {
        v = v < 0 ? 0 : Math.min(v, 1);
        return v * v * (3 - 2 * v);
    }

    // ---------------- persistence ----------------

    public List<Long> encode() {
        List<Long> out = new ArrayList<>();
        out.add((long) FORMAT);
        out.add(start);
        out.add((long) spot);
        out.add((long) phase.ordinal());
        out.add(phaseAt);
        out.add((long) result.code);
        out.add(resultAt);
        out.add(deadline);
        out.add(clearAt);
        out.add((long) gesture.ordinal());
        out.add(gestureAt);
        out.add(gestureToDealer ? 1L : 0L);
        out.add((long) gestureIndex);
        out.add(watchFrom);
        out.add(watchTo);
        out.add(doubled ? 1L : 0L);
        out.add((long) cards.size());
        // Pads the header to HEADER entries; decode never reads this slot.
        out.add(0L); // reserved
        for (BlackjackCardMotion.Card c : cards) {
            out.add(c.toDealer ? 1L : 0L);
            out.add((long) c.index);
            out.add((long) c.value);
            out.add(c.faceUp ? 1L : 0L);
            out.add(c.dealtAt);
            out.add(c.flipAt);
            out.add(c.peekAt);
            out.add(c.clearAt);
        }
        return out;
    }

    public static BlackjackTableState decode(List<Long> data) {
        // Uses BlackjackLayout.SPOTS as the number of spots that a restored spot index is clamped to.
        return decode(data, BlackjackLayout.SPOTS);
    }

    /** Returns null when the data is missing, of another format, or truncated. */
    static BlackjackTableState decode(List<Long> data, int spots) {
        if (data == null || data.size() < HEADER || data.get(0) != FORMAT) return null;
        int cardCount = (int) (long) data.get(16);
        // Rejects negative counts, counts above 64, and lists shorter than the header plus every
        // card's eight longs, before any card is read.
        if (cardCount < 0 || cardCount > 64 || data.size() < HEADER + cardCount * PER_CARD) return null;
        BlackjackTableState s = new BlackjackTableState();
        s.start = data.get(1);
        // Out-of-range spot indices and phase ordinals are clamped to the nearest valid value
        // instead of being rejected.
        s.spot = (int) Math.max(0, Math.min(spots - 1, data.get(2)));
        BlackjackRound.Phase[] phases = BlackjackRound.Phase.values();
        s.phase = phases[(int) Math.max(0, Math.min(phases.length - 1, data.get(3)))];
        s.phaseAt = data.get(4);
        s.result = BlackjackRound.Result.byCode((int) (long) data.get(5));
        s.resultAt = data.get(6);
        s.deadline = data.get(7);
        s.clearAt = data.get(8);
        s.gesture = DealerPlayAnimation.Kind.byOrdinal((int) (long) data.get(9));
        s.gestureAt = data.get(10);
        s.gestureToDealer = data.get(11) != 0;
        s.gestureIndex = (int) (long) data.get(12);
        s.watchFrom = data.get(13);
        s.watchTo = data.get(14);
        s.doubled = data.get(15) != 0;
        for (int i = 0; i < cardCount; i++) {
            int o = HEADER + i * PER_CARD;
            BlackjackCardMotion.Card c = new BlackjackCardMotion.Card();
            c.toDealer = data.get(o) != 0;
            c.index = (int) (long) data.get(o + 1);
            c.value = (int) (long) data.get(o + 2);
            c.faceUp = data.get(o + 3) != 0;
            c.dealtAt = data.get(o + 4);
            c.flipAt = data.get(o + 5);
            c.peekAt = data.get(o + 6);
            c.clearAt = data.get(o + 7);
            // The card's spot is not stored per card; it is taken from the restored spot.
            c.spot = s.spot;
            s.cards.add(c);
        }
        return s;
    }
}
