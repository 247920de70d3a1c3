/*
 * Keeps every named chat window and lets the user cycle through them with Next or leave with
 * Disconnect. getWindow finds a window by name, ignoring case, or creates it, so writing to an
 * unknown name opens a new window. Each Window is a Canvas that keeps its last 100 lines. write
 * stamps and stores a line, then repaints. paint removes the colour control codes, wraps by
 * character width and draws from the newest line upward until the screen is full. write and paint
 * both lock the lines vector, because Worker writes from its own thread while paint runs on the UI
 * thread.
 */
package CyveTia;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The chat screen: a Status window, and one window for each channel or private nick.
 */
public class ChatWindow implements CommandListener {
    /**
     * Sixteen RGB values indexed by the colour number of a Ctrl-C code. paint reduces every number
     * modulo 16 first, so 99 picks entry 3.
     */
    private static final int[] MIRC_COLORS = {
        0xFFFFFF, 0x000000, 0x00007F, 0x009300, 0xFF0000, 0x7F0000, 0x9C009C, 0xFC7F00,
        0xFFFF00, 0x00FC00, 0x009393, 0x00FFFF, 0x0000FC, 0xFF00FF, 0x7F7F7F, 0xD2D2D2
    };
    /**
     * Indexed by config.fontSize. paint falls back to the default font for any value outside 0 to
     * 2.
     */
    private static final int[] FONT_SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    
    private Config config;
    private Display display;
    /**
     * Every window ever opened, in creation order. Next steps through this order, and nothing here
     * removes a window.
     */
    private Vector windows;
    private Window currentWindow;
    private Command nextCommand;
    private Command disconnectCommand;
    
    public ChatWindow(Config config, Display display) {
        this.config = config;
        this.display = display;
        windows = new Vector();
        nextCommand = new Command(CyveTia_2.strings.get("Next"), Command.SCREEN, 1);
        disconnectCommand = new Command(CyveTia_2.strings.get("Disconnect"), Command.EXIT, 2);
        // Creating Status first makes it element 0 and the screen that show() displays before any
        // other window exists.
        currentWindow = getWindow("Status");
    }
    
    public Window getCurrentWindow() {
        return currentWindow;
    }
    
    /**
     * The window of that name, made when first asked for.
     */
    public synchronized Window getWindow(String name) {
        // The method is synchronized, so two threads asking for the same new name cannot both add
        // a window.
        for (int i = 0; i < windows.size(); i++) {
            Window window = (Window) windows.elementAt(i);
            // Names are compared without case, so "#Chan" and "#chan" share one window whose title
            // keeps the spelling seen first.
            if (window.name.toLowerCase().equals(name.toLowerCase()))
                return window;
        }
        Window window = new Window(name);
        window.addCommand(nextCommand);
        window.addCommand(disconnectCommand);
        window.setCommandListener(this);
        windows.addElement(window);
        return window;
    }
    
    public void show() {
        display.setCurrent(currentWindow);
    }
    
    public void commandAction(Command command, Displayable screen) {
        if (command == nextCommand) {
            // Wraps from the last window back to the first: with 3 windows and the current one at
            // index 2, (2+1)%3 gives 0, which is Status.
            currentWindow = (Window) windows.elementAt((windows.indexOf(currentWindow) + 1) % windows.size());
            show();
        } else if (command == disconnectCommand) {
            CyveTia_2.sendQuit("QUIT :" + CyveTia_2.quitMessage);
            // Goes straight back to the main menu once the quit line has been handed to sendQuit.
            display.setCurrent(CyveTia_2.mainMenu);
        }
    }
    
    public class Window extends Canvas {
        private String name;
        /**
         * Never more than 100 entries. write and paint both lock on this vector.
         */
        private Vector lines;
        
        Window(String name) {
            this.name = name;
            lines = new Vector();
            setTitle(name);
        }
        
        /**
         * Adds a line, keeping the last 100.
         */
        public void write(String line) {
            // The stamp becomes part of the stored text. It is the 8 characters "[HH:MM] ", which
            // paint skips when it looks for a "* " line.
            if (config.timestamp) {
                Calendar now = Calendar.getInstance();
                int hour = now.get(Calendar.HOUR_OF_DAY);
                int minute = now.get(Calendar.MINUTE);
                // Each field is padded with a zero, so 9:05 becomes "[09:05] ".
                line = "[" + (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute + "] " + line;
            }
            synchronized (lines) {
                lines.addElement(line);
                // Removing the oldest entry keeps the count at 100: the 101st line pushes out the
                // first.
                if (lines.size() > 100)
                    lines.removeElementAt(0);
            }
            // The title shows the connection's byte counts, so it changes with every line written.
            setTitle(name + " " + CyveTia_2.getBytesIn() + "/" + CyveTia_2.getBytesOut());
            repaint();
        }
        
        protected void paint(Graphics g) {
            Font font = config.fontSize >= 0 && config.fontSize < 3 ?
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[config.fontSize]) : Font.getDefaultFont();
            int width = getWidth();
            int height = font.getHeight();
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, getHeight());
            
