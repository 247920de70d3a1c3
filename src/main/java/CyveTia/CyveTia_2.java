/*
 * Provides the settings menu and connection startup for an IRC client that runs as a MIDlet. On
 * the first start it reads a versioned configuration from the RMS record stores into a shared
 * Config, or rebuilds both stores with defaults when the stored version differs. It then shows a
 * localized main menu. Each menu entry opens a form, and the int field state records which form is
 * open, so one commandAction can route OK, Cancel and list selections back into Config and its
 * save methods. Connect builds a proxy or socket BotConnection, a ChatWindow and a Worker thread
 * that share that Config. The static send and byte-count methods let other classes use the live
 * connection.
 */
package CyveTia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import app.ui.ScrollDialog;
import lang.Strings;

public class CyveTia_2 extends MIDlet implements CommandListener {
    public Display display = Display.getDisplay(this);
    /**
     * Menu entries are matched by their localized text in commandAction, not by index, so each
     * label appended here must equal the strings.get key that commandAction compares against.
     */
    protected static List mainMenu;
    
    /**
     * Identifies the open screen: 0 main menu, 1 profiles list, 2 new-profile form, 3 edit-profile
     * form, 4 advanced form, 5 interface form, 6 proxy form; commandAction depends on it being set
     * whenever one of these screens is shown.
     */
    private int state;
    
    /**
     * Guards startApp so that a resume after pauseApp does not reload the configuration or reset
     * the menu and state.
     */
    private boolean started;
	
    public static Strings strings;
    public static String languageCode;
    
    /**
     * These are null until Connect is chosen; sendCommand, sendQuit, getBytesIn and getBytesOut
     * dereference them without a null check, so they may only be called after a connection has
     * been built.
     */
    private static BotConnection connection;
    private static Worker worker;
    private static ChatWindow chatWindow;
    
    /**
     * Shared with ChatWindow and Worker at connect time; the forms read it to prefill their fields
     * and write it back on OK.
     */
    private static Config config;
    
    private Command connectCommand;
    private Command profilesCommand;
	private Command advancedCommand;
	private Command interfaceCommand;
    private Command proxyCommand;
    private Command exitCommand;
    private Command addProfileCommand;
    private Command setProfileCommand;
    private Command delProfileCommand; 
    private Command okCommand;
    private Command cancelCommand;
    private Command yeahCommand;
	private Command miscCommand;
	private Command backCommand;
	
	
	
	/**
	 * The form fields exist only while their form is open; they are created when the form opens
	 * and set to null when it closes, so they are valid only while state matches that form.
	 */
	private TextField nickField;
	private TextField profileNameField;
    private TextField secondNickField;
    private TextField serverField;
    private TextField portField;
    private TextField channelsField;
    private TextField identField;
    private TextField realNameField;
	private TextField quitMessageField;
    private TextField nickservPasswordField;
    private TextField passwordField;
    private TextField commandPrefixField;
    private TextField proxyServerField;
    private TextField proxyPortField;
    private TextField proxyPasswordField;
	private TextField proxyOutField;
	private TextField botCommand1Field;
	private TextField botCommand2Field;
	private TextField botCommand3Field;
    private TextField botCommand4Field;	
	private TextField botCommand5Field;
	private TextField botCommand6Field;
	private TextField botCommand7Field;
    private TextField botCommand8Field;	
	private TextField botCommand9Field;
	private TextField botCommand10Field;
	private TextField botCommand11Field;
    private TextField botCommand12Field;	
	private TextField botCommand13Field;
	private TextField botCommand14Field;
	private TextField botCommand15Field;
	private TextField ownerNickField;
	private TextField botOpersNicksField;
	
	
    
    // State-dependant
    public static String quitMessage;
    
    /**
     * Item indices in generalOptions and interfaceOptions follow the order of their append calls;
     * the OK handlers read them by those same indices.
     */
    private ChoiceGroup generalOptions;
    private ChoiceGroup interfaceOptions;
	private ChoiceGroup fontSizeOptions;
    private ChoiceGroup encodingOptions;
	private ChoiceGroup proxyOptions;
    
    private List profilesList;
	private static List aboutList;
	
	private static ScrollDialog newsForm;
    
