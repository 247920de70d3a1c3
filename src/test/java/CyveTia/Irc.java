package CyveTia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A plain IRC client for the tests, and the real ngircd that it talks to.
 */
class Irc {
    private final Socket socket;
    private final BufferedReader in;
    private final OutputStream out;

    /** Starts ngircd on 127.0.0.1 and that port, with a config of its own. */
    static Process server(int port) throws Exception {
        File conf = new File("target/ngircd-" + port + ".conf");
        FileWriter writer = new FileWriter(conf);
        // MaxConnectionsIP = 0 lifts the per-address limit so that many local clients can connect.
        // Ident and DNS lookups are off so registration is not held up.
        writer.write("[Global]\nName = irc.test\nListen = 127.0.0.1\nPorts = " + port + "\nMotdPhrase = test\n"
                + "[Limits]\nMaxConnectionsIP = 0\n[Options]\nIdent = no\nPAM = no\nDNS = no\n");
        writer.close();
        // -n keeps ngircd in the foreground, so this Process is the server and destroy stops it.
        return Phone.serve(port, "/usr/sbin/ngircd", "-n", "-f", conf.getAbsolutePath());
    }

    /** Registers with the nick and joins the channel. */
    Irc(int port, String nick, String channel) throws Exception {
        socket = new Socket("127.0.0.1", port);
        // The 15-second read timeout makes waitFor throw instead of hanging when a line never
        // comes.
        socket.setSoTimeout(15000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        out = socket.getOutputStream();
        send("NICK " + nick);
        send("USER " + nick + " 0 * :" + nick);
        // 001 ends registration, and 366 ends the names list that follows a JOIN.
        waitFor(" 001 ");
        send("JOIN " + channel);
        waitFor(" 366 ");
    }

    void send(String line) throws Exception {
        out.write((line + "\r\n").getBytes("UTF-8"));
        out.flush();
    }

    /** The next line that holds the text; lines before it are passed over. */
    String waitFor(String text) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            // Answering PINGs while waiting stops the server from dropping a client that waits a
            // long time.
            if (line.startsWith("PING "))
                send("PONG " + line.substring(5));
            else if (line.contains(text))
                return line;
        }
        throw new AssertionError("closed before " + text);
    }

    void close() throws Exception {
        socket.close();
    }
}
