// Stand-in for Minecraft 1.21.1's LocalPlayer: the client's own player, with its connection and the messages shown to it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection = new ClientPacketListener();
    public final List<Component> received = new ArrayList<>();
    public GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        connection.playerInfoMap.put(profile.getId(), new PlayerInfo(profile));
    }

    @Override
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        // Messages are kept in this list and printed to standard output, not shown in the chat or
        // action bar.
        received.add(message);
        System.out.println("[client" + (overlay ? " actionbar] " : "] ") + message.getString());
    }
}
