package net.alrinix.crcore.command;

/**
 * Référentiel central des versions affichées dans les commandes (footer /cobblemonrealms).
 * Les valeurs sont renseignées via setVersions(...) et lues par les commandes via les getters.
 */
public final class ModVersions {
    private ModVersions() {}

    /**
     * These fields are volatile because setVersions may run on a different thread from the command
     * handlers that read them. They show "?" until set.
     */
    private static volatile String crcore = "?";
    private static volatile String cobblemon = "?";

    public static void setVersions(String crcoreVersion, String cobblemonVersion) {
        // A null or blank value keeps the previous version instead of clearing it.
        if (crcoreVersion != null && !crcoreVersion.isBlank()) ModVersions.crcore = crcoreVersion;
        if (cobblemonVersion != null && !cobblemonVersion.isBlank()) ModVersions.cobblemon = cobblemonVersion;
    }

    public static String crcore() { return crcore; }
    public static String cobblemon() { return cobblemon; }
}
