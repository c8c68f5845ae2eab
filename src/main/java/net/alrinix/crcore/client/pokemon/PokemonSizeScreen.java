/*
 * Client screen where the player picks a party slot, previews a new size for that Pokémon next to
 * their own character on a block grid, and pays to apply it. The constructor takes the server's
 * open payload (party list and funds) and preselects the first present slot. init lays out the
 * widgets, and the slider maps its 0..1 position to a scale through a piecewise track. Confirm
 * sends an APPLY action. The server's reply reaches applyResult, which either returns to the
 * parent screen or shows an error. Closing any other way sends CANCEL. selectedSlot,
 * selectedScale, availableFunds and lastError are shared by updateControls and the render methods.
 */
package net.alrinix.crcore.client.pokemon;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.gui.PokemonGuiUtilsKt;
import com.cobblemon.mod.common.client.gui.ProfileTransformType;
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.cobblemon.mod.common.client.settings.ServerSettings;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.alrinix.crcore.network.PokemonSizePayloads;
import net.alrinix.crcore.network.WalletNet;
import net.alrinix.crcore.shop.PokemonSizeShopServerLogic;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PokemonSizeScreen extends Screen {
    /**
     * Five equal bands over the server's intrinsic size range; used for the category shown for a
     * target scale, the markers above the slider and their tooltips.
     */
    private static final String[] CATEGORY_LABELS = {"XS", "S", "M", "L", "XL"};
    /**
     * The server's natural size range fills slider positions 0.34 to 0.66. The shop minimum up to
     * that range maps below it, and the range up to the shop maximum maps above it.
     */
    private static final float NORMAL_TRACK_START = 34.0F / 100.0F;
    private static final float NORMAL_TRACK_END = 66.0F / 100.0F;
    /**
     * Upper bound on preview pixels per block, so small Pokémon in a large viewport are not drawn
     * huge.
     */
    private static final float MAX_COMPARISON_RENDER_SCALE = 42.0F;
    /**
     * Only this fraction of the viewport's width and height is used when fitting the comparison.
     */
    private static final float PREVIEW_FIT_MARGIN = 0.72F;
    private static final float AERODACTYL_WINGSPAN_BLOCKS_AT_096 = 7.0F;
    /**
     * Evaluates to 1.0 block, the width reserved for the player in the comparison layout.
     */
    private static final float PLAYER_PREVIEW_WIDTH_BLOCKS = 0.6F / 0.6F;
    /**
     * Horizontal space, in blocks, between the player and the Pokémon.
     */
    private static final float COMPARISON_GAP_BLOCKS = 0.55F;
    private static final float REFERENCE_SCALE = 0.96F;

    private final Screen parent;
    private final List<PokemonSizePayloads.PartyEntry> party;
    /**
     * Shared by getProfileScale, which sets its aspects, and drawProfilePokemon, which renders
     * with it in the same frame.
     */
    private final FloatingState renderState = new FloatingState();
    /**
     * Replaced by each server result, so the price check in updateControls uses the latest
     * balance.
     */
    private long availableFunds;
    /**
     * -1 means nothing selected; selectedEntry then returns null and most controls stay disabled.
     */
    private int selectedSlot = -1;
    /**
     * Target scale. The slider path stores it rounded. Slot selection stores the entry's raw
     * modifier, so readers wrap it in roundScale.
     */
    private float selectedScale = 1.0F;
    /**
     * Cleared whenever the slot or slider changes, so an old server error does not stay on screen
     * after new input.
     */
    private Component lastError;

    /**
     * Layout fields below are all recomputed each time init runs and are read by the render
     * helpers.
     */
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    /**
     * True when the panel is at least 540 by 270. Settings then sit in the left third and the
     * preview in the right two thirds. Otherwise a compact single-column layout is used.
     */
    private boolean threeColumnLayout;
    private int slotY;
    private int slotHeight;
    private int contentTop;
    private int previewTop;
    private int previewBottom;
    private int currentInfoY;
    private int targetInfoY;
    private int markerY;
    private int sliderY;
    private int minMaxY;
    private int fundsY;
    private int actionY;
    private int actionHeight;

    private final Button[] partyButtons = new Button[6];
    private Button confirmButton;
    private SizeSlider sizeSlider;
    /**
     * Set only by a successful result; onClose checks it so no CANCEL follows an applied purchase.
     */
    private boolean closedByResult;

    public PokemonSizeScreen(Screen parent, PokemonSizePayloads.OpenS2C payload) {
        super(Component.translatable("gui.cobblemonrealms.size.title"));
        this.parent = parent;
        this.party = payload.party();
        this.availableFunds = payload.availableFunds();
        // Scans at most six entries and stops at the first present one. If none is present, the
        // slot stays -1 and the scale stays 1.0.
        for (int i = 0; i < Math.min(6, party.size()); i++) {
            if (party.get(i).present()) {
                selectedSlot = i;
                selectedScale = party.get(i).scaleModifier();
                break;
            }
        }
    }

    @Override
    protected void init() {
        super.init();
        // Panel is at most 760 by 360, with at least 8 px of margin on each side. For example, a
        // 400 by 300 window gives 384 by 284, which is below the 540 width threshold, so the
        // compact layout is used.
        panelWidth = Math.min(760, width - 16);
        panelHeight = Math.min(360, height - 16);
        panelLeft = (width - panelWidth) / 2;
        panelTop = (height - panelHeight) / 2;
        threeColumnLayout = panelWidth >= 540 && panelHeight >= 270;

        if (threeColumnLayout) {
            slotY = panelTop + 31;
            slotHeight = 20;
            contentTop = panelTop + 53;
            previewTop = panelTop + 68;
            previewBottom = panelTop + panelHeight - 138;
            currentInfoY = contentTop + 23;
            targetInfoY = contentTop + 37;
            sliderY = panelTop + panelHeight - 82;
            markerY = sliderY - 16;
            minMaxY = sliderY + 23;
            fundsY = panelTop + panelHeight - 45;
            actionY = panelTop + panelHeight - 28;
            actionHeight = 20;
        } else {
            slotY = panelTop + 24;
            slotHeight = 16;
            contentTop = panelTop + 42;
            currentInfoY = panelTop + 42;
            // The compact layout shows current and target on one combined line, so both Y
            // positions coincide.
            targetInfoY = currentInfoY;
            previewTop = panelTop + 55;
            sliderY = panelTop + panelHeight - 62;
            // In compact mode the preview ends just above the category markers, which sit 16 px
            // above the slider.
            previewBottom = sliderY - 17;
            markerY = sliderY - 16;
            minMaxY = sliderY + 19;
            fundsY = panelTop + panelHeight - 32;
            actionY = panelTop + panelHeight - 22;
            actionHeight = 18;
        }

        int slotGap = 3;
        // Slot width is (panelWidth - 47) / 6 clamped to 20..28. At panelWidth 760 that is 118, so
        // 28 is used, and the row is 28*6 + 15 = 183 px wide, centred.
        int slotWidth = Math.min(28, Math.max(20, (panelWidth - 32 - slotGap * 5) / 6));
        int slotsWidth = slotWidth * 6 + slotGap * 5;
        int slotsLeft = panelLeft + (panelWidth - slotsWidth) / 2;
        for (int slot = 0; slot < 6; slot++) {
            // The loop index is copied into a final local so each button's lambda selects its own
            // slot.
            final int selected = slot;
            // Slots past the end of the party list or marked absent get a disabled button.
            boolean present = slot < party.size() && party.get(slot).present();
            Button button = Button.builder(Component.literal(Integer.toString(slot + 1)), b -> selectSlot(selected))
                    .bounds(slotsLeft + slot * (slotWidth + slotGap), slotY, slotWidth, slotHeight)
                    .build();
            button.active = present;
            partyButtons[slot] = addRenderableWidget(button);
        }

        int sliderX = panelLeft + 14;
        int sliderWidth = panelWidth - 28;
        int sliderHeight = threeColumnLayout ? 20 : 16;
        // Starts at the track position of the preselected scale; each user drag reports back
        // through setSelectedScale.
        sizeSlider = addRenderableWidget(new SizeSlider(
                sliderX,
                sliderY,
                sliderWidth,
                sliderHeight,
                scaleToTrack(selectedScale),
                this::setSelectedScale
        ));

        addRenderableWidget(Button.builder(Component.translatable("gui.cobblemonrealms.size.cancel"), b -> onClose())
                .bounds(panelLeft + 12, actionY, Math.min(110, panelWidth / 3), actionHeight)
                .build());
        // Right-aligned with the same width as Cancel. The offset is the width plus 12, so its
        // right edge is always 12 px inside the panel.
        confirmButton = addRenderableWidget(Button.builder(Component.translatable("gui.cobblemonrealms.size.confirm"), b -> confirm())
                .bounds(panelLeft + panelWidth - Math.min(122, panelWidth / 3 + 12), actionY, Math.min(110, panelWidth / 3), actionHeight)
                .build());
        // Runs after the slider and confirm button exist, because updateControls skips any control
        // that is still null.
        updateControls();
    }

    private void selectSlot(int slot) {
        // Ignores absent or out-of-range slots, keeping the current selection.
        if (slot < 0 || slot >= party.size() || !party.get(slot).present()) {
            return;
        }
        selectedSlot = slot;
        selectedScale = party.get(slot).scaleModifier();
        lastError = null;
        // Moves the slider without firing its change callback, so selectedScale keeps the entry's
        // own unrounded modifier.
        sizeSlider.setScale(selectedScale);
        updateControls();
    }

    private void setSelectedScale(float scale) {
        // Rounded to hundredths within the shop range before it is stored, so the preview and the
        // confirm check see the value that would be sent.
        selectedScale = roundScale(scale);
        lastError = null;
        updateControls();
    }

    private void updateControls() {
        boolean selected = selectedEntry() != null;
        // Alpha Pokémon lock both the slider and confirm; drawScaleDetails shows the locked
        // message instead.
        boolean alpha = selected && selectedEntry().alpha();
        if (sizeSlider != null) {
            sizeSlider.active = selected && !alpha;
        }
        if (confirmButton != null) {
            // With no selection the fallback value is irrelevant, because the selected flag
            // already disables the button.
            float current = selected ? selectedEntry().scaleModifier() : selectedScale;
            // Confirm needs a selection, a non-alpha entry, funds at least the price, and a real
            // change of at least 0.005. For example, current 1.00 and slider 1.004 round to the
            // same value, so the button stays disabled.
            confirmButton.active = selected && !alpha
                    && availableFunds >= PokemonSizeShopServerLogic.PRICE
                    && Math.abs(roundScale(selectedScale) - current) >= 0.005F;
        }
        for (int i = 0; i < partyButtons.length; i++) {
            // The current slot's label is shown in brackets, e.g. "[2]". Absent slots keep their
            // plain number.
            if (partyButtons[i] != null && i < party.size() && party.get(i).present()) {
                partyButtons[i].setMessage(Component.literal((i == selectedSlot ? "[" : "") + (i + 1) + (i == selectedSlot ? "]" : "")));
            }
        }
    }

    private void confirm() {
        if (selectedSlot < 0 || selectedSlot >= party.size()) {
            return;
        }
        // Sends the slot and the rounded target. The server decides success and charges funds,
        // then replies through applyResult.
        WalletNet.sendToServer(new PokemonSizePayloads.ActionC2S(
                PokemonSizePayloads.Action.APPLY,
                selectedSlot,
                roundScale(selectedScale)
        ));
        if (confirmButton != null) {
            // Disabled so the purchase cannot be sent twice while waiting. A failed result
            // re-enables it through updateControls.
            confirmButton.active = false;
        }
    }

    public void applyResult(PokemonSizePayloads.ResultS2C result) {
        // The balance is updated before branching, so a failure still shows the server's current
        // funds.
        availableFunds = result.availableFunds();
        if (result.success()) {
            // Flag is set before leaving, so a later onClose call skips CANCEL.
            closedByResult = true;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                // Shown as an overlay message; the translation gets the applied scale and the
                // price as its two arguments.
                mc.player.displayClientMessage(Component.translatable(
                        result.messageKey(),
                        formatScale(result.appliedScale()),
                        PokemonSizeShopServerLogic.PRICE
                ), true);
            }
            mc.setScreen(parent);
            return;
        }
        // On failure the screen stays open with the server's message key shown as the error, and
        // buttons are re-evaluated with the new funds.
        lastError = Component.translatable(result.messageKey());
        updateControls();
    }

    @Override
    public void onClose() {
        if (!closedByResult) {
            // Tells the server the session ended without a purchase; the slot and scale arguments
            // are placeholders.
            WalletNet.sendToServer(new PokemonSizePayloads.ActionC2S(PokemonSizePayloads.Action.CANCEL, -1, 0.0F));
        }
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    /**
     * Left empty so the automatic background call during super.render does nothing; render draws
     * the background itself before the panel.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: background, then panel and title, then preview and text, then
        // super.render draws the widgets on top of everything.
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, 0xFF101118);
        graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + 1, 0xFF8050C8);
        graphics.drawCenteredString(font, title, panelLeft + panelWidth / 2, panelTop + (threeColumnLayout ? 9 : 5), 0xFFFFFFFF);
        graphics.drawCenteredString(font, Component.translatable("gui.cobblemonrealms.size.party"), panelLeft + panelWidth / 2, slotY - (threeColumnLayout ? 10 : 9), 0xFFB6B6C7);

        drawPreview(graphics, partialTick);
        drawScaleDetails(graphics, mouseX, mouseY);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Sizes the Pokémon from its hitbox and target scale, fits pixels per block so the player and
     * Pokémon both fit, then draws grid, player, Pokémon and labels. Early returns leave only
     * labels when there is no entry or the species cannot be resolved.
     */
    private void drawPreview(GuiGraphics graphics, float partialTick) {
        int stageLeft;
        int stageRight;
        if (threeColumnLayout) {
            // Divider at one third; the left third holds the settings text from drawScaleDetails.
            int settingsDivider = panelLeft + panelWidth / 3;
            graphics.fill(settingsDivider, contentTop, settingsDivider + 1, previewBottom, 0xFF353541);
            stageLeft = settingsDivider + 7;
            stageRight = panelLeft + panelWidth - 8;
            graphics.drawCenteredString(font, Component.translatable("gui.cobblemonrealms.size.comparison"), (stageLeft + stageRight) / 2, contentTop + 2, 0xFFE0E0EA);
        } else {
            stageLeft = panelLeft + 8;
            stageRight = panelLeft + panelWidth - 8;
            PokemonSizePayloads.PartyEntry selected = selectedEntry();
            // The compact layout has no settings column, so current, target and category share
            // this one line.
            String current = selected == null ? "--" : formatScale(selected.scaleModifier());
            graphics.drawCenteredString(font, Component.translatable(
                    "gui.cobblemonrealms.size.compact_target",
                    current,
                    formatScale(roundScale(selectedScale)),
                    categoryForScale(selectedScale)
            ), panelLeft + panelWidth / 2, currentInfoY, 0xFFE0E0EA);
        }

        Minecraft mc = Minecraft.getInstance();
        PokemonSizePayloads.PartyEntry entry = selectedEntry();
        Species species = getSpecies(entry);
        // Defaults of 1.0 keep the grid and player laid out when there is no Pokémon to measure.
        float pokemonModelWidth = 1.0F;
        float pokemonModelHeight = 1.0F;
        float baseScale = 1.0F;
        float effectiveScale = 1.0F;
        if (entry != null && species != null) {
            FormData form = species.getForm(Set.copyOf(entry.aspects()));
            baseScale = Math.max(0.01F, form.getBaseScale());
            // Hitbox width and height are scaled by the form's base scale and multiplied by 3 and
            // 1.5 to give the preview footprint in blocks, each at least 0.1.
            pokemonModelWidth = Math.max(0.1F, form.getHitbox().width() * baseScale * 3.0F);
            pokemonModelHeight = Math.max(0.1F, form.getHitbox().height() * baseScale * 1.5F);
            if (species.getResourceIdentifier().getPath().equals("aerodactyl")) {
                // Wingspan was measured at the reference scale; normalize it to scale 1.0
                pokemonModelWidth = AERODACTYL_WINGSPAN_BLOCKS_AT_096 / REFERENCE_SCALE;
            }
            // Floored at 0.05 so the division below never divides by zero or a tiny modifier.
            float currentModifier = Math.max(0.05F, entry.scaleModifier());
            // Non-alpha entries scale the current effective size by target/current. For example,
            // effective 1.2, modifier 1.0 and target 1.5 give 1.8. Alpha entries keep their
            // current size.
            effectiveScale = entry.alpha()
                    ? entry.effectiveScale()
                    : entry.effectiveScale() * roundScale(selectedScale) / currentModifier;
        }

        int actorLabelY = previewTop;
        int modelTop = actorLabelY + 12;
        // Floor is 3 px above the preview bottom but always at least 1 px below the model top.
        int floorY = Math.max(modelTop + 1, previewBottom - 3);
        int axisWidth = 29;
        // Reserves 29 px at the left of the stage for the block-count axis and its labels.
        int modelLeft = Math.min(stageRight - 1, stageLeft + axisWidth);
        int modelRight = Math.max(modelLeft + 1, stageRight);
        int modelViewportHeight = Math.max(1, floorY - modelTop);
        // The result is used as pixels per block for the grid, for player placement and as the
        // model render scale.
        float renderScale = comparisonRenderScale(
                modelRight - modelLeft,
                modelViewportHeight,
                pokemonModelWidth,
                pokemonModelHeight,
                effectiveScale
        );

        float pixelsPerBlock = renderScale;
        float visiblePokemonScale = Math.max(0.0F, effectiveScale);
        float playerWidth = PLAYER_PREVIEW_WIDTH_BLOCKS;
        float pokemonWidth = pokemonModelWidth * visiblePokemonScale;
        float gap = COMPARISON_GAP_BLOCKS;
        float totalWidth = playerWidth + gap + pokemonWidth;
        float stageCenter = (modelLeft + modelRight) / 2.0F;
        // Centres the group of player, gap and Pokémon on the stage. At 20 px per block with a
        // 2-block-wide Pokémon, the group is 3.55 blocks (71 px). playerX is then 25.5 px left of
        // centre and pokemonX 15.5 px right of it.
        float playerX = stageCenter - totalWidth * renderScale / 2.0F + playerWidth * renderScale / 2.0F;
        float pokemonX = playerX + (playerWidth / 2.0F + gap + pokemonWidth / 2.0F) * renderScale;

        // The grid is drawn before both models so they appear in front of its lines.
        drawComparisonGrid(graphics, stageLeft, modelLeft, modelRight, modelTop, floorY, pixelsPerBlock);

        if (mc.player != null) {
            float playerHeight = mc.player.getBbHeight();
            // Centre Y is half the player's scaled height above the floor, so the feet rest on the
            // floor line.
            float playerCenterY = floorY - playerHeight * renderScale / 2.0F;
            // Scissor to the model viewport, one pixel past the floor, so an oversized model
            // cannot spill over the axis or the controls.
            graphics.enableScissor(modelLeft, modelTop, modelRight, floorY + 1);
            InventoryScreen.renderEntityInInventory(
                    graphics,
                    playerX,
                    playerCenterY,
                    renderScale,
                    new Vector3f(0.0F, playerHeight / 2.0F + 0.0625F, 0.0F),
                    new Quaternionf().rotationXYZ(0.0F, (float) Math.PI, (float) Math.PI),
                    new Quaternionf().rotationX((float) Math.toRadians(15.0)),
                    mc.player
            );
            graphics.disableScissor();
        }

        // Without a selection only the labels are drawn, with the prompt placed near the floor
        // where the Pokémon would stand.
        if (entry == null) {
            drawComparisonLabels(
                    graphics,
                    playerX,
                    pokemonX,
                    actorLabelY,
                    floorY - 12,
                    modelLeft,
                    modelRight,
                    Component.translatable("gui.cobblemonrealms.size.player"),
                    Component.translatable("gui.cobblemonrealms.size.select"),
                    0xFFE0E0EA,
                    0xFFB6B6C7
            );
            return;
        }
        // The species lookup failed, so an unavailable note replaces the model.
        if (species == null) {
            drawComparisonLabels(
                    graphics,
                    playerX,
                    pokemonX,
                    actorLabelY,
                    floorY - 12,
                    modelLeft,
                    modelRight,
                    Component.translatable("gui.cobblemonrealms.size.player"),
                    Component.translatable("gui.cobblemonrealms.size.preview_unavailable"),
                    0xFFE0E0EA,
                    0xFFFF7777
            );
            return;
        }

        Component playerName = Component.translatable("gui.cobblemonrealms.size.player");
        Component speciesName = fitText(species.getTranslatedName(), (modelRight - modelLeft) - 8);
        // The Pokémon is positioned a fifth of its scaled height above the floor; the translate
        // below adjusts the final model offset.
        float pokemonCenterY = floorY - pokemonModelHeight * visiblePokemonScale * renderScale / 5.0F;
        graphics.enableScissor(modelLeft, modelTop, modelRight, floorY + 1);
        graphics.pose().pushPose();
        graphics.pose().translate(pokemonX, pokemonCenterY, 0.0);
        float currentModifier = Math.max(0.05F, entry.scaleModifier());
        // Same target-size rule as effectiveScale. It is applied only to X and Y of the pose, so
        // the model grows on screen while depth stays unscaled.
        float pokemonRenderScale = entry.alpha()
                ? entry.effectiveScale()
                : entry.effectiveScale() * roundScale(selectedScale) / currentModifier;
        graphics.pose().scale(pokemonRenderScale, pokemonRenderScale, 1.0F);
        float profileScale = getProfileScale(species, Set.copyOf(entry.aspects()));
        // Applied after the pose scale, so this offset grows with the target size as well as with
        // base scale and profile scale.
        graphics.pose().translate(0.0, baseScale * renderScale * profileScale * 1.5F, 0.0);
        // Drawn turned 90 degrees about the vertical axis in the profile pose, using the same
        // renderScale as the player so block units match.
        PokemonGuiUtilsKt.drawProfilePokemon(
                new RenderablePokemon(species, Set.copyOf(entry.aspects()), ItemStack.EMPTY),
                graphics.pose(),
                new Quaternionf().rotationXYZ(0.0F, (float) Math.toRadians(90.0), 0.0F),
                PoseType.PROFILE,
                renderState,
                partialTick,
                renderScale,
                ProfileTransformType.NONE,
                true,
                1.0F,
                1.0F,
                1.0F,
                1.0F,
                0.0F,
                0.0F,
                13
        );
        // Pose and scissor are released in reverse order of setup.
        graphics.pose().popPose();
        graphics.disableScissor();
        // With a model drawn, both names sit on the top label row instead of near the floor.
        drawComparisonLabels(
                graphics,
                playerX,
                pokemonX,
                actorLabelY,
                actorLabelY,
                modelLeft,
                modelRight,
                playerName,
                speciesName,
                0xFFE0E0EA,
                0xFFE0E0EA
        );
    }

    /**
     * Mutates the shared renderState's aspects before asking the repository for the posed model.
     * Any runtime failure falls back to 1.0, and results are floored at 0.01.
     */
    private float getProfileScale(Species species, Set<String> aspects) {
        try {
            renderState.setCurrentAspects(Set.copyOf(aspects));
            PosableModel model = VaryingModelRepository.INSTANCE.getPoser(species.getResourceIdentifier(), renderState);
            return Math.max(0.01F, model.getProfileScale());
        } catch (RuntimeException ignored) {
            return 1.0F;
        }
    }

    private void drawComparisonLabels(
            GuiGraphics graphics,
            float playerX,
            float pokemonX,
            int playerY,
            int pokemonY,
            int modelLeft,
            int modelRight,
            Component playerName,
            Component pokemonName,
            int playerColor,
            int pokemonColor
    ) {
        // Each label gets half the viewport width minus padding; the total is at least 16 px.
        int availableWidth = Math.max(16, (modelRight - modelLeft) - 8);
        int labelWidth = availableWidth / 2;
        Component fittedPlayerName = fitText(playerName, labelWidth);
        Component fittedPokemonName = fitText(pokemonName, labelWidth);
        int playerHalfWidth = font.width(fittedPlayerName) / 2;
        int pokemonHalfWidth = font.width(fittedPokemonName) / 2;
        float playerLabelX = playerX;
        float pokemonLabelX = pokemonX;
        float minimumDistance = playerHalfWidth + pokemonHalfWidth + 8.0F;
        // Labels closer than their half-widths plus 8 px are pushed apart around their midpoint.
        // For example, X values 100 and 110 with half-widths 15 and 20 need 43 px, so they move to
        // 83.5 and 126.5.
        if (pokemonLabelX - playerLabelX < minimumDistance) {
            float midpoint = (playerLabelX + pokemonLabelX) / 2.0F;
            playerLabelX = midpoint - minimumDistance / 2.0F;
            pokemonLabelX = midpoint + minimumDistance / 2.0F;
        }
        // Each label is then kept fully inside the model viewport.
        playerLabelX = Math.max(modelLeft + playerHalfWidth, Math.min(modelRight - playerHalfWidth, playerLabelX));
        pokemonLabelX = Math.max(modelLeft + pokemonHalfWidth, Math.min(modelRight - pokemonHalfWidth, pokemonLabelX));
        drawCenteredClean(graphics, fittedPlayerName, Math.round(playerLabelX), playerY, playerColor);
        drawCenteredClean(graphics, fittedPokemonName, Math.round(pokemonLabelX), pokemonY, pokemonColor);
    }

    private void drawCenteredClean(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        // Draws without a text shadow, left edge at centre minus half the width.
        graphics.drawString(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    /**
     * Fits the player-and-Pokémon composition into the viewport. A 400 by 200 viewport leaves 288
     * by 144. A 2-block-wide, 1.5-block-tall Pokémon at scale 1 gives 3.55 by 1.8 blocks, so
     * fitWidth is 81.1 and fitHeight is 80. The result is capped at 42.
     */
    private float comparisonRenderScale(int viewportWidth, int viewportHeight, float pokemonWidth, float pokemonHeight, float targetPokemonScale) {
        float safeWidth = Math.max(1.0F, viewportWidth * PREVIEW_FIT_MARGIN);
        float safeHeight = Math.max(1.0F, viewportHeight * PREVIEW_FIT_MARGIN);
        // 1.55 equals the player width plus the gap. Height never drops below 1.8 blocks, so a
        // tiny Pokémon does not blow up the scale.
        float compositionWidth = 1.55F + Math.max(0.1F, pokemonWidth) * Math.max(0.0F, targetPokemonScale);
        float compositionHeight = Math.max(1.8F, Math.max(0.1F, pokemonHeight) * Math.max(0.0F, targetPokemonScale));
        float fitWidth = safeWidth / Math.max(0.1F, compositionWidth);
        float fitHeight = safeHeight / Math.max(0.1F, compositionHeight);
        return Math.min(MAX_COMPARISON_RENDER_SCALE, Math.min(fitWidth, fitHeight));
    }

    /**
     * Returns null when there is no entry or when parsing or lookup throws a runtime exception;
     * otherwise the lookup's result is passed through.
     */
    private Species getSpecies(PokemonSizePayloads.PartyEntry entry) {
        if (entry == null) {
            return null;
        }
        try {
            return PokemonSpecies.getByIdentifier(ResourceLocation.parse(entry.speciesId()));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void drawComparisonGrid(GuiGraphics graphics, int stageLeft, int modelLeft, int modelRight, int modelTop, int floorY, float pixelsPerBlock) {
        // Stage background covers the axis column too, from stageLeft to the viewport's right
        // edge.
        graphics.fill(stageLeft, modelTop, modelRight, floorY + 1, 0xFF12131A);
        int axisX = modelLeft - 3;
        graphics.fill(axisX, modelTop, axisX + 1, floorY + 1, 0xFF575462);
        graphics.fill(stageLeft, floorY, modelRight, floorY + 1, 0xFF9A8CAF);
        graphics.drawCenteredString(font, Component.translatable("gui.cobblemonrealms.size.block_scale"), stageLeft + 14, modelTop - 11, 0xFFB6B6C7);

        float spacing = Math.max(1.0F, pixelsPerBlock);
        // Number of whole-block steps that fit between floor and top; the loop draws one more line
        // for block 0 at the floor.
        int blockCount = Math.max(0, (int) ((floorY - modelTop) / spacing));
        // Labels every line when a block is at least lineHeight + 2 px tall; otherwise every n-th
        // line. With lineHeight 9 and 4 px per block, every third line is labelled.
        int labelEvery = spacing >= font.lineHeight + 2 ? 1 : Math.max(2, (int) Math.ceil((float) (font.lineHeight + 2) / spacing));
        for (int block = 0; block <= blockCount; block++) {
            int y = floorY - Math.round(block * spacing);
            int color = block == 0 ? 0xFF9A8CAF : 0xFF282933;
            graphics.fill(modelLeft, y, modelRight, y + 1, color);
            graphics.fill(axisX - 3, y, axisX + 4, y + 1, block == 0 ? 0xFFFFD66B : 0xFF777384);
            if (block % labelEvery == 0) {
                graphics.drawCenteredString(font, Integer.toString(block), stageLeft + 14, y - font.lineHeight / 2, 0xFFB6B6C7);
            }
        }
    }

    private void drawScaleDetails(GuiGraphics graphics, int mouseX, int mouseY) {
        PokemonSizePayloads.PartyEntry entry = selectedEntry();
        if (threeColumnLayout) {
            int left = panelLeft + 14;
            int divider = panelLeft + panelWidth / 3;
            graphics.drawString(font, Component.translatable("gui.cobblemonrealms.size.settings"), left, contentTop + 2, 0xFFFFD66B, false);
            if (entry != null) {
                graphics.drawString(font, Component.translatable("gui.cobblemonrealms.size.current", formatScale(entry.scaleModifier())), left, currentInfoY, 0xFFCACAD6, false);
                graphics.drawString(font, Component.translatable("gui.cobblemonrealms.size.target", formatScale(roundScale(selectedScale)), categoryForScale(selectedScale)), left, targetInfoY, 0xFFFFFFFF, false);
            }
            // Price turns red when funds are below it, the same condition that disables confirm.
            graphics.drawString(font, Component.translatable("gui.cobblemonrealms.size.price", PokemonSizeShopServerLogic.PRICE), left, targetInfoY + 20, availableFunds >= PokemonSizeShopServerLogic.PRICE ? 0xFFFFC85A : 0xFFFF7777, false);
            graphics.drawString(font, Component.translatable("gui.cobblemonrealms.size.balance", availableFunds), left, targetInfoY + 34, 0xFFB6B6C7, false);
            // Repeats the divider drawn in drawPreview at the same position.
            graphics.fill(divider, contentTop, divider + 1, previewBottom, 0xFF353541);
        }

        // Markers and the min/max labels are drawn in both layouts; funds in compact mode go on
        // their own centred line below.
        drawCategoryMarkers(graphics, mouseX, mouseY);
        Component minimum = Component.translatable("gui.cobblemonrealms.size.minimum", formatScale(PokemonSizeShopServerLogic.MIN_SCALE));
        Component maximum = Component.translatable("gui.cobblemonrealms.size.maximum", formatScale(PokemonSizeShopServerLogic.MAX_SCALE));
        graphics.drawString(font, minimum, panelLeft + 12, minMaxY, 0xFFB6B6C7, false);
        graphics.drawString(font, maximum, panelLeft + panelWidth - 12 - font.width(maximum), minMaxY, 0xFFB6B6C7, false);
        if (!threeColumnLayout) {
            int color = availableFunds >= PokemonSizeShopServerLogic.PRICE ? 0xFFFFC85A : 0xFFFF7777;
            graphics.drawCenteredString(
                    font,
                    Component.translatable("gui.cobblemonrealms.size.price_balance",
                            PokemonSizeShopServerLogic.PRICE, availableFunds),
                    panelLeft + panelWidth / 2,
                    fundsY,
                    color
            );
        }

        // The alpha lock message takes priority over lastError and uses the same position and
        // width limit.
        if (entry != null && entry.alpha()) {
            Component message = Component.translatable("gui.cobblemonrealms.size.alpha_locked");
            int messageX = threeColumnLayout ? panelLeft + panelWidth / 6 : panelLeft + panelWidth / 2;
            int messageY = threeColumnLayout ? targetInfoY + 48 : contentTop + 18;
            graphics.drawCenteredString(font, fitText(message, threeColumnLayout ? panelWidth / 3 - 20 : panelWidth - 24), messageX, messageY, 0xFFFFC85A);
        } else if (lastError != null) {
            int messageX = threeColumnLayout ? panelLeft + panelWidth / 6 : panelLeft + panelWidth / 2;
            int messageY = threeColumnLayout ? targetInfoY + 48 : contentTop + 18;
            graphics.drawCenteredString(font, fitText(lastError, threeColumnLayout ? panelWidth / 3 - 20 : panelWidth - 24), messageX, messageY, 0xFFFF7777);
        }
    }

    /**
     * Returns the component unchanged if it fits. Otherwise it returns a new literal cut to fit
     * with a trailing ellipsis, which drops the original styling.
     */
    private Component fitText(Component text, int maximumWidth) {
        String value = text.getString();
        if (font.width(value) <= maximumWidth) {
            return text;
        }
        String suffix = "\u2026";
        int textWidth = Math.max(0, maximumWidth - font.width(suffix));
        return Component.literal(font.plainSubstrByWidth(value, textWidth) + suffix);
    }

    private void drawCategoryMarkers(GuiGraphics graphics, int mouseX, int mouseY) {
        int trackX = panelLeft + 14;
        int trackWidth = panelWidth - 28;
        // Markers follow the server's intrinsic size range, not the shop range, and are placed
        // through the same piecewise track as the slider.
        float min = ServerSettings.INSTANCE.getPokemonIntrinsicSizeMin();
        float max = ServerSettings.INSTANCE.getPokemonIntrinsicSizeMax();
        float range = Math.max(0.0001F, max - min);
        List<Component> hoveredTooltip = null;
        for (int i = 0; i < CATEGORY_LABELS.length; i++) {
            // Band centres: with min 0.5 and max 1.5, they fall at 0.6, 0.8, 1.0, 1.2 and 1.4.
            float center = min + range * ((i + 0.5F) / CATEGORY_LABELS.length);
            // Inset 4 px on each side of the track.
            int x = trackX + 4 + Math.round(scaleToTrack(center) * (trackWidth - 8));
            graphics.fill(x, markerY + 8, x + 1, markerY + 16, 0xFFFFD66B);
            graphics.drawCenteredString(font, CATEGORY_LABELS[i], x, markerY, 0xFFFFD66B);
            int hitWidth = Math.max(16, font.width(CATEGORY_LABELS[i]) + 4);
            // Hit area spans from the marker label down to one pixel below the slider top. If
            // areas overlap, the last matching marker's tooltip wins.
            if (mouseX >= x - hitWidth / 2 && mouseX <= x + hitWidth / 2 && mouseY >= markerY && mouseY <= sliderY + 1) {
                hoveredTooltip = categoryTooltip(i, min, max, range);
            }
        }
        if (hoveredTooltip != null) {
            graphics.renderTooltip(font, hoveredTooltip, Optional.empty(), mouseX, mouseY);
        }
    }

    private List<Component> categoryTooltip(int index, float min, float max, float range) {
        // Same equal-width bands as categoryForScale. The first and last bands are shown as
        // open-ended, since that method clamps out-of-range scales into them.
        float step = range / CATEGORY_LABELS.length;
        float lower = min + step * index;
        float upper = min + step * (index + 1);
        Component categoryBand;
        if (index == 0) {
            categoryBand = Component.translatable("gui.cobblemonrealms.size.category.below", formatScale(upper));
        } else if (index == CATEGORY_LABELS.length - 1) {
            categoryBand = Component.translatable("gui.cobblemonrealms.size.category.above", formatScale(lower));
        } else {
            categoryBand = Component.translatable("gui.cobblemonrealms.size.category.range", formatScale(lower), formatScale(upper));
        }
        return List.of(
                Component.translatable("gui.cobblemonrealms.size.category.name", CATEGORY_LABELS[index]),
                categoryBand,
                Component.translatable("gui.cobblemonrealms.size.category.server_range", formatScale(min), formatScale(max)),
                Component.translatable(
                        "gui.cobblemonrealms.size.category.shop_range",
                        formatScale(PokemonSizeShopServerLogic.MIN_SCALE),
                        formatScale(PokemonSizeShopServerLogic.MAX_SCALE)
                )
        );
    }

    private String categoryForScale(float scale) {
        float min = ServerSettings.INSTANCE.getPokemonIntrinsicSizeMin();
        float max = ServerSettings.INSTANCE.getPokemonIntrinsicSizeMax();
        float range = Math.max(0.0001F, max - min);
        // The offset from min is clamped into [0, range] and the index is clamped to 4, so scale
        // == max maps to XL. For example, min 0.5, max 1.5 and scale 1.05 give offset 0.55 over a
        // step of 0.2, so index 2, "M".
        float adjusted = Math.max(0.0F, Math.min(range, scale - min));
        int index = Math.max(0, Math.min(CATEGORY_LABELS.length - 1, (int) (adjusted / (range / CATEGORY_LABELS.length))));
        return CATEGORY_LABELS[index];
    }

    // Piecewise track: shop minimum up to the server's natural range, the natural range itself, then up to the shop maximum
    private float scaleToTrack(float scale) {
        float min = PokemonSizeShopServerLogic.MIN_SCALE;
        float max = PokemonSizeShopServerLogic.MAX_SCALE;
        // The natural range is clamped into the shop range and normalMax is kept at least
        // normalMin, so every segment below has a valid span.
        float normalMin = Math.max(min, Math.min(max, ServerSettings.INSTANCE.getPokemonIntrinsicSizeMin()));
        float normalMax = Math.max(normalMin, Math.min(max, ServerSettings.INSTANCE.getPokemonIntrinsicSizeMax()));
        if (scale <= normalMin) {
            // If the natural range starts at the shop minimum, the lower segment is empty and the
            // other formula avoids dividing by zero. For shop 0.5..2.0 and natural 0.75..1.25,
            // scale 0.625 maps to 0.17.
            return normalMin <= min
                    ? NORMAL_TRACK_START * (scale - min) / (max - min)
                    : NORMAL_TRACK_START * (scale - min) / (normalMin - min);
        }
        if (scale <= normalMax) {
            // Example with the same ranges: scale 1.0 is halfway through the natural range, giving
            // 0.34 + 0.32 * 0.5 = 0.5.
            return NORMAL_TRACK_START + (NORMAL_TRACK_END - NORMAL_TRACK_START) * (scale - normalMin) / Math.max(0.0001F, normalMax - normalMin);
        }
        // Example: scale 1.625 is halfway from 1.25 to 2.0, giving 0.66 + 0.34 * 0.5 = 0.83.
        return NORMAL_TRACK_END + (1.0F - NORMAL_TRACK_END) * (scale - normalMax) / Math.max(0.0001F, max - normalMax);
    }

    /**
     * Inverse of scaleToTrack over the same three segments. With shop 0.5..2.0 and natural
     * 0.75..1.25, position 0.17 gives 0.625 back.
     */
    private float trackToScale(double track) {
        float value = (float) Math.max(0.0, Math.min(1.0, track));
        float min = PokemonSizeShopServerLogic.MIN_SCALE;
        float max = PokemonSizeShopServerLogic.MAX_SCALE;
        float normalMin = Math.max(min, Math.min(max, ServerSettings.INSTANCE.getPokemonIntrinsicSizeMin()));
        float normalMax = Math.max(normalMin, Math.min(max, ServerSettings.INSTANCE.getPokemonIntrinsicSizeMax()));
        if (value <= NORMAL_TRACK_START) {
            float progress = value / NORMAL_TRACK_START;
            // When the lower segment is empty, the whole left part of the track maps to the shop
            // minimum.
            return normalMin <= min ? min : min + (normalMin - min) * progress;
        }
        if (value <= NORMAL_TRACK_END) {
            float progress = (value - NORMAL_TRACK_START) / (NORMAL_TRACK_END - NORMAL_TRACK_START);
            return normalMin + (normalMax - normalMin) * progress;
        }
        float progress = (value - NORMAL_TRACK_END) / (1.0F - NORMAL_TRACK_END);
        return normalMax + (max - normalMax) * progress;
    }

    /**
     * Null for an out-of-range slot or an absent entry, which callers treat as nothing selected.
     */
    private PokemonSizePayloads.PartyEntry selectedEntry() {
        if (selectedSlot < 0 || selectedSlot >= party.size()) {
            return null;
        }
        PokemonSizePayloads.PartyEntry entry = party.get(selectedSlot);
        return entry.present() ? entry : null;
    }

    private static float roundScale(float scale) {
        // Clamped to the shop range, then rounded to hundredths: 1.237 becomes 1.24, and anything
        // above the maximum becomes the maximum.
        float clamped = Math.max(PokemonSizeShopServerLogic.MIN_SCALE, Math.min(PokemonSizeShopServerLogic.MAX_SCALE, scale));
        return Math.round(clamped * 100.0F) / 100.0F;
    }

    private static String formatScale(float scale) {
        // Locale.ROOT keeps a dot as the decimal separator, e.g. 1.50, whatever the client's
        // locale.
        return String.format(Locale.ROOT, "%.2f", scale);
    }

    /**
     * Slider whose inherited value is a 0..1 track position; the label and callback convert it to
     * a scale with trackToScale.
     */
    private final class SizeSlider extends AbstractSliderButton {
        private final Consumer<Float> change;

        SizeSlider(int x, int y, int width, int height, float trackValue, Consumer<Float> change) {
            super(x, y, width, height, Component.empty(), trackValue);
            this.change = change;
            updateMessage();
        }

        void setScale(float scale) {
            // Sets the position directly without applyValue, so programmatic moves never call back
            // into setSelectedScale.
            this.value = scaleToTrack(scale);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Shows the unrounded scale at two decimals followed by a multiplication sign, e.g.
            // "1.25×".
            setMessage(Component.literal(formatScale(trackToScale(value)) + '\u00D7'));
        }

        @Override
        protected void applyValue() {
            // Passes the unrounded scale; setSelectedScale performs the clamping and rounding.
            change.accept(trackToScale(value));
        }
    }
}
