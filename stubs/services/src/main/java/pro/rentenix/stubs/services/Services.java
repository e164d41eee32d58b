// Stand-in for the servers RenteNix talks to: the RenteNix API with its realtime socket over HTTP on
// loopback, the Spaces' game servers, and Mojang's and Fabric's download hosts over HTTPS. Start: java -jar rentenix-services.jar
package pro.rentenix.stubs.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

public final class Services implements AutoCloseable {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
	private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(2, NioIoHandler.newFactory());
	private final List<Channel> listeners = new ArrayList<>();
	private final List<Channel> gameServers = new ArrayList<>();
	private volatile Api api;
	private volatile Official official;
	private Certificates certificates;
	private final Path repoRoot;

	private Services(Path repoRoot) {
		this.repoRoot = repoRoot;
	}

	/**
	 * Starts the API on 127.0.0.1:apiPort and the official hosts on 127.0.0.1:httpsPort; 0 picks a
	 * free port and a negative port leaves that server out. The certificate, trust store and hosts
	 * file are written to stateDir. The official hosts need the built stand-in jars and the Maven
	 * artifacts; without them only a warning is printed and their files are answered 404.
	 */
	public static Services start(int apiPort, int httpsPort, Path repoRoot, Path stateDir) throws Exception {
		var services = new Services(repoRoot.toAbsolutePath().normalize());
		try {
			// Written before anything here makes an HTTPS client, which would read the trust store too early.
			if (httpsPort >= 0) services.certificates = Certificates.prepare(stateDir.toAbsolutePath().normalize(), Official.HOSTS);
			if (apiPort >= 0) {
				var port = services.bind(apiPort, null);
				services.api = new Api("http://127.0.0.1:" + port, services.repoRoot.resolve("001_rentenix/target/rentenix-client.jar"),
					services.repoRoot.resolve("stubs/ic2/target/ic2.jar"));
				for (var space : services.api.spaces) {
					var server = space.enabled() && !space.address().isEmpty() ? GameServer.start(services.group, services.api, space) : null;
					if (server != null) services.gameServers.add(server);
				}
			}
			if (httpsPort >= 0) {
				// The official hosts answer with the self-signed certificate made by Certificates,
				// not with the hosts' real certificates. A client reaches them only through the
				// trust store and the hosts file written to the state directory.
				var port = services.bind(httpsPort, services.certificates.context());
				var repository = Path.of(System.getProperty("maven.repo.local",
					Path.of(System.getProperty("user.home"), ".m2", "repository").toString()));
				try {
					services.official = new Official(services.repoRoot, repository, port);
				} catch (java.io.IOException missing) {
					System.err.println("rentenix-services: " + missing.getMessage());
				}
			}
			return services;
		} catch (Exception failure) {
			services.close();
			throw failure;
		}
	}

	public int apiPort() { return port(0, api != null); }

	public int httpsPort() { return port(listeners.size() - 1, certificates != null); }

	public Path hostsFile() { return certificates.hosts; }

	public Path trustStore() { return certificates.trustStore; }

	/** Serves the client core from this jar's current bytes from now on. */
	public void client(Path jar) { api.client = jar.toAbsolutePath(); }

	/**
	 * Replaces the bytes served at a URL the served metadata or manifests name, for example to
	 * serve a file that no longer matches its digest.
	 */
	public void serve(String url, byte[] bytes) {
		var uri = URI.create(url);
		if (Official.HOSTS.contains(uri.getHost())) official.files.put(uri.getHost() + uri.getPath(), bytes);
		else api.files.put(uri.getPath(), bytes);
	}

	private int port(int index, boolean present) {
		return present ? ((InetSocketAddress) listeners.get(index).localAddress()).getPort() : -1;
	}

