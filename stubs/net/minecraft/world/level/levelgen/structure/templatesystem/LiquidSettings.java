// Stand-in for Minecraft 1.21.1's LiquidSettings: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Locale;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

public enum LiquidSettings {
    IGNORE_WATERLOGGING, APPLY_WATERLOGGING;

    public static final Codec<LiquidSettings> CODEC =
            Codec.of(j -> valueOf(j.getAsString().toUpperCase(Locale.ROOT)), s -> new JsonPrimitive(s.name().toLowerCase(Locale.ROOT)));
}
