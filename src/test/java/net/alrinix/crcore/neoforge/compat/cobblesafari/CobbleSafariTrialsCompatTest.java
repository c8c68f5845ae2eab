/*
 * Tests the mixin hook that cancels the CobbleSafari Trials Edition spawner replacement.
 * `replacementSkipped` calls the hook directly with a cancellable callback and reports whether it
 * was cancelled. The test expects cancellation only in the safari dimension and not in the
 * overworld.
 */
package net.alrinix.crcore.neoforge.compat.cobblesafari;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.neoforge.mixin.compat.cobblesafari.StructureSpawnerReplacementProcessorMixin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class CobbleSafariTrialsCompatTest {
    // Whether the mod's mixin cancels the Trials Edition spawner replacement at the head of processSpawner.
    static boolean replacementSkipped(ServerLevel level) throws Exception {
        // The hook is looked up by name and its four parameter types. `setAccessible` allows
        // calling it even if it is not public.
        Method hook = StructureSpawnerReplacementProcessorMixin.class.getDeclaredMethod("crcore$skipSafariSpawnerReplacement",
                WorldGenLevel.class, BlockPos.class, ResourceLocation.class, CallbackInfo.class);
        hook.setAccessible(true);
        // The callback is cancellable, so the hook can cancel it.
        CallbackInfo ci = new CallbackInfo("processSpawner", true);
        // The result depends only on the level passed, so the position and structure id are fixed.
        hook.invoke(null, level, BlockPos.ZERO, ResourceLocation.withDefaultNamespace("trial_chambers"), ci);
        return ci.isCancelled();
    }

    @Test
    void spawnerReplacementIsSkippedOnlyInSafariDimensions() throws Exception {
        Launcher host = TestServer.start();
        // The safari dimension is created in the test because the server does not load it on its
        // own.
        ServerLevel safari = host.server.createLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("cobblesafari", "safari_dimension")));
        assertTrue(replacementSkipped(safari));
        // In the overworld the callback is left uncancelled.
        assertFalse(replacementSkipped(host.server.overworld()));
    }
}
