// Stand-in for Minecraft 26.2's MultiLineEditBox: only the members RenteNix calls. An edit box whose
// text wraps to its width and takes Enter as a line break.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Wraps its text to the widget width and turns Enter into a newline, drawn without the background,
 * scrollbar or cursor that Minecraft's version shows.
 */
public class MultiLineEditBox extends EditBox {
    private static final int PADDING = 4;
    private final Component placeholder;
    private final int textColor;
    private final boolean textShadow;
    private double scroll;

    private MultiLineEditBox(Font font, int x, int y, int width, int height, Component message, Builder builder) {
        super(font, x, y, width, height, message);
        placeholder = builder.placeholder;
        textColor = builder.textColor;
        textShadow = builder.textShadow;
        // The border flag set here is never drawn, because this class's render override skips the
        // parent's outline.
        setBordered(builder.showBackground);
        setMaxLength(Integer.MAX_VALUE);
    }

    public static Builder builder() { return new Builder(); }

    public void setCharacterLimit(int limit) { setMaxLength(limit); }

    public void setValueListener(Consumer<String> listener) { setResponder(listener); }

    public int getInnerHeight() {
        return font.split(Component.literal(getValue()), width - PADDING * 2).size() * font.lineHeight + PADDING * 2;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (active && isFocused() && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)) {
            insertText("\n");
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (!visible || getInnerHeight() <= height) return false;
        scroll = Math.clamp(scroll - vertical * font.lineHeight, 0, getInnerHeight() - height);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        if (getValue().isEmpty()) graphics.text(font, placeholder, getX() + PADDING, getY() + PADDING, textColor, textShadow);
        int lineY = getY() + PADDING - (int) scroll;
        for (FormattedCharSequence line : font.split(Component.literal(getValue()), width - PADDING * 2)) {
            graphics.text(font, line, getX() + PADDING, lineY, textColor, textShadow);
            lineY += font.lineHeight;
        }
        graphics.disableScissor();
    }

    public static final class Builder {
        private int x;
        private int y;
        private Component placeholder = Component.literal("");
        private int textColor = 0xFFE0E0E0;
        /**
         * Stored but never read in this stub; Minecraft uses it to colour the text cursor.
         */
        private int cursorColor = 0xFFD0D0D0;
        private boolean textShadow = true;
        private boolean showBackground = true;
        private boolean showDecorations = true;

        public Builder setX(int x) { this.x = x; return this; }

        public Builder setY(int y) { this.y = y; return this; }

        public Builder setPlaceholder(Component placeholder) { this.placeholder = placeholder; return this; }

        public Builder setTextColor(int color) { textColor = color; return this; }

        public Builder setCursorColor(int color) { cursorColor = color; return this; }

        public Builder setTextShadow(boolean shadow) { textShadow = shadow; return this; }

        public Builder setShowBackground(boolean show) { showBackground = show; return this; }

        public Builder setShowDecorations(boolean show) { showDecorations = show; return this; }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, x, y, width, height, message, this);
        }
    }
}
