/*
 * Runs one blackjack round, or a punto banco round on the same board, as a state machine driven
 * only by tick(). The constructor queues timed steps in a list, and tick() advances now and runs
 * whichever steps are due. Each step may queue more with after(), so control passes from the deal
 * to the naturals check, the seat turns, the dealer's play, resolve, the announcement, clearing,
 * and finally DONE. Player input through hit, stand and doubleDown is accepted only in
 * PLAYER_TURN. Every event reaches the Listener stamped with the tick it happened on, and seats,
 * activeSeat, dealer, phase and result are shared by all the steps.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One round of blackjack: a state machine marched by explicit ticks, no dealing animation of its own. It moves
 * the cards and tells the {@link Listener} what happened and when ({@code at}), so the renderer is free to animate
 * each card as it wants.
 *
 * <p>A player may play alone or as a little group around the table. The dealer is still one person: he deals
 * everyone, stands back for the turns, then reveals and plays his hand once every seat has finished. The same
 * board can also run punto banco.
 */
public final class BlackjackRound {

    //  Counted in ticks.
    public static final int FLIGHT = 9, RELEASE = 14, FLIP = 16, OPENING = 14, PEEK = 28, LANDING = 23;
    /**
     * SHUFFLE delays the first deal when the shoe is reshuffled, CLEAR runs from the clearing
     * phase to DONE, and REACTION is the hold after a blackjack.
     */
    public static final int SHUFFLE = 36, CLEAR = 18, END_HOLD = 14, REACTION = 34;
    /**
     * The gap between the four opening deal steps: with no shuffle they fall on ticks 14, 36, 58
     * and 80.
     */
    public static final int DEAL_ACTION = 22;
    /**
     * A solo turn gets the full 600 ticks; openTurn halves this to 300 when more than one seat is
     * playing.
     */
    public static final int TURN_TIMEOUT = 600;

    /** How long the result is held in front of the player before the felt clears, by how the hand ended. */
    public static int resultHold(Reaction reaction) {
        // The switch covers every Reaction, so adding a constant without a case here fails to
        // compile.
        return switch (reaction) {
            case PAY -> 36;
            case COLLECT -> 34;
            case PUSH -> 32;
            case CELEBRATE -> REACTION;
        };
    }

    /**
     * DEALING is the starting phase, and PLAYER_DRAW lasts while a hit or double card lands. Once
     * DONE is set, tick() does nothing more.
     */
    public enum Phase { DEALING, PLAYER_TURN, PLAYER_DRAW, DEALER_TURN, RESULT, CLEARING, DONE }

    /**
     * How the hand ended — the exact outcome the croupier announces, not a bare win/loss. The payout that goes
     * with each, in halves of the bet, rides alongside.
     *
     * <p>A blackjack returns five halves of the bet; every other win returns four. Returning exactly the bet is a
     * push, which is not a loss.
     */
    public enum Result {
        /**
         * The code values are distinct so that byCode can map a stored int back to its constant;
         * halves is the amount returned, for example 4 halves is twice the bet.
         */
        NONE(0, 0),
        WIN(1, 4),
        WIN_DEALER_BUST(2, 4),
        BLACKJACK(3, 5),
        LOSE(4, 0),
        LOSE_BUST(5, 0),
        LOSE_DEALER_BLACKJACK(6, 0),
        PUSH(7, 2),
        PUSH_BLACKJACKS(8, 2),
        /** Punto banco: returns three halves of the bet. */
        BACCARAT_SIX(9, 3),
        /**
         * A tie returns 18 halves, nine times the bet, so isWin treats it as a win.
         */
        BACCARAT_TIE(10, 18);

        public final int code;
        /** The payout as half-units of the bet: a win is {@code > 2}, a push is {@code 2}, a loss is {@code 0}. */
        public final int halves;

        Result(int code, int halves) {
            this.code = code;
            this.halves = halves;
        }

        /**
         * BACCARAT_SIX, at 3 halves, also counts as a win here.
         */
        public boolean isWin() { return halves > 2; }

        public boolean isPush() { return halves == 2; }

        /** A loss is a finished hand that returned nothing (no result at all is not a loss). */
        public boolean isLoss() { return this != NONE && halves == 0; }

