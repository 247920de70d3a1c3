/*
 * Implements BotConnection over HTTP requests to a gateway. connect opens a session and keeps the
 * id from the reply body. write posts outgoing bytes. readLine hands out lines already split
 * before it polls with a GET. Each request opens and closes its own HttpConnection. A 410 reply
 * means the IRC side has closed, and any other reply but 200 becomes an IOException.
 */
package CyveTia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Reaches the IRC server through an HTTP gateway, for phones that may open only HTTP
 * connections: /open starts a session, /send and /recv carry the bytes, /close ends it.
 */
public class ProxyConnection extends BotConnection {
    private String url;
    private String password;
    private String id;
    
    public ProxyConnection(String proxyServer, int proxyPort, String proxyPassword, String encoding) {
        super(encoding);
        // The URL ends with "/" so each request path is appended directly.
        url = "http://" + proxyServer + ":" + proxyPort + "/";
        password = proxyPassword;
    }
    
    public void connect(String host, int port) throws IOException {
        // The whole reply body, trimmed, is the session id, and every later request sends it.
        id = new String(request("open?pwd=" + encode(password) + "&host=" + encode(host) + "&port=" + port, null), "UTF-8").trim();
        connected = true;
    }
    
    public String readLine() throws IOException {
        // Buffered lines come out first, so a poll that brought several lines costs only one
        // request.
        String s = nextLine();
        if (s != null)
            return s;
        byte[] b = request("recv?id=" + encode(id), null);
        if (b == null) {
            connected = false;
            return null;
        }
        received(b, b.length);
        s = nextLine();
        // An empty poll returns "", which Worker takes as a cue to wait before polling again.
        return s == null ? "" : s;
    }
    
    protected void write(byte[] data) throws IOException {
        request("send?id=" + encode(id), data);
    }
    
    public void close() {
        connected = false;
        try {
            if (id != null)
                request("close?id=" + encode(id), null);
        } catch (IOException e) {
        }
        // Clearing id means a second close sends no request.
        id = null;
    }
    
    /**
     * GET, or POST when there is data; returns the body, or null for 410 (the IRC server closed).
     */
    private byte[] request(String path, byte[] data) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(url + path);
        try {
            if (data != null) {
                c.setRequestMethod(HttpConnection.POST);
                OutputStream out = c.openOutputStream();
                out.write(data);
                out.close();
            }
            int code = c.getResponseCode();
            if (code == HttpConnection.HTTP_GONE)
                return null;
            if (code != HttpConnection.HTTP_OK)
                throw new IOException("Proxy: " + code + " " + c.getResponseMessage());
            
            InputStream in = c.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int ch;
            // Reads one byte at a time until the end of the stream, so the whole body is kept
            // whatever its length.
            while ((ch = in.read()) != -1)
                body.write(ch);
            in.close();
            return body.toByteArray();
        } finally {
            c.close();
        }
    }
    
    /**
     * Percent-encodes the UTF-8 bytes of s, keeping only letters, digits and -_.~ as they are. A
     * space becomes %20, and the two bytes C3 A9 become %C3%A9.
     */
    private static String encode(String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt(c >> 4));
                sb.append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }
}
