/*
 * Client-side wallet popup for a single currency, plus a static balance tooltip for the HUD.
 * show() anchors the popup and starts a slide-in fade. render() draws, each frame, the background,
 * the border, the coin icon, a balance-to-remaining line, four selection buttons and a
 * deposit/withdraw row. mouseClicked() repeats the same layout maths against lastRenderX to
 * hit-test clicks, so render must run before clicks for the positions to match. The amount picked
 * is kept in selected and capped by the balance read from WalletClientState. Deposit and withdraw
 * requests go out through WalletClientNet.
 */
package net.alrinix.crcore.client.wallet;

import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.network.WalletClientNet;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class WalletPopup {

    /**
     * Set by mouseClicked and reset to -1 at the end of render, so the 1px push effect shows for
     * only the one frame after a click.
     */
    private int pressedButton = -1; // 0=+1, 1=+10, 2=+50, 3=ALL

    // ===== Animation =====
    private long openTime = 0L;

    // === Anim fade (HUD) ===
    private static final int ANIM_DURATION_MS = 220;
    /**
     * The popup is drawn up to this many pixels right of x and eases left onto x over
     * ANIM_DURATION_MS.
     */
    private static final int SLIDE_PX = 6;


    // Last rendered X (including the slide-in offset), used for click hit-testing.
    private int lastRenderX = 0;

    // ===== Colori UI =====
    private static final int COLOR_BTN_DISABLED = 0xFF2A2A2A;

    // Disabled text (visibile ma "morto")
    private static final int COLOR_TEXT_DISABLED = 0xFF6A6A6A;

    // ===== Layout =====
    private static final int W = 136;
    private static final int H = 80;

    /**
     * The small buttons fill the row exactly: PAD 6 + 4 buttons of 28 + 3 gaps of 4 = 130, leaving
     * PAD 6 to the right edge of W = 136.
     */
    private static final int BTN_W = 28;
    private static final int BTN_H = 12;
    private static final int GAP = 4;
    private static final int PAD = 6;

    private static final int COLOR_BORDER = 0xFF5A3A8A;          // bordo base
    private static final int COLOR_TOOLTIP_BORDER_REALMS = 0xFFFFC15D;      // Realms (giallo)

    private static final int COLOR_TOOLTIP_BORDER_CORRUPTED = 0xFF5A3A8A;  // corrupted (come il bordo base)

    private static final int COLOR_BTN = 0xFF1D1D1D;
    private static final int COLOR_BTN_HOVER = 0xFF2A2A2A;

    private static final int COLOR_TEXT = 0xFFEFEFEF;
    private static final int COLOR_TEXT_DIM = 0xFFBDBDBD;

    // Icone coin (le stesse usate per il tooltip)
    private static final ResourceLocation ICON_REALMS = ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "icon_realms_coin");
    private static final ResourceLocation ICON_CORRUPTED = ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "icon_corrupted_coin");

    // ===== Stato =====
    private boolean visible = false;
    /**
     * Null until the first show(). Every REALMS comparison below treats null like any other
     * non-REALMS value, so it falls into the corrupted branch.
     */
    private CurrencyType type;

    private int x = 0;
    private int y = 0;

    /**
     * Amount queued for withdrawal. addSelected and setSelectedToBalance keep it between 0 and the
     * balance, and it is reset to 0 by show, hide and a sent withdrawal.
     */
    private int selected = 0;

    public boolean isVisible() {
        return visible;
    }

    public CurrencyType getType() {
        return type;
    }

    /**
     * Each call restarts the animation and drops any previous selection. The popup sits 20px right
     * of the anchor, at the same height.
     */
    public void show(CurrencyType type, int anchorX, int anchorY) {
        this.visible = true;
        this.type = type;
        this.selected = 0;
        this.openTime = System.currentTimeMillis();


        // Anchor a destra dell'HUD (puoi cambiare)
        this.x = anchorX + 20;
        this.y = anchorY;
    }

    public void hide() {
        this.visible = false;
        this.selected = 0;
    }

    /**
     * true se il mouse e' dentro il popup (per bloccare underlying GUI).
     */
    public boolean isInside(int mx, int my) {
        if (!visible) return false;
        // Tests the resting rectangle at x, not the animated lastRenderX, with half-open bounds so
        // the right and bottom edges are outside.
        return mx >= x && mx < x + W && my >= y && my < y + H;
    }

    public void render(GuiGraphics g, Font font, int mx, int my) {
        if (!visible) return;


        boolean pressed1 = (pressedButton == 0);
        boolean pressed10 = (pressedButton == 1);
        boolean pressed50 = (pressedButton == 2);
        boolean pressedAll = (pressedButton == 3);

        // === Fade/slide ===
        long elapsed = System.currentTimeMillis() - openTime;
        // Normalised progress from 0 to 1, then a cubic ease-out. At 110ms t is 0.5, which becomes
        // 1 - 0.5^3 = 0.875.
        float t = Math.min(1f, elapsed / (float) ANIM_DURATION_MS);
        t = 1f - (float) Math.pow(1f - t, 3);

        // With t = 0.875 the offset is (0.125 * 6) truncated to 0. The fade is 0.875^2 ≈ 0.766,
        // giving alpha (int)(204 * 0.766) = 156 in the top byte over RGB 0x101010.
        int animX = x + (int) ((1f - t) * SLIDE_PX);
        float fade = (t * t);
        int alpha = (int) (0xCC * fade); // 80%
        int bgColor = (alpha << 24) | 0x101010;

        // store for click hit-testing
        lastRenderX = animX;

        g.fill(animX, y, animX + W, y + H, bgColor);


        // Bordo in base alla valuta
        int borderColor = (type == CurrencyType.REALMS)
                ? COLOR_TOOLTIP_BORDER_REALMS
                : COLOR_TOOLTIP_BORDER_CORRUPTED;

        drawBorder(g, animX, y, W, H, borderColor);


        int baseX = animX;


        // ===== Header: icona + balance =====
        int iconX = baseX + PAD;
        int iconY = y + PAD;
        g.blitSprite(getIcon(), iconX, iconY, 16, 16);


        int balance = getBalanceAsInt();
        // Remaining is the balance minus the selection, never below 0. For example, balance 120
        // and selected 100 give 20, which enables +1 and +10 but not +50.
        int remaining = Math.max(0, balance - Math.max(0, selected));

        // Abilitazioni pulsanti in base al REMAINING
        boolean canAdd1 = remaining >= 1;
        boolean canAdd10 = remaining >= 10;
        boolean canAdd50 = remaining >= 50;
        // Disabled when the balance is 0 or when everything is already selected.
        boolean canAll = balance > 0 && selected < balance;

        // Testo balance -> remaining
        String line1 = balance + " \u2192 " + remaining;
        Component line2 = Component.translatable("crcore.wallet.popup.selected", selected);

        // The text starts past PAD, the 16px icon and a 6px gap.
        g.drawString(font, line1, baseX + PAD + 18 + 6, y + 10, COLOR_TEXT, false);
        g.drawString(font, line2, baseX + PAD, y + 28, COLOR_TEXT_DIM, false);

        // ===== Pulsanti selezione =====
        int rowY = y + 42;

        int b1x = baseX + PAD;
        int b2x = b1x + BTN_W + GAP;
        int b3x = b2x + BTN_W + GAP;
        int b4x = b3x + BTN_W + GAP;

        // Render pulsanti selezione
        String allLabel = Component.translatable("crcore.wallet.popup.all").getString();
        renderSmallButton(g, font, b1x, rowY, "+1", isHover(mx, my, b1x, rowY, BTN_W, BTN_H), canAdd1, pressed1);
        renderSmallButton(g, font, b2x, rowY, "+10", isHover(mx, my, b2x, rowY, BTN_W, BTN_H), canAdd10, pressed10);
        renderSmallButton(g, font, b3x, rowY, "+50", isHover(mx, my, b3x, rowY, BTN_W, BTN_H), canAdd50, pressed50);

        // ALL/MAX come pulsante selezione: fallo being enabled quando selected < balance
        renderSmallButton(g, font, b4x, rowY, allLabel, isHover(mx, my, b4x, rowY, BTN_W, BTN_H), canAll, pressedAll);


        // ===== Riga deposito (2 bottoni grandi) =====
        int depX = baseX + PAD;
        int depY = rowY + BTN_H + GAP;
        int depW = 66;

        String depositLabel = Component.translatable("crcore.wallet.popup.deposit").getString();
        renderWideButton(g, font, depX, depY, depW, depositLabel, isHover(mx, my, depX, depY, depW, BTN_H));

        int valX = depX + depW + GAP;
        // Fills to PAD from the right edge: valX - baseX = 6 + 66 + 4 = 76, so valW = 130 - 76 =
        // 54.
        int valW = (W - PAD) - (valX - baseX);

        renderWideButton(g, font, valX, depY, valW, ">", isHover(mx, my, valX, depY, valW, BTN_H));

        // Clearing this here limits the pressed look to the frame drawn right after the click.
        pressedButton = -1;
    }

    /**
     * Gestisce click.
     *
     * @return true se l'evento e' stato "usato" dal popup (quindi non deve arrivare alla GUI sotto).
     */
    public boolean mouseClicked(int mx, int my, int button) {
        if (!visible) return false;

        // Click DESTRO (o altri bottoni): non fare nulla, ma BLOCCA comunque l'underlying GUI
        // se il mouse e' dentro il popup.
        if (button != 0) return isInside(mx, my);

        // Click SINISTRO:
        // 1) se fuori popup -> evento non usato
        if (!isInside(mx, my)) {
            return false;
        }

        // 2) dentro popup -> gestisci now (e blocca sempre)
        int baseX = lastRenderX;

        // The enable flags are recomputed exactly as in render, so a button drawn as disabled also
        // ignores clicks. Positions use lastRenderX from the last frame drawn.
        int balance = getBalanceAsInt();
        int remaining = Math.max(0, balance - Math.max(0, selected));

        boolean canAdd1 = remaining >= 1;
        boolean canAdd10 = remaining >= 10;
        boolean canAdd50 = remaining >= 50;
        boolean canAll = balance > 0 && selected < balance;

        int rowY = y + 42;
        int b1x = baseX + PAD;
        int b2x = b1x + BTN_W + GAP;
        int b3x = b2x + BTN_W + GAP;
        int b4x = b3x + BTN_W + GAP;

        // Pulsanti selezione
        if (canAdd1 && hit(mx, my, b1x, rowY, BTN_W, BTN_H)) {
            pressedButton = 0;
            addSelected(1);
            return true;
        }
        if (canAdd10 && hit(mx, my, b2x, rowY, BTN_W, BTN_H)) {
            pressedButton = 1;
            addSelected(10);
            return true;
        }
        if (canAdd50 && hit(mx, my, b3x, rowY, BTN_W, BTN_H)) {
            pressedButton = 2;
            addSelected(50);
            return true;
        }
        if (canAll && hit(mx, my, b4x, rowY, BTN_W, BTN_H)) {
            pressedButton = 3;
            setSelectedToBalance();
            return true;
        }

        // Riga DEPOSIT / VALUE >
        int depX = baseX + PAD;
        int depY = rowY + BTN_H + GAP;
        int depW = 66;

        // DEPOSIT: deposita tutto dentro la currency di questo tooltip
        if (hit(mx, my, depX, depY, depW, BTN_H)) {
            // Deposit ignores selected and leaves it unchanged. It asks the server to deposit
            // everything for this popup's currency.
            playWalletClick();
            WalletClientNet.depositAll(type);
            return true;
        }

        // VALUE >: ritira il valore selected
        int valX = depX + depW + GAP;
        int valW = (W - PAD) - (valX - baseX);

        // Any left click inside the popup that misses every enabled button still returns true, so
        // the GUI underneath never receives it.
        if (hit(mx, my, valX, depY, valW, BTN_H)) {
            confirmWithdraw();
            return true;
        }

        // Click dentro popup ma fuori bottoni -> comunque "usato" (blocca underlying)
        return true;
    }

    // ========= Logica =========

    private void confirmWithdraw() {
        // Does nothing with an empty selection.
        if (selected <= 0) return;

        int max = getBalanceAsInt();
        // The balance may have dropped since the amount was selected, so the request is capped.
        // For example, selected 50 with a balance now of 30 sends 30.
        int amount = Math.min(selected, max);
        if (amount <= 0) return;

        playWalletClick();
        WalletClientNet.withdraw(type, amount);
        // Cleared only after the request is sent. Nothing here waits for the server to confirm.
        selected = 0;
    }

    /**
     * A negative delta counts as 0, and the result is capped at the balance. For example, selected
     * 45, balance 60 and +50 give 60. When the balance is 0 the selection is left untouched.
     */
    private void addSelected(int delta) {
        int max = getBalanceAsInt();
        if (max <= 0) return;

        int target = selected + Math.max(0, delta);
        if (target > max) target = max;
        selected = target;
    }

    private void setSelectedToBalance() {
        selected = Math.max(0, getBalanceAsInt());
    }

    /**
     * Squeezes the long balance of the current currency into 0..Integer.MAX_VALUE, so negative
     * balances read as 0.
     */
    private int getBalanceAsInt() {
        // Solo valori positivi, limitati a int.
        long bal = (type == CurrencyType.REALMS) ? WalletClientState.realmsBalance : WalletClientState.corruptedBalance;
        if (bal <= 0) return 0;
        if (bal > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) bal;
    }
    private ResourceLocation getIcon() {
        return (type == CurrencyType.REALMS) ? ICON_REALMS : ICON_CORRUPTED;
    }

    // ========= Rendering helpers =========

    private static void renderSmallButton(GuiGraphics g, Font font, int x, int y, String text,
                                          boolean hover, boolean enabled, boolean pressed) {
        // disabled: sfondo scuro + testo grigio (niente bordo)
        int bgColor = enabled
                ? (hover ? COLOR_BTN_HOVER : COLOR_BTN)
                : COLOR_BTN_DISABLED;

        int textColor = enabled
                ? COLOR_TEXT
                : COLOR_TEXT_DISABLED;

        // "push" effect: spostato di 1px quando premuto
        int px = pressed ? 1 : 0;
        int py = pressed ? 1 : 0;

        // When pressed, the whole button, text included, shifts 1px right and down.
        g.fill(x + px, y + py, x + BTN_W + px, y + BTN_H + py, bgColor);

        // testo
        int tx = x + px + (BTN_W - font.width(text)) / 2;
        // Centred vertically with a 2px nudge. With a 9px line height this is (12 - 9) / 2 + 2 =
        // 3, the same y + 3 the wide buttons use.
        int ty = y + py + (BTN_H - font.lineHeight) / 2 + 2;
        g.drawString(font, text, tx, ty, textColor, false);
    }

    private static void renderWideButton(GuiGraphics g, Font font, int x, int y, int w, String text, boolean hover) {
        int bg = hover ? COLOR_BTN_HOVER : COLOR_BTN;

        // niente bordo
        g.fill(x, y, x + w, y + BTN_H, bg);

        int tx = x + (w - font.width(text)) / 2;
        g.drawString(font, text, tx, y + 3, COLOR_TEXT, false);
    }

    private static boolean isHover(int mx, int my, int x, int y, int w, int h) {
        // Half-open rectangle test, matching isInside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Same test as isHover. Clicks use this name and drawing uses isHover.
     */
    private static boolean hit(int mx, int my, int x, int y, int w, int h) {
        return isHover(mx, my, x, y, w, h);
    }

    /**
     * Four 1px strips just inside the rectangle's edges; the corners are painted twice.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }


    // ===== Public helpers =====


    /**
     * Tooltip per la riga balance HUD.
     * Contiene: icona moneta + "balance" (saldo).
     */
    public static void renderBalanceTooltip(
            GuiGraphics g,
            Font font,
            int mouseX,
            int mouseY,
            CurrencyType type,
            long balance
    ) {
        // Static and independent of any popup instance, so it can be drawn while no popup is
        // shown.
        ResourceLocation icon = (type == CurrencyType.REALMS) ? ICON_REALMS : ICON_CORRUPTED;

        String txt = String.valueOf(balance);

        // Width is 4px padding + 16px icon + 6px gap + text + 4px padding, which is 30 + text
        // width.
        int w = 30 + font.width(txt);
        int h = 24;

        // Placed 10px right of and 10px above the cursor, with no clamping to the screen.
        int x = mouseX + 10;
        int y = mouseY - 10;

        // bg
        g.fill(x, y, x + w, y + h, 0xE0000000);

        // border (Realms giallo / Corrupted come il popup base)
        int borderColor = (type == CurrencyType.REALMS) ? COLOR_TOOLTIP_BORDER_REALMS : COLOR_TOOLTIP_BORDER_CORRUPTED;
        drawBorder(g, x, y, w, h, borderColor);

        g.blitSprite(icon, x + 4, y + 4, 16, 16);
        g.drawString(font, txt, x + 4 + 16 + 6, y + 8, COLOR_TEXT, false);
    }
    // ===== Helpers =====
    private static void playWalletClick() {
        Minecraft mc = Minecraft.getInstance();
        // Skips the sound when no client instance is available.
        if (mc == null) return;

        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "wallet_click");
        // A new SoundEvent is built from the id on every call and played as a non-positional UI
        // sound at pitch 1.0.
        SoundEvent evt = SoundEvent.createVariableRangeEvent(id);
        mc.getSoundManager().play(SimpleSoundInstance.forUI(evt, 1.0f));
    }

}
