/*
 * Provides a settings row widget, 50 pixels high, that shows a label and the current value and
 * steps through a fixed list of choices. The value comes from `read` on every use and changes
 * through `write`, followed by `commit`. A click or Space, Enter, Right or Up moves forward; Left
 * or Down moves back. Each frame the label is refreshed, and a tooltip with the full text is set
 * only when the label or value had to be shortened.
 */
package pro.rentenix.client;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;

final class SettingsCycle<T> extends AbstractWidget {
  private final String key;
  private final Supplier<T> read;
  private final Consumer<T> write;
  private final List<T> choices;
  private final Function<T, String> format;
  private final Runnable commit;

  SettingsCycle(
    int x,
    int y,
    int width,
    String key,
    Supplier<T> read,
    Consumer<T> write,
    List<T> choices,
    Function<T, String> format,
    Runnable commit
  ) {
    super(x, y, width, 50, Theme.component(""));
    this.key = key;
    this.read = read;
    this.write = write;
    // The choices are copied so later changes to the caller's list do not change the cycle order.
    this.choices = List.copyOf(choices);
    this.format = format;
    this.commit = commit;
    // A single choice still enables the widget when the current value is not that choice, so one
    // press sets it.
    this.active = !choices.isEmpty() && (choices.size() > 1 || !choices.contains(read.get()));
    updateLabel();
  }

  private void updateLabel() {
    setMessage(Theme.component(SettingsText.text(key) + ": " + format.apply(read.get())));
  }

  @Override
  protected void extractWidgetRenderState(
    GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta
  ) {
    // The label is rebuilt every frame because the value may change elsewhere between renders.
    updateLabel();
    int background = isHovered() ? Theme.PANEL : Theme.BG;
    if (isFocused()) {
      Theme.round(graphics, getX(), getY(), width, height, 7, Theme.ACCENT);
      Theme.round(graphics, getX() + 1, getY() + 1, width - 2, height - 2, 6, background);
    } else if (isHovered()) {
      Theme.round(graphics, getX(), getY(), width, height, 7, background);
    }
    String label = SettingsText.text(key);
    String value = format.apply(read.get());
    // `width - 52` leaves room on the right for the 16-pixel chevron drawn 30 pixels in from the
    // edge.
    String shownLabel = Theme.fit(label, width - 52);
    String shownValue = Theme.fit(value, width - 52);
    MenuTooltip.set(this, label.equals(shownLabel) && value.equals(shownValue) ? null : label + ": " + value);
    Theme.text(graphics, shownLabel, getX() + 12, getY() + 5, Theme.TEXT);
    Theme.text(graphics, shownValue, getX() + 12, getY() + 27, Theme.MUTED);
    Theme.icon(graphics, "chevron-down", getRight() - 30, getY() + 17, 16);
    handleCursor(graphics);
  }

  private void cycle(boolean forward) {
    if (!active || choices.isEmpty()) {
      return;
    }
    // When the current value is not in the list, `indexOf` gives -1. With 3 choices, moving
    // forward picks index 0, and moving back picks `floorMod(-2, 3)` = 1.
    int index = Math.floorMod(choices.indexOf(read.get()) + (forward ? 1 : -1), choices.size());
    T next = choices.get(index);
    // Landing on the same value, as with one matching choice, skips both the write and the commit.
    if (Objects.equals(next, read.get())) {
      return;
    }
    write.accept(next);
    updateLabel();
    commit.run();
  }

  @Override
  public void onClick(MouseButtonEvent event, boolean twice) {
    cycle(true);
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    // An inactive widget does not consume keys, so they reach other handlers.
    if (!active) {
      return false;
    }
    return switch (event.key()) {
      case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_RIGHT,
        GLFW.GLFW_KEY_UP -> {
        cycle(true);
        yield true;
      }
      case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN -> {
        cycle(false);
        yield true;
      }
      default -> false;
    };
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput output) {
    defaultButtonNarrationText(output);
  }
}
