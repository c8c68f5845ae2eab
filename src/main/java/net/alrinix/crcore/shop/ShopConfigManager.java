/*
 * Creates, repairs and loads the JSON files that define what each NPC shop sells to players (buy
 * files) and buys back from them (sell files), kept under crcore/shops in the config root. init
 * fixes the static directory paths and must run first; every other method resolves files against
 * those fields. At startup it writes a built-in default for each known NPC whose buy file is
 * missing, then the common sell file and the fossil sell file. It then rewrites fossil prices in
 * the malik_lab_tech files so they match the constants here. Lookups read per-NPC files and fall
 * back to sell_common.json for sell data. Files that already exist are never replaced; they are
 * only patched where fossil prices differ.
 */
package net.alrinix.crcore.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Static-only holder: the private constructor stops instances, and all state lives in the static
 * path fields set by init.
 */
public final class ShopConfigManager {

    /**
     * Pretty printing makes every written file indented, multi-line JSON that can be edited by
     * hand. The same instance is used to parse files back into ShopBuyConfig and ShopSellConfig.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Fossil buy price, in REALMS, that init forces onto every fossil entry in the malik_lab_tech
     * buy file. Against the sell-back price below, buying a fossil for 20 and selling it back for
     * 10 loses 10 per round trip.
     */
    private static final int FOSSIL_BUY_PRICE = 20;
    /**
     * Fossil sell-back price, in REALMS, forced onto the malik_lab_tech sell file by
     * ensureFossilSellbacks, always with stock 0.
     */
    private static final int FOSSIL_SELLBACK_PRICE = 10;
    /**
     * The 15 fossil item ids. They drive the default malik_lab_tech buy and sell pages and both
     * fossil repair passes, so adding an id here makes the next init add or reprice it in those
     * files.
     */
    private static final List<String> COBBLEMON_FOSSIL_ITEMS = List.of(
        "cobblemon:helix_fossil",
        "cobblemon:dome_fossil",
        "cobblemon:old_amber_fossil",
        "cobblemon:root_fossil",
        "cobblemon:claw_fossil",
        "cobblemon:skull_fossil",
        "cobblemon:armor_fossil",
        "cobblemon:cover_fossil",
        "cobblemon:plume_fossil",
        "cobblemon:jaw_fossil",
        "cobblemon:sail_fossil",
        "cobblemon:fossilized_bird",
        "cobblemon:fossilized_fish",
        "cobblemon:fossilized_drake",
        "cobblemon:fossilized_dino"
    );

    /**
     * Root of the shop configs, rootConfigDir/crcore/shops. All four paths stay null until init
     * runs, so every method that resolves a file against them needs init to have run first.
     */
    private static Path shopsDir;
    private static Path buyDir;
    private static Path sellDir;
    private static Path sellCommonFile;

    private ShopConfigManager() {
    }

    /**
     * Derives the paths, creates the buy and sell directories, then seeds and repairs defaults.
     * The whole sequence shares one try, so the first IOException skips every later step and is
     * only logged; init itself never throws it.
     */
    public static void init(Path rootConfigDir) {
        shopsDir = rootConfigDir.resolve("crcore").resolve("shops");
        buyDir = shopsDir.resolve("buy");
        sellDir = shopsDir.resolve("sell");
        sellCommonFile = shopsDir.resolve("sell_common.json");

        try {
            // createDirectories also creates missing parents such as crcore/shops, and does
            // nothing if the directory already exists. The later default writes depend on these
            // directories being present.
            Files.createDirectories(buyDir);
            Files.createDirectories(sellDir);
            // Each call writes a file only when that NPC has none yet, so edits made by an admin
            // survive a restart.
            ensureDefaultBuy("pokestore1");
            ensureDefaultBuy("pokestore2");
            ensureDefaultBuy("pokestore3");
            ensureDefaultBuy("apricorn_artisan");
            ensureDefaultBuy("berry_merchant");
            ensureDefaultBuy("battle_item_merchant");
            ensureDefaultBuy("industrial_merchant");
            ensureDefaultBuy("bike_vendor");
            ensureDefaultBuy("germain_safari_vendor");
            ensureDefaultBuy("dr_voss");
            ensureDefaultBuy("malik_lab_tech");
            // Must come after ensureDefaultBuy("malik_lab_tech") so the buy file exists. This pass
            // only reprices fossil entries already in the file; it never adds missing ones.
            ensureFossilBuyPrices("malik_lab_tech");
            // Writes sell_common.json only when it is absent.
            ensureDefaultSellCommon();
            // Creates sell/malik_lab_tech.json with all fossils at the sell-back price if missing.
            // This must run before the next line, which returns early when the file does not
            // exist.
            ensureDefaultFossilSell("malik_lab_tech");
            // Repairs an existing malik_lab_tech sell file: wrong fossil prices, currency or stock
            // are reset, and any fossil id the file lacks is appended.
            ensureFossilSellbacks(sellDir.resolve("malik_lab_tech.json"));
        } catch (IOException e) {
            // The exception is passed as the last argument, so SLF4J logs its stack trace after
            // the message that names the shops directory.
            LOGGER.error("[CRShop] Failed to write default shop configs in {}", shopsDir, e);
        }
    }

    /**
     * Returns null if init has not run.
     */
    public static Path getBuyDir() {
        return buyDir;
    }

    /**
     * Returns null if init has not run.
     */
    public static Path getSellCommonFile() {
        return sellCommonFile;
    }

