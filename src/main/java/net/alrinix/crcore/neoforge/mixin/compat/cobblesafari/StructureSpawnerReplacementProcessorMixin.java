/*
 * Hooks the start of the external processor's static processSpawner, so the handler must be static
 * too. In CobbleSafari dimensions the void method is cancelled before it runs, leaving the block
 * at pos as generated; in any other dimension replacement proceeds.
 */
package net.alrinix.crcore.neoforge.mixin.compat.cobblesafari;

import net.alrinix.crcore.neoforge.compat.cobblesafari.CobbleSafariTrialsCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "com/lemenok/cobblemontrialsedition/processor/StructureSpawnerReplacementProcessor",
        remap = false
)
public abstract class StructureSpawnerReplacementProcessorMixin {

    // Skips spawner replacement entirely inside CobbleSafari dimensions
    @Inject(method = "processSpawner", at = @At("HEAD"), cancellable = true)
    private static void crcore$skipSafariSpawnerReplacement(
            WorldGenLevel level,
            BlockPos pos,
            ResourceLocation structureId,
            CallbackInfo ci
    ) {
        // A null level fails the check, so replacement then runs as normal.
        if (CobbleSafariTrialsCompat.isCobbleSafariDimension(level)) {
            ci.cancel();
        }
    }
}
