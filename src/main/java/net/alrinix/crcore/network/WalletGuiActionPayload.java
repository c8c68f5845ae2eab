/*
 * Encodes a wallet screen action from the client as an enum, an optional recipient UUID guarded by
 * a presence flag, and two amounts as longs; one record is both the payload and the holder of its
 * codec.
 */
package net.alrinix.crcore.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload de acciones del GUI de cartera enviado desde el cliente.
 * <p>
 * {@link Action#PAY_CONFIRM} lleva el UUID del destinatario (opcional) y las cantidades.
 */
public record WalletGuiActionPayload(
        WalletGuiActionPayload.Action action,
        UUID targetUuid,
        long realmsAmount,
        long corruptedAmount
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WalletGuiActionPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "wallet_gui_action_c2s")
    );

    /**
     * The boolean before the UUID lets a null target survive the round trip. With a target the
     * layout is action, true, 16 UUID bytes, realms, corrupted; without one it is action, false,
     * realms, corrupted, and the decoder returns a null targetUuid.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WalletGuiActionPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeEnum(p.action);
                buf.writeBoolean(p.targetUuid != null);
                if (p.targetUuid != null) {
                    buf.writeUUID(p.targetUuid);
                }
                buf.writeLong(p.realmsAmount);
                buf.writeLong(p.corruptedAmount);
            },
            buf -> {
                Action action = buf.readEnum(Action.class);
                UUID uuid = null;
                if (buf.readBoolean()) {
                    uuid = buf.readUUID();
                }
                long realms = buf.readLong();
                long corrupted = buf.readLong();
                return new WalletGuiActionPayload(action, uuid, realms, corrupted);
            }
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Written by position, so client and server need these constants in the same order.
     */
    public enum Action {
        PAY_CONFIRM,
        PAY_CANCEL,
        REFRESH
    }
}
