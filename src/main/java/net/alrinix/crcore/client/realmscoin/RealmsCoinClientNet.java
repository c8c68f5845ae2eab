package net.alrinix.crcore.client.realmscoin;

/**
 * Client-side hook for sending the convert request to the server.
 * {@link #SEND} is a no-op until a real sender is assigned.
 */
public final class RealmsCoinClientNet {

    /**
     * Replaceable sender; until something assigns it, convert requests do nothing.
     */
    public static Runnable SEND = () -> {};

    public static void sendConvert() { SEND.run(); }
}
