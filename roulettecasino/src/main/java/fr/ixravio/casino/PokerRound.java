/*
 * Runs one Casino Hold'em round as a timeline of steps keyed to a tick counter. The constructor
 * schedules the hole cards, dealer cards and flop; tick() advances the clock and runs every due
 * step, each of which updates the hands and reports to the Listener. Seats then call or fold until
 * the deadline. finishDecisions either ends the round at once or schedules the turn, the river,
 * the showdown and resolve, which scores the hands and sets the per-seat and round results.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Casino Hold'em round state, advanced one tick at a time. */
public final class PokerRound {
    public static final int BOARD = 5;
    /**
     * Offset that places board cards after the dealer's two cards in the dealer-side index passed
     * to cardDealt.
     */
    public static final int FIRST_BOARD = 2;
    /**
     * Ticks between consecutive board cards.
     */
    public static final int SECOND_FLIP = 22;
    /**
     * Ticks a single seat has to decide before every waiting seat is folded; group rounds use
     * GROUP_TIMEOUT instead.
     */
    public static final int TURN_TIMEOUT = 600;
    public static final int GROUP_TIMEOUT = 400;

    public enum Phase { DEALING, DECISION, BOARD, SHOWDOWN, RESULT, CLEARING, DONE }
    public enum Result {
        NONE(0), WIN(1), NO_QUALIFY(2), PUSH(3), LOSE(4), FOLD(5);
        public final int code;
        Result(int code) { this.code = code; }
        /**
         * NO_QUALIFY counts as a win, which matters both for the outcome choice in resolve and for
         * the reaction.
         */
        public boolean isWin() { return this == WIN || this == NO_QUALIFY; }
        public boolean isPush() { return this == PUSH; }
        public boolean isLoss() { return this == LOSE || this == FOLD; }
        public static Result byCode(int code) {
            for (Result r : values()) if (r.code == code) return r;
            return NONE;
        }
    }

    enum Choice { WAITING, CALL, FOLD }
    private enum Target { PLAYER, DEALER, BOARD }
    /**
     * at is the tick the step is due; order comes from sequence and breaks ties so equal-time
     * steps run in the order they were scheduled.
     */
    private record Step(int at, int order, Runnable run) {}
    private static final class Seat {
        final List<Integer> cards = new ArrayList<>(2);
        Choice choice = Choice.WAITING;
        Result result = Result.NONE;
        /**
         * Stays -1 unless the seat called and resolve scored it.
         */
        int score = -1;
    }

    public interface Listener {
        default void shuffled(int time) {}
        void cardDealt(boolean dealer, int index, int card, boolean faceUp, int time);
        void holeCardRevealed(int index, int card, int time);
        void turnOpened(int deadline, int time);
        default void turnTimedOut(int time) {}
        void phaseChanged(Phase phase, int time);
        void decided(Result result, int time);
        void reaction(BlackjackRound.Reaction reaction, int time);
        void cleared(int time);
    }

    private final BlackjackShoe shoe;
    private final Listener listener;
    /**
     * Clamped to -100..100; zero means plain draws, and the sign picks whether the scoring favours
     * the player or works against them.
     */
    private final int bias;
    private final List<Seat> seats = new ArrayList<>();
    private final boolean group;
    private final List<Integer> dealer = new ArrayList<>();
    private final List<Integer> board = new ArrayList<>();
    private final List<Step> steps = new ArrayList<>();
    /**
     * One flag per dealer hole card; dealerVisible masks every unflagged card as -1.
     */
    private final boolean[] revealed = new boolean[2];
    private int sequence;
    private int now;
    private int deadline;
    private Phase phase = Phase.DEALING;
    private Result result = Result.NONE;
    private int dealerScore = -1;

    public PokerRound(BlackjackShoe shoe, Listener listener) { this(shoe, listener, 0); }
    public PokerRound(BlackjackShoe shoe, Listener listener, int bias) { this(shoe, listener, bias, 1, false); }
    /**
     * Group rounds allow 1 to 7 seats and always draw without bias.
     */
    static PokerRound group(BlackjackShoe shoe, Listener listener, int players) {
        if (players < 1 || players > 7) throw new IllegalArgumentException("Invalid Casino Hold'em seat count");
        return new PokerRound(shoe, listener, 0, players, true);
    }
    private PokerRound(BlackjackShoe shoe, Listener listener, int bias, int players, boolean group) {
        this.shoe = shoe; this.listener = listener; this.group = group;
        this.bias = Math.max(-100, Math.min(100, bias));
        for (int i = 0; i < players; i++) seats.add(new Seat());
        int t = 0;
        // Worked timeline without a shuffle: t starts at 14, so the cards go player 14, dealer 36,
        // player 58, dealer 80, and the flop goes 102, 124, 146. The decision then opens at 173. A
        // shuffle shifts every step by 36.
        if (shoe.needsShuffle()) { shoe.shuffle(); listener.shuffled(0); t += 36; }
        t += 14;
        for (int i = 0; i < 2; i++) {
            at(t, () -> deal(Target.PLAYER));
            t += 22;
            at(t, () -> deal(Target.DEALER));
            t += 22;
        }
        // The flop: three board cards before the decision opens.
        for (int i = 0; i < 3; i++) {
            at(t, () -> deal(Target.BOARD));
            if (i < 2) t += SECOND_FLIP;
        }
        at(t + 23 + 4, this::openDecision);
    }

