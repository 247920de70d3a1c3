/*
 * Runs one IRC session on its own thread. It connects and registers with PASS, NICK and USER, then
 * loops on readLine until that returns null or throws, passing each non-empty line to handle.
 * handle splits a line into sender nick, command, parameters and trailing text. It answers PING,
 * switches to the second nick on 433 before the welcome, identifies and joins channels on 001, and
 * writes messages and events into ChatWindow windows. PRIVMSG text is also checked for bot
 * commands. activity, guarded by this object's lock, lets other threads cut short the wait between
 * proxy polls.
 */
package CyveTia;

/**
 * The bot itself: connects, registers, joins the channels, then reads the server's lines,
 * writes them into the chat windows and answers them.
 */
public class Worker extends Thread {
    private Config config;
    private BotConnection connection;
    private ChatWindow chatWindow;
    private ChatWindow.Window status;
    
    private String nick;
    /**
     * Set when 001 arrives. From then on, 433 no longer switches the nick.
     */
    private boolean welcomed;
    private boolean activity;
    
    public Worker(Config config, BotConnection connection, ChatWindow chatWindow) {
        this.config = config;
        this.connection = connection;
        this.chatWindow = chatWindow;
    }
    
    /**
     * Marks that something was sent, so that the next poll of the proxy is not put off.
     */
    public synchronized void setActivity(boolean activity) {
        this.activity = activity;
        // Wakes the wait in run so the next poll is sent at once.
        if (activity)
            notify();
    }
    
    public void run() {
        status = chatWindow.getWindow("Status");
        chatWindow.show();
        status.write(CyveTia_2.strings.get("Connecting") + " " + config.server + ":" + config.port);
        try {
            connection.connect(config.server, config.port);
            // PASS has to come before NICK and USER to count for registration.
            if (config.password.length() > 0)
                send("PASS " + config.password);
            nick = config.nick;
            send("NICK " + nick);
            // An empty ident or realName falls back to the nick: nick bob gives "USER bob 0 *
            // :bob".
            send("USER " + (config.ident.length() > 0 ? config.ident : nick) + " 0 * :"
                    + (config.realName.length() > 0 ? config.realName : nick));
            
            String line;
            while ((line = connection.readLine()) != null) {
                if (line.length() > 0) {
                    handle(line);
                } else {
                    // Nothing came through the proxy: wait before the next poll, unless
                    // something was sent
                    synchronized (this) {
                        // Waits at most proxyOut seconds; setActivity(true) wakes it early.
                        // activity is cleared afterwards, so one send shortens only one wait.
                        if (!activity && config.proxyOut > 0)
                            wait(config.proxyOut * 1000L);
                        activity = false;
                    }
                }
            }
        } catch (Exception e) {
            // The error is shown in Status, and the connection is still closed below.
            status.write(e.toString());
        }
        connection.close();
        status.write(CyveTia_2.strings.get("Disconnected"));
    }
    
    private void send(String line) {
        connection.send(line + "\r\n");
    }
    
