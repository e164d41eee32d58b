package pro.rentenix.client.mixin;

import com.mojang.authlib.yggdrasil.FriendsService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import pro.rentenix.client.LiveIdentity;

@Mixin(Minecraft.class)
public abstract class LiveIdentityMixin implements LiveIdentity.Access {
    @Shadow public ClientLevel level;
    @Shadow private User user;
    @Shadow private ProfileResult profile;
    @Shadow private FriendsService friendsService;

    @Shadow
    public abstract ClientPacketListener getConnection();

    /**
     * Switches user, profile and friends service to the offline identity together. Refused while a
     * world or a connection is open, since they were made for the previous identity.
     */
    @Override
    public boolean rentenix$applyOfflineIdentity(String name, UUID id) {
        if (level != null || getConnection() != null) return false;
        LiveIdentity.Snapshot snapshot = LiveIdentity.snapshot(name, id.toString());
        user = snapshot.user();
        profile = snapshot.profile();
        friendsService = LiveIdentity.offlineFriends();
        return true;
    }
}