    public Phase phase() { return phase; }
    public Result result() { return result; }
    public int now() { return now; }
    public int deadline() { return deadline; }
    public boolean called() { return choice(0) == Choice.CALL; }
    Choice choice(int seat) { return seats.get(seat).choice; }
    Result result(int seat) { return seats.get(seat).result; }
    List<Integer> hand(int seat) { return Collections.unmodifiableList(seats.get(seat).cards); }
    public boolean isOver() { return phase == Phase.DONE; }
    public List<Integer> player() { return hand(0); }
    public List<Integer> dealer() { return Collections.unmodifiableList(dealer); }
    public List<Integer> dealerVisible() {
        List<Integer> out = new ArrayList<>(dealer);
        for (int i = 0; i < out.size(); i++) if (!revealed[i]) out.set(i, BlackjackCards.HIDDEN);
        return out;
    }
    public List<Integer> board() { return Collections.unmodifiableList(board); }
    public int playerScore() { return seats.get(0).score; }
    public int dealerScore() { return dealerScore; }
    public boolean canCall() { return canDecide(0); }
    public boolean canFold() { return canDecide(0); }
    /**
     * A negative seat is refused here, while a seat past the last one makes choice throw.
     */
    boolean canDecide(int seat) { return seat >= 0 && phase == Phase.DECISION && choice(seat) == Choice.WAITING; }

    public int payoutThirds() { return payoutThirds(0); }
    /**
     * Amounts are in thirds. WIN gives 5 plus PokerHands.antePays of the seat's score, NO_QUALIFY
     * 3 plus the same, PUSH 3, and LOSE, FOLD or NONE give 0.
     */
    int payoutThirds(int seat) {
        Seat s = seats.get(seat);
        return switch (s.result) {
            case WIN -> 5 + PokerHands.antePays(s.score);
            case NO_QUALIFY -> 3 + PokerHands.antePays(s.score);
            case PUSH -> 3;
            default -> 0;
        };
    }

    public boolean call() { return choose(0, Choice.CALL); }
    public boolean fold() { return choose(0, Choice.FOLD); }
    boolean choose(int seat, Choice choice) {
        // Rejects WAITING and any seat that already chose or is outside the DECISION phase, so a
        // second choice returns false.
        if (choice == Choice.WAITING || !canDecide(seat)) return false;
        seats.get(seat).choice = choice;
        // The last seat to decide triggers the rest of the round.
        if (seats.stream().noneMatch(x -> x.choice == Choice.WAITING)) finishDecisions();
        return true;
    }
    private void finishDecisions() {
        for (Seat s : seats) if (s.choice == Choice.FOLD) s.result = Result.FOLD;
        // If nobody called, the round ends with FOLD straight away, with no turn, river or
        // showdown.
        if (seats.stream().noneMatch(x -> x.choice == Choice.CALL)) {
            decide(Result.FOLD, BlackjackRound.Reaction.COLLECT);
            return;
        }
        setPhase(Phase.BOARD);
        // The turn comes now and the river SECOND_FLIP ticks later. The showdown starts 49 ticks
        // from now.
        deal(Target.BOARD);
        after(SECOND_FLIP, () -> deal(Target.BOARD));
        after(49, this::showdown);
    }

    /** Stops the round immediately, dropping all pending steps. */
    public void abort() { steps.clear(); phase = Phase.DONE; }

    public void tick() {
        if (phase == Phase.DONE) return;
        // now goes up before the steps run, so a step scheduled at time t runs on the tick where
        // now reaches t.
        now++;
        // finishDecisions moves the phase out of DECISION, so the timeout fires at most once.
        if (phase == Phase.DECISION && now >= deadline) {
            listener.turnTimedOut(now);
            for (Seat s : seats) if (s.choice == Choice.WAITING) s.choice = Choice.FOLD;
            finishDecisions();
        }
        // Each pass runs the earliest due step, ties going to the lower order. Steps added by a
        // running step still run this tick when they are already due.
        while (true) {
            Step due = null;
            for (Step s : steps) {
                if (s.at <= now && (due == null || s.at < due.at
                        || s.at == due.at && s.order < due.order)) due = s;
            }
            if (due == null) break;
            steps.remove(due);
            due.run.run();
            // Stops at once when a step ends the round, leaving nothing to run after DONE.
            if (phase == Phase.DONE) return;
        }
    }

