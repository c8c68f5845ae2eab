/*
 * Hides, from an RCT trainer association's offers, the series-switch trades whose series the
 * filter rejects. It runs after updateOffersFor rebuilds the list, so removals apply to the fresh
 * offers.
 */
package net.alrinix.crcore.mixin.rct;

import net.alrinix.crcore.rct.RctSeriesFilter;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.gitlab.srcmc.rctmod.world.entities.TrainerAssociation", remap = false)
public abstract class TrainerAssociationMixin {

    @Inject(method = "updateOffersFor", at = @At("RETURN"))
    private void crcore$filterSeriesOffers(Player player, CallbackInfo ci) {
        // The cast requires the target class to extend AbstractVillager.
        MerchantOffers offers = ((AbstractVillager) (Object) this).getOffers();
        // Only offers backed by the SeriesSwitchOffer accessor are tested; any other trade stays.
        offers.removeIf(offer ->
            offer instanceof TrainerAssociationSeriesSwitchOfferAccessor accessor &&
                !RctSeriesFilter.isAllowedSeries(accessor.crcore$getSeriesId())
        );
    }
}
