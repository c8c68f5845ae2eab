/*
 * Lists seven companion mods, five of them marked required. It answers three questions through
 * NeoForge's ModList: whether a mod is loaded, what its version is, and whether all required mods
 * are present.
 */
package net.alrinix.crcore.integration;

import java.util.List;
import java.util.Optional;

import net.neoforged.fml.ModList;

public final class IntegrationManager {
    private IntegrationManager() {}

    public record Integration(String modId, String label, boolean required) {}

    private static final List<Integration> INTEGRATIONS = List.of(
        new Integration("cobblemon", "Cobblemon", true),
        new Integration("rctapi", "RCT API", true),
        new Integration("rctmod", "RCT Mod", true),
        new Integration("accessories", "Accessories", true),
        new Integration("mega_showdown", "Mega Showdown", true),
        new Integration("cobblesafari", "CobbleSafari", false),
        new Integration("pokebadges", "PokeBadges", false)
    );

    public static List<Integration> all() {
        return INTEGRATIONS;
    }

    public static boolean isLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    /**
     * Empty when no mod with that id is loaded; otherwise the version from its mod info, as text.
     */
    public static Optional<String> version(String modId) {
        return ModList.get().getModContainerById(modId)
            .map(container -> container.getModInfo().getVersion().toString());
    }

    /**
     * True only when all five required entries are loaded; the two optional ones never affect the
     * result.
     */
    public static boolean requiredHealthy() {
        return INTEGRATIONS.stream()
            .filter(Integration::required)
            .allMatch(integration -> isLoaded(integration.modId()));
    }
}
