/*
 * Draws one settings row for a single key mapping, with its label, the bound key or a capture
 * prompt, and a reset icon when the key differs from the default. Clicking the row, or pressing
 * Enter, Space or numpad Enter while it is focused, asks the external Selection to start capturing
 * for this row; the captured key arrives later through assign. assign cancels the capture, writes
 * the key, rebuilds the game's key lookup and runs commit. Conflicts are checked against the
 * shared `all` array on each frame.
 */
package pro.rentenix.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

final class SettingsKeybind extends AbstractWidget {
	interface Selection {
		void begin(SettingsKeybind binding);
		boolean active(SettingsKeybind binding);
		void cancel();
	}

	private final String label;
	private final KeyMapping mapping;
	private final KeyMapping[] all;
	private final Selection selection;
	private final Runnable commit;

	SettingsKeybind(int x, int y, int width, String label, KeyMapping mapping, KeyMapping[] all, Selection selection, Runnable commit) {
		super(x, y, width, 50, Theme.component(""));
		this.label = label;
		this.mapping = mapping;
		this.all = all;
		this.selection = selection;
		this.commit = commit;
		updateLabel();
	}

	boolean conflicting() {
		if (mapping.isUnbound()) return false;
		for (KeyMapping other : all) {
			// A clash needs the same key and at least one of the two mappings moved off its
			// default, so two mappings that share a key by default are not reported as a conflict.
			if (other != mapping && mapping.same(other) && (!mapping.isDefault() || !other.isDefault())) return true;
		}
		return false;
	}

	private String display() {
		return selection.active(this) ? SettingsText.text("pressKey") : keyName(mapping) + (conflicting() ? " · " + SettingsText.text("conflict") : "");
	}

	private void updateLabel() {
		setMessage(Theme.component(SettingsText.text(label) + ": " + display()));
	}

	@Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		// The message is rebuilt every frame so narration follows language changes and captures
		// made elsewhere.
		updateLabel();
		boolean capturing = selection.active(this);
		int background = isHovered() ? Theme.PANEL : Theme.BG;
		if (capturing || isFocused()) {
			Theme.round(graphics, getX(), getY(), width, height, 7, Theme.ACCENT);
			Theme.round(graphics, getX() + 1, getY() + 1, width - 2, height - 2, 6, background);
		}
		else if (isHovered()) Theme.round(graphics, getX(), getY(), width, height, 7, background);
		String name = SettingsText.text(label), value = display();
		// Both lines are fitted to 58 px less than the row width, which keeps text clear of the
		// reset icon on the right.
		String shownName = Theme.fit(name, width - 58), shownValue = Theme.fit(value, width - 58);
		// No tooltip while capturing; otherwise the capture hint, prefixed by the full "name:
		// value" line only when fitting clipped either part.
		MenuTooltip.set(this, capturing ? null
			: (name.equals(shownName) && value.equals(shownValue) ? "" : name + ": " + value + "\n") + SettingsText.text("captureHint"));
		Theme.text(graphics, shownName, getX() + 12, getY() + 5, Theme.TEXT);
		Theme.text(graphics, shownValue, getX() + 12, getY() + 27, capturing ? Theme.ACCENT : conflicting() ? -5097159 : Theme.MUTED);
		// The icon at right-31, 16 px wide, lies inside the reset hit box of right-41 to right-5
		// checked by resetHit.
		if (!mapping.isDefault()) Theme.icon(graphics, "rotate-ccw", getRight() - 31, getY() + 17, 16);
		handleCursor(graphics);
	}

	boolean resetHit(double x, double y) {
		return x >= getRight() - 41 && x < getRight() - 5 && y >= getY() + 7 && y < getBottom() - 7;
	}

	void assign(InputConstants.Key key) {
		// Capture is cancelled first, and setDown(false) keeps the old key from staying held after
		// the mapping switches away from it.
		selection.cancel();
		mapping.setDown(false);
		mapping.setKey(key);
		// Rebuilds the game's key-to-mapping table so the new key takes effect at once.
		KeyMapping.resetMapping();
		updateLabel();
		commit.run();
	}

	void reset() {
		assign(mapping.getDefaultKey());
	}

	@Override public void onClick(MouseButtonEvent event, boolean twice) {
		if (resetHit(event.x(), event.y())) {
			// A click in the reset area of a mapping that is already default does nothing and does
			// not start a capture.
			if (!mapping.isDefault()) reset();
		}
		else {
			selection.begin(this);
			updateLabel();
		}
	}

	@Override public boolean keyPressed(KeyEvent event) {
		if (active && (event.key() == InputConstants.KEY_RETURN || event.key() == InputConstants.KEY_SPACE || event.key() == InputConstants.KEY_NUMPADENTER)) {
			selection.begin(this);
			updateLabel();
			return true;
		}
		return false;
	}

	@Override protected void updateWidgetNarration(NarrationElementOutput output) {
		defaultButtonNarrationText(output);
	}

	/**
	 * Mouse buttons 0 to 2 get named labels and others are numbered from one, so value 3 shows as
	 * mouseButton 4.
	 */
	static String keyName(KeyMapping mapping) {
		if (mapping.isUnbound()) return SettingsText.text("unbound");
		InputConstants.Key key = InputConstants.getKey(mapping.saveString());
		if (key.getType() == InputConstants.Type.MOUSE) {
			return switch (key.getValue()) {
				case 0 -> SettingsText.text("mouseLeft");
				case 1 -> SettingsText.text("mouseRight");
				case 2 -> SettingsText.text("mouseMiddle");
				default -> SettingsText.text("mouseButton") + " " + (key.getValue() + 1);
			};
		}
		String name = key.getName().replace("key.keyboard.", "");
		String translated = SettingsText.text("key." + name);
		// A lookup that returns its own key unchanged counts as untranslated.
		if (!translated.equals("key." + name)) return translated;
		// Single characters and function keys are upper-cased, so "a" becomes "A" and "f12"
		// becomes "F12"; anything else uses the game's display name.
		if (name.length() == 1 || name.matches("f[0-9]{1,2}")) return name.toUpperCase(Locale.ROOT);
		return key.getDisplayName().getString();
	}
}
