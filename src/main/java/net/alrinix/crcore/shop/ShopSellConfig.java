/*
 * Config model for sell pages with the same shape as ShopBuyConfig, except that entries have no
 * count: each holds item, price, currency and stock, defaulting to the cobblemon:poke_ball item at
 * price 1 in REALMS.
 */
package net.alrinix.crcore.shop;

import java.util.List;

public final class ShopSellConfig {
    public List<Page> pages = List.of(Page.defaultPage(true));

    public static final class Page {
        public boolean enabled = true;
        public List<Entry> items = List.of(Entry.defaultEntry());

        public static Page defaultPage(boolean enabled) {
            Page p = new Page();
            p.enabled = enabled;
            p.items = List.of(Entry.defaultEntry());
            return p;
        }
    }

    public static final class Entry {
        public String item = "cobblemon:poke_ball";
        public int price = 1;
        public ShopCurrency currency = ShopCurrency.REALMS;
        public int stock = 0;

        public static Entry defaultEntry() {
            return new Entry();
        }
    }
}
