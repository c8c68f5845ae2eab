/*
 * Shows a two-step dialog for sending the two coin kinds to another player who is in the
 * connection's tab list. init builds a search box and two amount boxes, then picks a recipient:
 * first the constructor target, then PREFERRED_DEFAULT_TARGET, else none. Typing in the search box
 * rebuilds the suggestion list, and clicking a suggestion sets targetUuid and targetName. render
 * draws the panel, the widgets, the dropdown, the recipient preview and hand-drawn buttons.
 * mouseClicked hit-tests those buttons using the same geometry, which is recomputed from the same
 * constants, so any layout change must be made in both places. Confirming sends
 * WalletClientNet.pay, records a local entry in WalletClientState and returns to the parent
 * screen.
 */
package net.alrinix.crcore.client.wallet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.alrinix.crcore.network.WalletClientNet;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

public final class WalletPayScreen extends Screen {

    /**
     * The panel is centred in init, render and mouseClicked, each computing (width - PANEL_W) / 2
     * and (height - PANEL_H) / 2.
     */
    private static final int PANEL_W = 360;
    private static final int PANEL_H = 190;
    private static final int PAD = 12;

    /**
     * Colours are ARGB, and the leading FF makes them opaque.
     */
    private static final int COLOR_BG = 0xFF1C1F26;
    private static final int COLOR_BG_2 = 0xFF252935;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM = 0xFFD0D0D0;

    private static final int COLOR_BORDER = 0xFF4C8DFF;
    private static final int COLOR_BTN = 0xFF2A2F3C;
    private static final int COLOR_BTN_HOVER = 0xFF3A4152;
    private static final int COLOR_BTN_DISABLED = 0xFF222734;
    private static final int COLOR_TEXT_DISABLED = 0xFF7E8699;

