/*
 * Holds one emoji as a string and builds the picker's fixed set from a table of Unicode code
 * points, in table order. all creates a fresh array of fresh objects on each call.
 */
package tv.tok.emojicon.emoji;

public class Emojicon {

    private static final int[] CODE_POINTS = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609,
            0x1F60A, 0x1F60B, 0x1F60D, 0x1F60E, 0x1F618, 0x1F61C, 0x1F61D, 0x1F622,
            0x1F62D, 0x1F621, 0x1F620, 0x1F631, 0x1F633, 0x1F634, 0x1F637, 0x1F914,
            0x1F917, 0x1F644, 0x1F60F, 0x1F612, 0x1F613, 0x1F614, 0x1F615, 0x1F61E,
            0x1F44D, 0x1F44E, 0x1F44F, 0x1F64C, 0x1F64F, 0x1F4AA, 0x270C, 0x1F44B,
            0x2764, 0x1F494, 0x1F525, 0x2B50, 0x1F389, 0x1F3C6, 0x26BD, 0x1F3C0,
            0x1F3C8, 0x1F3BE, 0x1F3C1, 0x1F4E3, 0x1F3B5, 0x1F37A, 0x1F355, 0x1F354,
    };

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    /**
     * Character.toChars gives two chars for code points above 0xFFFF, such as 0x1F600, and one
     * char for those below, such as 0x270C; an invalid code point throws IllegalArgumentException.
     */
    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    /**
     * The fixed set the picker offers.
     */
    public static Emojicon[] all() {
        Emojicon[] all = new Emojicon[CODE_POINTS.length];
        for (int i = 0; i < CODE_POINTS.length; i++) {
            all[i] = fromCodePoint(CODE_POINTS[i]);
        }
        return all;
    }

    public String getEmoji() {
        return emoji;
    }
}
