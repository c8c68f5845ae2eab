/*
 * Keeps one pending payment per sending player in a concurrent map keyed by sender UUID and
 * renders it as clickable chat buttons that run wallet subcommands carrying the draft's short ID.
 * open creates the draft with zero amounts, while add and all replace it with an updated copy and
 * re-render it. confirm checks the amounts against current balances, removes the draft and hands
 * the transfer to ConfirmService as a callback; cancel simply drops the draft. Every call after
 * open goes through isValid, which needs a draft, a matching ID and an age within the limit.
 */
package net.alrinix.crcore.command;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletPaymentService;
import net.alrinix.crcore.currency.WalletService;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Brouillon de paiement:
 * - TTL 30s
 * - Montants sélectionnés par l'expéditeur
 * - Ajout/Retrait via boutons (payadd / payall)
 * - Confirmation via confirmer/annuler (valables uniquement pendant TTL et même ID)
 */
public final class PayDraftService {

    /**
     * Checked only lazily in isValid. Updates copy createdAt, so clicks never extend the limit,
     * and an expired draft stays in the map until the sender's next call or a clear.
     */
    private static final long TTL_MS = 30_000L;

    /**
     * Immutable snapshot of one draft; every change builds a new record and puts it back under the
     * sender's UUID.
     */
    public record Draft(
            String id,
            long createdAt,
            UUID target,
            long realmsAmount,
            long corruptedAmount
    ) {}

    /**
     * Keyed by sender UUID, so a player holds at most one draft. Opening a new one replaces the
     * old draft, and the buttons of the older UI then fail the ID check.
     */
    private static final Map<UUID, Draft> DRAFTS = new ConcurrentHashMap<>();

    private PayDraftService() {}

    // ───────────────────── API ─────────────────────

    /** Ouvre (ou remplace) un brouillon pour sender -> target. */
    public static int open(ServerPlayer sender, ServerPlayer target) {
        // Paying oneself is refused before any draft is created, and 0 is returned to the command.
        if (sender.getUUID().equals(target.getUUID())) {
            sender.sendSystemMessage(Component.translatable("crcore.wallet.pay.self"));
            return 0;
        }

        String id = UUID.randomUUID().toString().substring(0, 8);
        Draft d = new Draft(id, System.currentTimeMillis(), target.getUUID(), 0L, 0L);
        DRAFTS.put(sender.getUUID(), d);
        render(sender, d);
        return 1;
    }

    /** Ajoute/retire (delta peut être négatif). Retourne 1 si OK. */
    public static int add(ServerPlayer sender, String id, CurrencyType type, long delta) {
        Draft d = DRAFTS.get(sender.getUUID());
        if (!isValid(sender, d, id)) return 0;

        long r = d.realmsAmount();
        long c = d.corruptedAmount();

        // Any currency type other than REALMS adjusts the corrupted amount.
        if (type == CurrencyType.REALMS) r = addNonNegative(r, delta);
        else                             c = addNonNegative(c, delta);

        Draft updated = new Draft(d.id(), d.createdAt(), d.target(), r, c);
        DRAFTS.put(sender.getUUID(), updated);
        render(sender, updated);
        return 1;
    }

    /** Sélectionne tout le solde (All). */
    public static int all(ServerPlayer sender, String id, CurrencyType type) {
        Draft d = DRAFTS.get(sender.getUUID());
        if (!isValid(sender, d, id)) return 0;

        // All takes the sender's balance at click time. It is not checked again until confirm,
        // which reads the balances afresh.
        long bal = WalletService.get(sender, type);
        long r = d.realmsAmount();
        long c = d.corruptedAmount();

        if (type == CurrencyType.REALMS) r = bal; else c = bal;

        Draft updated = new Draft(d.id(), d.createdAt(), d.target(), r, c);
        DRAFTS.put(sender.getUUID(), updated);
        render(sender, updated);
        return 1;
    }

