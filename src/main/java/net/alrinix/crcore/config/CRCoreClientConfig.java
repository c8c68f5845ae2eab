/*
 * Builds the NeoForge client config spec holding a single boolean that defaults to false. The
 * value must be defined on the builder before build(), or it would not be part of SPEC.
 */
package net.alrinix.crcore.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CRCoreClientConfig {

    public static final ModConfigSpec SPEC;

    /**
     * When enabled, Trainer Sprint Shoes are hidden in the Accessories slot.
     */
    public static final ModConfigSpec.BooleanValue HIDE_TRAINER_SPRINT_SHOES_IN_ACCESSORIES_SLOT;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        HIDE_TRAINER_SPRINT_SHOES_IN_ACCESSORIES_SLOT = builder
                .translation("cobblemonrealms.configuration.hide_trainer_sprint_shoes_in_accessories_slot")
            .define("hide_trainer_sprint_shoes_in_accessories_slot", false);

        SPEC = builder.build();
    }

    private CRCoreClientConfig() {}
}