            // Drawing starts at the bottom edge and moves up one wrapped block per line, newest
            // first. It stops once y reaches the top, so lines above the screen are never
            // measured.
            int y = getHeight();
            synchronized (lines) {
                for (int i = lines.size() - 1; i >= 0 && y > 0; i--) {
                    String line = (String) lines.elementAt(i);
                    // The text without control codes, and the colours of each of its chars
                    StringBuffer text = new StringBuffer();
                    // fg and bg are sized by the raw line, which is never shorter than the
                    // stripped text, so the index text.length() always fits.
                    int[] fg = new int[line.length()];
                    int[] bg = new int[line.length()];
                    // When colours are on, lines that start with "* " after an optional
                    // 8-character stamp, as Worker.statusLine writes them, get their own plain
                    // colour. Every other line starts in black.
                    int plain = config.colors && line.startsWith("* ", config.timestamp ? 8 : 0) ? 0x009300 : 0x000000;
                    int color = plain;
                    // A value of -1 means no background fill behind the character.
                    int back = -1;
                    for (int n = 0; n < line.length(); n++) {
                        char c = line.charAt(n);
                        if (c == 3) {
                            // Ctrl-C fg[,bg]: mIRC colour numbers of one or two digits
                            int d = digits(line, n + 1);
                            int f = d > 0 ? Integer.parseInt(line.substring(n + 1, n + 1 + d)) : -1;
                            int b = -1;
                            // n moves past the foreground digits here, and past the comma and
                            // background digits below, so the loop's n++ lands on the first
                            // character after the code. For Ctrl-C followed by "4,12hi": d is 1, f
                            // is 4, b is 12, and n stops on the '2'.
                            n += d;
                            if (d > 0 && n + 1 < line.length() && line.charAt(n + 1) == ',' && (d = digits(line, n + 2)) > 0) {
                                b = Integer.parseInt(line.substring(n + 2, n + 2 + d));
                                n += d + 1;
                            }
                            // The code and its digits are consumed even when colours are off, so
                            // the numbers never appear as text.
                            if (!config.colors || !config.mircColors)
                                continue;
                            color = f < 0 ? plain : MIRC_COLORS[f % 16];
                            // A bare Ctrl-C resets both colours. A foreground-only code keeps the
                            // current background. A code with a background sets it.
                            if (f < 0 || b >= 0)
                                back = b < 0 ? -1 : MIRC_COLORS[b % 16];
                        } else if (c == 15) {
                            color = plain;
                            back = -1;
                        } else if (c >= 32) {
                            fg[text.length()] = color;
                            bg[text.length()] = back;
                            text.append(c);
                        }
                    }
                    
                    // Wrapped to the width: first how many rows, then the rows from the top
                    int rows = 1;
                    int x = 0;
                    for (int n = 0; n < text.length(); n++) {
                        int w = font.charWidth(text.charAt(n));
                        if (x > 0 && x + w > width) {
                            rows++;
                            x = 0;
                        }
                        x += w;
                    }
                    y -= rows * height;
                    int row = y;
                    x = 0;
                    for (int n = 0; n < text.length(); n++) {
                        int w = font.charWidth(text.charAt(n));
                        if (x > 0 && x + w > width) {
                            row += height;
                            x = 0;
                        }
                        // The background is filled one character cell at a time, only where a
                        // colour code set one.
                        if (bg[n] >= 0) {
                            g.setColor(bg[n]);
                            g.fillRect(x, row, w, height);
                        }
                        g.setColor(fg[n]);
                        g.drawChar(text.charAt(n), x, row, Graphics.TOP | Graphics.LEFT);
                        x += w;
                    }
                }
            }
        }
        
        /**
         * Counts at most two decimal digits from position from, stopping at the end of s. A result
         * of 0 means the Ctrl-C has no colour number.
         */
        private int digits(String s, int from) {
            int d = 0;
            while (d < 2 && from + d < s.length() && s.charAt(from + d) >= '0' && s.charAt(from + d) <= '9')
                d++;
            return d;
        }
    }
}
