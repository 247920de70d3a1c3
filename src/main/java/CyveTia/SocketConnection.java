/*
 * Implements BotConnection over a direct socket. connect opens it, setting keep-alive when useSp
 * is true. readLine blocks, reading up to 512 bytes at a time into BotConnection, until a complete
 * line is buffered.
 */
package CyveTia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * A direct TCP connection to the IRC server.
 */
public class SocketConnection extends BotConnection {
    private boolean useSp;
    private javax.microedition.io.SocketConnection socket;
    private InputStream in;
    private OutputStream out;
    
    public SocketConnection(boolean useSp, String encoding) {
        super(encoding);
        this.useSp = useSp;
    }
    
    public void connect(String host, int port) throws IOException {
        socket = (javax.microedition.io.SocketConnection) Connector.open("socket://" + host + ":" + port);
        if (useSp)
            socket.setSocketOption(javax.microedition.io.SocketConnection.KEEPALIVE, 1);
        in = socket.openInputStream();
        out = socket.openOutputStream();
        connected = true;
    }
    
    public String readLine() throws IOException {
        byte[] b = new byte[512];
        String s;
        while ((s = nextLine()) == null) {
            // read blocks, so this readLine never returns "": it returns a line, or null at end of
            // stream.
            int n = in.read(b);
            if (n < 0) {
                connected = false;
                return null;
            }
            received(b, n);
        }
        return s;
    }
    
    protected void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }
    
    public void close() {
        connected = false;
        try {
            // With no socket opened there is nothing to close, and only connected is cleared.
            if (socket != null) {
                in.close();
                out.close();
                socket.close();
            }
        } catch (IOException e) {
        }
    }
}
