/*
 * Walks the Misc submenu. About and Agreement must show their texts in a ScrollDialog, Update must
 * show news fetched from a local file server, and Ok, Yeah and Back must return to the submenu and
 * then the main menu.
 */
package CyveTia;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;

import org.junit.Test;

import app.ui.ScrollDialog;

public class MiscTest {
    @Test
    public void aboutAgreementUpdateAndBack() throws Exception {
        int port = Phone.freePort();
        Process server = Phone.serve(port, Phone.java(), "stubs/UpdateServer.java", "" + port, "stubs/www");
        // These properties send the MIDlet's HTTP requests to the stub server, which serves files
        // from stubs/www by path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        try {
            Phone phone = new Phone("misc");
            phone.select("cmdmisc");
            List misc = (List) phone.screen();
            phone.select("About");
            assertEquals(CyveTia_2.strings.get("abouttext"), text(phone));
            phone.press("Ok");
            assertSame(misc, phone.screen());
            phone.select("Agreement");
            assertEquals(CyveTia_2.strings.get("agreementtext"), text(phone));
            phone.press("Ok");
            phone.select("Update");
            // The fetched news must begin with its heading line.
            assertTrue(text(phone).startsWith("Новости DropMe\n"));
            phone.press("Yeah");
            assertSame(misc, phone.screen());
            phone.press("cmdback");
            assertSame(CyveTia_2.mainMenu, phone.screen());
        } finally {
            System.clearProperty("http.proxyHost");
            server.destroy();
        }
    }

    private static String text(Phone phone) throws Exception {
        // Reads the dialog's private text so the test can compare it without drawing the canvas.
        Field text = ScrollDialog.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(phone.screen());
    }
}
