// Stand-in for Minecraft 1.21.1's Display (and its TextDisplay): only the members this mod calls.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;
    private Transformation transformation;

    protected Display(EntityType<?> type, Level level) { super(type, level); }

    /**
     * Billboard, transformation and shadow are plain fields here and never reach a client; in the
     * game they are synced entity data.
     */
    public void setBillboardConstraints(BillboardConstraints constraints) { billboardConstraints = constraints; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }

    public enum BillboardConstraints { FIXED, VERTICAL, HORIZONTAL, CENTER }

    public static class TextDisplay extends Display {
        private static final EntityDataAccessor<Component> DATA_TEXT_ID = SynchedEntityData.defineId(TextDisplay.class, EntityDataSerializers.COMPONENT);
        private boolean shadow;

        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }

        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_TEXT_ID, Component.empty()); }
        public Component getText() { return entityData.get(DATA_TEXT_ID); }
        public void setText(Component text) { entityData.set(DATA_TEXT_ID, text); }
        public void setShadow(boolean shadow) { this.shadow = shadow; }
    }
}
