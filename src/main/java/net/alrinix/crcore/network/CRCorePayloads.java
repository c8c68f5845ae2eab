/*
 * Defines the custom network payloads exchanged between client and server. Each payload is a
 * record paired with a CustomPacketPayload.Type id in the "cobblemonrealms" namespace and a
 * StreamCodec. Each record's type() returns its own Type constant. Its CODEC writes the fields in
 * a fixed order that the decoder reads back in the same order with the same string limits, so both
 * ends must use identical definitions. The list-carrying payloads copy their lists into immutable
 * lists at construction, and the entry records travel only inside the state payloads.
 */
package net.alrinix.crcore.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class CRCorePayloads {
    private CRCorePayloads() {
    }

    /**
     * Each Type needs its own path within the namespace, because the id is what tells incoming
     * payloads apart.
     */
    public static final CustomPacketPayload.Type<ClientLangC2S> CLIENT_LANG_C2S =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "client_lang_c2s"));

    /**
     * A null language is sent as "en_us", so the receiver never decodes a null. Reading uses
     * readUtf's default maximum length.
     */
    public record ClientLangC2S(String lang) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientLangC2S> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeUtf(payload.lang == null ? "en_us" : payload.lang),
                buf -> new ClientLangC2S(buf.readUtf())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return CLIENT_LANG_C2S;
        }
    }

    public static final CustomPacketPayload.Type<RealmsCoinConvertC2S> REALMSCOIN_CONVERT_C2S =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "realmscoin_convert_c2s"));

    /**
     * Carries no fields; receiving the payload is the whole message. The other empty-bodied
     * payloads work the same way.
     */
    public record RealmsCoinConvertC2S() implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, RealmsCoinConvertC2S> CODEC = StreamCodec.of(
                (buf, payload) -> {
                },
                buf -> new RealmsCoinConvertC2S()
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REALMSCOIN_CONVERT_C2S;
        }
    }

    public static final CustomPacketPayload.Type<ChatOpsSyncS2C> CHAT_OPS_SYNC_S2C =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "chat_ops_sync_s2c"));

    public static final CustomPacketPayload.Type<ArenaSpectateOpenS2C> ARENA_SPECTATE_OPEN_S2C =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "arena_spectate_open_s2c"));

    public static final CustomPacketPayload.Type<ArenaSpectateStateS2C> ARENA_SPECTATE_STATE_S2C =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "arena_spectate_state_s2c"));

    public static final CustomPacketPayload.Type<ArenaSpectateActionC2S> ARENA_SPECTATE_ACTION_C2S =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "arena_spectate_action_c2s"));

    public static final CustomPacketPayload.Type<ArenaPvpOpenS2C> ARENA_PVP_OPEN_S2C =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "arena_pvp_open_s2c"));

    public static final CustomPacketPayload.Type<ArenaPvpStateS2C> ARENA_PVP_STATE_S2C =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "arena_pvp_state_s2c"));

    public static final CustomPacketPayload.Type<ArenaPvpActionC2S> ARENA_PVP_ACTION_C2S =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "arena_pvp_action_c2s"));

    public record ChatOpsSyncS2C(List<UUID> opUuids) implements CustomPacketPayload {
        /**
         * Compact constructor: List.copyOf makes the list immutable and throws
         * NullPointerException if the list or any UUID is null.
         */
        public ChatOpsSyncS2C {
            opUuids = List.copyOf(opUuids);
        }

        /**
         * writeCollection writes a VarInt count and then each UUID as two longs. readList reads
         * the count back and decodes that many UUIDs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ChatOpsSyncS2C> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeCollection(payload.opUuids(), (out, uuid) -> FriendlyByteBuf.writeUUID(out, uuid)),
                buf -> new ChatOpsSyncS2C(List.copyOf(buf.readList(b -> FriendlyByteBuf.readUUID(b))))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return CHAT_OPS_SYNC_S2C;
        }
    }

    public record ArenaSpectateOpenS2C() implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ArenaSpectateOpenS2C> CODEC = StreamCodec.of(
                (buf, payload) -> {
                },
                buf -> new ArenaSpectateOpenS2C()
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ARENA_SPECTATE_OPEN_S2C;
        }
    }

    public record ArenaPvpOpenS2C() implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ArenaPvpOpenS2C> CODEC = StreamCodec.of(
                (buf, payload) -> {
                },
                buf -> new ArenaPvpOpenS2C()
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ARENA_PVP_OPEN_S2C;
        }
    }

    /**
     * Not a payload itself: a row carried inside ArenaSpectateStateS2C and encoded field by field
     * by its codec.
     */
    public record ArenaSpectateEntry(
            String instanceId,
            String trainerName,
            String challengerName,
            String arenaType,
            String state,
            int regionIndex,
            int levelCap,
            int spectatorCount
    ) {
    }

    public record ArenaSpectateStateS2C(List<ArenaSpectateEntry> entries) implements CustomPacketPayload {
        public ArenaSpectateStateS2C {
            entries = List.copyOf(entries);
        }

        /**
         * Each string is written with a maximum length, and writeUtf throws when a value exceeds
         * it, so for example a trainer name over 64 characters fails encoding. The decoder must
         * list the same fields in the same order with the same limits, or every later field is
         * misread.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ArenaSpectateStateS2C> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeCollection(payload.entries(), (out, entry) -> {
                    out.writeUtf(entry.instanceId(), 96);
                    out.writeUtf(entry.trainerName(), 64);
                    out.writeUtf(entry.challengerName(), 64);
                    out.writeUtf(entry.arenaType(), 32);
                    out.writeUtf(entry.state(), 32);
                    // writeInt uses a fixed four bytes, so negative values round-trip unchanged.
                    out.writeInt(entry.regionIndex());
                    out.writeInt(entry.levelCap());
                    out.writeInt(entry.spectatorCount());
                }),
                buf -> new ArenaSpectateStateS2C(List.copyOf(buf.readList(in -> new ArenaSpectateEntry(
                        in.readUtf(96),
                        in.readUtf(64),
                        in.readUtf(64),
                        in.readUtf(32),
                        in.readUtf(32),
                        in.readInt(),
                        in.readInt(),
                        in.readInt()
                ))))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ARENA_SPECTATE_STATE_S2C;
        }
    }

    /**
     * Row type for ArenaPvpStateS2C, encoded only through that payload's codec.
     */
    public record ArenaPvpEntry(
            String arenaTypeId,
            String arenaTypeName,
            String visualState,
            String roomLabel,
            int playerCount,
            int spectatorCount,
            boolean occupied,
            boolean recentUnlock
    ) {
    }

    public record ArenaPvpStateS2C(List<ArenaPvpEntry> entries) implements CustomPacketPayload {
        public ArenaPvpStateS2C {
            entries = List.copyOf(entries);
        }

        /**
         * Limits here are 32 for the id, name and visual state and 48 for the room label. Decoding
         * reads them back in this order with matching limits.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ArenaPvpStateS2C> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeCollection(payload.entries(), (out, entry) -> {
                    out.writeUtf(entry.arenaTypeId(), 32);
                    out.writeUtf(entry.arenaTypeName(), 32);
                    out.writeUtf(entry.visualState(), 32);
                    out.writeUtf(entry.roomLabel(), 48);
                    out.writeInt(entry.playerCount());
                    out.writeInt(entry.spectatorCount());
                    // Each boolean takes one byte, read back in the same order: occupied first,
                    // then recentUnlock.
                    out.writeBoolean(entry.occupied());
                    out.writeBoolean(entry.recentUnlock());
                }),
                buf -> new ArenaPvpStateS2C(List.copyOf(buf.readList(in -> new ArenaPvpEntry(
                        in.readUtf(32),
                        in.readUtf(32),
                        in.readUtf(32),
                        in.readUtf(48),
                        in.readInt(),
                        in.readInt(),
                        in.readBoolean(),
                        in.readBoolean()
                ))))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ARENA_PVP_STATE_S2C;
        }
    }

    /**
     * Sent by ordinal through writeEnum, so reordering or inserting constants changes what an
     * already-encoded number means on the other side.
     */
    public enum ArenaSpectateAction {
        OPEN,
        REFRESH,
        JOIN,
        LEAVE
    }

    public record ArenaSpectateActionC2S(ArenaSpectateAction action, String instanceId) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ArenaSpectateActionC2S> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeEnum(payload.action());
                    // Uses the same 96-character limit as ArenaSpectateEntry.instanceId, so any id
                    // received in a state list fits here.
                    buf.writeUtf(payload.instanceId(), 96);
                },
                buf -> new ArenaSpectateActionC2S(
                        buf.readEnum(ArenaSpectateAction.class),
                        buf.readUtf(96)
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ARENA_SPECTATE_ACTION_C2S;
        }
    }

    /**
     * Encoded by ordinal like ArenaSpectateAction. It has no LEAVE constant, so a PvP action
     * cannot express leaving.
     */
    public enum ArenaPvpAction {
        OPEN,
        REFRESH,
        JOIN
    }

    public record ArenaPvpActionC2S(ArenaPvpAction action, String arenaTypeId) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ArenaPvpActionC2S> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeEnum(payload.action());
                    // The 32-character limit matches ArenaPvpEntry.arenaTypeId, so ids taken from
                    // the state list encode within it.
                    buf.writeUtf(payload.arenaTypeId(), 32);
                },
                buf -> new ArenaPvpActionC2S(
                        buf.readEnum(ArenaPvpAction.class),
                        buf.readUtf(32)
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ARENA_PVP_ACTION_C2S;
        }
    }
}