    /**
     * The strings must be loaded before the menu and commands are built, because every label is
     * taken from them.
     */
    public CyveTia_2() {
        strings = new Strings("/etc/lng.rus");
        languageCode = "rus";
        strings.load();
        
        mainMenu = new List("DropMe", List.IMPLICIT);
        mainMenu.setCommandListener(this);
        
        mainMenu.append(strings.get("Connect"),  null);
        mainMenu.append(strings.get("Profiles"), null);
		mainMenu.append(strings.get("Advanced"), null);
		mainMenu.append(strings.get("Interface"), null);
		mainMenu.append(strings.get("Proxy"),    null);
		mainMenu.append(strings.get("cmdmisc"),  null);
        mainMenu.append(strings.get("Exit"),     null);
        
        mainMenu.setCommandListener(this);
        
        connectCommand      = new Command(strings.get("Connect"),       Command.OK,     1);
        profilesCommand     = new Command(strings.get("Profiles"),      Command.SCREEN, 2);
		advancedCommand     = new Command(strings.get("Advanced"),      Command.SCREEN, 3);
		interfaceCommand    = new Command(strings.get("Interface"),     Command.SCREEN, 4);
        proxyCommand        = new Command(strings.get("Proxy"),         Command.SCREEN, 5);
		miscCommand         = new Command(strings.get("cmdmisc"),       Command.SCREEN, 9);
        exitCommand         = new Command(strings.get("Exit"),          Command.EXIT,   6);
        addProfileCommand   = new Command(strings.get("AddProfile"),    Command.SCREEN, 2);
        setProfileCommand   = new Command(strings.get("SetProfile"),    Command.SCREEN, 3);
        delProfileCommand   = new Command(strings.get("DelProfile"),    Command.SCREEN, 4);
        okCommand           = new Command(strings.get("Ok"),            Command.OK,     1);
        cancelCommand       = new Command(strings.get("Cancel"),        Command.EXIT, 10);
        yeahCommand         = new Command(strings.get("Yeah"),          Command.OK,     1);
		backCommand         = new Command(strings.get("cmdback"),       Command.EXIT, 2);
        
        // Created here so startApp has an object to read the stored values into; a freshly
        // constructed Config supplies the defaults saved when the stores are rebuilt.
        config              = new Config();
        started             = false;
    }
    
    /**
     * Record layout of the configuration store: record 1 holds the version string, record 2 the
     * selected profile, record 3 the advanced settings, record 4 the interface settings and record
     * 5 the proxy settings, each written with DataOutputStream.
     */
    public void startApp() {
        if (!started) {
            /* Loading configuration */
            try {
                RecordStore cfgStore = RecordStore.openRecordStore("IRCercfg", true);
                String cfgVersion = ""; 
                /* Here we check either the stored version is equal to current version or not.
                 * If it's not then the configuration should be re-written from scratch; */
                
                // Determining stored version
                cfgStore.getNumRecords();
                // On a new, empty store getRecord(1) throws, which leaves cfgVersion empty and so
                // forces the rebuild branch.
                try {
                    byte[] b = cfgStore.getRecord(1);
                    DataInputStream version = new DataInputStream(new ByteArrayInputStream(b));
                    cfgVersion = version.readUTF();
                } catch (Exception e) {}
                
                /* Re-writing of the configuration should be here
                 * if the variable cfgVersion differs from the current
                 * version of the program;
                 */
                if (!cfgVersion.equals("0.2.1")) {
                    // The store is closed first because RMS refuses to delete a record store that
                    // is still open.
                    cfgStore.closeRecordStore();
                    
                    /* Removing old records: */
                    try {
                        // Each failure is ignored, for example when the profiles store does not
                        // yet exist.
                        RecordStore.deleteRecordStore("IRCercfg");
                        RecordStore.deleteRecordStore("IRCerprof");
                    } catch (Exception e){};
                    
                    // After deletion the store is recreated empty, so the five addRecord calls
                    // below receive IDs 1 to 5 in order, matching the record numbers the else
                    // branch reads.
                    cfgStore = RecordStore.openRecordStore("IRCercfg", true);
                    
                    /* "Version" recordStore */
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    
                    dos.writeUTF("0.2.1");
                    // The bytes are taken before the stream is closed; DataOutputStream writes
                    // straight to the ByteArrayOutputStream, so nothing is left buffered.
                    byte b[] = baos.toByteArray();
                    dos.close();
                    cfgStore.addRecord(b, 0, b.length);
                    
                    /* Empty records for space alloaction: */
                    b = new byte[0];
                    /* To easy access for records, first 5 records of data file displayed as 1 to 5 */
                    /* SelectedProfile: */
                    cfgStore.addRecord(b, 0, b.length);        
                    /* Advanced parameters: */
                    cfgStore.addRecord(b, 0, b.length);
                    /* Interface parameters: */
                    cfgStore.addRecord(b, 0, b.length);
                    /* Proxy parameters: */
                    cfgStore.addRecord(b, 0, b.length);
                    
                    // The else branch reads records 2 to 5 field by field in a fixed order, so any
                    // field added there must be written at the same position by the matching save
                    // method, or every later field will be misread.
                    config.saveProfiles();
                    config.saveAdvanced();
                    config.saveInterface();
                    config.saveProxy();
                    
                } else {
                    /* Loading configuration */
                    DataInputStream dataIn;
                    // SelectedProfile
                    dataIn = new DataInputStream(new ByteArrayInputStream(cfgStore.getRecord(2)));
                    // DataInputStream reads in sequence, so each group below must be read in the
                    // exact order it was written. A short or missing record throws into the outer
                    // catch, which only prints the error, and startup then continues with whatever
                    // values were read before it.
                    config.selectedProfile   = dataIn.readInt();
                    // Advanced parameters
                    dataIn = new DataInputStream(new ByteArrayInputStream(cfgStore.getRecord(3)));
                    config.useSp             = dataIn.readBoolean();
                    config.msgFromSrv        = dataIn.readBoolean();
                    config.encoding          = dataIn.readUTF(); 
                    config.utf8Read          = dataIn.readBoolean();
                    config.utf8Write         = dataIn.readBoolean();
                    config.useHello          = dataIn.readBoolean();
                    config.extraInt          = dataIn.readInt();
                    config.reservedInt       = dataIn.readInt();
                    config.commandPrefix     = dataIn.readUTF();
                    config.botCommand1       = dataIn.readUTF();
                    config.botCommand2       = dataIn.readUTF();
                    config.botCommand3       = dataIn.readUTF();
                    config.botCommand4       = dataIn.readUTF();
                    config.botCommand5       = dataIn.readUTF();
                    config.botCommand6       = dataIn.readUTF();
                    config.botCommand7       = dataIn.readUTF();
                    config.botCommand8       = dataIn.readUTF();
                    config.botCommand9       = dataIn.readUTF();
                    config.botCommand10      = dataIn.readUTF();
                    config.botCommand11      = dataIn.readUTF();
                    config.botCommand12      = dataIn.readUTF();
                    config.botCommand13      = dataIn.readUTF();
                    config.botCommand14      = dataIn.readUTF();
                    config.botCommand15      = dataIn.readUTF();
                    config.ownerNick         = dataIn.readUTF();
                    config.botOpersNicks     = dataIn.readUTF();

                    
                    // Interface parameters
                    dataIn = new DataInputStream(new ByteArrayInputStream(cfgStore.getRecord(4)));
                    config.statusMsg         = dataIn.readBoolean();
                    config.timestamp         = dataIn.readBoolean();
                    config.colors            = dataIn.readBoolean();
                    config.mircColors        = dataIn.readBoolean();
                    config.fontSize          = dataIn.readInt();
                    
                    // Proxy parameters
                    dataIn = new DataInputStream(new ByteArrayInputStream(cfgStore.getRecord(5)));
                    config.useProxy          = dataIn.readBoolean();
                    config.proxyServer       = dataIn.readUTF();
                    config.proxyPort         = dataIn.readInt();
                    config.proxyPassword     = dataIn.readUTF();
					config.proxyOut          = dataIn.readInt();
					
                    dataIn.close();
                } 
                
                cfgStore.closeRecordStore();
                
            } catch (Exception e) { 
                e.printStackTrace();
            }
			
			// This runs even when loading failed, so the profile is still loaded and the main menu
			// is still shown.
			config.getProfileNames();
            config.loadProfile(config.selectedProfile);
			
            // And switching to the main menu
            
            display.setCurrent(mainMenu);
            // The main menu is showing, so later SELECT_COMMAND events from it are treated as menu
            // choices.
            state = 0;
            
            started = true;  
        }     
    }
    
