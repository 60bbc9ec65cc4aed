/*
 * Runs the score screens of the app in one of two modes chosen at construction: a local mode that
 * keeps the five lowest values per table, and an online mode that adds accounts and a server
 * leader board. All state lives in static arrays. state and texts carry counters, the current
 * screen index, the selected table and request data, while scores keeps each table's best values,
 * persisted by saveData and loaded by loadData. The host calls onSoftKey to pick the first screen,
 * then tick and paint repeatedly, and keyPressed for input. tick builds the pages lazily, passes
 * page commands to handleCommand or handleStateCommand, and starts a worker thread on run when a
 * request is flagged. run posts binary requests to the server, chaining login, stats report and
 * leader-board fetch through state[9], and sets screenChanged so tick refills the page.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 	@Name: HybridController
	@Description: Controller for the hybrid UI: local high scores and the online leader board screens
*/
public final class HybridController implements Runnable, CommandListener {
    
    // state and settings
    private static int[] state;
    /**
     * texts holds the online strings: 1 is the user name from the forms, 3 the token returned on
     * login (empty when logged out), 11 the progress or error text of pages 12 and 16, 0 the
     * message read with the leader board; in state, 18 is the current page and 13 the selected
     * table.
     */
    private static String[] texts;
    /**
     * Set by the worker after each request and by table cycling, so tick refills the page even
     * when the page object has not changed; volatile because the worker thread writes it.
     */
    private volatile boolean screenChanged = false;
    
    // server communication
    private static final String[] ACTIONS = {"", "createAccount", "login", "reportStats", "getLeaderBoard", "createValidatedAccount", "findAccountByPhoneNumber"};
    
    /**
     * Per table six rows of state[1] values: rows 0 to 4 are the best five in ascending order with
     * Integer.MAX_VALUE marking an empty row, and row 5 only receives the value pushed out by
     * insertScore and is never saved.
     */
    private static int[][][] scores;
    /**
     * True when parameter 3 is absent; it decides which pages are built, which command handler
     * runs and the layout of the saved record.
     */
    private static boolean localMode;
    /**
     * Per leader-board table: [0] row count, [1] column count, and [2] and [3] the two trailing
     * numbers read by run and shown through text 222, where -1 in [2] prints as a dash.
     */
    private static int[][] entryMeta;
    /**
     * Leader-board cells filled by run, indexed by table, row and column, with at most eight rows
     * and state[1] + 2 columns per table.
     */
    private static String[][][] entries;
    
    /**
     * Table labels in column 0, indexed like the tables; online mode appends two extra rows after
     * the real tables for the leader-board menu.
     */
    private static String[][] rows;
    
    /**
     * Record name for saveData and loadData, built from texts[12], which only online mode sets, so
     * the two modes use different record names.
     */
    private static String storeName;
    /**
     * True when onSoftKey got index 1; it changes the first page and where back leads.
     */
    private boolean sender;
    
    /**
     * Page last activated by tick, compared by reference with screens[state[18]] to detect a page
     * switch.
     */
    private Page currentScreen;
    /**
     * Pages indexed by page number; null until tick builds them, and set to null again when the
     * controller is left so the next tick rebuilds them.
     */
    private Page[] screens;
    /**
     * Target page of the back command per page, where -7 means leave the controller and return 1
     * from tick.
     */
    private int[] screenNext;
    /**
     * Set by the command handlers; tick starts the worker and clears it, so a request begins on
     * the next tick.
     */
    private boolean startRequest;
    
    /**
     * Thread running run, cleared when its request chain ends.
     */
    private static Thread worker;
	/**
	 * Set by handleCommand on cancel from pages 9 or 12 and cleared when run starts; while set,
	 * the worker discards the reply and leaves the page alone.
	 */
	private static volatile boolean cancelled;
    
	/**
	 	@Name: HybridController
	 	@Description: Creates the controller and loads the stored records
	 	@Type: public
	 	@Return: void
	*/
    public HybridController() {
        // The static arrays are reallocated on each construction, so a new instance resets the
        // data every instance shares.
        state = new int[24];
        texts = new String[15];
        // -7 is the leave marker used by screenNext; onSoftKey must replace it before the first
        // tick, since tick indexes screens with state[18].
        state[18] = -7;
        String[][] tables = AppHost.getInstance().getTables();
        // One score table per entry returned by the host, each with a single value column.
        state[0] = tables.length;
        state[1] = 1;
        scores = new int[state[0]][6][state[1]];
        // Only rows 0 to 4 are marked empty; row 5 stays zero because it is only an overflow slot.
        for (int i = 0; i < state[0]; i++) {
            for (int j = 0; j < 5; j++) {
                scores[i][j][0] = Integer.MAX_VALUE;
            }
        }
        // With parameter 3 absent, local mode is used and the online fields below stay unset.
        localMode = (RecordStore.readParam(3) == null);
        if (!localMode) {
			// One extra entry gives the combined leader-board page at index state[0] its metadata
			// too.
			entryMeta = new int[state[0] + 1][4];
            texts[0] = "";
            texts[11] = "";
            texts[3] = "";
            texts[1] = "";
            texts[4] = "";
            texts[12] = "1045";
            texts[13] = "yes";
            texts[5] = "0";
            texts[6] = RecordStore.readParam(2);
            // locale
            texts[7] = "" + System.getProperty("microedition-locale");
            // Leader-board table range from 0 to state[0] - 1, sent by run for action 4.
            state[21] = 0;
            state[22] = (state[0] - 1);
        }
        storeName = "hs" + texts[12];
        // The saved record, when it can be read, overrides the defaults set above; on failure the
        // defaults stay.
        loadData();
    }
    
