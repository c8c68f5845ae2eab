/*
 * Registers player chat commands that each print a framed, colored block of text with a clickable
 * button opening a fixed URL, plus a help command that lists those commands. Each command takes an
 * optional single-word language argument that normalizeLang folds to one of four codes. The texts
 * are then read from CommandsMessages by language and section before sendBlock or sendHelp writes
 * the lines to the command source. The wiki command alone narrows the language to two codes, picks
 * a matching URL and shows the chosen language in its output. Everything is registered through
 * registerAll.
 */
package net.alrinix.crcore.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.text.Normalizer;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/**
 * Commandes joueur avec sélecteur de langue:
 *
 * /wiki [lang]
 * /discord [lang]
 * /modpack [lang]
 * /patreon [lang]
 * /cobblemonrealms [lang]
 *
 * - Sans argument: défaut EN (sauf /wiki qui défaut EN + ligne de langue).
 * - Avec argument: on comprend EN/FR(Français)/DE/ES (avec ou sans accents) et autocomplétion légère.
 * - /cobblemonrealms n'affiche PAS la ligne de langue, mais utilise la langue pour ses textes.
 */
public final class LinkCommands {
    /**
     * Private constructor: the class only holds static registration and display helpers and cannot
     * be created from outside.
     */
    private LinkCommands() {}

    // ── URLs centralisées ─────────────────────────────────────────────────────
    private static final String URL_WIKI_EN = "https://wiki.example/";
    /**
     * Used only when /wiki resolves to French; every other language falls back to the English wiki
     * URL.
     */
    private static final String URL_WIKI_FR = "https://wiki.example/fr-FR/";
    /**
     * These three links are shared by every language of their command and have no per-language
     * variant, unlike the wiki.
     */
    private static final String URL_DISCORD = "https://discord.gg/exampleinvite";
    private static final String URL_MODPACK = "https://www.curseforge.com/minecraft/modpacks/example-modpack";
    private static final String URL_PATREON = "https://www.patreon.com/c/ExampleCreator";

    /**
     * Registers five root literals: wiki, the help command, and three single-link commands built
     * by registerSimple. The build context and command selection are accepted but never read, so
     * registration does not vary with them.
     */
    public static void registerAll(CommandDispatcher<CommandSourceStack> d, CommandBuildContext ctx, Commands.CommandSelection env) {
        registerWiki(d);
        registerHelp(d);
        // The command name and the message section are passed as the same string, so each
        // command's texts are looked up under a section named like the command.
        registerSimple(d, "discord", "discord", URL_DISCORD);
        registerSimple(d, "modpack", "modpack", URL_MODPACK);
        registerSimple(d, "patreon", "patreon", URL_PATREON);
    }

    // ── Builder commun ────────────────────────────────────────────────────────
    private static void registerSimple(CommandDispatcher<CommandSourceStack> d,
                                       String cmd, String section, String url) {
        // Builds a literal with two paths. With no argument it prints the block in English; with
        // one word argument it first normalizes the word to en, fr, de or es. Suggestions are only
        // hints, so any word is accepted and unknown ones fall back to English. Both paths return
        // 1 to Brigadier as the success count and never show the language line.
        d.register(Commands.literal(cmd)
                .executes(ctx -> { // défaut EN
                    sendBlock(ctx.getSource(), "en", section, url, /*showLang*/false);
                    return 1;
                })
                .then(Commands.argument("lang", StringArgumentType.word())
                        .suggests((ctx, b) -> { b.suggest("english"); b.suggest("francais"); b.suggest("deutsch"); b.suggest("espanol"); return b.buildFuture(); })
                        .executes(ctx -> {
                            String raw = StringArgumentType.getString(ctx, "lang");
                            // For example 'Español' and 'ESP' both become 'es', while 'italiano'
                            // becomes 'en'.
                            String lang = normalizeLang(raw);
                            sendBlock(ctx.getSource(), lang, section, url, /*showLang*/false);
                            return 1;
                        })
                )
        );
    }