    /**
     * Dispatches every command for the main menu, the profiles list and the settings forms. Menu
     * choices are turned into a recursive call with the matching Command and a null screen, which
     * is safe because the screen argument is never read. After Connect, Exit and the open
     * handlers, each branch returns, so at most one branch acts per event.
     */
    public void commandAction(Command command, Displayable screen) {
        // The state check is needed because the profiles list is also IMPLICIT and sends
        // SELECT_COMMAND while state is 1; without it, a profile pick would be taken as a
        // main-menu choice.
        if (command == List.SELECT_COMMAND && state == 0) {
			String s;
			s = mainMenu.getString(mainMenu.getSelectedIndex());
			// Check for "Connect"
			if (s.equals(strings.get("Connect") ))
				commandAction(connectCommand, null);
			if (s.equals(strings.get("Profiles") ))
				commandAction(profilesCommand, null);
			if (s.equals(strings.get("Advanced") ))
				commandAction(advancedCommand, null);
			if (s.equals(strings.get("Interface") ))
				commandAction(interfaceCommand, null);
			if (s.equals(strings.get("Proxy") ))
				commandAction(proxyCommand, null);
			if (s.equals(strings.get("cmdmisc") ))
				commandAction(miscCommand, null);
			if (s.equals(strings.get("Exit") )) 
				commandAction(exitCommand, null);
            
            // This returns even when the label matched no entry, so an unknown selection does
            // nothing.
            return;
        } 
        
        // Returns to the main menu without changing state.
        if (command == yeahCommand) {
            display.setCurrent(mainMenu);
            return;
        }        

        // The connecting form is shown first so the display changes at once. The connection is
        // built before ChatWindow and Worker because Worker is handed both the connection and the
        // window, and setUtf8 is applied before worker.start() so the thread sees the chosen read
        // and write modes from the start.
        if (command == connectCommand) {
            // connect has been selected, we should do smth...
            Form connectingForm = new Form("Ok");
            connectingForm.append("trying Connect...");
            display.setCurrent(connectingForm);
            
            // And create all proper classes
            quitMessage = config.quitMessage;
            
            if (config.useProxy) {
                connection = new ProxyConnection(config.proxyServer, config.proxyPort, config.proxyPassword, config.encoding);
            } else {
                connection = new SocketConnection(config.useSp, config.encoding); 
            }
            
            connection.setUtf8(config.utf8Read, config.utf8Write);
            chatWindow = new ChatWindow(config, display);
            worker = new Worker(config, connection, chatWindow);
            
            worker.start();
            
            System.gc();
            return;
        } 
        
        // destroyApp(true) never throws, since it only throws when unconditional is false;
        // notifyDestroyed then tells the platform that the MIDlet has ended.
        if (command == exitCommand) {
            try {
                destroyApp(true); // we're unconditional, pardon
            } catch (MIDletStateChangeException MSCE) {}
            notifyDestroyed();
            return;
        }
        
        // from now on, we're handling the results of the open dialogs
        // (Ok, Cancel or a list selection outside the main menu)
        if ( (command == okCommand || command == cancelCommand) || (command == List.SELECT_COMMAND && state != 0) ) {
            // The list's selection becomes the saved profile. On an empty list getSelectedIndex
            // returns -1, so selectedProfile is stored as -1, which is why profilesCommand only
            // preselects when the value is 0 or more.
            if(state == 1) { 
                state = 0;
                config.selectedProfile = profilesList.getSelectedIndex();
                config.saveProfiles();
                profilesList = null;
                config.loadProfile(config.selectedProfile);
                display.setCurrent(mainMenu);
                return;
            }
            // States 2 (add) and 3 (edit) share one form; fromProfile chooses whether OK
            // overwrites the selected profile or appends a new one.
            if(state == 2 || state == 3) { 
                boolean fromProfile = (state == 3);
                if (command == okCommand) {
                    // With no nick, the alert is shown with no follow-up screen, so once dismissed
                    // the form comes back unchanged; state and the fields are kept so that OK can
                    // be pressed again.
                    if (nickField.getString().equals("")) {
                        Alert alert = new Alert("WARNING", "Nick must be set", null, 
                                AlertType.WARNING);
                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert);
                        return;
                    }
                    
                    state = 1;
                    config.profileName  = profileNameField.getString();
                    config.nick         = nickField.getString();
                    config.secondNick   = secondNickField.getString();
                    config.server       = serverField.getString();
                    // The port text goes through parseIntOrZero, so an empty port field is stored
                    // as 0.
                    config.port         = parseIntOrZero(portField.getString());
                    config.channels     = channelsField.getString();
                    config.ident        = identField.getString();
                    config.realName     = realNameField.getString();
                    config.nickservPassword = nickservPasswordField.getString();
                    config.quitMessage  = quitMessageField.getString();
                    config.password     = passwordField.getString();
                    
                    if (fromProfile) {
                        config.saveProfile(profilesList.getSelectedIndex());
                    } else {
                        // A new profile is saved at index profiles.length, one past the last
                        // existing entry; with 3 profiles it becomes index 3.
                        config.saveProfile(config.profiles.length);
                    }
                }

				// Cancel also reaches here. After the fields are released, OK rebuilds the list
				// through profilesCommand so an added or renamed profile appears, while Cancel
				// just shows the old list again.
				state = 1;
                
                profileNameField = null;
                nickField = null;
                secondNickField = null;
                serverField = null;
                portField = null;
                channelsField = null;
                identField = null;
                realNameField = null;
                nickservPasswordField = null;
                quitMessageField = null;
                passwordField = null;
                
                // switching back to profiles view
                if (command == okCommand) 
                    commandAction(profilesCommand, null);
                else 
                    display.setCurrent(profilesList);

                return;
            }
            // The isSelected indices 0 to 4 must stay in the order of the appends in the advanced
            // branch. The encoding is stored as the chosen label text, for example "KOI8-R".
            if (state == 4) {
                state = 0;
                if (command == okCommand) {
                    config.useSp = generalOptions.isSelected(0);
                    config.msgFromSrv = generalOptions.isSelected(1);
                    config.utf8Read = generalOptions.isSelected(2);
                    config.utf8Write = generalOptions.isSelected(3);
                    config.useHello = generalOptions.isSelected(4);
                    config.encoding = encodingOptions.getString(encodingOptions.getSelectedIndex());
                    config.commandPrefix = commandPrefixField.getString();
					config.commandPrefix = commandPrefixField.getString();
					config.botCommand1 = botCommand1Field.getString();
					config.botCommand2 = botCommand2Field.getString();
					config.botCommand3 = botCommand3Field.getString();
					config.botCommand4 = botCommand4Field.getString();
					config.botCommand5 = botCommand5Field.getString();
					config.botCommand6 = botCommand6Field.getString();
					config.botCommand7 = botCommand7Field.getString();
					config.botCommand8 = botCommand8Field.getString();
					config.botCommand9 = botCommand9Field.getString();
					config.botCommand10 = botCommand10Field.getString();
					config.botCommand11 = botCommand11Field.getString();
					config.botCommand12 = botCommand12Field.getString();
					config.botCommand13 = botCommand13Field.getString();
					config.botCommand14 = botCommand14Field.getString();
					config.botCommand15 = botCommand15Field.getString();
					config.ownerNick = ownerNickField.getString();
					config.botOpersNicks = botOpersNicksField.getString();
                    config.saveAdvanced();
                }
                // Nulling the fields releases the form's items until the form is opened again.
                generalOptions = null;
                encodingOptions = null;
                commandPrefixField = null;
                commandPrefixField = null;
				botCommand1Field = null;
				botCommand2Field = null;
				botCommand3Field = null;
				botCommand4Field = null;
				botCommand5Field = null;
				botCommand6Field = null;
				botCommand7Field = null;
				botCommand8Field = null;
				botCommand9Field = null;
				botCommand10Field = null;
				botCommand11Field = null;
				botCommand12Field = null;
				botCommand13Field = null;
				botCommand14Field = null;
				botCommand15Field = null;
				ownerNickField = null;
				botOpersNicksField = null;
                
                display.setCurrent(mainMenu);
                return;
            }
			// fontSize is stored as the popup index 0 to 3 (Small, Normal, Big, Internal). The
			// interface branch restores it with setSelectedIndex, which throws if a stored value
			// falls outside that range.
			if (state == 5) {
                state = 0;
                if (command == okCommand) {
                    config.statusMsg  = interfaceOptions.isSelected(0);
                    config.timestamp  = interfaceOptions.isSelected(1);
                    config.colors = interfaceOptions.isSelected(2);
					config.mircColors = interfaceOptions.isSelected(3);
					config.fontSize = fontSizeOptions.getSelectedIndex();
                    config.saveInterface();
                }
				
                interfaceOptions = null;
				fontSizeOptions = null;
                
                display.setCurrent(mainMenu);
                return;
            }
            if (state == 6) {
                state = 0;
                if (command == okCommand) {
                    config.useProxy = proxyOptions.isSelected(0);
                    config.proxyServer = proxyServerField.getString();
                    // An empty or non-numeric port, or one past the int range, becomes 0; proxyOut
                    // is converted the same way.
                    config.proxyPort = parseIntOrZero(proxyPortField.getString());
                    config.proxyPassword = proxyPasswordField.getString();
					config.proxyOut = parseIntOrZero(proxyOutField.getString());
                    config.saveProxy();
                }
                proxyOptions = null;
                proxyServerField = null;
                proxyPortField = null;
                proxyPasswordField = null;
				proxyOutField = null;
                
                display.setCurrent(mainMenu);
                return;
            }
            
            // Any other state ignores OK, Cancel and selection.
            return;
        } 
        
