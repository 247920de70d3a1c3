package CyveTia;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator does, with the record stores in a folder of its own, and
 * presses its keys through the listeners that the code set.
 */
class Phone {
    final File home;
    CyveTia_2 midlet;

    Phone(String name) throws Exception {
        // The nanoTime suffix gives each phone fresh record stores, even for a name used in an
        // earlier run.
        home = new File("target/phones/" + name + "-" + System.nanoTime());
        home.mkdirs();
        start();
    }

    /** A start, or a restart on the same record stores. */
    void start() throws Exception {
        // This must be set before Headless starts, because MicroEmulator places its record stores
        // under user.home.
        System.setProperty("user.home", home.getAbsolutePath());
        // MicroEmulator keeps the folder of the first start; each phone has its own
        Field meHome = org.microemu.app.Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, null);
        // "file" keeps the record stores on disk, so a later start() reads what this run stored.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "CyveTia.CyveTia_2"});
        midlet = (CyveTia_2) MIDletBridge.getCurrentMIDlet();
    }

    /** The screen shown once the events waiting on the display have run. */
    Displayable screen() throws InterruptedException {
        final Object done = new Object();
        // done stays locked until wait releases it, so the notify cannot come before the wait.
        // callSerially runs only after the events already queued.
        synchronized (done) {
            midlet.display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            // After 5 s the current screen is returned anyway.
            done.wait(5000);
        }
        return midlet.display.getCurrent();
    }

    /** Presses the soft key whose label is the text of that key. */
    void press(String key) throws Exception {
        Displayable screen = screen();
        // Labels are looked up through strings, so a key with no text matches a label equal to the
        // key itself.
        String label = CyveTia_2.strings.get(key);
        // The commands and listener are taken through reflection, and the listener is called
        // directly instead of going through key events.
        Vector commands = (Vector) call(screen, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                ((CommandListener) call(screen, "getCommandListener")).commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no " + label + " on " + screen.getTitle());
    }

    /** Selects the item of the list shown whose text is that of the key. */
    void select(String key) throws Exception {
        List list = (List) screen();
        String label = CyveTia_2.strings.get(key);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                // The selection is set before the listener runs, so the listener reads the chosen
                // index.
                list.setSelectedIndex(i, true);
                ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no " + label + " in " + list.getTitle());
    }

    /** Types the text into the field of the form shown whose label is the text of the key. */
    void type(String key, String text) throws Exception {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++) {
            if (CyveTia_2.strings.get(key).equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no " + key + " in " + form.getTitle());
    }

    /** The item of the form shown at that place. */
    Item item(int i) throws Exception {
        return ((Form) screen()).get(i);
    }

    Config config() throws Exception {
        Field config = CyveTia_2.class.getDeclaredField("config");
        config.setAccessible(true);
        return (Config) config.get(null);
    }

    static int freePort() throws Exception {
        // Port 0 gets a free port. It is closed before use, so another process could take it in
        // the meantime.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Starts a server on this machine and waits until its port takes connections. */
    static Process serve(int port, String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        // Waits up to 200 × 100 ms = 20 s. Each probe is a real connection to the new server.
        for (int i = 0; i < 200; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return process;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // The process is stopped so that it does not outlive a failed start.
        process.destroy();
        throw new AssertionError("nothing listens on " + port + " for " + command[0]);
    }

    static String java() {
        return System.getProperty("java.home") + "/bin/java";
    }

    private static Object call(Displayable screen, String name) throws Exception {
        Method method = Displayable.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(screen);
    }
}
