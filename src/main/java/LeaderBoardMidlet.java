/*
 * Shows the game's leaderboard in one of two modes picked from GameStorage.networkLeaderboard: a
 * local mode that keeps the top three scores and names for each table in the stored record "ml",
 * and a network mode that logs in to a server, reports stats and downloads tables over HTTP POST.
 * Both modes run their screens through the shared array state. onCommand, onKey and onEnter write
 * a requested screen into state[19], and handlePointer builds it (showScreen or buildMenu),
 * records it in state[18] and dispatches OK through onRankChosen or afterMenu. In network mode,
 * run works through a chain of server requests on a worker thread and shares state with the UI
 * thread under this object's monitor. flushPending applies a page change left in state[20], and
 * init must run first because it allocates state and texts.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Leaderboard screen.
 */
public final class LeaderBoardMidlet implements GameScreen, Runnable {

    /**
     * True for the local leaderboard, which works only from the record of top three names and
     * scores on the phone. The other branch, which runs when GameStorage.networkLeaderboard is
     * true, is the one that builds server requests.
     */
    private boolean local = !GameStorage.networkLeaderboard;
    // Generic
    private static MenuView view;
    /**
     * Receives the commands of each screen; they are kept in commands so the next screen can
     * remove them before it adds its own.
     */
    private static CommandManager ui;
    private static GameMIDlet midlet;
    private static Command[] commands;
    /**
     * Set by OK or by FIRE/5, and consumed by the next handlePointer call, which then dispatches
     * the choice for the screen in state[18].
     */
    private static boolean selectRequested;
    // Leaderboard
    private static int[][] rows;
    /**
     * scores[table][slot][column]. Slots 0 to 2 are the top three, and slot 3 receives the entry
     * pushed off the bottom.
     */
    private static int[][][] scores;
    /**
     * Indexed fields: 0 table count, 1 score columns per table, 6 account counter, 7 unreported
     * game count, 8 own total, 9 pending request, 12 last response code, 13 selected table, 14
     * text-box prompt key, 15 screen after a message, 16 menu item, 17 screen that BACK leads to,
     * 18 screen shown, 19 screen requested, 20 pending page change, 21 and 22 the offset and limit
     * sent to getLeaderBoard.
     */
    private static int[] state;
    /**
     * Indexed strings: 0 the server text appended to detail pages, 1 the account name, 3 the
     * session key (empty when logged out), 10 the last server error, 11 the body of the next text
     * screen; 5, 6, 7, 12 and 13 are request fields set by initRows.
     */
    private static String[] texts;
    // Network
    private static Thread worker;
    /**
     * True after createAccount succeeds. The following message screen then offers only OK, so the
     * player can't back out of it.
     */
    private static boolean accountReady;
    /**
     * True shows the locally kept top three and own total. False after a download, when pages come
     * from records and two extra pages follow the tables.
     */
    private static boolean overview = true;
    /**
     * In network mode, buildMenu runs only while this is true. Command handlers and the worker set
     * it, and buildMenu clears it.
     */
    private static boolean repaintNeeded = true;
    /**
     * records[table][row][column], filled by getLeaderBoard. Table index state[0] is the extra
     * overall table, and column 0 and column 1 hold position and name.
     */
    private static String[][][] records;
    /**
     * Per table: {row count, column count, player position, player count}, as read from the
     * getLeaderBoard reply.
     */
    private static int[][] rowInfo;
    // Addon
    private static String[][] names;
    /**
     * Holds the last local score until it is inserted, either at once or after the name is
     * entered.
     */
    private static int[] pendingScores;
    /**
     * Starts at 4 and drops by one for each slot insertScore passes, so it ends as the 1-based
     * place or stays 4 when no place was won.
     */
    private static int rank;
    /**
     * Makes describeRanking add the placement line once after a submission.
     */
    private static boolean justRanked;
    // Constants
    private static final String[] endpoints = {"",
        "createAccount",
        "login",
        "reportStats",
        "getLeaderBoard",
        "createValidatedAccount",
        "findAccountByPhoneNumber",};
    /**
     * Each request appends endpoints[state[9]] to this. Index 0 is never sent, because the request
     * loop stops when state[9] is 0.
     */
    private static final String baseUrl = GameStorage.serverHost + "services/hybrid/";

    // Initialize
    public final void init(GameMIDlet game, MenuView menuView, CommandManager commandManager) {
        midlet = game;
        view = menuView;
        ui = commandManager;
        // Indices 0 to 22 are used, as listed at the state field.
        state = new int[23];
        texts = new String[15];
        // Menu item 4 is the default that flushPending passes to view.setTop when the screen is
        // left.
        state[16] = 4;
        state[20] = 0;
        // The local branch reads or creates the stored record; the network branch sets the request
        // fields and the table sizes and then reads the record.
        if (local) {
            loadLocal();
        } else {
            initRows();
        }
    }