        // A fresh list is built on each visit, so names added, renamed or deleted since the last
        // visit appear; the saved selection is restored when it is a valid index.
        if (command == profilesCommand) {
            String[] profileList = config.getProfileNames();
            profilesList = new List("Profiles", List.IMPLICIT);
            for ( int profileNum = 0; profileNum < profileList.length; profileNum++ ) {
                profilesList.append(profileList[profileNum], null); 
            }
            if (config.selectedProfile >= 0) 
                profilesList.setSelectedIndex(config.selectedProfile, true);
            
            profilesList.addCommand(addProfileCommand);
            profilesList.addCommand(setProfileCommand);
            profilesList.addCommand(delProfileCommand);
            profilesList.addCommand(okCommand);
            
            profilesList.setCommandListener(this);
            
            display.setCurrent(profilesList);
            state = 1;
            
            return;
        }
        
        // Edit loads the selected profile into config's profile fields. Add passes -1 in place of
        // an index, so the form is prefilled with whatever loadProfile leaves for that value.
        if (command == addProfileCommand || command == setProfileCommand) {
            if (command == setProfileCommand) {
                config.loadProfile(profilesList.getSelectedIndex());
            } else {
                config.loadProfile(-1);
            }

            // The maximum sizes limit user input, and MIDP's TextField constructor throws
            // IllegalArgumentException when the initial text is longer than that limit; an
            // 11-character profile name would fail here against the limit of 10.
            profileNameField = new TextField(strings.get("ProfileName"), config.profileName, 10, TextField.ANY);
            nickField = new TextField(strings.get("Nick"), config.nick, 20, TextField.ANY);
            secondNickField = new TextField(strings.get("SecondNick"), config.secondNick, 20, TextField.ANY);
            serverField = new TextField(strings.get("IRCserver"), config.server, 200, TextField.URL);
            // The port is shown as text in a 5-character NUMERIC field, so 6667 becomes "6667",
            // and an unset port shows as "0".
            portField = new TextField(strings.get("Port"), new Integer(config.port).toString(), 5, TextField.NUMERIC);
            channelsField = new TextField(strings.get("Channels"), config.channels, 600, TextField.ANY);
            identField = new TextField(strings.get("Ident"), config.ident, 25, TextField.ANY);
            realNameField = new TextField(strings.get("RealName"), config.realName, 50, TextField.ANY);
            nickservPasswordField = new TextField(strings.get("nspwd"), config.nickservPassword, 30, TextField.PASSWORD);
            quitMessageField = new TextField(strings.get("quitmsg"), config.quitMessage, 255, TextField.ANY);
            passwordField = new TextField(strings.get("pwd"), config.password, 10, TextField.PASSWORD);

            
            Form newForm = new Form(strings.get("Configuration"));
            newForm.append(profileNameField);
            newForm.append(nickField);
            newForm.append(secondNickField);
            newForm.append(serverField);
            newForm.append(portField);
            newForm.append(channelsField);
            newForm.append(identField);
            newForm.append(realNameField);
            newForm.append(nickservPasswordField);
            newForm.append(quitMessageField);
            newForm.append(passwordField);

            // The state records add versus edit, so the OK handler knows where to save.
            if (command == setProfileCommand) {
                state = 3;
            } else {
                state = 2;
            }
            
            newForm.addCommand(okCommand);
            newForm.addCommand(cancelCommand);
            
            newForm.setCommandListener(this);
            
            display.setCurrent(newForm);
            return;
        }
        
