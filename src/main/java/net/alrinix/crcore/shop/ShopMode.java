/*
 * Two shop directions: buying and selling.
 */
package net.alrinix.crcore.shop;

public enum ShopMode {
    BUY,
    SELL
}
