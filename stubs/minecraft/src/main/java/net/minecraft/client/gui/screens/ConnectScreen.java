// Stand-in for Minecraft 26.2's ConnectScreen: only the members RenteNix calls. It opens the
// connection to the server, shows its status and a cancel button that returns to the screen it came
// from.
package net.minecraft.client.gui.screens;

import io.netty.channel.ChannelFuture;

import java.net.InetSocketAddress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketFrames;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;

/**
 * Opens the socket and, once it connects, starts the configuration phase at once with a hello that
 * carries the name and UUID, skipping the handshake and login that Minecraft runs first.
 */
public class ConnectScreen extends Screen {
    private final Screen parent;
    private final Component connectFailedTitle;
    private Component status = Component.translatable("connect.connecting");
    private Connection connection;
    private ChannelFuture channelFuture;
    private volatile boolean aborted;

    private ConnectScreen(Screen parent, Component connectFailedTitle) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.connectFailedTitle = connectFailedTitle;
    }

    /**
     * Server data, quick play and transfer state are ignored in this stub.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server,
            boolean quickPlay, TransferState transfer) {
        ConnectScreen screen = new ConnectScreen(parent, Component.translatable("connect.failed"));
        minecraft.gui.setScreen(screen);
        screen.connect(minecraft, address);
    }

    /**
     * Connects on the event loops; once the socket is open the configuration phase starts with the
     * player's name and UUID.
     */
    private void connect(Minecraft minecraft, ServerAddress address) {
        connection = new Connection(minecraft::execute);
        channelFuture = Connection.connect(InetSocketAddress.createUnresolved(address.host(), address.port()),
                EventLoopGroupHolder.remote(false), connection);
        channelFuture.addListener(done -> minecraft.execute(() -> {
            if (aborted) return;
            if (!done.isSuccess()) {
                minecraft.gui.setScreen(new DisconnectedScreen(parent, connectFailedTitle,
                        Component.literal(String.valueOf(done.cause().getMessage()))));
                return;
            }
            status = Component.translatable("connect.negotiating");
            new ClientConfigurationPacketListenerImpl(minecraft, connection, parent);
            connection.send(PacketFrames.HELLO, fields -> fields.writeUtf(minecraft.getUser().getName(), 16)
                    .writeUtf(minecraft.getUser().getProfileId().toString(), 36));
        }));
    }

    @Override
    protected void init() {
        addRenderableWidget(new PlainButton(font, width / 2 - 100, height / 4 + 132, Component.translatable("gui.cancel"), () -> {
            aborted = true;
            if (channelFuture != null) channelFuture.cancel(true);
            if (connection != null) connection.disconnect(Component.translatable("connect.aborted"));
            minecraft.gui.setScreen(parent);
        }));
    }

    /**
     * Empty here, while Minecraft ticks the connection from this screen.
     */
    @Override
    public void tick() {}

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, status, width / 2, height / 2 - 50, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
