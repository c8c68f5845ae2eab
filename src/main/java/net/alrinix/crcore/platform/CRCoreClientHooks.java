/*
 * Holds one process-wide handler that client code installs to react to server-to-client payloads;
 * callers fetch it with get() and call the method that matches the payload. Impl gives every
 * method an empty default body, so an implementation only overrides the payloads it cares about.
 * Until set is called, and after set(null), an anonymous all-default Impl is in place and every
 * payload is dropped.
 */
package net.alrinix.crcore.platform;

import net.alrinix.crcore.network.CRCorePayloads;
import net.alrinix.crcore.network.PokemonSizePayloads;
import net.alrinix.crcore.network.ShopPayloads;
import net.alrinix.crcore.network.WalletPayloads;

/**
 * Client-side handlers for server payloads. Until a real implementation is set,
 * every payload is ignored.
 */
public final class CRCoreClientHooks {
    /**
     * Because every method has a default, the anonymous "new Impl() {}" used below is a complete
     * handler that needs no bodies.
     */
    public interface Impl {
        default void onWalletSync(WalletPayloads.WalletSyncS2C payload) {
            // no-op
        }

        default void onWalletHistory(WalletPayloads.WalletHistoryS2C payload) {
            // no-op
        }

        default void onWalletGuiOpen(WalletPayloads.WalletGuiOpenS2C payload) {
            // no-op
        }

        default void onWalletGuiState(WalletPayloads.WalletGuiStateS2C payload) {
            // no-op
        }

        default void onShopOpen(ShopPayloads.ShopOpenS2C payload) {
            // no-op
        }

        default void onShopState(ShopPayloads.ShopStateS2C payload) {
            // no-op
        }

        default void onShopError(ShopPayloads.ShopErrorS2C payload) {
            // no-op
        }

        default void onShopFeedback(ShopPayloads.ShopFeedbackS2C payload) {
            // no-op
        }

        default void onPokemonSizeOpen(PokemonSizePayloads.OpenS2C payload) {
            // no-op
        }

        default void onPokemonSizeResult(PokemonSizePayloads.ResultS2C payload) {
            // no-op
        }

        default void onArenaSpectateOpen(CRCorePayloads.ArenaSpectateOpenS2C payload) {
            // no-op
        }

        default void onArenaSpectateState(CRCorePayloads.ArenaSpectateStateS2C payload) {
            // no-op
        }

        default void onArenaPvpOpen(CRCorePayloads.ArenaPvpOpenS2C payload) {
            // no-op
        }

        default void onArenaPvpState(CRCorePayloads.ArenaPvpStateS2C payload) {
            // no-op
        }
    }

    /**
     * Volatile, so a handler installed by set on one thread is seen by threads that later call
     * get, without extra locking.
     */
    private static volatile Impl impl = new Impl() {};

    private CRCoreClientHooks() {
    }

    public static void set(Impl newImpl) {
        // Null is swapped for a fresh no-op Impl, so get never returns null and callers can
        // dispatch without a null check.
        impl = newImpl == null ? new Impl() {} : newImpl;
    }

    public static Impl get() {
        return impl;
    }
}
