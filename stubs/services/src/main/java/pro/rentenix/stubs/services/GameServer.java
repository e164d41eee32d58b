// Stand-in for a Space's game server with the RenteNix join check: it challenges each player for the
// Space and revision it serves, verifies the returned ticket with the API and then admits the player
// into its world or disconnects them with the reason. Frames and payloads are those of the game.
package pro.rentenix.stubs.services;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketFrames;

import pro.rentenix.protocol.JoinChallenge;
import pro.rentenix.protocol.JoinResponse;

final class GameServer {
	/** A block the world holds at a position, with the connection properties that are true. */
	private record Placed(String id, int x, int z, List<String> connected) {}

	private static final List<String> SIDES = List.of("down", "up", "north", "south", "west", "east");
	private static final List<Placed> INDUSTRIAL = List.of(
		new Placed("ic2:copper_cable", 0, 0, List.of("north", "south", "west", "east")),
		new Placed("ic2:gold_cable_2", 1, 0, List.of("west", "east")),
		new Placed("ic2:machine", 2, 0, List.of()),
		new Placed("ic2:copper_cable_1", -1, 0, List.of("east")),
		new Placed("ic2:iron_cable_3", 0, -1, List.of("south", "up")),
		new Placed("ic2:detector_cable", 0, 1, List.of("north")));
	static final String REFUSED = "Your RenteNix join ticket was refused.";
	private static final SecureRandom RANDOM = new SecureRandom();
	private final Api api;
	private final Packs.Space space;
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();
	private final List<Placed> world;

	private GameServer(Api api, Packs.Space space) {
		this.api = api;
		this.space = space;
		// The world is fixed when the server is made: a Space whose manifest names mods/ic2.jar
		// gets the six IC2 blocks listed above, and any other Space gets an empty world. Nothing a
		// player does changes it, unlike a running game server, whose world is live.
		world = space.manifest().toString().contains("\"mods/ic2.jar\"") ? INDUSTRIAL : List.of();
	}

	/** Listens at the Space's address on group; null with a warning when the address is taken. */
	static Channel start(EventLoopGroup group, Api api, Packs.Space space) {
		var server = new GameServer(api, space);
		try {
			return new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel channel) {
						PacketFrames.install(channel.pipeline());
						channel.pipeline().addLast(server.new Player());
					}
				}).bind(space.socketAddress()).sync().channel();
		} catch (Exception taken) {
			System.err.println("rentenix-services: no game server for " + space.id() + " at " + space.address() + " (" + taken + ")");
			return null;
		}
	}

	private final class Player extends SimpleChannelInboundHandler<ByteBuf> {
		private String name;
		private String challenge;
		private boolean answered;

		@Override
		protected void channelRead0(ChannelHandlerContext context, ByteBuf frame) {
			var fields = new FriendlyByteBuf(frame);
			int id = fields.readVarInt();
			if (id == PacketFrames.HELLO && name == null) {
				name = fields.readUtf(16);
				var bytes = new byte[32];
				RANDOM.nextBytes(bytes);
				challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
				var payload = new JoinChallenge(1, space.id(), space.revision(), challenge);
				context.writeAndFlush(PacketFrames.frame(PacketFrames.CUSTOM_PAYLOAD, PacketFrames.payload(payload, JoinChallenge.CODEC)));
			} else if (id == PacketFrames.CUSTOM_PAYLOAD && challenge != null && !answered
				&& fields.readUtf(256).equals(JoinResponse.TYPE.id().toString())) {
				answered = true;
				var response = JoinResponse.CODEC.decode(fields);
				if (response.protocol() != 1 || !response.challenge().equals(challenge)) refuse(context);
				else verify(context, response.ticket());
			} else if (id != PacketFrames.DISCONNECT) refuse(context);
		}

		/** The API answers 200 with the profile for a good ticket; anything else refuses the player. */
		private void verify(ChannelHandlerContext context, String ticket) {
			var body = Services.json("ticket", ticket, "challenge", challenge, "spaceId", space.id());
			HTTP.sendAsync(HttpRequest.newBuilder(URI.create(api.origin + "/api/game/join/verify")).timeout(Duration.ofSeconds(4))
					.POST(HttpRequest.BodyPublishers.ofString(Services.GSON.toJson(body))).build(), HttpResponse.BodyHandlers.ofString())
				.whenComplete((reply, error) -> context.executor().execute(() -> {
					JsonObject profile = error == null && reply.statusCode() == 200
						? JsonParser.parseString(reply.body()).getAsJsonObject().getAsJsonObject("profile") : null;
					if (profile == null || !profile.get("name").getAsString().equals(name)) refuse(context);
					else admit(context, profile);
				}));
		}

		private void admit(ChannelHandlerContext context, JsonObject profile) {
			var uuid = profile.get("uuid").getAsString().replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
			context.writeAndFlush(PacketFrames.frame(PacketFrames.LOGIN, buffer -> {
				buffer.writeUtf(UUID.fromString(uuid).toString(), 36).writeUtf(name, 16).writeVarInt(world.size());
				for (var block : world) {
					buffer.writeUtf(block.id(), 256).writeVarInt(block.x()).writeVarInt(64).writeVarInt(block.z()).writeVarInt(SIDES.size());
					for (var side : SIDES) buffer.writeUtf(side, 64).writeVarInt(block.connected().contains(side) ? 1 : 0);
				}
			}));
		}

		private void refuse(ChannelHandlerContext context) {
			context.writeAndFlush(PacketFrames.frame(PacketFrames.DISCONNECT, buffer -> buffer.writeUtf(REFUSED, 1024)))
				.addListener(ChannelFutureListener.CLOSE);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
			context.close();
		}
	}
}
