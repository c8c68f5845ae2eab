// Stand-in for Cobblemon's main object: storage, config, its items and entity types, and the commands this project runs.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.config.CobblemonConfig;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.util.Objects;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();
    // Item ids by suffix ("_berry:aguav ..." is aguav_berry ...); ids with no suffix follow the last ":".
    private static final String ITEMS = "_berry:aguav apicot aspear babiri belue bluk charti cheri chesto chilan chople coba colbur cornn custap durin enigma figy ganlon grepa haban hondew hopo iapapa jaboca kasib kebia kee kelpsy lansat leppa liechi lum mago magost maranga micle nanab nomel occa oran pamtre passho payapa pecha persim petaya pinap pomeg qualot rabuta rawst razz rindo roseli rowap salac shuca sitrus spelon starf tamato tanga touga wacan watmel wepear wiki yache;_fossil:armor claw cover dome helix jaw old_amber plume root sail skull;_ball:beast cherish dive dream dusk fast friend great heal heavy iron level light love lure luxury master moon nest net park poke premier quick repeat safari sport timer ultra;_apricorn:black blue green pink red white yellow;_apricorn_seed:black blue green pink red white yellow;_gem:bug dark dragon electric fairy fighting fire flying ghost grass ground ice normal poison psychic rock steel water;_stone:dusk fire float hard leaf moon shiny thunder water;_seed:electric grassy miracle misty psychic;_potion:hyper max super;:ability_capsule ability_shield absorb_bulb air_balloon antidote apricorn_boat apricorn_chest_boat apricorn_hanging_sign apricorn_log apricorn_sign apricorn_wood assault_vest awakening big_root binding_band black_belt black_glasses black_sludge blunder_policy bright_powder burn_heal calcium carbos cell_battery charcoal_stick choice_band choice_scarf choice_specs covert_cloak damp_rock deep_sea_scale deep_sea_tooth destiny_knot dire_hit dragon_fang eject_button eject_pack elixir ether eviolite exp_candy_l exp_candy_xl expert_belt fairy_feather flame_orb focus_band focus_sash fossil_analyzer fossilized_bird fossilized_dino fossilized_drake fossilized_fish full_heal full_restore grip_claw guard_spec heat_rock heavy_duty_boots hp_up ice_heal icy_rock iron kings_rock lagging_tail leftovers life_orb light_clay loaded_dice luminous_moss magnet max_elixir max_ether max_revive mental_herb metal_coat metal_powder metronome mirror_herb monitor muscle_band mystic_water never_melt_ice paralyze_heal poison_barb pokedex_red potion pp_max pp_up protective_pads protein punching_glove quick_claw quick_powder rare_candy razor_claw razor_fang red_card restoration_tank revive ring_target rocky_helmet room_service safety_goggles scope_lens sharp_beak shed_shell shell_bell silk_scarf silver_powder smooth_rock soft_sand spell_tag sticky_barb stripped_apricorn_log stripped_apricorn_wood terrain_extender throat_spray toxic_orb twisted_spoon utility_umbrella weakness_policy white_herb wide_lens wise_glasses x_accuracy x_attack x_defence x_special_attack x_special_defence x_speed zinc zoom_lens";
    private final PokemonStoreManager storage = new PokemonStoreManager();
    private final CobblemonConfig config = new CobblemonConfig();

    public PokemonStoreManager getStorage() { return storage; }
    public CobblemonConfig getConfig() { return config; }

    // What Cobblemon does when it loads: registers its blocks, items and entity types.
    public static void init() {
        for (String group : ITEMS.split(";")) {
            String[] g = group.split(":");
            for (String name : g[1].split(" ")) {
                // Every item from this list is a plain Item with default properties. In this stub,
                // balls, berries, potions and held items therefore have none of the behaviour they
                // have in Cobblemon; only their ids exist.
                Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", name + g[0]), new Item(new Item.Properties()));
            }
        }
        for (String name : "healing_machine pc".split(" ")) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", name);
            // The healing machine and PC are plain blocks here, with no block entity or use
            // action, unlike Cobblemon's.
            Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.of())), new Item.Properties()));
        }
        Objects.requireNonNull(CobblemonEntities.NPC); // loading the class registers the entity types
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Cobblemon's command opens the starter screen on the player's client. This stub only
        // marks the player as prompted in the stored data and reports success, so the player sees
        // nothing.
        dispatcher.register(Commands.literal("openstarterscreen").requires(s -> s.hasPermission(2))
                .then(Commands.argument("player", EntityArgument.player()).executes(c -> {
                    ServerPlayer player = EntityArgument.getPlayer(c, "player");
                    JsonObject data = INSTANCE.storage.getPlayerData(player);
                    if (data.get("starterSelected").getAsBoolean()) {
                        c.getSource().sendFailure(Component.literal(player.getGameProfile().getName() + " has already chosen a starter."));
                        return 0;
                    }
                    data.addProperty("starterPrompted", true);
                    INSTANCE.storage.savePlayerData(player, data);
                    c.getSource().sendSuccess(() -> Component.literal("Opened the starter screen for " + player.getGameProfile().getName() + "."), true);
                    return 1;
                })));
        // The starter screen's choice, made by the player who has it open.
        dispatcher.register(Commands.literal("selectstarter").then(Commands.argument("properties", StringArgumentType.greedyString()).executes(c -> {
            ServerPlayer player = c.getSource().getPlayerOrException();
            JsonObject data = INSTANCE.storage.getPlayerData(player);
            if (!data.get("starterPrompted").getAsBoolean() || data.get("starterSelected").getAsBoolean()) {
                c.getSource().sendFailure(Component.literal("You cannot choose a starter now."));
                return 0;
            }
            Pokemon pokemon = give(c.getSource(), player, "level=5 " + StringArgumentType.getString(c, "properties"));
            if (pokemon == null) return 0;
            data.addProperty("starterSelected", true);
            data.addProperty("starterUUID", pokemon.getUuid().toString());
            INSTANCE.storage.savePlayerData(player, data);
            return 1;
        })));
        dispatcher.register(Commands.literal("givepokemon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("properties", StringArgumentType.greedyString()).executes(c ->
                        give(c.getSource(), c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "properties")) == null ? 0 : 1)));
        dispatcher.register(Commands.literal("givepokemonother").requires(s -> s.hasPermission(2))
                .then(Commands.argument("player", EntityArgument.player()).then(Commands.argument("properties", StringArgumentType.greedyString()).executes(c ->
                        give(c.getSource(), EntityArgument.getPlayer(c, "player"), StringArgumentType.getString(c, "properties")) == null ? 0 : 1))));
    }

    private static Pokemon give(CommandSourceStack source, ServerPlayer player, String properties) {
        Pokemon pokemon;
        try {
            pokemon = PokemonProperties.Companion.parse(properties).create();
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return null;
        }
        if (!INSTANCE.storage.getParty(player).add(pokemon)) {
            source.sendFailure(Component.literal(player.getGameProfile().getName() + "'s party is full."));
            return null;
        }
        source.sendSuccess(() -> Component.literal("Gave " + pokemon.getSpecies().getTranslatedName().getString() + " to " + player.getGameProfile().getName() + "."), true);
        return pokemon;
    }
}
