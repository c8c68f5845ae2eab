// Stand-in for Minecraft 1.21.1's GuiGraphics: draws nothing, records each text drawn (string, x, y after the pose).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    public record Text(String text, int x, int y) {}

    public final List<Text> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }

    /**
     * Colour and shadow arguments are ignored. Only the string and its pose-transformed, rounded
     * position are recorded.
     */
    private int add(Font font, String text, int x, int y) {
        Vector3f p = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        drawn.add(new Text(text, Math.round(p.x), Math.round(p.y)));
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color) { return add(font, text, x, y); }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return add(font, text, x, y); }

    public int drawString(Font font, Component text, int x, int y, int color) { return add(font, text.getString(), x, y); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return add(font, text.getString(), x, y); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return add(font, Font.text(text), x, y); }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) { add(font, text, centerX - font.width(text) / 2, y); }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) { drawCenteredString(font, text.getString(), centerX, y, color); }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) { tooltip(font, List.of(text.getString()), mouseX, mouseY); }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        tooltip(font, lines.stream().map(Font::text).toList(), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int mouseX, int mouseY) { renderComponentTooltip(font, lines, mouseX, mouseY); }

    public void renderComponentTooltip(Font font, List<? extends Component> lines, int mouseX, int mouseY) {
        tooltip(font, lines.stream().map(Component::getString).toList(), mouseX, mouseY);
    }

    /**
     * Tooltip lines sit at a fixed offset of 12 px right and 12 px up from the mouse, 10 px apart,
     * with no background and no shift to stay on screen as Minecraft does.
     */
    private void tooltip(Font font, List<String> lines, int mouseX, int mouseY) {
        for (int i = 0; i < lines.size(); i++) add(font, lines.get(i), mouseX + 12, mouseY - 12 + i * 10);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {}

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {}

    public void renderFakeItem(ItemStack stack, int x, int y) {}

    public void enableScissor(int x1, int y1, int x2, int y2) {}

    public void disableScissor() {}
}