    /** Ouvre une confirmation si solde suffisant. */
    public static int confirm(ServerPlayer sender, String id) {
        Draft d = DRAFTS.get(sender.getUUID());
        if (!isValid(sender, d, id)) return 0;

        // A draft with zero in both currencies is rejected but kept, so the sender can still add
        // amounts.
        if (d.realmsAmount() <= 0 && d.corruptedAmount() <= 0) {
            sender.sendSystemMessage(Component.translatable("crcore.wallet.pay.empty"));
            return 0;
        }

        // Target présent ?
        ServerPlayer target = sender.server.getPlayerList().getPlayer(d.target());
        if (target == null) {
            // An offline target ends the draft, so the sender must open a new one.
            DRAFTS.remove(sender.getUUID());
            sender.sendSystemMessage(Component.translatable("crcore.wallet.pay.target_offline"));
            return 0;
        }

        // Vérif solde (sur soldes actuels)
        long haveR = WalletService.get(sender, CurrencyType.REALMS);
        long haveC = WalletService.get(sender, CurrencyType.CORRUPTED);

        // This compares against balances read now, not when the amounts were chosen. For example,
        // choosing All at 100 and then spending 10 gives 100 > 90, so confirm refuses.
        if (d.realmsAmount() > haveR || d.corruptedAmount() > haveC) {
            sender.sendSystemMessage(Component.translatable("crcore.wallet.pay.not_enough"));
            return 0;
        }

        // The draft is removed before the confirmation opens, so its buttons stop working and the
        // pending payment lives on only in the callback below.
        DRAFTS.remove(sender.getUUID());

        // UUIDs and the server are captured instead of player objects, so the callback looks both
        // players up again when it runs.
        UUID senderId = sender.getUUID();
        UUID targetId = d.target();
        MinecraftServer srv = sender.server;

        // The returned ID links the prompt shown here to the action attached next.
        String confirmId = ConfirmService.open(
                sender,
                Component.translatable("crcore.wallet.pay.confirm.title"),
                Component.translatable("crcore.wallet.pay.confirm.to", target.getGameProfile().getName()),
                Component.translatable("crcore.wallet.pay.confirm.realms", d.realmsAmount()),
                Component.translatable("crcore.wallet.pay.confirm.corrupted", d.corruptedAmount())
        );

        ConfirmService.attachConfirm(sender, confirmId, () -> {
            // runnable exécuté après confirmation
            ServerPlayer sNow = srv.getPlayerList().getPlayer(senderId);
            // If the sender has left before confirming, the callback ends silently.
            if (sNow == null) return;

            ServerPlayer tNow = srv.getPlayerList().getPlayer(targetId);
            if (tNow == null) {
                sNow.sendSystemMessage(Component.translatable("crcore.wallet.pay.target_offline"));
                return;
            }

            // Passes the chosen amounts together with haveR and haveC, the balances read during
            // confirm rather than at callback time.
            WalletPaymentService.Result result = WalletPaymentService.pay(
                    sNow,
                    tNow.getUUID(),
                    d.realmsAmount(),
                    d.corruptedAmount(),
                    haveR,
                    haveC
            );

            // sendFailure is called with every result, whatever its outcome.
            WalletPaymentService.sendFailure(sNow, result);
        });

        return 1;
    }


    /** Annule le brouillon. */
    public static int cancel(ServerPlayer sender, String id) {
        Draft d = DRAFTS.get(sender.getUUID());
        if (!isValid(sender, d, id)) return 0;
        DRAFTS.remove(sender.getUUID());
        sender.sendSystemMessage(Component.translatable("crcore.wallet.pay.cancelled"));
        return 1;
    }

    // ───────────────────── Utils ─────────────────────

    private static boolean isValid(ServerPlayer sender, Draft d, String id) {
        // Checks run in order: missing draft, wrong ID, then age. Only expiry deletes the draft,
        // so a mismatched ID leaves the current draft in place.
        if (d == null) {
            sender.sendSystemMessage(Component.translatable("crcore.wallet.pay.none"));
            return false;
        }
        if (!d.id().equals(id)) {
            sender.sendSystemMessage(Component.translatable("crcore.wallet.pay.mismatch"));
            return false;
        }
        // Only an age strictly greater than the limit fails, so a draft exactly 30 000 ms old
        // still passes.
        if (System.currentTimeMillis() - d.createdAt() > TTL_MS) {
            DRAFTS.remove(sender.getUUID());
            sender.sendSystemMessage(Component.translatable("crcore.wallet.pay.expired"));
            return false;
        }
        return true;
    }

    public static void clear(UUID playerId) {
        // A null ID is ignored instead of reaching the map.
        if (playerId != null) DRAFTS.remove(playerId);
    }

    public static void clearAll() {
        DRAFTS.clear();
    }

    /**
     * Adds with overflow detection and clamps the result at zero. 5 + (-10) gives 0. 5 +
     * Long.MIN_VALUE does not overflow and also gives 0. Long.MAX_VALUE + 1 overflows and gives
     * Long.MAX_VALUE.
     */
    private static long addNonNegative(long current, long delta) {
        try {
            long n = Math.addExact(current, delta);
            return Math.max(0L, n);
        } catch (ArithmeticException overflow) {
            return (delta > 0) ? Long.MAX_VALUE : 0L;
        }
    }

