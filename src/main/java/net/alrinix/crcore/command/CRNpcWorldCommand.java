/*
 * Registers the operator-only /crnpcworld refresh command. It walks the entries returned by
 * CRNpcWorldState.snapshotEntries, resolves each entry's dimension to a ServerLevel and asks
 * CRNpcWorldState to refresh that entry there. The per-entry results are totalled into killed,
 * respawned and deferred counts, which are broadcast to the caller and other operators.
 */
package net.alrinix.crcore.command;

import com.mojang.brigadier.CommandDispatcher;

import net.alrinix.crcore.npc.persist.CRNpcWorldState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class CRNpcWorldCommand {

    private CRNpcWorldCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var root = Commands.literal("crnpcworld")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("refresh")
                        .executes(ctx -> refresh(ctx.getSource()))
                );

        dispatcher.register(root);
    }

    private static int refresh(CommandSourceStack source) {
        MinecraftServer server = source.getServer();

        int killed = 0;
        int spawned = 0;
        int deferred = 0;

        // Entries whose dimension does not resolve to a level are skipped and appear in none of
        // the totals.
        for (CRNpcWorldState.Entry e : CRNpcWorldState.snapshotEntries()) {
            ServerLevel level = CRNpcWorldState.resolveLevelPublic(server, e.dimension);
            if (level == null) continue;

            CRNpcWorldState.RefreshResult result = CRNpcWorldState.refreshEntryPublic(level, e);
            // killed adds up a per-entry count, whereas respawned and deferred count the entries
            // whose flag is set. For example, one entry that killed 2 entities and respawned adds
            // killed=2 and respawned=1.
            killed += result.killed();
            if (result.respawned()) spawned++;
            if (result.deferred()) deferred++;
        }

        // The lambda passed to sendSuccess can only capture effectively final variables, so the
        // counters are copied into these finals.
        final int killedFinal = killed;
        final int spawnedFinal = spawned;
        final int deferredFinal = deferred;

        source.sendSuccess(() ->
                Component.literal("[CRCore] NPC refresh done. killed=" + killedFinal
                        + " respawned=" + spawnedFinal
                        + " deferred=" + deferredFinal), true);
        return 1;
    }
}