        // The list is rebuilt right away so the deleted name disappears, and state stays 1.
        if (command == delProfileCommand) {
            config.deleteProfile(profilesList.getSelectedIndex());
            commandAction(profilesCommand, null);
            return;
        }
        
        // The advanced form covers the connection flags, the encoding, the owner and operator
        // nicks, the command prefix and fifteen bot command lines.
        if (command == advancedCommand) {
            generalOptions = new ChoiceGroup(strings.get("Advanced"), Choice.MULTIPLE);
            generalOptions.append(strings.get("usesp"), null);
            generalOptions.append(strings.get("msgfromsrv"), null);
            generalOptions.append(strings.get("lutf8"), null);
            generalOptions.append(strings.get("wutf8"), null);
            generalOptions.append(strings.get("usehello"), null);
            generalOptions.setSelectedIndex(0, config.useSp);
            generalOptions.setSelectedIndex(1, config.msgFromSrv);
            generalOptions.setSelectedIndex(2, config.utf8Read);
            generalOptions.setSelectedIndex(3, config.utf8Write);
            generalOptions.setSelectedIndex(4, Config.useHello);
            
            encodingOptions = new ChoiceGroup(strings.get("Encoding"), Choice.POPUP);
            encodingOptions.append("ISO-8859-1", null);
            encodingOptions.append("ISO-8859-2", null);
            encodingOptions.append("UTF-8", null);
            encodingOptions.append("KOI8-R", null);
            encodingOptions.append("Windows-1251", null);
            encodingOptions.append("Windows-1255", null);
            
            // Maps the stored encoding name back to its popup index, for example "Windows-1251" to
            // 4. A name not in the list falls back to index 0, so pressing OK would then save
            // "ISO-8859-1" in its place.
            if (config.encoding.equals("ISO-8859-1")) {
                encodingOptions.setSelectedIndex(0, true);
            } else {
                if (config.encoding.equals("ISO-8859-2")) {
                    encodingOptions.setSelectedIndex(1, true);
                } else {
                    if (config.encoding.equals("UTF-8")) {
                        encodingOptions.setSelectedIndex(2, true);
                    } else {
                        if (config.encoding.equals("KOI8-R")) {
                            encodingOptions.setSelectedIndex(3, true);
                        } else {
							if (config.encoding.equals("Windows-1251")) {
								encodingOptions.setSelectedIndex(4, true);
							} else {
								if (config.encoding.equals("Windows-1255")) {
									encodingOptions.setSelectedIndex(5, true);
								} else 
									encodingOptions.setSelectedIndex(0, true);
							}
						}
                    }
                }
            }
			
            // The prefix field holds one character; a stored prefix longer than one character
            // would make this constructor throw.
            commandPrefixField = new TextField(strings.get("pref"), Config.commandPrefix, 1, TextField.ANY);
			botCommand1Field = new TextField("1", Config.botCommand1, 2048, TextField.ANY);
			botCommand2Field = new TextField("2", Config.botCommand2, 2048, TextField.ANY);
			botCommand3Field = new TextField("3", Config.botCommand3, 2048, TextField.ANY);
			botCommand4Field = new TextField("4", Config.botCommand4, 2048, TextField.ANY);
			botCommand5Field = new TextField("5", Config.botCommand5, 2048, TextField.ANY);
			botCommand6Field = new TextField("6", Config.botCommand6, 2048, TextField.ANY);
			botCommand7Field = new TextField("7", Config.botCommand7, 2048, TextField.ANY);
			botCommand8Field = new TextField("8", Config.botCommand8, 2048, TextField.ANY);
			botCommand9Field = new TextField("9", Config.botCommand9, 2048, TextField.ANY);
			botCommand10Field = new TextField("10", Config.botCommand10, 2048, TextField.ANY);
			botCommand11Field = new TextField("11", Config.botCommand11, 2048, TextField.ANY);
			botCommand12Field = new TextField("12", Config.botCommand12, 2048, TextField.ANY);
			botCommand13Field = new TextField("13", Config.botCommand13, 2048, TextField.ANY);
			botCommand14Field = new TextField("14", Config.botCommand14, 2048, TextField.ANY);
			botCommand15Field = new TextField("15", Config.botCommand15, 2048, TextField.ANY);
			ownerNickField = new TextField(strings.get("ownernick"), Config.ownerNick, 100, TextField.ANY);
			botOpersNicksField = new TextField(strings.get("botopersnicks"), Config.botOpersNicks, 512, TextField.ANY);
            
            // The form's item order differs from the creation order; the OK handler reads each
            // value through its field reference, so the display order can change freely.
            Form generalOptionsForm = new Form(strings.get("Advanced"));
            generalOptionsForm.append(generalOptions);
            generalOptionsForm.append(encodingOptions);
			generalOptionsForm.append(ownerNickField);
			generalOptionsForm.append(botOpersNicksField);
            generalOptionsForm.append(commandPrefixField);
			generalOptionsForm.append(strings.get("textbotcommands"));
			generalOptionsForm.append(botCommand1Field);
			generalOptionsForm.append(botCommand2Field);
			generalOptionsForm.append(botCommand3Field);
			generalOptionsForm.append(botCommand4Field);
			generalOptionsForm.append(botCommand5Field);
			generalOptionsForm.append(botCommand6Field);
			generalOptionsForm.append(botCommand7Field);
			generalOptionsForm.append(botCommand8Field);
			generalOptionsForm.append(botCommand9Field);
			generalOptionsForm.append(botCommand10Field);
			generalOptionsForm.append(botCommand11Field);
			generalOptionsForm.append(botCommand12Field);
			generalOptionsForm.append(botCommand13Field);
			generalOptionsForm.append(botCommand14Field);
			generalOptionsForm.append(botCommand15Field);
            
            state = 4;
            
            generalOptionsForm.addCommand(okCommand);
            generalOptionsForm.addCommand(cancelCommand);
            
            generalOptionsForm.setCommandListener(this);
            
            display.setCurrent(generalOptionsForm);
            return;
        }
		