        /**
         * A linear scan over the constants; any code that matches none gives NONE.
         */
        public static Result byCode(int code) {
            for (Result r : values()) if (r.code == code) return r;
            return NONE;
        }
    }

    /** How the croupier reacts to a result. */
    public enum Reaction { PAY, COLLECT, PUSH, CELEBRATE }

    private final BlackjackShoe shoe;
    private final Listener listener;
    /**
     * Clamped to -100..100 in the constructor. Its sign chooses the direction of the stacking and
     * its magnitude is passed on as the stacking strength.
     */
    private final int bias;
    //  Set when this board runs punto banco instead of blackjack; the table, the dealer and the cards are shared.
    private final BaccaratRules.Bet baccaratBet;

    /**
     * Null on a blackjack board, and that null is what switches every total and draw rule to
     * blackjack.
     */
    BaccaratRules.Bet baccaratBet() { return baccaratBet; }

    //  --- What the table shows ---------------------------------------------
    private final List<Integer> dealer = new ArrayList<>();
    /** One per player; a solo game has a single seat. */
    private final List<Seat> seats = new ArrayList<>();
    /** The seat whose turn it is. */
    private int activeSeat;

    /**
     * One player's hand at the table. finished stays true once set, so advance() skips that seat.
     */
    private static final class Seat {
        private final List<Integer> cards = new ArrayList<>();
        private boolean doubled;
        /** Its turn is over — stood, busted, or already blackjack. */
        private boolean finished;
        /**
         * Stays NONE until resolve() compares this hand against the dealer.
         */
        private Result result = Result.NONE;
    }

    /**
     * Kept unsorted; tick() scans the whole list for the earliest due step.
     */
    private final List<Step> steps = new ArrayList<>();
    /**
     * Increases with every scheduled step and breaks ties between steps due on the same tick.
     */
    private int sequence;
    /**
     * Starts at 0 and is incremented at the start of each tick, before any step runs.
     */
    private int now;
    private int deadline;
    private Phase phase = Phase.DEALING;
    /**
     * For blackjack this is the result of the seat that was active when resolve ran; the other
     * seats' results are read through result(seat).
     */
    private Result result = Result.NONE;
    private boolean holeRevealed;

    /**
     * @param bias how hard the deck is stacked, clamped to -100..100: positive favours the player, negative works
     *             against him, 0 is an honest draw. See {@link BlackjackBias}.
     */
    public BlackjackRound(BlackjackShoe shoe, Listener listener) { this(shoe, listener, 0); }

    /**
     * A solo blackjack round with a stacked deck.
     */
    public BlackjackRound(BlackjackShoe shoe, Listener listener, int bias) {
        this(shoe, listener, bias, null);
    }

    /** A table of {@code players} seats; only a solo game gets {@code soloBias}. */
    static BlackjackRound group(BlackjackShoe shoe, Listener listener, int players, int soloBias) {
        // Allows one to seven seats; anything else is rejected before the shoe is touched.
        if (players < 1 || players > CardTableLobby.CAPACITY) {
            throw new IllegalArgumentException("Invalid number of blackjack players");
        }
        // A group table always draws honestly, because one bias cannot favour every seat at once.
        return new BlackjackRound(shoe, listener, players == 1 ? soloBias : 0, null, players);
    }

    /** A punto banco board on the blackjack table, played on punto. */
    static BlackjackRound sharedBaccarat(BlackjackShoe shoe, Listener listener) {
        return new BlackjackRound(shoe, listener, 0, BaccaratRules.Bet.PUNTO);
    }

    /**
     * Scores another punto banco bet against the totals already on the felt, so one dealt board
     * can settle punto, banco or tie wagers. It stays NONE until the round has settled.
     */
    Result resultForBaccarat(BaccaratRules.Bet bet) {
        return result == Result.NONE ? Result.NONE
                : BaccaratRules.result(bet, playerTotal(), dealerVisibleTotal());
    }

    BlackjackRound(BlackjackShoe shoe, Listener listener, int bias, BaccaratRules.Bet baccaratBet) {
        this(shoe, listener, bias, baccaratBet, 1);
    }

