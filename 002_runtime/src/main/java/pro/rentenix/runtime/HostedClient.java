package pro.rentenix.runtime;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.zip.ZipFile;

/// Accepts only a RenteNix client mod that can run under the game host.
final class HostedClient {
	private HostedClient() {}

	/**
	 * The jar must declare the rentenix mod with its client entry point and hold the mixins
	 * that borrow the host's window and report to it.
	 */
	static void verify(Path jar) throws IOException {
		if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) throw new IOException("RenteNix client is missing");
		try (var zip = new ZipFile(jar.toFile())) {
			var descriptor = zip.getEntry("fabric.mod.json");
			if (descriptor == null) throw new IOException("Not a RenteNix client");
			var mod = JsonParser.parseString(new String(zip.getInputStream(descriptor).readAllBytes(),
				StandardCharsets.UTF_8)).getAsJsonObject();
			boolean entry = mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has("client")
				&& mod.getAsJsonObject("entrypoints").get("client").toString().contains("pro.rentenix.client.RenteNixClient");
			boolean mixins = false;
			if (mod.has("mixins")) for (var config : mod.getAsJsonArray("mixins"))
				mixins |= config.isJsonPrimitive() && zip.getEntry(config.getAsString()) != null;
			if (!"rentenix".equals(mod.get("id").getAsString()) || !entry || !mixins
				|| zip.getEntry("pro/rentenix/client/HostLink.class") == null
				|| zip.getEntry("pro/rentenix/client/mixin/HostWindowMixin.class") == null)
				throw new IOException("RenteNix client does not support the game host");
		} catch (RuntimeException invalid) {
			throw new IOException("Invalid RenteNix client", invalid);
		}
	}
}
