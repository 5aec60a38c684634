/*
 * Saves a player name typed into a form when its OK command is pressed, handing it to the owning
 * canvas and then reloading the canvas's name list.
 */
package commanders;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class FormCommandListener implements CommandListener {
	Form form;
	GameCanvas owner;
	Command okCommand = new Command("OK", Command.SCREEN, 1);
	boolean enabled;

	public FormCommandListener(Form f, GameCanvas gc) {
		owner = gc;
		form = f;
		form.addCommand(okCommand);
	}
	public void commandAction(Command c, Displayable s) {
		if(c == okCommand && s == form)
			if(enabled) {
				// Cleared first so repeated presses save only once until the flag is set again.
				enabled = false;
				owner.playerName = owner.nameField.getString();
				if(owner.playerName.equals("")) owner.playerName = " ";
				owner.savePlayerName(owner.playerRank);
				owner.loadPlayerNames();
				owner.nameField.setString("");
			}
	}
}
