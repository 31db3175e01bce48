/*
 * Loads a numbered run of PNG resources under one directory, keeping each as raw bytes until
 * getImage decodes it and caches the decoded Image. getTinted builds faded or recoloured copies
 * from decoded pixels and keeps the newest ones in a small first-in first-out cache keyed by
 * index, palette and alpha. load, trim, unload and dispose move each image between three stages:
 * bytes only, decoded, or dropped. lastImage holds whatever getImage or getTinted last returned,
 * until dispose clears it.
 */
package engine.base.resource;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import game.GameScreen;

/**
 * The images /<name>/<i>.png, i < count, read as bytes by load() and decoded on first use.
 */
public class ImagePack {
    public Image lastImage;
    private String name;
    private int count;
    /**
     * Number of tinted copies getTinted keeps; 0 turns that cache off.
     */
    private int cacheSize;
    private byte[][] bytes;
    private Image[] images;
    // The tinted copies, oldest first, with the image index, palette and alpha of each.
    private Image[] tinted;
    private int[] tintKeys;
    private int tintCount;

    public ImagePack(String name, int count, int cacheSize) {
        this.name = name;
        this.count = count;
        this.cacheSize = cacheSize;
        bytes = new byte[count][];
        images = new Image[count];
        tinted = new Image[cacheSize];
        tintKeys = new int[cacheSize];
    }

    public void load() {
        for(int i = 0; i < count; i++) {
            // Skips images already held, so a repeat load after trim reads nothing that is already
            // decoded.
            if(bytes[i] == null && images[i] == null) {
                bytes[i] = read(i);
            }
        }
    }

    private byte[] read(int i) {
        try {
            InputStream in = getClass().getResourceAsStream(path(i, ".png"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for(int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String path(int i, String ext) {
        return new StringBuffer().append('/').append(name).append('/').append(i).append(ext).toString();
    }

    public Image getImage(int i) {
        if(images[i] == null) {
            if(bytes[i] == null) {
                bytes[i] = read(i);
            }
            images[i] = Image.createImage(bytes[i], 0, bytes[i].length);
        }
        lastImage = images[i];
        return lastImage;
    }

    /**
     * Image i at alpha percent, recoloured through GameScreen.palettes[palette] when palette >= 0.
     * The last cacheSize results are kept.
     */
    public Image getTinted(int i, int palette, int alpha) {
        if(palette < 0 && alpha >= 100) {
            return getImage(i);
        }
        // Packs index, palette and alpha into one int: image 3, palette 2, alpha 50 gives 196608 +
        // 512 + 50 = 197170; palette -1 masks to 255, and alpha fits the low byte for 0 to 255.
        int key = i << 16 | (palette & 0xff) << 8 | alpha;
        for(int j = 0; j < tintCount; j++) {
            if(tintKeys[j] == key) {
                lastImage = tinted[j];
                return lastImage;
            }
        }
        Image image = getImage(i);
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        if(palette >= 0) {
            GameScreen.palettes[palette].apply(argb);
        }
        for(int j = 0; j < argb.length; j++) {
            // Scales each pixel's own alpha, so a fully opaque pixel at alpha 50 becomes 255 * 50
            // / 100 = 127 while transparent pixels stay 0.
            argb[j] = (argb[j] >>> 24) * alpha / 100 << 24 | argb[j] & 0xffffff;
        }
        lastImage = Image.createRGBImage(argb, w, h, true);
        if(cacheSize > 0) {
            // When full, the oldest entry at index 0 is shifted out, so the newest always sits at
            // tintCount - 1.
            if(tintCount == cacheSize) {
                System.arraycopy(tinted, 1, tinted, 0, cacheSize - 1);
                System.arraycopy(tintKeys, 1, tintKeys, 0, cacheSize - 1);
                tintCount--;
            }
            tinted[tintCount] = lastImage;
            tintKeys[tintCount] = key;
            tintCount++;
        }
        return lastImage;
    }

    /**
     * Drops the bytes of the images already decoded.
     */
    public void trim() {
        for(int i = 0; i < count; i++) {
            if(images[i] != null) {
                bytes[i] = null;
            }
        }
    }

    /**
     * Drops the decoded images; the next getImage reads them again.
     */
    public void unload() {
        for(int i = 0; i < count; i++) {
            images[i] = null;
        }
        // Also empties the tint cache; bytes are kept, so the next getImage decodes without
        // rereading the resource.
        for(int j = 0; j < tintCount; j++) {
            tinted[j] = null;
        }
        tintCount = 0;
    }

    public void dispose() {
        unload();
        for(int i = 0; i < count; i++) {
            bytes[i] = null;
        }
        lastImage = null;
    }

    /**
     * The text resource /<name>/<i>.txt.
     */
    public DataInputStream openStream(int i, boolean flag) {
        return new DataInputStream(getClass().getResourceAsStream(path(i, ".txt")));
    }
}
