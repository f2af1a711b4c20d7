package fr.ixravio.casino;

/** A table with a configurable dealer appearance. */
public interface CasinoDealerTable {
	/**
	 * Accessor and mutator pair for the table's dealer appearance.
	 */
	DealerAppearance dealerAppearance();

	void dealerAppearance(DealerAppearance dealer);
}
