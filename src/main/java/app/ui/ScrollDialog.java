/*
 * Draws a text, word-wrapped to the canvas width and optionally preceded by an icon, and scrolls
 * it by whole lines. paint rewraps the text on each call and stores the line count, and keyPressed
 * uses that count to bound the scroll offset top. The offset shifts everything up by top times one
 * text line height (font height plus gap). Because of this, the icon scrolls away with the text.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * A text, word-wrapped to the screen, that UP and DOWN scroll a line at a time.
 */
public class ScrollDialog extends Canvas {
    private Image icon;
    private Font font;
    private String text;
    private int margin;
    private int lineGap;
    private int top;
    private int lineCount;
    
    public ScrollDialog(Display display, MIDlet midlet, Image icon, Font font, Ticker ticker, String title,
            String text, int margin, int lineGap) {
        setTitle(title);
        if (ticker != null)
            setTicker(ticker);
        this.icon = icon;
        // A null font falls back to the default font, so paint and wrap never see null.
        this.font = font != null ? font : Font.getDefaultFont();
        this.text = text;
        this.margin = margin;
        this.lineGap = lineGap;
    }
    
    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.setFont(font);
        
        // The text gets the width less a margin on each side. It is rewrapped on every paint, so a
        // change in canvas width takes effect on the next paint.
        Vector lines = wrap(getWidth() - 2 * margin);
        // keyPressed reads this count, and it stays 0 until the first paint, so DOWN does nothing
        // before that.
        lineCount = lines.size();
        // With a font height of 12, a gap of 2 and top 3, y starts 42 pixels above the margin, so
        // three lines sit above the screen.
        int y = margin - top * (font.getHeight() + lineGap);
        if (icon != null) {
            g.drawImage(icon, margin, y, Graphics.TOP | Graphics.LEFT);
            y += icon.getHeight() + lineGap;
        }
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), margin, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight() + lineGap;
        }
    }
    
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // top stays within 0 to lineCount - 1, so the last line can be scrolled up to the top but
        // no further.
        if (action == UP && top > 0)
            top--;
        else if (action == DOWN && top < lineCount - 1)
            top++;
        // The canvas is repainted even when top did not change.
        repaint();
    }
    
    /**
     * The lines of the text, broken between words where one is too long for the width.
     */
    private Vector wrap(int width) {
        Vector lines = new Vector();
        int start = 0;
        // Using <= makes empty text give one empty line and a trailing '\n' give a trailing empty
        // line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end).trim();
            // Pieces are split off the front until the rest fits.
            while (font.stringWidth(line) > width) {
                int cut = line.length() - 1;
                // cut shrinks to the longest prefix that fits, stopping at 1. Example: "hello
                // world" where only "hello wor" fits gives cut 9; the last space is at 5, so
                // "hello" is emitted and "world" goes on.
                while (cut > 1 && font.substringWidth(line, 0, cut) > width)
                    cut--;
                int space = line.lastIndexOf(' ', cut);
                if (space > 0)
                    cut = space;
                lines.addElement(line.substring(0, cut));
                // The space at cut starts the rest of the line and is trimmed away.
                line = line.substring(cut).trim();
            }
            lines.addElement(line);
            // Skips past the '\n' that ended this line.
            start = end + 1;
        }
        return lines;
    }
}
