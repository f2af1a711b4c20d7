package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Random;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The card rules the tables rest on: hand values, the dealer's play, punto banco drawing, the payouts. */
class BlackjackRulesTest {
    // Cards are 0..51, rank = card % 13 (0 ace, 9..12 ten-valued).
    static final int ACE = 0, TWO = 1, THREE = 2, FIVE = 4, SIX = 5, SEVEN = 6, EIGHT = 7, NINE = 8, TEN = 9, KING = 12;

    /** Plays a solo round on a rigged shoe; the player stands at once or, with hits, hits that often first. */
    static BlackjackRound play(BaccaratRules.Bet bet, int hits, int... cards) {
        BlackjackRound round = new BlackjackRound(BlackjackShoe.rigged(new Random(1), cards), new BlackjackTableState(), 0, bet);
        for (int i = 0; i < 2000 && !round.isOver(); i++) {
            round.tick();
            if (round.canHit()) { if (hits-- > 0) round.hit(); else round.stand(); }
        }
        assertTrue(round.isOver());
        return round;
    }

    @Test
    void handValues() {
        assertEquals(21, BlackjackCards.total(List.of(ACE, KING)));
        assertTrue(BlackjackCards.isBlackjack(List.of(ACE, KING)));
        assertFalse(BlackjackCards.isBlackjack(List.of(SEVEN, SEVEN, SEVEN)));
        assertEquals(21, BlackjackCards.total(List.of(ACE, ACE, NINE)), "one ace counts eleven");
        assertEquals(16, BlackjackCards.total(List.of(ACE, KING, FIVE)), "an ace drops to one past 21");
        assertTrue(BlackjackCards.isSoft(List.of(ACE, SIX)));
        assertEquals(10, BlackjackCards.total(List.of(TEN, BlackjackCards.HIDDEN)), "the hole card is not counted");
        assertFalse(BlackjackCards.isBlackjack(List.of(ACE, BlackjackCards.HIDDEN)));
    }

    @Test
    void dealerDrawsToSeventeenAndStandsOnSoftSeventeen() {
        // Player 18; dealer 5 + 6 draws a 5 (16) and a ten: bust.
        BlackjackRound bust = play(null, 0, TEN, FIVE, EIGHT, SIX, FIVE, TEN);
        assertEquals(List.of(FIVE, SIX, FIVE, TEN), bust.dealer());
        assertEquals(BlackjackRound.Result.WIN_DEALER_BUST, bust.result());
        // Player 17; dealer ace + 6 is a soft 17 and stands: a push.
        BlackjackRound soft = play(null, 0, TEN, ACE, SEVEN, SIX);
        assertEquals(2, soft.dealer().size());
        assertEquals(BlackjackRound.Result.PUSH, soft.result());
    }

    @Test
    void naturalsAndBusts() {
        assertEquals(BlackjackRound.Result.LOSE_DEALER_BLACKJACK, play(null, 0, TEN, ACE, TEN, KING).result());
        assertEquals(BlackjackRound.Result.BLACKJACK, play(null, 0, ACE, NINE, KING, SEVEN).result());
        assertEquals(BlackjackRound.Result.PUSH_BLACKJACKS, play(null, 0, ACE, TEN, KING, ACE).result());
        // Player 15 draws a six and the dealer's 16 draws a five: a drawn 21 against a drawn 21 is a push.
        assertEquals(BlackjackRound.Result.PUSH, play(null, 1, TEN, TEN, FIVE, SIX, SIX, FIVE).result());
        // The player busts with a third card; the dealer (16) draws nothing.
        BlackjackRound busted = play(null, 1, TEN, TEN, SIX, SIX, TEN, TEN);
        assertEquals(BlackjackRound.Result.LOSE_BUST, busted.result());
        assertEquals(2, busted.dealer().size());
    }

    @Test
    void puntoBancoDrawing() {
        // Banker on 3 draws unless punto's third card is an 8; on 6 only against a 6 or 7; 7 stands.
        assertTrue(BaccaratRules.bankerDraws(3, 7));
        assertFalse(BaccaratRules.bankerDraws(3, 8));
        assertTrue(BaccaratRules.bankerDraws(6, 6));
        assertFalse(BaccaratRules.bankerDraws(6, 5));
        assertTrue(BaccaratRules.bankerDraws(5, -1), "punto stood: banker draws on 0 to 5");
        assertFalse(BaccaratRules.bankerDraws(6, -1));
        assertEquals(3, BaccaratRules.total(List.of(SEVEN, SIX)), "only the units count");
        // A natural 9 for punto ends the coup with two cards each.
        BlackjackRound natural = play(BaccaratRules.Bet.PUNTO, 0, FIVE, TWO, THREE, TWO);
        assertEquals(List.of(FIVE, THREE), natural.player());
        assertEquals(2, natural.dealer().size());
        assertEquals(BlackjackRound.Result.WIN, natural.result());
        assertEquals(BlackjackRound.Result.LOSE, natural.resultForBaccarat(BaccaratRules.Bet.BANCO));
        assertEquals(BlackjackRound.Result.BACCARAT_TIE, BaccaratRules.result(BaccaratRules.Bet.TIE, 4, 4));
        assertEquals(BlackjackRound.Result.PUSH, BaccaratRules.result(BaccaratRules.Bet.BANCO, 4, 4));
    }

    @Test
    void payoutsInHalvesOfTheStake() {
        ItemStack stake = new ItemStack(Items.EMERALD).copyWithCount(4);
        assertEquals(8, paid(stake, BlackjackRound.Result.WIN), "win 2x");
        assertEquals(4, paid(stake, BlackjackRound.Result.PUSH), "push: the stake back");
        assertEquals(0, paid(stake, BlackjackRound.Result.LOSE_BUST));
    }

    static int paid(ItemStack stake, BlackjackRound.Result result) {
        return CasinoExchange.payout(stake, result.halves, 2, 0, null, result.isPush()).stream().mapToInt(ItemStack::getCount).sum();
    }
}