	/**
	 	@Name: onResult
	 	@Description: Records a result; index -1 adds to the pending total, otherwise a new score is inserted
	 	@Type: public
	 	@Param: index, int[] data, String player
	 	@Return: int
	*/
    public final int onResult(int index, int[] data, String player) {
        // Index -1 adds data[0] to the pending total state[8], which run sends with the report and
        // zeroes after it succeeds; the local record does not include this total.
        if (index == -1) {
            state[8] += data[0];
            saveData();
            return 0;
        } else {
            // The table is remembered so the score page opens on it; the rank returned is 1 to 5,
            // or -1 when the value does not beat the fifth entry.
            state[13] = index;
            state[19] = insertScore(index, data);
            return state[19];
        }
    }
    
	/**
	 	@Name: onSoftKey
	 	@Description: Selects the first screen to show
	 	@Type: public
	 	@Param: index
	 	@Return: boolean
	*/
    public final boolean onSoftKey(int index) {
        // Index 1 marks a send request, which online goes to the server and locally skips the
        // table list.
        sender = index == 1;
        if (!localMode) {
            // A send request without a stored token opens page 5, which leads to account creation
            // or login.
            if (sender && (texts[3].equals("") || texts[3] == null)) {
                state[18] = 5;
                return true;
            }
            // With a token the report and leader-board fetch start at once behind progress page
            // 12.
            if (sender) {
                state[18] = 12;
                texts[11] = RecordStore.getText(223);
                state[9] = 3;
                startRequest = true;
                return true;
            }
        } else if (state[0] == 1 || sender) {
            state[18] = 1;
            return true;
        }
        // Otherwise page 0 opens: the main menu online, the table list locally.
        state[18] = 0;
        return true;
    }
    
	/**
	 	@Name: tick
	 	@Description: Updates the current screen, starts pending requests and rebuilds the screen when the state changed
	 	@Type: public
	 	@Param: dt
	 	@Return: int
	*/
    public final int tick(int dt) {
        // The host is ticked before any page work on each call.
        AppHost.tick();
        int result = 0;
        // Pages are built on the first tick and again after the controller was left, since leaving
        // sets screens to null.
        if (screens == null) {
            if (localMode) buildMenu();
            else buildScreens();
        }
        // The worker is started here rather than in the handlers; run reads state[9] to know the
        // first action to send.
        if (startRequest) {
            worker = new Thread(this);
            worker.start();
            startRequest = false;
        }
        // A new page index, or a refill request from the worker or table cycling, refills the page
        // contents; otherwise the page gets the time step and its command is dispatched.
        if (!(currentScreen == screens[state[18]]) || screenChanged) {
            currentScreen = screens[state[18]];
            screenChanged = false;
            // refill the screen for the new state
            if (localMode) {
                if (state[18] == 1) {
                    // Back returns to the table list only when the page was opened from it; after
                    // a send or with one table it leaves the controller.
                    if (!sender && state[0] > 1) screenNext[1] = 0;
                    else screenNext[1] = -7;
                    currentScreen.setHeaderImage(rows[state[13]][0], (Image)null, 0);
                    // Five lines of rank and value joined by a literal backslash followed by n,
                    // not a newline character; empty rows show a dash.
                    String data = "";
                    for (int i = 1; i <= 5; i++) {
                        data += formatScore(state[13], i);
                        if (i < 5) data += "\\n";
                    }
                    currentScreen.setCellImages(0, 1, data, (Image[])null, -1);
                    currentScreen.layout(RecordStore.getWidth(), RecordStore.getHeight());
                }
            } else if (state[18] == 0 && sender) {
                // Opened from a send request, back from the main menu leaves the controller.
                screenNext[0] = -7;
                // Row 2 is the log-out entry leading to page 3, shown with the user name only
                // while a token is stored.
                if (!texts[3].equals("")) screens[0].setCellImages(2, 0, RecordStore.getText(200) + " (" + texts[1] + ")", (Image[])null, 3);
                else screens[0].clearRow(2);
                screens[0].layout(RecordStore.getWidth(), RecordStore.getHeight());
            } else if (state[18] == 0) {
                if (!texts[3].equals("")) screens[0].setCellImages(2, 0, RecordStore.getText(200) + " (" + texts[1] + ")", (Image[])null, 3);
                else screens[0].clearRow(2);
                screens[0].layout(RecordStore.getWidth(), RecordStore.getHeight());
            } else if (state[18] == 14) {
                // Page 14 shows the local best five of the selected table, titled with its label.
                currentScreen.setHeaderImage(rows[state[13]][0], (Image)null, 0);
                String data = buildScreenText();
                currentScreen.setCellImages(0, 1, data, (Image[])null, -1);
                currentScreen.layout(RecordStore.getWidth(), RecordStore.getHeight());
            } else if (state[18] == 15) {
                // Page 15 shows the leader board for state[13]; the header uses rows, which has
                // the two extra pages, so every index up to state[0] + 1 has a label.
                currentScreen.setHeaderImage(rows[state[13]][0], (Image)null, 0);
                String data = buildScreenText();
                currentScreen.setCellImages(0, 1, data, (Image[])null, -1);
                currentScreen.layout(RecordStore.getWidth(), RecordStore.getHeight());
            } else if (state[18] == 12) {
                // Progress page 12 shows the text the worker extends after each finished step.
                currentScreen.setCellImages(0, 1, texts[11], (Image[])null, -1);
                currentScreen.layout(RecordStore.getWidth(), RecordStore.getHeight());
            } else if (state[18] == 16) {
                // Error page: texts[11] holds the server message, or text 218 when there was none.
                currentScreen.setHeaderImage(RecordStore.getText(217), (Image)null, 0);
                currentScreen.setCellImages(0, 1, texts[11], (Image[])null, -1);
                currentScreen.layout(RecordStore.getWidth(), RecordStore.getHeight());
            } else if (state[18] == 13) {
                // The account-created page shows text 213 formatted with the chosen user name.
                screens[13].setCellImages(0, 1, RecordStore.format(RecordStore.getText(213), new String[] {
                    texts[1]
                }), (Image[])null, -1);
                currentScreen.layout(RecordStore.getWidth(), RecordStore.getHeight());
            } else if (state[18] == 11) {
                // Refilling the login form resets its fields, so the selected row is saved here
                // and restored after layout; the name keeps its last value while the second field
                // is cleared.
                int i = screens[11].selectedIndex;
                
                screens[11].setField(0, 0, texts[1], RecordStore.getText(208), (Image[])null, 12, -1);
                screens[11].setField(1, 3, "", RecordStore.getText(210), (Image[])null, 4, -1);
                
                currentScreen.layout(RecordStore.getWidth(), RecordStore.getHeight());
				screens[11].select(i);
            } else if (state[18] == 3 || state[18] == 4 || state[18] == 5 || state[18] == 7 || state[18] == 9 || state[18] == 10) currentScreen.layout(RecordStore.getWidth(), RecordStore.getHeight());
            currentScreen.activate();
        } else {
            // update returns null or a pair; as the handlers treat it, [0] of 0 is a soft command
            // with its id in [1], and [0] of 1 is a selected cell with its target value in [1].
            int[] command = currentScreen.update(dt);
            if (command != null) {
                if (localMode) result = handleStateCommand(command);
                else result = handleCommand(command);
            }
        }
        return result;
    }
    
