// Stand-in for NeoForge's RegisterMenuScreensEvent: registers each menu type's screen factory with MenuScreens.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;

public class RegisterMenuScreensEvent extends Event {
    // The screen type is a wildcard bounded by a class, so that javac can type the mod's implicit lambda.
    public <M extends AbstractContainerMenu> void register(MenuType<? extends M> type,
            MenuScreens.ScreenConstructor<M, ? extends AbstractContainerScreen<M>> factory) {
        MenuScreens.register(type, factory);
    }
}