    private void handle(String line) {
        // [:prefix] command params [:trailing]
        String from = "";
        // For ":bob!u@h PRIVMSG #c :hi", from becomes bob, command PRIVMSG, target #c and trailing
        // hi.
        if (line.startsWith(":")) {
            int space = line.indexOf(' ');
            // A prefix with no space after it has no command, so the line is dropped.
            if (space < 0)
                return;
            from = line.substring(1, space);
            line = line.substring(space + 1);
            if (from.indexOf('!') >= 0)
                from = from.substring(0, from.indexOf('!'));
        }
        String trailing = "";
        int colon = line.indexOf(" :");
        if (colon >= 0) {
            trailing = line.substring(colon + 2);
            line = line.substring(0, colon);
        }
        String command = word(line, 0);
        String target = word(line, 1);
        // last is the trailing text when there is one, otherwise the first parameter, because the
        // final parameter can arrive either way, as in "JOIN #c" or "JOIN :#c".
        String last = trailing.length() > 0 ? trailing : target;
        
        if (command.equals("PING")) {
            send("PONG :" + last);
        } else if (command.equals("433") && !welcomed && nick.equals(config.nick) && config.secondNick.length() > 0) {
            nick = config.secondNick;
            send("NICK " + nick);
        } else if (command.equals("001")) {
            welcomed = true;
            // The first parameter of 001 is the nick the server accepted, so nick follows it.
            nick = target;
            if (config.nickservPassword.length() > 0)
                send("PRIVMSG NickServ :IDENTIFY " + config.nickservPassword);
            if (config.channels.length() > 0)
                send("JOIN " + config.channels);
        } else if (command.equals("PRIVMSG")) {
            // A message to a channel goes to that channel's window; a private message goes to a
            // window named after the sender.
            chatWindow.getWindow(isChannel(target) ? target : from).write("<" + from + "> " + trailing);
            botCommand(from, trailing);
        } else if (command.equals("JOIN")) {
            // Users joining are greeted, but our own JOIN is not.
            if (!from.equals(nick) && Config.useHello)
                CyveTia_2.sendCommand("PRIVMSG " + last + " :" + CyveTia_2.strings.get("Hello") + " " + from);
            statusLine(last, "* " + from + " joins " + last);
        } else if (command.equals("PART")) {
            statusLine(target, "* " + from + " leaves " + target + " (" + trailing + ")");
        } else if (command.equals("KICK")) {
            statusLine(target, "* " + word(line, 2) + " was kicked by " + from + " (" + trailing + ")");
        } else if (command.equals("MODE")) {
            // The mode text is everything after the target plus the trailing part, trimmed.
            statusLine(target, "* " + from + " sets mode " + (line.substring(line.indexOf(target) + target.length()) + " " + trailing).trim());
        } else if (command.equals("QUIT")) {
            statusLine("Status", "* " + from + " quits (" + trailing + ")");
        } else if (command.equals("NICK")) {
            if (from.equals(nick))
                nick = last;
            statusLine("Status", "* " + from + " is now known as " + last);
        } else if (config.msgFromSrv && (command.equals("NOTICE") || (command.length() == 3 && Character.isDigit(command.charAt(0))))) {
            // start is the space after the first parameter, so a numeric is shown from its second
            // parameter on: "311 me bob u h" with trailing Bob shows "bob u h Bob".
            int start = line.indexOf(' ', command.length() + 1);
            status.write((command.equals("NOTICE") ? "-" + from + "- " : (start < 0 ? "" : line.substring(start + 1) + " ")) + trailing);
        }
    }
    
    private void statusLine(String window, String text) {
        // Any name that is not a channel, such as Status, sends the line to the Status window.
        if (config.statusMsg)
            chatWindow.getWindow(isChannel(window) ? window : "Status").write(text);
    }
    
    /**
     * The prefix and a number from 1 to 15, from the owner or a bot operator, runs that bot
     * command.
     */
    private void botCommand(String from, String text) {
        if (!text.startsWith(Config.commandPrefix) || !isBotOperator(from))
            return;
        int n;
        try {
            // "!3" and "! 3 " both give 3. Text that does not parse as a number, such as "!x", is
            // ignored.
            n = Integer.parseInt(text.substring(Config.commandPrefix.length()).trim());
        } catch (NumberFormatException e) {
            return;
        }
        String[] commands = { Config.botCommand1, Config.botCommand2, Config.botCommand3, Config.botCommand4,
                Config.botCommand5, Config.botCommand6, Config.botCommand7, Config.botCommand8, Config.botCommand9,
                Config.botCommand10, Config.botCommand11, Config.botCommand12, Config.botCommand13,
                Config.botCommand14, Config.botCommand15 };
        // Numbers outside 1 to 15 and empty commands do nothing.
        if (n >= 1 && n <= 15 && commands[n - 1].length() > 0)
            CyveTia_2.sendCommand(commands[n - 1]);
    }
    
    private static boolean isBotOperator(String from) {
        // Both lists are joined into one lowercase string padded with spaces so a whole-word
        // search works. Owner Bob and opers "a,c" give " bob a c ", and a sender "A" matches " a
        // ".
        String nicks = (Config.ownerNick + " " + Config.botOpersNicks).toLowerCase().replace(',', ' ') + " ";
        return (" " + nicks).indexOf(" " + from.toLowerCase() + " ") >= 0;
    }
    
    private static boolean isChannel(String name) {
        // Only # and & count as channel prefixes here.
        return name.startsWith("#") || name.startsWith("&");
    }
    
    /**
     * The n-th word of the line, "" when there is none.
     */
    private static String word(String line, int n) {
        int start = 0;
        // Skips n spaces and takes the word that follows. word("PRIVMSG #c x", 1) gives #c, and an
        // n beyond the last space gives "".
        for (int i = 0; i < n && start >= 0; i++) {
            start = line.indexOf(' ', start);
            if (start >= 0)
                start++;
        }
        if (start < 0)
            return "";
        int end = line.indexOf(' ', start);
        return end < 0 ? line.substring(start) : line.substring(start, end);
    }
}
