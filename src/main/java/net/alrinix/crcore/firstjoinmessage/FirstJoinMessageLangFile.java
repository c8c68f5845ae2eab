/*
 * Holds a version number and three message strings, each with a built-in default value.
 */
package net.alrinix.crcore.firstjoinmessage;

public final class FirstJoinMessageLangFile {

    public int join_message_version = 0;

    public String first_join_message = "Test";
    public String join_message = "yo";
    public String server_broadcast_message = "";
}
