/*
 * Draws a settings row with a label, a formatted value and a horizontal track whose thumb sits at
 * the SettingsValue's normalized position. Clicks and drags move the value right away through
 * SettingsValue.at but do not commit. commit runs on mouse release, when focus is lost, and after
 * each handled key. Arrow keys step the value, and Home and End jump to the two ends.
 */
package pro.rentenix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

final class SettingsSlider<T> extends AbstractWidget {
	private final String key;
	private final SettingsValue<T> binding;
	private final Runnable commit;

	SettingsSlider(int x, int y, int width, String key, SettingsValue<T> binding, Runnable commit) {
		super(x, y, width, 50, Theme.component(""));
		this.key = key;
		this.binding = binding;
		this.commit = commit;
		updateLabel();
	}

	private void updateLabel() {
		setMessage(Theme.component(SettingsText.text(key) + ": " + binding.display()));
	}

	@Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		updateLabel();
		int background = isHovered() ? Theme.PANEL : Theme.BG;
		if (isFocused()) {
			Theme.round(graphics, getX(), getY(), width, height, 7, Theme.ACCENT);
			Theme.round(graphics, getX() + 1, getY() + 1, width - 2, height - 2, 6, background);
		}
		else if (isHovered()) Theme.round(graphics, getX(), getY(), width, height, 7, background);
		String amount = binding.display();
		int amountWidth = Theme.measure(amount);
		// The label always keeps at least 24 px, even when the amount text is very wide.
		String label = SettingsText.text(key), shown = Theme.fit(label, Math.max(24, width - 32 - amountWidth));
		// The full "label: amount" tooltip is set only when clipped reports the label was
		// shortened.
		MenuTooltip.set(this, MenuTooltip.clipped(label, shown) == null ? null : label + ": " + amount);
		Theme.text(graphics, shown, getX() + 12, getY() + 5, Theme.TEXT);
		Theme.text(graphics, amount, getRight() - 12 - amountWidth, getY() + 5, Theme.MUTED);
		// The 12 px inset on each side and the width-24 track match the arithmetic in
		// SettingsValue.at, so a click lands where the thumb is drawn.
		int trackX = getX() + 12, trackY = getY() + 34, trackWidth = Math.max(1, width - 24);
		// With width 200 the track is 176 px, so normalized 0.5 puts the thumb 88 px right of
		// trackX.
		int thumbX = trackX + (int) Math.round(binding.normalized() * trackWidth);
		Theme.round(graphics, trackX, trackY, trackWidth, 4, 2, Theme.LINE);
		// At position 0 the filled part would have zero width, so it is skipped.
		if (thumbX > trackX) Theme.round(graphics, trackX, trackY, thumbX - trackX, 4, 2, Theme.ACCENT);
		Theme.round(graphics, thumbX - 7, trackY - 5, 14, 14, 7, Theme.ACCENT);
		Theme.round(graphics, thumbX - 4, trackY - 2, 8, 8, 4, -1);
		handleCursor(graphics);
	}

	@Override public void onClick(MouseButtonEvent event, boolean twice) {
		binding.normalized(SettingsValue.at(event.x(), getX(), width));
		updateLabel();
	}

	@Override protected void onDrag(MouseButtonEvent event, double dx, double dy) {
		binding.normalized(SettingsValue.at(event.x(), getX(), width));
		updateLabel();
	}

	@Override public void onRelease(MouseButtonEvent event) {
		commit.run();
	}

	@Override public void setFocused(boolean focused) {
		// Checked before super.setFocused so that isFocused still holds the old state; a keyboard
		// user tabbing away commits any dragged value.
		if (isFocused() && !focused) commit.run();
		super.setFocused(focused);
	}

	@Override public boolean keyPressed(KeyEvent event) {
		if (!active) return false;
		switch (event.key()) {
			// Up and Right both step forward, and Down and Left both step back.
			case InputConstants.KEY_RIGHT, InputConstants.KEY_UP -> binding.step(true);
			case InputConstants.KEY_LEFT, InputConstants.KEY_DOWN -> binding.step(false);
			case InputConstants.KEY_HOME -> binding.normalized(0.0);
			case InputConstants.KEY_END -> binding.normalized(1.0);
			default -> {
				return false;
			}
		}
		// Reached only for handled keys, because the default branch has already returned false.
		updateLabel();
		commit.run();
		return true;
	}

	@Override protected void updateWidgetNarration(NarrationElementOutput output) {
		defaultButtonNarrationText(output);
	}
}
