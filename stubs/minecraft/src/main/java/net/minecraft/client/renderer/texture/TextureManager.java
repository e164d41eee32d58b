// Stand-in for Minecraft 26.2's TextureManager: only the members RenteNix calls. It keeps the
// registered textures and loads the others from the PNG files in the loaded assets.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class TextureManager implements AutoCloseable {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();
    private final Set<Identifier> loaded = new HashSet<>();

    public synchronized void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = textures.put(id, texture);
        loaded.remove(id);
        if (previous != null && previous != texture) previous.close();
    }

    public synchronized void release(Identifier id) {
        AbstractTexture texture = textures.remove(id);
        loaded.remove(id);
        if (texture != null) texture.close();
    }

    public synchronized AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = textures.get(id);
        if (texture != null) return texture;
        String path = "/assets/" + id.getNamespace() + "/" + id.getPath();
        try (InputStream in = TextureManager.class.getResourceAsStream(path)) {
            texture = new DynamicTexture(id::toString, in == null ? missing() : NativeImage.read(in.readAllBytes()));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        textures.put(id, texture);
        loaded.add(id);
        return texture;
    }

    /** The magenta and black checkers drawn where a texture is missing. */
    private static NativeImage missing() {
        NativeImage image = new NativeImage(2, 2, false);
        for (int i = 0; i < 4; i++) image.setPixel(i % 2, i / 2, i == 0 || i == 3 ? 0xFFF800F8 : 0xFF000000);
        return image;
    }

    /** Drops the textures loaded from assets so they load again from the current packs. */
    public synchronized void reload() {
        for (Identifier id : Set.copyOf(loaded)) release(id);
    }

    @Override
    public synchronized void close() {
        textures.values().forEach(AbstractTexture::close);
        textures.clear();
        loaded.clear();
    }
}
