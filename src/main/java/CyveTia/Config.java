/*
 * Holds all settings in public fields with defaults set in the constructor, and stores them with
 * DataOutputStream in two record stores. Each save method writes one group of fields as a fixed
 * record id of IRCercfg, and the field order is the record's format. Profiles are stored one per
 * record in IRCerprof, with record id equal to list index plus one. readProfiles loads every
 * record; loadProfile decodes one into the profile fields and saveProfile writes them back.
 * deleteProfile rebuilds the store so the ids stay contiguous, and each profile change refreshes
 * the profiles array.
 */
package CyveTia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The settings: records 2 to 5 of the "IRCercfg" store, and the profiles, one record each
 * in the "IRCerprof" store, in list order.
 */
public class Config {
    // Selected profile
    public int selectedProfile;
    
    // Advanced parameters
    public boolean useSp;
    public boolean msgFromSrv;
    public String encoding;
    public boolean utf8Read;
    public boolean utf8Write;
    /**
     * Static, like commandPrefix, the bot commands and the nick lists below. There is one value
     * per program, Worker reads it through the class, and every Config constructor resets it.
     */
    public static boolean useHello;
    public int extraInt;
    public int reservedInt;
    public static String commandPrefix;
    /**
     * The fifteen bot commands are picked by the number that follows commandPrefix in a message.
     * An empty one does nothing.
     */
    public static String botCommand1;
    public static String botCommand2;
    public static String botCommand3;
    public static String botCommand4;
    public static String botCommand5;
    public static String botCommand6;
    public static String botCommand7;
    public static String botCommand8;
    public static String botCommand9;
    public static String botCommand10;
    public static String botCommand11;
    public static String botCommand12;
    public static String botCommand13;
    public static String botCommand14;
    public static String botCommand15;
    public static String ownerNick;
    /**
     * Together with ownerNick, decides who may run bot commands. Nicks may be separated by spaces
     * or commas.
     */
    public static String botOpersNicks;
    
    // Interface parameters
    public boolean statusMsg;
    public boolean timestamp;
    public boolean colors;
    public boolean mircColors;
    /**
     * Values 0 to 2 index FONT_SIZES in ChatWindow; any other value gives the default font.
     */
    public int fontSize;
    
    // Proxy parameters
    public boolean useProxy;
    public String proxyServer;
    public int proxyPort;
    public String proxyPassword;
    /**
     * Seconds that Worker waits after an empty proxy poll. Zero or less means poll again at once.
     */
    public int proxyOut;
    
    // The loaded profile
    public String profileName;
    public String nick;
    public String secondNick;
    public String server;
    public int port;
    public String channels;
    public String ident;
    public String realName;
    public String nickservPassword;
    public String quitMessage;
    public String password;
    
    /**
     * One name per IRCerprof record, in list order, filled by getProfileNames.
     */
    public String[] profiles;
    
    public Config() {
        // -1 means no profile is selected. deleteProfile returns to -1 when the selected profile
        // is removed.
        selectedProfile = -1;
        
        useSp = false;
        msgFromSrv = true;
        encoding = "UTF-8";
        utf8Read = false;
        utf8Write = false;
        useHello = false;
        extraInt = 0;
        reservedInt = 0;
        commandPrefix = "!";
        botCommand1 = "";
        botCommand2 = "";
        botCommand3 = "";
        botCommand4 = "";
        botCommand5 = "";
        botCommand6 = "";
        botCommand7 = "";
        botCommand8 = "";
        botCommand9 = "";
        botCommand10 = "";
        botCommand11 = "";
        botCommand12 = "";
        botCommand13 = "";
        botCommand14 = "";
        botCommand15 = "";
        ownerNick = "";
        botOpersNicks = "";
        
        statusMsg = true;
        timestamp = true;
        colors = true;
        mircColors = true;
        fontSize = 1;
        
        useProxy = false;
        proxyServer = "";
        proxyPort = 8080;
        proxyPassword = "";
        proxyOut = 5;
        
        profiles = new String[0];
        // Index -1 only resets the profile fields, so a new Config starts with a blank profile on
        // port 6667 without reading the store.
        loadProfile(-1);
    }
    
