// Stand-in for Minecraft 1.21.1's EnumProperty: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, Class<T> clazz) {
        super(name, clazz, List.of(clazz.getEnumConstants()));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz);
    }

    /**
     * Lower-cases the constant name, where Minecraft uses getSerializedName.
     */
    @Override
    public String getName(T value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
