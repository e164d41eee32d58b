// Stand-in for Minecraft 26.2's EntityModelSet: the entity models baked from the loaded resources.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
