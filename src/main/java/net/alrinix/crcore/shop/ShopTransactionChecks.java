/*
 * Validation helpers for a shop transaction: quantity arithmetic, inventory space and item
 * usability.
 */
package net.alrinix.crcore.shop;

final class ShopTransactionChecks {
    private ShopTransactionChecks() {
    }

    /**
     * Returns -1 for non-positive inputs or overflow; e.g. 64 × 3 gives 192, while 65536 × 65536
     * overflows int and gives -1.
     */
    static int totalItemCount(int bundleCount, int quantity) {
        if (bundleCount <= 0 || quantity <= 0) {
            return -1;
        }

        try {
            return Math.multiplyExact(bundleCount, quantity);
        } catch (ArithmeticException overflow) {
            return -1;
        }
    }

    static boolean hasInventoryCapacity(int totalItems, long availableCapacity) {
        return totalItems > 0 && availableCapacity >= totalItems;
    }

    static boolean isUsableRegistryItem(String canonicalId, boolean registered) {
        return registered && canonicalId != null && canonicalId.isBlank() == false && "minecraft:air".equals(canonicalId) == false;
    }
}