	/**
	 	@Name: paint
	 	@Description: Paints the current screen
	 	@Type: public
	 	@Param: g
	 	@Return: void
	*/
    public final void paint(Graphics g) {
        if (currentScreen != null) currentScreen.paint(g, 0, 0);
    }
    
	/**
	 	@Name: keyPressed
	 	@Description: Handles a key event; the five key switches the table on the score screens
	 	@Type: public
	 	@Param: code, type
	 	@Return: void
	*/
    public final void keyPressed(int code, int type) {
        if (currentScreen != null) {
            boolean keyHandled = false;
            // mapKey code 53 is taken as the five key, which cycles tables like command 12, but
            // only on pages 14 and 15.
            if (type == 0 && RecordStore.mapKey(code) == 53) {
                // five key
                if (state[18] == 15) {
                    // The leader board cycles through state[0] + 2 pages: the tables, the combined
                    // page and the account page; with three tables the index runs 0, 1, 2, 3, 4,
                    // 0.
                    state[13] = (state[13] + 1) % (state[0] + 2);
                    screenChanged = true;
                    keyHandled = true;
                } else if (state[18] == 14) {
                    // The local score page cycles only the real tables.
                    state[13] = (state[13] + 1) % state[0];
                    screenChanged = true;
                    keyHandled = true;
                }
            }
            // Other keys, or the five key on other pages, go to the page.
            if (!keyHandled) currentScreen.handleKey(code, type);
        }
    }
    
	/**
	 	@Name: commandAction
	 	@Description: Command actions are not used
	 	@Type: public
	 	@Param: command, displayable
	 	@Return: void
	*/
    public final void commandAction(Command command, Displayable displayable) {}
    
	/**
	 	@Name: insertScore
	 	@Description: Inserts a new score into the best five of a table
	 	@Type: private
	 	@Param: index, int[] data
	 	@Return: int
	*/
    private int insertScore(int index, int[] data) {
        // Starts one past the last place and drops by one for each entry the new value displaces,
        // ending at its 1-based place.
        int rank = 6;
        // A fresh array per insert, because rows are moved by reference and the new row must not
        // share storage with an old one.
        int[] arr = new int[1];
        for (int i = 0; i < data.length; i++) {
            arr[i] = data[i];
        }
        // A value equal to the fifth entry does not enter; lower values rank better.
        if (arr[0] < scores[index][4][0]) {
            // Walks up from the fifth row, moving each larger entry down one row; with rows 10,
            // 20, 30, 40, 50 and new value 25, rows 50, 40 and 30 move down, rank falls from 6 to
            // 3, 25 lands in row 2, and 50 drops into the unsaved row 5.
            for (int k = 4; k >= 0; k--) {
                if (arr[0] < scores[index][k][0]) {
                    scores[index][k + 1] = scores[index][k];
                    rank--;
                    // A value below every entry goes to the top with rank 1.
                    if (k == 0) {
                        scores[index][k] = arr;
                        break;
                    }
                }
                // The first entry not larger than the new value stops the walk and the new value
                // goes just below it, so of two equal values the older stays ahead.
                if (arr[0] >= scores[index][k][0]) {
                    scores[index][k + 1] = arr;
                    break;
                }
            }
            // Saved only when the list changed.
            saveData();
            return rank;
        } else {
            return -1;
        }
    }
    
	/**
	 	@Name: formatScore
	 	@Description: Formats a line of the local score list
	 	@Type: private
	 	@Param: table, rank
	 	@Return: String
	*/
    private static String formatScore(int table, int rank) {
        // Builds the rank, a dot, and the value or a dash for an empty row, for a 1-based rank.
        String str = rank + ". ";
        for (int i = 0; i < 1; i++) {
            if (scores[table][rank - 1][0] == Integer.MAX_VALUE) str += "-";
            else str += AppHost.getInstance().formatValue(scores[state[13]][rank - 1][0]);
            if (rank != 0) str += " ";
        }
        return str;
    }
    
