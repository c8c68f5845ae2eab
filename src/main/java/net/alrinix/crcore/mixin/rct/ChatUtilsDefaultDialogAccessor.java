/*
 * Gives static read access to the defaultDialog map inside RCT's ChatUtils, which ChatUtilsMixin
 * uses as its fallback dialog.
 */
package net.alrinix.crcore.mixin.rct;

import com.gitlab.srcmc.rctapi.api.util.Text;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "com.gitlab.srcmc.rctmod.api.utils.ChatUtils", remap = false)
public interface ChatUtilsDefaultDialogAccessor {
    @Accessor("defaultDialog")
    static Map<String, Text[]> crcore$getDefaultDialog() {
        // Never runs, because Mixin replaces this body with the field read.
        throw new AssertionError();
    }
}
