/*
 * Validates each part of a server join handshake and reports every rejection as a Failure carrying
 * one Reason. The checks build on each other: challenge runs inside manifest, manifest (with
 * target for its connect address) runs inside selection, and identity runs inside ticket, while
 * origin, opaque, remote and selected stand alone. text throws PACK for any missing or non-string
 * field, so ticket, which expects other reasons, remaps it. message turns a Reason into
 * user-facing text for a language code.
 */
package pro.rentenix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import pro.rentenix.protocol.JoinChallenge;
import pro.rentenix.protocol.JoinResponse;

public final class JoinAdmissionPolicy {
	private JoinAdmissionPolicy() {}

	public enum Reason {LOGIN, PACK, TARGET, INVALID, TIMEOUT, SERVICE}

	public static final class Failure extends RuntimeException {
		public final Reason reason;

		public Failure(Reason reason) {
			// The exception message is join_ plus the lowercase reason name, so TIMEOUT gives
			// join_timeout.
			super("join_" + reason.name().toLowerCase(Locale.ROOT));
			this.reason = reason;
		}
	}

	/**
	 * target lowercases host, so record equality in selection compares hosts case-insensitively
	 * along with the port.
	 */
	public record Target(String host, int port) {}

	// Only a bare https origin is accepted; plain http is allowed for the loopback address alone.
	public static URI origin(URI value) {
		if(value == null || value.getHost() == null || value.getUserInfo() != null || value.getRawQuery() != null || value.getRawFragment() != null)
			throw new Failure(Reason.INVALID);
		String path = value.getRawPath();
		if(path != null && !path.isEmpty() && !path.equals("/"))
			throw new Failure(Reason.INVALID);
		if(value.getPort() == 0 || value.getPort() > 65535 || !("https".equals(value.getScheme()) || "http".equals(value.getScheme()) && "127.0.0.1".equals(value.getHost())))
			throw new Failure(Reason.INVALID);
		return value.resolve("/");
	}

	public static void challenge(JoinChallenge value) {
		// Requires protocol 1, a space id of 2 to 48 lowercase letters, digits or hyphens that
		// does not start with a hyphen, a 64-character lowercase hex revision, and an opaque
		// challenge token.
		if(value == null || value.protocol() != 1 || value.spaceId() == null || !value.spaceId().matches("[a-z0-9][a-z0-9-]{1,47}") || value.revision() == null || !value.revision().matches("[a-f0-9]{64}") || !opaque(value.challenge()))
			throw new Failure(Reason.INVALID);
	}