    private void at(int time, Runnable run) { steps.add(new Step(time, sequence++, run)); }
    private void after(int delay, Runnable run) { at(now + delay, run); }
    private void setPhase(Phase next) { phase = next; listener.phaseChanged(next, now); }

    private void deal(Target target) {
        // With a bias, the draw is handed to drawFavouring with strength |bias>|, using
        // PokerBias's value negated when the bias is negative.
        int card = bias == 0 ? shoe.draw()
                : shoe.drawFavouring(Math.abs(bias), c -> {
                    double value = PokerBias.playerValue(player(), dealer, board, target.ordinal(), c);
                    return bias > 0 ? value : -value;
                });
        switch (target) {
            case PLAYER -> {
                List<Integer> first = seats.get(0).cards;
                first.add(card);
                // In group rounds the other seats get plain draws and no player cardDealt event is
                // sent; only single-seat rounds report player cards.
                if (group) for (int i = 1; i < seats.size(); i++) seats.get(i).cards.add(shoe.draw());
                else listener.cardDealt(false, first.size() - 1, card, true, now);
            }
            case DEALER -> {
                dealer.add(card);
                // Dealer cards are reported face down with HIDDEN in place of the card.
                listener.cardDealt(true, dealer.size() - 1, BlackjackCards.HIDDEN, false, now); // dealt face down
            }
            case BOARD -> {
                board.add(card);
                listener.cardDealt(true, FIRST_BOARD + board.size() - 1, card, true, now);
            }
        }
    }

    private void openDecision() {
        setPhase(Phase.DECISION);
        // Group rounds get GROUP_TIMEOUT (400) and single rounds TURN_TIMEOUT (600), counted from
        // the opening tick.
        deadline = now + (group ? GROUP_TIMEOUT : TURN_TIMEOUT);
        listener.turnOpened(deadline, now);
    }

    private void reveal(int index) {
        // Revealing an already revealed card does nothing, so the listener gets one event per hole
        // card.
        if (revealed[index]) return;
        revealed[index] = true;
        listener.holeCardRevealed(index, dealer.get(index), now);
    }

    private void showdown() {
        setPhase(Phase.SHOWDOWN);
        // The second hole card is shown first and the first 22 ticks later. Results follow at 46.
        reveal(1);
        after(22, () -> reveal(0));
        after(46, this::resolve);
    }

    private void resolve() {
        // The dealer's score comes from the two hole cards plus the five board cards.
        List<Integer> dealerHand = new ArrayList<>(dealer);
        dealerHand.addAll(board);
        dealerScore = PokerHands.score(dealerHand);
        boolean qualifies = PokerHands.qualifies(dealerScore);
        Seat outcome = null;
        for (Seat s : seats) {
            // Only calling seats are scored; folded seats keep FOLD and score -1.
            if (s.choice != Choice.CALL) continue;
            ArrayList<Integer> hand = new ArrayList<>(s.cards);
            hand.addAll(board);
            s.score = PokerHands.score(hand);
            // A dealer that does not qualify gives every caller NO_QUALIFY, whatever the scores.
            if (!qualifies) s.result = Result.NO_QUALIFY;
            else if (s.score > dealerScore) s.result = Result.WIN;
            else if (s.score < dealerScore) s.result = Result.LOSE;
            else s.result = Result.PUSH;
            // The seat that decides the round result: a winning seat beats a non-winning one, and
            // within the same win status the higher score wins. It is never null here, since this
            // code is reached only after some seat called.
            if (outcome == null || s.result.isWin() && !outcome.result.isWin()
                    || s.result.isWin() == outcome.result.isWin() && s.score > outcome.score) {
                outcome = s;
            }
        }
        Result r = outcome.result;
        // A win celebrates when antePays of the best score is at least 3 and pays otherwise; a
        // push reacts PUSH and anything else COLLECT.
        BlackjackRound.Reaction reaction = r.isWin()
                ? (PokerHands.antePays(outcome.score) >= 3 ? BlackjackRound.Reaction.CELEBRATE : BlackjackRound.Reaction.PAY)
                : r.isPush() ? BlackjackRound.Reaction.PUSH : BlackjackRound.Reaction.COLLECT;
        decide(r, reaction);
    }

    private void decide(Result r, BlackjackRound.Reaction reaction) {
        result = r;
        setPhase(Phase.RESULT);
        listener.decided(r, now);
        listener.reaction(reaction, now);
        // The result is held for BlackjackRound.resultHold(reaction) ticks, then CLEARING, then
        // DONE 18 ticks later.
        after(BlackjackRound.resultHold(reaction), () -> {
            setPhase(Phase.CLEARING);
            listener.cleared(now);
            after(18, () -> setPhase(Phase.DONE));
        });
    }
}
