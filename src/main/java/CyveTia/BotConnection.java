package CyveTia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * What a connection to the IRC server does, whatever it goes through: it counts the bytes that
 * go in and out and turns lines into bytes and back in the chosen encoding.
 */
public abstract class BotConnection {
    protected String encoding;
    protected boolean utf8Read;
    protected boolean utf8Write;
    protected boolean connected;
    
    private int bytesIn;
    private int bytesOut;
    
    private ByteArrayOutputStream line;
    private Vector lines;
    
    public BotConnection(String encoding) {
        this.encoding = encoding;
        line = new ByteArrayOutputStream();
        lines = new Vector();
    }
    
    public abstract void connect(String host, int port) throws IOException;
    
    /**
     * Returns the next line without its CR/LF, "" when none has arrived yet, or null when the
     * server closed the connection.
     */
    public abstract String readLine() throws IOException;
    
    public abstract void close();
    
    protected abstract void write(byte[] data) throws IOException;
    
    public boolean isConnected() {
        return connected;
    }
    
    public void setUtf8(boolean utf8Read, boolean utf8Write) {
        this.utf8Read = utf8Read;
        this.utf8Write = utf8Write;
    }
    
    public int getBytesIn() {
        return bytesIn;
    }
    
    public int getBytesOut() {
        return bytesOut;
    }
    
    /**
     * Writes the text and returns it without its CR/LF, or null when it could not be written.
     */
    public synchronized String send(String text) {
        try {
            // The count grows only after write succeeds, so a failed write leaves getBytesOut as
            // it was and send returns null.
            byte[] b = text.getBytes(utf8Write ? "UTF-8" : encoding);
            write(b);
            bytesOut += b.length;
        } catch (Exception e) {
            return null;
        }
        // Only the returned copy loses its trailing CR and LF; "PING\r\n" is sent whole and comes
        // back as "PING".
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r'))
            end--;
        return text.substring(0, end);
    }
    
    /**
     * Takes received bytes; each complete line waits for nextLine.
     */
    protected void received(byte[] b, int length) throws IOException {
        bytesIn += length;
        // A line ends only at LF. CR is dropped wherever it appears. Bytes after the last LF stay
        // in line until a later call completes the line.
        for (int i = 0; i < length; i++) {
            if (b[i] == '\n') {
                // Each line is decoded as a whole, so a multibyte UTF-8 char split across two
                // reads is joined before decoding.
                lines.addElement(new String(line.toByteArray(), utf8Read ? "UTF-8" : encoding));
                line.reset();
            } else if (b[i] != '\r') {
                line.write(b[i]);
            }
        }
    }
    
    /**
     * Gives the oldest line first. Null means no complete line is queued, not that the connection
     * closed.
     */
    protected String nextLine() {
        if (lines.isEmpty())
            return null;
        String s = (String) lines.elementAt(0);
        lines.removeElementAt(0);
        return s;
    }
}
