package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.IMPSMidlet;

// Handles generic commands

public final class CommandHandler implements CommandListener {

  public byte mode = 0;

  /**
   * Constructor
   * @param m byte
   */
  public CommandHandler(byte m) {
    mode = m;
  }



  public final void commandAction(final Command c, final Displayable s) {

    switch (mode) {

    // Mode 1: an OK command opens the sales URL and then exits, even if the request throws. Any
    // other command exits directly.
    case 1: {

      if (c.getCommandType() == Command.OK) {
        try {
          IMPSMidlet.iMidlet.platformRequest(ClientConfig.salesUrl);
        } catch (Exception e) {}
        finally {
          TransactionManager.exit();
        }
      } else {
        TransactionManager.exit();
      }

      break;
    }

      // Generic
    default: {

      // In other modes only OK commands exit; other types are ignored.
      if (c.getCommandType() == Command.OK) {
        TransactionManager.exit();
      }

    }
    }
  }
}
