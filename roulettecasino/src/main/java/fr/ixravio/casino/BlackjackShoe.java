package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntToDoubleFunction;

/**
 * Six-deck shoe, reshuffled once fewer than 60 cards remain. Deterministic
 * given the random source.
 */
public final class BlackjackShoe {
    public static final int DECKS = 6;
    public static final int RESHUFFLE_BELOW = 60;

    private final Random random;
    private final int decks;
    private final List<Integer> cards = new ArrayList<>();
    private final List<Integer> rigged = new ArrayList<>();

    public BlackjackShoe(Random random) { this(random, DECKS); }

    public BlackjackShoe(Random random, int decks) {
        this.random = random;
        // The shoe always holds at least one deck.
        this.decks = Math.max(1, decks);
        shuffle();
    }

    /** A shoe whose first draws are the given cards, in order. */
    public static BlackjackShoe rigged(Random random, int... first) {
        return riggedDecks(random, DECKS, first);
    }

    public static BlackjackShoe riggedDecks(Random random, int decks, int... first) {
        BlackjackShoe shoe = new BlackjackShoe(random, decks);
        for (int card : first) shoe.rigged.add(card);
        return shoe;
    }

    public void shuffle() {
        cards.clear();
        for (int deck = 0; deck < decks; deck++) {
            // Each deck holds cards 0..51. Six decks give 312 cards, with each value appearing six
            // times.
            for (int i = 0; i < BlackjackCards.DECK; i++) cards.add(i);
        }
        // This is a Fisher-Yates pass, so every order is equally likely given the random source.
        for (int i = cards.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = cards.get(i);
            cards.set(i, cards.get(j));
            cards.set(j, swap);
        }
    }

    /**
     * The round checks this before its deal. draw reshuffles only when the shoe is empty, so a
     * hand in progress keeps its shoe.
     */
    public boolean needsShuffle() { return cards.size() < RESHUFFLE_BELOW; }

    /** Cards left in the shoe. */
    public int remaining() { return cards.size(); }

    public int draw() {
        // Rigged cards come first and are never taken from the shuffled cards.
        if (!rigged.isEmpty()) return rigged.removeFirst();
        if (cards.isEmpty()) shuffle();
        // The top of the shoe is the end of the list.
        return cards.removeLast();
    }

    /** With a {@code percent} chance, takes the second card instead of the top
     *  one when {@code score} rates it higher. */
    public int drawFavouring(int percent, IntToDoubleFunction score) {
        // The chance is nextInt(100) < percent, so 100 always tries and 0 never does. Pending
        // rigged cards, or fewer than two cards left, skip the bias.
        if (!rigged.isEmpty() || cards.size() < 2 || random.nextInt(100) >= percent) return draw();
        int top = cards.get(cards.size() - 1), second = cards.get(cards.size() - 2);
        // A tie keeps the top card.
        if (score.applyAsDouble(second) <= score.applyAsDouble(top)) return draw();
        cards.remove(cards.size() - 2);
        return second;
    }
}
