/*
 * Serialises a lobby's blackjack round into JSON on the server and rebuilds it on the client as an
 * immutable View, cached under the menu id. json writes the lobby object with a nested "blackjack"
 * object. receive reads exactly that shape back and stores it. view returns the cached entry, or
 * EMPTY when none exists, and forget and clear drop entries when menus close.
 */
package fr.ixravio.casino;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Blackjack part of a table lobby: serialised on the server, cached per menu id on the client.
 */
final class BlackjackLobby {
    record Hand(List<Integer> cards, boolean finished) {}

    record View(DerbyLobby.View lobby, boolean running, int seat, List<Hand> hands) {
        static final View EMPTY = new View(DerbyLobby.View.EMPTY, false, -1, List.of());

        /**
         * Returns null for the no-seat value -1 and for any seat that is past the member list, so
         * callers must handle the absence.
         */
        DerbyLobby.Member activeMember() {
            return seat >= 0 && seat < lobby.members().size() ? lobby.members().get(seat) : null;
        }
    }

    /**
     * Insertion-ordered, so the first key is always the oldest id that was added. Putting an id
     * that already exists replaces its view but does not move it to the end.
     */
    private static final Map<Integer, View> CLIENT = new LinkedHashMap<>();

    private BlackjackLobby() {}

    static String json(DerbyLobby.View lobby, BlackjackRound round, boolean sharedHands) {
        var data = DerbyLobby.jsonObject(lobby, false);
        var game = new JsonObject();
        game.addProperty("running", round != null);
        // Seat is -1 and the hands array stays empty whenever there is no round or hands are
        // shared. Otherwise there is one hand per lobby member, in member order.
        game.addProperty("seat", round == null || sharedHands ? -1 : round.activeSeat());
        var hands = new JsonArray();
        if (round != null && !sharedHands) {
            for (int i = 0; i < lobby.members().size(); i++) {
                var hand = new JsonObject();
                var cards = new JsonArray();
                for (int card : round.hand(i)) cards.add(card);
                hand.add("cards", cards);
                hand.addProperty("finished", round.finished(i));
                hands.add(hand);
            }
        }
        game.add("hands", hands);
        data.add("blackjack", game);
        return data.toString();
    }

    static void receive(int id, DerbyLobby.View lobby, JsonObject game) {
        var hands = new ArrayList<Hand>();
        for (JsonElement element : game.getAsJsonArray("hands")) {
            var hand = element.getAsJsonObject();
            var cards = new ArrayList<Integer>();
            for (var card : hand.getAsJsonArray("cards")) cards.add(card.getAsInt());
            hands.add(new Hand(List.copyOf(cards), hand.get("finished").getAsBoolean()));
        }
        // A missing "hands", "running" or "seat" field makes this throw before anything is cached.
        CLIENT.put(id, new View(lobby, game.get("running").getAsBoolean(), game.get("seat").getAsInt(), List.copyOf(hands)));
        // Keep only the most recent views
        while (CLIENT.size() > 16) CLIENT.remove(CLIENT.keySet().iterator().next());
    }

    static View view(int id) { return CLIENT.getOrDefault(id, View.EMPTY); }
    static void forget(int id) { CLIENT.remove(id); }
    static void clear() { CLIENT.clear(); }
}
