/*
 * Client screen that shows the arena PvP entries sent by the server as a two-column, paged grid of
 * join buttons, with refresh, close and page controls in a footer. Server state arrives through
 * applyState, which stores an immutable copy, clamps the current page and rebuilds the widgets if
 * the screen is already open. Clicking an entry sends a JOIN action with that entry's arena type
 * id and returns to the parent screen. Refresh sends a REFRESH action and leaves the screen open
 * for the next state. The grid geometry is computed twice, in rebuildWidgets and in tooltipAt, so
 * both must stay in step for hover tooltips to line up with the buttons.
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

public final class ArenaPvpScreen extends Screen {
    private static final int COLUMNS = 2;
    /**
     * Together with COLUMNS this gives 18 entries per page (2 × 9).
     */
    private static final int MAX_ROWS = 9;
    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    private static final int COLUMN_GAP = 12;
    /**
     * One pixel of gap between rows, so row r sits at y = CONTENT_START_Y + r × 21.
     */
    private static final int ROW_SPACING = BUTTON_HEIGHT + 1;
    private static final int CONTENT_START_Y = 42;
    /**
     * Footer buttons sit 40 px above the bottom edge and the page label 55 px above it, which
     * keeps the label clear of the 20 px tall buttons.
     */
    private static final int FOOTER_Y_OFFSET = 40;
    private static final int PAGE_LABEL_Y_OFFSET = 55;

    private final Screen parent;
    /**
     * Starts empty, so render shows the empty message until the first state arrives. The list is
     * replaced as a whole and never mutated.
     */
    private List<CRCorePayloads.ArenaPvpEntry> entries = List.of();
    /**
     * Zero-based page index, kept within 0..maxPage by applyState and the page buttons.
     */
    private int pageIndex = 0;

    private Button refreshButton;
    private Button closeButton;
    private Button previousPageButton;
    private Button nextPageButton;

    public ArenaPvpScreen(Screen parent) {
        super(Component.translatable("gui.cobblemonrealms.arena.pvp.title"));
        this.parent = parent;
    }

    /**
     * maxPage uses truncating division: 0 entries gives (−1)/18 = 0, 18 entries give 0 and 19 give
     * 1. A page beyond the new last page is pulled back, so page 2 with 10 entries drops to page
     * 0. Widgets are rebuilt only once minecraft is set, because before init the screen has no
     * size and init builds them anyway.
     */
    public void applyState(CRCorePayloads.ArenaPvpStateS2C payload) {
        this.entries = List.copyOf(payload.entries());
        int maxPage = Math.max(0, (entries.size() - 1) / entriesPerPage());
        this.pageIndex = Math.min(this.pageIndex, maxPage);
        if (minecraft != null) {
            rebuildWidgets();
        }
    }

    @Override
    protected void init() {
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        // Removes every earlier widget, including old page buttons whose click handlers captured a
        // stale maxPage.
        this.clearWidgets();

        int centerX = this.width / 2;
        // The grid is 412 px wide (2 × 200 + 12) and centred, so startX = centerX − 206.
        int contentWidth = COLUMNS * BUTTON_WIDTH + COLUMN_GAP;
        int startX = centerX - contentWidth / 2;
        int perPage = entriesPerPage();
        int start = pageIndex * perPage;

        for (int i = 0; i < perPage; i++) {
            int entryIndex = start + i;
            if (entryIndex >= entries.size()) {
                break;
            }

            CRCorePayloads.ArenaPvpEntry entry = entries.get(entryIndex);
            // Entries fill row by row. Slot i = 5 lands in column 1, row 2, at x = startX + 212
            // and y = 42 + 2 × 21 = 84.
            int column = i % COLUMNS;
            int row = i / COLUMNS;
            int x = startX + column * (BUTTON_WIDTH + COLUMN_GAP);
            int y = CONTENT_START_Y + row * ROW_SPACING;

            // The handler captures this entry, so the id it sends is the one shown on the button
            // even if entries is replaced later. The screen closes right after sending.
            this.addRenderableWidget(Button.builder(buttonLabel(entry), button -> {
                WalletNet.sendToServer(new CRCorePayloads.ArenaPvpActionC2S(
                        CRCorePayloads.ArenaPvpAction.JOIN,
                        entry.arenaTypeId()));
                this.onClose();
            }).bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }

        // Refresh sends an empty arena id and keeps the screen open; new state reaches the screen
        // through applyState.
        this.refreshButton = this.addRenderableWidget(Button.builder(
                Component.translatable("gui.cobblemonrealms.arena.pvp.refresh"),
                button -> WalletNet.sendToServer(new CRCorePayloads.ArenaPvpActionC2S(
                        CRCorePayloads.ArenaPvpAction.REFRESH,
                        "")))
                .bounds(centerX - 95, this.height - FOOTER_Y_OFFSET, 90, BUTTON_HEIGHT)
                .build());
        this.closeButton = this.addRenderableWidget(Button.builder(
                Component.translatable("gui.cobblemonrealms.arena.pvp.close"),
                button -> this.onClose())
                .bounds(centerX + 5, this.height - FOOTER_Y_OFFSET, 90, BUTTON_HEIGHT)
                .build());

        // Same page count as in applyState. The arrows are added only when there is more than one
        // page; otherwise the fields are nulled so no button from an earlier build is kept.
        int maxPage = Math.max(0, (entries.size() - 1) / perPage);
        this.previousPageButton = null;
        this.nextPageButton = null;
        if (maxPage > 0) {
            this.previousPageButton = this.addRenderableWidget(Button.builder(Component.literal("<"), button -> {
                // This guard and the active flag below both stop paging outside 0..maxPage. Each
                // step rebuilds the widgets to show the new slice of entries.
                if (pageIndex > 0) {
                    pageIndex--;
                    rebuildWidgets();
                }
            }).bounds(centerX - 125, this.height - FOOTER_Y_OFFSET, 20, BUTTON_HEIGHT).build());
            this.previousPageButton.active = pageIndex > 0;

            this.nextPageButton = this.addRenderableWidget(Button.builder(Component.literal(">"), button -> {
                if (pageIndex < maxPage) {
                    pageIndex++;
                    rebuildWidgets();
                }
            }).bounds(centerX + 105, this.height - FOOTER_Y_OFFSET, 20, BUTTON_HEIGHT).build());
            this.nextPageButton.active = pageIndex < maxPage;
        }
    }

    /**
     * The label reads "name - state": the state is gold when occupied and green otherwise,
     * followed by a yellow " *" for a recent unlock.
     */
    private Component buttonLabel(CRCorePayloads.ArenaPvpEntry entry) {
        return Component.literal(entry.arenaTypeName())
                .append(Component.literal(" - ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(entry.visualState()).withStyle(entry.occupied() ? ChatFormatting.GOLD : ChatFormatting.GREEN))
                .append(entry.recentUnlock() ? Component.literal(" *").withStyle(ChatFormatting.YELLOW) : Component.empty());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first, then super.render draws the widgets, then the title and
        // tooltip go on top.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        guiGraphics.drawCenteredString(this.font, this.title, centerX, 18, 0xFFFFFF);

        // With no entries only the message is drawn after the title. The footer buttons still
        // appear because super.render has already run.
        if (entries.isEmpty()) {
            guiGraphics.drawCenteredString(this.font, Component.translatable("gui.cobblemonrealms.arena.pvp.empty"), centerX, this.height / 2 - 10, 0xAAAAAA);
            return;
        }

        int perPage = entriesPerPage();
        int start = pageIndex * perPage;
        List<FormattedCharSequence> tooltip = tooltipAt(mouseX, mouseY, start);
        if (!tooltip.isEmpty()) {
            guiGraphics.renderTooltip(this.font, tooltip, mouseX, mouseY);
        }

        // The page label appears only when there is more than one page. Total pages is a ceiling
        // division: 19 entries gives (19 + 17) / 18 = 2, shown alongside pageIndex + 1.
        if (entries.size() > perPage) {
            guiGraphics.drawCenteredString(
                    this.font,
                    Component.translatable(
                            "gui.cobblemonrealms.arena.pvp.page",
                            pageIndex + 1,
                            Math.max(1, (entries.size() + perPage - 1) / perPage)),
                    centerX,
                    this.height - PAGE_LABEL_Y_OFFSET,
                    0xAAAAAA);
        }
    }

    /**
     * Returns the tooltip for the entry slot under the mouse, otherwise for the refresh or close
     * button, otherwise an empty list, which render skips. Slot bounds are rebuilt from the same
     * constants as rebuildWidgets and include the right and bottom edges.
     */
    private List<FormattedCharSequence> tooltipAt(int mouseX, int mouseY, int startIndex) {
        List<FormattedCharSequence> lines = new ArrayList<>();

        int centerX = this.width / 2;
        int contentWidth = COLUMNS * BUTTON_WIDTH + COLUMN_GAP;
        int startX = centerX - contentWidth / 2;
        int perPage = entriesPerPage();

        for (int i = 0; i < perPage; i++) {
            int entryIndex = startIndex + i;
            if (entryIndex >= entries.size()) {
                break;
            }

            int column = i % COLUMNS;
            int row = i / COLUMNS;
            int x = startX + column * (BUTTON_WIDTH + COLUMN_GAP);
            int y = CONTENT_START_Y + row * ROW_SPACING;
            if (mouseX < x || mouseX > x + BUTTON_WIDTH || mouseY < y || mouseY > y + BUTTON_HEIGHT) {
                continue;
            }

            CRCorePayloads.ArenaPvpEntry entry = entries.get(entryIndex);
            lines.add(Component.literal(entry.arenaTypeName()).withStyle(ChatFormatting.GOLD).getVisualOrderText());
            lines.add(Component.translatable("gui.cobblemonrealms.arena.pvp.tooltip.state", entry.visualState()).getVisualOrderText());
            lines.add(Component.translatable("gui.cobblemonrealms.arena.pvp.tooltip.room", entry.roomLabel()).getVisualOrderText());
            lines.add(Component.translatable("gui.cobblemonrealms.arena.pvp.tooltip.players", entry.playerCount()).getVisualOrderText());
            lines.add(Component.translatable("gui.cobblemonrealms.arena.pvp.tooltip.spectators", entry.spectatorCount()).getVisualOrderText());
            lines.add(Component.translatable(
                    entry.occupied()
                            ? "gui.cobblemonrealms.arena.pvp.tooltip.join_existing"
                            : "gui.cobblemonrealms.arena.pvp.tooltip.create_new").getVisualOrderText());
            if (entry.recentUnlock()) {
                lines.add(Component.translatable("gui.cobblemonrealms.arena.pvp.tooltip.recent_unlock")
                        .withStyle(ChatFormatting.YELLOW)
                        .getVisualOrderText());
            }
            // Slots do not overlap, so the first hit is the only one.
            break;
        }

        if (!lines.isEmpty()) {
            return lines;
        }

        if (isHovering(refreshButton, mouseX, mouseY)) {
            lines.add(Component.translatable("gui.cobblemonrealms.arena.pvp.tooltip.refresh")
                    .withStyle(ChatFormatting.YELLOW)
                    .getVisualOrderText());
            lines.add(Component.translatable("gui.cobblemonrealms.arena.pvp.tooltip.refresh.detail").getVisualOrderText());
            return lines;
        }

        if (isHovering(closeButton, mouseX, mouseY)) {
            lines.add(Component.translatable("gui.cobblemonrealms.arena.pvp.tooltip.close")
                    .withStyle(ChatFormatting.YELLOW)
                    .getVisualOrderText());
            lines.add(Component.translatable("gui.cobblemonrealms.arena.pvp.tooltip.close.detail").getVisualOrderText());
            return lines;
        }

        return lines;
    }

    /**
     * Checks for null because the button fields are unset until the first rebuild. Edges count as
     * inside, matching the slot test in tooltipAt.
     */
    private static boolean isHovering(Button button, int mouseX, int mouseY) {
        return button != null
                && mouseX >= button.getX()
                && mouseX <= button.getX() + button.getWidth()
                && mouseY >= button.getY()
                && mouseY <= button.getY() + button.getHeight();
    }

    /**
     * Fixed at 18. Being non-zero keeps every division by the page size defined.
     */
    private static int entriesPerPage() {
        return COLUMNS * MAX_ROWS;
    }

    @Override
    public void onClose() {
        // Returns to the screen given to the constructor; join buttons also come through here
        // after sending their action.
        Minecraft.getInstance().setScreen(this.parent);
    }
}
