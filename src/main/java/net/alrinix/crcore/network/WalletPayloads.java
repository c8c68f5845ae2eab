/*
 * Declares the wallet messages between client and server: one client-to-server action and four
 * server-to-client payloads for opening a screen, showing or syncing balances, and sending
 * history. Each record pairs a type id from the constants below with a StreamCodec whose writer
 * and reader handle the same fields in the same order, and its type() returns that constant.
 */
package net.alrinix.crcore.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.alrinix.crcore.currency.CurrencyType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class WalletPayloads {
    private WalletPayloads() {}

    /**
     * Written as an ordinal inside WalletActionC2S, so reordering the constants changes what both
     * sides read.
     */
    public enum Action {
        SYNC_REQUEST,
        DEPOSIT_ALL,
        WITHDRAW,
        HISTORY_REQUEST
    }

    // S2C: ouvre un écran côté client
    public static final CustomPacketPayload.Type<WalletGuiOpenS2C> WALLET_GUI_OPEN_S2C =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "wallet_gui_open_s2c"));

    // S2C: état pour le dashboard GUI (balances)
    public static final CustomPacketPayload.Type<WalletGuiStateS2C> WALLET_GUI_STATE_S2C =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "wallet_gui_state_s2c"));

    // C2S: actions wallet
    public static final CustomPacketPayload.Type<WalletActionC2S> WALLET_ACTION_C2S =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "wallet_action_c2s"));

    // S2C: sync des balances
    public static final CustomPacketPayload.Type<WalletSyncS2C> WALLET_SYNC_S2C =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "wallet_sync_s2c"));

    // S2C: historique (paiements + virements)
    public static final CustomPacketPayload.Type<WalletHistoryS2C> WALLET_HISTORY_S2C =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "wallet_history_s2c"));

    // S2C: historique (paiements + virements)
    public record WalletHistoryS2C(List<String> payments, List<String> transfers)
            implements CustomPacketPayload {
        /**
         * Payments are written before transfers, and the reader's constructor arguments evaluate
         * left to right, so the two lists keep their order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WalletHistoryS2C> CODEC = StreamCodec.of(
                (buf, p) -> {
                    writeStringList(buf, p.payments());
                    writeStringList(buf, p.transfers());
                },
                buf -> new WalletHistoryS2C(readStringList(buf), readStringList(buf))
        );

        /**
         * Sends a count and then that many strings, capped at 20 entries; a null list goes out as
         * empty and a null entry as an empty string, so a 25-entry list sends a count of 20 and
         * its first 20 entries.
         */
        private static void writeStringList(RegistryFriendlyByteBuf buf, List<String> list) {
            if (list == null) {
                buf.writeVarInt(0);
                return;
            }
            int n = Math.min(20, list.size());
            buf.writeVarInt(n);
            for (int i = 0; i < n; i++) {
                String s = list.get(i);
                if (s == null) s = "";
                buf.writeUtf(s, 512);
            }
        }

        /**
         * Applies the same cap of 20 and the same 512-character limit as the writer, so a decoded
         * list never holds more than 20 entries.
         */
        private static List<String> readStringList(RegistryFriendlyByteBuf buf) {
            int n = Math.min(20, buf.readVarInt());
            ArrayList<String> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                out.add(buf.readUtf(512));
            }
            return out;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return WALLET_HISTORY_S2C;
        }
    }

    /**
     * Chooses which screen WalletGuiOpenS2C opens, also sent as an ordinal.
     */
    public enum GuiScreenKind {
        DASHBOARD,
        PAY
    }

    /**
     * The target id and name are present only when hasTarget is true; otherwise the decoded record
     * has a null id and an empty name.
     */
    public record WalletGuiOpenS2C(GuiScreenKind kind, boolean hasTarget, UUID targetUuid, String targetName)
            implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, WalletGuiOpenS2C> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeEnum(p.kind);
                    buf.writeBoolean(p.hasTarget);
                    // Writer and reader both branch on this flag, which keeps the byte stream
                    // aligned; a null name is sent as empty, limited to 64 characters.
                    if (p.hasTarget) {
                        buf.writeUUID(p.targetUuid);
                        buf.writeUtf(p.targetName == null ? "" : p.targetName, 64);
                    }
                },
                buf -> {
                    GuiScreenKind k = buf.readEnum(GuiScreenKind.class);
                    boolean has = buf.readBoolean();
                    UUID id = null;
                    String name = "";
                    if (has) {
                        id = buf.readUUID();
                        name = buf.readUtf(64);
                    }
                    return new WalletGuiOpenS2C(k, has, id, name);
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return WALLET_GUI_OPEN_S2C;
        }
    }

    /**
     * Two longs, realms then corrupted, the same layout as WalletSyncS2C but under a separate type
     * id.
     */
    public record WalletGuiStateS2C(long realms, long corrupted) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, WalletGuiStateS2C> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeLong(p.realms);
                    buf.writeLong(p.corrupted);
                },
                buf -> new WalletGuiStateS2C(buf.readLong(), buf.readLong())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return WALLET_GUI_STATE_S2C;
        }
    }

    /**
     * The amount goes out as a plain int, negatives included; WalletServerLogic clamps it for
     * withdrawals and ignores it for other actions.
     */
    public record WalletActionC2S(Action action, CurrencyType currency, int amount) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, WalletActionC2S> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeEnum(p.action);
                    buf.writeEnum(p.currency);
                    buf.writeInt(p.amount);
                },
                buf -> new WalletActionC2S(buf.readEnum(Action.class), buf.readEnum(CurrencyType.class), buf.readInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return WALLET_ACTION_C2S;
        }
    }

    /**
     * Sent by WalletServerLogic.sendSync after every action except a history request.
     */
    public record WalletSyncS2C(long realms, long corrupted) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, WalletSyncS2C> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeLong(p.realms);
                    buf.writeLong(p.corrupted);
                },
                buf -> new WalletSyncS2C(buf.readLong(), buf.readLong())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return WALLET_SYNC_S2C;
        }
    }
}
