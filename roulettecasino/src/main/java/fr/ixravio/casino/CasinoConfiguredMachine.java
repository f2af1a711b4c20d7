package fr.ixravio.casino;

/** Casino machine block entities with croupier settings and an identity. */
public interface CasinoConfiguredMachine {
	CroupierSettings croupierSettings();

	void croupierSettings(CroupierSettings settings);

	CasinoMachineIdentity machineIdentity();

	void machineIdentity(CasinoMachineIdentity identity);

	/**
	 * Machines without a panel player keep the EMPTY display.
	 */
	default CasinoPlayerDisplay panelPlayer() {
		return CasinoPlayerDisplay.EMPTY;
	}
}
