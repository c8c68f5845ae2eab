package net.alrinix.crcore.diagnostics;

import java.util.Optional;

import net.alrinix.crcore.arena.ArenaDimensionManager;
import net.alrinix.crcore.arena.ArenaInstanceRecord;
import net.alrinix.crcore.arena.ArenaIntegrityValidator;
import net.alrinix.crcore.arena.ArenaPlayerBinding;
import net.alrinix.crcore.arena.ArenaRoutingService;
import net.alrinix.crcore.arena.ArenaSavedData;
import net.alrinix.crcore.arena.ArenaType;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.integration.IntegrationManager;
import net.alrinix.crcore.progression.ProgressionTracker;
import net.alrinix.crcore.realmsworld.RealmsIslandSavedData;
import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.alrinix.crcore.realmsworld.RealmsWorldToggle;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class CRCoreDoctor {
    private CRCoreDoctor() {}

    public static int run(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        source.sendSuccess(() -> Component.literal("[CRCore Doctor] Diagnostic report")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), false);

        boolean integrationsOk = IntegrationManager.requiredHealthy();
        for (IntegrationManager.Integration integration : IntegrationManager.all()) {
            Optional<String> version = IntegrationManager.version(integration.modId());
            if (version.isPresent()) {
                sendOk(source, (integration.required() ? "Required" : "Optional") + " integration "
                        + integration.label() + " = " + version.get());
            } else if (integration.required()) {
                sendError(source, "Missing required integration: " + integration.label() + " (" + integration.modId() + ")");
            } else {
                sendInfo(source, "Optional integration not installed: " + integration.label());
            }
        }

        boolean realmsEnabled = RealmsWorldToggle.isEnabled();
        if (realmsEnabled) sendOk(source, "Realms World feature enabled");
        else sendWarn(source, "Realms World feature disabled: modpack marker not detected");

        ServerLevel realms = server.getLevel(RealmsWorldManager.REALMS_WORLD_KEY);
        boolean realmsOk = !realmsEnabled || realms != null;
        if (realms != null) {
            var data = RealmsIslandSavedData.get(realms);
            boolean versionsOk = data.getWorldDataVersion() >= RealmsIslandSavedData.CURRENT_WORLD_DATA_VERSION
                    && data.getIslandSchemaVersion() >= RealmsIslandSavedData.CURRENT_ISLAND_SCHEMA_VERSION
                    && data.getNpcSeedVersion() >= RealmsIslandSavedData.CURRENT_NPC_SEED_VERSION
                    && data.getPokeDecorSeedVersion() >= RealmsIslandSavedData.CURRENT_POKE_DECOR_SEED_VERSION;
            if (!versionsOk || !data.isSpawnReady()) {
                realmsOk = false;
                sendWarn(source, "Realms World not fully ready: worldData=" + data.getWorldDataVersion()
                        + "/" + RealmsIslandSavedData.CURRENT_WORLD_DATA_VERSION
                        + ", island=" + data.getIslandSchemaVersion() + "/" + RealmsIslandSavedData.CURRENT_ISLAND_SCHEMA_VERSION
                        + ", npcSeed=" + data.getNpcSeedVersion() + "/" + RealmsIslandSavedData.CURRENT_NPC_SEED_VERSION
                        + ", pokeDecor=" + data.getPokeDecorSeedVersion() + "/" + RealmsIslandSavedData.CURRENT_POKE_DECOR_SEED_VERSION);
            } else {
                sendOk(source, "Realms World ready: worldData=" + data.getWorldDataVersion()
                        + ", island=" + data.getIslandSchemaVersion() + ", npcSeed=" + data.getNpcSeedVersion()
                        + ", pokeDecor=" + data.getPokeDecorSeedVersion());
            }
            if (RealmsWorldManager.isArenaSystemReady(server)) sendOk(source, "Arena bootstrap ready");
            else { realmsOk = false; sendWarn(source, "Arena bootstrap not ready"); }
        } else if (realmsEnabled) {
            sendError(source, "Dimension cobblemonrealms:realms_world is not loaded");
        }

        int loadedArenas = 0;
        for (ArenaType type : ArenaType.values()) {
            if (ArenaDimensionManager.getLevel(server, type) != null) loadedArenas++;
        }
        boolean dimensionsOk = loadedArenas == ArenaType.values().length;
        if (dimensionsOk) sendOk(source, "Arena dimensions loaded: " + loadedArenas + "/" + ArenaType.values().length);
        else sendError(source, "Arena dimensions loaded: " + loadedArenas + "/" + ArenaType.values().length);

        ServerLevel overworld = server.overworld();
        ArenaSavedData data = ArenaSavedData.get(overworld);
        int instances = data.getInstances().size();
        int players = data.getInstances().stream().mapToInt(record -> record.playerIds().size()).sum();
        int spectators = data.getInstances().stream().mapToInt(record -> record.spectatorIds().size()).sum();
        source.sendSuccess(() -> Component.literal("[CRCore Doctor] Arena state: instances=" + instances
                + ", players=" + players + ", spectators=" + spectators).withStyle(ChatFormatting.GRAY), false);
        RCTIntegrityValidator.Result rct = RCTIntegrityValidator.validate(server);
        if (rct.healthy()) sendOk(source, "RCT series valid: " + rct.trainerCount() + " trainers");
        else {
            sendError(source, "RCT series invalid: " + rct.errors().size() + " error(s)");
            rct.errors().forEach(error -> sendError(source, "RCT: " + error));
        }
        rct.warnings().forEach(warning -> sendWarn(source, "RCT: " + warning));

        boolean ok = integrationsOk && realmsOk && dimensionsOk && rct.healthy();
        if (ok) {
            source.sendSuccess(() -> Component.literal("[CRCore Doctor] HEALTHY")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), false);
        } else {
            source.sendFailure(Component.literal("[CRCore Doctor] Issues detected. Check the lines above."));
        }
        return ok ? 1 : 0;
    }

    public static int runPlayer(CommandSourceStack source, ServerPlayer player) {
        source.sendSuccess(() -> Component.literal("[CRCore Doctor] Player diagnostic: "
                + player.getGameProfile().getName()).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), false);

        ProgressionTracker.PlayerProgress progress = ProgressionTracker.inspect(player);
        if (!progress.available()) {
            sendError(source, "RCT player data unavailable: " + progress.error());
            return 0;
        }
        sendOk(source, "RCT series: " + (progress.series() == null || progress.series().isBlank()
                ? "<none>" : progress.series()));
        sendOk(source, "Progress: " + progress.defeated() + "/" + progress.total()
                + " trainers; region=" + progress.region());
        sendOk(source, "Level cap: " + progress.levelCap());
        Optional<String> nextTrainer = ArenaRoutingService.resolveNextTrainerId(player);
        if (progress.completed()) {
            sendOk(source, "Series completed");
        } else if (nextTrainer.isPresent()) {
            sendOk(source, "Expected next trainer: " + nextTrainer.get());
        } else {
            sendWarn(source, "No next trainer resolved although the series is not marked complete");
        }

        long realms = WalletService.get(player, CurrencyType.REALMS);
        long corrupted = WalletService.get(player, CurrencyType.CORRUPTED);
        sendInfo(source, "Wallet: RC=" + realms + ", corrupted=" + corrupted);

        ServerLevel overworld = source.getServer().overworld();
        ArenaSavedData data = ArenaSavedData.get(overworld);
        ArenaPlayerBinding binding = data.getBinding(player.getUUID());
        if (binding == null) {
            sendInfo(source, "Arena binding: none");
        } else {
            ArenaInstanceRecord record = data.getInstance(binding.instanceId());
            if (record == null) {
                sendError(source, "Arena binding points to missing instance: " + binding.instanceId());
                sendWarn(source, "Suggested recovery: have the player leave/re-enter the arena flow; do not edit RCT progression.");
            } else {
                sendInfo(source, "Arena instance: " + record.instanceId() + ", trainer=" + record.trainerId()
                        + ", type=" + record.arenaType() + ", state=" + record.state()
                        + ", slot=" + record.regionIndex());
                var arenaReport = ArenaIntegrityValidator.inspect(source.getServer(), data, record);
                if (arenaReport.healthy()) {
                    sendOk(source, "Arena structure checkpoints healthy; trainer="
                            + arenaReport.trainerStatus());
                } else {
                    arenaReport.errors().forEach(error -> sendWarn(source, "Arena: " + error));
                    if (arenaReport.status() == ArenaIntegrityValidator.Status
                            .RECOVERY_IN_PROGRESS) {
                        sendInfo(source, "Arena recovery is in progress; keep the player outside until it completes.");
                    } else if (arenaReport.status() == ArenaIntegrityValidator.Status
                            .DIMENSION_UNAVAILABLE) {
                        sendWarn(source, "Arena dimension unavailable; no block corruption was inferred.");
                    } else if (arenaReport.status() == ArenaIntegrityValidator.Status
                            .CHUNKS_UNAVAILABLE) {
                        sendWarn(source, "Arena checkpoint chunks could not be loaded; no block corruption was inferred.");
                    } else {
                        sendWarn(source, "Suggested recovery: /crcore arena repair "
                                + player.getGameProfile().getName());
                        sendWarn(source, "Use /crcore arena rebuild "
                                + player.getGameProfile().getName()
                                + " only after checking the status report.");
                    }
                }
                if (!record.lastRecoveryMessage().isBlank()) {
                    sendInfo(source, "Last arena recovery result: " + record.lastRecoveryMessage());
                }
            }
        }

        if (!IntegrationManager.requiredHealthy()) {
            sendError(source, "One or more required integrations are missing");
            return 0;
        }
        source.sendSuccess(() -> Component.literal("[CRCore Doctor] Player diagnostic complete")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), false);
        return 1;
    }

    private static void sendOk(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal("[OK] " + text).withStyle(ChatFormatting.GREEN), false);
    }
    private static void sendInfo(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal("[INFO] " + text).withStyle(ChatFormatting.GRAY), false);
    }
    private static void sendWarn(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal("[WARN] " + text).withStyle(ChatFormatting.YELLOW), false);
    }
    private static void sendError(CommandSourceStack source, String text) {
        source.sendFailure(Component.literal("[ERROR] " + text));
    }
}
