/*
 * Starts a realm with the mod and checks that Mixin merged each of the mod's menu hooks into its
 * target game class, then that a MultiLineEditBox measures its lines with the height MenuFont
 * gives. A plain game Font is built from reflection proxies that answer every call with one AWT
 * font, MenuFont wraps it, and the same two-line box is built once with each font so the inner
 * heights can be compared.
 */
package pro.rentenix.runtime.host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MenuHooksRealmTest {
	@Test
	void theMenuHooksAreMergedIntoTheGameAndEditBoxesKeepTheMenuLineHeight(@TempDir Path dir) throws Exception {
		var mods = RealmJars.modsFolder(dir);
		try (var realm = new EngineRealm(RealmJars.classpath())) {
			var game = realm.init(true, new String[] {"--gameDir", dir.resolve("game").toString()}, mods);
			// Mixin marks each handler it merged with the mixin it came from.
			for (var hook : Map.of("SmokeFrameMixin", "net.minecraft.client.Minecraft", "MenuScaleMixin", "net.minecraft.client.Minecraft",
					"MenuFontReloadMixin", "net.minecraft.client.Minecraft", "MenuTooltipMixin", "net.minecraft.client.gui.GuiGraphicsExtractor",
					"MenuFontMixin", "net.minecraft.client.gui.components.MultiLineEditBox",
					"FramelessWindowMixin", "com.mojang.blaze3d.platform.Window").entrySet())
				assertTrue(Arrays.stream(game.loadClass(hook.getValue()).getDeclaredMethods())
					.anyMatch(method -> Arrays.toString(method.getDeclaredAnnotations()).contains("mixin." + hook.getKey())), hook.getKey());
			var font = game.loadClass("net.minecraft.client.gui.Font");
			var provider = game.loadClass("net.minecraft.client.gui.Font$Provider");
			var awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 12);
			// Every GlyphSource method returns the AWT font, and every Provider method below
			// returns this GlyphSource, so the Font can be built without loading resources.
			var glyphs = Proxy.newProxyInstance(game, new Class<?>[] {game.loadClass("net.minecraft.client.gui.GlyphSource")}, (proxy, method, args) -> awt);
			var plain = font.getConstructor(provider).newInstance(Proxy.newProxyInstance(game, new Class<?>[] {provider}, (proxy, method, args) -> glyphs));
			var menu = game.loadClass("pro.rentenix.client.MenuFont").getMethod("from", font).invoke(null, plain);
			var component = game.loadClass("net.minecraft.network.chat.Component");
			var builder = game.loadClass("net.minecraft.client.gui.components.MultiLineEditBox").getMethod("builder").invoke(null);
			var build = builder.getClass().getMethod("build", font, int.class, int.class, component);
			var message = component.getMethod("literal", String.class).invoke(null, "post");
			// Two lines and 4 pixels of padding above and below: 16-pixel lines with a MenuFont, the game's 9 otherwise.
			for (var expected : Map.of(menu, 40, plain, 26).entrySet()) {
				// Both boxes are 200 by 60; only the font differs.
				var box = build.invoke(builder, expected.getKey(), 200, 60, message);
				box.getClass().getMethod("setValue", String.class).invoke(box, "first\nsecond");
				assertEquals(expected.getValue(), box.getClass().getMethod("getInnerHeight").invoke(box));
			}
			RealmLogging.shutdown(realm, Duration.ofSeconds(5));
		}
	}
}
