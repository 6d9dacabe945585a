// Stand-in for the Paper 1.21.1 API (org.bukkit), not the real server: only what LuaMine and the stand-in server call.
package org.bukkit;

public enum ChatColor {
    GREEN, RED, YELLOW, GOLD, BOLD, RESET;

    /** The characters that may follow the colour character. */
    private static final String CODES = "0123456789abcdefklmnorx";

    /** Replaces altColorChar with the section sign wherever a colour or format code follows it. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = '\u00A7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