	// True for the canonical unpadded base64url form of exactly 32 bytes.
	public static boolean opaque(String value) {
		// 43 characters carry 258 bits but 32 bytes need only 256, so the last character has two
		// spare bits; re-encoding and comparing rejects any spelling whose spare bits are nonzero,
		// leaving one accepted string per value.
		if(value == null || !value.matches("[A-Za-z0-9_-]{43}")) return false;
		try {
			byte[] bytes = Base64.getUrlDecoder().decode(value);
			return bytes.length == 32 && Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).equals(value);
		} catch(IllegalArgumentException invalid) {
			return false;
		}
	}

	/**
	 * Accepts host[:port] or [ipv6][:port] and defaults the port to 25565; Play.Example.org:25570
	 * gives play.example.org and 25570, while [::1] gives ::1 and the default.
	 */
	public static Target target(String address) {
		// The trim comparison refuses leading or trailing whitespace rather than silently
		// stripping it.
		if(address == null || address.isBlank() || address.length() > 260 || !address.equals(address.trim())) throw new Failure(Reason.TARGET);
		String host;
		String port = null;
		if(address.startsWith("[")) {
			int close = address.indexOf(']');
			// A close index below 2 covers both a missing bracket (-1) and an empty pair "[]".
			if(close < 2) throw new Failure(Reason.TARGET);
			host = address.substring(1, close);
			// Only hex digits, colons and dots are allowed, and at least one colon is required, so
			// a bracketed plain name or IPv4 address is refused.
			if(!host.contains(":") || !host.matches("[a-fA-F0-9:.]+")) throw new Failure(Reason.TARGET);
			if(close + 1 < address.length()) {
				// Anything after the bracket must start with a colon, so "[::1]x" is refused.
				if(address.charAt(close + 1) != ':') throw new Failure(Reason.TARGET);
				port = address.substring(close + 2);
			}
		} else {
			int colon = address.indexOf(':');
			host = colon < 0 ? address : address.substring(0, colon);
			if(colon >= 0) port = address.substring(colon + 1);
			// Only the first colon splits, so an unbracketed ::1 leaves an empty host and fails;
			// each label must be 1 to 63 letters, digits or inner hyphens, and split with -1 keeps
			// a trailing empty label, so "a." is refused.
			if(host.length() > 253 || !Arrays.stream(host.split("\\.", -1)).allMatch(label -> label.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?")))
				throw new Failure(Reason.TARGET);
		}
		int number = 25565;
		if(port != null) {
			// The 1-to-5-digit pattern rejects signs and an empty port such as "host:" and keeps
			// parseInt from overflowing; 99999 passes it and is caught by the range check.
			if(!port.matches("[0-9]{1,5}")) throw new Failure(Reason.TARGET);
			number = Integer.parseInt(port);
			if(number < 1 || number > 65535) throw new Failure(Reason.TARGET);
		}
		return new Target(host.toLowerCase(Locale.ROOT), number);
	}

	/**
	 * A null object, missing field, JSON null or non-string value all throw PACK.
	 */
	static String text(JsonObject value, String name) {
		JsonElement field = value == null ? null : value.get(name);
		if(field == null || !field.isJsonPrimitive() || !field.getAsJsonPrimitive().isString()) throw new Failure(Reason.PACK);
		return field.getAsString();
	}

	private static boolean numberEquals(JsonObject value, String name, int expected) {
		JsonElement field = value.get(name);
		try {
			// Comparing as BigDecimal lets 1, 1.0 and 1e0 all match an expected 1; a missing or
			// non-numeric field yields false rather than an exception.
			return field != null && field.isJsonPrimitive() && field.getAsJsonPrimitive().isNumber() && field.getAsBigDecimal().compareTo(BigDecimal.valueOf(expected)) == 0;
		} catch(RuntimeException invalid) {
			return false;
		}
	}

	public static Target manifest(JsonObject manifest, JoinChallenge value) {
		challenge(value);
		// After the challenge itself is checked, the manifest's spaceId and revision must equal
		// the challenge's, so a manifest for another space or revision fails as PACK.
		if(manifest == null || !numberEquals(manifest, "schema", 1) || !numberEquals(manifest, "java", 25) || !text(manifest, "minecraft").equals("26.2") || !text(manifest, "fabric").equals("0.19.5") || !text(manifest, "spaceId").equals(value.spaceId()) || !text(manifest, "revision").equals(value.revision()))
			throw new Failure(Reason.PACK);
		JsonElement field = manifest.get("connect");
		if(field == null || !field.isJsonObject()) throw new Failure(Reason.PACK);
		JsonObject connect = field.getAsJsonObject();
		JsonElement enabled = connect.get("enabled");
		// enabled must be the JSON boolean true; a string "true" or false both fail as PACK, while
		// a bad address fails later in target as TARGET.
		if(enabled == null || !enabled.isJsonPrimitive() || !enabled.getAsJsonPrimitive().isBoolean() || !enabled.getAsBoolean()) throw new Failure(Reason.PACK);
		return target(text(connect, "address"));
	}

	public static Target selection(JsonObject selected, JsonObject fresh, JoinChallenge challenge) {
		// Both the stored and the freshly fetched manifest must pass against the same challenge;
		// if their targets differ in host or port the result is TARGET even though each is valid.
		Target before = manifest(selected, challenge);
		Target current = manifest(fresh, challenge);
		if(!before.equals(current)) throw new Failure(Reason.TARGET);
		return current;
	}

	// The connected socket must use the expected port and one of the addresses the expected host resolves to.
	public static void remote(Target expected, InetSocketAddress actual, InetAddress[] resolved) {
		// An unresolved socket address has no InetAddress to compare, so it is refused before the
		// lookup result is consulted; a null or empty resolved array also fails.
		if(actual == null || actual.isUnresolved() || expected.port() != actual.getPort()) throw new Failure(Reason.TARGET);
		if(resolved == null || Arrays.stream(resolved).noneMatch(actual.getAddress()::equals)) throw new Failure(Reason.TARGET);
	}

	public static void identity(SessionStore.Session session, String name, String uuid) {
		// The name must match the session exactly, and uuid must equal LiveIdentity.offlineUUID of
		// the session name with its hyphens removed.
		if(session == null || !session.name().equals(name) || !LiveIdentity.offlineUUID(session.name()).replace("-", "").equals(uuid))
			throw new Failure(Reason.LOGIN);
	}

	public static JoinResponse ticket(JsonObject response, JoinChallenge challenge, SessionStore.Session session, String name, String uuid) {
		// identity runs outside the try block, so its LOGIN failure is not remapped to INVALID.
		identity(session, name, uuid);
		try {
			if(!opaque(text(response, "ticket")) || !text(response, "spaceId").equals(challenge.spaceId()) || !text(response, "revision").equals(challenge.revision()))
				throw new Failure(Reason.INVALID);
			JsonElement expires = response.get("expiresAt");
			if(expires == null || !expires.isJsonPrimitive() || !expires.getAsJsonPrimitive().isNumber()) throw new Failure(Reason.INVALID);
			// longValueExact throws for a fractional or out-of-range number such as 1.5 or 1e30,
			// and the final catch turns that into INVALID.
			if(expires.getAsBigDecimal().longValueExact() < 1L) throw new Failure(Reason.INVALID);
			JsonElement lifetime = response.get("expiresIn");
			if(lifetime == null || !lifetime.isJsonPrimitive() || !lifetime.getAsJsonPrimitive().isNumber()) throw new Failure(Reason.INVALID);
			long seconds = lifetime.getAsBigDecimal().longValueExact();
			if(seconds < 1L || seconds > 30L) throw new Failure(Reason.INVALID);
			// getAsJsonObject returns null for a missing profile but throws when it is not an
			// object, which ends as INVALID; a profile naming another account, name or uuid is
			// LOGIN and passes through unchanged.
			JsonObject profile = response.getAsJsonObject("profile");
			if(profile == null || !text(profile, "accountId").equals(session.accountId()) || !text(profile, "name").equals(name) || !text(profile, "uuid").equals(uuid))
				throw new Failure(Reason.LOGIN);
			return new JoinResponse(1, text(response, "ticket"), challenge.challenge());
		} catch(Failure failure) {
			// A field missing from the reply is an invalid reply, not a pack to update.
			throw failure.reason == Reason.PACK ? new Failure(Reason.INVALID) : failure;
		} catch(RuntimeException invalid) {
			throw new Failure(Reason.INVALID);
		}
	}

	// Reads the selected pack manifest, refusing symbolic links anywhere along the path.
	public static JsonObject selected(Path gameDirectory) {
		// The path is made absolute and normalized first, so the parent walk visits every real
		// ancestor up to the root and no ".." segment can skip a check.
		Path file = gameDirectory.toAbsolutePath().normalize().resolve("rentenix-pack.json");
		try {
			for(Path cursor = file; cursor != null; cursor = cursor.getParent()) if(Files.isSymbolicLink(cursor)) throw new Failure(Reason.PACK);
			// NOFOLLOW_LINKS together with the 2,000,000-byte cap keeps a directory, device or
			// oversized file from being read into memory.
			if(!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 2_000_000L) throw new Failure(Reason.PACK);
			return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		} catch(IOException | RuntimeException invalid) {
			throw new Failure(Reason.PACK);
		}
	}

	public static String message(Reason reason, String language) {
		// A null language, and any code other than en or vi, falls to the Russian texts; each
		// inner switch is exhaustive over Reason, so a new Reason needs a text in all three.
		return switch(language == null ? "ru" : language) {
			case "en" -> switch(reason) {
				case LOGIN -> "Sign in to RenteNix and reconnect.";
				case PACK -> "Update this Space in RenteNix and reconnect.";
				case TARGET -> "The server address does not match this Space.";
				case INVALID -> "This server uses an incompatible RenteNix connection.";
				case TIMEOUT -> "Sign-in timed out. Reconnect.";
				case SERVICE -> "RenteNix is unavailable. Try again.";
			};
			case "vi" -> switch(reason) {
				case LOGIN -> "Đăng nhập RenteNix rồi kết nối lại.";
				case PACK -> "Cập nhật Space này trong RenteNix rồi kết nối lại.";
				case TARGET -> "Địa chỉ máy chủ không khớp với Space này.";
				case INVALID -> "Máy chủ này dùng kết nối RenteNix không tương thích.";
				case TIMEOUT -> "Đăng nhập hết thời gian. Kết nối lại.";
				case SERVICE -> "RenteNix hiện không khả dụng. Thử lại sau.";
			};
			default -> switch(reason) {
				case LOGIN -> "Войдите в RenteNix и подключитесь снова.";
				case PACK -> "Обновите этот Space в RenteNix и подключитесь снова.";
				case TARGET -> "Адрес сервера не совпадает с этим Space.";
				case INVALID -> "Сервер использует несовместимое подключение RenteNix.";
				case TIMEOUT -> "Время входа истекло. Подключитесь снова.";
				case SERVICE -> "RenteNix недоступен. Попробуйте ещё раз.";
			};
		};
	}
}
