/*
 * Runs the MIDlet end to end against a local IRC server, and against an HTTP gateway stub for the
 * proxy case; both are started once for the class and destroyed after it. Each test joins plain
 * IRC clients to #dm, sets up the phone's bot profile, picks menu items through Phone, and then
 * waits for what the bot sends or for the Status window lines. The clients are closed after each
 * test.
 */
package CyveTia;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ConnectTest {
    static int port;
    static int gatewayPort;
    static Process server;
    static Process gateway;

    @BeforeClass
    public static void startServers() throws Exception {
        port = Phone.freePort();
        server = Irc.server(port);
        gatewayPort = Phone.freePort();
        // The gateway runs as a Java source file with its port and password. The proxy test must
        // give the same password.
        gateway = Phone.serve(gatewayPort, Phone.java(), "stubs/Gateway.java", "" + gatewayPort, "secret");
    }

    @AfterClass
    public static void stopServers() {
        server.destroy();
        gateway.destroy();
    }

    /**
     * JUnit makes a new instance for each test, so this list holds only the current test's
     * clients.
     */
    final java.util.List<Irc> clients = new java.util.ArrayList<>();

    Irc client(String nick) throws Exception {
        clients.add(new Irc(port, nick, "#dm"));
        return clients.get(clients.size() - 1);
    }

    @After
    public void closeClients() throws Exception {
        for (Irc client : clients)
            client.close();
    }

    /** A phone whose profile is a bot on this server, in #dm, with alice its owner. */
    static Phone bot(String nick, int port) throws Exception {
        Phone phone = new Phone(nick);
        Config config = phone.config();
        config.nick = nick;
        // The first test keeps the first nick busy, so the bot has to fall back to this one.
        config.secondNick = nick + "2";
        config.server = "127.0.0.1";
        config.port = port;
        config.channels = "#dm";
        config.quitMessage = "see you";
        // These are static Config fields, set on the class rather than on the profile.
        Config.ownerNick = "alice";
        Config.botOpersNicks = "carol, Bob";
        // The tests expect these texts for !1 and !3, and botCommand2 is not set.
        Config.botCommand1 = "PRIVMSG #dm :done";
        Config.botCommand3 = "PRIVMSG #dm :three";
        return phone;
    }

    @Test
    public void connectTakesTheSecondNickJoinsAndShowsTheChannel() throws Exception {
        Irc alice = client("alice");
        // Holds the nick "dropme" so the bot cannot take it.
        client("dropme");
        Phone phone = bot("dropme", port);
        phone.select("Connect");
        // The first line prefixed with the bot's second nick shows it registered under "dropme2".
        alice.waitFor(":dropme2!");
        alice.send("PRIVMSG #dm :hello bot");
        alice.send("PRIVMSG #dm :!1");
        alice.waitFor("PRIVMSG #dm :done");
        // chatWindow is a private static field, so no object is given.
        ChatWindow chat = (ChatWindow) field(CyveTia_2.class, null, "chatWindow");
        String lines = field(ChatWindow.Window.class, chat.getWindow("#dm"), "lines").toString();
        assertTrue(lines, lines.contains("<alice> hello bot"));
    }

    @Test
    public void onlyTheOwnerAndOperatorsRunCommandsAndJoinersAreGreeted() throws Exception {
        Irc alice = client("alice");
        Phone phone = bot("cmdbot", port);
        Config.useHello = true;
        phone.select("Connect");
        alice.waitFor(":cmdbot!");
        Irc bob = client("bob");
        // The greeting for a joiner ends with the Hello text and the joiner's nick.
        assertTrue(alice.waitFor("PRIVMSG #dm :").endsWith(CyveTia_2.strings.get("Hello") + " bob"));
        Irc eve = client("eve");
        alice.waitFor(CyveTia_2.strings.get("Hello") + " eve");
        eve.send("PRIVMSG #dm :!1");
        bob.send("PRIVMSG #dm :!2");
        bob.send("PRIVMSG #dm :!3");
        // The next bot line must be command 3's text. So eve, who is neither owner nor operator,
        // gets nothing for !1, and bob's !2 sends nothing. Bob must still count as an operator
        // even though the list spells his nick "Bob".
        assertTrue(alice.waitFor(":cmdbot!").endsWith("PRIVMSG #dm :three"));
    }

    @Test
    public void disconnectAndExitSendQuit() throws Exception {
        Irc alice = client("alice");
        Phone phone = bot("quitbot", port);
        phone.select("Connect");
        alice.waitFor(":quitbot!");
        phone.press("Disconnect");
        // Disconnect sends QUIT with the profile's quit message and then returns to the main menu.
        assertTrue(alice.waitFor(":quitbot!").contains("QUIT :\"see you"));
        assertSame(CyveTia_2.mainMenu, phone.screen());

        phone.select("Connect");
        alice.waitFor(":quitbot!");
        // Exit is on the main menu, so that menu is shown directly.
        phone.midlet.display.setCurrent(CyveTia_2.mainMenu);
        phone.select("Exit");
        // Exit quits with a fixed text, not the profile's quit message.
        assertTrue(alice.waitFor(":quitbot!").contains("QUIT :\" This bot was died"));
        // After Exit, this MIDlet is no longer the current one.
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aClosedPortIsReportedInTheStatusWindow() throws Exception {
        // A fresh free port has no listener, so the connection is refused.
        Phone phone = bot("nobody", Phone.freePort());
        phone.select("Connect");
        String status = statusWhenDisconnected();
        assertTrue(status, status.contains("Connection refused"));
    }

    @Test
    public void theProxyCarriesTheBotAndRefusesAWrongPassword() throws Exception {
        Irc alice = client("alice");
        Phone phone = bot("proxybot", port);
        Config config = phone.config();
        config.useProxy = true;
        config.proxyServer = "127.0.0.1";
        config.proxyPort = gatewayPort;
        config.proxyPassword = "secret";
        phone.select("Connect");
        alice.waitFor(":proxybot!");
        alice.send("PRIVMSG #dm :!1");
        assertTrue(alice.waitFor(":proxybot!").endsWith("PRIVMSG #dm :done"));
        phone.press("Disconnect");
        alice.waitFor(":proxybot!");

        // With the wrong password the gateway answers 403, and the test expects that code to
        // appear in the Status window.
        config.proxyPassword = "wrong";
        phone.select("Connect");
        String status = statusWhenDisconnected();
        assertTrue(status, status.contains("403"));
    }

    /** The lines of the Status window once the bot has disconnected. */
    static String statusWhenDisconnected() throws Exception {
        ChatWindow chat = (ChatWindow) field(CyveTia_2.class, null, "chatWindow");
        String lines = "";
        // Polls up to 100 times at 100 ms intervals (about 10 s) for the Disconnected text. It
        // returns the lines even without it, so a failed assertion shows them.
        for (int i = 0; i < 100 && !lines.contains(CyveTia_2.strings.get("Disconnected")); i++) {
            Thread.sleep(100);
            lines = field(ChatWindow.Window.class, chat.getWindow("Status"), "lines").toString();
        }
        return lines;
    }

    static Object field(Class<?> type, Object object, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
