package util;

/**
 * The boxed characters of the 7-bit ASCII range, indexed by their code.
 */
public final class CharacterTable {
    public static final Character[] CHARACTERS = new Character[128];

    static {
        for (char c = 0; c < CHARACTERS.length; c++) {
            CHARACTERS[c] = c;
        }
    }
}
