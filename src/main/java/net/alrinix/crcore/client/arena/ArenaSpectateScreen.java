/*
 * Shows the arena instances the server reports for spectating, six to a page. applyState replaces
 * the list, clamps the page and rebuilds, and rebuildWidgets creates one join button per visible
 * entry plus refresh, leave, close and paging buttons. A join button sends a JOIN action with that
 * entry's instance id and then returns to the parent screen. render draws the title, the page
 * counter and a hover tooltip from tooltipAt. tooltipAt repeats the row geometry of
 * rebuildWidgets, so both must change together.
 */
package net.alrinix.crcore.client.arena;

import java.util.ArrayList;
import java.util.List;

import net.alrinix.crcore.network.CRCorePayloads;
import net.alrinix.crcore.network.WalletNet;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ArenaSpectateScreen extends Screen {
    private static final int ENTRIES_PER_PAGE = 6;

    private final Screen parent;
    private List<CRCorePayloads.ArenaSpectateEntry> entries = List.of();
    private int pageIndex = 0;
    private Button refreshButton;
    private Button leaveButton;
    private Button closeButton;
    private Button previousPageButton;
    private Button nextPageButton;

    public ArenaSpectateScreen(Screen parent) {
        super(Component.translatable("gui.cobblemonrealms.arena.spectate.title"));
        this.parent = parent;
    }

    /**
     * Copies the payload list, clamps the current page to the new last page, and rebuilds the
     * widgets only once the screen has been initialised.
     */
    public void applyState(CRCorePayloads.ArenaSpectateStateS2C payload) {
        this.entries = List.copyOf(payload.entries());
        // Integer division gives the last zero-based page: 13 entries give (13 - 1) / 6 = 2, so a
        // pageIndex of 3 drops to 2; an empty list gives -1 / 6 = 0, so the page is 0.
        int maxPage = Math.max(0, (this.entries.size() - 1) / ENTRIES_PER_PAGE);
        this.pageIndex = Math.min(this.pageIndex, maxPage);
        // minecraft is still null before init, and init builds the widgets itself at that point.
        if (this.minecraft != null) {
            this.rebuildWidgets();
        }
    }

    @Override
    protected void init() {
        this.rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        // Every rebuild starts from nothing, so repeated page changes or state updates don't stack
        // duplicate buttons.
        this.clearWidgets();

        int centerX = this.width / 2;
        int startY = 50;
        int buttonWidth = 280;
        int buttonHeight = 20;

        // Page 2 covers entries 12 to 17; the loop stops early at the end of the list.
        int start = this.pageIndex * ENTRIES_PER_PAGE;
        for (int i = 0; i < ENTRIES_PER_PAGE; i++) {
            int entryIndex = start + i;
            if (entryIndex >= this.entries.size()) {
                break;
            }
            CRCorePayloads.ArenaSpectateEntry entry = this.entries.get(entryIndex);
            // Rows are 24 pixels apart and buttons are 20 tall, leaving a 4-pixel gap. tooltipAt
            // uses the same 50, 24, 280 and 20 for its hit test.
            int y = startY + i * 24;
            // The lambda captures this row's entry, so the button joins that instance until the
            // next rebuild replaces it.
            this.addRenderableWidget(Button.builder(this.buttonLabel(entry), button -> {
                WalletNet.sendToServer(new CRCorePayloads.ArenaSpectateActionC2S(
                        CRCorePayloads.ArenaSpectateAction.JOIN,
                        entry.instanceId()
                ));
                this.onClose();
            }).bounds(centerX - buttonWidth / 2, y, buttonWidth, buttonHeight).build());
        }

        // The bottom row, relative to centerX, is: previous -170..-150, refresh -140..-50, leave
        // -45..45, close 50..140, next 150..170. REFRESH and LEAVE send an empty string as the
        // instance id.
        this.refreshButton = this.addRenderableWidget(Button.builder(
                Component.translatable("gui.cobblemonrealms.arena.spectate.refresh"),
                button -> WalletNet.sendToServer(new CRCorePayloads.ArenaSpectateActionC2S(
                        CRCorePayloads.ArenaSpectateAction.REFRESH,
                        ""
                ))
        ).bounds(centerX - 140, this.height - 40, 90, 20).build());

        this.leaveButton = this.addRenderableWidget(Button.builder(
                Component.translatable("gui.cobblemonrealms.arena.spectate.leave"),
                button -> {
                    WalletNet.sendToServer(new CRCorePayloads.ArenaSpectateActionC2S(
                            CRCorePayloads.ArenaSpectateAction.LEAVE,
                            ""
                    ));
                    // Leaving closes every screen instead of returning to the parent, unlike the
                    // close button.
                    if (this.minecraft != null) {
                        this.minecraft.setScreen(null);
                    }
                }
        ).bounds(centerX - 45, this.height - 40, 90, 20).build());

        this.closeButton = this.addRenderableWidget(Button.builder(
                Component.translatable("gui.cobblemonrealms.arena.spectate.close"),
                button -> this.onClose()
        ).bounds(centerX + 50, this.height - 40, 90, 20).build());

        this.previousPageButton = this.addRenderableWidget(Button.builder(
                Component.literal("<"),
                button -> {
                    if (this.pageIndex > 0) {
                        this.pageIndex--;
                        this.rebuildWidgets();
                    }
                }
        ).bounds(centerX - 170, this.height - 40, 20, 20).build());
        // The active flags are set only when the buttons are built. Each page change rebuilds, so
        // they stay current, and the checks inside the lambdas guard as well.
        this.previousPageButton.active = this.pageIndex > 0;

        // The next-page lambda captures this maxPage. It is recomputed on every rebuild, including
        // the rebuild that follows applyState.
        int maxPage = Math.max(0, (this.entries.size() - 1) / ENTRIES_PER_PAGE);
        this.nextPageButton = this.addRenderableWidget(Button.builder(
                Component.literal(">"),
                button -> {
                    if (this.pageIndex < maxPage) {
                        this.pageIndex++;
                        this.rebuildWidgets();
                    }
                }
        ).bounds(centerX + 150, this.height - 40, 20, 20).build());
        this.nextPageButton.active = this.pageIndex < maxPage;
    }

    /**
     * An entry whose trainerName is exactly "PvP Match" is labelled with challengerName and state
     * only. Any other entry reads "challenger vs trainer - state".
     */
    private Component buttonLabel(CRCorePayloads.ArenaSpectateEntry entry) {
        if ("PvP Match".equals(entry.trainerName())) {
            return Component.literal(entry.challengerName())
                    .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(entry.state()).withStyle(ChatFormatting.AQUA));
        }
        return Component.literal(entry.challengerName())
                .append(Component.literal(" vs ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(entry.trainerName()).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(entry.state()).withStyle(ChatFormatting.AQUA));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then the widgets through super.render, then the title, tooltip and
        // page text on top.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        guiGraphics.drawCenteredString(this.font, this.title, centerX, 18, 0xFFFFFF);
        // With no entries, only the empty message is drawn, and neither the tooltip nor the page
        // counter appears.
        if (this.entries.isEmpty()) {
            guiGraphics.drawCenteredString(this.font, Component.translatable("gui.cobblemonrealms.arena.spectate.empty"), centerX, this.height / 2 - 10, 0xAAAAAA);
            return;
        }
        int start = this.pageIndex * ENTRIES_PER_PAGE;

        List<FormattedCharSequence> tooltip = tooltipAt(mouseX, mouseY, start);
        if (!tooltip.isEmpty()) {
            guiGraphics.renderTooltip(this.font, tooltip, mouseX, mouseY);
        }
        // Total pages is the ceiling of size / 6, for example (13 + 5) / 6 = 3. It never drops
        // below 1, and the current page is shown one-based.
        guiGraphics.drawCenteredString(this.font, Component.translatable(
                "gui.cobblemonrealms.arena.spectate.page",
                this.pageIndex + 1,
                Math.max(1, (this.entries.size() + ENTRIES_PER_PAGE - 1) / ENTRIES_PER_PAGE)
        ), centerX, this.height - 55, 0xAAAAAA);
    }

    /**
     * Finds the first visible entry row under the mouse and builds its six detail lines. When no
     * row is hit, it falls back to the two-line tooltips of the refresh, leave and close buttons.
     * The paging buttons have no tooltip, and nothing hovered gives an empty list.
     */
    private List<FormattedCharSequence> tooltipAt(int mouseX, int mouseY, int startIndex) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int centerX = this.width / 2;
        int buttonWidth = 280;
        int buttonHeight = 20;
        int startY = 50;

        for (int i = 0; i < ENTRIES_PER_PAGE; i++) {
            int entryIndex = startIndex + i;
            if (entryIndex >= this.entries.size()) {
                break;
            }
            int y = startY + i * 24;
            int x = centerX - buttonWidth / 2;
            // The bounds are inclusive, so the pixel at x + 280 or y + 20 still counts as inside
            // the row.
            if (mouseX < x || mouseX > x + buttonWidth || mouseY < y || mouseY > y + buttonHeight) {
                continue;
            }

            CRCorePayloads.ArenaSpectateEntry entry = this.entries.get(entryIndex);
            lines.add(Component.literal("PvP Match".equals(entry.trainerName())
                    ? entry.challengerName()
                    : entry.challengerName() + " vs " + entry.trainerName()).withStyle(ChatFormatting.GOLD).getVisualOrderText());
            lines.add(Component.translatable("gui.cobblemonrealms.arena.spectate.tooltip.type", entry.arenaType()).getVisualOrderText());
            lines.add(Component.translatable("gui.cobblemonrealms.arena.spectate.tooltip.state", entry.state()).getVisualOrderText());
            // regionIndex is shown one-based.
            lines.add(Component.translatable("gui.cobblemonrealms.arena.spectate.tooltip.room", entry.regionIndex() + 1).getVisualOrderText());
            // A negative level cap is shown as "?".
            lines.add(Component.translatable("gui.cobblemonrealms.arena.spectate.tooltip.level_cap",
                    entry.levelCap() >= 0 ? Integer.toString(entry.levelCap()) : "?").getVisualOrderText());
            lines.add(Component.translatable("gui.cobblemonrealms.arena.spectate.tooltip.spectators", entry.spectatorCount()).getVisualOrderText());
            break;
        }

        // An entry tooltip takes priority over the bottom-button checks.
        if (!lines.isEmpty()) {
            return lines;
        }

        if (isHovering(this.refreshButton, mouseX, mouseY)) {
            lines.add(Component.translatable("gui.cobblemonrealms.arena.spectate.tooltip.refresh").withStyle(ChatFormatting.YELLOW).getVisualOrderText());
            lines.add(Component.translatable("gui.cobblemonrealms.arena.spectate.tooltip.refresh.detail").getVisualOrderText());
            return lines;
        }
        if (isHovering(this.leaveButton, mouseX, mouseY)) {
            lines.add(Component.translatable("gui.cobblemonrealms.arena.spectate.tooltip.leave").withStyle(ChatFormatting.YELLOW).getVisualOrderText());
            lines.add(Component.translatable("gui.cobblemonrealms.arena.spectate.tooltip.leave.detail").getVisualOrderText());
            return lines;
        }
        if (isHovering(this.closeButton, mouseX, mouseY)) {
            lines.add(Component.translatable("gui.cobblemonrealms.arena.spectate.tooltip.close").withStyle(ChatFormatting.YELLOW).getVisualOrderText());
            lines.add(Component.translatable("gui.cobblemonrealms.arena.spectate.tooltip.close.detail").getVisualOrderText());
            return lines;
        }
        return lines;
    }

    /**
     * The null check covers the button fields, which stay unset until the first rebuild. The right
     * and bottom edges are inclusive, like the row test.
     */
    private static boolean isHovering(Button button, int mouseX, int mouseY) {
        return button != null
                && mouseX >= button.getX()
                && mouseX <= button.getX() + button.getWidth()
                && mouseY >= button.getY()
                && mouseY <= button.getY() + button.getHeight();
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one. Both the close button and a successful join
        // go through here.
        Minecraft.getInstance().setScreen(this.parent);
    }
}
