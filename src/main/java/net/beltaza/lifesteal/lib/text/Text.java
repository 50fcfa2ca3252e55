package net.beltaza.lifesteal.lib.text;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Platzhalter und Farbcodes in Nachrichten. */
public final class Text {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_-]+)}");
    private static final Pattern AMPERSAND = Pattern.compile("&([0-9a-fk-orx])", Pattern.CASE_INSENSITIVE);
    private static final Pattern CODE = Pattern.compile("[&\u00a7][0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);

    private Text() {
    }

    /** Fills each {name} from the values; an unknown one stays as written. */
    public static String apply(String text, Map<String, String> values) {
        return PLACEHOLDER.matcher(text).replaceAll(match -> {
            String value = values.get(match.group(1));
            return Matcher.quoteReplacement(value == null ? match.group() : value);
        });
    }

    /** Turns & colour codes into the section-sign form the client shows. */
    public static String chat(String text) {
        return AMPERSAND.matcher(text).replaceAll(match -> "\u00a7" + match.group(1).toLowerCase(Locale.ROOT));
    }

    /** Removes colour codes in either form. */
    public static String strip(String text) {
        return CODE.matcher(text).replaceAll("");
    }
}
