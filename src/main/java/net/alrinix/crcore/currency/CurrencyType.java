/*
 * The two wallet currencies; /walletadmin names REALMS coins and CORRUPTED corrupted.
 */
package net.alrinix.crcore.currency;

public enum CurrencyType {
    REALMS,
    CORRUPTED
}
