/*
 * Tests the Mega Showdown mixin hook that lets a player without a keystone mega evolve while
 * wearing the mod's glasses or horns. `megaAllowed` calls the hook directly through reflection,
 * with a callback that starts at false. The test then equips and unequips items in accessory slots
 * and checks the result after each change.
 */
package net.alrinix.crcore.compat.megashowdown;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import com.cobblemon.mod.common.battles.ShowdownMoveset;
import host.Launcher;
import io.wispforest.accessories.api.AccessoriesCapability;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.mixin.megashowdown.GimmickTurnCheckMixin;
import net.alrinix.crcore.neoforge.CRItemsNeoForge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class MegaShowdownCompatTest {
    // What Mega Showdown's hasGimmick returns for a player without a keystone, once the mod's mixin has run.
    static boolean megaAllowed(LivingEntity user) throws Exception {
        // The hook is looked up by name and by its three parameter types. `setAccessible` lets a
        // non-public hook be called.
        Method hook = GimmickTurnCheckMixin.class.getDeclaredMethod("crcore$allowMegaWithGlasses",
                ShowdownMoveset.Gimmick.class, LivingEntity.class, CallbackInfoReturnable.class);
        hook.setAccessible(true);
        // The callback is cancellable and starts with `FALSE`. The hook can only turn the result
        // to true by setting a new return value.
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("hasGimmick", true, Boolean.FALSE);
        // The receiver is null because the hook is called as a static method.
        hook.invoke(null, ShowdownMoveset.Gimmick.MEGA_EVOLUTION, user, cir);
        return cir.getReturnValue();
    }

    @Test
    void glassesOrHornsWornInTheirSlotAllowMegaEvolution() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer lea = host.player("Lea");
        assertFalse(megaAllowed(lea));

        AccessoriesCapability worn = AccessoriesCapability.get(lea);
        ItemStack glasses = new ItemStack(CRItemsNeoForge.COOLEST_GLASSES.get());
        // The glasses are refused in the hat slot and accepted only in the face slot.
        assertFalse(worn.equip("hat", glasses));
        assertTrue(worn.equip("face", glasses));
        assertTrue(megaAllowed(lea));

        worn.unequip(glasses);
        // Once the glasses are unequipped, the result falls back to false.
        assertFalse(megaAllowed(lea));
        // The horns count when worn in the hat slot.
        assertTrue(worn.equip("hat", new ItemStack(CRItemsNeoForge.RAM_HORNS.get())));
        assertTrue(megaAllowed(lea));
    }
}
