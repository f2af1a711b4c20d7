package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.List;

/** Local state of a poker table, rebuilt from the round's facts. */
public final class PokerTableState implements PokerRound.Listener {
	/**
	 * decode rejects any list whose first value differs, so bump this whenever the layout changes.
	 */
	private static final int FORMAT = 1;
	/**
	 * Number of header longs encode writes before the cards: FORMAT through the reserved slot,
	 * with the card count at index 16.
	 */
	private static final int HEADER = 18;
	/** toDealer, index, value, faceUp, dealtAt, flipAt, clearAt. */
	private static final int PER_CARD = 7;

	/** Client tick the round started (absolute = start + offset). */
	public long start;
	/** The player's seat. */
	public int seat = 1;
	/** Every card dealt so far. */
	public final List<BlackjackCardMotion.Card> cards = new ArrayList<>();
	/**
	 * Starts as DONE so a fresh state reports inactive until a phase fact arrives.
	 */
	public PokerRound.Phase phase = PokerRound.Phase.DONE;
	/** Client tick the phase last changed. */
	public long phaseAt;
	/** The settled outcome (only meaningful once resolved). */
	public PokerRound.Result result = PokerRound.Result.NONE;
	/** Client tick the result fact applied, -1 until resolved. */
	public long resultAt = -1;
	/** Client tick the decision fuse runs out, -1 once acted or idle. */
	public long deadline = -1;
	/** Client tick the table clears after settling, -1 while live. */
	public long clearAt = -1;
	/** Last dealer gesture and the tick it started. */
	public DealerPlayAnimation.Kind gesture = DealerPlayAnimation.Kind.NONE;
	public long gestureAt;
	public boolean gestureToDealer;
	public int gestureIndex;
	/** The ticks the dealer starts and stops watching the player's seat. */
	public long watchFrom = -1;
	public long watchTo = -1;
	/** Set once the round reaches the board phase. */
	public boolean called;

	public PokerTableState() {
	}

	public PokerTableState(final long start, final int seat) {
		this.start = start;
		this.seat = seat;
	}

	public boolean isActive() {
		return this.phase != PokerRound.Phase.DONE;
	}

	/** The seat slot a card occupies, in the player's seat frame. */
	public BlackjackLayout.Slot slot(final BlackjackCardMotion.Card card) {
		return PokerLayout.slot(card.toDealer, this.seat, card.index);
	}

	// --- Listener: apply server facts in order ------------------------------

	@Override
	public void shuffled(final int at) {
		this.gesture = DealerPlayAnimation.Kind.SHUFFLE;
		this.gestureAt = this.start + at;
	}

	@Override
	public void cardDealt(final boolean toDealer, final int index,
			final int card, final boolean faceUp, final int at) {
		final BlackjackCardMotion.Card c = new BlackjackCardMotion.Card();
		c.toDealer = toDealer;
		c.index = index;
		c.value = card;
		c.faceUp = faceUp;
		c.dealtAt = this.start + at;
		c.spot = this.seat;
		this.cards.add(c);
		this.gesture = DealerPlayAnimation.Kind.DEAL;
		this.gestureAt = this.start + at;
		this.gestureToDealer = toDealer;
		this.gestureIndex = index;
	}

	@Override
	public void holeCardRevealed(final int index, final int card, final int at) {
		// A reveal for an unknown card still plays the flip gesture.
		final BlackjackCardMotion.Card hole = this.dealerCard(index);
		if (hole != null) {
			hole.value = card; // dealt face down; the flip shows the truth
			hole.flipAt = this.start + at;
		}
		this.gesture = DealerPlayAnimation.Kind.FLIP;
		this.gestureAt = this.start + at;
		this.gestureToDealer = true;
		this.gestureIndex = index;
	}

	@Override
	public void turnOpened(final int deadline, final int at) {
		this.deadline = this.start + deadline;
		// Only the first turn sets the gaze start; later turns keep it, and clearing watchTo
		// restarts the gaze if it had ended.
		if (this.watchFrom < 0) {
			this.watchFrom = this.start + at; // gaze only for the player's own turn
		}
		this.watchTo = -1;
	}

