/*
 * Answers selections in the about list and the OK commands of the text dialogs it opens, sending
 * the user to a text, the news, the main menu or back to the list.
 */
package CyveTia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import app.ui.ScrollDialog;

/**
 * Listens to the misc list (About, Update, Agreement) and to the dialogs it opens.
 */
public class CommandHandler implements CommandListener {
    private CyveTia_2 midlet;
    
    public CommandHandler(CyveTia_2 midlet) {
        this.midlet = midlet;
    }
    
    public void commandAction(Command command, Displayable screen) {
        if (command == List.SELECT_COMMAND) {
            // The index follows list order: 0 shows the about text, 1 shows the news chosen by
            // languageCode, 2 shows the agreement text.
            switch (CyveTia_2.getAboutList().getSelectedIndex()) {
            case 0:
                showText(CyveTia_2.strings.get("About"), CyveTia_2.strings.get("abouttext"));
                break;
            case 1:
                if (CyveTia_2.languageCode.equals("rus"))
                    midlet.showNewsRus();
                else
                    midlet.showNewsEng();
                break;
            case 2:
                showText(CyveTia_2.strings.get("Agreement"), CyveTia_2.strings.get("agreementtext"));
                break;
            }
        } else if (command == CyveTia_2.getBackCommand(midlet)) {
            // Back leaves the about list for the main menu.
            midlet.display.setCurrent(CyveTia_2.mainMenu);
        } else if (command == CyveTia_2.getOkCommand(midlet) || command == CyveTia_2.getYeahCommand(midlet)) {
            midlet.display.setCurrent(CyveTia_2.getAboutList());
        }
    }
    
    private void showText(String title, String text) {
        ScrollDialog dialog = new ScrollDialog(midlet.display, midlet, null, null, null, title, text, 8, 7);
        dialog.addCommand(CyveTia_2.getOkCommand(midlet));
        // The dialog reports its OK command to this same handler, which is how closing it reaches
        // the branch above.
        dialog.setCommandListener(this);
        midlet.display.setCurrent(dialog);
    }
}
