/*
 * Lets a machine hold and replace where its payouts go.
 */
package fr.ixravio.casino;

public interface CasinoPayoutMachine {
    CasinoPayoutTarget payoutTarget();
    void payoutTarget(CasinoPayoutTarget target);
}
