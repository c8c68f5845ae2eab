// Stand-in for NeoForge's IModInfo: a mod's id and version as its mods.toml declares them.
package net.neoforged.neoforgespi.language;

public record IModInfo(String getModId, String getVersion) {}