    public void saveProfiles() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(selectedProfile);
            // Record 2 holds only selectedProfile, as a single int.
            setRecord(2, baos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void saveAdvanced() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // This write order is the layout of record 3; reordering fields changes how existing
            // records read.
            dos.writeBoolean(useSp);
            dos.writeBoolean(msgFromSrv);
            dos.writeUTF(encoding);
            dos.writeBoolean(utf8Read);
            dos.writeBoolean(utf8Write);
            dos.writeBoolean(useHello);
            dos.writeInt(extraInt);
            dos.writeInt(reservedInt);
            dos.writeUTF(commandPrefix);
            dos.writeUTF(botCommand1);
            dos.writeUTF(botCommand2);
            dos.writeUTF(botCommand3);
            dos.writeUTF(botCommand4);
            dos.writeUTF(botCommand5);
            dos.writeUTF(botCommand6);
            dos.writeUTF(botCommand7);
            dos.writeUTF(botCommand8);
            dos.writeUTF(botCommand9);
            dos.writeUTF(botCommand10);
            dos.writeUTF(botCommand11);
            dos.writeUTF(botCommand12);
            dos.writeUTF(botCommand13);
            dos.writeUTF(botCommand14);
            dos.writeUTF(botCommand15);
            dos.writeUTF(ownerNick);
            dos.writeUTF(botOpersNicks);
            setRecord(3, baos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void saveInterface() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(statusMsg);
            dos.writeBoolean(timestamp);
            dos.writeBoolean(colors);
            dos.writeBoolean(mircColors);
            dos.writeInt(fontSize);
            setRecord(4, baos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void saveProxy() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(useProxy);
            dos.writeUTF(proxyServer);
            dos.writeInt(proxyPort);
            dos.writeUTF(proxyPassword);
            dos.writeInt(proxyOut);
            setRecord(5, baos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * RecordStore.setRecord replaces an existing record, so this can only update ids that already
     * exist in IRCercfg. The store is opened and closed on every save.
     */
    private static void setRecord(int id, ByteArrayOutputStream baos) throws Exception {
        RecordStore cfgStore = RecordStore.openRecordStore("IRCercfg", true);
        byte[] b = baos.toByteArray();
        cfgStore.setRecord(id, b, 0, b.length);
        cfgStore.closeRecordStore();
    }
    
    /**
     * Reads the names of all profiles into profiles and returns them.
     */
    public String[] getProfileNames() {
        Vector records = readProfiles();
        profiles = new String[records.size()];
        for (int i = 0; i < profiles.length; i++) {
            try {
                // Each profile record begins with its name written by writeUTF, so one readUTF
                // returns the name. An unreadable record gets "" so the array still has one entry
                // per record.
                profiles[i] = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i))).readUTF();
            } catch (Exception e) {
                profiles[i] = "";
            }
        }
        return profiles;
    }
    
    /**
     * Fills the profile fields from profile i, or with the values of a new profile when there
     * is no such profile.
     */
    public void loadProfile(int i) {
        profileName = "";
        nick = "";
        secondNick = "";
        server = "";
        port = 6667;
        channels = "";
        ident = "";
        realName = "";
        nickservPassword = "";
        quitMessage = "";
        password = "";
        
        if (i < 0)
            return;
        Vector records = readProfiles();
        if (i >= records.size())
            return;
        try {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
            // The read order must mirror the write order in saveProfile field for field.
            profileName      = dataIn.readUTF();
            nick             = dataIn.readUTF();
            secondNick       = dataIn.readUTF();
            server           = dataIn.readUTF();
            port             = dataIn.readInt();
            channels         = dataIn.readUTF();
            ident            = dataIn.readUTF();
            realName         = dataIn.readUTF();
            nickservPassword = dataIn.readUTF();
            quitMessage      = dataIn.readUTF();
            password         = dataIn.readUTF();
            dataIn.close();
        } catch (Exception e) {
            // If reading fails partway, the fields already read keep their loaded values and the
            // rest stay blank.
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the profile fields over profile i, or as a new last profile when there is no
     * such profile.
     */
    public void saveProfile(int i) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(profileName);
            dos.writeUTF(nick);
            dos.writeUTF(secondNick);
            dos.writeUTF(server);
            dos.writeInt(port);
            dos.writeUTF(channels);
            dos.writeUTF(ident);
            dos.writeUTF(realName);
            dos.writeUTF(nickservPassword);
            dos.writeUTF(quitMessage);
            dos.writeUTF(password);
            byte[] b = baos.toByteArray();
            
            RecordStore profStore = RecordStore.openRecordStore("IRCerprof", true);
            // List index i is record id i+1. Any other i, including -1, appends, so the new
            // profile becomes the last entry.
            if (i >= 0 && i < profStore.getNumRecords())
                profStore.setRecord(i + 1, b, 0, b.length);
            else
                profStore.addRecord(b, 0, b.length);
            profStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Refreshes profiles so the list shows a renamed or added profile.
        getProfileNames();
    }
    
    /**
     * Removes profile i; the store is written anew so that the others keep ids 1 to n-1.
     */
    public void deleteProfile(int i) {
        Vector records = readProfiles();
        if (i < 0 || i >= records.size())
            return;
        records.removeElementAt(i);
        try {
            // Deleting the whole store and adding the remaining records again restarts ids at 1,
            // since MIDP does not reuse record ids. readProfiles relies on ids running from 1 to n
            // without gaps.
            RecordStore.deleteRecordStore("IRCerprof");
            RecordStore profStore = RecordStore.openRecordStore("IRCerprof", true);
            for (int n = 0; n < records.size(); n++) {
                byte[] b = (byte[]) records.elementAt(n);
                profStore.addRecord(b, 0, b.length);
            }
            profStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Keeps selectedProfile on the same profile. With 4 profiles and 2 selected, deleting 0
        // moves it to 1, and deleting 2 itself clears it to -1.
        if (selectedProfile == i)
            selectedProfile = -1;
        else if (selectedProfile > i)
            selectedProfile--;
        saveProfiles();
        getProfileNames();
    }
    
    private static Vector readProfiles() {
        Vector records = new Vector();
        try {
            RecordStore profStore = RecordStore.openRecordStore("IRCerprof", true);
            // Reads ids 1 to getNumRecords in order, so the vector index matches the list index.
            for (int id = 1; id <= profStore.getNumRecords(); id++)
                records.addElement(profStore.getRecord(id));
            profStore.closeRecordStore();
        } catch (Exception e) {
            // On failure the records read so far are returned, which can be none.
            e.printStackTrace();
        }
        return records;
    }
}