    private BlackjackRound(BlackjackShoe shoe, Listener listener, int bias, BaccaratRules.Bet baccaratBet,
                           int players) {
        this.baccaratBet = baccaratBet;
        // Punto banco never calls reveal(), so marking the hole as revealed up front keeps
        // dealerVisible from masking banker's second card.
        this.holeRevealed = baccaratBet != null; // the board shows both banker cards without a turnover
        this.shoe = shoe;
        this.listener = listener;
        // For example, a bias of 250 becomes 100 and -300 becomes -100.
        this.bias = Math.max(-100, Math.min(100, bias));
        for (int i = 0; i < players; i++) seats.add(new Seat());

        int t = 0;
        // Groups reshuffle early if the shoe holds fewer than 22 cards per hand, the dealer's
        // included. For three players that is 22 × 4 = 88 cards; && binds tighter than ||.
        if (shoe.needsShuffle() || players > 1 && shoe.remaining() < 22 * (players + 1)) {
            shoe.shuffle();
            listener.shuffled(t);
            t += SHUFFLE;
        }
        // With no shuffle the first card goes out on tick 14; after a shuffle it goes out on tick
        // 50.
        t += OPENING;
        if (baccaratBet == null) {
            at(t, this::dealPlayers);            // player's first card, every seat
            t += DEAL_ACTION;
            at(t, () -> deal(true, true));       // dealer's card, face up
            t += DEAL_ACTION;
            at(t, this::dealPlayers);            // the second
            t += DEAL_ACTION;
            at(t, () -> deal(true, false));      // the hole card, face down
        } else {
            at(t, this::dealPlayers);            // punto 1, banco 1, punto 2, banco 2 — and no hole card
            t += DEAL_ACTION;
            at(t, () -> deal(true, true));
            t += DEAL_ACTION;
            at(t, this::dealPlayers);
            t += DEAL_ACTION;
            at(t, () -> deal(true, true));
        }
        // The check waits until the last card has landed: 80 + 23 + 4 = tick 107 when there was no
        // shuffle.
        at(t + LANDING + 4, baccaratBet == null ? this::checkNaturals : this::baccaratDraw);
    }

    /** Deals one card to the dealer or to the active seat, stacked by the bias if there is one. */
    private void deal(boolean toDealer, boolean faceUp) {
        // When biased, the shoe is given the strength |bias| and a scorer for each candidate card.
        // The scorer is negated for a negative bias, so the same choice works against the player.
        int card = bias == 0 ? shoe.draw() : shoe.drawFavouring(Math.abs(bias), c -> {
            double value = baccaratBet == null
                    ? BlackjackBias.playerValue(playerCards(), dealer, toDealer, doubled(), c)
                    : BaccaratRules.favour(baccaratBet, BaccaratRules.total(playerCards()),
                    BaccaratRules.total(dealer), toDealer, c);
            return bias > 0 ? value : -value;
        });
        // Player cards always go to the active seat; during the opening deal that is seat 0.
        List<Integer> hand = toDealer ? dealer : playerCards();
        hand.add(card);
        // A face-down card is reported as HIDDEN, and index is the card's position in its own hand.
        listener.cardDealt(toDealer, hand.size() - 1, faceUp ? card : BlackjackCards.HIDDEN, faceUp, now);
    }

    private void dealPlayers() {
        deal(false, true);
        // The other seats draw straight from the shoe, with no bias and no cardDealt event; a
        // renderer reads their cards through hand(seat).
        for (int i = 1; i < seats.size(); i++) seats.get(i).cards.add(shoe.draw());
    }

    /**
     * Every at argument is the round's tick counter at the moment the event fires.
     */
    public interface Listener {
        default void shuffled(int at) {}

        void cardDealt(boolean toDealer, int index, int card, boolean faceUp, int at);

        void holeCardRevealed(int card, int at);

        default void dealerPeek(boolean blackjack, int at) {}

        /** The player may now hit, stand or double. */
        void turnOpened(int deadline, int at);

        default void turnTimedOut(int at) {}

        /** Now it is another player's turn to hit, stand or double. */
        default void seatChanged(int seat, List<Integer> cards, int at) {}

        void phaseChanged(Phase phase, int at);

        void decided(Result result, int at);

        /** How the player's hand ended; what the croupier actually does about it. */
        void reaction(Reaction reaction, int at);

        void cleared(int at);
    }

    public Phase phase() { return phase; }

    public Result result() { return result; }

    public int now() { return now; }

    /** The tick on which the current turn times out. Meaningful only in {@link Phase#PLAYER_TURN}. */
    public int deadline() { return deadline; }

