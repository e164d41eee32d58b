/*
 * Holds the launcher colour palette, translations, and helpers for styled text and image drawing.
 * The static initializer loads the ru, en and vi JSON files once. t and connectionText then read
 * translations for the client's current language. Text helpers wrap strings in literal components
 * that use the UI or semibold font without shadow, and fit shortens text to a pixel width. Image
 * helpers use linear clamp-to-edge sampling to fill, crop or letterbox a texture. The rounded
 * variants pass their corners to UiCorners.
 */
package pro.rentenix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

/** Launcher palette and text helpers. */
public final class Theme {
	public static final int BG = 0xFFFFFFFF, PANEL = 0xFFF6F8F9, LINE = 0xFFE8EDF0;
	public static final int TEXT = 0xFF18242D, MUTED = 0xFF71818B, ACCENT = 0xFF147B91, CHROME = 0xFF253038;
	private static final FontDescription UI = new FontDescription.Resource(Identifier.parse("rentenix:ui"));
	private static final FontDescription SEMIBOLD = new FontDescription.Resource(Identifier.parse("rentenix:ui-semibold"));
	/**
	 * Filled only by the static initializer and only read after that.
	 */
	private static final Map<String, JsonObject> LANGS = new HashMap<>();
	private static final Set<String> CONNECTION_KEYS = Set.of(
			"connect.connecting", "connect.transferring", "connect.authorizing", "connect.encrypting",
			"connect.joining", "connect.negotiating", "gui.cancel");

	static {
		// A missing resource gives a null stream, so the reader constructor throws. That is caught
		// like a parse error, and the class fails to initialize.
		for (var language : List.of("ru", "en", "vi"))
			try (var in = Theme.class.getResourceAsStream("/assets/rentenix/lang/" + language + ".json")) {
				LANGS.put(language, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
			} catch (Exception e) {
				throw new ExceptionInInitializerError(e); // NOSONAR: broken packaged language is a resource defect
			}
	}

	public static String t(String key) {
		// Looks up the session language directly, unlike connectionText, which falls back to the
		// ru table for an unknown language.
		var data = LANGS.get(RenteNixClient.INSTANCE.language);
		return ClientApi.string(data, key, key); // NOSONAR: key avoids blank controls if a translation is missing
	}

	/** Vanilla connection progress text in the session language. */
	public static String connectionText(Component value) {
		return connectionText(value, RenteNixClient.INSTANCE.language);
	}

	static String connectionText(Component value, String language) {
		// Only a bare key from the set is translated, with no arguments and no siblings. For
		// example, connect.joining is replaced, while a translated message with arguments or
		// appended parts keeps vanilla's own rendering.
		if (value.getContents() instanceof TranslatableContents keyed
				&& CONNECTION_KEYS.contains(keyed.getKey()) && keyed.getArgs().length == 0
				&& value.getSiblings().isEmpty())
			return ClientApi.string(LANGS.getOrDefault(language, LANGS.get("ru")), keyed.getKey(), value.getString());
		return value.getString();
	}

	public static Component component(String text) {
		return Component.literal(text).withStyle(style -> style.withFont(UI).withoutShadow());
	}

	public static Component placeholder(String text) {
		// copy gives a separate component before the muted colour is added on top of the UI font
		// style.
		return component(text).copy().withStyle(style -> style.withColor(MUTED));
	}

	public static Component strong(String text) {
		return Component.literal(text).withStyle(style -> style.withFont(SEMIBOLD).withoutShadow());
	}

	public static void text(GuiGraphicsExtractor g, String value, int x, int y, int color) {
		g.text(Minecraft.getInstance().font, component(value), x, y, color, false);
	}

	public static void strongText(GuiGraphicsExtractor g, String value, int x, int y, int color) {
		g.text(Minecraft.getInstance().font, strong(value), x, y, color, false);
	}

	/** Scaled semibold text. */
	public static void big(GuiGraphicsExtractor g, String value, int x, int y, float scale, int color) {
		// Text is drawn at 11/14 of the requested scale; fitHeading divides by the same factor.
		scale *= 11F / 14F;
		// Translating to (x, y) and then drawing at the origin makes the scale grow the text from
		// its top-left corner. The pop restores the pose for later draws.
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(scale, scale);
		strongText(g, value, 0, 0, color);
		g.pose().popMatrix();
	}

	public static String fitHeading(String value, int width, float scale) {
		// Converts a scaled pixel width back to unscaled text units. For example, width 110 at
		// scale 1.4 gives 1.1 effective scale, so text is fitted to 100.
		return fit(value, Math.round(width / (scale * 11F / 14F)));
	}

	public static void centered(GuiGraphicsExtractor g, String value, int x, int y, int color) {
		g.centeredText(Minecraft.getInstance().font, component(value), x, y, color);
	}

	public static int measure(String value) {
		return Minecraft.getInstance().font.width(component(value));
	}

	public static String fit(String value, int width) {
		if (measure(value) <= width)
			return value;
		// Removes one code point at a time from the end, so surrogate pairs are never split. It
		// stops at one character, so a very narrow width still returns that character plus the
		// ellipsis, which may overflow.
		while (value.length() > 1 && measure(value + "\u2026") > width)
			value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
		return value + "\u2026";
	}

	public static void round(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
		UiCorners.draw(g, x, y, w, h, r, color);
	}

	public static void roundMask(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
		UiCorners.coverOutside(g, x, y, w, h, r, color);
	}

	public static void icon(GuiGraphicsExtractor g, String icon, int x, int y, int size) {
		smoothImage(g, Identifier.parse("rentenix:textures/gui/" + icon + "-dark.png"), x, y, size, size);
	}

	public static void lightIcon(GuiGraphicsExtractor g, String icon, int x, int y, int size) {
		smoothImage(g, Identifier.parse("rentenix:textures/gui/" + icon + ".png"), x, y, size, size);
	}

	public static void smoothImage(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h) {
		var texture = Minecraft.getInstance().getTextureManager().getTexture(id);
		// Samples the whole texture (UV 0 to 1) with linear clamp-to-edge filtering, unlike image,
		// which uses blit's default texture path.
		g.blit(texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR),
				x, y, x + w, y + h, 0F, 1F, 0F, 1F);
	}

