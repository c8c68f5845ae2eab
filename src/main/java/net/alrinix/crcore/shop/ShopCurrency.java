/*
 * Currencies a shop entry can be priced in; REALMS is the default in every entry type shown.
 */
package net.alrinix.crcore.shop;

public enum ShopCurrency {
    REALMS,
    CORRUPTED
}
