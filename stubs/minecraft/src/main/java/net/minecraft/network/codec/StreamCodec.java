// Stand-in for Minecraft 26.2's StreamCodec: only the members RenteNix calls.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
