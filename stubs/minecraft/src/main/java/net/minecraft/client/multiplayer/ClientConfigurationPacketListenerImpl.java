// Stand-in for Minecraft 26.2's ClientConfigurationPacketListenerImpl: the listener of a connection
// in its configuration phase. Custom payloads and the phase's start, end and disconnect go to Fabric
// API's networking when the loader put it on the class path, as its hooks into this class would.
package net.minecraft.client.multiplayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketFrames;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;

public class ClientConfigurationPacketListenerImpl implements PacketListener {
    /**
     * Looked up once when the class loads; it is null when Fabric API's networking is not on the
     * class path, and then every hook below is skipped.
     */
    private static final Class<?> FABRIC = fabric();
    private final Minecraft minecraft;
    private final Connection connection;
    private final Screen postDisconnectScreen;

    public ClientConfigurationPacketListenerImpl(Minecraft minecraft, Connection connection, Screen postDisconnectScreen) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.postDisconnectScreen = postDisconnectScreen;
        connection.setListener(this);
        fabric("init");
    }

    public Connection getConnection() { return connection; }

    @Override
    public void handlePacket(int id, FriendlyByteBuf fields) {
        switch (id) {
            case PacketFrames.CUSTOM_PAYLOAD -> {
                String type = fields.readUtf(256);
                if (FABRIC != null) call("receive", this, minecraft, connection, net.minecraft.resources.Identifier.parse(type), fields);
            }
            case PacketFrames.LOGIN -> {
                fabric("complete");
                new ClientPacketListener(minecraft, connection).handleLogin(fields);
            }
            case PacketFrames.DISCONNECT -> connection.disconnect(Component.literal(fields.readUtf(1024)));
            default -> connection.disconnect(Component.literal("Unexpected packet " + id));
        }
    }

    /** The reason is shown unless the player already left the connecting screen. */
    @Override
    public void onDisconnect(Component reason) {
        fabric("disconnect");
        if (minecraft.gui.screen() instanceof ConnectScreen)
            minecraft.gui.setScreen(new DisconnectedScreen(postDisconnectScreen, Component.translatable("connect.failed"), reason));
    }

    private void fabric(String event) {
        if (FABRIC != null) call(event, this, minecraft);
    }

    /**
     * Runs the first public method with this name as a static method; if no method has the name,
     * nothing happens, and a hook's unchecked exception passes through unwrapped.
     */
    private static void call(String name, Object... arguments) {
        for (Method method : FABRIC.getMethods()) {
            if (!method.getName().equals(name)) continue;
            try {
                method.invoke(null, arguments);
                return;
            } catch (InvocationTargetException failure) {
                if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
                throw new IllegalStateException(failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    private static Class<?> fabric() {
        try {
            return Class.forName("net.fabricmc.fabric.impl.networking.client.ClientConfigurationHooks", true,
                    ClientConfigurationPacketListenerImpl.class.getClassLoader());
        } catch (ClassNotFoundException vanilla) {
            return null;
        }
    }
}
