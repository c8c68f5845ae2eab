// Stand-in for CobbleSafari's EntryFeeHelper: only its FeeType enum, which a mixin of this mod names.
package maxigregrze.cobblesafari.compat;

public final class EntryFeeHelper {
    public enum FeeType { ITEM, COBBLEDOLLARS }
}
