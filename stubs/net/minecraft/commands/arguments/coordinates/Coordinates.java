// Stand-in for Minecraft 1.21.1's Coordinates (with its WorldCoordinates): only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft, where Coordinates is an interface that local (^) coordinates also implement,
 * this record holds world coordinates only.
 */
public record Coordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) {
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 p = source.getPosition();
        return new Vec3(x.get(p.x), y.get(p.y), z.get(p.z));
    }

    static Coordinates parse(StringReader reader, boolean integer, boolean centerCorrect) throws CommandSyntaxException {
        WorldCoordinate x = WorldCoordinate.parse(reader, integer, centerCorrect);
        reader.expect(' ');
        WorldCoordinate y = WorldCoordinate.parse(reader, integer, false);
        reader.expect(' ');
        return new Coordinates(x, y, WorldCoordinate.parse(reader, integer, centerCorrect));
    }
}
