// Stand-in for RCT's ModCommon: the RCT API handle, the trainer entity type and the rctmod command.
package com.gitlab.srcmc.rctmod;

import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ModCommon {
    public static final RCTApi RCT = new RCTApi();

    private ModCommon() {}

    // What RCT does when it loads: registers its trainer entity type.
    public static void init() {
        Objects.requireNonNull(TrainerMob.TYPE); // loading the class registers the entity type
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("rctmod").requires(s -> s.hasPermission(2))
                .then(Commands.literal("trainer").then(Commands.literal("summon").then(Commands.argument("trainerId", StringArgumentType.word())
                        .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(c -> summon(c.getSource(),
                                StringArgumentType.getString(c, "trainerId"), BlockPosArgument.getBlockPos(c, "pos")))))))
                .then(Commands.literal("player").then(Commands.literal("set").then(Commands.literal("series")
                        .then(Commands.argument("player", EntityArgument.player()).then(Commands.argument("seriesId", StringArgumentType.word()).executes(c -> {
                            ServerPlayer player = EntityArgument.getPlayer(c, "player");
                            String series = StringArgumentType.getString(c, "seriesId");
                            if (RCTMod.getInstance().getSeriesManager().getGraph(series) == null) {
                                c.getSource().sendFailure(Component.literal("Unknown series " + series));
                                return 0;
                            }
                            RCTMod.getInstance().getTrainerManager().getData(player).setCurrentSeries(series);
                            c.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " now follows series " + series), true);
                            return 1;
                        }))))))
                // Plays a battle of the player against a trainer (entity UUID or trainer id, nearest) or another player.
                .then(Commands.literal("battle").then(Commands.argument("player", EntityArgument.player()).then(Commands.argument("opponent", StringArgumentType.word())
                        .then(Commands.literal("start").executes(c -> battle(c, null)))
                        .then(Commands.literal("win").executes(c -> battle(c, true)))
                        .then(Commands.literal("lose").executes(c -> battle(c, false)))))));
    }

    private static int summon(CommandSourceStack source, String trainerId, BlockPos pos) {
        if (!RCTMod.getInstance().getSeriesManager().isTrainer(trainerId)) {
            source.sendFailure(Component.literal("Unknown trainer " + trainerId));
            return 0;
        }
        TrainerMob mob = new TrainerMob(TrainerMob.TYPE, source.getLevel());
        mob.setTrainerId(trainerId);
        source.getServer().getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath("rctmod", "trainers/" + trainerId + ".json")).ifPresent(res -> {
            try (Reader reader = res.openAsReader()) {
                mob.setCustomName(Component.literal(JsonParser.parseReader(reader).getAsJsonObject().get("name").getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        if (!source.getLevel().addFreshEntity(mob)) return 0;
        source.sendSuccess(() -> Component.literal("Summoned trainer " + trainerId), true);
        return 1;
    }

    private static int battle(CommandContext<CommandSourceStack> c, Boolean playerWins) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        RCTMod rct = RCTMod.getInstance();
        if (!rct.isInBattle(player)) {
            Trainer opponent = findOpponent(player, StringArgumentType.getString(c, "opponent"));
            if (opponent == null) {
                c.getSource().sendFailure(Component.literal("No opponent " + StringArgumentType.getString(c, "opponent")));
                return 0;
            }
            rct.startBattle(player, opponent);
        } else if (playerWins == null) {
            c.getSource().sendFailure(Component.literal(player.getGameProfile().getName() + " is already in a battle"));
            return 0;
        }
        if (playerWins != null) rct.endBattle(player, playerWins);
        c.getSource().sendSuccess(() -> Component.literal("Battle of " + player.getGameProfile().getName() + ": "
                + (playerWins == null ? "started" : playerWins ? "won" : "lost")), true);
        return 1;
    }

    private static Trainer findOpponent(ServerPlayer player, String name) {
        ServerPlayer other = player.getServer().getPlayerList().getPlayerByName(name);
        if (other != null && other != player) return new TrainerPlayer(other);
        try {
            UUID uuid = UUID.fromString(name);
            for (ServerLevel level : player.getServer().getAllLevels()) {
                if (level.getEntity(uuid) instanceof TrainerMob mob) return new TrainerNPC(mob);
            }
            return null;
        } catch (IllegalArgumentException notUuid) {
            return player.serverLevel().getEntitiesOfClass(TrainerMob.class, player.getBoundingBox().inflate(64.0), m -> m.getTrainerId().equals(name)).stream()
                    .min(Comparator.comparingDouble(m -> m.distanceToSqr(player))).map(TrainerNPC::new).orElse(null);
        }
    }
}
