/*
 * Intercepts every server-side openMenu call and refuses Sophisticated Storage or Sophisticated
 * Backpacks menus for restricted players who lack bypass rights. The checks run in this order:
 * restriction, then bypass, then provider identity. The cheaper player checks therefore end the
 * check early for most calls. A refused call returns an empty OptionalInt, which is the same
 * result openMenu gives when no menu opens.
 */
package net.alrinix.crcore.neoforge.mixin.sophisticatedstoragefix;

import java.util.OptionalInt;

import net.alrinix.crcore.realmsworld.RealmsWorldAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks Sophisticated Storage and Sophisticated Backpacks menus opened via
 * {@link ServerPlayer#openMenu(MenuProvider)} in the restricted realms world,
 * unless the player can bypass the restrictions.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerSophisticatedStorageMixin {

    /**
     * The namespaces are compared with block entity registry keys. The class prefixes are compared
     * with the provider's fully qualified class name.
     */
    private static final String SOPHISTICATED_STORAGE_NAMESPACE = "sophisticatedstorage";
    private static final String SOPHISTICATED_STORAGE_CLASS_PREFIX = "net.p3pp3rf1y.sophisticatedstorage.";
    private static final String SOPHISTICATED_BACKPACKS_NAMESPACE = "sophisticatedbackpacks";
    private static final String SOPHISTICATED_BACKPACKS_CLASS_PREFIX = "net.p3pp3rf1y.sophisticatedbackpacks.";

    @Inject(method = "openMenu(Lnet/minecraft/world/MenuProvider;)Ljava/util/OptionalInt;", at = @At("HEAD"), cancellable = true)
    private void crcore$blockSophisticatedMenusInRealmsWorld(MenuProvider provider, CallbackInfoReturnable<OptionalInt> cir) {
        // The cast goes through Object because the mixin class is not a ServerPlayer at compile
        // time. At runtime, this is the target ServerPlayer.
        ServerPlayer player = (ServerPlayer) (Object) this;

        if (!RealmsWorldAccess.isRestricted(player)) return;
        if (RealmsWorldAccess.canBypassRestrictions(player)) return;

        // Only Sophisticated menus are blocked; other menus keep their normal behavior.
        if (!isSophisticatedProvider(provider)) return;

        cir.setReturnValue(OptionalInt.empty());
    }

    /**
     * There are two tests: the block entity registry namespace first, then the provider's package
     * name.
     */
    private static boolean isSophisticatedProvider(MenuProvider provider) {
        if (provider == null) return false;

        if (provider instanceof BlockEntity blockEntity) {
            // getKey can return null for a type that is not registered, which is why the null
            // check follows.
            ResourceLocation blockEntityId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType());
            if (blockEntityId != null) {
                String namespace = blockEntityId.getNamespace();
                if (SOPHISTICATED_STORAGE_NAMESPACE.equals(namespace)
                        || SOPHISTICATED_BACKPACKS_NAMESPACE.equals(namespace)) {
                    return true;
                }
            }
        }

        // Fall back to the provider's package for providers not identified by block entity namespace.
        String providerClassName = provider.getClass().getName();
        // The trailing dot in each prefix keeps lookalike packages out.
        // "net.p3pp3rf1y.sophisticatedbackpacks.X" matches, but
        // "net.p3pp3rf1y.sophisticatedstorageplus.X" does not.
        return providerClassName.startsWith(SOPHISTICATED_STORAGE_CLASS_PREFIX)
                || providerClassName.startsWith(SOPHISTICATED_BACKPACKS_CLASS_PREFIX);
    }
}
