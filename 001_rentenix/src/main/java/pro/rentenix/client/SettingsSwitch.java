/*
 * Draws an on/off settings row whose state is read and written through the supplied functions. It
 * shows the label on the left and a pill-shaped switch on the right. A click, or Enter, Space or
 * numpad Enter while active, flips the value, refreshes the message and runs commit at once. The
 * label's vertical offset is cached and measured again only when the font object or MenuFont's
 * metrics revision changes.
 */
package pro.rentenix.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

final class SettingsSwitch extends AbstractWidget {
	private final String key;
	private final Supplier<Boolean> read;
	private final Consumer<Boolean> write;
	private final Runnable commit;
	/**
	 * With -1 here and measuredFont starting null, the first frame measures the offset.
	 */
	private long metricsRevision = -1L;
	private Font measuredFont;
	private float baseline;

	SettingsSwitch(int x, int y, int width, String key, Supplier<Boolean> read, Consumer<Boolean> write, Runnable commit) {
		super(x, y, width, 50, Theme.component(""));
		this.key = key;
		this.read = read;
		this.write = write;
		this.commit = commit;
		updateLabel();
	}

	private void updateLabel() {
		setMessage(Theme.component(SettingsText.text(key) + ": " + SettingsText.text(read.get() ? "on" : "off")));
	}

	@Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		updateLabel();
		int background = isHovered() ? Theme.PANEL : Theme.BG;
		if (isFocused()) {
			Theme.round(graphics, getX(), getY(), width, height, 7, Theme.ACCENT);
			Theme.round(graphics, getX() + 1, getY() + 1, width - 2, height - 2, 6, background);
		}
		else if (isHovered()) Theme.round(graphics, getX(), getY(), width, height, 7, background);
		Font font = Minecraft.getInstance().font;
		long revision = MenuFont.metricsRevision();
		if (font != measuredFont || revision != metricsRevision) {
			baseline = MenuFont.visualCenterY(font, Theme.component("Hx"));
			measuredFont = font;
			metricsRevision = revision;
		}
		String label = SettingsText.text(key), shown = Theme.fit(label, width - 78);
		MenuTooltip.set(this, MenuTooltip.clipped(label, shown));
		// Centers the label by its measured visual middle rather than its line box; in a 50 px row
		// that is y + 25 - baseline.
		Theme.text(graphics, shown, getX() + 12, Math.round(getY() + height / 2f - baseline), Theme.TEXT);
		// The 44×24 pill ends 12 px from the right edge, and (50 - 24) / 2 gives a 13 px top
		// offset.
		int switchX = getRight() - 56, switchY = getY() + (height - 24) / 2;
		boolean enabled = read.get();
		Theme.round(graphics, switchX, switchY, 44, 24, 12, enabled ? Theme.ACCENT : -2695196);
		// The 18 px knob sits 3 px from either end of the 44 px pill: 3 when off, 23 when on,
		// since 23 + 18 = 41.
		Theme.round(graphics, switchX + (enabled ? 23 : 3), switchY + 3, 18, 18, 9, -1);
		handleCursor(graphics);
	}

	private void activate() {
		// The value is re-read at the moment of the toggle, so a change made elsewhere is flipped
		// from its current state.
		write.accept(!read.get());
		updateLabel();
		commit.run();
	}

	@Override public void onClick(MouseButtonEvent event, boolean twice) {
		activate();
	}

	@Override public boolean keyPressed(KeyEvent event) {
		if (active && (event.key() == InputConstants.KEY_RETURN || event.key() == InputConstants.KEY_SPACE || event.key() == InputConstants.KEY_NUMPADENTER)) {
			activate();
			return true;
		}
		return false;
	}

	@Override protected void updateWidgetNarration(NarrationElementOutput output) {
		defaultButtonNarrationText(output);
	}
}