	/**
	 	@Name: saveData
	 	@Description: Saves game records
	 	@Type: private
	 	@Param: 
	 	@Return: void
	*/
    private static void saveData() {
        // Any exception is swallowed, so a failed save is silent.
        try {
            ByteArrayOutputStream byteArrayOutputStream  = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Local records hold only the score rows, state[0] × 5 × state[1] ints, with row 5
            // left out.
            if (localMode) {
			for (int i = 0; i < state[0]; i++) {
				for (int j = 0; j < 5; j++) {
					for (int k = 0; k < state[1]; k++) dataOutputStream.writeInt(scores[i][j][k]);
				}
			}
            } else {
                // Online records start with three ints (state[6], state[7], state[8]) and two UTF
                // strings (user name, token) before the same score rows; loadData reads in this
                // order, so both must change together.
                dataOutputStream.writeInt(state[6]);
                dataOutputStream.writeInt(state[7]);
                dataOutputStream.writeInt(state[8]);
                dataOutputStream.writeUTF(texts[1]);
                dataOutputStream.writeUTF(texts[3]);
                for (int i = 0; i < state[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < state[1]; k++) dataOutputStream.writeInt(scores[i][j][k]);
                    }
                }
            }
            // The whole record is built in memory and stored under storeName in one call.
            byte[] data = byteArrayOutputStream.toByteArray();
            RecordStore.saveRecord(storeName, data, 0);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {}
    }
    
