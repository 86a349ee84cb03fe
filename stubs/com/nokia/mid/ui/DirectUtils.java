// Stand-in for the phone maker's com.nokia.mid.ui.DirectUtils: hands out a DirectGraphics that
// draws on the given MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                // The host's drawRGB ignores the clip and copies alpha instead of blending, so only
                // the opaque runs inside the clip are drawn.
                int x0 = Math.max(x, g.getClipX()), x1 = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int y0 = Math.max(y, g.getClipY()), y1 = Math.min(y + height, g.getClipY() + g.getClipHeight());
                boolean alpha = transparency && format == TYPE_USHORT_4444_ARGB;
                // Only horizontal flip is applied; Nokia's DirectGraphics also does vertical flips
                // and rotations, which are ignored here.
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                int[] run = new int[Math.max(0, x1 - x0)];
                for (int row = y0; row < y1; row++) {
                    int n = 0;
                    for (int col = x0; col <= x1; col++) {
                        int p = col < x1 ? pixels[offset + (row - y) * scanlength + (flip ? x + width - 1 - col : col - x)] : 0;
                        if (col < x1 && (!alpha || (p & 0xf000) != 0)) {
                            // Any nonzero alpha nibble draws fully opaque, where the phone blends
                            // partial alpha.
                            run[n++] = 0xff000000 | ((p >> 8) & 0xf) * 0x110000 | ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
                        } else if (n > 0) {
                            g.drawRGB(run, 0, n, col - n, row, n, 1, false);
                            n = 0;
                        }
                    }
                }
            }

            public void setARGBColor(int argbColor) {
                // MIDP Graphics has no alpha: the colour is set opaque.
                g.setColor(argbColor & 0xffffff);
            }
        };
    }
}
