/*
 * Paints a rectangle as a stack of one-pixel lines. Their colors follow an ARGB gradient table
 * interpolated from startColor to endColor, with options for rounded ends, a fill mirrored about
 * the center, and border lines on chosen sides. paint sets the geometry on every call but builds
 * the table only on the first call and reuses it afterwards. One or two band painters then walk
 * the lines, and advance moves a shared cursor one pixel per line. The cursor, band length and
 * table range are fields shared by all painters, so paint must set them before any painter runs.
 */
package emailapp.ui;

import javax.microedition.lcdui.Graphics;

public final class LineAnimator {

    /**
     * Arguments map by position: the fourth sets the rounded-ends flag and the fifth sets
     * fromCenter. With min and max both 0, the table spans the whole band.
     */
    public LineAnimator (int startColor, int endColor, int styleFlags, boolean rounded, boolean withFrame, int direction) {
        this(startColor, endColor, styleFlags, 0, 0, false, rounded, withFrame, direction);
    }

    private LineAnimator (int startColor, int endColor, int styleFlags, int minVal, int maxVal, boolean withAlpha, boolean withFrame, boolean rounded, int direction) {
        // style is fixed at 2 and nothing here changes it, so each switch below takes its default
        // branch.
        style = 2;
        radius = 4;
        showBorder = false;
        this.startColor = startColor;
        this.endColor = endColor;
        strokeStyle = styleFlags;
        minValue = minVal;
        maxValue = maxVal;
        percent = withAlpha;
        this.rounded = withFrame;
        fromCenter = rounded;
        this.direction = direction;
    }

    public final void setBorder (boolean enabled, int sides, int color) {
        showBorder = enabled;
        borderSides = sides;
        borderColor = color;
    }

    public final void paint (int x, int y, int width, int height, Graphics g) {
        this.x = x;
        this.y = y;
        if (rounded) {
            inset = radius;
        } else {
            inset = 0;
        }

        // Direction 0 stacks horizontal lines downward over the height; any other value stacks
        // vertical lines rightward over the width.
        if (direction == 0) {
            length = height;
            dx = width - 1;
            stepX = 1;
            dy = 0;
            stepY = 0;
        } else {
            length = width;
            dx = 0;
            stepX = 0;
            dy = height - 1;
            stepY = 1;
        }
        half = length / 2;
        g.setStrokeStyle(strokeStyle);
        // The table range is loaded from the values stored on the first call; later calls reuse
        // the cached table and range even if the rectangle size has changed.
        gradientFrom = minPos;
        gradientTo = maxPos;
        if (gradient == null) {
            int size = fromCenter ? half : length;
            if (minValue != maxValue) {
                size = maxValue - minValue;
                if (percent) {
                    minPos = minValue * half / 100;
                    maxPos = maxValue * half / 100;
                    size = maxPos - minPos;
                } else {
                    minPos = minValue;
                    maxPos = maxValue;
                }
                gradientFrom = minPos;
                gradientTo = maxPos;
            } else {
                // Without an explicit range, the table covers positions 0 to half for a centered
                // fill, or 0 to length otherwise.
                if (fromCenter) {
                    maxPos = half;
                    gradientTo = half;
                } else {
                    maxPos = length;
                    gradientTo = length;
                }
            }
            // A zero-size table is kept as is, and the painters then draw every line in startColor
            // or endColor.
            int[] colors = new int[size];
            int count = colors.length;
            if (count != 0) {
                if (count == 1) {
                    colors[0] = startColor;
                } else {
                    int fromAlpha = startColor >>> 24;
                    int fromRed = startColor >>> 16 & 0xff;
                    int fromGreen = startColor >>> 8 & 0xff;
                    int fromBlue = startColor & 0xff;
                    int toAlpha = endColor >>> 24;
                    int toRed = endColor >>> 16 & 0xff;
                    int toGreen = endColor >>> 8 & 0xff;
                    int toBlue = endColor & 0xff;
                    // channels are interpolated in 8.8 fixed point
                    int alphaStep = (toAlpha - fromAlpha << 8) / (count - 1);
                    int redStep = (toRed - fromRed << 8) / (count - 1);
                    int greenStep = (toGreen - fromGreen << 8) / (count - 1);
                    int blueStep = (toBlue - fromBlue << 8) / (count - 1);
                    int alpha = fromAlpha << 8;
                    int red = fromRed << 8;
                    int green = fromGreen << 8;
                    int blue = fromBlue << 8;
                    colors[0] = startColor;
                    for (int n = 1; n < count; n++) {
                        alpha += alphaStep;
                        red += redStep;
                        green += greenStep;
                        blue += blueStep;
                        // Repacks the integer part of each channel: alpha shifted into the top
                        // byte, red into bits 16-23, green already in bits 8-15, and blue shifted
                        // down into the low byte.
                        colors[n] = alpha << 16 & ~0xffffff | red << 8 & 0xff0000 | green & 0xff00 | blue >>> 8;
                    }
                }
            }
            gradient = colors;
        }

        g.setColor(startColor);
        if (!fromCenter) {
            // Rounded non-centered fills use paintStart and then paintEnd, tapering both ends;
            // square fills use the plain painters.
            if (rounded) {
                switch (style) {
                case 1:
                    paintSimple(g);
                    paintEnd(g);
                    break;

                case 0:
                    paintStart(g);
                    paintSolid(g);
                    break;

                default:
                    paintStart(g);
                    paintEnd(g);
                    break;
                }
            } else {
                paintSimple(g);
                paintSolid(g);
            }
        } else {
            if (rounded) {
                switch (style) {
                case 1:
                    paintSimple(g);
                    break;

                default:
                    paintStart(g);
                    break;
                }
            } else {
                paintSimple(g);
            }
            // The second half mirrors the first: k runs from half down to 1, reusing table entries
            // in reverse order. k = half lies outside the table, so that line keeps endColor, and
            // corners taper again once k falls to radius.
            int color = endColor;
            for (int k = half; k > 0; k--) {
                if (k >= gradientFrom && k < gradientTo) {
                    color = gradient[k - gradientFrom];
                }
                if (k < radius + 1 && rounded && style != 0) {
                    g.setColor(color);
                    g.drawLine(this.x + stepX * (radius - k), this.y + stepY * (radius - k), this.x + dx - stepX * (radius - k), this.y + dy - stepY * (radius - k));
                } else {
                    g.setColor(color);
                    g.drawLine(this.x, this.y, this.x + dx, this.y + dy);
                }
                advance();
            }
        }
        // Bits 1, 2, 4 and 8 select the top, bottom, left and right lines; each line is shortened
        // at both ends by inset, which is the radius when rounded.
        if (showBorder) {
            g.setColor(borderColor);
            if ((borderSides & 1) > 0) {
                g.drawLine(0 + inset, y, 0 - inset + width - 1, y);
            }
            if ((borderSides & 2) > 0) {
                g.drawLine(0 + inset, y + height - 1, 0 - inset + width - 1, y + height - 1);
            }
            if ((borderSides & 4) > 0) {
                g.drawLine(0, y + inset, 0, y - inset + height - 1);
            }
            if ((borderSides & 8) > 0) {
                g.drawLine(width + 0 - 1, y + inset, width + 0 - 1, y - inset + height - 1);
            }
        }
        // Restores the solid stroke (Graphics.SOLID is 0) so that later drawing with g is not
        // dotted.
        g.setStrokeStyle(0);
    }