	@Override
	public void phaseChanged(final PokerRound.Phase next, final int at) {
		this.phase = next;
		this.phaseAt = this.start + at;
		if (next != PokerRound.Phase.DECISION) {
			this.deadline = -1; // acted or timed out already
		}
		if (next == PokerRound.Phase.BOARD) {
			this.called = true;
		}

		// Gaze ends once, on the first phase past dealing and decision, and only if it had
		// started.
		if (next != PokerRound.Phase.DEALING && next != PokerRound.Phase.DECISION
				&& this.watchFrom >= 0 && this.watchTo < 0) {
			this.watchTo = this.start + at;
		}
	}

	@Override
	public void decided(final PokerRound.Result result, final int at) {
		this.result = result;
		this.resultAt = this.start + at;
	}

	@Override
	public void reaction(final BlackjackRound.Reaction reaction, final int at) {
		// Exhaustive switch expression, so a new Reaction constant will not compile until it is
		// mapped here.
		this.gesture = switch (reaction) {
			case PAY -> DealerPlayAnimation.Kind.PAY;
			case COLLECT -> DealerPlayAnimation.Kind.COLLECT;
			case PUSH -> DealerPlayAnimation.Kind.PUSH;
			case CELEBRATE -> DealerPlayAnimation.Kind.CELEBRATE;
		};
		this.gestureAt = this.start + at;
	}

	@Override
	public void cleared(final int at) {
		this.clearAt = this.start + at;
		// Every card gets the same clear tick as the table.
		for (final BlackjackCardMotion.Card c : this.cards) {
			c.clearAt = this.clearAt;
		}
		this.gesture = DealerPlayAnimation.Kind.CLEAR;
		this.gestureAt = this.clearAt;
	}

	// --- Presentation inputs --------------------------------------------------

	public BlackjackCardMotion.Card dealerCard(final int index) {
		for (final BlackjackCardMotion.Card c : this.cards) {
			if (c.toDealer && c.index == index) {
				return c;
			}
		}
		return null;
	}

	/** Fill the dealer-body input for one frame (presentation only). */
	public void dealerInput(final double now,
			final DealerPlayAnimation.Input in) {
		// Reset first so fields from an earlier gesture or gaze never carry into this frame.
		in.clear();
		final double t = now - this.gestureAt;
		// The gesture shows only from its start until its duration ends; before or after, the body
		// gets no gesture.
		if (this.gesture != DealerPlayAnimation.Kind.NONE && t >= 0
				&& t < DealerPlayAnimation.duration(this.gesture)) {
			in.kind = this.gesture;
			in.time = (float) t;
			if (this.gesture == DealerPlayAnimation.Kind.DEAL) {
				final BlackjackLayout.Slot slot = PokerLayout.slot(
						this.gestureToDealer, this.seat, this.gestureIndex);
				in.bearing = (float) BlackjackLayout.bearing(slot.x(),
						slot.z());
			} else if (this.gesture == DealerPlayAnimation.Kind.FLIP) {
				// The flip is mirrored only for dealer card 0.
				in.mirror = this.gestureIndex == 0;
			} else if (this.gesture == DealerPlayAnimation.Kind.PAY
					|| this.gesture == DealerPlayAnimation.Kind.COLLECT
					|| this.gesture == DealerPlayAnimation.Kind.PUSH) {
				final double[] c = PokerLayout.seatCenter(this.seat);
				in.bearing = (float) BlackjackLayout.bearing(c[0], c[1]);
			}
		}
		if (this.watchFrom >= 0) {
			// Gaze fades in over 10 ticks and out over 10 after watchTo; 5 ticks in, smooth(0.5)
			// gives 0.5.
			double w = smooth((now - this.watchFrom) / 10.0);
			if (this.watchTo >= 0) {
				w *= 1.0 - smooth((now - this.watchTo) / 10.0);
			}
			in.watch = (float) w;
			final double[] c = PokerLayout.seatCenter(this.seat);
			in.watchBearing = (float) BlackjackLayout.bearing(c[0], c[1]);
			in.watchTime = (float) (now - this.watchFrom);
		}
	}

