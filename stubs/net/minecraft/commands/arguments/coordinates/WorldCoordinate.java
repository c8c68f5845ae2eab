// Stand-in for Minecraft 1.21.1's WorldCoordinate: only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

// One coordinate: absolute, or relative ("~", "~2") to the source's position.
public record WorldCoordinate(boolean relative, double value) {
    public double get(double base) { return relative ? base + value : value; }

    public static WorldCoordinate parse(StringReader reader, boolean integer, boolean centerCorrect) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '~') {
            reader.skip();
            return new WorldCoordinate(true, reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0);
        }
        int start = reader.getCursor();
        if (integer) return new WorldCoordinate(false, reader.readInt());
        double v = reader.readDouble();
        boolean whole = !reader.getString().substring(start, reader.getCursor()).contains(".");
        return new WorldCoordinate(false, centerCorrect && whole ? v + 0.5 : v);
    }
}
