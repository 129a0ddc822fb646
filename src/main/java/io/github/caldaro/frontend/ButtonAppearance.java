/*
 * Maps controller button bit masks to display attributes: a shape index for symbol drawing, an
 * ARGB face color for the four face buttons, and a text label built from every set bit. The
 * methods share no state; symbol and faceColor match one exact value, while label accepts combined
 * masks.
 */
package io.github.caldaro.frontend;

/** Button labels, face colors and non-color symbols derived from button bit masks. */
public final class ButtonAppearance {

    /** Shape index for face buttons (1-4) and d-pad directions (6-9); 0 for anything else. */
    public static int symbol(int button) {
        // Whole values are matched, so a mask with several bits set falls to default and returns
        // 0; index 5 is never returned.
        switch (button) {
            case 4096: return 1;
            case 8192: return 2;
            case 16384: return 3;
            case 32768: return 4;
            case 16: return 6;
            case 32: return 7;
            case 64: return 8;
            case 128: return 9;
            default: return 0;
        }
    }

    static int faceColor(int button) {
        switch (button) {
            case 4096: return 0xFF40E0B0;
            case 8192: return 0xFFFF6B6B;
            case 16384: return 0xFF8AB4FF;
            case 32768: return 0xFFF49AD8;
            default: return 0xFFFFFFFF;
        }
    }

    /**
     * ids and names are read in parallel and must keep the same length and order; bits absent from
     * ids are ignored. Example: mask 9 (1|8) gives "SELECT+START", and mask 0 gives "Button".
     */
    public static String label(int mask) {
        int[] ids = {
            1, 8,
            16, 32, 64,
            128, 4096, 8192,
            16384, 32768,
            1024, 2048
        };
        String[] names = {
            "SELECT", "START", "\u2191", "\u2192", "\u2193", "\u2190",
            "\u25b3", "\u25cb", "\u00d7", "\u25a1", "L", "R"
        };
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if ((mask & ids[i]) != 0) {
                if (out.length() > 0) {
                    out.append('+');
                }
                out.append(names[i]);
            }
        }
        return out.length() == 0 ? "Button" : out.toString();
    }
}