    /** Affiche l’UI du brouillon (sans « sélecteur », seulement les boutons +x / All / Reset / ✔ / ✘). */
    private static void render(ServerPlayer sender, Draft d) {
        // Each call sends a fresh set of chat lines, so every update prints a new copy of the UI.
        // The balances shown are read at render time.
        long balR = WalletService.get(sender, CurrencyType.REALMS);
        long balC = WalletService.get(sender, CurrencyType.CORRUPTED);

        sender.sendSystemMessage(Component.empty());
        sender.sendSystemMessage(
                Component.translatable("crcore.wallet.pay.ui.title")
                        .withStyle(s -> s.withBold(true))
        );

        // Bénéficiaire (si hors-ligne → placeholder)
        ServerPlayer target = sender.server.getPlayerList().getPlayer(d.target());
        // An offline target is shown as '???' instead of stopping the render; the target's
        // presence is only enforced in confirm.
        String targetName = (target != null) ? target.getGameProfile().getName() : "???";
        sender.sendSystemMessage(
                Component.translatable("crcore.wallet.pay.ui.to", targetName)
        );

        // Soldes actuels + montants sélectionnés
        sender.sendSystemMessage(
                Component.translatable("crcore.wallet.pay.ui.balances", balR, balC)
        );
        sender.sendSystemMessage(
                Component.translatable("crcore.wallet.pay.ui.selected", d.realmsAmount(), d.corruptedAmount())
        );
        sender.sendSystemMessage(Component.empty());

        // Lignes de boutons
        sender.sendSystemMessage(lineButtons(sender, d, CurrencyType.REALMS, "Realms Coins"));
        sender.sendSystemMessage(lineButtons(sender, d, CurrencyType.CORRUPTED, "Corrupted Realms Coins"));
        sender.sendSystemMessage(Component.empty());

        // Confirm / Cancel
        MutableComponent confirm = Component.literal("§a[✔]").withStyle(s -> s
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/wallet payconfirm " + d.id()))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.translatable("crcore.wallet.pay.ui.hover_confirm"))));
        MutableComponent cancel = Component.literal(" §c[✘]").withStyle(s -> s
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/wallet paycancel " + d.id()))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.translatable("crcore.wallet.pay.ui.hover_cancel"))));
        sender.sendSystemMessage(confirm.append(cancel));
        sender.sendSystemMessage(Component.empty());
    }

    /** Construit une ligne boutons [+1] [+10] [+50] [All] [Reset] pour une devise. */
    private static Component lineButtons(ServerPlayer sender, Draft d, CurrencyType type, String label) {
        final String draftId = d.id();
        // The tokens 'coins' and 'corrupted' in the commands stand for REALMS and CORRUPTED, and
        // each button appends its amount, as in '/wallet payadd <id> coins 10'.
        final String base = "/wallet payadd " + draftId + " " + (type == CurrencyType.REALMS ? "coins" : "corrupted") + " ";
        final String allCmd = "/wallet payall " + draftId + " " + (type == CurrencyType.REALMS ? "coins" : "corrupted");
        // The reset command ends with Long.MIN_VALUE, and for any non-negative current amount add
        // clamps the sum to 0.
        final String resetCmd = base + Long.MIN_VALUE; // clamp à 0 côté service, => reset clair

        MutableComponent row = Component.literal("§6" + label + "§7: ");
        row = row.append(btn("+1", base + "1", "crcore.wallet.pay.ui.hover_add1"));
        row = row.append(Component.literal(" "));
        row = row.append(btn("+10", base + "10", "crcore.wallet.pay.ui.hover_add10"));
        row = row.append(Component.literal(" "));
        row = row.append(btn("+50", base + "50", "crcore.wallet.pay.ui.hover_add50"));
        row = row.append(Component.literal(" "));
        row = row.append(btn("All", allCmd, "crcore.wallet.pay.ui.hover_all"));
        row = row.append(Component.literal(" "));
        row = row.append(btn("Reset", resetCmd, "crcore.wallet.pay.ui.hover_reset"));

        return row;
    }

    /**
     * Builds one white bracketed label whose click runs cmd and whose hover shows the translated
     * text for hoverKey.
     */
    private static MutableComponent btn(String txt, String cmd, String hoverKey) {
        return Component.literal("§f[" + txt + "]")
                .withStyle(s -> s
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable(hoverKey))));
    }
}
