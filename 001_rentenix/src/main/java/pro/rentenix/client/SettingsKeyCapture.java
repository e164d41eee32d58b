/*
 * Routes the next key press or mouse click to the keybind widget waiting for input. `begin` marks
 * that widget, `active` reports whether a given widget is the one waiting, and `cancel` clears it.
 * While a widget is waiting, both input handlers return true so the event is consumed.
 */
package pro.rentenix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;

final class SettingsKeyCapture implements SettingsKeybind.Selection {
  private SettingsKeybind current;

  @Override
  public void begin(SettingsKeybind widget) {
    current = widget;
  }

  @Override
  public boolean active(SettingsKeybind widget) {
    return current == widget;
  }

  @Override
  public void cancel() {
    current = null;
  }

  boolean keyPressed(KeyEvent event) {
    if (current == null) {
      return false;
    }
    if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
      cancel();
    } else {
      current.assign(
        event.key() == GLFW.GLFW_KEY_DELETE
          ? InputConstants.UNKNOWN
          : InputConstants.getKey(event)
      );
    }
    return true;
  }

  boolean mouseClicked(MouseButtonEvent event) {
    if (current == null) {
      return false;
    }
    // A click on the widget's reset area resets the binding; any other click binds that mouse
    // button.
    if (current.resetHit(event.x(), event.y())) {
      current.reset();
    } else {
      current.assign(InputConstants.Type.MOUSE.getOrCreate(event.button()));
    }
    return true;
  }
}