    /** Whether the active seat has doubled down. */
    public boolean doubled() { return seats.get(activeSeat).doubled; }

    boolean doubled(int seat) { return seats.get(seat).doubled; }

    /** The seat whose turn it is. Always 0 for a solo game. */
    int activeSeat() { return activeSeat; }

    /**
     * A read-only view of the live list, so it shows cards added later.
     */
    List<Integer> hand(int seat) { return Collections.unmodifiableList(seats.get(seat).cards); }

    boolean finished(int seat) { return seats.get(seat).finished; }

    Result result(int seat) { return seats.get(seat).result; }

    public boolean holeRevealed() { return holeRevealed; }

    public boolean isOver() { return phase == Phase.DONE; }

    public List<Integer> player() { return hand(activeSeat); }

    private List<Integer> playerCards() { return seats.get(activeSeat).cards; }

    public List<Integer> dealer() { return Collections.unmodifiableList(dealer); }

    /** The dealer's visible cards: the hole card is hidden until it is revealed. */
    public List<Integer> dealerVisible() {
        List<Integer> out = new ArrayList<>(dealer);
        // Only the copy is masked; the dealer's real hand is unchanged.
        if (!holeRevealed && out.size() >= 2) out.set(1, BlackjackCards.HIDDEN); // hide the hole (second) card
        return out;
    }

    public int playerTotal() {
        return baccaratBet == null ? BlackjackCards.total(playerCards()) : BaccaratRules.total(playerCards());
    }

    public int dealerVisibleTotal() {
        // In blackjack the total is taken over the masked list. Punto banco counts every banker
        // card, since none is hidden.
        return baccaratBet == null ? BlackjackCards.total(dealerVisible()) : BaccaratRules.total(dealer);
    }

    public boolean canHit() { return phase == Phase.PLAYER_TURN; }

    public boolean canStand() { return phase == Phase.PLAYER_TURN; }

    public boolean canDouble() {
        //  Only on the opening two, and only once.
        return phase == Phase.PLAYER_TURN && playerCards().size() == 2 && !doubled();
    }

    /**
     * Outside PLAYER_TURN this returns false and changes nothing; the same holds for stand and
     * doubleDown.
     */
    public boolean hit() {
        if (!canHit()) return false;
        drawForPlayer();
        return true;
    }

    public boolean stand() {
        if (!canStand()) return false;
        finishTurn();
        return true;
    }

    public boolean doubleDown() {
        if (!canDouble()) return false;
        // The flag is set before the draw, so the biased scorer already sees the double and the
        // landing step ends the turn.
        seats.get(activeSeat).doubled = true;
        drawForPlayer();
        return true;
    }

    /** Ends the round without scoring it. */
    public void abort() {
        // Pending steps are dropped without any listener call, and no result is set.
        steps.clear();
        phase = Phase.DONE;
    }

    public void tick() {
        if (phase == Phase.DONE) return;
        now++;
        //  The turn timed out: stand for the player.
        if (phase == Phase.PLAYER_TURN && now >= deadline) {
            listener.turnTimedOut(now);
            // Standing here goes through finishTurn, so a timeout moves play on exactly as a stand
            // would.
            stand();
        }
        //  Run every due step, earliest first, in the order they were scheduled.
        while (true) {
            Step due = null;
            for (Step s : steps) {
                // Picks the lowest at, then the lowest order. Of two steps due on tick 58 with
                // orders 3 and 1, the one with order 1 runs first.
                if (s.at <= now && (due == null || s.at < due.at || s.at == due.at && s.order < due.order)) {
                    due = s;
                }
            }
            if (due == null) return;
            // The step is removed before it runs, and the loop rescans afterwards, so a step it
            // schedules for this tick or earlier still runs this tick.
            steps.remove(due);
            due.run.run();
            // Stops at once if a step ended the round, leaving any later steps unrun.
            if (phase == Phase.DONE) return;
        }
    }

    /**
     * time is an absolute tick, while after() counts from now.
     */
    private void at(int time, Runnable run) { steps.add(new Step(time, sequence++, run)); }

    private void after(int delay, Runnable run) { at(now + delay, run); }

    private void setPhase(Phase next) {
        phase = next;
        listener.phaseChanged(next, now);
    }

    //  --- Turns ------------------------------------------------------------

