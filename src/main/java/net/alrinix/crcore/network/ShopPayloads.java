/*
 * Declares the packets of the NPC shop screen and their binary layouts. The client reports each
 * shop interaction through ShopActionC2S: opening, paging, switching mode, item clicks, and
 * confirm or cancel. Each such packet is tagged with the NPC id, the mode, and page, slot and
 * quantity numbers. The server answers with ShopOpenS2C to open the screen, ShopStateS2C to
 * describe the current page, and ShopErrorS2C or ShopFeedbackS2C for outcomes. All five payloads
 * lead with the NPC id, limited to 64 characters on both sides, and each decoder mirrors its
 * encoder's field order.
 */
package net.alrinix.crcore.network;

import net.alrinix.crcore.shop.ShopCurrency;
import net.alrinix.crcore.shop.ShopMode;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class ShopPayloads {
    private ShopPayloads() {
    }

    /**
     * Each Type binds one record below to its channel id under the cobblemonrealms namespace, and
     * client and server must use the same id for a packet to reach its handler.
     */
    public static final CustomPacketPayload.Type<ShopActionC2S> SHOP_ACTION_C2S = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "shop_action_c2s")
    );
    public static final CustomPacketPayload.Type<ShopOpenS2C> SHOP_OPEN_S2C = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "shop_open_s2c")
    );
    public static final CustomPacketPayload.Type<ShopStateS2C> SHOP_STATE_S2C = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "shop_state_s2c")
    );
    public static final CustomPacketPayload.Type<ShopErrorS2C> SHOP_ERROR_S2C = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "shop_error_s2c")
    );
    public static final CustomPacketPayload.Type<ShopFeedbackS2C> SHOP_FEEDBACK_S2C = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "shop_feedback_s2c")
    );

    /**
     * Encoded with writeEnum as the constant's position, so client and server must declare these
     * constants in the same order; the same holds for ShopMode, ShopCurrency and Feedback.
     */
    public enum Action {
        OPEN,
        PAGE_PREV,
        PAGE_NEXT,
        SWITCH_MODE,
        ITEM_LEFT_CLICK,
        ITEM_RIGHT_CLICK,
        ITEM_MIDDLE_CLICK,
        CONFIRM,
        CANCEL
    }

    /**
     * TX_OK is the only feedback value this enum offers.
     */
    public enum Feedback {
        TX_OK
    }

    public record ShopActionC2S(
            String npcId,
            ShopMode mode,
            Action action,
            int pageIndex,
            int slotIndex,
            int qty
    ) implements CustomPacketPayload {
        /**
         * Fields go out as npcId, mode, action, pageIndex, slotIndex, qty. The decoder's
         * constructor arguments read them back in that same order, relying on Java's left-to-right
         * argument evaluation. qty is written as a plain int with no bound.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopActionC2S> CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeUtf(packet.npcId, 64);
                    buf.writeEnum(packet.mode);
                    buf.writeEnum(packet.action);
                    buf.writeInt(packet.pageIndex);
                    buf.writeInt(packet.slotIndex);
                    buf.writeInt(packet.qty);
                },
                buf -> new ShopActionC2S(
                        buf.readUtf(64),
                    buf.readEnum(ShopMode.class),
                    buf.readEnum(Action.class),
                        buf.readInt(),
                        buf.readInt(),
                        buf.readInt()
                )
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return SHOP_ACTION_C2S;
        }
    }

    public record ShopOpenS2C(String npcId, ShopMode mode, int pageIndex) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopOpenS2C> CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeUtf(packet.npcId, 64);
                    buf.writeEnum(packet.mode);
                    buf.writeInt(packet.pageIndex);
                },
                buf -> new ShopOpenS2C(buf.readUtf(64), buf.readEnum(ShopMode.class), buf.readInt())
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return SHOP_OPEN_S2C;
        }
    }

    public record SlotView(
            boolean present,
            String itemId,
            int itemCount,
            int unitPrice,
            ShopCurrency currency,
            int stock
    ) {
        /**
         * Any absent slot decodes to this value: no item, count 1, price 0, REALMS currency and no
         * stock, since the encoder writes nothing but the presence flag for such slots.
         */
        public static SlotView empty() {
            return new SlotView(false, "", 1, 0, ShopCurrency.REALMS, 0);
        }
    }

    public record ShopStateS2C(
            String npcId,
            ShopMode mode,
            int pageIndex,
            int pageCount,
            boolean canSwitchMode,
            SlotView[] slots
    ) implements CustomPacketPayload {
        /**
         * An int count prefixes the slot array, and each slot is a presence boolean, followed only
         * for a present slot by item id (up to 128 characters), count, unit price, currency and
         * stock. For example, three slots with the middle one empty encode as 3, then true plus
         * five fields, then false, then true plus five fields.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopStateS2C> CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeUtf(packet.npcId, 64);
                    buf.writeEnum(packet.mode);
                    buf.writeInt(packet.pageIndex);
                    buf.writeInt(packet.pageCount);
                    buf.writeBoolean(packet.canSwitchMode);
                    buf.writeInt(packet.slots.length);
                    for (SlotView slot : packet.slots) {
                        buf.writeBoolean(slot.present);
                        if (slot.present) {
                            buf.writeUtf(slot.itemId, 128);
                            buf.writeInt(slot.itemCount);
                            buf.writeInt(slot.unitPrice);
                            buf.writeEnum(slot.currency);
                            buf.writeInt(slot.stock);
                        }
                    }
                },
                buf -> {
                    String npcId = buf.readUtf(64);
                    ShopMode mode = buf.readEnum(ShopMode.class);
                    int pageIndex = buf.readInt();
                    int pageCount = buf.readInt();
                    boolean canSwitchMode = buf.readBoolean();
                    // The count comes straight from the buffer and sizes the array, so a negative
                    // value makes the allocation throw and the packet fails to decode.
                    int slotCount = buf.readInt();
                    SlotView[] slots = new SlotView[slotCount];
                    for (int i = 0; i < slotCount; i++) {
                        boolean present = buf.readBoolean();
                        if (!present) {
                            slots[i] = SlotView.empty();
                            continue;
                        }
                        // Reads in encoder order, with currency between price and stock, so moving
                        // it on one side misaligns the int that follows.
                        slots[i] = new SlotView(
                                true,
                                buf.readUtf(128),
                                buf.readInt(),
                                buf.readInt(),
                                buf.readEnum(ShopCurrency.class),
                                buf.readInt()
                        );
                    }
                    return new ShopStateS2C(npcId, mode, pageIndex, pageCount, canSwitchMode, slots);
                }
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return SHOP_STATE_S2C;
        }
    }

    /**
     * Carries only the NPC id and a key of at most 128 characters; no arguments for the key travel
     * with it.
     */
    public record ShopErrorS2C(String npcId, String langKey) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopErrorS2C> CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeUtf(packet.npcId, 64);
                    buf.writeUtf(packet.langKey, 128);
                },
                buf -> new ShopErrorS2C(buf.readUtf(64), buf.readUtf(128))
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return SHOP_ERROR_S2C;
        }
    }

    public record ShopFeedbackS2C(String npcId, Feedback feedback) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopFeedbackS2C> CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeUtf(packet.npcId, 64);
                    buf.writeEnum(packet.feedback);
                },
                buf -> new ShopFeedbackS2C(buf.readUtf(64), buf.readEnum(Feedback.class))
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return SHOP_FEEDBACK_S2C;
        }
    }
}
