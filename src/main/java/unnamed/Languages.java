/*
 * Parallel arrays pairing six language codes with numeric ids one through six.
 */
package unnamed;

public final class Languages {

    public static final String[] languageCodes = {
        "en", "fr", "de", "it", "es", "zh"
    };
    public static final int[] languageIds = {
        1, 2, 3,
        4, 5, 6
    };
}
