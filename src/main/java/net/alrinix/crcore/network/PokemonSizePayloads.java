/*
 * Defines the three packets of the Pokémon size screen and their wire formats. The server opens
 * the screen with OpenS2C, which carries every party slot and the player's funds. The client
 * answers with ActionC2S, naming an action, a slot and a target scale, and the server replies with
 * ResultS2C. Each record pairs a StreamCodec with one of the Type constants declared here. Each
 * decoder reads its fields in exactly the order its encoder writes them, so a field added on one
 * side must go in at the same position on the other.
 */
package net.alrinix.crcore.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class PokemonSizePayloads {
    private PokemonSizePayloads() {
    }

    /** S2C: sent when a player opens the pokemon size screen. Contains party data + current funds. */
    public static final CustomPacketPayload.Type<OpenS2C> OPEN_S2C = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "pokemon_size_open_s2c")
    );

    /** C2S: player action (apply or cancel) with a target scale for one party slot. */
    public static final CustomPacketPayload.Type<ActionC2S> ACTION_C2S = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "pokemon_size_action_c2s")
    );

    /** S2C: result of the last action (updated funds + success flag). */
    public static final CustomPacketPayload.Type<ResultS2C> RESULT_S2C = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "pokemon_size_result_s2c")
    );

    /**
     * Sent with writeEnum as the constant's position, so client and server must declare APPLY and
     * CANCEL in the same order.
     */
    public enum Action {
        APPLY, CANCEL
    }

    /** One party slot as sent to the client. */
    public record PartyEntry(
            boolean present,
            String speciesId,
            List<String> aspects,
            float scaleModifier,
            float effectiveScale,
            boolean alpha
    ) {
        /**
         * Normalizes nulls so the encoder never meets a null species or aspect list: a null
         * speciesId becomes "" and null aspects become an empty list. Non-null aspects are copied
         * into an unmodifiable list, and List.copyOf throws if any aspect is null.
         */
        public PartyEntry {
            speciesId = speciesId == null ? "" : speciesId;
            aspects = aspects == null ? List.of() : List.copyOf(aspects);
        }

        /**
         * Every absent slot takes this form after decoding, with both scales at 1.0, because the
         * encoder drops all other fields of an absent entry.
         */
        public static PartyEntry empty() {
            return new PartyEntry(false, "", List.of(), 1.0F, 1.0F, false);
        }
    }

    public record OpenS2C(List<PartyEntry> party, long availableFunds) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenS2C> CODEC = StreamCodec.of(
                (b, p) -> {
                    // Each entry starts with its presence flag, and an absent entry writes only
                    // that false boolean. Species ids are capped at 128 characters and each aspect
                    // at 64, the same limits the decoder reads with.
                    b.writeCollection(p.party(), (out, e) -> {
                        out.writeBoolean(e.present());
                        if (!e.present()) return;
                        out.writeUtf(e.speciesId(), 128);
                        out.writeCollection(e.aspects(), (o, a) -> o.writeUtf(a, 64));
                        out.writeFloat(e.scaleModifier());
                        out.writeFloat(e.effectiveScale());
                        out.writeBoolean(e.alpha());
                    });
                    b.writeLong(p.availableFunds());
                },
                b -> new OpenS2C(
                        List.copyOf(b.readList(in -> {
                            boolean present = in.readBoolean();
                            if (!present) return PartyEntry.empty();
                            // Constructor arguments are evaluated left to right, so these reads
                            // run in write order: species, aspects, scaleModifier, effectiveScale,
                            // alpha.
                            return new PartyEntry(
                                    true,
                                    in.readUtf(128),
                                    List.copyOf(in.readList(i -> i.readUtf(64))),
                                    in.readFloat(),
                                    in.readFloat(),
                                    in.readBoolean()
                            );
                        })),
                        b.readLong()
                )
        );

        /**
         * Copies the party into an unmodifiable list, so later changes to the caller's list don't
         * alter the packet; a null list or a null entry throws here.
         */
        public OpenS2C {
            party = List.copyOf(party);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return OPEN_S2C;
        }
    }

    /**
     * slot and targetScale pass through the codec as they are, with no range limits applied.
     */
    public record ActionC2S(Action action, int slot, float targetScale) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionC2S> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeEnum(p.action());
                    b.writeInt(p.slot());
                    b.writeFloat(p.targetScale());
                },
                b -> new ActionC2S(b.readEnum(Action.class), b.readInt(), b.readFloat())
        );

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ACTION_C2S; }
    }

    /**
     * messageKey is capped at 128 characters on both encode and decode, and appliedScale is the
     * last field.
     */
    public record ResultS2C(boolean success, long availableFunds, String messageKey, float appliedScale) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultS2C> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeBoolean(p.success());
                    b.writeLong(p.availableFunds());
                    b.writeUtf(p.messageKey(), 128);
                    b.writeFloat(p.appliedScale());
                },
                b -> new ResultS2C(b.readBoolean(), b.readLong(), b.readUtf(128), b.readFloat())
        );

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return RESULT_S2C; }
    }
}
