/*
 * Builds a Cobblemon NPC entity at a fixed position: setters record choices in fields, and
 * buildOrThrow applies them all in one pass to a freshly created entity. The defaults give a
 * static, protected NPC that persists, and among the flags only movability and AI have setters.
 * fromDefinition fills the builder from a registered definition.
 */
package net.alrinix.crcore.npc;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class CRNpcBuilder {
    private final ServerLevel level;
    private final Vec3 pos;

    /**
     * Never null: tags() replaces a null array with an empty one.
     */
    private String[] tags = new String[0];
    private ResourceLocation modelId;
    private ResourceLocation defaultClassId;
    private Component customName;
    private boolean nameVisible = true;

    // Defaults: static, protected NPC
    private boolean invulnerable = true;
    /**
     * invulnerable, this flag, leashable and persistenceRequired have no setters, so every built
     * NPC gets exactly these values.
     */
    private boolean allowProjectileHits = false;
    private boolean leashable = false;
    private boolean movable = false;
    private boolean noAi = true;
    private boolean persistenceRequired = true;

    private String crcoreNpcId;

    public CRNpcBuilder crcoreNpcId(String id) {
        this.crcoreNpcId = id;
        return this;
    }

    private CRNpcBuilder(ServerLevel level, Vec3 pos) {
        this.level = level;
        this.pos = pos;
    }

    public static CRNpcBuilder at(ServerLevel level, Vec3 pos) {
        return new CRNpcBuilder(level, pos);
    }

    /**
     * Takes the English class id; if it is null no class is set, and any setter called afterwards
     * overwrites the value copied here.
     */
    public static CRNpcBuilder fromDefinition(ServerLevel level, Vec3 pos, CRNpcDefinition def) {
        return at(level, pos)
                .tags(def.tags())
                .model(def.modelId())
                .defaultNpcClass(def.classEn())
                .translatedName(def.nameKey())
                .nameVisible(true)
                .crcoreNpcId(def.id());
    }

    public CRNpcBuilder tags(String... tags) {
        this.tags = tags != null ? tags : new String[0];
        return this;
    }

    public CRNpcBuilder model(ResourceLocation modelId) {
        this.modelId = modelId;
        return this;
    }

    public CRNpcBuilder defaultNpcClass(ResourceLocation classId) {
        this.defaultClassId = classId;
        return this;
    }

    public CRNpcBuilder translatedName(String translationKey) {
        this.customName = Component.translatable(translationKey);
        return this;
    }

    public CRNpcBuilder nameVisible(boolean visible) {
        this.nameVisible = visible;
        return this;
    }

    public CRNpcBuilder movable(boolean movable) {
        this.movable = movable;
        return this;
    }

    public CRNpcBuilder noAi(boolean noAi) {
        this.noAi = noAi;
        return this;
    }

    /**
     * Creates and configures the NPC entity; the caller adds it to the level.
     * @throws CommandSyntaxException if the entity can't be created or the NPC class isn't found.
     */
    public NPCEntity buildOrThrow(String errorPrefix) throws CommandSyntaxException {
        NPCEntity npc = CobblemonEntities.NPC.create(level);
        if (npc == null) {
            throw new SimpleCommandExceptionType(Component.literal(errorPrefix + " Failed to create NPC entity")).create();
        }

        npc.moveTo(pos.x, pos.y, pos.z, 0.0f, 0.0f);

        // Tags
        npc.addTag("crcore_npc");
        // The id is lowercased and added under two tag prefixes, so an id "Shop" yields
        // crcore.npcid.shop and crcore.npc.shop; a null or blank id adds only the common
        // crcore_npc tag.
        if (crcoreNpcId != null && !crcoreNpcId.isBlank()) {
            String id = crcoreNpcId.toLowerCase();
            npc.addTag("crcore.npcid." + id);
            npc.addTag("crcore.npc." + id);
        }
        // Null and blank entries from the supplied tags are skipped.
        for (String t : tags) {
            if (t == null || t.isBlank()) continue;
            npc.addTag(t);
        }

        // Model
        if (modelId != null) {
            npc.setForcedResourceIdentifier(modelId);
        }

        // NPCClass (optional)
        if (defaultClassId != null) {
            // The class is resolved only when an id was given; an unknown id aborts the build with
            // an error carrying errorPrefix, after tags and model are applied but before any name
            // or flag is set.
            NPCClass cls = NPCClasses.getByIdentifier(defaultClassId);
            if (cls == null) {
                throw new SimpleCommandExceptionType(Component.literal(errorPrefix + " NPCClass not found: " + defaultClassId + " (check datapack path data/<ns>/cobblemon/npcs/...)")).create();
            }
            npc.setNpc(cls);
        }

        // Name
        if (customName != null) {
            // nameVisible takes effect only with a custom name; false both hides the custom name
            // and sets the name-tag hide flag.
            npc.setCustomName(customName);
            npc.setCustomNameVisible(nameVisible);
            npc.setHideNameTag(!nameVisible);
        }

        // Flags
        npc.setInvulnerable(invulnerable);
        npc.setAllowProjectileHits(allowProjectileHits);
        npc.setLeashable(leashable);
        npc.setMovable(movable);
        npc.setNoAi(noAi);

        if (persistenceRequired) {
            npc.setPersistenceRequired();
        }

        return npc;
    }
}