		// The checkbox indices and the font popup order set here are the ones the state 5 handler
		// reads back.
		if (command == interfaceCommand) {
            interfaceOptions = new ChoiceGroup(strings.get("Interface"), Choice.MULTIPLE);
            interfaceOptions.append(strings.get("statusmsg"), null);
            interfaceOptions.append(strings.get("tstamp"), null);
            interfaceOptions.append(strings.get("Colors"), null);
            interfaceOptions.append(strings.get("mIRCColors"), null);
            interfaceOptions.setSelectedIndex(0, config.statusMsg);
            interfaceOptions.setSelectedIndex(1, config.timestamp);
            interfaceOptions.setSelectedIndex(2, config.colors);
            interfaceOptions.setSelectedIndex(3, config.mircColors);
			
			fontSizeOptions = new ChoiceGroup(strings.get("FontSize"), Choice.POPUP);
            fontSizeOptions.append(strings.get("Small"), null);
            fontSizeOptions.append(strings.get("Normal"), null);
            fontSizeOptions.append(strings.get("Big"), null);
			fontSizeOptions.append(strings.get("Internal"), null);
            fontSizeOptions.setSelectedIndex(config.fontSize, true);
            
            Form interfaceForm = new Form(strings.get("Interface"));
            interfaceForm.append(interfaceOptions);
            interfaceForm.append(fontSizeOptions);
            
            state = 5;
            
            interfaceForm.addCommand(okCommand);
            interfaceForm.addCommand(cancelCommand);
            
            interfaceForm.setCommandListener(this);
            
            display.setCurrent(interfaceForm);
            return; 
		}
        