	/**
	 	@Name: loadData
	 	@Description: Loads game records
	 	@Type: private
	 	@Param: 
	 	@Return: void
	*/
    private static void loadData() {
        // A missing or short record throws and is ignored; fields read before the failure keep
        // their loaded values and the rest keep the constructor defaults.
        try {
            byte[] data = RecordStore.loadRecord(storeName);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // The layout must match saveData for the same mode.
            if (localMode) {
                for (int i = 0; i < state[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < state[1]; k++) scores[i][j][k] = dataInputStream.readInt();
                    }
                }
            } else {
                state[6] = dataInputStream.readInt();
                state[7] = dataInputStream.readInt();
                state[8] = dataInputStream.readInt();
                texts[1] = dataInputStream.readUTF();
                texts[3] = dataInputStream.readUTF();
                for (int i = 0; i < state[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < state[1]; k++) scores[i][j][k] = dataInputStream.readInt();
                    }
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (Exception e) {}
    }
    
	/**
	 	@Name: buildScreens
	 	@Description: Builds the screens of the online mode
	 	@Type: private
	 	@Param: 
	 	@Return: void
	*/
    private void buildScreens() {
        screens = null;
        String[][] rowData = AppHost.getInstance().getTables();
        // Two rows beyond the tables: the combined page with texts 228 and 227, and the account
        // page with text 220, matching leader-board indexes 0 to state[0] + 1.
        rows = new String[state[0] + 2][1];
        for (int i = state[0] - 1; i >= 0; i--) {
            rows[i] = rowData[i];
        }
        rows[state[0]] = (new String[] { RecordStore.getText(228), RecordStore.getText(227) });
        rows[state[0] + 1] = (new String[] { RecordStore.getText(220), "" });
        // Seventeen pages indexed by page number; the last argument of each selectable cell is the
        // value handleCommand receives, and -1 is used for text cells.
        screens = new Page[17];
        screenNext = new int[17];
        for (int i = 16; i >= 0; i--) screens[i] = AppHost.getInstance().newPage();
        screens[0].setup(0, 4, 0);
        screens[0].setHeaderImage(RecordStore.getText(22), (Image)null, 0);
        // main menu
        if (state[0] > 1) screens[0].setCellImages(0, 0, RecordStore.getText(198), (Image[])null, 1);
        else screens[0].setCellImages(0, 0, RecordStore.getText(198), (Image[])null, 14);
        // Target 5 is rerouted by handleCommand to the report chain when a token is stored.
        screens[0].setCellImages(1, 0, RecordStore.getText(199), (Image[])null, 5);
        screens[0].setCellImages(3, 0, RecordStore.getText(202), (Image[])null, 4);
        // Menus get commands 0 and 5; command 5 is back and follows screenNext.
        screens[0].addCommand(0, 0);
        screens[0].addCommand(5, 1);
        screenNext[0] = -7;
        // table selection for the local scores
        if (state[0] > 1) {
            // The table list exists only with several tables; its cells carry the table index,
            // which handleCommand stores in state[13] before opening page 14.
            screens[1].setup(0, state[0], 0);
            screens[1].setHeaderImage(RecordStore.getText(198), (Image)null, 0);
            for (int i = 0; i < state[0]; i++) screens[1].setCellImages(i, 0, rows[i][0], (Image[])null, i);
            screens[1].addCommand(0, 0);
            screens[1].addCommand(5, 1);
            screenNext[1] = 0;
        }
        // The leader-board menu lists all state[0] + 2 rows and opens page 15 with the chosen
        // index.
        screens[2].setup(0, state[0] + 2, 0);
        screens[2].setHeaderImage(RecordStore.getText(22), (Image)null, 0);
        for (int i = 0; i < state[0] + 2; i++) screens[2].setCellImages(i, 0, rows[i][0], (Image[])null, i);
        screens[2].addCommand(0, 0);
        screens[2].addCommand(5, 1);
        screenNext[2] = 0;
        screens[3].setup(1, 1, 0);
        // log out confirmation
        screens[3].setHeaderImage(RecordStore.getText(200), (Image)null, 0);
        screens[3].setCellImages(0, 1, RecordStore.getText(201), (Image[])null, -1);
        // Log-out confirmation: command 2 logs out, command 7 returns to the menu.
        screens[3].addCommand(2, 0);
        screens[3].addCommand(7, 1);
        screenNext[3] = 0;
        screens[4].setup(1, 1, 0);
        screens[4].setHeaderImage(RecordStore.getText(202), (Image)null, 0);
        screens[4].setCellImages(0, 1, RecordStore.getText(203), (Image[])null, -1);
        screens[4].addCommand(5, 1);
        screenNext[4] = 0;
        screens[5].setup(1, 1, 0);
        screens[5].setHeaderImage(RecordStore.getText(204), (Image)null, 0);
        screens[5].setCellImages(0, 1, RecordStore.getText(205), (Image[])null, -1);
        screens[5].addCommand(1, 0);
        screens[5].addCommand(5, 1);
        screenNext[5] = 0;
        // account menu: create account or log in
        screens[6].setup(0, 2, 0);
        screens[6].setHeaderImage(RecordStore.getText(22), (Image)null, 0);
        // Account menu: target 7 leads to account creation, target 10 to login.
        screens[6].setCellImages(0, 0, RecordStore.getText(207), (Image[])null, 7);
        screens[6].setCellImages(1, 0, RecordStore.getText(214), (Image[])null, 10);
        screens[6].addCommand(0, 0);
        screens[6].addCommand(5, 1);
        screenNext[6] = 0;
        screens[7].setup(1, 1, 0);
        screens[7].setHeaderImage(RecordStore.getText(207), (Image)null, 0);
        screens[7].setCellImages(0, 1, RecordStore.getText(206), (Image[])null, -1);
        screens[7].addCommand(1, 0);
        screens[7].addCommand(5, 1);
        // Info pages 7 and 10 lead on to forms 8 and 11 through command 1 and screenNext.
        screenNext[7] = 8;
        screens[8].setup(0, 3, 0);
        screens[8].setHeaderImage(RecordStore.getText(207), (Image)null, 0);
        // Account form: a name field, a phone field prefilled from parameter 8, and a cell with
        // target 9 that submits.
        screens[8].setField(0, 0, "", RecordStore.getText(208), (Image[])null, 12, -1);
        String phoneNumber = RecordStore.readParam(8);
        if (phoneNumber == null || phoneNumber.equals("")) phoneNumber = "";
        screens[8].setField(1, 2, phoneNumber, RecordStore.getText(209), (Image[])null, 20, -1);
        screens[8].setCellImages(2, 0, RecordStore.getText(207), (Image[])null, 9);
        screens[8].addCommand(1, 0);
        screens[8].addCommand(5, 1);
        screenNext[8] = 6;
        // account creation in progress
        screens[9].setup(1, 1, 0);
        screens[9].setHeaderImage(RecordStore.getText(219), (Image)null, 0);
        screens[9].setCellImages(0, 1, RecordStore.getText(211), (Image[])null, -1);
        // Progress pages 9 and 12 only offer command 11, which cancels the running request.
        screens[9].addCommand(11, 1);
        screenNext[9] = 13;
        // log in
        screens[10].setup(1, 1, 0);
        screens[10].setHeaderImage(RecordStore.getText(214), (Image)null, 0);
        screens[10].setCellImages(0, 1, RecordStore.getText(215), (Image[])null, -1);
        screens[10].addCommand(1, 0);
        screens[10].addCommand(5, 1);
        screenNext[10] = 11;
        screens[11].setup(0, 3, 0);
        screens[11].setHeaderImage(RecordStore.getText(214), (Image)null, 0);
        screens[11].setField(0, 0, "", RecordStore.getText(208), (Image[])null, 12, -1);
        screens[11].setField(1, 3, "", RecordStore.getText(210), (Image[])null, 4, -1);
        // The login form submits through the cell with target 12.
        screens[11].setCellImages(2, 0, RecordStore.getText(214), (Image[])null, 12);
        screens[11].addCommand(1, 0);
        screens[11].addCommand(5, 1);
        screenNext[11] = 6;
        screens[12].setup(1, 1, 0);
        screens[12].setHeaderImage(RecordStore.getText(219), (Image)null, 0);
        screens[12].setCellImages(0, 1, RecordStore.getText(216), (Image[])null, -1);
        screens[12].addCommand(11, 1);
        screenNext[12] = 2;
        screens[13].setup(1, 1, 0);
        screens[13].setHeaderImage(RecordStore.getText(212), (Image)null, 0);
        screens[13].addCommand(1, 0);
        screenNext[13] = 0;
        screens[14].setup(1, 1, 0);
        // Command 12 for switching tables is offered on page 14 only with several tables.
        if (state[0] > 1) screens[14].addCommand(12, 0);
        screens[14].addCommand(5, 1);
        if (state[0] > 1) screenNext[14] = 1;
        else screenNext[14] = 0;
        screens[15].setup(1, 1, 0);
        screens[15].addCommand(12, 0);
        screens[15].addCommand(5, 1);
        screenNext[15] = 2;
        screens[16].setup(1, 1, 0);
        screens[16].addCommand(5, 1);
        screenNext[16] = 0;
        for (int i = 16; i >= 0; i--) {
            // Page 1 is never set up with a single table, so it is not laid out.
            if (i != 1 || state[0] > 1) screens[i].layout(RecordStore.getWidth(), RecordStore.getHeight());
        }
    }
    
	/**
	 	@Name: handleCommand
	 	@Description: Handles a screen command in online mode
	 	@Type: private
	 	@Param: command
	 	@Return: int
	*/
    private int handleCommand(int[] command) {
        int result = 0;
        // Soft commands, by id in command[1].
        if (command[0] == 0) {
            if (command[1] == 1) {
                // Command 1 on page 5 opens the account menu; on the info pages and the created
                // page it follows screenNext.
                if (state[18] == 5) state[18] = 6;
                else if (state[18] == 10 || state[18] == 7 || state[18] == 13) {
                    state[18] = screenNext[state[18]];
                    if (state[18] == 12) {
                        texts[11] = RecordStore.getText(223);
                        state[9] = 2;
                        startRequest = true;
                    }
                }
            } else if (command[1] == 5) {
                // Back from the info pages returns to the account menu; elsewhere it follows
                // screenNext, and -7 leaves: tick returns 1 and the pages are dropped so they are
                // rebuilt next time.
                if (state[18] == 10 || state[18] == 7) state[18] = 6;
                else {
                    state[18] = screenNext[state[18]];
                    if (state[18] == -7) {
                        result = 1;
                        currentScreen = null;
                        screens = null;
                    }
                }
            } else if (command[1] == 2) {
                // Confirmed log-out clears the token and state[6] and saves, so the next send asks
                // for an account again.
                if (state[18] == 3) {
                    state[18] = 0;
                    texts[3] = "";
                    state[6] = 0;
                    saveData();
                }
            } else if (command[1] == 7) {
                if (state[18] == 3) state[18] = 0;
            } else if (command[1] == 11) {
                if (state[18] == 12 || state[18] == 9) {
                    // Cancel only flags the worker; the request in flight still completes in run,
                    // which then drops the reply.
                    cancelled = true;
                    state[18] = 0;
                }
            } else if (command[1] == 12) {
                if (state[18] == 15) {
                    // Same table cycling as the five key in keyPressed.
                    state[13] = (state[13] + 1) % (state[0] + 2);
                    screenChanged = true;
                } else if (state[18] == 14) {
                    state[13] = (state[13] + 1) % state[0];
                    screenChanged = true;
                }
            }
        } else if (command[0] == 1) {
            // Selections: command[1] is the target value of the chosen cell.
            if (state[18] == 11) {
                if (command[1] == 12) {
                    // The login form stores name and second field in texts[1] and texts[4] and
                    // starts action 2, which on success chains into the report and the leader
                    // board.
                    texts[1] = screens[11].getFieldText(0);
                    texts[4] = screens[11].getFieldText(1);
                    state[18] = 12;
                    texts[11] = RecordStore.getText(223);
                    state[9] = 2;
                    startRequest = true;
                }
            } else if (state[18] == 8) {
                if (command[1] == 9) {
                    // The account form stores name and phone and starts action 1.
                    texts[1] = screens[8].getFieldText(0);
                    texts[2] = screens[8].getFieldText(1);
                    state[18] = 9;
                    texts[11] = RecordStore.getText(223);
                    state[9] = 1;
                    startRequest = true;
                }
            } else if (state[18] == 0) {
                // Any page entered from the main menu starts at table 0.
                state[13] = 0;
                if (command[1] == 5) {
                    // Target 5 with a stored token skips the account prompt and starts the report
                    // chain.
                    if (!texts[3].equals("")) {
                        state[18] = 12;
                        texts[11] = RecordStore.getText(223);
                        state[9] = 3;
                        startRequest = true;
                    } else {
                        state[18] = command[1];
                    }
                } else {
                    state[18] = command[1];
                }
            } else if (state[18] == 1) {
                // The table list and the leader-board menu pass the chosen index as the table and
                // open pages 14 and 15.
                state[13] = command[1];
                state[18] = 14;
            } else if (state[18] == 2) {
                state[13] = command[1];
                state[18] = 15;
            } else if (state[18] == 6) {
                state[18] = command[1];
            }
        }
        return result;
    }
    
	/**
	 	@Name: buildScreenText
	 	@Description: Builds the text of the score and leader board screens
	 	@Type: private
	 	@Param: 
	 	@Return: String
	*/
    private static String buildScreenText() {
        StringBuffer buffer = new StringBuffer("");
        // Page 14: the local best five of the selected table, then text 221 with the pending total
        // state[8].
        if (state[18] == 14) {
            for (int i = 0; i < 5; i++) {
                buffer.append(i + 1);
                buffer.append(". ");
                for (int j = 0; j < state[1]; j++) {
                    buffer.append(" ");
                    // Emptiness is tested on column 0 for every column; with state[1] of 1 that is
                    // the same cell.
                    if (scores[state[13]][i][0] == Integer.MAX_VALUE) buffer.append("-");
                    else buffer.append(AppHost.getInstance().formatValue(scores[state[13]][i][j]));
                    if (j < state[1] - 1) buffer.append(" ");
                }
                buffer.append("\\n");
            }
            buffer.append("\\n");
            buffer.append(RecordStore.getText(221));
            buffer.append(": ");
            buffer.append(state[8]);
        } else {
            // Page 15 has three layouts by state[13]: a real table, the combined page at state[0],
            // and the account page at state[0] + 1.
            if (state[13] < state[0]) {
                // Each row prints its first two columns as the first, a dot, the second and a
                // colon, then the rest; numeric cells are formatted like local scores, others
                // appended as received.
                for (int i = 0; i < entryMeta[state[13]][0]; i++) {
                    buffer.append(entries[state[13]][i][0]);
                    buffer.append(". ");
                    buffer.append(entries[state[13]][i][1]);
                    buffer.append(": ");
                    for (int j = 2; j < entryMeta[state[13]][1]; j++) {
                        try {
                            buffer.append(AppHost.getInstance().formatValue(Integer.parseInt(entries[state[13]][i][j])));
                        } catch (NumberFormatException numberformatexception) {
                            buffer.append(entries[state[13]][i][j]);
                        }
                    }
                    buffer.append("\\n");
                }
                buffer.append("\\n");
                // Text 222 is filled with entryMeta [2], or a dash for -1, and [3]; the server
                // message texts[0] follows.
                buffer.append(RecordStore.format(RecordStore.getText(222), new String[] {
                    entryMeta[state[13]][2] != -1 ? (entryMeta[state[13]][2] + "") : "-",
                    entryMeta[state[13]][3] + ""
                }));
                buffer.append("\\n\\n");
                buffer.append(texts[0]);
            } else if (state[13] == state[0]) {
                // The combined page appends its columns unformatted.
                for (int i = 0; i < entryMeta[state[13]][0]; i++) {
                    buffer.append(entries[state[13]][i][0]);
                    buffer.append(". ");
                    buffer.append(entries[state[13]][i][1]);
                    buffer.append(": ");
                    for (int j = 2; j < entryMeta[state[13]][1]; j++) {
                        buffer.append(entries[state[13]][i][j]);
                    }
                    buffer.append("\\n");
                }
                buffer.append("\\n");
                buffer.append(RecordStore.format(RecordStore.getText(222), new String[] {
                    entryMeta[state[13]][2] != -1 ? (entryMeta[state[13]][2] + "") : "-",
                    entryMeta[state[13]][3] + ""
                }));
                buffer.append("\\n\\n");
                buffer.append(texts[0]);
            } else {
                // The account page shows the user name and the two numbers state[5] and state[4]
                // read with the leader board.
                buffer.append(RecordStore.getText(230));
                buffer.append(": ");
                buffer.append(texts[1]);
                buffer.append("\\n\\n");
                buffer.append(RecordStore.getText(105));
                buffer.append(" ");
                buffer.append(RecordStore.getText(227));
                buffer.append(": ");
                buffer.append(state[5]);
                buffer.append("\\n");
                buffer.append(RecordStore.getText(229));
                buffer.append(": ");
                buffer.append(state[4]);
                buffer.append("\\n\\n");
                buffer.append(texts[0]);
            }
        }
        return buffer.toString();
    }
    
	/**
	 	@Name: buildMenu
	 	@Description: Builds the screens of the local mode
	 	@Type: private
	 	@Param: 
	 	@Return: void
	*/
    private void buildMenu() {
        screens = null;
        // Local rows come straight from the host, without the two extra pages.
        rows = AppHost.getInstance().getTables();
        screens = new Page[17];
        screenNext = new int[17];
        // The table list is built only with several tables; with one, onSoftKey opens page 1
        // directly.
        if (state[0] != 1) {
            screens[0] = AppHost.getInstance().newPage();
            screenNext[0] = -7;
            screens[0].setup(0, state[0], 0);
            screens[0].setHeaderImage(RecordStore.getText(21), (Image)null, 0);
            for (int i = 0; i < state[0]; i++) screens[0].setCellImages(i, 0, rows[i][0], (Image[])null, i);
            screens[0].addCommand(0, 0);
            screens[0].addCommand(5, 1);
            screens[0].layout(RecordStore.getWidth(), RecordStore.getHeight());
        }
        // Page 1 gets its header and text in tick each time it is shown, so only its back command
        // is set here.
        screens[1] = AppHost.getInstance().newPage();
        screens[1].setup(1, 1, 0);
        screens[1].addCommand(5, 1);
    }
    
	/**
	 	@Name: handleStateCommand
	 	@Description: Handles a screen command in local mode
	 	@Type: private
	 	@Param: command
	 	@Return: int
	*/
    private int handleStateCommand(int[] command) {
        int result = 0;
        if (command[0] == 0) {
            // Only back and selections act locally; back follows screenNext, where -7 leaves and
            // makes tick return 1.
            if (command[1] == 5) {
                state[18] = screenNext[state[18]];
                if (state[18] == -7) {
                    currentScreen = null;
                    screens = null;
                    result = 1;
                }
            }
        } else if (command[0] == 1) {
            // Picking a table in the list opens its score page.
            if (state[18] == 0) {
                state[13] = command[1];
                state[18] = 1;
            }
        }
        return result;
    }
    
	/**
		@Name: run
		@Description: Sends the queued server requests until none is left
		@Type: public
		@Param: 
		@Return: void
	*/
    public final void run() {
        String url = null;
        DataInputStream inputStream = null;
        HttpConnection connection = null;
        // Per-run reset: no error text, no status, not cancelled.
        texts[10] = null;
        state[12] = 0;
		cancelled = false;
        // Each pass sends the action in state[9]; success sets the next one, so a run can chain
        // login (2) into report (3) into leader board (4), and each failure or final step sets 0
        // to end the loop.
        while (state[9] != 0) {
            try {
	            // The URL is parameter 4 followed by the service path and the action name from
	            // ACTIONS.
	            url = RecordStore.readParam(4) + "services/hybrid/" + ACTIONS[state[9]];
            
				connection = (HttpConnection)Connector.open(url);
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				connection.setRequestProperty("Accept-Language", RecordStore.getText(187));
				// set parameters
				ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
				// The body is built in memory first so Content-Length can be set from its size
				// before the output stream opens.
				DataOutputStream outputStream = new DataOutputStream(outputBytes);
				// Every request starts with texts[12], parameter 2 and the app version, then the
				// fields of its action.
				outputStream.writeUTF(texts[12]);
				outputStream.writeUTF(texts[6]);
				outputStream.writeUTF(AppHost.getInstance().getAppProperty("MIDlet-Version"));
				switch (state[9]) {
					// Account creation sends name, phone, text 187, locale and the fixed texts 5
					// and 13.
					case 1:
					case 5:
						outputStream.writeUTF(texts[1]);
						outputStream.writeUTF(texts[2]);
						outputStream.writeUTF(RecordStore.getText(187));
						outputStream.writeUTF(texts[7]);
						outputStream.writeUTF(texts[5]);
						outputStream.writeUTF(texts[13]);
						break;
					// Login sends the name, the second login field and texts[5].
					case 2:
						outputStream.writeUTF(texts[1]);
						outputStream.writeUTF(texts[4]);
						outputStream.writeUTF(texts[5]);
						break;
					// The report sends the token, the three counters and the local best values as
					// JSON.
					case 3:
						outputStream.writeUTF(texts[3]);
						outputStream.writeInt(state[6]);
						outputStream.writeInt(state[7]);
						outputStream.writeInt(state[8]);
						outputStream.writeUTF(scoresJson());
						break;
					case 4:
						// The leader-board request sends the token, two fixed numbers and the
						// table range from state[21] and state[22].
						outputStream.writeUTF(texts[3]);
						outputStream.writeInt(5);
						outputStream.writeInt(3);
						outputStream.writeInt(state[21]);
						outputStream.writeInt(state[22]);
						break;
					default:
						break;
				}
				// transmit parameters
				try { outputStream.close(); } catch (IOException e) {}
				connection.setRequestProperty("Content-Length", "" + outputBytes.toByteArray().length);
				DataOutputStream dataOut = connection.openDataOutputStream();
				try {
					dataOut.write(outputBytes.toByteArray());
					try { outputBytes.close(); } catch (IOException e) {}
				} finally {
					try { dataOut.close(); } catch (IOException ioexception) {}
				}
            
				// receive results
				inputStream = connection.openDataInputStream();

				// The reply is handled under this object's lock and skipped when cancelled, so a
				// cancel during the transfer leaves the page and texts untouched.
				synchronized(this) {
					if (!cancelled) {
						// Each reply starts with a status int: 0 is success, any other value is
						// followed by a message string.
						state[12] = inputStream.readInt();
						if (state[12] == 0) {
							switch (state[9]) {
								case 1:
									// Creation ends the chain on account-created page 13 without
									// logging in.
									saveData();
									state[15] = 0;
									state[18] = 13;
									state[9] = 0;
									break;
								case 2:
								case 5:
								case 6:
									// log in / sign up
									state[6] = 1;
									texts[3] = inputStream.readUTF();
									saveData();
									texts[11] = texts[11] + " " + RecordStore.getText(224);
									state[9] = 3;
									break;
								case 3:
									// report score
									state[7] = 0;
									state[8] = 0;
									state[6]++;
									saveData();
									texts[11] = texts[11] + " " + RecordStore.getText(225);
									state[9] = 4;
									break;
								case 4:
									// get leader board
									texts[0] = inputStream.readUTF();
									state[5] = inputStream.readInt();
									state[4] = inputStream.readInt();
									state[2] = inputStream.readInt();
									state[3] = inputStream.readInt();
									int table = 0;
									// Fresh storage for up to state[0] + 1 tables of eight rows
									// each; the server sends tables while a leading boolean is
									// true.
									entries = new String[state[0] + 1][8][state[1] + 2];
									while (inputStream.readBoolean()) {
										// More tables, rows or columns than fit are rejected with
										// an IOException, which the catch turns into the error
										// page.
										if (table >= entries.length || table >= entryMeta.length) throw new IOException();
										int rowCount = inputStream.readInt();
										int columnCount = inputStream.readInt();
										if (rowCount < 0 || rowCount > entries[table].length || columnCount < 0 || columnCount > entries[table][0].length) throw new IOException();
										entryMeta[table][0] = rowCount;
										entryMeta[table][1] = columnCount;
										// The first trailing int goes to [3] and the second to
										// [2], the order buildScreenText uses for text 222.
										entryMeta[table][3] = inputStream.readInt();
										entryMeta[table][2] = inputStream.readInt();
										for (int i = 0; i < entryMeta[table][0]; i++) {
											for (int j = 0; j < entryMeta[table][1]; j++) {
												entries[table][i][j] = inputStream.readUTF();
											}
										}
										table++;
									}
                                     
									saveData();
									texts[11] = texts[11] + " " + RecordStore.getText(226);
									// Success ends on leader-board menu page 2.
									state[18] = 2;
									state[9] = 0;
									break;
								default:
									state[9] = 0;
									break;
							}
						} else {
							// Status 100 or 200 jumps to the catch, which also clears the stored
							// token and texts[4]; other codes show the message on page 16.
							texts[10] = inputStream.readUTF();
							// an invalid session or login: the catch below forgets it
							if (state[12] == 100 || state[12] == 200) throw new IOException();
							state[18] = 16;
							texts[11] = texts[10];
							if (texts[11] == null) texts[11] = RecordStore.getText(218);
							state[9] = 0;
						}
					} else {
						state[9] = 0;
					}
				}
            } catch (Exception e) {
				synchronized(this) {
					// state[12] still holds the status read before the exception, so only those
					// two codes forget the login; network errors keep it.
					if (!cancelled && (state[12] == 100 || state[12] == 200)) {
						texts[3] = "";
						texts[4] = "";
						saveData();
					}
					// Unless cancelled, any failure shows page 16 with the message, or text 218
					// when none was read.
					if (!cancelled) {
						state[18] = 16;
						texts[11] = texts[10];
						if (texts[11] == null) texts[11] = RecordStore.getText(218);
					}
				}
				// Outside the lock, so the loop ends after any exception, cancelled or not.
				state[9] = 0;
			}
			// Closing is tried after every pass; failures, including a stream that was never
			// opened, are ignored.
			try { inputStream.close();  } catch (Exception ex) {}
			inputStream = null;
			try { connection.close(); } catch (Exception ioexception) {}
			// Tells tick to refill the page for the state this pass left.
			screenChanged = true;
        }
		worker = null;
        // force GC
		System.gc();
	}
	/**
		@Name: scoresJson
		@Description: Returns the best local score of each table as JSON
		@Type: private
		@Param:
		@Return: String
	*/
    private static String scoresJson() {
        // One entry per table that has a best value, keyed T and the index, with order a and the
        // best row's columns; table 0 best 1200 and table 1 empty gives
        // {"T-0":{"key":"T-0-C-0","order":"a","table":[{"T-0-C-0":[1200]}]}}, and no scores gives
        // {}.
        StringBuffer buffer = new StringBuffer("{");
        boolean first = true;
        for (int ti = 0; ti < state[0]; ti++) {
            if (scores[ti][0][0] != Integer.MAX_VALUE) {
                // The comma goes before every entry except the first one written, which need not
                // be table 0.
                if (!first) {
                    buffer.append(",");
                }
                buffer.append("\"T-" + ti + "\":{\"key\":\"T-" + ti + "-C-0\",\"order\":\"a\",\"table\":[");
                for (int ci = 0; ci < state[1]; ci++) {
                    if (ci > 0) {
                        buffer.append(",");
                    }
                    buffer.append("{\"T-" + ti + "-C-" + ci + "\":[" + scores[ti][0][ci] + "]}");
                }
                buffer.append("]}");
                first = false;
            }
        }
        buffer.append("}");
        return buffer.toString();
    }
}
