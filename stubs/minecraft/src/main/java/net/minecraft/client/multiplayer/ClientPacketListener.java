// Stand-in for Minecraft 26.2's ClientPacketListener: the listener of a connection in play. Its login
// packet makes the level, the player and the game mode.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketFrames;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class ClientPacketListener implements PacketListener {
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
        connection.setListener(this);
    }

    public Connection getConnection() { return connection; }

    /** Blocks of unknown ids are left out. */
    void handleLogin(FriendlyByteBuf fields) {
        GameProfile profile = new GameProfile(UUID.fromString(fields.readUtf(36)), fields.readUtf(16));
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        for (int count = fields.readVarInt(); count > 0; count--) {
            Block block = BuiltInRegistries.BLOCK.get(Identifier.parse(fields.readUtf(256)));
            BlockPos pos = new BlockPos(fields.readVarInt(), fields.readVarInt(), fields.readVarInt());
            Map<BooleanProperty, Boolean> values = new LinkedHashMap<>();
            for (int properties = fields.readVarInt(); properties > 0; properties--) values.put(new BooleanProperty(fields.readUtf(64)), fields.readVarInt() != 0);
            if (block != null) blocks.put(pos, new BlockState(block, values));
        }
        minecraft.level = new ClientLevel(this, blocks);
        minecraft.player = new LocalPlayer(this, profile);
        minecraft.gameMode = new MultiPlayerGameMode();
        minecraft.gui.setScreen(null);
    }

    @Override
    public void handlePacket(int id, FriendlyByteBuf fields) {
        // Every packet but a disconnect is ignored here, unlike Minecraft's listener, which
        // handles each play packet.
        if (id == PacketFrames.DISCONNECT) connection.disconnect(Component.literal(fields.readUtf(1024)));
    }

    /** A connection lost while this listener is the game's own leaves the world with the reason. */
    @Override
    public void onDisconnect(Component reason) {
        if (minecraft.getConnection() == this)
            minecraft.disconnect(new DisconnectedScreen(new TitleScreen(), Component.translatable("disconnect.lost"), reason), false);
    }

    public void close() {
        connection.disconnect(Component.translatable("disconnect.closed"));
    }
}
