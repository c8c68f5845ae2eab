// Stand-in for Minecraft 1.21.1's EntityDataSerializers: the value kinds of synced entity data used here.
package net.minecraft.network.syncher;

import net.minecraft.network.chat.Component;

public final class EntityDataSerializers {
    /**
     * Empty markers; Minecraft's serializers also carry a stream codec.
     */
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Component> COMPONENT = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {}
}
