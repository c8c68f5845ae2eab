// Stand-in for Minecraft 1.21.1's ServerPlayer: only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ClientInformationUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Records messages in received and prints them rather than sending packets. It moves between
 * levels through teleportTo, and saves and loads a reduced player tag holding dimension, position,
 * game mode, tags, persistent data and inventory.
 */
public class ServerPlayer extends Player {
    // Called after a menu opens (the client half shows its screen).
    public static BiConsumer<ServerPlayer, MenuProvider> openMenuHook;
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public final List<Component> received = new ArrayList<>();
    public final List<CustomPacketPayload> receivedPayloads = new ArrayList<>();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private ClientInformation clientInformation = ClientInformation.createDefault();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    @Override protected int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean mayBuild() { return !gameMode.getGameModeForPlayer().isBlockPlacingRestricted(); }
    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }
    public ClientInformation clientInformation() { return clientInformation; }
    public void updateOptions(ClientInformation info) {
        ClientInformation old = clientInformation;
        clientInformation = info;
        if (!old.equals(info)) NeoForge.EVENT_BUS.post(new ClientInformationUpdatedEvent(this, old, info));
    }

    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) {
        // Kept in a list and printed in this stub; Minecraft sends the message to the client in a
        // packet.
        received.add(message);
        System.out.println("[" + getGameProfile().getName() + (overlay ? " actionbar] " : "] ") + message.getString());
    }
    /**
     * The filter flag is ignored, and the message arrives as a decorated system message, unlike
     * Minecraft, which sends a chat packet when the player accepts chat.
     */
    public void sendChatMessage(OutgoingChatMessage message, boolean filter, ChatType.Bound bound) { sendSystemMessage(bound.decorate(message.content())); }
    @Override public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        moveTo(x, y, z, yRot, xRot);
        if (level == from) return;
        from.removeEntity(this);
        setLevel(level);
        level.addPlayer(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
    }

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public BlockPos getRespawnPosition() { return respawnPosition; }
    public float getRespawnAngle() { return respawnAngle; }
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        // sendMessage is ignored in this stub; Minecraft tells the player their spawn was set.
        // With a null position, Minecraft also resets the angle and the forced flag.
        respawnDimension = pos == null ? Level.OVERWORLD : dimension;
        respawnPosition = pos;
        respawnAngle = angle;
        respawnForced = forced;
    }

    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        // Stands where Minecraft sends the open-screen packet to the client.
        if (openMenuHook != null) openMenuHook.accept(this, provider);
        return OptionalInt.of(containerCounter);
    }
    @Override public void closeContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        if (keepEverything || level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY) || that.isSpectator()) {
            getInventory().replaceWith(that.getInventory());
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
            setScore(that.getScore());
        }
        if (keepEverything) setHealth(that.getHealth());
        if (that.getPersistentData().contains("PlayerPersisted"))
            getPersistentData().put("PlayerPersisted", that.getPersistentData().getCompound("PlayerPersisted").copy());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, that, !keepEverything));
    }

    // The player's file in <world>/playerdata: dimension, position, game mode, tags, persistent data and inventory.
    public CompoundTag savePlayerData() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Dimension", level().dimension().location().toString());
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().ordinal());
        ListTag tags = new ListTag();
        getTags().forEach(t -> tags.add(StringTag.valueOf(t)));
        tag.put("Tags", tags);
        tag.put("NeoForgeData", getPersistentData().copy());
        ListTag items = new ListTag();
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            ItemStack stack = getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            CompoundTag item = (CompoundTag) stack.save(registryAccess());
            item.putInt("Slot", i);
            items.add(item);
        }
        tag.put("Inventory", items);
        return tag;
    }

    public void loadPlayerData(CompoundTag tag) {
        ServerLevel saved = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("Dimension"))));
        if (saved != null) setLevel(saved);
        moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), getYRot(), getXRot());
        setGameMode(GameType.values()[tag.getInt("playerGameType")]);
        ListTag tags = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < tags.size(); i++) addTag(tags.getString(i));
        CompoundTag data = tag.getCompound("NeoForgeData");
        data.getAllKeys().forEach(k -> getPersistentData().put(k, data.get(k)));
        ListTag items = tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.getCompound(i);
            ItemStack.parse(registryAccess(), item).ifPresent(stack -> getInventory().setItem(item.getInt("Slot"), stack));
        }
    }

    public void copyRespawnPosition(ServerPlayer that) {
        setRespawnPosition(that.respawnDimension, that.respawnPosition, that.respawnAngle, that.respawnForced, false);
    }
}