    // Add score
    public final int submitScore(int row, int[] aScores, String name) {
        // Local mode: the score is copied into pendingScores, and insertScore only runs if the
        // first column beats the third slot. Rank starts at 4, so a score that doesn't place
        // returns 4, and the rank-text screen 44 is requested either way.
        if (local) {
            justRanked = true;
            rank = 4;
            for (int j = 0; j < aScores.length; j++) {
                pendingScores[j] = aScores[j];
            }
            state[13] = row;
            // Example: the table holds 50, 30, 10 and 40 arrives. 40 > 10, so insertScore gives
            // 50, 40, 30 and rank becomes 2.
            if (pendingScores[0] > scores[row][2][0]) {
                insertScore(pendingScores, "ACMEPLAY");
            }
            state[19] = 44;
            return rank;
        } else {
            // Row -1 is no table: it adds to the own total and counts one more game for the next
            // reportStats, and both are saved.
            if (row == -1) {
                state[8] += aScores[0];
                state[7]++;
                saveState();
                return 1;
            }

            // The first slot whose first column is beaten takes the new scores, and the lower
            // entries shift one slot down, column by column. Example: 50, 30, 10 with 40 arriving
            // gives i = 1, slots become 50, 40, 30, 10, and the method returns 2.
            for (int i = 0; i < 3; i++) {
                if (aScores[0] > scores[row][i][0]) {
                    for (int k = 0; k < state[1]; k++) {
                        for (int l = 3; l > i; l--) {
                            scores[row][l][k] = scores[row][l - 1][k];
                        }
                        scores[row][i][k] = aScores[k];
                    }
                    saveState();
                    state[13] = row;
                    return i + 1;
                }
            }
            // 4 means the score did not enter the top three and nothing was saved.
            return 4;
        }
    }

    // Handle pointer
    public final void handlePointer(int x, int y) {
        // A pending screen request is built first, so a selection in the same call applies to the
        // screen now shown.
        if (local) {
            if (state[19] != 0) {
                showScreen();
                state[19] = 0;
            }
            if (selectRequested) {
                onRankChosen();
                selectRequested = false;
            } else {
                view.handlePointer(x, y);
            }
        } else {
            if (state[19] != 0 && repaintNeeded) {
                // The monitor keeps buildMenu from reading texts and state while run is in the
                // middle of writing a reply.
                synchronized (this) {
                    buildMenu();
                    state[19] = 0;
                }
            }
            if (selectRequested) {
                afterMenu();
                selectRequested = false;
            } else {
                view.handlePointer(x, y);
            }
        }
    }

    //  Pending requests
    public final void flushPending() {
        if (local) {
            if (state[20] != 0) {
                view.setTop(MenuView.MENU, state[16]);
                view.setPage(state[20]);
                state[20] = 0;
            }
        } else {
            // Before the view switches page, the downloaded tables, messages and this screen's
            // commands are released, so they don't stay in memory after the screen is left.
            if (state[20] != 0) {
                records = null;
                texts[10] = null;
                texts[0] = null;
                if (commands != null) {
                    for (int i = 0; i < commands.length; i++) {
                        ui.remove(commands[i]);
                    }
                }
                commands = null;
                view.setTop(MenuView.MENU, state[16]);
                view.setPage(state[20]);
                state[20] = 0;
                System.gc();
            }
        }
    }

    // Paint
    public final void paint(Graphics g, boolean full) {
        ScreenText.paint(g);
    }

    // Handle command
    public final void onCommand(Command c) {
        if (local) {
            switch (c.getCommandType()) {
                case Command.CANCEL:
                case Command.BACK:
                    // While the name entry screen (46) is up, CANCEL and BACK belong to the text
                    // box. Otherwise they move to the follow-up screen held in state[17].
                    if (state[18] == 46) {
                        view.onCommand(c);
                    } else {
                        state[19] = state[17];
                    }
                    break;
                case Command.OK:
                    selectRequested = true;
                    break;
            }
        } else {
            switch (c.getCommandType()) {
                case Command.CANCEL:
                    // Screens -4 and -5 are text boxes, so their CANCEL command goes to the view.
                    // Elsewhere, CANCEL drops a request that is still running (its thread is no
                    // longer the worker) and moves to the follow-up screen.
                    if (state[18] != -4 && state[18] != -5) {
                        worker = null;
                        state[19] = state[17];
                    } else {
                        view.onCommand(c); // text box screens
                    }
                    break;
                case Command.OK:
                    selectRequested = true;
                    break;
                // BACK also resets the selected table to the first, so the table list next opens
                // at the top.
                case Command.BACK:
                    state[13] = 0;
                    state[19] = state[17];
                    break;
            }
            // Any command lets the next handlePointer rebuild the screen.
            repaintNeeded = true;
        }
    }

    // Enter screen
    public final void onEnter() {
        if (local) {
            // When GameStorage flag 12 is set, it is cleared and the table list (45) is requested,
            // which showScreen turns into the single table's text when there is only one.
            if (GameStorage.getFlag(12) == 1) {
                justRanked = false;
                state[19] = 45;
                GameStorage.setFlag(12, 0);
            }
        } else {
            if (GameStorage.getFlag(12) == 1) {
                // Flag 12 opens the network main menu (-1) with menu item 4 as the default to
                // return to.
                state[16] = 4;
                state[19] = -1;
                GameStorage.setFlag(12, 0);
            } else if (texts[3].equals("")) {
                accountReady = false;
                texts[11] = Resources.text(153);
                state[19] = 8;
                state[15] = -2;
            } else {
                // With a session key, entering the screen starts the request chain at reportStats,
                // which then downloads the leaderboard.
                state[9] = 3;
                startRequest();
            }
            repaintNeeded = true;
        }
    }

    // On key
    public final void onKey(int keyCode, int action) {
        if (local) {
            // Redirect to TextBox
            if (!(keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) || state[18] == 46) {
                view.onKey(keyCode, action);
            } else {
                if (state[18] == 45) {
                    selectRequested = true;
                }
            }
        } else {
            // 5/FIRE selects on every screen except the text boxes -4 and -5, where the view keeps
            // the key.
            if ((keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) && state[18] != -4 && state[18] != -5) {
                selectRequested = true;
            } else {
                view.onKey(keyCode, action);
            }
        }
    }

    // Get
    public final int[] getScores(int row, int level) {
        // Row -1 answers with the accumulated own total instead of a table slot.
        if (row == -1) {
            return new int[]{state[8]};
        }
        return scores[row][level];
    }

