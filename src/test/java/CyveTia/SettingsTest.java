/*
 * Checks the settings screens and that their values survive a restart. Phone.start reruns the
 * MIDlet on the same record store folder, and each Phone has a folder of its own, so tests share
 * no stores.
 */
package CyveTia;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void firstStartMakesTheStoresAndShowsTheMenu() throws Exception {
        Phone phone = new Phone("start");
        List menu = (List) phone.screen();
        // The keys of the main menu items, in the expected order.
        String[] items = {"Connect", "Profiles", "Advanced", "Interface", "Proxy", "cmdmisc", "Exit"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++)
            assertEquals(CyveTia_2.strings.get(items[i]), menu.getString(i));

        RecordStore cfg = RecordStore.openRecordStore("IRCercfg", false);
        // The first record of the config store begins with a UTF-encoded version string, and the
        // store holds 5 records.
        assertEquals("0.2.1", new DataInputStream(new ByteArrayInputStream(cfg.getRecord(1))).readUTF());
        assertEquals(5, cfg.getNumRecords());
        cfg.closeRecordStore();
        // With false, openRecordStore throws if the store is missing, so this line checks that the
        // profile store was created.
        RecordStore.openRecordStore("IRCerprof", false).closeRecordStore();
    }

    @Test
    public void profilesAreAddedEditedSelectedAndDeleted() throws Exception {
        Phone phone = new Phone("profiles");
        phone.select("Profiles");
        addProfile(phone, "one", "botone");
        addProfile(phone, "two", "bottwo");
        ((List) phone.screen()).setSelectedIndex(1, true);
        phone.press("SetProfile");
        phone.type("Nick", "botzwei");
        // Renames the nick of profile "two", the one selected at index 1.
        phone.press("Ok");
        // Choosing a profile by name makes it the selected one and returns to the main menu.
        phone.select("two");
        assertEquals(1, phone.config().selectedProfile);
        assertTrue(phone.screen() == CyveTia_2.mainMenu);

        phone.select("Profiles");
        ((List) phone.screen()).setSelectedIndex(0, true);
        // Deletes profile "one", so "two" moves to index 0. After the restart the selected index
        // must be 0.
        phone.press("DelProfile");
        phone.press("AddProfile");
        phone.press("Ok");
        // Confirming a new profile with no nick is refused with an alert.
        assertEquals("Nick must be set", ((Alert) phone.screen()).getString());

        // The restart rereads the stores, and the refused profile must not appear.
        phone.start();
        assertEquals(0, phone.config().selectedProfile);
        assertEquals("botzwei", phone.config().nick);
        phone.select("Profiles");
        List profiles = (List) phone.screen();
        assertEquals(1, profiles.size());
        assertEquals("two", profiles.getString(0));
        assertTrue(profiles.isSelected(0));
    }

    private static void addProfile(Phone phone, String name, String nick) throws Exception {
        phone.press("AddProfile");
        phone.type("ProfileName", name);
        phone.type("Nick", nick);
        phone.press("Ok");
    }

    @Test
    public void advancedInterfaceAndProxySettingsSurviveARestart() throws Exception {
        Phone phone = new Phone("settings");
        phone.select("Advanced");
        ((ChoiceGroup) phone.item(0)).setSelectedIndex(4, true);
        ((ChoiceGroup) phone.item(1)).setSelectedIndex(4, true);
        phone.type("botopersnicks", "alice, bob");
        // The field whose label key is "1" holds bot command 1.
        phone.type("1", "PRIVMSG #chan :done");
        phone.press("Ok");
        phone.select("Interface");
        ((ChoiceGroup) phone.item(0)).setSelectedIndex(1, false);
        ((ChoiceGroup) phone.item(1)).setSelectedIndex(3, true);
        phone.press("Ok");
        phone.select("Proxy");
        ((ChoiceGroup) phone.item(0)).setSelectedIndex(0, true);
        phone.type("ProxyServer", "gateway.example");
        phone.type("proxyout", "9");
        phone.press("Ok");
        phone.select("Proxy");
        phone.type("ProxyServer", "cancelled.example");
        // A cancelled edit must not be saved, so the proxy server stays as set before.
        phone.press("Cancel");

        phone.start();
        Config config = phone.config();
        assertTrue(Config.useHello);
        assertEquals("Windows-1251", config.encoding);
        assertEquals("alice, bob", Config.botOpersNicks);
        assertEquals("PRIVMSG #chan :done", Config.botCommand1);
        assertFalse(config.timestamp);
        assertEquals(3, config.fontSize);
        assertTrue(config.useProxy);
        assertEquals("gateway.example", config.proxyServer);
        assertEquals(9, config.proxyOut);
        // The proxy port was never typed, so its default value is the one that must be kept.
        assertEquals(8080, config.proxyPort);
    }
}
