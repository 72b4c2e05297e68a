package example;

import javax.microedition.lcdui.Display;

import jmunit.framework.cldc10.Test;
import unnamed.ClientException;
import unnamed.ErrorHandler;
import unnamed.ResultCanvas;
import unnamed.StringList;

/**
 * Example test MIDlet: its results screen counts three checks of StringList.
 */
public final class StringListExample extends Test {

  private ResultCanvas canvas;

  public void startApp() {
    canvas = new ResultCanvas("StringList", this);
    Display.getDisplay(this).setCurrent(canvas);
  }

  public void pauseApp() {
  }

  public void test() {
    for (int i = 0; i < 3; i++) {
      try {
        if (check(i)) {
          ErrorHandler.recordPass();
        } else {
          ErrorHandler.recordFail();
        }
      } catch (RuntimeException e) {
        // a check that throws counts as an error
        new ClientException();
      }
    }
    canvas.repaint();
  }

  private static boolean check(int i) {
    StringList list = new StringList();
    list.add("a");
    list.add("b");
    switch (i) {
    case 0:
      return list.count == 2 && list.items[1].equals("b");
    case 1:
      // a duplicate is not added again and gives its index
      return list.add("a") == 0 && list.count == 2;
    default:
      list.remove("a");
      return list.count == 1 && list.items[0].equals("b");
    }
  }
}