    public final void setMenuItem(int item) {
        state[16] = item;
    }

    private void startRequest() {
        // The new thread replaces worker, so any earlier thread stops at its next worker check and
        // leaves the UI to this one.
        worker = new Thread(this);
        worker.start();
    }

    private String buildScoresJson() {
        // Sends only slot 0 of each table. Example with one table of two columns:
        // {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[s0]},{"T-0-C-1":[s1]}]}}.
        StringBuffer scoresJson = new StringBuffer();
        scoresJson.append("{");
        for (int i = 0; i < state[0]; i++) {
            if (i > 0) {
                scoresJson.append(",");
            }
            scoresJson.append("\"T-" + i + "\":{\"key\":\"T-" + i + "-C-" + 0 + "\",\"order\":\"d\",\"table\":[");
            for (int j = 0; j < state[1]; j++) {
                if (j > 0) {
                    scoresJson.append(",");
                }
                scoresJson.append("{\"T-" + i + "-C-" + j + "\":" + "[" + scores[i][0][j] + "]}");
            }
            scoresJson.append("]}");
        }
        scoresJson.append("}");
        return scoresJson.toString();
    }

    /**
     * Sends the queued server requests until none remain.
     */
    public final void run() {
        HttpConnection httpConnection = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        DataOutputStream dataOutput = null;
        texts[10] = null;
        // Screen 3 shows the progress text with a single CANCEL command.
        state[19] = 3;
        // Commands stay inactive for the whole chain and are restored at the end by the thread
        // that is still the worker.
        ui.setActive(false);
        // Each successful reply sets state[9] to the next request, for example login (2), then
        // reportStats (3), then getLeaderBoard (4), and then 0. The loop therefore runs the whole
        // chain on one thread, and any error ends it by setting state[9] to 0. A thread that is no
        // longer the worker (cancelled or replaced) stops and leaves state[9] to the current one.
        while (state[9] != 0 && worker == Thread.currentThread()) {
            // The code is reset for each request, so a connection failure is not taken as the
            // earlier reply's code.
            state[12] = -1;
            try {
                httpConnection = (HttpConnection) Connector.open(baseUrl + endpoints[state[9]]);

                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
                httpConnection.setRequestProperty("Accept-Language", Resources.text(174));

                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                dataOutput = new DataOutputStream(bo);
                // Every request starts with the same three header strings; the switch below then
                // appends the fields of the endpoint.
                dataOutput.writeUTF(texts[12]);
                dataOutput.writeUTF(texts[6]);
                dataOutput.writeUTF(midlet.getAppProperty("MIDlet-Version"));

                switch (state[9]) {
                    case 1: // createAccount
                    case 5: // createValidatedAccount
                        dataOutput.writeUTF(texts[1]);
                        dataOutput.writeUTF(texts[2]);
                        dataOutput.writeUTF(Resources.text(174));
                        dataOutput.writeUTF(texts[7]);
                        dataOutput.writeUTF(texts[5]);
                        dataOutput.writeUTF(texts[13]);
                        break;
                    case 2: // login
                        dataOutput.writeUTF(texts[1]);
                        dataOutput.writeUTF(texts[4]);
                        dataOutput.writeUTF(texts[5]);
                        break;
                    case 3: // reportStats
                        dataOutput.writeUTF(texts[3]);
                        // The account counter, the games since the last report and the own total
                        // go with the scores, so the server can count what is unreported.
                        dataOutput.writeInt(state[6]);
                        dataOutput.writeInt(state[7]);
                        dataOutput.writeInt(state[8]);
                        dataOutput.writeUTF(buildScoresJson());
                        break;
                    case 4: // getLeaderBoard
                        dataOutput.writeUTF(texts[3]);
                        dataOutput.writeInt(5);
                        dataOutput.writeInt(1);
                        dataOutput.writeInt(state[21]);
                        dataOutput.writeInt(state[22]);
                        break;
                }

                try {
                    dataOutput.close();
                } catch (IOException e) {
                }

                // The body is built in memory first, so its exact length can be sent before any
                // byte is written.
                httpConnection.setRequestProperty("Content-Length", "" + bo.toByteArray().length);

                dataOutputStream = httpConnection.openDataOutputStream();
                dataOutputStream.write(bo.toByteArray());

                try {
                    bo.close();
                } catch (IOException e) {
                }
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                }

                // Get response
                dataInputStream = httpConnection.openDataInputStream();
                // Holding the monitor here keeps a cancel from the UI thread from taking effect
                // halfway through a reply. A request cancelled through onCommand is no longer the
                // worker, and this check then discards the reply.
                synchronized (this) {
                    if (worker == Thread.currentThread()) {
                        // A zero code is success; any other code is followed by an error string.
                        state[12] = dataInputStream.readInt();
                        if (state[12] == 0) {
                            switch (state[9]) {
                                case 1: // createAccount
                                    // Account creation ends the chain: message 151 with the
                                    // account name, then the main menu (-1) after OK.
                                    saveState();
                                    accountReady = true;
                                    state[15] = -1; // main menu
                                    state[19] = 8;
                                    texts[11] = Resources.format(151, new String[]{texts[1]});
                                    state[9] = 0;

                                    break;
                                case 5: // createValidatedAccount
                                case 2: // login
                                case 6: // findAccountByPhoneNumber
                                    // These three replies carry a session key. It is saved, and
                                    // the chain continues with reportStats.
                                    state[6] = 1;
                                    texts[3] = dataInputStream.readUTF();
                                    saveState();
                                    state[9] = 3;
                                    break;
                                case 3: // reportStats
                                    // After the server accepts the stats, the unreported count and
                                    // own total start again from zero, and the chain moves to
                                    // getLeaderBoard.
                                    state[7] = 0;
                                    state[8] = 0;
                                    state[6]++;
                                    saveState();

                                    state[9] = 4;
                                    break;
                                case 4: // getLeaderBoard
                                    // Start receiving data
                                    texts[0] = dataInputStream.readUTF();
                                    state[5] = dataInputStream.readInt();
                                    state[4] = dataInputStream.readInt();
                                    state[2] = dataInputStream.readInt();
                                    state[3] = dataInputStream.readInt();
                                    int row = 0;
                                    // Room for every table plus the overall one, up to 6 rows
                                    // each, with columns for position, name and the score columns.
                                    records = new String[state[0] + 1][6][state[1] + 2];
                                    while (dataInputStream.readBoolean()) {
                                        int thisRows = dataInputStream.readInt();
                                        int thisColumns = dataInputStream.readInt();
                                        int players = dataInputStream.readInt();
                                        int position = dataInputStream.readInt();
                                        // Blocks that would overrun records or rowInfo abort the
                                        // reply through the catch below. Example: with 2 tables,
                                        // records has 3 entries, so a fourth block or a block
                                        // claiming 7 rows is rejected.
                                        if (row >= records.length || row >= rowInfo.length
                                                || thisRows < 0 || thisRows > records[row].length
                                                || thisColumns < 0 || thisColumns > records[row][0].length) {
                                            throw new IOException();
                                        }
                                        rowInfo[row][0] = thisRows;
                                        rowInfo[row][1] = thisColumns;
                                        rowInfo[row][3] = players;
                                        rowInfo[row][2] = position;

                                        for (int tableRow = 0; tableRow < rowInfo[row][0]; tableRow++) {
                                            for (int tableColumn = 0; tableColumn < rowInfo[row][1]; tableColumn++) {
                                                records[row][tableRow][tableColumn] = dataInputStream.readUTF();
                                            }
                                        }
                                        row++;
                                    }

                                    saveState();
                                    // Details now come from the downloaded records, and the table
                                    // list (-3) opens with the two extra pages.
                                    overview = false;

                                    state[19] = -3;
                                    state[9] = 0;

                                    break;
                                default:
                                    state[9] = 0;
                                    break;
                            }
                        } else {
                            // Server error: the catch below shows its message, and drops the
                            // session for 100 and 200
                            texts[10] = dataInputStream.readUTF();
                            throw new IOException();
                        }
                    }
                }

                // Errors...
            } catch (Exception e) {
                synchronized (this) {
                    // A cancelled or replaced request leaves the screen to the current one.
                    if (worker == Thread.currentThread()) {
                        // Response codes 100 and 200 drop the stored session key and password, so
                        // the next visit asks the player to log in or create an account again.
                        // state[12] holds this request's code only: it is reset before each one.
                        if (state[12] == 100 || state[12] == 200) {
                            texts[3] = "";
                            texts[4] = "";
                            saveState();
                        }

                        state[19] = 7;
                        texts[11] = texts[10];
                        state[9] = 0;
                    }
                }
            }

            // Clear
            try {
                // Every stream and the connection are closed after each request, success or not. A
                // failed close is ignored, so the loop can go on to the next request.
                dataInputStream.close();

            } catch (Exception e) {
            }
            dataInputStream = null;
            try {
                dataOutputStream.close();
            } catch (Exception e) {
            }
            dataOutputStream = null;
            try {
                httpConnection.close();

            } catch (Exception e) {
            }
            httpConnection = null;
        }
        // A request started after this one was cancelled keeps the commands off and the worker.
        if (worker == null || worker == Thread.currentThread()) {
            ui.setActive(true);
            repaintNeeded = true;
            ScreenText.setMode(0);
            worker = null;
        }
        System.gc();
    }

    // Static information
    private void initRows() {
        // Empty defaults before loadState, so the screens have strings to test even if no record
        // is stored.
        texts[0] = "";
        texts[11] = "";
        texts[3] = "";
        texts[1] = "";

        // These values go at the head of every request (12, 6) or with account creation (7, 13,
        // 5).
        texts[12] = "YOUR_GAME_ID";
        texts[13] = "yes";
        texts[5] = "" + GameStorage.userId;
        texts[6] = "" + GameStorage.sessionId;
        texts[7] = Resources.text(174) + "-" + Resources.text(175);

        rows = midlet.getRows();
        state[0] = rows.length;
        // Column 0 of each row is the table's name key, and the remaining entries are column
        // header keys, so the score column count comes from the first table.
        state[1] = rows[0].length - 1;
        // Four slots per table: three shown and one for the entry pushed out.
        scores = new int[state[0]][4][state[1]];
        // One extra entry holds the overall table that getLeaderBoard may send after the regular
        // ones.
        rowInfo = new int[state[0] + 1][4];

        state[21] = 0; // offset
        // The requested table range spans every table: offset 0, limit state[0] - 1.
        state[22] = state[0] - 1; // limit

        loadState();
    }

    private void buildMenu() {
        // The previous screen's commands are removed before a new set is created.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                ui.remove(commands[i]);
            }
        }
        commands = null;
        int title = 0;

        switch (state[19]) {
            // Text box for prompt state[14]. The account-name prompts 147 and 148 are prefilled
            // with the current name, and 170 is prefilled with text 169 followed by the stored
            // player name.
            case -4:
                ScreenText.setTitle(null, Resources.text(state[14]), 0, 0, 0, -1, -1, null);
                commands = new Command[]{
                    new Command(Resources.text(5), Command.OK, 1),
                    new Command(Resources.text(7), Command.BACK, 1)
                };

                if (state[14] == 147 || state[14] == 148) {
                    GameStorage.setText(0, texts[1]);
                    view.show(3, 0, commands);
                } else if (state[14] == 170) {
                    GameStorage.setText(0, Resources.text(169) + (GameStorage.name == null ? "" : GameStorage.name));
                    view.show(3, 2, commands);
                } else {
                    GameStorage.setText(0, "");
                    view.show(3, 1, commands);
                }
                state[17] = -1;
                break;
            case -3:
                // After a download, two more entries follow the tables: the overall table (163)
                // and the account page (164).
                int nRows = (overview ? state[0] : state[0] + 2);
                commands = new Command[]{
                    new Command(Resources.text(4), Command.OK, 1),
                    new Command(Resources.text(7), Command.BACK, 1)
                };

                ScreenText.setTitle(nRows, null, Resources.text(136), 0, 0, 0, -1, -1, GameStorage.bgColor);
                for (int i = 0; i < state[0]; i++) {
                    ScreenText.setItem(i, null, Resources.text(rows[i][0]), 0);
                }
                if (!overview) {
                    ScreenText.setItem(state[0], null, Resources.text(163), 0);
                    ScreenText.setItem(state[0] + 1, null, Resources.text(164), 0);
                }

                view.show(0, nRows, commands);

                // The list reopens on the table selected before.
                GameStorage.selected = state[13];
                state[17] = -1;
                break;
            case -2:
                commands = new Command[]{
                    new Command(Resources.text(4), Command.OK, 1),
                    new Command(Resources.text(7), Command.BACK, 1)
                };
                ScreenText.setTitle(2, null, Resources.text(136), 0, 0, 0, -1, -1, null);
                ScreenText.setItem(0, null, Resources.text(154), 0);
                ScreenText.setItem(1, null, Resources.text(155), 0);

                view.show(0, 2, commands);

                GameStorage.selected = 0;
                state[17] = -1;
                break;
            case -1:
                // Without a session key, only three items are shown, and item 2 is overwritten by
                // text 140. Example: logged in, the items are 137, 139, 142 with the account name,
                // and 140.
                int rRows = (texts[3].equals("") ? 3 : 4);
                commands = new Command[]{
                    new Command(Resources.text(4), Command.OK, 1),
                    new Command(Resources.text(7), Command.BACK, 1)
                };
                ScreenText.setTitle(rRows, null, Resources.text(136), 0, 0, 0, -1, -1, GameStorage.bgColor);

                ScreenText.setItem(0, null, Resources.text(137), 0);

                ScreenText.setItem(1, null, Resources.text(139), 0);

                ScreenText.setItem(2, null, Resources.text(142) + " (" + texts[1] + ")", 0);
                ScreenText.setItem(rRows - 1, null, Resources.text(140), 0);

                view.show(0, rRows, commands);
                GameStorage.selected = 0;
                // BACK from the main menu leaves the leaderboard (screen 2).
                state[17] = 2;
                break;
            case 1:
                // Screens 1 and 2 only set a page for flushPending to apply.
                state[20] = MenuView.CITY;
                break;
            case 2:
                state[20] = MenuView.MENU;
                break;
            case 3:
                // Request in progress
                title = 143;
                texts[11] = Resources.text(144);
                state[17] = -1;

                // The only command is CANCEL, which drops this request in onCommand.
                commands = new Command[]{
                    new Command(Resources.text(8), Command.CANCEL, 1)
                };
                break;
            case 4:
                title = currentTitleKey();
                texts[11] = buildDetailText();
                // Single
                boolean isSingle = state[0] <= 1;
                if (isSingle && overview) {
                    // Leaderboard / Scores
                    commands = new Command[]{
                        new Command(Resources.text(7), Command.BACK, 1)
                    };
                    state[17] = -1;
                } else {
                    // Leaderboard extended
                    commands = new Command[]{
                        new Command(Resources.text(165), Command.OK, 1),
                        new Command(Resources.text(7), Command.BACK, 1)
                    };
                    state[17] = -3;
                }
                break;
            case 5:
                // Logout warning
                title = 161;
                state[17] = -1;

                texts[11] = Resources.text(162);
                commands = new Command[]{
                    new Command(Resources.text(5), Command.OK, 1),
                    new Command(Resources.text(7), Command.BACK, 1)
                };
                break;
            case 6:
                title = 140;
                texts[11] = Resources.format(141, new String[]{Resources.text(0)});
                commands = new Command[]{
                    new Command(Resources.text(7), Command.BACK, 1)
                };
                state[17] = -1;
                break;
            case 7:
                // Error
                title = 145;
                // The error screen always shows text 146, followed by the server's message when
                // there is one.
                if (texts[11] == null) {
                    texts[11] = "";
                }
                if (texts[11].equals("")) {
                    texts[11] = Resources.text(146);
                } else {
                    texts[11] = Resources.text(146) + "\\n\\n" + texts[11];
                }
                state[17] = -1;
                commands = new Command[]{
                    new Command(Resources.text(7), Command.BACK, 1)
                };
                break;
            case 8:
                // Message
                title = 152;

                // OK goes on to state[15]; BACK (when offered) leaves the leaderboard.
                state[17] = 2;
                if (accountReady) {
                    commands = new Command[]{
                        new Command(Resources.text(5), Command.OK, 1)
                    };
                } else {
                    commands = new Command[]{
                        new Command(Resources.text(5), Command.OK, 1),
                        new Command(Resources.text(7), Command.BACK, 1)
                    };
                }
                break;
        }
        // Negative ids are list or text-box screens already shown by their case. Every other id
        // except 2 gets a text screen with the chosen title and texts[11].
        if (state[19] < 0) {
            ScreenText.setMode(0);
        } else if (state[19] != 2) {
            view.show(1, 1, commands);
            ScreenText.setTitle(null, Resources.text(title), 0, 0, 0, -1, -1, null);
            ScreenText.setText(texts[11]);
        }
        // The body is used once, so a later screen does not show a stale message.
        texts[11] = "";
        state[18] = state[19];
        repaintNeeded = false;
    }

    private void afterMenu() {
        int selected = GameStorage.selected;
        // OK is handled by the screen actually shown (state[18]), not by the one requested.
        switch (state[18]) {
            case -4:
                switch (state[14]) {
                    // Prompts chain in pairs: 147 (name) then 149 logs in, and 148 (name) then 170
                    // creates an account. Each step saves the text box value first.
                    case 147:
                        texts[1] = GameStorage.getText(0);
                        state[19] = -4;
                        state[14] = 149;
                        break;
                    case 148:
                        texts[1] = GameStorage.getText(0);
                        state[19] = -4;
                        state[14] = 170;
                        break;

                    case 149:
                        texts[4] = GameStorage.getText(0);
                        state[9] = 2;
                        startRequest();
                        break;
                    case 170:
                        texts[2] = GameStorage.getText(0);
                        state[9] = 1;
                        startRequest();
                        break;
                }
                break;
            case -3:
                state[19] = 4;
                state[13] = selected;
                break;
            case -2:
                // Item 1 goes to an existing account. Item 0 clears the stored credentials before
                // the new-account prompts. Both show a message first, and it leads to the text box
                // (-4).
                if (selected == 1) {
                    state[19] = 8;
                    texts[11] = Resources.text(159);
                    state[15] = -4;
                    state[14] = 147;
                } else {
                    state[6] = 0;
                    texts[4] = texts[3] = "";
                    texts[2] = "";
                    saveState();
                    state[19] = 8;
                    texts[11] = Resources.text(171);
                    state[15] = -4;
                    state[14] = 148;
                }
                break;
            case -1:
                // Item 0 views the board in overview, as a list when there are several tables;
                // item 1 reports and downloads, or asks for an account first.
                if (selected == 0) {
                    overview = true;
                    if (state[0] > 1) {
                        state[19] = -3;
                    } else {
                        state[19] = 4;
                    }
                } else if (selected == 1) {
                    if (texts[3].equals("")) {
                        accountReady = false;
                        texts[11] = Resources.text(153);
                        state[19] = 8;
                        state[15] = -2;
                    } else {
                        state[9] = 3;
                        startRequest();
                    }
                } else if (selected == 2 && !texts[3].equals("")) {
                    state[19] = 5;
                } else {
                    state[19] = 6;
                }
                break;
            case 4:
                // OK on a detail page moves to the next page and wraps. Example: 3 tables after a
                // download give pages 0 to 4 and then 0 again.
                state[13]++;
                if (state[13] >= state[0] + ((overview) ? 0 : 2)) {
                    state[13] = 0;
                }
                state[19] = 4;
                break;
            case 5:
                // "clear account"
                state[6] = 0;
                texts[4] = texts[3] = "";
                saveState();
                state[19] = -1;
                break;
            case 8:
                // A message's OK continues to the screen chosen when the message was set.
                state[19] = state[15];
        }
        repaintNeeded = true;
    }

    private int currentTitleKey() {
        // Regular tables use their own name key; the page after them is the overall table (163),
        // and the one after that the account page (164).
        if (state[13] < state[0]) {
            return rows[state[13]][0];
        }
        if (state[13] == state[0]) {
            return 163;
        }
        return 164;
    }

    private String buildDetailText() {
        StringBuffer sb = new StringBuffer();
        // Overview shows the local top three, a legend of column names when there are several
        // columns, and the player's own total.
        if (overview) {
            for (int row = 0; row < 3; row++) {
                sb.append(row + 1);
                sb.append(". ");
                for (int column = 0; column < state[1]; column++) {
                    sb.append(" ");
                    sb.append(midlet.formatScore(state[13], column, scores[state[13]][row][column]));
                    sb.append(" ");
                }
                sb.append("\\n");
            }
            if (state[1] > 1) {
                sb.append("\\n");
                sb.append(Resources.text(166));
                sb.append("\\n");
                for (int column = 1; column <= state[1]; column++) {
                    sb.append("  ");
                    sb.append(Resources.text(rows[state[13]][column]));
                }
            }

            // Own total
            sb.append("\\n\\n");
            sb.append(Resources.text(156));
            sb.append(": ");
            sb.append(state[8]);
        } else {
            // A downloaded table prints each row as position, name and the score columns, and then
            // the player's position and count from rowInfo.
            if (state[13] < state[0]) { // Regular
                for (int row = 0; row < rowInfo[state[13]][0]; row++) {
                    sb.append(records[state[13]][row][0]);
                    sb.append(". ");
                    sb.append(records[state[13]][row][1]);
                    sb.append(": ");
                    // Score columns start at 2 because columns 0 and 1 are position and name.
                    for (int column = 2; column < rowInfo[state[13]][1]; column++) {
                        try {
                            // Cells that are not integers are printed as received.
                            sb.append(midlet.formatScore(state[13], column, Integer.parseInt(records[state[13]][row][column])));
                        } catch (NumberFormatException e) {
                            sb.append(records[state[13]][row][column]);
                        }
                    }
                    sb.append("\\n");
                }

                if (state[1] > 1) {
                    sb.append(Resources.text(166));
                    sb.append("\\n");
                    for (int column = 1; column <= state[1]; column++) {
                        sb.append("  ");
                        sb.append(Resources.text(rows[state[13]][column]));
                    }
                }

                sb.append("\\n\\n");
                sb.append(Resources.format(160, new String[]{"" + rowInfo[state[13]][2], "" + rowInfo[state[13]][3]}));
                sb.append("\\n\\n");
                sb.append(texts[0]);
            } else if (state[13] == state[0]) {
                for (int row = 0; row < rowInfo[state[13]][0]; row++) {
                    sb.append(records[state[13]][row][0]);
                    sb.append(". ");
                    sb.append(records[state[13]][row][1]);
                    sb.append(": ");
                    for (int column = 2; column < rowInfo[state[13]][1]; column++) {
                        try {
                            sb.append(midlet.formatScore(state[13], column, Integer.parseInt(records[state[13]][row][column])));
                        } catch (NumberFormatException e) {
                            sb.append(records[state[13]][row][column]);
                        }
                    }
                    sb.append("\\n");
                }
                sb.append("\\n");
                sb.append(Resources.format(160, new String[]{"" + rowInfo[state[0]][2], "" + rowInfo[state[0]][3]}));

                sb.append("\\n\\n");
                sb.append(texts[0]);
            } else {
                // The account page shows the account name and the two counters read from the
                // getLeaderBoard header.
                sb.append(Resources.text(167));
                sb.append(": ");
                sb.append(texts[1]);
                sb.append("\\n\\n");
                sb.append(Resources.text(0));
                sb.append(" ");
                sb.append(Resources.text(157));
                sb.append(": ");
                sb.append(state[5]);
                sb.append("\\n");
                sb.append(Resources.text(158));
                sb.append(": ");
                sb.append(state[4]);
                sb.append("\\n\\n");
                sb.append(texts[0]);
            }
        }
        return sb.toString();
    }

    private void loadLocal() {
        rows = midlet.getRows();
        names = new String[rows.length][4];
        // A table with only a name key still gets one score column.
        int columns = rows[0].length - 1;
        if (columns == 0) {
            columns = 1;
        }
        pendingScores = new int[columns];
        scores = new int[rows.length][4][columns];
        try {
            DataInputStream dataInputStream = GameStorage.openInput("ml");
            // No stored record yet: every slot gets the default name and zero scores, and the
            // record is written at once.
            if (dataInputStream == null) {
                // No stored record yet: create a default one
                GameStorage.save();
                texts[1] = "ACMEPLAY";
                for (int row = 0; row < scores.length; row++) {
                    for (int level = 0; level < scores[row].length; level++) {
                        names[row][level] = "ACMEPLAY";
                        for (int column = 0; column < scores[row][level].length; column++) {
                            scores[row][level][column] = 0;
                        }
                    }
                }
                saveState();
            } else {
                // The probe stream is closed, and loadState then reopens the record to read it.
                dataInputStream.close();
                GameStorage.save();
                loadState();
            }
        } catch (Exception e) {
        }
    }

    // Screen
    private void showScreen() {
        // The commands of the screen shown so far are removed before the new screen adds its own.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                ui.remove(commands[i]);

            }
            commands = null;
        }
        if (state[19] == 45) {
            // Ranking screen
            if (rows.length == 1) {
                // only one ranking screen listed : show it directly
                state[13] = 0;
                state[19] = 42;
                showScreen();
            } else {
                int numRankings = rows.length;
                ScreenText.setTitle(numRankings, null, Resources.text(189), 0, 0, 0, -1, -1, null);
                for (int i = 0; i < numRankings; i++) {
                    ScreenText.setItem(i, null, Resources.text(rows[i][0]), 0);
                }
                // BACK from the table list leaves the leaderboard.
                state[17] = 2;
                commands = new Command[]{
                    new Command(Resources.text(4), Command.OK, 1),
                    new Command(Resources.text(7), Command.BACK, 1)};
                view.show(0, numRankings, commands);
            }
        } else if (state[19] == 46) {
            // Name key screen
            ScreenText.setTitle(null, Resources.text(191), 0, 0, 0, -1, -1, null);
            GameStorage.setText(0, texts[1]);
            commands = new Command[]{
                new Command(Resources.text(5), Command.OK, 1)
            };
            // Text box mode 3 takes the name; its OK is handled by onRankChosen case 46.
            view.show(3, 0, commands);
        } else if (state[19] == 42) {
            // Ranking text
            state[17] = 2;
            ScreenText.setTitle(null, Resources.text(rows[state[13]][0]), 0, 0, 0, -1, -1, "");
            ScreenText.setText(describeRanking());
            commands = new Command[]{
                new Command(Resources.text(7), Command.BACK, 1)
            };
            view.show(1, 1, commands);
        } else if (state[19] == 44) {
            // Rank text
            state[17] = 2;
            ScreenText.setTitle(null, Resources.text(rows[state[13]][0]), 0, 0, 0, -1, -1, "");
            ScreenText.setText(describeRanking());
            commands = new Command[]{
                new Command(Resources.text(7), Command.BACK, 1)
            };
            view.show(1, 1, commands);
        }

        // BACK from a table's text returns to the list (45) when there are several tables, and
        // otherwise leaves the leaderboard.
        if (state[19] == 42) {
            if (rows.length == 1) {
                state[17] = 2;
            } else {
                state[17] = 45;
            }
        }

        if (state[19] == 2) {
            state[20] = MenuView.MENU;
        }
        if (state[19] == 1) {
            state[20] = MenuView.CITY;
        }
        // Handlers read state[18], so OK and keys apply to the screen just built.
        state[18] = state[19];
    }

    private void onRankChosen() {
        int selected = GameStorage.selected;
        switch (state[18]) {
            // Picking a table on the list shows its text.
            case 45:
                // Rank screen
                state[13] = selected;
                state[19] = 42;
                return;
            // After name entry, the pending score is inserted under that name and the rank text
            // (44) follows.
            case 46:
                state[19] = 44;
                texts[1] = GameStorage.getText(0);
                insertScore(pendingScores, texts[1]);
        }
    }

    // Description
    private String describeRanking() {
        StringBuffer sb = new StringBuffer();
        // Right after a submission, the first line gives the place won, or uses text 185 with "3"
        // when the score did not place.
        if (rank <= 3 && justRanked) {
            sb.append(Resources.format(184, new String[]{"" + rank}) + "\\n");
        } else if (justRanked) {
            sb.append(Resources.format(185, new String[]{"3"}) + "\\n");
        }
        // A header line is printed only when the table has more than one score column.
        if (rows[state[13]].length > 2) { // column headers
            sb.append("  ");
            for (int column = 1; column < rows[state[13]].length; column++) {
                sb.append(Resources.text(rows[state[13]][column]) + "  ");
            }
            sb.append("\\n");
        }
        for (int row = 0; row < 3; row++) {
            sb.append((row + 1) + ".");
            for (int column = 0; column < scores[state[13]][row].length; column++) {
                sb.append("  " + midlet.formatScore(state[13], column, scores[state[13]][row][column]));
            }
            if (row < 2) {
                sb.append("\\n");
            }
        }
        // The placement line appears once; later views show only the table.
        justRanked = false;
        return sb.toString();
    }

    private void insertScore(int[] aScores, String name) {
        // The stored slot gets its own copy, so the next submission, which overwrites
        // pendingScores, does not change it.
        int[] aScoresCopy = new int[aScores.length];
        for (int i = 0; i < aScores.length; i++) {
            aScoresCopy[i] = aScores[i];
        }

        boolean inserted = false;
        // Scans from the third slot up, pushing each beaten entry down one slot and lowering rank,
        // until a slot is not beaten; the new entry then goes just below it. Example: 50, 30, 10
        // with 40 arriving: 10 and 30 move down, 40 lands in slot 1, and rank is 2.
        for (int i = 2; i >= 0; i--) {
            if (aScores[0] > scores[state[13]][i][0] && !inserted) {
                // The moved slot shares its array with the slot below until it is overwritten here
                // or further up.
                scores[state[13]][i + 1] = scores[state[13]][i];
                names[state[13]][i + 1] = names[state[13]][i];
                rank--;
                if (i == 0) {
                    scores[state[13]][i] = aScoresCopy;
                    names[state[13]][i] = name;
                    inserted = true;
                }
            }
            if (aScores[0] <= scores[state[13]][i][0] && !inserted) {
                scores[state[13]][i + 1] = aScoresCopy;
                names[state[13]][i + 1] = name;
                inserted = true;
            }
        }
        saveState();
    }

    private void loadState() {
        try {
            // The layout must match saveState exactly: no length is stored, so the table count and
            // column counts of the current rows decide how much is read.
            DataInputStream dataInput = GameStorage.openInput("ml");
            if (local) {
                texts[1] = dataInput.readUTF();

                for (int row = 0; row < rows.length; row++) {
                    for (int level = 0; level < 3; level++) {
                        names[row][level] = dataInput.readUTF();
                        for (int column = 0; column < scores[row][level].length; column++) {
                            scores[row][level][column] = dataInput.readInt();
                        }
                    }
                }
            } else {
                state[6] = dataInput.readInt();   // account state
                state[7] = dataInput.readInt();   // reportStats count
                state[8] = dataInput.readInt();   // own total

                texts[1] = dataInput.readUTF();   //account
                texts[3] = dataInput.readUTF();   // sessionKey

                // Each table stores all four slots (scores[0].length), not only the three shown.
                for (int k = 0; k < state[0]; k++) {
                    for (int j = 0; j < scores[0].length; j++) {
                        for (int i = 0; i < state[1]; i++) {
                            scores[k][j][i] = dataInput.readInt();
                        }
                    }
                }
            }

            dataInput.close();
            GameStorage.save();
        } catch (Exception e) {
        }
    }

    private void saveState() {
        try {
            // Local layout: the account name, then for each table three slots of name and score
            // columns. Network layout: three counters, name, session key, then every table's four
            // slots of scores.
            DataOutputStream dataOutput = GameStorage.openOutput("ml");
            if (local) {
                dataOutput.writeUTF(texts[1]);

                for (int row = 0; row < rows.length; row++) {
                    for (int level = 0; level < 3; level++) {
                        dataOutput.writeUTF(names[row][level]);
                        for (int column = 0; column < scores[row][level].length; column++) {
                            dataOutput.writeInt(scores[row][level][column]);
                        }
                    }
                }
            } else {
                dataOutput.writeInt(state[6]);   // account
                dataOutput.writeInt(state[7]);   // reportStats count
                dataOutput.writeInt(state[8]);   // own total
                dataOutput.writeUTF(texts[1]);     //account
                dataOutput.writeUTF(texts[3]);     // sessionKey

                for (int k = 0; k < state[0]; k++) {
                    for (int j = 0; j < scores[0].length; j++) {
                        for (int i = 0; i < state[1]; i++) {
                            dataOutput.writeInt(scores[k][j][i]);
                        }
                    }
                }
            }

            dataOutput.close();
            // Any failure while writing is ignored, so the record can keep its earlier contents.
            GameStorage.save();
        } catch (Exception e) {
        }
    }
}