	/**
	 * Clamps v to 0..1, then smoothstep 3v² - 2v³; smooth(0.25) = 0.15625.
	 */
	private static double smooth(double v) {
		v = v < 0 ? 0 : Math.min(v, 1.0);
		return v * v * (3.0 - 2.0 * v);
	}

	// --- Persistence (block entity) -------------------------------------------

	public List<Long> encode() {
		// Order must match the indices decode reads.
		final List<Long> out = new ArrayList<>();
		out.add((long) FORMAT);
		out.add(this.start);
		out.add((long) this.seat);
		out.add((long) this.phase.ordinal());
		out.add(this.phaseAt);
		out.add((long) this.result.code);
		out.add(this.resultAt);
		out.add(this.deadline);
		out.add(this.clearAt);
		out.add((long) this.gesture.ordinal());
		out.add(this.gestureAt);
		out.add(this.gestureToDealer ? 1L : 0L);
		out.add((long) this.gestureIndex);
		out.add(this.watchFrom);
		out.add(this.watchTo);
		out.add(this.called ? 1L : 0L);
		out.add((long) this.cards.size());
		// Written as 0; decode never reads index 17.
		out.add(0L); // reserved
		for (final BlackjackCardMotion.Card c : this.cards) {
			out.add(c.toDealer ? 1L : 0L);
			out.add((long) c.index);
			out.add((long) c.value);
			out.add(c.faceUp ? 1L : 0L);
			out.add(c.dealtAt);
			out.add(c.flipAt);
			out.add(c.clearAt);
		}
		return out;
	}

	/** Null on anything malformed: version, seat and card ranges are all
	 * re-checked here. */
	public static PokerTableState decode(final List<Long> data) {
		if (data == null || data.size() < HEADER
				|| data.get(0) != FORMAT) {
			return null;
		}
		// At most 16 cards, and the list must hold all their values.
		final int cardCount = (int) data.get(16).longValue();
		if (cardCount < 0 || cardCount > 16
				|| data.size() < HEADER + cardCount * PER_CARD) {
			return null;
		}
		final PokerTableState s = new PokerTableState();
		s.start = data.get(1);
		// Seat, phase and gesture are bounded here; card index is clamped to 0..6 and value to
		// -1..51.
		s.seat = PokerLayout.clampSeat((int) data.get(2).longValue());
		final PokerRound.Phase[] phases = PokerRound.Phase.values();
		s.phase = phases[(int) Math.max(0,
				Math.min(phases.length - 1, data.get(3)))];
		s.phaseAt = data.get(4);
		s.result = PokerRound.Result.byCode((int) data.get(5).longValue());
		s.resultAt = data.get(6);
		s.deadline = data.get(7);
		s.clearAt = data.get(8);
		s.gesture = DealerPlayAnimation.Kind.byOrdinal(
				(int) data.get(9).longValue());
		s.gestureAt = data.get(10);
		s.gestureToDealer = data.get(11) != 0;
		s.gestureIndex = (int) data.get(12).longValue();
		s.watchFrom = data.get(13);
		s.watchTo = data.get(14);
		s.called = data.get(15) != 0;
		for (int i = 0; i < cardCount; i++) {
			final int o = HEADER + i * PER_CARD;
			final BlackjackCardMotion.Card c =
					new BlackjackCardMotion.Card();
			c.toDealer = data.get(o) != 0;
			c.index = (int) Math.max(0,
					Math.min(6, data.get(o + 1)));
			c.value = (int) Math.max(-1, Math.min(51, data.get(o + 2)));
			c.faceUp = data.get(o + 3) != 0;
			c.dealtAt = data.get(o + 4);
			c.flipAt = data.get(o + 5);
			c.clearAt = data.get(o + 6);
			// Spot is not stored; every card takes the decoded seat.
			c.spot = s.seat;
			s.cards.add(c);
		}
		return s;
	}
}
