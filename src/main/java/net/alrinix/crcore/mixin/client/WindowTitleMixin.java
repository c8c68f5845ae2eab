/*
 * Cancels every Window.setTitle call at its start, so the vanilla title is never set and
 * CRCoreWindowIcon.applyTitleNow supplies the title instead.
 */
package net.alrinix.crcore.mixin.client;

import com.mojang.blaze3d.platform.Window;

import net.alrinix.crcore.neoforge.client.CRCoreWindowIcon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public abstract class WindowTitleMixin {
    @Inject(method = "setTitle", at = @At("HEAD"), cancellable = true)
    private void crcore$replaceWindowTitle(String title, CallbackInfo ci) {
        // Ignore the incoming title and apply the mod's own instead.
        CRCoreWindowIcon.applyTitleNow();
        // Cancelling skips the whole vanilla method body.
        ci.cancel();
    }
}
