/*
 * Replaces Polish letters with their Latin base letters before text is handed to the native side,
 * which types only Latin letters; every other character is kept.
 */
package pl.calbevel.motc;

public final class NativeCharactersConverter {
    private static final String POLISH = "ąćęłńóśźżĄĆĘŁŃÓŚŹŻ";
    private static final String LATIN = "acelnoszzACELNOSZZ";

    private NativeCharactersConverter() {
    }

    public static String convertPolishToLatin(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = POLISH.indexOf(c);
            result.append(index >= 0 ? LATIN.charAt(index) : c);
        }
        return result.toString();
    }
}
