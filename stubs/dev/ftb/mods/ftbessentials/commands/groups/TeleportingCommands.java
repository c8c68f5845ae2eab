// Stand-in for FTB Essentials' TeleportingCommands: only the class, which a mixin of this mod targets.
package dev.ftb.mods.ftbessentials.commands.groups;

public class TeleportingCommands {
}