    /** A seat gets {@link #TURN_TIMEOUT} ticks to play alone, half that once there is more than one hand. */
    private void openTurn() {
        setPhase(Phase.PLAYER_TURN);
        // Set relative to the tick on which the turn opens, so every new turn restarts the clock.
        deadline = now + (seats.size() == 1 ? TURN_TIMEOUT : TURN_TIMEOUT / 2);
        listener.turnOpened(deadline, now);
    }

    /** The blackjack rule: a natural with no dealer blackjack wins at once. */
    private void checkNaturals() {
        // Group tables have their own path, which can skip seats that already finished.
        if (seats.size() > 1) {
            checkGroupNaturals();
            return;
        }
        boolean playerNatural = BlackjackCards.isBlackjack(playerCards());
        boolean dealerNatural = BlackjackCards.isBlackjack(dealer);
        int up = dealer.get(0);

        // The dealer peeks only when his up card is an ace or a ten-value card; otherwise his
        // natural shows only at the reveal.
        if (BlackjackCards.isAce(up) || BlackjackCards.isTenValue(up)) {
            //  He peeks at his hole card before anyone plays.
            listener.dealerPeek(dealerNatural, now);
            // Both naturals are captured before the peek, so the delayed step decides on the cards
            // as they were dealt.
            after(PEEK, () -> {
                if (dealerNatural || playerNatural) revealThenResolve();
                else openTurn();
            });
        } else if (playerNatural) {
            //  No peek was possible, so reveal and settle together.
            revealThenResolve();
        } else {
            openTurn();
        }
    }

    private void checkGroupNaturals() {
        // A seat dealt a blackjack is finished straight away and is never offered a turn.
        for (Seat seat : seats) seat.finished = BlackjackCards.isBlackjack(seat.cards);
        if (BlackjackCards.isAce(dealer.get(0)) || BlackjackCards.isTenValue(dealer.get(0))) {
            boolean natural = BlackjackCards.isBlackjack(dealer);
            listener.dealerPeek(natural, now);
            after(PEEK, () -> {
                // A dealer natural settles every seat at once, with no turns played.
                if (natural) revealThenResolve();
                else advance(0);
            });
        } else {
            advance(0);
        }
    }

    /**
     * Finds the first unfinished seat at or after from; seatChanged fires only when the active
     * seat actually changes.
     */
    private void advance(int from) {
        for (int i = from; i < seats.size(); i++) {
            if (seats.get(i).finished) continue;
            if (activeSeat != i) {
                activeSeat = i;
                listener.seatChanged(i, hand(i), now);
            }
            openTurn();
            return;
        }
        // If every hand is a blackjack or a bust, the dealer reveals his card without drawing,
        // because no hand could change.
        if (seats.stream().allMatch(seat -> BlackjackCards.isBlackjack(seat.cards)
                || BlackjackCards.total(seat.cards) > 21)) {
            revealThenResolve();
        } else {
            dealerTurn();
        }
    }

    /** The turn ends, by choice or by timeout. */
    private void finishTurn() {
        seats.get(activeSeat).finished = true;
        // Solo play goes straight to the dealer; a group moves on to the next seat in order.
        if (seats.size() == 1) dealerTurn();
        else advance(activeSeat + 1);
    }

    //  --- Dealing cards ----------------------------------------------------

    private void drawForPlayer() {
        setPhase(Phase.PLAYER_DRAW);
        deal(false, true);
        //  Busting, 21 or a double ends the turn by itself; otherwise the player is asked again.
        after(LANDING + 4, () -> {
            int total = playerTotal();
            // A solo bust settles without the dealer drawing. A group bust only ends that seat's
            // turn, so the next seat still plays.
            if (total > 21 && seats.size() == 1) revealThenResolve();
            else if (total >= 21 || doubled()) finishTurn();
            else openTurn();
        });
    }

    private void dealerTurn() {
        setPhase(Phase.DEALER_TURN);
        reveal();
        // The dealer starts drawing 24 ticks after the hole card is revealed.
        after(24, this::dealerPlay);
    }

