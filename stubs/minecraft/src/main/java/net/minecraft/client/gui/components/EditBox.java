// Stand-in for Minecraft 26.2's EditBox: only the members RenteNix calls. It keeps its text and a
// cursor, and edits them from typed characters and the editing keys.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Keeps text and a cursor that typed characters and the basic editing keys change, with no
 * selection, clipboard, word jumps or drawn cursor, unlike Minecraft's EditBox.
 */
public class EditBox extends AbstractWidget {
    protected final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private Consumer<String> responder;
    private BiFunction<String, Integer, net.minecraft.util.FormattedCharSequence> formatter;
    private Component hint;
    private boolean bordered = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void addFormatter(BiFunction<String, Integer, net.minecraft.util.FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setTextShadow(boolean shadow) { textShadow = shadow; }

    public void setTextColor(int color) { textColor = color; }

    protected void insertText(String text) {
        edit(text, cursor, cursor);
    }

    private void edit(String inserted, int removeFrom, int removeTo) {
        String next = value.substring(0, removeFrom) + inserted + value.substring(removeTo);
        // An edit that would go past maxLength is dropped whole here, whereas Minecraft trims the
        // inserted text to the room left.
        if (next.length() > maxLength) return;
        value = next;
        cursor = removeFrom + inserted.length();
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(int codepoint) {
        // Only ISO control characters are refused here, so the section sign, which Minecraft
        // filters out of typed text, gets through.
        if (!active || !isFocused() || Character.isISOControl(codepoint)) return false;
        insertText(Character.toString(codepoint));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !isFocused()) return false;
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> { if (cursor > 0) edit("", value.offsetByCodePoints(cursor, -1), cursor); }
            case GLFW.GLFW_KEY_DELETE -> { if (cursor < value.length()) edit("", cursor, value.offsetByCodePoints(cursor, 1)); }
            case GLFW.GLFW_KEY_LEFT -> { if (cursor > 0) cursor = value.offsetByCodePoints(cursor, -1); }
            case GLFW.GLFW_KEY_RIGHT -> { if (cursor < value.length()) cursor = value.offsetByCodePoints(cursor, 1); }
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean twice) {
        setFocused(true);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (bordered) graphics.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null) graphics.text(font, hint, getX() + 4, textY, textColor, textShadow);
        else if (formatter != null) graphics.text(font, formatter.apply(value, 0), getX() + 4, textY, textColor, textShadow);
        else graphics.text(font, Component.literal(value), getX() + 4, textY, textColor, textShadow);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add("title", getMessage());
    }
}
