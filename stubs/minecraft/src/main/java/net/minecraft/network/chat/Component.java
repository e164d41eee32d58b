// Stand-in for Minecraft 26.2's Component: only the members RenteNix calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public final class Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private Component(ComponentContents contents) { this.contents = contents; }

    public static Component literal(String text) { return new Component(new ComponentContents.Literal(text)); }

    public static Component translatable(String key, Object... args) {
        return new Component(new TranslatableContents(key, args));
    }

    public ComponentContents getContents() { return contents; }

    public List<Component> getSiblings() { return siblings; }

    public Style getStyle() { return style; }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public Component withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public Component copy() {
        Component copy = new Component(contents);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public String getString() {
        StringBuilder text = new StringBuilder(contents.text());
        for (Component sibling : siblings) text.append(sibling.getString());
        return text.toString();
    }

    public FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(contents.text(), style).and(siblings);
    }

    /**
     * Gives only the plain text here; the game's toString also shows the contents, siblings and
     * style.
     */
    @Override public String toString() { return getString(); }
}