	private int bind(int port, SSLContext tls) throws InterruptedException {
		var channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
			.childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel channel) {
					if (tls != null) {
						var engine = tls.createSSLEngine();
						engine.setUseClientMode(false);
						channel.pipeline().addLast(new SslHandler(engine));
					}
					channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(16 * 1024 * 1024), new Handler(tls != null));
				}
			}).bind("127.0.0.1", port).sync().channel();
		listeners.add(channel);
		return ((InetSocketAddress) channel.localAddress()).getPort();
	}

	private final class Handler extends ChannelInboundHandlerAdapter {
		private final boolean secure;
		private WebSocketServerHandshaker socket;

		Handler(boolean secure) { this.secure = secure; }

		@Override
		public void channelRead(ChannelHandlerContext context, Object message) throws Exception {
			try {
				if (message instanceof FullHttpRequest request) request(context, request);
				else if (message instanceof CloseWebSocketFrame close && socket != null) socket.close(context.channel(), close.retain());
				else if (message instanceof PingWebSocketFrame ping) context.writeAndFlush(new PongWebSocketFrame(ping.content().retain()));
			} finally {
				ReferenceCountUtil.release(message);
			}
		}

		private void request(ChannelHandlerContext context, FullHttpRequest request) throws Exception {
			var decoder = new QueryStringDecoder(request.uri());
			var authorization = request.headers().get(HttpHeaderNames.AUTHORIZATION);
			var token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
			Api.Reply reply;
			if (secure) {
				// Whatever the method or query, a known host and path is answered with its stored
				// bytes as application/octet-stream, and anything else with a JSON not_found 404.
				// The real download hosts send their own content types and error bodies instead.
				var host = String.valueOf(request.headers().get(HttpHeaderNames.HOST)).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
				var bytes = official == null ? null : official.get(host, decoder.path());
				reply = bytes == null ? Api.Reply.json(404, Services.json("code", "not_found"))
					: new Api.Reply(200, "application/octet-stream", bytes);
			} else if (api == null) {
				reply = Api.Reply.json(503, Services.json("code", "unavailable"));
			} else if (decoder.path().equals("/api/realtime") && "websocket".equalsIgnoreCase(request.headers().get(HttpHeaderNames.UPGRADE))) {
				if (!api.subscribable(token)) reply = Api.Reply.json(401, Services.json("code", "unauthorized"));
				else {
					socket = new WebSocketServerHandshakerFactory("ws://" + request.headers().get(HttpHeaderNames.HOST) + "/api/realtime",
						null, false).newHandshaker(request);
					if (socket == null) WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(context.channel());
					else socket.handshake(context.channel(), request).addListener(done -> {
						if (done.isSuccess()) api.subscribe(context.channel(), token);
					});
					return;
				}
			} else {
				try {
					reply = api.handle(new Api.Request(request.method().name(), decoder.path(), decoder.parameters(), token,
						ByteBufUtil.getBytes(request.content())));
				} catch (Api.Refused refused) {
					reply = Api.Reply.json(refused.status, Services.json("code", refused.getMessage()));
				} catch (RuntimeException invalid) {
					reply = Api.Reply.json(400, Services.json("code", "invalid_request"));
				}
			}
			var response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(reply.status()),
				Unpooled.wrappedBuffer(reply.body()));
			response.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.type()).setInt(HttpHeaderNames.CONTENT_LENGTH, reply.body().length);
			var written = context.writeAndFlush(response);
			if (!HttpUtil.isKeepAlive(request)) written.addListener(ChannelFutureListener.CLOSE);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
			context.close();
		}
	}

	/** Alternating keys and values, kept in order; values go through Gson. */
	static JsonObject json(Object... pairs) {
		var object = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) object.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
		return object;
	}

	@Override
	public void close() {
		if (api != null) api.close();
		for (var listener : listeners) listener.close().syncUninterruptibly();
		for (var server : gameServers) server.close().syncUninterruptibly();
		group.shutdownGracefully(0, 2, java.util.concurrent.TimeUnit.SECONDS);
	}

	/**
	 * Options: --repo DIR (default: working directory), --state DIR (default:
	 * REPO/stubs/services/target/state), --api-port N (8794), --https-port N (443), --client JAR
	 * (default: REPO/001_rentenix/target/rentenix-client.jar).
	 */
	public static void main(String[] arguments) throws Exception {
		var repo = Path.of("");
		Path state = null, client = null;
		int apiPort = 8794, httpsPort = 443;
		for (int i = 0; i + 1 < arguments.length; i += 2) {
			switch (arguments[i]) {
				case "--repo" -> repo = Path.of(arguments[i + 1]);
				case "--state" -> state = Path.of(arguments[i + 1]);
				case "--api-port" -> apiPort = Integer.parseInt(arguments[i + 1]);
				case "--https-port" -> httpsPort = Integer.parseInt(arguments[i + 1]);
				case "--client" -> client = Path.of(arguments[i + 1]);
				default -> throw new IllegalArgumentException("Unknown option: " + arguments[i]);
			}
		}
		if (arguments.length % 2 != 0) throw new IllegalArgumentException("Missing value for " + arguments[arguments.length - 1]);
		repo = repo.toAbsolutePath().normalize();
		var services = start(apiPort, httpsPort, repo, state == null ? repo.resolve("stubs/services/target/state") : state);
		if (client != null && services.api != null) services.client(client);
		if (services.api != null) System.out.println("RenteNix API: " + services.api.origin);
		if (services.certificates != null) {
			System.out.println("Official hosts: https://127.0.0.1:" + services.httpsPort() + " for " + String.join(", ", Official.HOSTS));
			System.out.println("Hosts file: " + services.hostsFile());
			System.out.println("Trust store: " + services.trustStore());
			System.out.println("Certificate: " + services.certificates.certificate);
			System.out.println("Runtime: " + Path.of(System.getProperty("java.home"), "bin", "java")
				+ " -XX:+DisableAttachMechanism -XX:-EnableDynamicAgentLoading -Djdk.net.hosts.file=" + services.hostsFile()
				+ " -Djavax.net.ssl.trustStore=" + services.trustStore() + " -jar " + repo.resolve("002_runtime/target/rentenix-runtime.jar")
				+ " --shell " + repo.resolve("001_rentenix/target/rentenix-client.jar")
				+ (services.api == null ? "" : " --api " + services.api.origin) + " --root <directory>");
		}
		System.out.flush();
		services.listeners.getFirst().closeFuture().sync();
	}
}
