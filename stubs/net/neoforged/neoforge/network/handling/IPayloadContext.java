// Stand-in for NeoForge's IPayloadContext: the player a payload came from (or reached); work runs at once.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    Player player();

    /**
     * Runs the task at once on the calling thread, unlike NeoForge, which queues it for the main
     * thread.
     */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
