// Stand-in for Minecraft 1.21.1's Minecraft (client): the singleton holding player, level, options and the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * execute runs the task at once on the calling thread, whereas Minecraft queues it when called off
 * the client thread. tick ticks only the screen and posts only ClientTickEvent.Post, never the Pre
 * event.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public File gameDirectory = new File(".");
    public final Options options = new Options();
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public IntegratedServer singleplayerServer;
    public ServerData currentServer;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final GuiGraphics guiGraphics = new GuiGraphics();

    public static Minecraft getInstance() { return INSTANCE; }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    // One render pass of the open screen: the returned graphics holds the text drawn in this pass.
    public GuiGraphics renderScreen(int mouseX, int mouseY) {
        guiGraphics.drawn.clear();
        if (screen != null) screen.render(guiGraphics, mouseX, mouseY, 0.0F);
        return guiGraphics;
    }

    public void tick() {
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void execute(Runnable task) { task.run(); }

    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }

    public Window getWindow() { return window; }

    public SoundManager getSoundManager() { return soundManager; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public ServerData getCurrentServer() { return currentServer; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
}
