/*
 * Tracks outstanding request ids and polls WvHttpConnector results to decide which dialog to show.
 * The constructor stores the midlet, creates a SessionController, fills the ClientConfig
 * credentials and server URL, and starts empty pending and transaction lists. processPending
 * checks each pending request, and then each transaction, against the connector's result status,
 * shows an alert on the outcome, and removes finished entries. loadTexts has to run before any
 * alert is built, because every alert reads its labels from texts. The lists, counts and midlet
 * live in static fields that other classes share.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import main.IMPSMidlet;

public final class TransactionManager {
    public static IMPSMidlet midlet;
    public static SessionController controller;
    public static StringList pendingRequests;
    public static Transaction[] transactions;
    public static int transactionCount;
    /**
     * Guard flags stop processPending from re-entering either phase while it is running; each flag
     * is cleared both at the normal end and in its catch block.
     */
    private boolean processingPending;
    private boolean processingTransactions;
    public static String textResourcePath = "/text/text_en.bin";
    public static String[] texts;

    // ----------------------------------------------------------------------------------------
    public TransactionManager(IMPSMidlet midlet) {
        // Assigns the static midlet field, which exit later uses to destroy the application.
        this.midlet = midlet;

        // start session controller
        this.controller = new SessionController();
        // initialize client configuration
        new ClientConfig();
        ClientConfig.userName = "dummy";
        ClientConfig.password = "dummy";
        // The server URL comes from the IMPS-Server application property, and a fixed URL is used
        // when that property is absent.
        ClientConfig.serverUrl = this.midlet.getAppProperty("IMPS-Server");
        if (ClientConfig.serverUrl == null) {
            ClientConfig.serverUrl = "http://im-server.example/";
        }

        // initialize other administrative objects
        pendingRequests = new StringList();
        // Starts with one placeholder Transaction and a count of zero, the same empty shape that
        // addTransaction and removeTransaction restore.
        transactions = new Transaction[1];
        transactions[0] = new Transaction();
        transactionCount = 0;
    }

    // ------------------------------------------------------------------------------------------
    public final void processPending() {
        try {
            if (!processingPending) {
                if (pendingRequests.count > 0) {
                    processingPending = true;
                    // Ids that finish are collected first and removed after the loop, so the list
                    // being indexed does not shrink during iteration.
                    int numPending = pendingRequests.count;
                    StringList removeIds = new StringList(true);
                    for (int i = 0; i < numPending; i++) {
                        int index = WvHttpConnector.findResultIndex(pendingRequests.items[i].substring(0));
                        // Status 1 shows the success dialog after a half-second pause and -1 drops
                        // the request without a dialog; any other status leaves the id for a later
                        // call.
                        if (WvHttpConnector.getResultStatus(index) == 1) {
                            Thread.sleep(500);
                            showSuccessDialog();
                            removeIds.add(pendingRequests.items[i]);
                        } else if (WvHttpConnector.getResultStatus(index) == -1) {
                            // failed
                            removeIds.add(pendingRequests.items[i]);
                        }
                    }
                    for (int i = 0; i < removeIds.count; i++) {
                        pendingRequests.remove(removeIds.items[i]);
                    }
                    processingPending = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            processingPending = false;
        }

        try {
            if (!processingTransactions) {
                if (transactionCount > 0) {
                    processingTransactions = true;
                    // Copies the static count into a local that bounds the loop; removal happens
                    // only after the loop ends.
                    int transactionCount = this.transactionCount;
                    StringList removeIds = new StringList(true);

                    for (int i = 0; i < transactionCount; i++) {
                        int index = WvHttpConnector.findResultIndex(transactions[i].transactionId);
                        // A failed transaction with result code "499" shows the error alert when
                        // not logged in; every other failure, including "499" while logged in,
                        // goes to catchTransaction, which shows the outcome prompt.
                        if (index > -1 &&
                                WvHttpConnector.getResultStatus(index) == -1) {
                            // failed
                            SessionController.log("--- TRANSACTION FAILED: " +
                                    WvHttpConnector.getResultCode(index) + " ---"
                            );
                            Thread.sleep(500);
                            if (WvHttpConnector.getResultCode(index).equals("499")) {
                                if (!ClientConfig.loggedIn) {
                                    showErrorAlert();
                                } else {
                                    catchTransaction(transactions[i].transactionId);
                                }
                            } else {
                                catchTransaction(transactions[i].transactionId);
                            }
                            removeIds.add(transactions[i].transactionId);
                        } else if (WvHttpConnector.getResultStatus(index) == 1) {
                            // A successful transaction is only removed from the list, with no
                            // dialog.
                            removeIds.add(transactions[i].transactionId);
                        }
                    }
                    for (int j = 0; j < removeIds.count; j++) {
                        removeTransaction(removeIds.items[j]);
                    }
                    processingTransactions = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            processingTransactions = false;
        }
    }

    public static final void loadTexts() {
        // Reads seven UTF strings in order; if the resource is missing or short, the exception is
        // swallowed and the remaining entries stay null.
        texts = new String[7];
        try {
            // The resource is loaded through String's class, and the leading slash makes the path
            // absolute.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(textResourcePath));
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
            }
            in.close();
        } catch (Exception ioex) {
        }
    }

    // ------------------------------------------------------------------------------------------
    public static void setProgress(int percent) {
        // A percent above the loading screen's maxProgress resets the bar to 0 instead of capping
        // it; the screen is repainted either way.
        if (percent <=
                IMPSMidlet.iMidlet.iLoadingScreen.maxProgress) {
            IMPSMidlet.iMidlet.iLoadingScreen.progress = percent;
        } else {
            IMPSMidlet.iMidlet.iLoadingScreen.progress = 0;
        }
        IMPSMidlet.iMidlet.iLoadingScreen.repaint();
    }

    // ------------------------------------------------------------------------------------------
    public static synchronized void addTransaction(String tid, String thandler) {
        SessionController.log("==================================== ADDING TRANSACTION: TID/CALLBACK/BEFORE COUNT: " +
                tid + "/" +
                transactionCount
        );
        // Null or empty ids are ignored; duplicate ids are not checked, so the same id can appear
        // twice.
        if (tid == null || tid.equals("")) {
        } else {
            // With count 0 the placeholder array is replaced; otherwise a copy one slot longer
            // gets the new Transaction at index transactionCount, so count 2 gives a three-slot
            // array with the new entry at 2.
            if (transactionCount == 0) {
                transactions = null;
                transactions = new Transaction[1];
                transactions[0] = new Transaction();
                transactions[0].transactionId = tid;
            } else {
                Transaction[] tmp = new Transaction[TransactionManager.transactionCount + 1];
                System.arraycopy(TransactionManager.transactions, 0,
                        tmp, 0,
                        TransactionManager.transactionCount);
                tmp[TransactionManager.transactionCount] = new Transaction();
                tmp[TransactionManager.transactionCount].transactionId = tid;
                TransactionManager.transactions = null;
                TransactionManager.transactions = tmp;
            }
            TransactionManager.transactionCount++;
            SessionController.log("==================================== TRANSACTION ADDED: NEW COUNT: " +
                    transactionCount
            );
        }
    }

    // ------------------------------------------------------------------------------------------
    public static void addPendingRequest(String tid) {
        pendingRequests.add(tid);
    }

    // ------------------------------------------------------------------------------------------
    private static synchronized void removeTransaction(String tid) {
        SessionController.log("==================================== REMOVING TRANSACTION: TID/BEFORE COUNT: " +
                tid + "/" +
                transactionCount
        );
        if (tid == null) {
            return;
        }
        // With one entry, only a matching id resets the array to the placeholder shape; a
        // non-matching id leaves the list unchanged.
        if (transactionCount == 1) {
            if (transactions[0].transactionId.equals(tid)) {
                transactions = null;
                transactions = new Transaction[1];
                transactions[0] = new Transaction();
                transactionCount = 0;
            }
        } else {
            int idx = -1;
            int i = 0;
            // Finds the first transaction whose id equals tid; later duplicates stay in place.
            while (i < transactionCount) {
                if (idx < 0) {
                    if (transactions[i].transactionId.equals(tid)) {
                        idx = i;
                    }
                }
                i++;
            }
            if (idx >= 0) {
                transactionCount--;
                Transaction[] tmp = new Transaction[transactionCount];
                // Builds an array one shorter from the slices before and after idx; removing index
                // 1 of three copies slot 0, then copies slot 2 into slot 1.
                if (idx > 0) {
                    System.arraycopy(transactions, 0, tmp, 0, idx);
                }
                if (idx < transactionCount) {
                    System.arraycopy(transactions, idx + 1, tmp, idx, transactionCount - idx);
                }
                transactions = null;
                transactions = tmp;
            }
        }
        SessionController.log("==================================== TRANSACTION REMOVED: AFTER COUNT: " +
                transactionCount
        );
    }

    private void showSuccessDialog() {
        // State 2 gets the confirm alert with OK and Cancel; any other state gets the outcome
        // prompt.
        if (ClientConfig.state == 2) {
            showConfirmAlert();
        } else {
            showOutcomePrompt();
        }
    }

    private void catchTransaction(String tid) {
        SessionController.log("======================= CATCH TRANSACTION: " + tid);
        WvHttpConnector.findResultIndex(tid);
        showOutcomePrompt();
    }

    private void showErrorAlert() {
        // Each alert stays until dismissed, shows one entry of texts, and adds the OK command only
        // where the platform supports it; the byte given to CommandHandler tells which alert
        // fired: 3 here, 1 for the confirm alert and 2 for the outcome prompt.
        Alert a = new Alert("", texts[1], null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        if (!isOkCommandSupported()) {
        } else {
            a.addCommand(new Command(texts[6], Command.OK, 1));
        }
        a.setCommandListener(new CommandHandler((byte) 3));
        IMPSMidlet.iMidletDisplay.setCurrent(a);
    }

    private void showConfirmAlert() {
        Alert a = new Alert("", texts[2], null, AlertType.CONFIRMATION);
        a.setTimeout(Alert.FOREVER);
        if (!isOkCommandSupported()) {
        } else {
            a.addCommand(new Command(texts[6], Command.OK, 1));
        }
        // Cancel is added on every platform, unlike OK.
        a.addCommand(new Command(texts[5], Command.CANCEL, 2));
        a.setCommandListener(new CommandHandler((byte) 1));
        IMPSMidlet.iMidletDisplay.setCurrent(a);
    }

    private void showOutcomePrompt() {
        Alert a = new Alert("", texts[3], null, AlertType.CONFIRMATION);
        a.setTimeout(Alert.FOREVER);
        if (!isOkCommandSupported()) {
        } else {
            a.addCommand(new Command(texts[6], Command.OK, 1));
        }
        a.setCommandListener(new CommandHandler((byte) 2));
        IMPSMidlet.iMidletDisplay.setCurrent(a);
    }

    // ============================================================================================================
    private static boolean isOkCommandSupported() {
        // Returns false when microedition.platform starts with any listed prefix; a null property
        // returns true.
        String[] platformsWithoutOk = new String[]{
                "SonyEricssonW850", "SonyEricssonW880", "SonyEricssonK800"
        };
        String platform = System.getProperty("microedition.platform");
        for (int i = 0; i < platformsWithoutOk.length; i++) {
            if (platform != null && platform.startsWith(platformsWithoutOk[i])) {
                return false;
            }
        }

        return true;
    }

    // --------------------------------------------------------------------------------
    /* Exits the program and disconnects from the server */
    public static void exit() {
        // Disconnects first so the transport session stops and ClientConfig is reset before the
        // midlet is destroyed.
        SessionController.disconnect();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // ------------------------------------------------------------------------------------------
    public static String convertCase(String input, boolean upper) {
        // Null passes through as null; this is the conversion that StringList uses for its
        // case-insensitive match.
        if (input == null) {
            return null;
        }

        return (upper ? input.toUpperCase() : input.toLowerCase());
    }

}
