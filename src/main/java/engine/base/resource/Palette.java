package engine.base.resource;

/**
 * A colour swap: either every opaque pixel takes one colour, or each colour of from becomes the
 * colour at the same place in to.
 */
public class Palette {
    private int color;
    private int[] from;
    private int[] to;

    public Palette(int color) {
        this.color = color;
    }

    public Palette(int[] from, int[] to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Swaps the colours of argb pixels in place; alpha is kept.
     */
    public void apply(int[] argb) {
        for(int i = 0; i < argb.length; i++) {
            int alpha = argb[i] & 0xff000000;
            if(alpha == 0) {
                continue;
            }
            if(from == null) {
                argb[i] = alpha | color;
                continue;
            }
            int rgb = argb[i] & 0xffffff;
            for(int j = 0; j < from.length && j < to.length; j++) {
                if(from[j] == rgb) {
                    argb[i] = alpha | to[j];
                    break;
                }
            }
        }
    }
}