    private void paintStart (Graphics g) {
        int i = startColor;
        for (int j = 0; j < half; j++) {
            if (j >= gradientFrom && j < gradientTo) {
                i = gradient[j - gradientFrom];
            }
            if (j < radius + 1 && rounded) {
                g.setColor(i);
                g.drawLine(x + stepX * (radius - j), y + stepY * (radius - j), x + dx - stepX * (radius - j), y + dy - stepY * (radius - j));
            } else {
                g.setColor(i);
                g.drawLine(x, y, x + dx, y + dy);
            }
            advance();
        }

    }

    private void paintEnd (Graphics g) {
        int i = endColor;
        for (int j = half; j < length; j++) {
            if (j >= gradientFrom && j < gradientTo) {
                i = gradient[j - gradientFrom];
            }
            if (rounded && radius + 1 >= length - j) {
                g.setColor(i);
                g.drawLine(x + stepX * (radius + j - length + 1), y + stepY * (radius + j - length + 1), x + dx - stepX * (radius + j - length + 1), y + dy - stepY * (radius + j - length + 1));
            } else {
                g.setColor(i);
                g.drawLine(x, y, x + dx, y + dy);
            }
            advance();
        }

    }

    private void paintSolid (Graphics g) {
        int i = endColor;
        for (int j = half; j < length; j++) {
            if (j >= gradientFrom && j < gradientTo) {
                i = gradient[j - gradientFrom];
            }
            g.setColor(i);
            g.drawLine(x, y, x + dx, y + dy);
            advance();
        }

    }

    /**
     * Lines before gradientFrom keep the starting color, and lines past gradientTo keep the last
     * table color.
     */
    private void paintSimple (Graphics g) {
        int i = startColor;
        for (int j = 0; j < half; j++) {
            if (j >= gradientFrom && j < gradientTo) {
                i = gradient[j - gradientFrom];
            }
            g.setColor(i);
            g.drawLine(x, y, x + dx, y + dy);
            advance();
        }

    }

    /**
     * Moves the cursor one line along the stacking direction: down for direction 0, right
     * otherwise.
     */
    private void advance () {
        if (direction == 0) {
            y++;
        } else {
            x++;
        }
    }

    private final int minValue;
    private final int maxValue;
    private final boolean percent;
    private int minPos;
    private int maxPos;
    private boolean fromCenter;
    private int x;
    private int y;
    private int direction;
    private int length;
    private int half;
    private int dx;
    private int dy;
    private int gradientFrom;
    private int gradientTo;
    private int startColor;
    private int endColor;
    private final int strokeStyle;
    /**
     * Built once on the first paint and reused afterwards.
     */
    private int gradient[];
    private boolean rounded;
    private int style;
    private int radius;
    private int inset;
    private int stepX;
    private int stepY;
    private boolean showBorder;
    private int borderSides;
    private int borderColor;

}
