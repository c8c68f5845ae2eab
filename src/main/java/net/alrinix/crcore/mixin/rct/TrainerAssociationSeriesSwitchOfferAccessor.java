/*
 * Exposes the series id held by RCT's series-switch trade offer, which lets
 * TrainerAssociationMixin recognise those offers and test their series.
 */
package net.alrinix.crcore.mixin.rct;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "com.gitlab.srcmc.rctmod.world.entities.TrainerAssociation$SeriesSwitchOffer", remap = false)
public interface TrainerAssociationSeriesSwitchOfferAccessor {
    @Accessor("seriesId")
    String crcore$getSeriesId();
}
