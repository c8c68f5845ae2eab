/*
 * Checks a two-currency payment from sender to target without changing anything. It returns the
 * first rule that fails, in a fixed order: amounts, stored balances, expected sender balances,
 * sender funds, then target overflow.
 */
package net.alrinix.crcore.currency;

final class WalletPaymentChecks {
    private WalletPaymentChecks() {
    }

    enum Validation {
        VALID,
        INVALID_AMOUNT,
        INVALID_BALANCE,
        BALANCE_CHANGED,
        INSUFFICIENT_FUNDS,
        TARGET_OVERFLOW
    }

    static Validation validate(
            long senderRealms,
            long senderCorrupted,
            long targetRealms,
            long targetCorrupted,
            long realmsAmount,
            long corruptedAmount,
            Long expectedSenderRealms,
            Long expectedSenderCorrupted
    ) {
        // Rejects the case where both amounts are zero; a single zero amount is allowed.
        if (realmsAmount < 0L || corruptedAmount < 0L || (realmsAmount == 0L && corruptedAmount == 0L)) {
            return Validation.INVALID_AMOUNT;
        }
        if (senderRealms < 0L || senderCorrupted < 0L || targetRealms < 0L || targetCorrupted < 0L) {
            return Validation.INVALID_BALANCE;
        }
        // A null expectation skips that comparison. Otherwise the sender's current balance must
        // equal it exactly.
        if ((expectedSenderRealms != null && senderRealms != expectedSenderRealms)
                || (expectedSenderCorrupted != null && senderCorrupted != expectedSenderCorrupted)) {
            return Validation.BALANCE_CHANGED;
        }
        if (senderRealms < realmsAmount || senderCorrupted < corruptedAmount) {
            return Validation.INSUFFICIENT_FUNDS;
        }
        if (wouldOverflow(targetRealms, realmsAmount) || wouldOverflow(targetCorrupted, corruptedAmount)) {
            return Validation.TARGET_OVERFLOW;
        }
        return Validation.VALID;
    }

    private static boolean wouldOverflow(long balance, long amount) {
        // True when balance + amount would exceed Long.MAX_VALUE. For example, a balance of
        // Long.MAX_VALUE - 3 overflows with amount 5 but not with amount 3.
        return amount > 0L && balance > Long.MAX_VALUE - amount;
    }
}
