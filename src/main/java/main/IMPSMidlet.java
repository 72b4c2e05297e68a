package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.LoadingCanvas;
import unnamed.SessionController;
import unnamed.TransactionManager;

public class IMPSMidlet
    extends MIDlet {

  /** Pointer to the application */
  public static IMPSMidlet iMidlet;

  /** Pointer to the midlet display */
  public static Display iMidletDisplay;

  /** Pointer to the application transaction manager */
  public static TransactionManager iManager;

  /** Path where resource images are stored */
  public final static String IMAGE_DIR = "/img/";

  /** Indicator for was/wasn't the midlet paused */
  private static boolean wasPaused = false;

  /** Indicator for first time instantiated */
  private static boolean initialized = false;
  
  /** Canvas to display loading screen on */
  public LoadingCanvas iLoadingScreen = null;
  

  /**
   * Initializes the application when started. This method is called when the
   * MIDlet enters the Active state.
   */
  public void startApp() {

    // startApp runs again on every resume from pause; this flag only drives the log line and is
    // cleared here.
    if (wasPaused) {
      SessionController.log("STARTAPP CALLED!");

      wasPaused = false;
    }

    // Static guard, so a resume after pause does not rebuild the manager, reload texts or send the
    // login again.
    if (!initialized) {

      iMidlet = this;

      initialized = true;

      
      
      // Start transaction manager
      iManager = new TransactionManager(this);

      // Load application texts
      TransactionManager.textResourcePath = "/text/text_en.bin";
      // Texts must be loaded before the loading screen is shown, because its paint reads text
      // index 4.
      TransactionManager.loadTexts();

      // Init display
      iMidletDisplay = Display.getDisplay(this);

      // Show loading screen
      iLoadingScreen = new LoadingCanvas();
      iMidletDisplay.setCurrent(iLoadingScreen);

      SessionController.reset();

      String loginId = SessionController.login();

      // The login's transaction id is both queued as a transaction and recorded as pending.
      TransactionManager.addTransaction(loginId, null);

      TransactionManager.addPendingRequest(loginId);

    }
  }

  public void pauseApp() {

    wasPaused = true;

    // Assumes startApp has already set the display.
    iMidletDisplay.setCurrent(null);
  }

  public void destroyApp(boolean unconditional) {

    this.notifyDestroyed();
  }
}
