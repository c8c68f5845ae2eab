/*
 * Holds the texts for the link commands in four fixed languages, keyed as "section.key". getText
 * picks the language table, falling back to English for an unknown language, then returns the
 * key's text or the caller's fallback. get makes six getText calls, one per field, to fill a Texts
 * record for one section, with a default for each field. The tables are built once when the class
 * loads and cannot be changed.
 */
package net.alrinix.crcore.command;

import java.util.Map;

/**
 * Textes des commandes de liens (/wiki, /discord, /modpack, /patreon, /cobblemonrealms)
 * par langue (en, fr, de, es) et par section. Clés: "section.key".
 */
public final class CommandsMessages {
    private CommandsMessages() {}

    /**
     * The field order here must match the order of arguments in get, because the record is built
     * by position.
     */
    public record Texts(String title, String subtitle, String langLabel, String openLabel, String openHover, String footer) {}

    /**
     * Map.of and Map.ofEntries give maps that cannot be changed, and a duplicate key in any table
     * throws while the class loads. Placeholders such as {crcore} are stored as they are; nothing
     * in this class replaces them. Not every section holds every key: in each language only wiki
     * has lang_label and only patreon has footer, so other sections rely on the defaults in get.
     */
    private static final Map<String, Map<String, String>> TEXTS = Map.of(
            "en", Map.ofEntries(
                    Map.entry("help.title", "Cobblemon Realms Core"),
                    Map.entry("help.subtitle", "Available commands"),
                    Map.entry("help.cmd_wiki", "/wiki <lang> - Open the wiki"),
                    Map.entry("help.cmd_discord", "/discord <lang> - Join the Discord"),
                    Map.entry("help.cmd_modpack", "/modpack <lang> - Modpack page"),
                    Map.entry("help.cmd_patreon", "/patreon <lang> - Support the project"),
                    Map.entry("help.footer_versions", "CRCore {crcore}  Cobblemon {cobblemon}"),
                    Map.entry("wiki.title", "Cobblemon Realms Wiki"),
                    Map.entry("wiki.subtitle", "Guides, mechanics and tips for the modpack"),
                    Map.entry("wiki.lang_label", "Language"),
                    Map.entry("wiki.open_label", "Open the wiki"),
                    Map.entry("wiki.open_hover", "Click to open the wiki"),
                    Map.entry("discord.title", "Cobblemon Realms Discord"),
                    Map.entry("discord.subtitle", "News, help and the community"),
                    Map.entry("discord.open_label", "Join the Discord"),
                    Map.entry("discord.open_hover", "Click to open the invite"),
                    Map.entry("modpack.title", "Cobblemon Realms Modpack"),
                    Map.entry("modpack.subtitle", "Downloads and updates"),
                    Map.entry("modpack.open_label", "Open the modpack page"),
                    Map.entry("modpack.open_hover", "Click to open the modpack page"),
                    Map.entry("patreon.title", "Support Cobblemon Realms"),
                    Map.entry("patreon.subtitle", "Help us keep the project alive"),
                    Map.entry("patreon.open_label", "Open Patreon"),
                    Map.entry("patreon.open_hover", "Click to open Patreon"),
                    Map.entry("patreon.footer", "Thank you for your support!")
            ),
            "fr", Map.ofEntries(
                    Map.entry("help.title", "Cobblemon Realms Core"),
                    Map.entry("help.subtitle", "Commandes disponibles"),
                    Map.entry("help.cmd_wiki", "/wiki <langue> - Ouvrir le wiki"),
                    Map.entry("help.cmd_discord", "/discord <langue> - Rejoindre le Discord"),
                    Map.entry("help.cmd_modpack", "/modpack <langue> - Page du modpack"),
                    Map.entry("help.cmd_patreon", "/patreon <langue> - Soutenir le projet"),
                    Map.entry("help.footer_versions", "CRCore {crcore}  Cobblemon {cobblemon}"),
                    Map.entry("wiki.title", "Wiki Cobblemon Realms"),
                    Map.entry("wiki.subtitle", "Guides, mécaniques et astuces du modpack"),
                    Map.entry("wiki.lang_label", "Langue"),
                    Map.entry("wiki.open_label", "Ouvrir le wiki"),
                    Map.entry("wiki.open_hover", "Clique pour ouvrir le wiki"),
                    Map.entry("discord.title", "Discord Cobblemon Realms"),
                    Map.entry("discord.subtitle", "Actus, aide et communauté"),
                    Map.entry("discord.open_label", "Rejoindre le Discord"),
                    Map.entry("discord.open_hover", "Clique pour ouvrir l'invitation"),
                    Map.entry("modpack.title", "Modpack Cobblemon Realms"),
                    Map.entry("modpack.subtitle", "Téléchargements et mises à jour"),
                    Map.entry("modpack.open_label", "Ouvrir la page du modpack"),
                    Map.entry("modpack.open_hover", "Clique pour ouvrir la page du modpack"),
                    Map.entry("patreon.title", "Soutenir Cobblemon Realms"),
                    Map.entry("patreon.subtitle", "Aide-nous à faire vivre le projet"),
                    Map.entry("patreon.open_label", "Ouvrir Patreon"),
                    Map.entry("patreon.open_hover", "Clique pour ouvrir Patreon"),
                    Map.entry("patreon.footer", "Merci pour ton soutien !")
            ),
            "de", Map.ofEntries(
                    Map.entry("help.title", "Cobblemon Realms Core"),
                    Map.entry("help.subtitle", "Verfügbare Befehle"),
                    Map.entry("help.cmd_wiki", "/wiki <sprache> - Wiki öffnen"),
                    Map.entry("help.cmd_discord", "/discord <sprache> - Dem Discord beitreten"),
                    Map.entry("help.cmd_modpack", "/modpack <sprache> - Modpack-Seite"),
                    Map.entry("help.cmd_patreon", "/patreon <sprache> - Das Projekt unterstützen"),
                    Map.entry("help.footer_versions", "CRCore {crcore}  Cobblemon {cobblemon}"),
                    Map.entry("wiki.title", "Cobblemon Realms Wiki"),
                    Map.entry("wiki.subtitle", "Anleitungen, Mechaniken und Tipps zum Modpack"),
                    Map.entry("wiki.lang_label", "Sprache"),
                    Map.entry("wiki.open_label", "Wiki öffnen"),
                    Map.entry("wiki.open_hover", "Klicken, um das Wiki zu öffnen"),
                    Map.entry("discord.title", "Cobblemon Realms Discord"),
                    Map.entry("discord.subtitle", "Neuigkeiten, Hilfe und Community"),
                    Map.entry("discord.open_label", "Dem Discord beitreten"),
                    Map.entry("discord.open_hover", "Klicken, um die Einladung zu öffnen"),
                    Map.entry("modpack.title", "Cobblemon Realms Modpack"),
                    Map.entry("modpack.subtitle", "Downloads und Updates"),
                    Map.entry("modpack.open_label", "Modpack-Seite öffnen"),
                    Map.entry("modpack.open_hover", "Klicken, um die Modpack-Seite zu öffnen"),
                    Map.entry("patreon.title", "Cobblemon Realms unterstützen"),
                    Map.entry("patreon.subtitle", "Hilf uns, das Projekt am Leben zu halten"),
                    Map.entry("patreon.open_label", "Patreon öffnen"),
                    Map.entry("patreon.open_hover", "Klicken, um Patreon zu öffnen"),
                    Map.entry("patreon.footer", "Danke für deine Unterstützung!")
            ),
            "es", Map.ofEntries(
                    Map.entry("help.title", "Cobblemon Realms Core"),
                    Map.entry("help.subtitle", "Comandos disponibles"),
                    Map.entry("help.cmd_wiki", "/wiki <idioma> - Abrir la wiki"),
                    Map.entry("help.cmd_discord", "/discord <idioma> - Unirse al Discord"),
                    Map.entry("help.cmd_modpack", "/modpack <idioma> - Página del modpack"),
                    Map.entry("help.cmd_patreon", "/patreon <idioma> - Apoyar el proyecto"),
                    Map.entry("help.footer_versions", "CRCore {crcore}  Cobblemon {cobblemon}"),
                    Map.entry("wiki.title", "Wiki de Cobblemon Realms"),
                    Map.entry("wiki.subtitle", "Guías, mecánicas y consejos del modpack"),
                    Map.entry("wiki.lang_label", "Idioma"),
                    Map.entry("wiki.open_label", "Abrir la wiki"),
                    Map.entry("wiki.open_hover", "Haz clic para abrir la wiki"),
                    Map.entry("discord.title", "Discord de Cobblemon Realms"),
                    Map.entry("discord.subtitle", "Noticias, ayuda y comunidad"),
                    Map.entry("discord.open_label", "Unirse al Discord"),
                    Map.entry("discord.open_hover", "Haz clic para abrir la invitación"),
                    Map.entry("modpack.title", "Modpack Cobblemon Realms"),
                    Map.entry("modpack.subtitle", "Descargas y actualizaciones"),
                    Map.entry("modpack.open_label", "Abrir la página del modpack"),
                    Map.entry("modpack.open_hover", "Haz clic para abrir la página del modpack"),
                    Map.entry("patreon.title", "Apoya Cobblemon Realms"),
                    Map.entry("patreon.subtitle", "Ayúdanos a mantener vivo el proyecto"),
                    Map.entry("patreon.open_label", "Abrir Patreon"),
                    Map.entry("patreon.open_hover", "Haz clic para abrir Patreon"),
                    Map.entry("patreon.footer", "¡Gracias por tu apoyo!")
            )
    );

    /** Texte d'une clé pour la langue (en par défaut), sinon fallback. */
    public static String getText(String lang, String section, String key, String fallback) {
        // Language codes are matched exactly, so "FR" or "pt" gets the English table. lang must
        // not be null, because looking up a null key in a Map.of map throws NullPointerException.
        Map<String, String> texts = TEXTS.getOrDefault(lang, TEXTS.get("en"));
        // A key missing from the chosen language returns the caller's fallback directly, and
        // English is not tried again. For example, section "wiki" and key "title" look up
        // "wiki.title".
        return texts.getOrDefault(section + "." + key, fallback);
    }

    /**
     * Builds the text set for one section, with a fallback chosen for each field.
     */
    public static Texts get(String lang, String section) {
        // A missing title falls back to the section name, so get("en", "foo") has the title "foo".
        // For discord, which has no lang_label, langLabel is the English "Language" in every
        // language, and footer is empty.
        return new Texts(
                getText(lang, section, "title", section),
                getText(lang, section, "subtitle", ""),
                getText(lang, section, "lang_label", "Language"),
                getText(lang, section, "open_label", "Open"),
                getText(lang, section, "open_hover", ""),
                getText(lang, section, "footer", "")
        );
    }
}
