// Stand-in for Minecraft 1.21.1's StructurePlaceSettings: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BoundingBox boundingBox;

    public StructurePlaceSettings setMirror(Mirror mirror) {
        this.mirror = mirror;
        return this;
    }

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
        return this;
    }

    // Entities, shape knowledge and randomness don't change how blocks are placed here.
    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) {
        return this;
    }

    public StructurePlaceSettings setKnownShape(boolean knownShape) {
        return this;
    }

    public StructurePlaceSettings setRandom(RandomSource random) {
        return this;
    }

    public Mirror getMirror() {
        return mirror;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
