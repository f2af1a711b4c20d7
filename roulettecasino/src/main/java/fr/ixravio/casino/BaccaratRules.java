package fr.ixravio.casino;

import java.util.List;

/**
 * The baccarat rules as far as the table needs them: a total counts its units digit, cards are
 * worth their pips modulo ten, and the banker draws according to a tableau that depends on the
 * player's third card (Punto Banco rules).
 */
final class BaccaratRules {
    enum Bet { PUNTO, BANCO, TIE }

    private BaccaratRules() {}

    static int value(int card) {
        // A card of ten pips counts zero.
        return BlackjackCards.pips(card) % 10;
    }

    static int total(List<Integer> hand) {
        int total = 0;
        // HIDDEN entries are skipped. Only the units digit is kept, so a 7 and an 8 give 5.
        for (int card : hand) if (card != BlackjackCards.HIDDEN) total += value(card);
        return total % 10;
    }

    /**
     * whether the banker draws a third card, given their own total and the player's third card
     * ({@code -1} when the player stood). When the player stands the banker draws only on 0–5;
     * otherwise it follows the usual table, which turns on the card the player received.
     */
    static boolean bankerDraws(int banker, int playerThird) {
        // A negative third card means the player stood.
        if (playerThird < 0) return banker <= 5;
        return switch (banker) {
            case 0, 1, 2 -> true;
            case 3 -> playerThird != 8;
            case 4 -> playerThird >= 2 && playerThird <= 7;
            case 5 -> playerThird >= 4 && playerThird <= 7;
            case 6 -> playerThird == 6 || playerThird == 7;
            default -> false; // a 7 or more stands
        };
    }

    /** the outcome of the round, as the same codes the blackjack cabinet reads */
    static BlackjackRound.Result result(Bet bet, int player, int banker) {
        // On equal totals, PUNTO and BANCO bets are returned as a push.
        if (player == banker) return bet == Bet.TIE ? BlackjackRound.Result.BACCARAT_TIE : BlackjackRound.Result.PUSH;
        if (player > banker) return bet == Bet.PUNTO ? BlackjackRound.Result.WIN : BlackjackRound.Result.LOSE;
        // A banker win on six reports BACCARAT_SIX instead of WIN.
        return bet == Bet.BANCO
            ? (banker == 6 ? BlackjackRound.Result.BACCARAT_SIX : BlackjackRound.Result.WIN)
            : BlackjackRound.Result.LOSE;
    }

    /**
     * How much a card matters, for the odds board: positive when the bet is ahead once the card
     * is added to the given side.
     */
    static double favour(Bet bet, int player, int banker, boolean toBanker, int card) {
        int p = player;
        int b = banker;
        // Only the receiving side changes, modulo ten: player 7 plus a 5 gives 2. PUNTO and BANCO
        // return -9..9, and TIE returns -9..0.
        if (toBanker) b = (b + value(card)) % 10;
        else p = (p + value(card)) % 10;
        return switch (bet) {
            case PUNTO -> p - b;
            case BANCO -> b - p;
            case TIE -> -Math.abs(p - b); // best when the totals are equal
        };
    }
}
