/*
 * Hooks the start of processBlock in an external structure processor; @Pseudo lets the mixin name
 * that class without it being present at build time, and remap is off so the method name is
 * matched as written. Inside CobbleSafari dimensions the processor's own logic never runs and the
 * block info it was handed comes back unchanged; elsewhere the method proceeds as usual.
 */
package net.alrinix.crcore.neoforge.mixin.compat.cobblesafari;

import net.alrinix.crcore.neoforge.compat.cobblesafari.CobbleSafariTrialsCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
        targets = "com/lemenok/cobblemontrialsedition/processor/JigsawSpawnerReplacementProcessor",
        remap = false
)
public abstract class JigsawSpawnerReplacementProcessorMixin {

    // Leaves blocks untouched while generating inside CobbleSafari dimensions
    @Inject(method = "processBlock", at = @At("HEAD"), cancellable = true)
    private void crcore$preserveSafariStructureBlock(
            LevelReader level,
            BlockPos pos,
            BlockPos pivot,
            StructureTemplate.StructureBlockInfo originalBlockInfo,
            StructureTemplate.StructureBlockInfo currentBlockInfo,
            StructurePlaceSettings settings,
            CallbackInfoReturnable<StructureTemplate.StructureBlockInfo> cir
    ) {
        // Returning currentBlockInfo rather than originalBlockInfo keeps whatever earlier
        // processors in the chain already changed, and setReturnValue cancels the remaining method
        // body.
        if (CobbleSafariTrialsCompat.isCobbleSafariDimension(level)) {
            cir.setReturnValue(currentBlockInfo);
        }
    }
}