    // ── /wiki ─────────────────────────────────────────────────────────────────
    private static void registerWiki(CommandDispatcher<CommandSourceStack> d) {
        // Unlike registerSimple, both paths show the language line. The suggestions offer only
        // English and French because only those two have a wiki URL.
        d.register(Commands.literal("wiki")
                .executes(ctx -> { // défaut EN => URL EN + ligne de langue
                    sendBlock(ctx.getSource(), "en", "wiki", URL_WIKI_EN, /*showLang*/true);
                    return 1;
                })
                .then(Commands.argument("lang", StringArgumentType.word())
                        .suggests((ctx, b) -> { b.suggest("english"); b.suggest("francais"); return b.buildFuture(); })
                        .executes(ctx -> {
                            String raw = StringArgumentType.getString(ctx, "lang");
                            String lang = normalizeLang(raw);
                            // FR si FR (incl. Français), sinon EN
                            String langUsed = "fr".equals(lang) ? "fr" : "en";
                            String url = "fr".equals(langUsed) ? URL_WIKI_FR : URL_WIKI_EN;
                            sendBlock(ctx.getSource(), langUsed, "wiki", url, /*showLang*/true);
                            return 1;
                        })
                )
        );
    }

    // ── /cobblemonrealms (help stylé) ─────────────────────────────────────────
    private static void registerHelp(CommandDispatcher<CommandSourceStack> d) {
        // The normalized language only reaches sendHelp, which has no language line, so the chosen
        // language changes the texts but is never displayed.
        d.register(Commands.literal("cobblemonrealms")
                .executes(ctx -> {
                    sendHelp(ctx.getSource(), "en");
                    return 1;
                })
                .then(Commands.argument("lang", StringArgumentType.word())
                        .suggests((ctx, b) -> { b.suggest("english"); b.suggest("francais"); b.suggest("deutsch"); b.suggest("espanol"); return b.buildFuture(); })
                        .executes(ctx -> {
                            String raw = StringArgumentType.getString(ctx, "lang");
                            String lang = normalizeLang(raw);
                            sendHelp(ctx.getSource(), lang);
                            return 1;
                        })
                )
        );
    }

    // ══════════════════════════ AFFICHAGES ══════════════════════════════════

