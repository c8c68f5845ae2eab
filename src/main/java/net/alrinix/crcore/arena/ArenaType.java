/*
 * Lists the arena variants and gives each one its structure template id, its schematic resource
 * path, a dimension suffix equal to its name, and its spawn offsets. Example: ROCK maps to
 * template "cobblemonrealms:arena/rock" and schematic
 * "data/cobblemonrealms/arena_schematics/arena_rock.schem". Each constructor chains to the
 * four-argument one, which sets every field, and the placement version defaults to 3 when none is
 * given.
 */
package net.alrinix.crcore.arena;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public enum ArenaType {
    ROCK("rock"),
    WATER("water"),
    ELECTRIC("electric", 3),
    GRASS("grass"),
    POISON("poison"),
    PSYCHIC("psychic"),
    FIRE("fire", 3),
    GROUND("ground"),
    FLYING("flying"),
    BUG("bug", 3),
    NORMAL("normal"),
    GHOST("ghost", 3),
    FIGHTING("fighting"),
    STEEL("steel"),
    ICE("ice"),
    DRAGON("dragon"),
    FAIRY("fairy"),
    DARK("dark"),
    DEFAULT("default");

    private final ResourceLocation templateId;
    private final String schematicResourcePath;
    private final String dimensionSuffix;
    private final BlockPos playerSpawnOffset;
    private final BlockPos trainerSpawnOffset;
    private final int placementVersion;

    ArenaType(String templateName) {
        this(templateName, 3);
    }

    ArenaType(String templateName, int placementVersion) {
        this(templateName, "data/cobblemonrealms/arena_schematics/arena_" + templateName + ".schem", placementVersion);
    }

    ArenaType(String templateName, String schematicResourcePath) {
        this(templateName, schematicResourcePath, 3);
    }

    /**
     * Every type places the player 15 blocks toward negative x from the anchor and the trainer 15
     * blocks toward positive x, so the two spawns are 30 blocks apart on the same level as the
     * anchor.
     */
    ArenaType(String templateName, String schematicResourcePath, int placementVersion) {
        this.templateId = ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "arena/" + templateName);
        this.schematicResourcePath = schematicResourcePath;
        // The suffix is the same lowercase name that is used in the template id and the schematic
        // file name.
        this.dimensionSuffix = templateName;
        this.playerSpawnOffset = new BlockPos(-15, 0, 0);
        this.trainerSpawnOffset = new BlockPos(15, 0, 0);
        this.placementVersion = placementVersion;
    }

    public ResourceLocation templateId() {
        return this.templateId;
    }

    public String schematicResourcePath() {
        return this.schematicResourcePath;
    }

    public String dimensionSuffix() {
        return this.dimensionSuffix;
    }

    public BlockPos playerSpawnOffset() {
        return this.playerSpawnOffset;
    }

    public BlockPos trainerSpawnOffset() {
        return this.trainerSpawnOffset;
    }

    public int placementVersion() {
        return this.placementVersion;
    }
}