        // The proxy settings are shown with the port as a 5-digit and proxyOut as a 2-digit
        // NUMERIC field, so proxyOut accepts at most 99 from the form.
        if (command == proxyCommand) {
			proxyOptions = new ChoiceGroup(strings.get("Proxy"), Choice.MULTIPLE);
            proxyOptions.append(strings.get("UseProxy"), null);
            proxyOptions.setSelectedIndex(0, config.useProxy);
			
			proxyServerField = new TextField(strings.get("ProxyServer"), config.proxyServer, 200, TextField.URL);
            proxyPortField = new TextField(strings.get("ProxyPort"), new Integer(config.proxyPort).toString(), 5, TextField.NUMERIC);
            proxyPasswordField = new TextField(strings.get("ProxyPassword"), config.proxyPassword, 10, TextField.PASSWORD);
			proxyOutField = new TextField(strings.get("proxyout"), new Integer(config.proxyOut).toString(), 2, TextField.NUMERIC);
            
            Form proxyForm = new Form(strings.get("Proxy"));
            proxyForm.append(proxyOptions);
            proxyForm.append(proxyServerField);
            proxyForm.append(proxyPortField);
            proxyForm.append(proxyPasswordField);
			proxyForm.append(proxyOutField);
            
            state = 6;
            
            proxyForm.addCommand(okCommand);
            proxyForm.addCommand(cancelCommand);
            
            proxyForm.setCommandListener(this);
            
            display.setCurrent(proxyForm);
            return;
        }
		