    private static void sendHelp(CommandSourceStack src, String lang) {
        // Each text is fetched by language, the 'help' section and a key, with an English default
        // passed as the last argument.
        String title  = CommandsMessages.getText(lang, "help", "title",    "Cobblemon Realms Core");
        String subt   = CommandsMessages.getText(lang, "help", "subtitle", "Available commands");
        String cWiki  = CommandsMessages.getText(lang, "help", "cmd_wiki", "/wiki <lang>");
        String cDis   = CommandsMessages.getText(lang, "help", "cmd_discord","/discord <lang>");
        String cMP    = CommandsMessages.getText(lang, "help", "cmd_modpack","/modpack <lang>");
        String cPat   = CommandsMessages.getText(lang, "help", "cmd_patreon","/patreon <lang>");

        // The footer template holds two placeholders that are replaced with the values stored in
        // ModVersions. If setVersions never stored a non-blank value, 'CRCore {crcore}' becomes
        // 'CRCore ?'.
        String footerTpl = CommandsMessages.getText(lang, "help", "footer_versions", "CRCore {crcore}  Cobblemon {cobblemon}");
        String crcore    = ModVersions.crcore();
        String cobblemon = ModVersions.cobblemon();
        String footer    = footerTpl.replace("{crcore}", crcore).replace("{cobblemon}", cobblemon);

        // The separator is a long run of one repeated character drawn with strikethrough, and it
        // frames the block at top and bottom; sendBlock builds the same line.
        Component sep = Component.literal("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
                .withStyle(s -> s.withColor(ChatFormatting.WHITE).withStrikethrough(true));

        // Output order: separator, bold title, subtitle, blank line, one bullet per command, blank
        // line, italic footer, separator. Each call sends a separate chat line.
        src.sendSystemMessage(sep);
        src.sendSystemMessage(Component.literal(title).withStyle(s -> s.withColor(ChatFormatting.AQUA).withBold(true)));
        src.sendSystemMessage(Component.literal(subt).withStyle(s -> s.withColor(ChatFormatting.GRAY)));
        src.sendSystemMessage(Component.empty());

        src.sendSystemMessage(Component.literal("• ").withStyle(s -> s.withColor(ChatFormatting.WHITE))
                .append(Component.literal(cWiki).withStyle(s -> s.withColor(ChatFormatting.YELLOW))));
        src.sendSystemMessage(Component.literal("• ").withStyle(s -> s.withColor(ChatFormatting.WHITE))
                .append(Component.literal(cDis).withStyle(s -> s.withColor(ChatFormatting.YELLOW))));
        src.sendSystemMessage(Component.literal("• ").withStyle(s -> s.withColor(ChatFormatting.WHITE))
                .append(Component.literal(cMP).withStyle(s -> s.withColor(ChatFormatting.YELLOW))));
        src.sendSystemMessage(Component.literal("• ").withStyle(s -> s.withColor(ChatFormatting.WHITE))
                .append(Component.literal(cPat).withStyle(s -> s.withColor(ChatFormatting.YELLOW))));

        src.sendSystemMessage(Component.empty());
        src.sendSystemMessage(Component.literal(footer).withStyle(s -> s.withColor(ChatFormatting.GRAY).withItalic(true)));
        src.sendSystemMessage(sep);
    }

    /**
     * Builds every component first, then sends them in a fixed order. The open button carries an
     * OPEN_URL click event, and its hover tooltip shows the localized hint with the URL on a
     * second line. When showLangLine is true, an extra line shows the localized label and the
     * language code in upper case, so 'fr' appears as 'FR'.
     */
    private static void sendBlock(CommandSourceStack src, String lang, String section, String url, boolean showLangLine) {
        // Holds the localized title, subtitle, button label, hover hint, language label and footer
        // for this language and section.
        var texts = CommandsMessages.get(lang, section);

        final Component sep = Component.literal("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
                .withStyle(s -> s.withColor(ChatFormatting.WHITE).withStrikethrough(true));
        final Component header = Component.literal(texts.title())
                .withStyle(s -> s.withColor(ChatFormatting.AQUA).withBold(true));
        final Component subtitle = Component.literal(texts.subtitle())
                .withStyle(s -> s.withColor(ChatFormatting.GRAY));

        final Component openBtn = Component.literal("  ")
                .append(Component.literal("[" + texts.openLabel() + "]")
                        .withStyle(s -> s
                                .withColor(ChatFormatting.GREEN)
                                .withBold(true)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                                .withHoverEvent(new HoverEvent(
                                        HoverEvent.Action.SHOW_TEXT,
                                        Component.literal(texts.openHover() + "\n" + url).withStyle(ChatFormatting.GRAY)
                                ))
                        )
                );

        // For a blank footer this empty component is built but never sent, because the send step
        // repeats the same blank test and skips the line.
        final Component footer = (texts.footer().isBlank())
                ? Component.empty()
                : Component.literal(texts.footer())
                .withStyle(s -> s.withColor(ChatFormatting.GRAY).withItalic(true));

        src.sendSystemMessage(sep);
        src.sendSystemMessage(header);
        src.sendSystemMessage(subtitle);
        src.sendSystemMessage(Component.empty());
        if (showLangLine) {
            Component langLine = Component.literal(texts.langLabel() + ": ")
                    .withStyle(s -> s.withColor(ChatFormatting.WHITE))
                    .append(Component.literal(lang.toUpperCase(Locale.ROOT))
                            .withStyle(s -> s.withColor(ChatFormatting.YELLOW).withBold(true)));
            src.sendSystemMessage(langLine);
        }
        src.sendSystemMessage(openBtn);
        src.sendSystemMessage(Component.empty());
        if (!texts.footer().isBlank()) src.sendSystemMessage(footer);
        src.sendSystemMessage(sep);
    }

    // ── Normalisation langue ──────────────────────────────────────────────────
    private static String normalizeLang(String input) {
        // Null, empty or whitespace-only input maps to English at once.
        if (input == null || input.isBlank()) return "en";
        String s = input.trim().toLowerCase(Locale.ROOT);
        // accents -> base
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // uniquement a-z
        s = s.replaceAll("[^a-z]", "");

        // NFD splits accented letters into a base letter plus combining marks, which are dropped,
        // and then every non a-z character is removed. So 'Français' becomes 'francais', while
        // 'fr-FR' becomes 'frfr', which matches no case and yields 'en'.
        return switch (s) {
            case "fr", "francais", "french" -> "fr";
            case "de", "deutsch", "german"  -> "de";
            case "es", "espanol", "spanish", "esp" -> "es";
            // Any other string, including one left empty after stripping, returns 'en'.
            default                         -> "en";
        };
    }
}
