/*
 * Reads a UTF-8 resource into a table of interface texts, splitting each line at its first '=' and
 * trimming both sides. load must run before get can return anything but the key itself.
 */
package lang;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The texts of the interface: a UTF-8 resource with one key=value a line.
 */
public class Strings {
    private String path;
    private Hashtable texts;
    
    public Strings(String path) {
        this.path = path;
        texts = new Hashtable();
    }
    
    public void load() {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int ch;
            // Reads character by character and drops '\r', so CRLF files give the same keys, and
            // each '\n' ends a line.
            while ((ch = reader.read()) != -1) {
                if (ch == '\n') {
                    put(line.toString());
                    line.setLength(0);
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            }
            // Stores a last line that has no '\n' after it.
            put(line.toString());
            reader.close();
        } catch (Exception e) {
            // A read failure is only printed, and the keys read so far stay; get falls back to
            // keys for the rest.
            e.printStackTrace();
        }
    }
    
    private void put(String line) {
        int eq = line.indexOf('=');
        // Lines with no '=', or with '=' first (an empty key), are skipped, and a repeated key
        // replaces the earlier one.
        if (eq > 0)
            texts.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
    }
    
    /**
     * A key with no text stands for itself.
     */
    public String get(String key) {
        String text = (String) texts.get(key);
        return text == null ? key : text;
    }
}
