package emailapp.imaging;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Cuts a region out of an image, and wraps text into lines that fit a width.
 */
public final class ImageCropper {

    private ImageCropper () {
    }

    /**
     * The region x, y, w, h of img as a new immutable image.
     */
    public static Image crop (Image img, int x, int y, int w, int h) {
        return Image.createImage(img, x, y, w, h, Sprite.TRANS_NONE);
    }

    /**
     * Breaks text at line breaks, then at spaces, into lines no wider than width in font. A word
     * wider than width is cut between characters; every line keeps at least one character. null
     * gives an empty array, an empty text one empty line.
     */
    public static String[] wrapText (String text, Font font, int width) {
        if (text == null) {
            return new String[0];
        }
        Vector lines = new Vector();
        int start = 0;
        int end;
        do {
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrapParagraph(text.substring(start, end), font, width, lines);
            start = end + 1;
        } while (end < text.length());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapParagraph (String text, Font font, int width, Vector lines) {
        StringBuffer line = new StringBuffer();
        int pos = 0;
        int len = text.length();
        while (pos < len) {
            int space = text.indexOf(' ', pos);
            int wordEnd = space < 0 ? len : space;
            String word = text.substring(pos, wordEnd);
            String joined = line.length() == 0 ? word : line.toString() + ' ' + word;
            if (font.stringWidth(joined) <= width) {
                line.setLength(0);
                line.append(joined);
            } else {
                if (line.length() > 0) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                // the word alone may still be too wide: cut it
                while (word.length() > 1 && font.stringWidth(word) > width) {
                    int cut = 1;
                    while (cut < word.length() && font.substringWidth(word, 0, cut + 1) <= width) {
                        cut++;
                    }
                    lines.addElement(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            pos = wordEnd + 1;
        }
        lines.addElement(line.toString());
    }
}
