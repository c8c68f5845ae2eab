/*
 * Holds the string ids of five items as constants in a class with a private constructor, so it is
 * never instantiated.
 */
package net.alrinix.crcore;

public final class CRItems {
    public static final String COOLEST_GLASSES_ID = "1coolest_glasses";
    public static final String RAM_HORNS_ID = "ram_horns";
    public static final String TRAINER_SPRINT_SHOES_ID = "trainer_sprint_shoes";
    public static final String REALMS_COIN_ID = "realms_coin";
    public static final String CORRUPTED_REALMS_COIN_ID = "corrupted_realms_coin";

    private CRItems() {
    }
}
