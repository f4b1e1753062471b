package com.priraria.secure.encryption;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helper that reduces text to the characters accepted by WANTED_CHARACTERS.
 */
public class charFixer
{
    /**
     * Used inside a regex character class, so the backslash and brackets are escaped there. Tab is
     * not included, so tab is removed by the translation map.
     */
    private static final String WANTED_CHARACTERS = "\n \ra-zA-Z0-9!\"#$%&'()*+,-./:;<=>?\\\\@\\[\\]^_`{|}~";
    // No Break Spaces
    private static final char NO_BREAK_SPACE = (char) 160;
    // Registered
    private static final char REGISTERED = (char) 174;
    // Half
    private static final char HALF = (char) 189;
    // Quarter
    private static final char QUARTER = (char) 188;
    // Three Quarters
    private static final char THREE_QUARTERS = (char) 190;
    // Degrees
    private static final char DEGREES = (char) 176;
    // Long Dash
    private static final char LONG_DASH = (char) 8211;
    // Opening Single Quote
    private static final char OPENING_SINGLE_QUOTE = (char) 8216;
    // Closing Single Quote
    private static final char CLOSING_SINGLE_QUOTE = (char) 8217;
    // Opening Double Quote
    private static final char OPENING_DOUBLE_QUOTE = (char) 8220;
    // Closing Double Quote
    private static final char CLOSING_DOUBLE_QUOTE = (char) 8221;
    // Non-Breaking Hyphen
    private static final char NON_BREAKING_HYPHEN = (char) 8209;
    // Control Character
    private static final char CONTROL_CHARACTER = (char) 9;
    /**
     * Constant containing the string to be used as a replacement for the unknown characters
     */
    public static final String UNKNOWN_CHAR_MSG = "?Unknown character?";
    /**
     * The regex pattern used to detect unwanted characters
     */
    final static Pattern UNWANTED_CHARACTERS_REGEX_PATTERN = Pattern.compile("[^" + WANTED_CHARACTERS + "]");

    /**
     * Map used to translate known illegal characters which might be substituted.
     */
    @SuppressWarnings("serial")
    private static final Map<Character, String> KNOWN_TRANSLATIONS = new HashMap<Character, String>()
    {{
            // Each entry maps a known non-ASCII character to an ASCII replacement before the
            // unwanted-character pass. Both double quotes become a single quote, and tab becomes
            // nothing.
            put(NO_BREAK_SPACE, " ");
            put(REGISTERED, "(R)");
            put(HALF, "1/2");
            put(QUARTER, "1/4");
            put(THREE_QUARTERS, "3/4");
            put(DEGREES, " degrees");
            put(LONG_DASH, "-");
            put(OPENING_SINGLE_QUOTE, "'");
            put(CLOSING_SINGLE_QUOTE, "'");
            put(OPENING_DOUBLE_QUOTE, "'");
            put(CLOSING_DOUBLE_QUOTE, "'");
            put(NON_BREAKING_HYPHEN, "-");
            put(CONTROL_CHARACTER, "");
        }};

    /**
     * Filter text so that any unwanted characters are replaced
     *
     * @param unfilteredText The unfiltered text
     * @return The filtered/fixed text
     */
    public static String filterText(String unfilteredText)
    {
        // Null passes through unchanged.
        if (unfilteredText == null) { return null; }

        String replacedString = unfilteredText;

        // Do simple replaces
        for (Map.Entry<Character, String> translation : KNOWN_TRANSLATIONS.entrySet())
        {
            // No key is a regex metacharacter, and no replacement contains $ or \, so both are
            // treated literally.
            Pattern pattern = Pattern.compile("[" + translation.getKey() + ']');
            replacedString = pattern.matcher(replacedString).replaceAll(translation.getValue());
        }// eo for


        // Do regex replace
        return doUnwantedCharReplace(replacedString);
    }

    /**
     * Do the unwanted character replacement, replacing each
     * unwanted character with UNKNOWN_CHAR_MSG
     *
     * @param input The text to translate
     * @return The translated string
     */
    private static String doUnwantedCharReplace(String input)
    {
        Matcher matcher = UNWANTED_CHARACTERS_REGEX_PATTERN.matcher(input);
        while (matcher.find()) {} // Do nothing

        // Replace the illegal characters using a fresh matcher
        return UNWANTED_CHARACTERS_REGEX_PATTERN.matcher(input).replaceAll(UNKNOWN_CHAR_MSG);
    }

    // Class is not intended for instantiation.
    private charFixer() {}
}