    /**
     * Coins
     */
    private static final ResourceLocation ICON_REALMS = ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "icon_realms_coin");
    private static final ResourceLocation ICON_CORRUPTED = ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "icon_corrupted_coin");

    /**
     * Shown again on close, on cancel and after a payment is sent.
     */
    private final Screen parent;

    private EditBox searchBox;
    private EditBox realmsBox;
    private EditBox corruptedBox;

    /**
     * Holds the names of online players matching the search box, without the local player, sorted
     * case-insensitively, and is rebuilt by refreshSuggestions.
     */
    private final List<String> suggestions = new ArrayList<>();
    /**
     * Index of the first visible suggestion, kept between 0 and size - 6 by mouseScrolled and
     * reset to 0 on every refresh.
     */
    private int suggestionsScroll = 0;

    /**
     * A null value means no recipient, and canProceed then fails. targetName can be null for a
     * moment after selectTargetByName misses, and the preview treats null as blank.
     */
    private UUID targetUuid;
    private String targetName = "";

    /**
     * False while entering data and true on the confirm page. The primary button enters the
     * confirm page, the back button leaves it, and every new target selection resets it.
     */
    private boolean confirmStep = false;

    /**
     * Used only on the first init, through applyInitialTarget, and only if that player has a
     * tab-list entry.
     */
    private final UUID initialTargetUuid;
    private final String initialTargetName;

    /**
     * Player selected by default when no initial target is available
     */
    private static final String PREFERRED_DEFAULT_TARGET = "ExamplePlayer";

    public WalletPayScreen(Screen parent) {
        this(parent, null, "");
    }

    public WalletPayScreen(Screen parent, UUID targetUuid, String targetName) {
        super(Component.translatable("ui.cobblemonrealms.wallet.pay.title"));
        this.parent = parent;
        this.initialTargetUuid = targetUuid;
        // A null name becomes "" so that applyInitialTarget can call isBlank on it.
        this.initialTargetName = (targetName == null) ? "" : targetName;
    }

    @Override
    protected void init() {
        // Layout example: searchY = panelY + 38, amountsTop = panelY + 110, so the realms field
        // sits at panelY + 98 (110 + 10 - 22) and the corrupted field at panelY + 132.
        int panelX = (width - PANEL_W) / 2;
        int panelY = (height - PANEL_H) / 2;

        int x = panelX + PAD;
        int y = panelY + PAD;

        int searchY = y + 26;

        int leftW = 170;

        // a resize runs init again: keep what was already typed and chosen
        String search = (searchBox != null) ? searchBox.getValue() : "";
        // On the first open both amounts start at "0".
        String realms = (realmsBox != null) ? realmsBox.getValue() : "0";
        String corrupted = (corruptedBox != null) ? corruptedBox.getValue() : "0";

        searchBox = new EditBox(font, x, searchY, leftW, 16, Component.empty());
        searchBox.setMaxLength(32);
        // setValue runs before setResponder, so it does not fire a refresh; the explicit
        // refreshSuggestions call below builds the list once.
        searchBox.setValue(search);
        // Each edit rebuilds the list and resets its scroll to the top.
        searchBox.setResponder(v -> refreshSuggestions());
        addRenderableWidget(searchBox);

        int amountsTop = searchY + 72;

        int fieldX = x;
        int fieldW = 160;

        int labelOffsetY = 10;
        int fieldOffsetY = -22;
        int rowGap = 34;

        realmsBox = new EditBox(font, fieldX, amountsTop + labelOffsetY + fieldOffsetY, fieldW, 16, Component.empty());
        realmsBox.setMaxLength(12);
        realmsBox.setValue(realms);
        addRenderableWidget(realmsBox);

        corruptedBox = new EditBox(font, fieldX, amountsTop + labelOffsetY + fieldOffsetY + rowGap, fieldW, 16, Component.empty());
        corruptedBox.setMaxLength(12);
        corruptedBox.setValue(corrupted);
        addRenderableWidget(corruptedBox);

        refreshSuggestions();

        // logic of selection
        if (targetUuid == null && !applyInitialTarget()) {
            selectDefaultTarget();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft == null) return;
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // drawn by render() under the panel; super.render must not draw it again over the panel
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen with translucent black, because renderBackground is left empty.
        g.fill(0, 0, width, height, 0x44000000);

        int panelX = (width - PANEL_W) / 2;
        int panelY = (height - PANEL_H) / 2;

        fillRect(g, panelX, panelY, PANEL_W, PANEL_H, COLOR_BG);
        fillRect(g, panelX + 2, panelY + 2, PANEL_W - 4, PANEL_H - 4, COLOR_BG_2);
        drawBorder(g, panelX, panelY, PANEL_W, PANEL_H, COLOR_BORDER);

        int x = panelX + PAD;
        int y = panelY + PAD;

        g.drawString(font, Component.translatable("ui.cobblemonrealms.wallet.pay.header"), x, y, COLOR_TEXT, false);
        g.drawString(font, Component.translatable("ui.cobblemonrealms.wallet.pay.search"), x, y + 14, COLOR_TEXT_DIM, false);

        // Draws the three edit boxes. The suggestions are drawn afterwards so the dropdown covers
        // the amount fields below it.
        super.render(g, mouseX, mouseY, partialTick);

        renderSuggestions(g, mouseX, mouseY);

        // rightX = panelX + 226, and the 122-px preview box then ends at panelX + 348, which is
        // the panel's right edge minus PAD.
        int rightX = panelX + PANEL_W - PAD - 122;
        renderTargetPreview(g, rightX, y + 18);

        renderAmountRows(g, x, y);
        renderBottomButtons(g, mouseX, mouseY, panelX, panelY);
    }

    /**
     * Each label row sits 14 px above its field, with the coin icon raised 2 px more so it lines
     * up with the text.
     */
    private void renderAmountRows(GuiGraphics g, int x, int y) {
        int labelGapAboveField = 14;
        int iconSize = 16;

        int rLabelY = realmsBox.getY() - labelGapAboveField;
        g.blitSprite(ICON_REALMS, x, rLabelY - 2, iconSize, iconSize);
        g.drawString(font, Component.translatable("ui.cobblemonrealms.wallet.pay.realms"), x + 18, rLabelY + 2, COLOR_TEXT_DIM, false);

        int cLabelY = corruptedBox.getY() - labelGapAboveField;
        g.blitSprite(ICON_CORRUPTED, x, cLabelY - 2, iconSize, iconSize);
        g.drawString(font, Component.translatable("ui.cobblemonrealms.wallet.pay.corrupted"), x + 18, cLabelY + 2, COLOR_TEXT_DIM, false);

        // The same balances that canProceed compares the amounts against.
        long balR = WalletClientState.realmsBalance;
        long balC = WalletClientState.corruptedBalance;

        g.drawString(font,
                Component.translatable("ui.cobblemonrealms.wallet.pay.balance", balR, balC),
                x, y + 56, COLOR_TEXT_DIM, false);

        if (confirmStep) {
            // Re-parsed each frame, so a box holding non-digit characters shows -1 here.
            int realmsAmount = safeParseInt(realmsBox.getValue());
            int corruptedAmount = safeParseInt(corruptedBox.getValue());

            g.drawString(font, Component.translatable("ui.cobblemonrealms.wallet.pay.confirm.title"), x, y + 130, COLOR_TEXT, false);
            g.drawString(font, Component.translatable("ui.cobblemonrealms.wallet.pay.confirm.to", targetName), x, y + 144, COLOR_TEXT_DIM, false);
            g.drawString(font, Component.translatable("ui.cobblemonrealms.wallet.pay.confirm.amounts", realmsAmount, corruptedAmount), x, y + 156, COLOR_TEXT_DIM, false);
        }
    }

    private void renderBottomButtons(GuiGraphics g, int mouseX, int mouseY, int panelX, int panelY) {
        // btnY = panelY + 162, and both buttons are 88 by 16; mouseClicked repeats these numbers
        // for hit-testing.
        int btnY = panelY + PANEL_H - PAD - 16;

        int leftX = panelX + PAD;
        int rightX = panelX + PANEL_W - PAD - 88;

        // The primary button is drawn disabled when canProceed fails, while cancel/back is always
        // enabled.
        boolean canProceed = canProceed();

        String primary = confirmStep
                ? Component.translatable("ui.cobblemonrealms.wallet.pay.btn.confirm").getString()
                : Component.translatable("ui.cobblemonrealms.wallet.pay.btn.next").getString();

        String cancel = confirmStep
                ? Component.translatable("ui.cobblemonrealms.wallet.pay.btn.back").getString()
                : Component.translatable("gui.cancel").getString();

        drawBtn(g, font, rightX, btnY, 88, 16, primary, isHover(mouseX, mouseY, rightX, btnY, 88, 16), canProceed);
        drawBtn(g, font, leftX, btnY, 88, 16, cancel, isHover(mouseX, mouseY, leftX, btnY, 88, 16), true);

        // tooltip
        boolean online = isTargetOnline();

        // The tooltip is chosen in this order: a target set but offline, then any failure on the
        // confirm page, and otherwise need_target.
        if (!canProceed && isHover(mouseX, mouseY, rightX, btnY, 88, 16)) {
            if (!online && targetUuid != null) {
                g.renderTooltip(font,
                        Component.translatable("ui.cobblemonrealms.wallet.pay.tooltip.offline"),
                        mouseX, mouseY);
            } else if (confirmStep) {
                g.renderTooltip(font,
                        Component.translatable("ui.cobblemonrealms.wallet.pay.tooltip.invalid"),
                        mouseX, mouseY);
            } else if (isHover(mouseX, mouseY, rightX, btnY, 88, 16)) {
                g.renderTooltip(font,
                        Component.translatable("ui.cobblemonrealms.wallet.pay.tooltip.need_target"),
                        mouseX, mouseY);
            }
        }
    }

    /**
     * On a 64x64 skin the 8x8 face is at (8, 8) and the hat layer at (40, 8); the hat is drawn
     * second so it covers the face, and both are scaled to size.
     */
    private void drawPlayerHead(GuiGraphics g, ResourceLocation skin, int x, int y, int size) {
        g.blit(skin, x, y, size, size,
                8.0F, 8.0F,
                8, 8,
                64, 64);

        g.blit(skin, x, y, size, size,
                40.0F, 8.0F,
                8, 8,
                64, 64);
    }

    private void renderTargetPreview(GuiGraphics g, int x, int y) {
        g.drawString(font, Component.translatable("ui.cobblemonrealms.wallet.pay.to"), x, y, COLOR_TEXT_DIM, false);

        int boxX = x;
        int boxY = y + 14;
        int boxW = 122;
        int boxH = 54;

        fillRect(g, boxX, boxY, boxW, boxH, 0xFF1B1F2A);
        drawBorder(g, boxX, boxY, boxW, boxH, 0x663A4152);

        boolean online = isTargetOnline();
        // getSkin only finds players with a tab-list entry, so no head is drawn for an offline or
        // unset target.
        ResourceLocation skin = (targetUuid != null) ? getSkin(targetUuid) : null;

        if (skin != null) {
            drawPlayerHead(g, skin, boxX + 8, boxY + 14, 24);
        }

        String shownName = (targetName == null || targetName.isBlank())
                ? Component.translatable("ui.cobblemonrealms.wallet.pay.no_target").getString()
                : targetName;

        g.drawString(font, Component.literal(shownName), boxX + 38, boxY + 18, COLOR_TEXT, false);

        Component status = online
                ? Component.translatable("ui.cobblemonrealms.wallet.pay.status.online")
                : Component.translatable("ui.cobblemonrealms.wallet.pay.status.offline");

        int statusColor = online ? 0xFF9BE37A : 0xFF7E8699;

        g.drawString(font, status, boxX + 38, boxY + 32, statusColor, false);
    }

    /**
     * The dropdown starts 2 px under the search box and is 78 px high (6 rows of 12 plus 6). For
     * example, with the box at panelY + 38 and 16 px high, the list spans panelY + 56 to panelY +
     * 134, over the realms field.
     */
    private void renderSuggestions(GuiGraphics g, int mouseX, int mouseY) {
        if (suggestions.isEmpty()) return;
        if (searchBox == null) return;

        int maxShown = 6;
        int sx = searchBox.getX();
        int sy = searchBox.getY() + searchBox.getHeight() + 2;
        int sw = searchBox.getWidth();
        int sh = maxShown * 12 + 6;

        fillRect(g, sx, sy, sw, sh, 0xFF171A22);
        drawBorder(g, sx, sy, sw, sh, 0x663A4152);

        // shown = min(6, size - scroll); for example, 8 names scrolled by 2 draws entries 2
        // through 7.
        int shown = Math.min(maxShown, suggestions.size() - suggestionsScroll);
        for (int i = 0; i < shown; i++) {
            int yy = sy + 3 + i * 12;
            String name = suggestions.get(suggestionsScroll + i);

            boolean hover = isHover(mouseX, mouseY, sx + 2, yy - 1, sw - 4, 12);
            if (hover) fillRect(g, sx + 2, yy - 1, sw - 4, 12, 0xFF252B38);

            g.drawString(font, Component.literal(name), sx + 6, yy, COLOR_TEXT_DIM, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // suggestions click -> selection (the list is drawn over the amount fields)
        if (button == 0 && tryClickSuggestion(mouseX, mouseY)) {
            clickSound();
            return true;
        }

        // super gives the click to the edit boxes first; the buttons below are not widgets and are
        // tested by hand.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (button != 0) return false;

        int panelX = (width - PANEL_W) / 2;
        int panelY = (height - PANEL_H) / 2;

        int btnY = panelY + PANEL_H - PAD - 16;
        int leftX = panelX + PAD;
        int rightX = panelX + PANEL_W - PAD - 88;

        boolean canProceed = canProceed();

        // proceed/confirm
        if (hit(mouseX, mouseY, rightX, btnY, 88, 16)) {
            // A click on the disabled button is still consumed so it does nothing else.
            if (!canProceed) return true;

            if (!confirmStep) {
                confirmStep = true;
            } else {
                // canProceed just passed, so both amounts are at least 0, not both 0, and within
                // the balances.
                int realmsAmount = safeParseInt(realmsBox.getValue());
                int corruptedAmount = safeParseInt(corruptedBox.getValue());

                // The request is sent and the history entry is added straight away, without
                // waiting for any reply.
                WalletClientNet.pay(targetUuid, realmsAmount, corruptedAmount);

                String stamp = WalletClientState.nowStamp();
                // One entry is added, with a line for each nonzero currency; since both being zero
                // was ruled out, one branch always runs.
                if (realmsAmount > 0 && corruptedAmount > 0) {
                    WalletClientState.pushPaymentTx("Pay " + targetName + " - " + stamp,
                            realmsAmount + " Realms Coin",
                            corruptedAmount + " Corrupted Coin");
                } else if (realmsAmount > 0) {
                    WalletClientState.pushPaymentTx("Pay " + targetName + " - " + stamp, realmsAmount + " Realms Coin");
                } else if (corruptedAmount > 0) {
                    WalletClientState.pushPaymentTx("Pay " + targetName + " - " + stamp, corruptedAmount + " Corrupted Coin");
                }

                if (minecraft != null) minecraft.setScreen(parent);
            }

            clickSound();
            return true;
        }

        // back/cancel
        if (hit(mouseX, mouseY, leftX, btnY, 88, 16)) {
            // On the confirm page this button goes back to editing; otherwise it closes the
            // screen.
            if (confirmStep) {
                confirmStep = false;
            } else {
                onClose();
            }
            clickSound();
            return true;
        }

        return false;
    }

    /**
     * Uses the same row geometry as renderSuggestions. The first row under the pointer selects its
     * name and consumes the click.
     */
    private boolean tryClickSuggestion(double mouseX, double mouseY) {
        if (suggestions.isEmpty() || searchBox == null) return false;

        int maxShown = 6;
        int sx = searchBox.getX();
        int sy = searchBox.getY() + searchBox.getHeight() + 2;
        int sw = searchBox.getWidth();

        int shown = Math.min(maxShown, suggestions.size() - suggestionsScroll);
        for (int i = 0; i < shown; i++) {
            int yy = sy + 3 + i * 12;
            if (hit(mouseX, mouseY, sx + 2, yy - 1, sw - 4, 12)) {
                String name = suggestions.get(suggestionsScroll + i);
                selectTargetByName(name);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (suggestions.isEmpty() || searchBox == null) return false;

        int maxShown = 6;

        int sx = searchBox.getX();
        int sy = searchBox.getY() + searchBox.getHeight() + 2;
        int sw = searchBox.getWidth();
        int sh = maxShown * 12 + 6;

        // The casts truncate the mouse position to whole pixels for isHover.
        if (!isHover((int) mouseX, (int) mouseY, sx, sy, sw, sh)) return false;

        // Example: 10 names give maxScroll 4. Scrolling down (deltaY < 0) moves one row toward 4,
        // and scrolling up moves one row back toward 0.
        int maxScroll = Math.max(0, suggestions.size() - maxShown);

        if (deltaY < 0) suggestionsScroll = Math.min(maxScroll, suggestionsScroll + 1);
        if (deltaY > 0) suggestionsScroll = Math.max(0, suggestionsScroll - 1);
        return true;
    }

    private void refreshSuggestions() {
        suggestions.clear();
        suggestionsScroll = 0;

        // With no client or connection the list stays empty and the dropdown is not drawn.
        Minecraft mc = this.minecraft;
        if (mc == null) return;

        ClientPacketListener conn = mc.getConnection();
        if (conn == null) return;

        // The local player is left out by a case-insensitive name match.
        String self = (mc.player != null) ? mc.player.getGameProfile().getName() : "";
        String q = normalize(searchBox != null ? searchBox.getValue() : "");

        for (PlayerInfo pi : conn.getOnlinePlayers()) {
            String name = pi.getProfile().getName();
            if (name == null) continue;

            if (!self.isEmpty() && name.equalsIgnoreCase(self)) continue;

            // An empty query lists everyone; otherwise the lower-cased trimmed name must contain
            // the query, so "bo" matches "Robot".
            if (!q.isEmpty()) {
                String n = normalize(name);
                if (!n.contains(q)) continue;
            }

            suggestions.add(name);
        }

        suggestions.sort(Comparator.comparing(String::toLowerCase, String.CASE_INSENSITIVE_ORDER));
    }

    private void selectTargetByName(String name) {
        if (name == null) return;

        // The target is cleared first, so if the name has left the tab list the preview shows
        // no_target and canProceed fails.
        targetName = null;
        targetUuid = null;

        // The clicked name is written into the search box, and any confirm step in progress is
        // dropped.
        searchBox.setValue(name);
        confirmStep = false;

        Minecraft mc = this.minecraft;
        if (mc == null) return;

        ClientPacketListener conn = mc.getConnection();
        if (conn == null) return;

        for (PlayerInfo pi : conn.getOnlinePlayers()) {
            String n = pi.getProfile().getName();
            if (n != null && n.equalsIgnoreCase(name)) {
                targetUuid = pi.getProfile().getId();
                // Stores the profile's own spelling, not the clicked string.
                targetName = pi.getProfile().getName();
                return;
            }
        }
    }

    /**
     * Every check must pass: a target with a tab-list entry, non-negative amounts with at least
     * one above 0, and each amount no larger than its balance.
     */
    private boolean canProceed() {
        if (targetUuid == null) return false;
        if (!isTargetOnline()) return false;

        int realmsAmount = safeParseInt(realmsBox.getValue());
        int corruptedAmount = safeParseInt(corruptedBox.getValue());

        // -1 from safeParseInt, meaning text with other characters, is rejected here.
        if (realmsAmount < 0 || corruptedAmount < 0) return false;
        if (realmsAmount == 0 && corruptedAmount == 0) return false;

        if (realmsAmount > WalletClientState.realmsBalance) return false;
        if (corruptedAmount > WalletClientState.corruptedBalance) return false;

        return true;
    }

    private static String normalize(String s) {
        if (s == null) return "";
        return s.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Digits are kept and whitespace is skipped, but any other character gives -1. Examples: " 1 2
     * " gives 12, "-5" gives -1, "12a" gives -1, and "" gives 0.
     */
    private static int safeParseInt(String raw) {
        if (raw == null) return 0;
        String s = raw.trim();
        if (s.isEmpty()) return 0;

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') out.append(ch);
            else if (!Character.isWhitespace(ch)) return -1;
        }
        // Reached when the text holds only whitespace that trim leaves in place.
        if (out.length() == 0) return 0;

        try {
            // 10 to 19 digits above 2147483647 are clamped to Integer.MAX_VALUE. More digits
            // overflow long, so parseLong throws and the result is 0.
            long v = Long.parseLong(out.toString());
            if (v > Integer.MAX_VALUE) return Integer.MAX_VALUE;
            return (int) v;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Scans the tab list by UUID and returns null when the player is not there or there is no
     * connection.
     */
    private ResourceLocation getSkin(UUID uuid) {
        Minecraft mc = minecraft;
        if (mc == null) return null;

        var conn = mc.getConnection();
        if (conn == null) return null;

        for (var pi : conn.getOnlinePlayers()) {
            if (pi.getProfile().getId().equals(uuid)) {
                return pi.getSkin().texture();
            }
        }
        return null;
    }

    private void fillRect(GuiGraphics g, int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + h, argb);
    }

    /**
     * Draws four 1-px edges inside the given rectangle: top, bottom, left and right.
     */
    private void drawBorder(GuiGraphics g, int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        g.fill(x, y, x + 1, y + h, argb);
        g.fill(x + w - 1, y, x + w, y + h, argb);
    }

    private void drawBtn(GuiGraphics g, Font font, int x, int y, int w, int h, String label, boolean hover, boolean enabled) {
        int bg = enabled ? (hover ? COLOR_BTN_HOVER : COLOR_BTN) : COLOR_BTN_DISABLED;
        int tc = enabled ? COLOR_TEXT : COLOR_TEXT_DISABLED;

        fillRect(g, x, y, w, h, bg);
        drawBorder(g, x, y, w, h, 0x663A4152);

        // Centres the label: with a 16-px button, ty = y + (16 - 8) / 2 = y + 4.
        int tx = x + (w - font.width(label)) / 2;
        int ty = y + (h - 8) / 2;

        g.drawString(font, label, tx, ty, tc, false);
    }

    private boolean hit(double mx, double my, int x, int y, int w, int h) {
        // Uses half-open bounds, so the right and bottom edges are outside; this version takes the
        // double coordinates of mouse events.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private boolean isHover(int mx, int my, int x, int y, int w, int h) {
        // The same test for the int coordinates passed to render.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void clickSound() {
        Minecraft mc = minecraft;
        if (mc == null) return;
        if (mc.player == null) return;
        mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 1.0F);
    }

    /**
     * Succeeds only when the constructor UUID has a tab-list entry. The name given to the
     * constructor is preferred over the profile name unless it is blank.
     */
    private boolean applyInitialTarget() {
        if (initialTargetUuid == null) return false;

        Minecraft mc = this.minecraft;
        if (mc == null) return false;

        var conn = mc.getConnection();
        if (conn == null) return false;

        var info = conn.getPlayerInfo(initialTargetUuid);
        if (info == null) return false;

        targetUuid = info.getProfile().getId();
        targetName = !initialTargetName.isBlank() ? initialTargetName : info.getProfile().getName();
        if (searchBox != null) searchBox.setValue(targetName);
        confirmStep = false;

        return true;
    }

    private boolean isTargetOnline() {
        if (targetUuid == null) return false;

        Minecraft mc = this.minecraft;
        if (mc == null) return false;

        var conn = mc.getConnection();
        if (conn == null) return false;

        // A player counts as online exactly when the connection holds a tab-list entry for the
        // UUID.
        return conn.getPlayerInfo(targetUuid) != null;
    }

    /**
     * Picks PREFERRED_DEFAULT_TARGET by a case-insensitive name match among online players and
     * fills the search box with it.
     */
    private void selectDefaultTarget() {
        Minecraft mc = this.minecraft;
        if (mc == null) return;

        var conn = mc.getConnection();
        if (conn != null) {
            for (var pi : conn.getOnlinePlayers()) {
                String n = pi.getProfile().getName();
                if (n != null && n.equalsIgnoreCase(PREFERRED_DEFAULT_TARGET)) {
                    targetName = pi.getProfile().getName();
                    targetUuid = pi.getProfile().getId();
                    if (searchBox != null) searchBox.setValue(targetName);
                    confirmStep = false;
                    return;
                }
            }
        }

        // default player not online: start with an empty target
        targetName = "";
        targetUuid = null;
        if (searchBox != null) searchBox.setValue("");
        confirmStep = false;
    }
}
