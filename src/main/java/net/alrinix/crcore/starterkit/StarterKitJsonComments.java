/*
 * A single pass tracks whether the scanner is inside a double-quoted string. Outside strings, two
 * slashes skip ahead to the next newline without consuming it, so the newline is still copied. For
 * example, "a": 1 // note followed by a newline becomes "a": 1 and a space before that newline.
 * Everything else, string contents included, is copied as is.
 */
package net.alrinix.crcore.starterkit;

/**
 * Removes {@code //} line comments that stand outside JSON strings, keeping the line breaks.
 */
public final class StarterKitJsonComments {
    private StarterKitJsonComments() {
    }

    public static String stripLineComments(String raw) {
        StringBuilder out = new StringBuilder(raw.length());
        boolean inString = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (inString) {
                out.append(c);
                // A backslash copies the following character unread, so an escaped quote does not
                // end the string.
                if (c == '\\' && i + 1 < raw.length()) {
                    out.append(raw.charAt(++i));
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
                out.append(c);
            } else if (c == '/' && i + 1 < raw.length() && raw.charAt(i + 1) == '/') {
                while (i + 1 < raw.length() && raw.charAt(i + 1) != '\n') i++;
            } else {
                // Only two slashes in a row start a comment. A lone slash is copied, and a block
                // comment is left in place.
                out.append(c);
            }
        }
        // The result is never longer than raw. A null raw throws at raw.length().
        return out.toString();
    }
}
