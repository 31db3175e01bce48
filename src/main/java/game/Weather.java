/*
 * Layer keeps 24 particles in parallel position arrays. setSize scatters them across the area and
 * up to one height above it, and sets the bounds they respawn in, so it has to run before paint.
 * Each paint call, until duration frames have been drawn, washes the area in one colour, moves
 * every particle and draws it, alternating the two images by index.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.base.graphics.DrawUtil;
import engine.base.system.GameCanvas;

/**
 * Weather effects drawn over a scene.
 */
public final class Weather {
    /**
     * Particles of two images falling across an area for a number of frames, over a light wash of
     * one colour.
     */
    public static final class Layer {
        private int width;
        private int height;
        private int speed;
        private int duration;
        private int color;
        private Image first;
        private Image second;
        /**
         * Positions are relative to the x and y that paint receives; even indices draw the first
         * image, odd ones the second.
         */
        private int[] px = new int[24];
        private int[] py = new int[24];
        private int frame;

        public void setSize(int w, int h) {
            width = w;
            height = h;
            for(int i = 0; i < px.length; i++) {
                px[i] = GameCanvas.random(0, w);
                // For example, h = 100 gives a start between -100 and 100, so about half the
                // particles enter from above.
                py[i] = GameCanvas.random(-h, h);
            }
        }

        public void setSpeed(int s) {
            speed = s;
        }

        public void setDuration(int frames) {
            duration = frames;
        }

        public void setColor(int c) {
            color = c;
        }

        public void setImages(Image a, Image b) {
            first = a;
            second = b;
        }

        public void paint(Graphics g, int x, int y) {
            // frame only grows, so a layer draws duration frames in all.
            if(frame >= duration) {
                return;
            }
            frame++;
            DrawUtil.fillAlphaRect(x, y, width, height, color, 20);
            for(int i = 0; i < px.length; i++) {
                // Odd particles fall faster and drift the other way.
                py[i] += speed + i % 2 * 2;
                px[i] += i % 2 == 0 ? 1 : -1;
                // A particle that passes the bottom restarts at the top edge in a new random
                // column. With speed 3, even particles fall 3 px a frame and odd ones 5 px.
                if(py[i] > height) {
                    py[i] = 0;
                    px[i] = GameCanvas.random(0, width);
                }
                // Anchor 3 centres each image on its point.
                g.drawImage(i % 2 == 0 ? first : second, x + px[i], y + py[i], 3);
            }
        }
    }
}
