/*
 * Adds a wallet dock to the player inventory screen: two currency buttons just past its right
 * edge, a popup that they toggle, and balance tooltips on hover. init requests a balance sync and
 * builds the buttons and the popup. While the popup is visible, clicks and keys reach it before
 * the screen, and render draws it and the tooltip over everything else. Every injection uses
 * require = 0, so a missing target does not stop loading.
 */
package net.alrinix.crcore.mixin.client;

import net.alrinix.crcore.client.wallet.CurrencyDockButton;
import net.alrinix.crcore.client.wallet.WalletClientState;
import net.alrinix.crcore.client.wallet.WalletPopup;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.network.WalletClientNet;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(InventoryScreen.class)
public abstract class InventoryScreenMixin extends AbstractContainerScreen<InventoryMenu> {

    protected InventoryScreenMixin(InventoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Unique private CurrencyDockButton crcore$realmsBtn;
    @Unique private CurrencyDockButton crcore$corruptedBtn;
    @Unique private WalletPopup crcore$popup;

    @Inject(method = "init", at = @At("TAIL"), require = 0)
    private void crcore$init(CallbackInfo ci) {
        // Asks for fresh balances each time the screen initialises; the hover tooltips read them
        // from WalletClientState.
        WalletClientNet.requestSync();

        final int btnW = 32;
        final int btnH = 28;

        // One pixel inside the right edge; for example, leftPos 100 and width 176 give x 275. The
        // second button sits 30 lower, which is 28 high plus a gap of 2.
        final int rightDockX = this.leftPos + this.imageWidth - 1;
        final int topDockY = this.topPos + 4;

        crcore$popup = new WalletPopup();

        crcore$realmsBtn = this.addRenderableWidget(new CurrencyDockButton(
            rightDockX,
            topDockY,
            btnW,
            btnH,
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "icon_realms_coin"),
            () -> crcore$togglePopup(CurrencyType.REALMS)
        ));

        crcore$corruptedBtn = this.addRenderableWidget(new CurrencyDockButton(
            rightDockX,
            topDockY + btnH + 2,
            btnW,
            btnH,
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "icon_corrupted_coin"),
            () -> crcore$togglePopup(CurrencyType.CORRUPTED)
        ));
    }

    @Unique
    private void crcore$togglePopup(CurrencyType type) {
        // Guards against calls made before init has created the popup.
        if (crcore$popup == null) return;

        // Clicking the button of the currency already shown closes the popup; any other click
        // opens it or switches its currency.
        if (crcore$popup.isVisible() && crcore$popup.getType() == type) {
            crcore$popup.hide();
            return;
        }

        // Must match the button height in init. The popup is anchored 4 right of the screen edge,
        // at topPos+8 for realms and at topPos+40 (8+28+4) for corrupted.
        final int btnH = 28;
        final int anchorX = this.leftPos + this.imageWidth + 4;
        final int anchorY = (type == CurrencyType.REALMS) ? this.topPos + 8 : (this.topPos + 8 + btnH + 4);

        crcore$popup.show(type, anchorX, anchorY);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true, require = 0)
    private void crcore$mouseClicked(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (crcore$popup == null || !crcore$popup.isVisible()) return;

        // Clicks the popup handles are consumed and never reach the inventory.
        if (crcore$popup.mouseClicked((int) mouseX, (int) mouseY, button)) {
            cir.setReturnValue(true);
            return;
        }

        // A click outside the popup closes it but still falls through to the screen.
        if (!crcore$popup.isInside((int) mouseX, (int) mouseY)) {
            crcore$popup.hide();
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true, require = 0)
    private void crcore$keyPressed(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        // Only Escape is intercepted, and only while the popup is shown; other keys reach the
        // screen as usual.
        if (crcore$popup == null || !crcore$popup.isVisible()) return;

        // Escape closes the popup instead of the inventory.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            crcore$popup.hide();
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "render", at = @At("TAIL"), require = 0)
    private void crcore$renderOverlay(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Drawn at the end of render so it sits on top of slots and items.
        if (crcore$popup != null && crcore$popup.isVisible()) {
            crcore$popup.render(g, font, mouseX, mouseY);
        }

        // At most one tooltip shows; the realms button wins if both report hover.
        if (crcore$realmsBtn != null && crcore$realmsBtn.isHovered()) {
            WalletPopup.renderBalanceTooltip(g, font, mouseX, mouseY, CurrencyType.REALMS, WalletClientState.realmsBalance);
        } else if (crcore$corruptedBtn != null && crcore$corruptedBtn.isHovered()) {
            WalletPopup.renderBalanceTooltip(g, font, mouseX, mouseY, CurrencyType.CORRUPTED, WalletClientState.corruptedBalance);
        }
    }
}
