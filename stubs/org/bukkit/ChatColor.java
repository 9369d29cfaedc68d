// Stand-in for the Bukkit API (not served here): the chat colours the plugin uses, as '§' codes.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e'), WHITE('f');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnorx";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Turns altColorChar followed by a colour or format code (&6, &r ...) into the '§' code. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(Character.toLowerCase(chars[i + 1])) > -1) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    @Override
    public String toString() {
        return String.valueOf(COLOR_CHAR) + code;
    }
}
