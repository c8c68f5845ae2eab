/*
 * Re-applies the mod's own window icon after every vanilla setIcon call, so it replaces the icon
 * just set.
 */
package net.alrinix.crcore.mixin.client;

import com.mojang.blaze3d.platform.IconSet;
import com.mojang.blaze3d.platform.Window;

import net.alrinix.crcore.neoforge.client.CRCoreWindowIcon;
import net.minecraft.server.packs.PackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public abstract class WindowIconMixin {
    @Inject(method = "setIcon", at = @At("RETURN"))
    private void crcore$replaceVanillaWindowIcon(
        PackResources resources,
        IconSet iconSet,
        CallbackInfo ci
    ) {
        // Runs at RETURN, after vanilla has finished, so this icon is the last one set.
        CRCoreWindowIcon.applyNow();
    }
}