    /** Punto banco drawing: a natural settles at once, otherwise punto and then banco may take a third card. */
    private void baccaratDraw() {
        int punto = BaccaratRules.total(playerCards());
        int banco = BaccaratRules.total(dealer);
        // A natural 8 or 9 on either side settles the hand at once, with no third card.
        if (punto >= 8 || banco >= 8) { settleBaccarat(); return; }
        if (punto <= 5) {
            deal(false, true);                              // punto draws, banco plays on its third card
            // Banker's rule is given the value of punto's third card, at index 2 of the hand.
            after(LANDING + 4, () -> baccaratBanker(BaccaratRules.value(playerCards().get(2))));
        } else {
            // -1 tells the banker rule that punto took no third card.
            baccaratBanker(-1);                             // punto stands on 6 or 7
        }
    }

    private void baccaratBanker(int third) {
        if (BaccaratRules.bankerDraws(BaccaratRules.total(dealer), third)) {
            deal(true, true);
            after(LANDING + 4, this::settleBaccarat);
        } else {
            settleBaccarat();
        }
    }

    private void settleBaccarat() {
        result = BaccaratRules.result(baccaratBet, BaccaratRules.total(playerCards()),
                BaccaratRules.total(dealer));
        announceResult();
    }

    /** Reveals the dealer's hole card, once. No card is dealt here. */
    private void reveal() {
        // Safe to call twice. On a punto banco board it never fires, because holeRevealed starts
        // out true.
        if (holeRevealed) return;
        holeRevealed = true;
        listener.holeCardRevealed(dealer.get(1), now);
    }

    private void revealThenResolve() {
        setPhase(Phase.DEALER_TURN);
        reveal();
        after(24, this::resolve);
    }

    /** The dealer draws below 17, then stands. */
    private void dealerPlay() {
        // The dealer hits on 16 or less and stands on any total of 17 or more. Each hit waits 29
        // ticks so the card can land before he decides again.
        if (BlackjackCards.total(dealer) < 17) {
            deal(true, true);
            after(29, this::dealerPlay);
        } else {
            resolve();
        }
    }

    //  --- Results ----------------------------------------------------------

    private void resolve() {
        // Every seat is compared, including busted ones, which comes out as LOSE_BUST.
        for (Seat seat : seats) {
            seat.finished = true;
            seat.result = compare(seat.cards, dealer);
        }
        // The round-level result mirrors the seat that was active last.
        result = result(activeSeat);
        announceResult();
    }

    private static Result compare(List<Integer> player, List<Integer> dealer) {
        boolean playerNatural = BlackjackCards.isBlackjack(player);
        boolean dealerNatural = BlackjackCards.isBlackjack(dealer);
        int p = BlackjackCards.total(player);
        int d = BlackjackCards.total(dealer);

        // The order of checks matters: a player with 22 loses even when the dealer also has 22,
        // and a natural is checked before any bust by the dealer.
        if (p > 21) return Result.LOSE_BUST; // busting loses even against a busted dealer
        if (playerNatural && dealerNatural) return Result.PUSH_BLACKJACKS;
        if (dealerNatural) return Result.LOSE_DEALER_BLACKJACK;
        if (playerNatural) return Result.BLACKJACK;
        // For example, player 19 against dealer 23 gives WIN_DEALER_BUST.
        if (d > 21) return Result.WIN_DEALER_BUST;
        if (p > d) return Result.WIN; // a drawn 21 against the dealer's 21 is a push
        if (p < d) return Result.LOSE;
        return Result.PUSH;
    }

    /** Announces the result and the croupier's reaction, holds it, then clears the felt. */
    private void announceResult() {
        // BLACKJACK alone is celebrated, and any other result is mapped by its payout. A baccarat
        // tie counts as a win and is paid.
        Reaction reaction = result == Result.BLACKJACK ? Reaction.CELEBRATE
                : result.isWin() ? Reaction.PAY
                : result.isPush() ? Reaction.PUSH
                : Reaction.COLLECT;
        setPhase(Phase.RESULT);
        listener.decided(result, now);
        listener.reaction(reaction, now);
        // For example, after a PAY the felt clears 36 ticks later, and DONE follows 18 ticks after
        // that.
        after(resultHold(reaction), () -> {
            setPhase(Phase.CLEARING);
            listener.cleared(now);
            after(CLEAR, () -> setPhase(Phase.DONE));
        });
    }

    /**
     * The delay on its own: at is the absolute tick and order is the scheduling tiebreak.
     */
    private record Step(int at, int order, Runnable run) {}
}
