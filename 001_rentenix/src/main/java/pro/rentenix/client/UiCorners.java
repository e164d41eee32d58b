/*
 * Draws rounded rectangles by tinting small anti-aliased quarter-circle alpha masks. One mask is
 * generated per radius, GUI scale and inside/outside choice. draw fills the straight parts with
 * three rectangles and blits the mask, mirrored, into each corner. coverOutside blits only the
 * inverted mask, painting the colour outside the curve over whatever is underneath. Masks are
 * generated on first use, registered with the texture manager and cached in MASKS, which the shown
 * code only adds to.
 */
package pro.rentenix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class UiCorners {
	private static final Map<Integer, Identifier> MASKS = new HashMap<>();
	private static final int MAX_RADIUS = 16;
	private static final int MAX_SCALE = 8;

	private UiCorners() {
	}

	/** Draws a rectangle whose outside corners are transparent. */
	static void draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int requestedRadius, int color) {
		if (width <= 0 || height <= 0)
			return;
		// The radius is limited to 16 and to half the shorter side. For example, a 10 by 30 box
		// asked for radius 12 gets 5.
		var radius = Math.clamp(requestedRadius, 0, Math.min(MAX_RADIUS, Math.min(width, height) / 2));
		if (radius == 0) {
			graphics.fill(x, y, x + width, y + height, color);
			return;
		}
		// Clamping to 1 through 8 keeps the cache key unique and bounds the mask size.
		var guiScale = Math.clamp(Minecraft.getInstance().getWindow().getGuiScale(), 1, MAX_SCALE);
		// Four texels per physical pixel. For example, radius 6 at GUI scale 2 gives a 48-texel
		// square mask.
		var side = radius * guiScale * 4;
		var texture = mask(radius, guiScale, side, false);
		// The centre column spans full height and the side strips skip the corners, leaving four
		// radius-sized squares for the masks.
		graphics.fill(x + radius, y, x + width - radius, y + height, color);
		graphics.fill(x, y + radius, x + radius, y + height - radius, color);
		graphics.fill(x + width - radius, y + radius, x + width, y + height - radius, color);
		corner(graphics, texture, x, y, radius, side, false, false, color);
		corner(graphics, texture, x + width - radius, y, radius, side, true, false, color);
		corner(graphics, texture, x, y + height - radius, radius, side, false, true, color);
		corner(graphics, texture, x + width - radius, y + height - radius, radius, side, true, true, color);
	}

	/** Covers only the four outside corners of a rectangle, leaving a rounded rectangle visible. */
	static void coverOutside(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int requestedRadius, int color) {
		if (width <= 0 || height <= 0)
			return;
		var radius = Math.clamp(requestedRadius, 0, Math.min(MAX_RADIUS, Math.min(width, height) / 2));
		if (radius == 0)
			return;
		var guiScale = Math.clamp(Minecraft.getInstance().getWindow().getGuiScale(), 1, MAX_SCALE);
		var side = radius * guiScale * 4;
		var texture = mask(radius, guiScale, side, true);
		corner(graphics, texture, x, y, radius, side, false, false, color);
		corner(graphics, texture, x + width - radius, y, radius, side, true, false, color);
		corner(graphics, texture, x, y + height - radius, radius, side, false, true, color);
		corner(graphics, texture, x + width - radius, y + height - radius, radius, side, true, true, color);
	}

	private static Identifier mask(int radius, int guiScale, int side, boolean outside) {
		// Packs radius, scale and the outside flag into distinct integers for radius up to 16 and
		// scale 1 to 8. For example, radius 4, scale 2, inside gives (32 + 1) * 2 = 66.
		var key = ((radius * MAX_SCALE + guiScale - 1) * 2) + (outside ? 1 : 0);
		return MASKS.computeIfAbsent(key, ignored -> create(radius, guiScale, side, outside));
	}

	private static Identifier create(int radius, int guiScale, int side, boolean outside) {
		var mask = new NativeImage(side, side, true);
		var samples = guiScale * 4D;
		for (var y = 0; y < side; y++)
			for (var x = 0; x < side; x++) {
				// Distance in GUI units from each texel centre to the circle centre, which sits at
				// the mask's bottom-right, so the mask shapes a top-left corner.
				var distance = Math.hypot(radius - (x + .5D) / samples, radius - (y + .5D) / samples);
				// Alpha falls from 255 to 0 across about one physical pixel around the radius. A
				// texel is fully opaque once it lies half a physical pixel inside.
				var alpha = (int) Math.round(255D * Math.clamp((radius - distance) * guiScale + .5D, 0D, 1D));
				if (outside)
					alpha = 255 - alpha;
				// White colour channels let the blit tint supply the final colour, while the top
				// byte carries the coverage.
				mask.setPixel(x, y, alpha << 24 | 0x00FFFFFF);
			}
		var key = Identifier.parse("rentenix:ui-corner/" + radius + "-" + guiScale + (outside ? "-outside" : ""));
		var texture = new UiTexture(() -> "Rentenix UI corner", mask);
		Minecraft.getInstance().getTextureManager().register(key, texture);
		return key;
	}

	private static void corner(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int radius, int side, boolean flipX, boolean flipY, int color) {
		// Mirroring starts the texture coordinate at side and uses a negative span. The full
		// side-by-side mask is drawn into a radius-by-radius square.
		graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y,
				flipX ? side : 0F, flipY ? side : 0F, radius, radius,
				flipX ? -side : side, flipY ? -side : side, side, side, color);
	}
}
