// Stand-in for Minecraft 1.21.1's ClientPacketListener: the client's list of online players (filled by the host).
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    public final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();

    public Collection<PlayerInfo> getOnlinePlayers() { return playerInfoMap.values(); }

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }
}
