// Stand-in for Minecraft 1.21.1's PlayerInfo: a tab-list entry the client knows about.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"));
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }

    /**
     * Always gives the same default skin, while Minecraft looks up the skin for the profile.
     */
    public PlayerSkin getSkin() { return DEFAULT_SKIN; }
}
