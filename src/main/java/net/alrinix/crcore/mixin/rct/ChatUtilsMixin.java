/*
 * Makes RCT trainer replies fall back to the shared default dialog when a trainer has none for a
 * context. The head injection tries the contexts in order, sends one random line from the first
 * context that has any and cancels the original reply. If inputs are missing, the defaults are
 * empty or no context matches, it returns without cancelling, so RCT's own reply runs.
 */
package net.alrinix.crcore.mixin.rct;

import com.gitlab.srcmc.rctapi.api.util.Text;
import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.config.IServerConfig;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerMobData;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.Map;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.gitlab.srcmc.rctmod.api.utils.ChatUtils", remap = false)
public abstract class ChatUtilsMixin {

    @Inject(
        method = "reply(Lcom/gitlab/srcmc/rctmod/world/entities/TrainerMob;Lnet/minecraft/world/entity/player/Player;[Ljava/lang/String;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void crcore$replyWithDefaultFallback(TrainerMob trainerMob, Player player, String[] contexts, CallbackInfo ci) {
        if (trainerMob == null || player == null || contexts == null || contexts.length == 0) {
            return;
        }

        TrainerMobData trainerData = RCTMod.getInstance().getTrainerManager().getData(trainerMob);
        // A trainer without data is treated as having no dialog, so every context goes to the
        // defaults.
        final Map<String, Text[]> trainerDialog = trainerData != null ? trainerData.getDialog() : Map.of();
        final Map<String, Text[]> defaultDialog = ChatUtilsDefaultDialogAccessor.crcore$getDefaultDialog();
        if (defaultDialog == null || defaultDialog.isEmpty()) {
            return;
        }

        for (String context : contexts) {
            Text[] lines = trainerDialog.get(context);
            // An empty trainer array also falls back, so a blank entry never silences a trainer
            // who has a default.
            if (lines == null || lines.length == 0) {
                lines = defaultDialog.get(context);
            }

            if (lines == null) {
                continue;
            }

            // An empty default array cancels the reply and sends nothing.
            if (lines.length == 0) {
                ci.cancel();
                return;
            }

            sendTrainerChat(trainerMob, player, lines);
            ci.cancel();
            return;
        }
    }

    private static void sendTrainerChat(TrainerMob trainerMob, Player player, Text[] lines) {
        Text selected = lines[(player.getRandom().nextInt() & Integer.MAX_VALUE) % lines.length];
        IServerConfig config = RCTMod.getInstance().getServerConfig();

        // addMessage is tried only when speech bubbles are on. Chat is then sent if that call
        // returned true or if bubbles are off, and in both cases only when chat messages are
        // enabled.
        if ((config.showMessagesAsSpeechBubble() && trainerMob.addMessage(selected.getTranslatable())) ||
            (!config.showMessagesAsSpeechBubble() && config.showMessagesInChat())) {

            if (config.showMessagesInChat()) {
                PlayerChatMessage message = PlayerChatMessage.system("").withUnsignedContent(selected.getComponent());
                player.createCommandSourceStack()
                    .sendChatMessage(
                        OutgoingChatMessage.create(message),
                        false,
                        ChatType.bind(ChatType.CHAT, trainerMob)
                    );
            }
        }
    }
}
