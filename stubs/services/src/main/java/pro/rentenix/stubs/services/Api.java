// Stand-in for the RenteNix backend API: accounts and device login, sessions, the Space catalog and
// pack manifests, the client core, join tickets and the social pages the client mod shows. State is
// kept in memory and every answer is computed from it.
package pro.rentenix.stubs.services;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Api implements AutoCloseable {
	record Request(String method, String path, Map<String, List<String>> query, String token, byte[] body) {
		JsonObject json() {
			return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		}

		String param(String name) {
			var values = query.get(name);
			return values == null || values.isEmpty() ? null : values.getFirst();
		}

		Map<String, List<String>> form() {
			return new QueryStringDecoder("?" + new String(body, StandardCharsets.UTF_8)).parameters();
		}
	}

	record Reply(int status, String type, byte[] body) {
		static Reply json(int status, Object value) {
			return new Reply(status, "application/json; charset=utf-8",
				Services.GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A deliberate refusal, answered as {"code": code} with the status. */
	static final class Refused extends RuntimeException {
		final int status;

		Refused(int status, String code) {
			super(code, null, false, false);
			this.status = status;
		}
	}

	private static final class Account {
		final String id;
		final String name;
		String bio = "";
		byte[] skin;

		Account(String id, String name) { this.id = id; this.name = name; }
	}

	private static final class Device {
		final String userCode;
		final long expires;
		Account account;

		Device(String userCode, long expires) { this.userCode = userCode; this.expires = expires; }
	}

	/** A feed post when owner is null, otherwise an entry on owner's wall. */
	private record Post(long id, Account author, Account owner, String body, String spaceId, Post parent,
		List<String> images, long created, Set<String> likes) {}

	private record Message(long id, Account author, Account peer, String body, long created) {}

	private record Image(byte[] png, int width, int height) {}

	private record Ticket(Account account, String spaceId, String revision, String challenge, long expiresAt) {}

	private static final int PAGE = 20;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Pattern TAG = Pattern.compile("#([\\p{L}\\p{N}_]{2,32})");
	private static final Map<String, List<String>> PAGE_TEXT = Map.of(
		"en", List.of("Sign in to RenteNix", "Create a RenteNix account", "Code", "Account name", "Approve",
			"Approved. Return to the game.", "This code is unknown or expired.", "This name is invalid or taken.", "Decline",
			"Declined. The game will not be signed in."),
		"ru", List.of("Вход в RenteNix", "Регистрация в RenteNix", "Код", "Имя аккаунта", "Подтвердить",
			"Готово. Вернитесь в игру.", "Код неизвестен или истёк.", "Имя недопустимо или занято.", "Отклонить",
			"Отклонено. Игра не будет подключена к аккаунту."),
		"vi", List.of("Đăng nhập RenteNix", "Tạo tài khoản RenteNix", "Mã", "Tên tài khoản", "Xác nhận",
			"Đã xác nhận. Hãy quay lại trò chơi.", "Mã không tồn tại hoặc đã hết hạn.", "Tên không hợp lệ hoặc đã có.", "Từ chối",
			"Đã từ chối. Trò chơi sẽ không được đăng nhập."));

	final String origin;
	/** Pack files by request path; Services.serve may replace their bytes. */
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	volatile Path client;
	final List<Packs.Space> spaces;
	private final Map<String, String> status = new HashMap<>();
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Device> devices = new HashMap<>();
	private final TreeMap<Long, Post> posts = new TreeMap<>();
	private final TreeMap<Long, Post> wall = new TreeMap<>();
	private final List<Message> messages = new ArrayList<>();
	private final Map<String, List<JsonObject>> chats = new HashMap<>();
	private final Map<String, Image> images = new HashMap<>();
	private final Map<String, Long> submissions = new HashMap<>();
	private final Map<String, Ticket> tickets = new HashMap<>();
	private final Map<Channel, String> sockets = new ConcurrentHashMap<>();
	private final ScheduledExecutorService probe = Executors.newSingleThreadScheduledExecutor(
		Thread.ofPlatform().name("rentenix-services-probe").daemon().factory());
	private long sequence;

	Api(String origin, Path client, Path ic2) {
		this.origin = origin;
		this.client = client;
		spaces = Packs.build(origin, files, ic2);
		for (var space : spaces) status.put(space.id(), "closed");
		probe.scheduleWithFixedDelay(this::probeSpaces, 0, 2, TimeUnit.SECONDS);
	}

	/**
	 * A Space is online while something accepts connections at its address, offline while nothing
	 * does, and closed while disabled; a change is announced as servers.changed.
	 */
	private void probeSpaces() {
		var next = new HashMap<String, String>();
		for (var space : spaces) {
			var online = false;
			if (space.enabled()) {
				try (var socket = new Socket()) {
					socket.connect(space.socketAddress(), 300);
					online = true;
				} catch (IOException | RuntimeException unreachable) {
					online = false;
				}
			}
			next.put(space.id(), online ? "online" : space.enabled() ? "offline" : "closed");
		}
		synchronized (this) {
			if (next.equals(status)) return;
			status.putAll(next);
			broadcast("servers.changed", null);
		}
	}

	synchronized Reply handle(Request request) throws IOException {
		var path = request.path();
		var part = path.substring(1).split("/");
		var get = request.method().equals("GET");
		if (path.equals("/device") || path.equals("/register")) return page(request);
		if (get && part.length == 2 && part[0].equals("space")) return html(space(part[1]).name(), "<p>" + escape(space(part[1]).address()) + "</p>");
		if (get && part.length == 2 && part[0].equals("post")) return html("RenteNix", "<p>" + escape(post(part[1]).body()) + "</p>");
		if (part.length < 2 || !part[0].equals("api")) throw new Refused(404, "not_found");
		var route = part[1].equals("game") || part[1].equals("device") ? part[1] + "/" + (part.length > 2 ? part[2] : "") : part[1];
		switch (request.method() + " " + route) {
			case "POST device/start" -> { return ok(deviceStart()); }
			case "POST device/poll" -> { return ok(devicePoll(request.json())); }
			case "GET session" -> { return ok(Services.json("account", brief(account(request)))); }
			case "GET me" -> { return ok(Services.json("account", self(account(request)))); }
			case "POST logout" -> {
				var account = account(request);
				sessions.remove(request.token());
				sockets.forEach((channel, token) -> {
					if (token.equals(request.token())) channel.writeAndFlush(new TextWebSocketFrame(
						Services.GSON.toJson(Services.json("type", "session.expired"))));
				});
				return ok(Services.json("ok", true, "accountId", account.id));
			}
			case "GET game/spaces" -> {
				if (part.length == 3) return ok(Services.json("spaces", spaces.stream().map(this::catalog).toList()));
				if (part.length == 5 && part[4].equals("manifest")) return ok(space(part[3]).manifest());
			}
			case "GET game/packs" -> {
				var bytes = files.get(path);
				if (bytes != null) return new Reply(200, "application/octet-stream", bytes);
			}
			case "GET game/client" -> { return client(part); }
			case "POST game/join" -> {
				if (path.equals("/api/game/join/ticket")) return ok(ticket(account(request), request.json()));
				if (path.equals("/api/game/join/verify")) return ok(verify(request.json()));
			}
			case "GET hub" -> { return ok(feed(request, null)); }
			case "GET hashtags" -> { return ok(Services.json("tags", hashtags())); }
			case "POST posts" -> {
				var account = account(request);
				if (part.length == 2) return ok(publish(account, request.json()));
				if (part.length == 4 && part[3].equals("like")) return ok(like(posts, post(part[2]), account, request.json()));
			}
			case "GET posts" -> { if (part.length == 3) return ok(thread(account(request), post(part[2]), request.param("after"))); }
			case "GET spaces" -> {
				var space = space(part.length > 2 ? part[2] : "");
				if (part.length == 3) {
					var result = feed(request, space.id());
					result.add("space", catalog(space));
					result.add("chat", Services.json("messages", chats.getOrDefault(space.id(), List.of())));
					return ok(result);
				}
				if (part.length == 4 && part[3].equals("posts")) return ok(feed(request, space.id()));
			}
			case "POST spaces" -> { if (part.length == 4 && part[3].equals("chat")) return ok(chat(account(request), space(part[2]), request.json())); }
			case "GET profiles" -> {
				var viewer = account(request);
				var owner = accounts.values().stream().filter(value -> part.length > 2 && value.name.equalsIgnoreCase(part[2])).findFirst()
					.orElseThrow(() -> new Refused(404, "not_found"));
				if (part.length == 3) return ok(profile(owner));
				if (part.length == 4 && part[3].equals("posts")) return ok(page(posts.descendingMap().values().stream()
					.filter(value -> value.author == owner).toList(), longParam(request, "before"), value -> view(value, viewer)));
				if (part.length == 4 && part[3].equals("wall")) return ok(Services.json("posts", wall.descendingMap().values().stream()
					.filter(value -> value.owner == owner && value.parent == null).map(value -> wallView(value, viewer)).toList()));
			}
			case "POST profile" -> {
				var account = account(request);
				var bio = request.json().get("bio").getAsString();
				if (bio.length() > 300) throw new Refused(400, "too_long");
				account.bio = bio;
				broadcast("profile.changed", null);
				return ok(Services.json("account", self(account)));
			}
			case "POST wall" -> {
				var account = account(request);
				if (part.length == 2) return ok(wallView(writeWall(account, request.json()), account));
				var entry = found(wall.get(request.json().get("id").getAsLong()));
				if (part.length == 3 && part[2].equals("like")) return ok(like(wall, entry, account, request.json()));
				if (part.length == 3 && part[2].equals("delete")) {
					if (account != entry.author && account != entry.owner) throw new Refused(403, "forbidden");
					wall.values().removeIf(value -> value == entry || value.parent == entry);
					broadcast("wall.changed", null);
					return ok(Services.json("ok", true, "id", entry.id));
				}
			}
			case "GET messages" -> { return ok(conversation(account(request), request.param("peer"))); }
			case "POST messages" -> { return ok(send(account(request), request.json())); }
			case "GET players" -> {
				account(request);
				var online = new HashSet<String>();
				sockets.values().forEach(token -> online.add(sessions.get(token)));
				return ok(Services.json("players", accounts.values().stream().sorted(Comparator.comparing(value -> value.name.toLowerCase(Locale.ROOT)))
					.map(value -> Services.json("id", value.id, "name", value.name, "online", online.contains(value.id))).toList()));
			}
			case "POST images" -> { return ok(upload(account(request), request.body())); }
			case "GET images" -> {
				var image = images.get(part.length == 3 ? part[2] : "");
				if (image != null) return new Reply(200, "image/png", image.png());
			}
			case "POST skin" -> { return ok(skin(account(request), request.body())); }
			case "GET skins", "GET avatars" -> {
				var owner = accounts.get(part.length == 3 ? part[2] : "");
				if (owner != null && (part[1].equals("avatars") || owner.skin != null))
					return new Reply(200, "image/png", part[1].equals("skins") ? owner.skin : avatar(owner));
			}
			default -> {}
		}
		throw new Refused(404, "not_found");
	}

	private static Reply ok(Object value) {
		return Reply.json(200, value);
	}

	private static Post found(Post value) {
		if (value == null) throw new Refused(404, "not_found");
		return value;
	}

	/** The session's account; a missing or unknown token is refused with 401. */
	private Account account(Request request) {
		var id = request.token() == null ? null : sessions.get(request.token());
		if (id == null) throw new Refused(401, "unauthorized");
		return accounts.get(id);
	}

	boolean subscribable(String token) {
		synchronized (this) {
			return token != null && sessions.containsKey(token);
		}
	}

	void subscribe(Channel channel, String token) {
		sockets.put(channel, token);
		channel.closeFuture().addListener(closed -> sockets.remove(channel));
	}

	/** Sends {"type": type} to the sockets of the given accounts, or of everyone when null. */
	private void broadcast(String type, Set<String> accountIds) {
		var text = Services.GSON.toJson(Services.json("type", type));
		sockets.forEach((channel, token) -> {
			var id = sessions.get(token);
			if (id != null && (accountIds == null || accountIds.contains(id))) channel.writeAndFlush(new TextWebSocketFrame(text));
		});
	}

	private JsonObject deviceStart() {
		String userCode;
		do userCode = HexFormat.of().withUpperCase().formatHex(random(4));
		while (device(userCode) != null);
		var deviceCode = Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));
		devices.values().removeIf(device -> device.expires < System.currentTimeMillis());
		devices.put(deviceCode, new Device(userCode, System.currentTimeMillis() + 180_000));
		return Services.json("deviceCode", deviceCode, "userCode", userCode, "interval", 2, "expiresIn", 180,
			"verificationUri", origin + "/device?code=" + userCode);
	}

	/** An approved code yields a new session once; the code is then gone. */
	private JsonObject devicePoll(JsonObject body) {
		var code = body.get("deviceCode").getAsString();
		var device = devices.get(code);
		if (device == null || device.expires < System.currentTimeMillis()) throw new Refused(400, "device_expired");
		if (device.account == null) return Services.json("status", "pending");
		devices.remove(code);
		var token = Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));
		sessions.put(token, device.account.id);
		return Services.json("status", "approved", "account", brief(device.account), "token", token);
	}

	private Device device(String userCode) {
		return devices.values().stream().filter(device -> device.userCode.equalsIgnoreCase(userCode)
			&& device.expires >= System.currentTimeMillis()).findFirst().orElse(null);
	}

	/**
	 * GET shows the form; POST approves the code for the named account (login mode creates the
	 * account when the name is new) or declines it, or, on /register, creates the account.
	 */
	private Reply page(Request request) {
		var values = request.method().equals("POST") ? request.form() : request.query();
		var language = first(values, "lang", "en");
		var text = PAGE_TEXT.getOrDefault(language, PAGE_TEXT.get("en"));
		var register = request.path().equals("/register") || first(values, "mode", "login").equals("register");
		var code = first(values, "code", "");
		var title = text.get(register ? 1 : 0);
		var device = request.path().equals("/device") ? device(code) : null;
		if (request.path().equals("/device") && (device == null || device.account != null)) return html(title, "<p>" + text.get(6) + "</p>");
		if (device != null && request.method().equals("POST") && values.containsKey("decline")) {
			// A declined code is gone, so the game's next poll is refused.
			devices.values().remove(device);
			return html(title, "<p>" + text.get(9) + "</p>");
		}
		if (request.method().equals("POST")) {
			var name = first(values, "name", "");
			var existing = accounts.values().stream().filter(account -> account.name.equalsIgnoreCase(name)).findFirst().orElse(null);
			if (!name.matches("[A-Za-z0-9_]{3,16}") || register && existing != null) return html(title, "<p>" + text.get(7) + "</p>");
			var account = existing;
			if (account == null) {
				account = new Account(HexFormat.of().formatHex(random(16)), name);
				accounts.put(account.id, account);
				broadcast("players.changed", null);
			}
			if (device != null) device.account = account;
			return html(title, "<p>" + text.get(5) + "</p>");
		}
		return html(title, (device == null ? "" : "<p>" + text.get(2) + ": <b>" + device.userCode + "</b></p>")
			+ "<form method=\"post\" action=\"" + request.path() + "\">"
			+ "<input type=\"hidden\" name=\"code\" value=\"" + escape(code) + "\">"
			+ "<input type=\"hidden\" name=\"lang\" value=\"" + escape(language) + "\">"
			+ "<input type=\"hidden\" name=\"mode\" value=\"" + (register ? "register" : "login") + "\">"
			+ "<label>" + text.get(3) + " <input name=\"name\" pattern=\"[A-Za-z0-9_]{3,16}\" required></label> "
			+ "<button>" + text.get(4) + "</button>"
			+ (device == null ? "" : " <button name=\"decline\" formnovalidate>" + text.get(8) + "</button>") + "</form>");
	}

	private static String first(Map<String, List<String>> values, String name, String fallback) {
		var list = values.get(name);
		return list == null || list.isEmpty() ? fallback : list.getFirst();
	}

	private static Reply html(String title, String body) {
		return new Reply(200, "text/html; charset=utf-8", ("<!doctype html><meta charset=\"utf-8\"><title>" + escape(title)
			+ "</title><h1>" + escape(title) + "</h1>" + body).getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private Packs.Space space(String id) {
		return spaces.stream().filter(space -> space.id().equals(id)).findFirst().orElseThrow(() -> new Refused(404, "not_found"));
	}

	private JsonObject catalog(Packs.Space space) {
		return Services.json("id", space.id(), "name", space.name(), "mode", space.mode(), "status", status.get(space.id()),
			"connectEnabled", space.enabled(), "address", space.address(), "minecraft", "26.2", "loader", "Fabric 0.19.5",
			"revision", space.revision(), "cover", "", "mapUrl", space.mapUrl());
	}

	/** The client core is described and served from the current bytes of the client jar file. */
	private Reply client(String[] part) throws IOException {
		var jar = client;
		if (jar == null || !Files.isRegularFile(jar)) throw new Refused(404, "not_found");
		var bytes = Files.readAllBytes(jar);
		var sha256 = Official.hex("SHA-256", bytes);
		if (part.length == 3) return ok(Services.json("sha256", sha256, "size", bytes.length,
			"url", origin + "/api/game/client/" + sha256 + ".jar"));
		if (part.length == 4 && part[3].equals(sha256 + ".jar")) return new Reply(200, "application/java-archive", bytes);
		throw new Refused(404, "not_found");
	}

	/** A ticket is given only for the Space's current revision of an enabled Space. */
	private JsonObject ticket(Account account, JsonObject body) {
		var space = space(body.get("spaceId").getAsString());
		var revision = body.get("revision").getAsString();
		var challenge = body.get("challenge").getAsString();
		if (!space.enabled() || !revision.equals(space.revision())) throw new Refused(409, "pack_changed");
		if (!challenge.matches("[A-Za-z0-9_-]{43}")) throw new Refused(400, "invalid_request");
		var ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));
		var expiresAt = System.currentTimeMillis() + 30_000;
		tickets.values().removeIf(value -> value.expiresAt() < System.currentTimeMillis());
		tickets.put(ticket, new Ticket(account, space.id(), revision, challenge, expiresAt));
		return Services.json("ticket", ticket, "spaceId", space.id(), "revision", revision, "expiresAt", expiresAt,
			"expiresIn", 30, "profile", gameProfile(account));
	}

	/** The game server side: a ticket is good once, before it expires, for its own challenge. */
	private JsonObject verify(JsonObject body) {
		var ticket = tickets.remove(body.get("ticket").getAsString());
		if (ticket == null || ticket.expiresAt() < System.currentTimeMillis()
			|| !ticket.challenge().equals(body.get("challenge").getAsString())
			|| !ticket.spaceId().equals(body.get("spaceId").getAsString())) throw new Refused(403, "invalid_ticket");
		return Services.json("spaceId", ticket.spaceId(), "revision", ticket.revision(), "profile", gameProfile(ticket.account()));
	}

	private static JsonObject gameProfile(Account account) {
		return Services.json("accountId", account.id, "name", account.name, "uuid",
			UUID.nameUUIDFromBytes(("OfflinePlayer:" + account.name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
	}

	private static JsonObject brief(Account account) {
		return Services.json("id", account.id, "name", account.name);
	}

	private static JsonObject self(Account account) {
		return Services.json("id", account.id, "name", account.name, "bio", account.bio, "skinUrl", skinUrl(account));
	}

	private static String skinUrl(Account account) {
		return account.skin == null ? "" : "/api/skins/" + account.id;
	}

	private Post post(String id) {
		try {
			return found(posts.get(Long.parseLong(id)));
		} catch (NumberFormatException invalid) {
			throw new Refused(404, "not_found");
		}
	}

	/** Top-level posts, newest first, of one Space or of all when spaceId is null; ?tag= filters. */
	private JsonObject feed(Request request, String spaceId) {
		var viewer = account(request);
		var tag = request.param("tag");
		return page(posts.descendingMap().values().stream().filter(post -> post.parent == null
				&& (spaceId == null || spaceId.equals(post.spaceId)) && (tag == null || tags(post.body).contains(tag.toLowerCase(Locale.ROOT)))).toList(),
			longParam(request, "before"), post -> view(post, viewer));
	}

	/**
	 * Rows older than before (newest first), PAGE at a time; nextCursor is the last row's id while
	 * older rows remain.
	 */
	private static JsonObject page(List<Post> newestFirst, Long before, Function<Post, JsonObject> view) {
		var rows = newestFirst.stream().filter(post -> before == null || post.id < before).toList();
		var shown = rows.subList(0, Math.min(PAGE, rows.size()));
		return Services.json("posts", shown.stream().map(view).toList(),
			"nextCursor", rows.size() > PAGE ? shown.getLast().id : null);
	}

	private static Long longParam(Request request, String name) {
		var value = request.param(name);
		try {
			return value == null ? null : Long.parseLong(value);
		} catch (NumberFormatException invalid) {
			throw new Refused(400, "invalid_cursor");
		}
	}

	/** Replies oldest first, after the given id, PAGE at a time. */
	private JsonObject thread(Account viewer, Post root, String after) {
		var from = after == null ? 0 : Long.parseLong(after);
		var rows = posts.values().stream().filter(post -> post.parent == root && post.id > from).toList();
		var shown = rows.subList(0, Math.min(PAGE, rows.size()));
		return Services.json("post", view(root, viewer), "replies", shown.stream().map(post -> view(post, viewer)).toList(),
			"nextCursor", rows.size() > PAGE ? shown.getLast().id : null);
	}

	private JsonObject view(Post post, Account viewer) {
		var result = Services.json("id", post.id, "authorId", post.author.id, "author", post.author.name, "body", post.body,
			"created", post.created, "likeCount", post.likes.size(), "liked", viewer != null && post.likes.contains(viewer.id),
			"commentCount", posts.values().stream().filter(reply -> reply.parent == post).count(),
			"images", post.images.stream().map(id -> "/api/images/" + id).toList(),
			"imageSizes", post.images.stream().map(id -> Services.json("width", images.get(id).width(), "height", images.get(id).height())).toList());
		if (post.spaceId != null) {
			result.addProperty("serverId", post.spaceId);
			result.addProperty("serverName", space(post.spaceId).name());
		}
		if (post.parent != null) {
			result.addProperty("parentId", post.parent.id);
			result.addProperty("parentAuthor", post.parent.author.name);
		}
		return result;
	}

	/** Resending the same clientId from the same account returns the post made the first time. */
	private JsonObject publish(Account author, JsonObject body) {
		var key = author.id + ":post:" + body.get("clientId").getAsString();
		if (submissions.containsKey(key)) return view(posts.get(submissions.get(key)), author);
		var text = body.get("body").getAsString().strip();
		var attached = new ArrayList<String>();
		if (body.has("images")) for (var image : body.getAsJsonArray("images")) attached.add(image.getAsString());
		if (text.length() > 2000 || attached.size() > 4 || text.isEmpty() && attached.isEmpty()
			|| !images.keySet().containsAll(attached)) throw new Refused(400, "invalid_post");
		var parent = body.has("parentId") && !body.get("parentId").isJsonNull() ? post(body.get("parentId").getAsString()) : null;
		var spaceId = parent != null ? parent.spaceId : body.has("serverId") && !body.get("serverId").isJsonNull()
			? space(body.get("serverId").getAsString()).id() : null;
		var post = new Post(++sequence, author, null, text, spaceId, parent, List.copyOf(attached), System.currentTimeMillis(), new HashSet<>());
		posts.put(post.id, post);
		submissions.put(key, post.id);
		broadcast("posts.changed", null);
		return view(post, author);
	}

	private JsonObject like(TreeMap<Long, Post> store, Post post, Account account, JsonObject body) {
		if (body.get("liked").getAsBoolean()) post.likes.add(account.id);
		else post.likes.remove(account.id);
		broadcast(store == wall ? "wall.changed" : "posts.changed", null);
		return Services.json("id", post.id, "liked", post.likes.contains(account.id), "likeCount", post.likes.size(), "likes", post.likes.size());
	}

	private JsonObject chat(Account author, Packs.Space space, JsonObject body) {
		var text = body.get("body").getAsString().strip();
		if (text.isEmpty() || text.length() > 256) throw new Refused(400, "invalid_message");
		var list = chats.computeIfAbsent(space.id(), id -> new ArrayList<>());
		var message = Services.json("id", ++sequence, "authorId", author.id, "author", author.name, "body", text, "created", System.currentTimeMillis());
		list.add(message);
		if (list.size() > 100) list.removeFirst();
		broadcast("chat.changed", null);
		return message;
	}

	private JsonObject profile(Account owner) {
		return Services.json("account", Services.json("id", owner.id, "name", owner.name, "bio", owner.bio),
			"skinUrl", skinUrl(owner), "followers", 0, "following", 0,
			"posts", posts.values().stream().filter(post -> post.author == owner && post.parent == null).count());
	}

	private Post writeWall(Account author, JsonObject body) {
		var owner = accounts.get(body.get("ownerId").getAsString());
		if (owner == null) throw new Refused(404, "not_found");
		var key = author.id + ":wall:" + body.get("clientId").getAsString();
		if (submissions.containsKey(key)) return wall.get(submissions.get(key));
		var text = body.get("body").getAsString().strip();
		if (text.isEmpty() || text.length() > 2000) throw new Refused(400, "invalid_post");
		Post parent = null;
		if (body.has("parentId") && !body.get("parentId").isJsonNull()) {
			parent = found(wall.get(body.get("parentId").getAsLong()));
			if (parent.owner != owner || parent.parent != null) throw new Refused(400, "invalid_parent");
		}
		var entry = new Post(++sequence, author, owner, text, null, parent, List.of(), System.currentTimeMillis(), new HashSet<>());
		wall.put(entry.id, entry);
		submissions.put(key, entry.id);
		broadcast("wall.changed", null);
		return entry;
	}

	private JsonObject wallView(Post entry, Account viewer) {
		var result = Services.json("id", entry.id, "ownerId", entry.owner.id, "authorId", entry.author.id, "author", entry.author.name,
			"body", entry.body, "created", entry.created, "likes", entry.likes.size(), "liked", entry.likes.contains(viewer.id),
			"canDelete", viewer == entry.author || viewer == entry.owner);
		if (entry.parent != null) result.addProperty("parentId", entry.parent.id);
		else {
			var replies = wall.values().stream().filter(reply -> reply.parent == entry).map(reply -> wallView(reply, viewer)).toList();
			result.addProperty("replyCount", replies.size());
			result.add("replies", Services.GSON.toJsonTree(replies));
		}
		return result;
	}

	private JsonObject conversation(Account account, String peerId) {
		var peer = peerId == null ? null : accounts.get(peerId);
		if (peer == null) throw new Refused(404, "not_found");
		var rows = messages.stream().filter(message -> message.author == account && message.peer == peer
			|| message.author == peer && message.peer == account).toList();
		return Services.json("messages", rows.subList(Math.max(0, rows.size() - 100), rows.size()).stream()
			.map(Api::messageView).toList());
	}

	private JsonObject send(Account author, JsonObject body) {
		var peer = accounts.get(body.get("peer").getAsString());
		if (peer == null || peer == author) throw new Refused(404, "not_found");
		var key = author.id + ":message:" + body.get("clientId").getAsString();
		if (submissions.containsKey(key)) return messageView(messages.stream().filter(message -> message.id == submissions.get(key)).findFirst().orElseThrow());
		var text = body.get("body").getAsString().strip();
		if (text.isEmpty() || text.length() > 2000) throw new Refused(400, "invalid_message");
		var message = new Message(++sequence, author, peer, text, System.currentTimeMillis());
		messages.add(message);
		submissions.put(key, message.id);
		broadcast("messages.changed", Set.of(author.id, peer.id));
		return messageView(message);
	}

	private static JsonObject messageView(Message message) {
		return Services.json("id", message.id, "authorId", message.author.id, "author", message.author.name,
			"peerId", message.peer.id, "body", message.body, "created", message.created);
	}

	private JsonObject upload(Account account, byte[] png) {
		var image = decode(png, 8 * 1024 * 1024);
		if (image.getWidth() > 4096 || image.getHeight() > 4096) throw new Refused(400, "invalid_image_dimensions");
		var id = HexFormat.of().formatHex(random(16));
		images.put(id, new Image(png, image.getWidth(), image.getHeight()));
		return Services.json("id", id, "width", image.getWidth(), "height", image.getHeight(), "ownerId", account.id);
	}

	/** A skin is a PNG of 64x64 or 64x32 pixels, at most 100 KiB. */
	private JsonObject skin(Account account, byte[] png) {
		var image = decode(png, 100 * 1024);
		if (image.getWidth() != 64 || image.getHeight() != 64 && image.getHeight() != 32) throw new Refused(400, "invalid_skin");
		account.skin = png;
		broadcast("profile.changed", null);
		return Services.json("skinUrl", skinUrl(account), "account", self(account));
	}

	private static BufferedImage decode(byte[] png, int limit) {
		try {
			if (png.length > limit || png.length < 8 || png[0] != (byte) 0x89 || png[1] != 'P') throw new IOException("not a PNG");
			var image = ImageIO.read(new ByteArrayInputStream(png));
			if (image == null) throw new IOException("not an image");
			return image;
		} catch (IOException invalid) {
			throw new Refused(400, "invalid_image");
		}
	}

	/**
	 * The face and hat layer of the skin scaled to 64x64; without a skin, an 8x8 pattern drawn from
	 * the account id.
	 */
	private static byte[] avatar(Account account) throws IOException {
		var face = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		var skin = account.skin == null ? null : ImageIO.read(new ByteArrayInputStream(account.skin));
		var id = HexFormat.of().parseHex(account.id);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++) {
				int color;
				if (skin != null) {
					int hat = skin.getRGB(40 + x, 8 + y);
					color = hat >>> 24 != 0 ? hat : skin.getRGB(8 + x, 8 + y);
				} else {
					int bits = id[(y * 8 + Math.min(x, 7 - x)) % id.length] & 0xff;
					color = (bits & 1) == 0 ? 0xffe8edf0 : 0xff000000 | (id[0] & 0xff) << 16 | (id[1] & 0xff) << 8 | id[2] & 0xff;
				}
				face.setRGB(x, y, color | 0xff000000);
			}
		var large = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		var graphics = large.createGraphics();
		graphics.drawImage(face, 0, 0, 64, 64, null);
		graphics.dispose();
		var out = new ByteArrayOutputStream();
		ImageIO.write(large, "png", out);
		return out.toByteArray();
	}

	private static Set<String> tags(String body) {
		var result = new HashSet<String>();
		var matcher = TAG.matcher(body);
		while (matcher.find()) result.add(matcher.group(1).toLowerCase(Locale.ROOT));
		return result;
	}

	/** The ten most used hashtags of top-level posts. */
	private List<JsonObject> hashtags() {
		var counts = new HashMap<String, Integer>();
		for (var post : posts.values()) if (post.parent == null) for (var tag : tags(post.body)) counts.merge(tag, 1, Integer::sum);
		return counts.entrySet().stream()
			.sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
			.limit(10).map(entry -> Services.json("tag", entry.getKey(), "count", entry.getValue())).toList();
	}

	private static byte[] random(int size) {
		var bytes = new byte[size];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	@Override
	public void close() {
		probe.shutdownNow();
		sockets.keySet().forEach(Channel::close);
	}
}