    /**
     * Lists the NPC ids that have a buy file, taken from file names and sorted. IOException from
     * listing the directory is passed on to the caller.
     */
    public static List<String> listConfiguredBuyNpcIds() throws IOException {
        // Before init, or when the buy directory is gone, the result is an empty immutable list
        // instead of an error.
        if (buyDir == null || !Files.isDirectory(buyDir))
            return List.of();
        // Files.list holds an open directory handle, so try-with-resources closes the stream once
        // the list is collected.
        try (Stream<Path> files = Files.list(buyDir)) {
            // Traced: "dr_voss.json" becomes "dr_voss". "notes.txt" is dropped by the suffix
            // filter. A file named just ".json" gives "", which the blank filter drops.
            // Subdirectories are skipped even if named *.json. The sort is natural String order,
            // and toList gives an unmodifiable list.
            return files.filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(".json"))
                    .map(name -> name.substring(0, name.length() - ".json".length()))
                    .filter(npcId -> !npcId.isBlank())
                    .sorted()
                    .toList();
        }
    }

    /**
     * Returns "npc:<id>" when sell/<id>.json is a regular file, otherwise "common". For example,
     * "npc:malik_lab_tech" comes back once init has written that file, and "common" comes back for
     * an NPC with no sell file. This tells callers which source the sell data for that NPC comes
     * from.
     */
    public static String sellConfigSourceKey(String npcId) {
        final Path npcSellFile = sellDir.resolve(npcId + ".json");
        return Files.isRegularFile(npcSellFile) ? "npc:" + npcId : "common";
    }

    /**
     * There is no existence check, so an NPC without a buy file makes Files.readString throw an
     * IOException. Malformed JSON surfaces as JsonSyntaxException.
     */
    public static ShopBuyConfig loadBuy(String npcId) throws IOException, JsonSyntaxException {
        Path file = buyDir.resolve(npcId + ".json");
        String json = Files.readString(file);
        ShopBuyConfig cfg = GSON.fromJson(json, ShopBuyConfig.class);
        // When Gson returns null, an empty ShopBuyConfig is returned instead, so callers never get
        // a null config.
        return cfg == null ? new ShopBuyConfig() : cfg;
    }

    /**
     * Loads the shared sell list. If the file was deleted, it is first regenerated with the
     * built-in defaults, so a missing file does not cause a read failure.
     */
    public static ShopSellConfig loadSellCommon() throws IOException, JsonSyntaxException {
        if (!Files.exists(sellCommonFile)) {
            ensureDefaultSellCommon();
        }
        String json = Files.readString(sellCommonFile);
        ShopSellConfig cfg = GSON.fromJson(json, ShopSellConfig.class);
        // A null parse result is replaced by an empty ShopSellConfig.
        return cfg == null ? new ShopSellConfig() : cfg;
    }

    /**
     * Prefers sell/<id>.json. Without that file the NPC uses the common sell list, so most NPCs
     * share one sell-back table and only NPCs with their own file differ.
     */
    public static ShopSellConfig loadSellForNpc(String npcId) throws IOException, JsonSyntaxException {
        final Path npcSellFile = sellDir.resolve(npcId + ".json");
        if (!Files.exists(npcSellFile)) {
            return loadSellCommon();
        }
        // A per-NPC file completely replaces the common list; the two are not merged. An NPC with
        // its own file accepts only what that file lists.
        final ShopSellConfig cfg = GSON.fromJson(Files.readString(npcSellFile), ShopSellConfig.class);
        return cfg == null ? new ShopSellConfig() : cfg;
    }

    /**
     * Writes the built-in buy file for a known NPC id, or a single default page for any other id,
     * but only when the file is missing. It writes straight into buyDir and does not create it, so
     * it relies on init having made that directory.
     */
    public static void ensureDefaultBuy(String npcId) throws IOException {
        Path file = buyDir.resolve(npcId + ".json");
        // An existing file, even a hand-edited or empty one, is left as is.
        if (Files.exists(file))
            return;

        // Every known id below builds its pages in the same way: a new Page, enabled, with an
        // immutable item list. Each entry uses stock 0, and the count is 1 unless stated
        // otherwise. The lists only need to stay immutable until they are serialized below.
        ShopBuyConfig cfg = new ShopBuyConfig();
        if (npcId.equals("pokestore1")) {
            ShopBuyConfig.Page p1 = new ShopBuyConfig.Page();
            p1.enabled = true;
            p1.items = List.of(
                buy("cobblemon:poke_ball", 3, ShopCurrency.REALMS, 0),
                buy("cobblemon:great_ball", 5, ShopCurrency.REALMS, 0),
                buy("cobblemon:ultra_ball", 8, ShopCurrency.REALMS, 0),
                buy("cobblemon:premier_ball", 4, ShopCurrency.REALMS, 0),
                buy("cobblemon:heal_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:net_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:nest_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:repeat_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:timer_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:quick_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:dusk_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:dive_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:lure_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:friend_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:level_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:moon_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:heavy_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:love_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:fast_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:sport_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:park_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:dream_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:beast_ball", 9, ShopCurrency.REALMS, 0),
                buy("cobblemon:luxury_ball", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:cherish_ball", 15, ShopCurrency.REALMS, 0),
                buy("cobblemon:master_ball", 100, ShopCurrency.REALMS, 0));
            // Page order in the list is the order in which the pages are serialized.
            cfg.pages = List.of(p1);
        } else if (npcId.equals("pokestore2")) {
            ShopBuyConfig.Page p1 = new ShopBuyConfig.Page();
            p1.enabled = true;
            p1.items = List.of(
                buy("cobblemon:potion", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:super_potion", 4, ShopCurrency.REALMS, 0),
                buy("cobblemon:hyper_potion", 5, ShopCurrency.REALMS, 0),
                buy("cobblemon:max_potion", 8, ShopCurrency.REALMS, 0),
                buy("cobblemon:full_restore", 5, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p2 = new ShopBuyConfig.Page();
            p2.enabled = true;
            p2.items = List.of(
                buy("cobblemon:antidote", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:burn_heal", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:ice_heal", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:paralyze_heal", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:awakening", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:full_heal", 3, ShopCurrency.REALMS, 0),
                buy("cobblemon:revive", 4, ShopCurrency.REALMS, 0),
                buy("cobblemon:max_revive", 8, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p3 = new ShopBuyConfig.Page();
            p3.enabled = true;
            p3.items = List.of(
                buy("cobblemon:ether", 4, ShopCurrency.REALMS, 0),
                buy("cobblemon:max_ether", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:elixir", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:max_elixir", 8, ShopCurrency.REALMS, 0),
                buy("cobblemon:pp_up", 12, ShopCurrency.REALMS, 0),
                buy("cobblemon:pp_max", 17, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p4 = new ShopBuyConfig.Page();
            p4.enabled = true;
            p4.items = List.of(
                buy("cobblemon:rare_candy", 20, ShopCurrency.REALMS, 0),
                buy("cobblemon:exp_candy_l", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:exp_candy_xl", 25, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p5 = new ShopBuyConfig.Page();
            p5.enabled = true;
            p5.items = List.of(
                buy("cobblemon:hp_up", 15, ShopCurrency.REALMS, 0),
                buy("cobblemon:protein", 15, ShopCurrency.REALMS, 0),
                buy("cobblemon:iron", 15, ShopCurrency.REALMS, 0),
                buy("cobblemon:calcium", 15, ShopCurrency.REALMS, 0),
                buy("cobblemon:carbos", 15, ShopCurrency.REALMS, 0),
                buy("cobblemon:zinc", 15, ShopCurrency.REALMS, 0));
            // This NPC's stock is split into five pages: potions, status cures and revives, PP
            // items, candies, and stat vitamins.
            cfg.pages = List.of(p1, p2, p3, p4, p5);
        } else if (npcId.equals("pokestore3")) {
            ShopBuyConfig.Page p1 = new ShopBuyConfig.Page();
            p1.enabled = true;
            p1.items = List.of(
                buy("cobblemon:x_attack", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:x_defence", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:x_special_attack", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:x_special_defence", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:x_speed", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:x_accuracy", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:dire_hit", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:guard_spec", 6, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p2 = new ShopBuyConfig.Page();
            p2.enabled = true;
            p2.items = List.of(
                buy("cobblemon:fire_stone", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:water_stone", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:thunder_stone", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:leaf_stone", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:moon_stone", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:dusk_stone", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:shiny_stone", 30, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p3 = new ShopBuyConfig.Page();
            p3.enabled = true;
            p3.items = List.of(
                buy("mega_showdown:keystone", 125, ShopCurrency.REALMS, 0),
                buy("mega_showdown:tera_orb", 50, ShopCurrency.REALMS, 0),
                buy("mega_showdown:mega_stone", 125, ShopCurrency.REALMS, 0),
                buy("mega_showdown:max_mushroom", 35, ShopCurrency.REALMS, 0),
                buy("mega_showdown:wishing_star", 125, ShopCurrency.REALMS, 0),
                buy("mega_showdown:blank_z", 125, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p4 = new ShopBuyConfig.Page();
            p4.enabled = true;
            p4.items = List.of(
                buy("cobblemon_utility:ballsynchronizer", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:cobblemax", 200, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:cobblemin", 75, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:commoncandy", 15, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:devolutionrelic", 50, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:goldencap", 100, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:hpobsidiancap", 35, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:hpsilvercap", 60, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:mastercandy", 150, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:poketreat", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:shinycard", 125, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:stalepoketreat", 5, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:transmutationorb", 45, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:voidcap", 50, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:voidfeather", 20, ShopCurrency.REALMS, 0),
                buy("cobblemon_utility:woodencap", 40, ShopCurrency.REALMS, 0));
            cfg.pages = List.of(p1, p2, p3, p4);
        } else if (npcId.equals("apricorn_artisan")) {
            ShopBuyConfig.Page p1 = new ShopBuyConfig.Page();
            p1.enabled = true;
            p1.items = List.of(
                buy("cobblemon:red_apricorn", 3, ShopCurrency.REALMS, 0),
                buy("cobblemon:blue_apricorn", 3, ShopCurrency.REALMS, 0),
                buy("cobblemon:yellow_apricorn", 3, ShopCurrency.REALMS, 0),
                buy("cobblemon:green_apricorn", 3, ShopCurrency.REALMS, 0),
                buy("cobblemon:black_apricorn", 3, ShopCurrency.REALMS, 0),
                buy("cobblemon:white_apricorn", 3, ShopCurrency.REALMS, 0),
                buy("cobblemon:pink_apricorn", 3, ShopCurrency.REALMS, 0),
                buy("cobblemon:red_apricorn_seed", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:blue_apricorn_seed", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:yellow_apricorn_seed", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:green_apricorn_seed", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:black_apricorn_seed", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:white_apricorn_seed", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:pink_apricorn_seed", 2, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p2 = new ShopBuyConfig.Page();
            p2.enabled = true;
            p2.items = List.of(
                buy("cobblemon:apricorn_log", 1, ShopCurrency.REALMS, 0),
                buy("cobblemon:apricorn_wood", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:stripped_apricorn_log", 1, ShopCurrency.REALMS, 0),
                buy("cobblemon:stripped_apricorn_wood", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:apricorn_sign", 1, ShopCurrency.REALMS, 0),
                buy("cobblemon:apricorn_hanging_sign", 2, ShopCurrency.REALMS, 0),
                buy("cobblemon:apricorn_boat", 3, ShopCurrency.REALMS, 0),
                buy("cobblemon:apricorn_chest_boat", 5, ShopCurrency.REALMS, 0));
            cfg.pages = List.of(p1, p2);
        } else if (npcId.equals("berry_merchant")) {
            ShopBuyConfig.Page p1 = new ShopBuyConfig.Page();
            p1.enabled = true;
            p1.items = List.of(
                buy("cobblemon:oran_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:cheri_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:chesto_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:pecha_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:rawst_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:aspear_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:persim_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:razz_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:bluk_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:nanab_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:wepear_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:pinap_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:occa_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:passho_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:wacan_berry", 6, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p2 = new ShopBuyConfig.Page();
            p2.enabled = true;
            p2.items = List.of(
                buy("cobblemon:rindo_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:yache_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:chople_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:kebia_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:shuca_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:coba_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:payapa_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:tanga_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:charti_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:kasib_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:haban_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:colbur_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:babiri_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:chilan_berry", 6, ShopCurrency.REALMS, 0),
                buy("cobblemon:roseli_berry", 6, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p3 = new ShopBuyConfig.Page();
            p3.enabled = true;
            p3.items = List.of(
                buy("cobblemon:aguav_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:apicot_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:belue_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:cornn_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:custap_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:durin_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:enigma_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:figy_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:ganlon_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:grepa_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:hondew_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:hopo_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:iapapa_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:jaboca_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:kee_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:kelpsy_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:lansat_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:leppa_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:liechi_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:lum_berry", 10, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p4 = new ShopBuyConfig.Page();
            p4.enabled = true;
            p4.items = List.of(
                buy("cobblemon:mago_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:magost_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:maranga_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:micle_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:nomel_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:pamtre_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:petaya_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:pomeg_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:qualot_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:rabuta_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:rowap_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:salac_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:sitrus_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:spelon_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:starf_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:tamato_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:touga_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:watmel_berry", 10, ShopCurrency.REALMS, 0),
                buy("cobblemon:wiki_berry", 10, ShopCurrency.REALMS, 0));
            cfg.pages = List.of(p1, p2, p3, p4);
        } else if (npcId.equals("battle_item_merchant")) {
            ShopBuyConfig.Page p1 = new ShopBuyConfig.Page();
            p1.enabled = true;
            p1.items = List.of(
                buy("cobblemon:ability_shield", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:absorb_bulb", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:air_balloon", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:assault_vest", 45, ShopCurrency.REALMS, 0),
                buy("cobblemon:big_root", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:binding_band", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:black_belt", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:black_glasses", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:black_sludge", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:blunder_policy", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:bright_powder", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:cell_battery", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:charcoal_stick", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:choice_band", 50, ShopCurrency.REALMS, 0),
                buy("cobblemon:choice_scarf", 50, ShopCurrency.REALMS, 0),
                buy("cobblemon:choice_specs", 50, ShopCurrency.REALMS, 0),
                buy("cobblemon:covert_cloak", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:damp_rock", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:deep_sea_scale", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:deep_sea_tooth", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:destiny_knot", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:dragon_fang", 35, ShopCurrency.REALMS, 0),
                buy("cobblemon:eject_button", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:eject_pack", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:eviolite", 45, ShopCurrency.REALMS, 0),
                buy("cobblemon:expert_belt", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:fairy_feather", 30, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p2 = new ShopBuyConfig.Page();
            p2.enabled = true;
            p2.items = List.of(
                buy("cobblemon:flame_orb", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:float_stone", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:focus_band", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:focus_sash", 45, ShopCurrency.REALMS, 0),
                buy("cobblemon:grip_claw", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:hard_stone", 25, ShopCurrency.REALMS, 0),
                buy("cobblemon:heat_rock", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:heavy_duty_boots", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:icy_rock", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:iron_ball", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:kings_rock", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:lagging_tail", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:leftovers", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:life_orb", 45, ShopCurrency.REALMS, 0),
                buy("cobblemon:light_ball", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:light_clay", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:loaded_dice", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:luminous_moss", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:magnet", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:mental_herb", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:metal_coat", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:metal_powder", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:metronome", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:miracle_seed", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:mirror_herb", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:muscle_band", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:mystic_water", 30, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p3 = new ShopBuyConfig.Page();
            p3.enabled = true;
            p3.items = List.of(
                buy("cobblemon:never_melt_ice", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:poison_barb", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:protective_pads", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:punching_glove", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:quick_claw", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:quick_powder", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:razor_claw", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:razor_fang", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:red_card", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:ring_target", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:rocky_helmet", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:room_service", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:safety_goggles", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:scope_lens", 35, ShopCurrency.REALMS, 0),
                buy("cobblemon:sharp_beak", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:shed_shell", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:shell_bell", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:silk_scarf", 25, ShopCurrency.REALMS, 0),
                buy("cobblemon:silver_powder", 25, ShopCurrency.REALMS, 0),
                buy("cobblemon:smooth_rock", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:soft_sand", 25, ShopCurrency.REALMS, 0),
                buy("cobblemon:spell_tag", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:sticky_barb", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:terrain_extender", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:throat_spray", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:toxic_orb", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:twisted_spoon", 30, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p4 = new ShopBuyConfig.Page();
            p4.enabled = true;
            p4.items = List.of(
                buy("cobblemon:utility_umbrella", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:weakness_policy", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:white_herb", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:wide_lens", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:wise_glasses", 40, ShopCurrency.REALMS, 0),
                buy("cobblemon:zoom_lens", 30, ShopCurrency.REALMS, 0),
                buy("cobblemon:bug_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:dark_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:dragon_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:electric_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:fairy_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:fighting_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:fire_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:flying_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:ghost_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:grass_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:ground_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:ice_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:normal_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:poison_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:psychic_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:rock_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:steel_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:water_gem", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:electric_seed", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:grassy_seed", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:misty_seed", 36, ShopCurrency.REALMS, 0),
                buy("cobblemon:psychic_seed", 36, ShopCurrency.REALMS, 0));
            cfg.pages = List.of(p1, p2, p3, p4);
        } else if (npcId.equals("industrial_merchant")) {
            ShopBuyConfig.Page p1 = new ShopBuyConfig.Page();
            p1.enabled = true;
            p1.items = List.of(
                buy("minecraft:iron_ingot", 2, ShopCurrency.REALMS, 0),
                buy("minecraft:redstone", 1, ShopCurrency.REALMS, 0),
                buy("create:andesite_alloy", 6, ShopCurrency.REALMS, 0),
                buy("create:zinc_ingot", 5, ShopCurrency.REALMS, 0),
                buy("create:brass_ingot", 8, ShopCurrency.REALMS, 0),
                buy("create:sand_paper", 3, ShopCurrency.REALMS, 0),
                buy("create:crushed_raw_iron", 4, ShopCurrency.REALMS, 0),
                buy("create:crushed_raw_copper", 4, ShopCurrency.REALMS, 0),
                buy("create:crushed_raw_gold", 5, ShopCurrency.REALMS, 0),
                buy("create:crushed_raw_zinc", 4, ShopCurrency.REALMS, 0),
                buy("create:blaze_cake_base", 4, ShopCurrency.REALMS, 0),
                buy("create:blaze_cake", 7, ShopCurrency.REALMS, 0),
                buy("create:builders_tea", 3, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p2 = new ShopBuyConfig.Page();
            p2.enabled = true;
            p2.items = List.of(
                buy("create:andesite_casing", 4, ShopCurrency.REALMS, 0),
                buy("create:brass_casing", 5, ShopCurrency.REALMS, 0),
                buy("create:copper_casing", 5, ShopCurrency.REALMS, 0),
                buy("create:railway_casing", 6, ShopCurrency.REALMS, 0),
                buy("create:andesite_funnel", 4, ShopCurrency.REALMS, 0),
                buy("create:brass_funnel", 5, ShopCurrency.REALMS, 0),
                buy("create:andesite_belt_funnel", 5, ShopCurrency.REALMS, 0),
                buy("create:brass_belt_funnel", 6, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p3 = new ShopBuyConfig.Page();
            p3.enabled = true;
            p3.items = List.of(
                buy("create:mechanical_bearing", 10, ShopCurrency.REALMS, 0),
                buy("create:windmill_bearing", 10, ShopCurrency.REALMS, 0),
                buy("create:clockwork_bearing", 12, ShopCurrency.REALMS, 0),
                buy("create:sequenced_gearshift", 10, ShopCurrency.REALMS, 0),
                buy("create:rotation_speed_controller", 12, ShopCurrency.REALMS, 0),
                buy("create:blaze_burner", 12, ShopCurrency.REALMS, 0),
                buy("create:refined_radiance_casing", 16, ShopCurrency.REALMS, 0),
                buy("create:shadow_steel_casing", 16, ShopCurrency.REALMS, 0),
                buy("create:deployer", 12, ShopCurrency.REALMS, 0),
                buy("create:copper_backtank", 10, ShopCurrency.REALMS, 0),
                buy("create:netherite_backtank", 14, ShopCurrency.REALMS, 0),
                buy("create:analog_lever", 2, ShopCurrency.REALMS, 0));
            ShopBuyConfig.Page p4 = new ShopBuyConfig.Page();
            p4.enabled = true;
            p4.items = List.of(
                buy("create:black_toolbox", 6, ShopCurrency.REALMS, 0),
                buy("create:black_postbox", 4, ShopCurrency.REALMS, 0),
                buy("create:black_seat", 3, ShopCurrency.REALMS, 0),
                buy("create:black_valve_handle", 2, ShopCurrency.REALMS, 0),
                buy("create:andesite_door", 3, ShopCurrency.REALMS, 0),
                buy("create:brass_door", 4, ShopCurrency.REALMS, 0),
                buy("create:copper_door", 4, ShopCurrency.REALMS, 0),
                buy("create:cardboard_package_10x8", 2, ShopCurrency.REALMS, 0),
                buy("create:cardboard_package_10x12", 2, ShopCurrency.REALMS, 0),
                buy("create:cardboard_package_12x10", 2, ShopCurrency.REALMS, 0),
                buy("create:cardboard_package_12x12", 2, ShopCurrency.REALMS, 0));
            cfg.pages = List.of(p1, p2, p3, p4);
        } else if (npcId.equals("bike_vendor")) {
            ShopBuyConfig.Page p1 = new ShopBuyConfig.Page();
            p1.enabled = true;
            p1.items = List.of(
                buy("pokebike:red_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:blue_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:yellow_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:green_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:black_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:white_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:orange_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:magenta_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:light_blue_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:lime_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:pink_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:gray_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:light_gray_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:cyan_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:purple_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:brown_bike", 10, ShopCurrency.REALMS, 0),
                buy("pokebike:copper_bike", 15, ShopCurrency.REALMS, 0),
                buy("pokebike:iron_bike", 18, ShopCurrency.REALMS, 0),
                buy("pokebike:emerald_bike", 25, ShopCurrency.REALMS, 0),
                buy("pokebike:diamond_bike", 30, ShopCurrency.REALMS, 0),
                buy("pokebike:netherite_bike", 40, ShopCurrency.REALMS, 0),
                buy("pokebike:rainbow_bike", 50, ShopCurrency.REALMS, 0),
                buy("pokebike:wrench", 3, ShopCurrency.REALMS, 0));
            cfg.pages = List.of(p1);
        } else if (npcId.equals("germain_safari_vendor")) {
            final ShopBuyConfig.Page p1 = new ShopBuyConfig.Page();
            p1.enabled = true;
            // The safari ball entry uses the five-argument buy with a count of 16, so one purchase
            // entry carries 16 items at price 10. Every other entry here keeps count 1.
            p1.items = List.of(
                buy("cobblemon:safari_ball", 10, ShopCurrency.REALMS, 0, 16),
                buy("cobblesafari:repel", 3, ShopCurrency.REALMS, 0),
                buy("cobblesafari:perfume_uncommon", 5, ShopCurrency.REALMS, 0),
                buy("cobblesafari:perfume_rare", 12, ShopCurrency.REALMS, 0),
                buy("cobblesafari:perfume_ultrarare", 25, ShopCurrency.REALMS, 0),
                buy("cobblesafari:shinyincense", 20, ShopCurrency.REALMS, 0),
                buy("cobblesafari:greatshinyincense", 30, ShopCurrency.REALMS, 0),
                buy("cobblesafari:ultrashinyincense", 50, ShopCurrency.REALMS, 0));
            cfg.pages = List.of(p1);
        } else if (npcId.equals("dr_voss")) {
            ShopBuyConfig.Page p1 = new ShopBuyConfig.Page();
            p1.enabled = true;
            // These entries are priced in ShopCurrency.CORRUPTED, unlike the REALMS entries of the
            // other NPCs.
            p1.items = List.of(
                buy("cobblesafari:fossil_random", 5, ShopCurrency.CORRUPTED, 0),
                buy("cobblesafari:fossil_hidden_ability", 10, ShopCurrency.CORRUPTED, 0),
                buy("cobblesafari:fossil_iv_max", 20, ShopCurrency.CORRUPTED, 0),
                buy("cobblesafari:fossil_perfect", 35, ShopCurrency.CORRUPTED, 0),
                buy("cobblesafari:fossil_shiny", 40, ShopCurrency.CORRUPTED, 0));
            ShopBuyConfig.Page p2 = new ShopBuyConfig.Page();
            p2.enabled = true;
            p2.items = List.of(
                buy("cobblemon_utility:shininghpsilvercap", 20, ShopCurrency.CORRUPTED, 0),
                buy("cobblemon_utility:shiningatksilvercap", 20, ShopCurrency.CORRUPTED, 0),
                buy("cobblemon_utility:shiningdefsilvercap", 20, ShopCurrency.CORRUPTED, 0),
                buy("cobblemon_utility:shiningspatksilvercap", 20, ShopCurrency.CORRUPTED, 0),
                buy("cobblemon_utility:shiningspdefsilvercap", 20, ShopCurrency.CORRUPTED, 0),
                buy("cobblemon_utility:shiningspeedsilvercap", 20, ShopCurrency.CORRUPTED, 0));
            cfg.pages = List.of(p1, p2);
        } else if (npcId.equals("malik_lab_tech")) {
            ShopBuyConfig.Page p1 = new ShopBuyConfig.Page();
            p1.enabled = true;
            // The fossil page is generated from COBBLEMON_FOSSIL_ITEMS at FOSSIL_BUY_PRICE, so it
            // has one entry per listed fossil (15). Fresh files therefore already match what
            // ensureFossilBuyPrices enforces.
            p1.items = COBBLEMON_FOSSIL_ITEMS.stream()
                .map(item -> buy(item, FOSSIL_BUY_PRICE, ShopCurrency.REALMS, 0))
                .toList();

            final ShopBuyConfig.Page p2 = new ShopBuyConfig.Page();
            p2.enabled = true;
            // The kelp entry has a count of 64 per purchase. The other lab equipment keeps count
            // 1.
            p2.items = List.of(
                buy("cobblemon:restoration_tank", 8, ShopCurrency.REALMS, 0),
                buy("cobblemon:monitor", 8, ShopCurrency.REALMS, 0),
                buy("cobblemon:fossil_analyzer", 8, ShopCurrency.REALMS, 0),
                buy("minecraft:kelp", 4, ShopCurrency.REALMS, 0, 64)
            );

            cfg.pages = List.of(p1, p2);
        } else {
            // Any other npcId gets one page from ShopBuyConfig.Page.defaultPage(true). This
            // includes a new NPC that is not listed in init.
            cfg.pages = List.of(ShopBuyConfig.Page.defaultPage(true));
        }

        // Writes pretty-printed JSON. Files.writeString creates the file, or truncates it if it
        // exists.
        Files.writeString(file, GSON.toJson(cfg));
    }

    /**
     * Seeds sell_common.json with a single page of ten entries when the file is absent. It is
     * called both from init and, lazily, from loadSellCommon.
     */
    public static void ensureDefaultSellCommon() throws IOException {
        if (Files.exists(sellCommonFile))
            return;

        ShopSellConfig cfg = new ShopSellConfig();
        ShopSellConfig.Page p1 = new ShopSellConfig.Page();
        p1.enabled = true;
        // Each sell entry is item, price, currency, stock. For example, diamond is sold back at 1
        // REALMS with stock 10, and nether star at 20 with stock 1. What stock limits depends on
        // the code that uses ShopSellConfig.
        p1.items = List.of(
                sell("cobblemon:rare_candy", 3, ShopCurrency.REALMS, 5),
                sell("cobblemon:exp_candy_xl", 6, ShopCurrency.REALMS, 5),
                sell("cobblemon:ability_capsule", 4, ShopCurrency.REALMS, 5),
                sell("minecraft:diamond", 1, ShopCurrency.REALMS, 10),
                sell("minecraft:netherite_ingot", 3, ShopCurrency.REALMS, 7),
                sell("minecraft:ghast_tear", 3, ShopCurrency.REALMS, 3),
                sell("minecraft:shulker_shell", 5, ShopCurrency.REALMS, 3),
                sell("minecraft:totem_of_undying", 15, ShopCurrency.REALMS, 1),
                sell("minecraft:enchanted_golden_apple", 10, ShopCurrency.REALMS, 1),
                sell("minecraft:nether_star", 20, ShopCurrency.REALMS, 1));

        cfg.pages = List.of(p1);
        // The parent directory is created here because loadSellCommon can reach this method on its
        // own, not only through init.
        Files.createDirectories(shopsDir);
        Files.writeString(sellCommonFile, GSON.toJson(cfg));
    }

    /**
     * Creates the per-NPC fossil sell file. It lists every fossil at FOSSIL_SELLBACK_PRICE in
     * REALMS with stock 0. Once this file exists, loadSellForNpc and sellConfigSourceKey use it
     * instead of the common list for that NPC.
     */
    private static void ensureDefaultFossilSell(String npcId) throws IOException {
        final Path npcSellFile = sellDir.resolve(npcId + ".json");
        // An existing file is left for ensureFossilSellbacks to patch instead of being
        // overwritten.
        if (Files.exists(npcSellFile)) {
            return;
        }

        final ShopSellConfig cfg = new ShopSellConfig();
        final ShopSellConfig.Page page = new ShopSellConfig.Page();
        page.enabled = true;
        page.items = COBBLEMON_FOSSIL_ITEMS.stream()
            .map(fossil -> sell(fossil, FOSSIL_SELLBACK_PRICE, ShopCurrency.REALMS, 0))
            .toList();
        cfg.pages = List.of(page);
        // Writes into sellDir without creating it, which relies on init having made the directory.
        Files.writeString(npcSellFile, GSON.toJson(cfg));
    }

    /**
     * Patches an existing sell file so that every fossil in COBBLEMON_FOSSIL_ITEMS appears exactly
     * as price FOSSIL_SELLBACK_PRICE, REALMS, stock 0. Missing fossils are appended, and other
     * entries are left alone. A missing file means nothing to patch.
     */
    private static void ensureFossilSellbacks(Path npcSellFile) throws IOException {
        if (!Files.exists(npcSellFile)) {
            return;
        }

        // A null parse result is treated as an empty config, so the pass below builds the fossil
        // page from scratch.
        ShopSellConfig cfg = GSON.fromJson(Files.readString(npcSellFile), ShopSellConfig.class);
        if (cfg == null) {
            cfg = new ShopSellConfig();
        }

        // The pages list and each page's items are copied into ArrayLists so entries and pages can
        // be appended below. The Page and Entry objects themselves are shared with cfg, so the
        // price fixes made below change cfg directly.
        List<ShopSellConfig.Page> pages = cfg.pages == null ? new ArrayList<>() : new ArrayList<>(cfg.pages);
        for (ShopSellConfig.Page page : pages) {
            if (page != null) {
                // A null items list becomes an empty one, so later filters that need page.items !=
                // null still see this page.
                page.items = page.items == null ? new ArrayList<>() : new ArrayList<>(page.items);
            }
        }
        // With no pages at all, one enabled, empty page is added to receive the fossils. It is
        // only written out if at least one fossil is added, which always happens here because
        // there are no entries.
        if (pages.isEmpty()) {
            ShopSellConfig.Page page = new ShopSellConfig.Page();
            page.enabled = true;
            page.items = new ArrayList<>();
            pages.add(page);
        }

        // Set whenever an entry is fixed or added; the file is rewritten only when this is true.
        boolean changed = false;
        for (String fossil : COBBLEMON_FOSSIL_ITEMS) {
            // Searches all pages in order, enabled or not, and takes the first entry whose item
            // equals this fossil. A fossil on a disabled page therefore counts as present and is
            // not added again. Later duplicates of the same fossil are neither found nor fixed.
            ShopSellConfig.Entry existing = pages.stream()
                .filter(page -> page != null && page.items != null)
                .flatMap(page -> page.items.stream())
                .filter(entry -> entry != null && fossil.equals(entry.item))
                .findFirst()
                .orElse(null);
            if (existing != null) {
                // All three fields are forced together. For example, an entry at price 12 in
                // REALMS with stock 5 becomes 10, REALMS, 0. An entry that already matches leaves
                // changed false.
                if (existing.price != FOSSIL_SELLBACK_PRICE || existing.currency != ShopCurrency.REALMS || existing.stock != 0) {
                    existing.price = FOSSIL_SELLBACK_PRICE;
                    existing.currency = ShopCurrency.REALMS;
                    existing.stock = 0;
                    changed = true;
                }
                // A fossil that is already present is never also appended.
                continue;
            }

            // first enabled page with fewer than 27 entries
            ShopSellConfig.Page target = pages.stream()
                .filter(page -> page != null && page.enabled && page.items != null && page.items.size() < 27)
                .findFirst()
                .orElse(null);
            // When every enabled page already holds 27 or more entries, a new enabled page is
            // appended. Traced: one enabled page with 20 other entries and no fossils takes 7
            // fossils (reaching 27), and the remaining 8 fall on a new second page.
            if (target == null) {
                target = new ShopSellConfig.Page();
                target.enabled = true;
                target.items = new ArrayList<>();
                pages.add(target);
            }
            // Appended at the end of the chosen page. The page's position and its other entries
            // are unchanged.
            target.items.add(sell(fossil, FOSSIL_SELLBACK_PRICE, ShopCurrency.REALMS, 0));
            changed = true;
        }

        // Writing only on change leaves a file that already matches untouched, including its
        // formatting, across restarts.
        if (changed) {
            // Puts the copied list back, so pages that were added here are part of what gets
            // serialized.
            cfg.pages = pages;
            Files.writeString(npcSellFile, GSON.toJson(cfg));
        }
    }

    /**
     * Forces every fossil entry in the NPC's buy file to FOSSIL_BUY_PRICE in REALMS. Unlike the
     * sell pass, it changes all matching entries, not just the first. It leaves stock and count
     * alone and adds no missing fossils.
     */
    private static void ensureFossilBuyPrices(String npcId) throws IOException {
        Path file = buyDir.resolve(npcId + ".json");
        if (!Files.exists(file)) {
            return;
        }

        // A missing file, a null parse result or null pages ends the pass without writing.
        ShopBuyConfig cfg = GSON.fromJson(Files.readString(file), ShopBuyConfig.class);
        if (cfg == null || cfg.pages == null) {
            return;
        }

        boolean changed = false;
        for (ShopBuyConfig.Page page : cfg.pages) {
            // Null pages and pages without items are skipped instead of being created.
            if (page == null || page.items == null) {
                continue;
            }
            for (ShopBuyConfig.Entry entry : page.items) {
                // Only ids listed in COBBLEMON_FOSSIL_ITEMS are touched; every other entry keeps
                // its price and currency.
                if (entry == null || !COBBLEMON_FOSSIL_ITEMS.contains(entry.item)) {
                    continue;
                }
                // For example, a helix fossil entry at 35 CORRUPTED becomes 20 REALMS. An entry
                // already at 20 REALMS is left as is and does not set changed.
                if (entry.price != FOSSIL_BUY_PRICE || entry.currency != ShopCurrency.REALMS) {
                    entry.price = FOSSIL_BUY_PRICE;
                    entry.currency = ShopCurrency.REALMS;
                    changed = true;
                }
            }
        }

        // The rewrite happens only when some entry was changed, so a file that already matches is
        // not reformatted by Gson.
        if (changed) {
            Files.writeString(file, GSON.toJson(cfg));
        }
    }

    /**
     * Shorthand for a single-item purchase: the count is 1.
     */
    private static ShopBuyConfig.Entry buy(String item, int price, ShopCurrency currency, int stock) {
        return buy(item, price, currency, stock, 1);
    }

    /**
     * Builds one buy entry from its fields.
     */
    private static ShopBuyConfig.Entry buy(String item, int price, ShopCurrency currency, int stock, int count) {
        ShopBuyConfig.Entry entry = new ShopBuyConfig.Entry();
        entry.item = item;
        entry.price = price;
        entry.currency = currency;
        entry.stock = stock;
        // The count is clamped to at least 1, so a 0 or negative count becomes 1. No shipped
        // default goes below 1.
        entry.count = Math.max(1, count);
        return entry;
    }

    /**
     * Builds a sell entry. Unlike buy, it sets no count; the field it leaves unset is handled by
     * ShopSellConfig.Entry.
     */
    private static ShopSellConfig.Entry sell(String item, int price, ShopCurrency currency, int stock) {
        ShopSellConfig.Entry entry = new ShopSellConfig.Entry();
        entry.item = item;
        entry.price = price;
        entry.currency = currency;
        entry.stock = stock;
        return entry;
    }
}
