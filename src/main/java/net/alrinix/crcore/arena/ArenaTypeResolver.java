/*
 * Maps trainer battle ids to arena types through one fixed table built when the class loads.
 * resolve returns an empty Optional for null or blank ids and falls back to ArenaType.DEFAULT for
 * any other id not in the table. Callers that must tell a real mapping from that fallback check
 * hasExplicitMapping first. mappedTrainerIds exposes the known keys as an unmodifiable set.
 */
package net.alrinix.crcore.arena;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ArenaTypeResolver {
    /**
     * Map.ofEntries builds an immutable map and rejects duplicate keys or nulls when the class
     * initialises, so a repeated id makes class loading fail rather than silently overwriting an
     * entry. Several ids share one type (ROCK, for example, appears more than once), so the
     * mapping is many-to-one and cannot be turned into a type-to-id map without losing entries.
     */
    private static final Map<String, ArenaType> TRAINER_TO_TYPE = Map.ofEntries(
            Map.entry("crgwt_kanto_brock", ArenaType.ROCK),
            Map.entry("crgwt_kanto_misty", ArenaType.WATER),
            Map.entry("crgwt_kanto_ltsurge", ArenaType.ELECTRIC),
            Map.entry("crgwt_kanto_erika", ArenaType.GRASS),
            Map.entry("crgwt_kanto_koga", ArenaType.POISON),
            Map.entry("crgwt_kanto_sabrina", ArenaType.PSYCHIC),
            Map.entry("crgwt_kanto_blaine", ArenaType.FIRE),
            Map.entry("crgwt_kanto_giovanni", ArenaType.GROUND),
            Map.entry("crgwt_johto_falkner", ArenaType.FLYING),
            Map.entry("crgwt_johto_bugsy", ArenaType.BUG),
            Map.entry("crgwt_johto_whitney", ArenaType.NORMAL),
            Map.entry("crgwt_johto_morty", ArenaType.GHOST),
            Map.entry("crgwt_johto_chuck", ArenaType.FIGHTING),
            Map.entry("crgwt_johto_jasmine", ArenaType.STEEL),
            Map.entry("crgwt_johto_pryce", ArenaType.ICE),
            Map.entry("crgwt_johto_clair", ArenaType.DRAGON),
            Map.entry("crgwt_hoenn_roxanne", ArenaType.ROCK),
            Map.entry("crgwt_hoenn_brawly", ArenaType.FIGHTING),
            Map.entry("crgwt_hoenn_wattson", ArenaType.ELECTRIC),
            Map.entry("crgwt_hoenn_flannery", ArenaType.FIRE),
            Map.entry("crgwt_hoenn_norman", ArenaType.NORMAL),
            Map.entry("crgwt_hoenn_winona", ArenaType.FLYING),
            Map.entry("crgwt_hoenn_tateliza", ArenaType.PSYCHIC),
            Map.entry("crgwt_hoenn_juan", ArenaType.WATER),
            Map.entry("crgwt_sinnoh_roark", ArenaType.ROCK),
            Map.entry("crgwt_sinnoh_gardenia", ArenaType.GRASS),
            Map.entry("crgwt_sinnoh_fantina", ArenaType.GHOST),
            Map.entry("crgwt_sinnoh_maylene", ArenaType.FIGHTING),
            Map.entry("crgwt_sinnoh_crasherwake", ArenaType.WATER),
            Map.entry("crgwt_sinnoh_byron", ArenaType.STEEL),
            Map.entry("crgwt_sinnoh_candice", ArenaType.ICE),
            Map.entry("crgwt_sinnoh_volkner", ArenaType.ELECTRIC),
            Map.entry("crgwt_unova_cheren", ArenaType.NORMAL),
            Map.entry("crgwt_unova_roxie", ArenaType.POISON),
            Map.entry("crgwt_unova_burgh", ArenaType.BUG),
            Map.entry("crgwt_unova_elesa", ArenaType.ELECTRIC),
            Map.entry("crgwt_unova_clay", ArenaType.GROUND),
            Map.entry("crgwt_unova_skyla", ArenaType.FLYING),
            Map.entry("crgwt_unova_drayden", ArenaType.DRAGON),
            Map.entry("crgwt_unova_marlon", ArenaType.WATER),
            Map.entry("crgwt_kalos_viola", ArenaType.BUG),
            Map.entry("crgwt_kalos_grant", ArenaType.ROCK),
            Map.entry("crgwt_kalos_korrina", ArenaType.FIGHTING),
            Map.entry("crgwt_kalos_ramos", ArenaType.GRASS),
            Map.entry("crgwt_kalos_clemont", ArenaType.ELECTRIC),
            Map.entry("crgwt_kalos_valerie", ArenaType.FAIRY),
            Map.entry("crgwt_kalos_olympia", ArenaType.PSYCHIC),
            Map.entry("crgwt_kalos_wulfric", ArenaType.ICE),
            Map.entry("crgwt_galar_milo", ArenaType.GRASS),
            Map.entry("crgwt_galar_nessa", ArenaType.WATER),
            Map.entry("crgwt_galar_kabu", ArenaType.FIRE),
            Map.entry("crgwt_galar_bea", ArenaType.FIGHTING),
            Map.entry("crgwt_galar_allister", ArenaType.GHOST),
            Map.entry("crgwt_galar_opal", ArenaType.FAIRY),
            Map.entry("crgwt_galar_gordie", ArenaType.ROCK),
            Map.entry("crgwt_galar_melony", ArenaType.ICE),
            Map.entry("crgwt_galar_piers", ArenaType.DARK),
            Map.entry("crgwt_galar_raihan", ArenaType.DRAGON),
            Map.entry("crgwt_paldea_katy", ArenaType.BUG),
            Map.entry("crgwt_paldea_brassius", ArenaType.GRASS),
            Map.entry("crgwt_paldea_iono", ArenaType.ELECTRIC),
            Map.entry("crgwt_paldea_kofu", ArenaType.WATER),
            Map.entry("crgwt_paldea_larry", ArenaType.NORMAL),
            Map.entry("crgwt_paldea_ryme", ArenaType.GHOST),
            Map.entry("crgwt_paldea_tulip", ArenaType.PSYCHIC),
            Map.entry("crgwt_paldea_grusha", ArenaType.ICE)
    );

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ArenaTypeResolver() {
    }

    /**
     * True only for a non-blank id that is a key in the table. Unlike resolve, an id that would
     * fall back to DEFAULT gives false here.
     */
    public static boolean hasExplicitMapping(String trainerBattleId) {
        return trainerBattleId != null
                && !trainerBattleId.isBlank()
                && TRAINER_TO_TYPE.containsKey(trainerBattleId);
    }

    /**
     * The returned set is unmodifiable, so callers cannot change the table through it, and its
     * iteration order is unspecified.
     */
    public static Set<String> mappedTrainerIds() {
        return Set.copyOf(TRAINER_TO_TYPE.keySet());
    }

    public static Optional<ArenaType> resolve(String trainerBattleId) {
        // A null or blank id yields empty rather than DEFAULT, which keeps "no id given" distinct
        // from "unknown id".
        if (trainerBattleId == null || trainerBattleId.isBlank()) {
            return Optional.empty();
        }
        // A non-blank id never gives empty here. Lookup is an exact, case-sensitive string match,
        // so an id that differs only in letter case from a key resolves to DEFAULT.
        return Optional.of(TRAINER_TO_TYPE.getOrDefault(trainerBattleId, ArenaType.DEFAULT));
    }
}
