// Stand-in for Minecraft 26.2's BlockState: only the members RenteNix calls. A block and the values
// of its properties.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public record BlockState(Block getBlock, Map<BooleanProperty, Boolean> values) {
    public Boolean getValue(BooleanProperty property) {
        Boolean value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property.name() + " as it does not exist");
        return value;
    }
}