	public static void image(GuiGraphicsExtractor g, Identifier texture, int x, int y, int w, int h) {
		g.blit(texture, x, y, x + w, y + h, 0F, 1F, 0F, 1F);
	}

	/** Fill and crop to the target aspect; {@code blit} alone would stretch the source image. */
	public static void crop(GuiGraphicsExtractor g, Identifier texture, int x, int y, int w, int h, float imageRatio) {
		var target = w / (float) h;
		float u0 = 0, u1 = 1, v0 = 0, v1 = 1;
		// For example, a 2.0 target with a square image (ratio 1.0) gives visible 0.5, so v runs
		// 0.25 to 0.75 and the middle half of the rows is shown. A narrower target trims u
		// instead.
		if (target > imageRatio) {
			var visible = imageRatio / target;
			v0 = (1F - visible) / 2F;
			v1 = 1F - v0;
		} else {
			var visible = target / imageRatio;
			u0 = (1F - visible) / 2F;
			u1 = 1F - u0;
		}
		var image = Minecraft.getInstance().getTextureManager().getTexture(texture);
		g.blit(image.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR),
				x, y, x + w, y + h, u0, u1, v0, v1);
	}

	public static void contain(GuiGraphicsExtractor g, Identifier texture, int x, int y, int w, int h, float imageRatio) {
		// Picks the largest size with the image's aspect that fits the box. For example, a 100 by
		// 50 box with ratio 1.0 gives 50 by 50, offset 25 to the right.
		var imageW = Math.min(w, Math.round(h * imageRatio));
		var imageH = Math.min(h, Math.round(w / imageRatio));
		smoothImage(g, texture, x + (w - imageW) / 2, y + (h - imageH) / 2, imageW, imageH);
	}

	/** Shows the whole source image over a background while rounding the outer corners. */
	public static void roundedContain(GuiGraphicsExtractor g, Identifier texture, int x, int y, int w, int h, int r, float imageRatio, int background, int matte) {
		if (w <= 0 || h <= 0)
			return;
		// The order matters: background first, then the letterboxed image, then matte-coloured
		// corners drawn over both to round the outer edge.
		g.fill(x, y, x + w, y + h, background);
		contain(g, texture, x, y, w, h, imageRatio);
		roundMask(g, x, y, w, h, r, matte);
	}
}