		// The misc list gets a CommandHandler as its listener instead of this MIDlet, so its
		// choices are not routed through commandAction, and state stays 0.
		if (command == miscCommand) {
                    aboutList = new List(strings.get("cmdmisc"), List.IMPLICIT);
			aboutList.append(strings.get("About"), null);
			aboutList.append(strings.get("Update"), null);
			aboutList.append(strings.get("Agreement"), null);

			aboutList.addCommand(backCommand);
			aboutList.setCommandListener(new CommandHandler(this));

			display.setCurrent(aboutList);
		}
    }
    
    /**
     * Nothing is released on pause; the connection and Worker are left as they are.
     */
    public void pauseApp() {
    }
    
    /**
     * When a connection is open, a conditional destroy is refused by throwing, and an
     * unconditional one first sends a QUIT line. The one-second sleep when a proxy is configured
     * runs whether or not a connection exists.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (connection != null && connection.isConnected()) {
            if (!unconditional) 
                throw new MIDletStateChangeException("IRC is still connected");
            
            sendQuit("QUIT : This bot was died");
        }
        if (config.useProxy)
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
    }
    
    /**
     * Returns the parsed value or 0 when parsing fails: "6667" gives 6667, while "", "abc" and
     * "99999999999" (past the int range) all give 0.
     */
    private static int parseIntOrZero(String s) {
        int r = 0;
        try {
            r = Integer.parseInt(s);
        } catch (NumberFormatException NFE) {
            // ignore
        }
        return r;
    }
    
    /**
     * Appends CRLF to end the IRC line. When send returns a non-null echo it is written to the
     * current chat window, and the worker is flagged as active. It does nothing while
     * disconnected, but connection must already exist.
     */
    public static void sendCommand( String command ) {
        if (connection.isConnected()) {
            String echo;
            echo = connection.send(command + "\r\n");
            if (echo != null) 
                chatWindow.getCurrentWindow().write(echo);

            worker.setActivity(true);
        }
    }
    
    /**
     * Uses the same send, echo and activity steps as sendCommand; destroyApp calls it to send the
     * QUIT line.
     */
    public static void sendQuit( String command ) {
        if (connection.isConnected()) {
            String echo;
            echo = connection.send(command + "\r\n");
            if (echo != null) 
                chatWindow.getCurrentWindow().write(echo);

            worker.setActivity(true);
        }
    }
    
    /**
     * Both counters come straight from the connection, so they fail before Connect has created
     * one.
     */
    public static int getBytesIn() {
        return connection.getBytesIn();
    }
    
    public static int getBytesOut() {
        return connection.getBytesOut();
    }
	
/**
 * Reads the whole English news text over HTTP one character at a time, decoded as UTF-8, and
 * builds the dialog. The finally block closes the stream and then the connection, even on failure.
 * Any Throwable is passed up unchecked through rethrow, so a failed download never reaches
 * setCurrent.
 */
public final void showNewsEng()
    {
        try {
            StreamConnection c = null;
            InputStream s = null;
            StringBuffer b = new StringBuffer();
            int ch;
            try {
                
                c = (StreamConnection) Connector.open("http://updates.example/update/dropme/update.eng");
                s = c.openInputStream();
                InputStreamReader r = new InputStreamReader(s, "UTF-8");
                while ((ch = r.read()) != -1) {
                  b.append((char) ch);
                }
                System.out.println(b.toString());
                newsForm = new ScrollDialog(display, this, null, null, null, "Update/News", b.toString(), 8, 7);
            } finally {
                if (s != null)
                    s.close();

                if (c != null)
                    c.close();
            }        
           
            display.setCurrent(newsForm);

            newsForm.addCommand(yeahCommand);
            newsForm.setCommandListener(new CommandHandler(this));
            
        } catch (Throwable t) {
            // Because rethrow's return type is RuntimeException, this throw statement compiles,
            // but rethrow throws first, so the original Throwable, checked or not, is what reaches
            // the caller.
            throw CyveTia_2.<RuntimeException>rethrow(t);
        }
    }
    
/**
 * Matches showNewsEng except for the Russian news file and the Russian dialog title.
 */
public final void showNewsRus()
    {
        try {
            StreamConnection c = null;
            InputStream s = null;
            StringBuffer b = new StringBuffer();
            int ch;

            try {
                
                c = (StreamConnection) Connector.open("http://updates.example/update/dropme/update.rus");
                s = c.openInputStream();
                InputStreamReader r = new InputStreamReader(s, "UTF-8");
                while ((ch = r.read()) != -1) {
                  b.append((char) ch);
                }
                System.out.println(b.toString());
                newsForm = new ScrollDialog(display, this, null, null, null, "Обновление/Новости", b.toString(), 8, 7);
            } finally {
                if (s != null)
                    s.close();

                if (c != null)
                    c.close();
            }        
           
            display.setCurrent(newsForm);

            newsForm.addCommand(yeahCommand);
            newsForm.setCommandListener(new CommandHandler(this));
            
        } catch (Throwable t) {
            throw CyveTia_2.<RuntimeException>rethrow(t);
        }
    }
	
	/**
	 * Package-level accessors that give other classes, such as the CommandHandler created in this
	 * class, the private list and commands to compare against.
	 */
	static List getAboutList() {
            return aboutList;
        }
        
        static Command getBackCommand(CyveTia_2 midlet) {
            return midlet.backCommand;
        }
        
        static Command getYeahCommand(CyveTia_2 midlet) {
            return midlet.yeahCommand;
        }
        
        static Command getOkCommand(CyveTia_2 midlet) {
            return midlet.okCommand;
        }
        
        // Passes any throwable, checked ones included, on to the caller unchanged
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is erased at compile time, so no cast is checked at runtime and the
            // original object is thrown unchanged.
            throw (T) thrown;
        }
        
}
