// Stand-in for NeoForge's UseItemOnBlockEvent: a player uses an item on a block (cancelWithResult decides the outcome).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class UseItemOnBlockEvent extends Event implements ICancellableEvent {
    private final UseOnContext context;
    private ItemInteractionResult cancellationResult = ItemInteractionResult.FAIL;

    /**
     * Takes no use phase, unlike NeoForge, whose event carries one.
     */
    public UseItemOnBlockEvent(UseOnContext context) {
        this.context = context;
    }

    public UseOnContext getUseOnContext() {
        return context;
    }

    public Player getPlayer() {
        return context.getPlayer();
    }

    public void cancelWithResult(ItemInteractionResult result) {
        setCanceled(true);
        cancellationResult = result;
    }

    public ItemInteractionResult getCancellationResult() {
        return cancellationResult;
    }
}
