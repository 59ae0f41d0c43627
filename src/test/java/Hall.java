/*
 * Runs the MIDlet once per JVM in a headless MicroEmulator and plays a scripted server for it over
 * a loopback socket. start() launches both, and choose() picks a game and takes the new
 * connection. After that, send() writes messages to the client, and a reader thread queues each
 * string the client writes for next() to read. Keys go straight into the canvas, and the screen's
 * private fields are read and written by reflection, so the tests wait by polling. Static state
 * persists across tests, and leaveTable() returns the client to the game list after each one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The test's side of the table: the MIDlet runs headless in MicroEmulator in this JVM, and this
 * class plays a scripted game server on 127.0.0.1 that the client connects to.
 */
public class Hall {
    /**
     * Separators inside message bodies: FIELD ends each record, phrase or list, RECORD ends each
     * entry of a result list, and HEADER comes before the text of a server line.
     */
    static final char FIELD = '\uFFFE', RECORD = '\uFFFD', HEADER = '\uFFFF';
    static ServerSocket server;
    static Socket socket;
    static DataOutputStream out;
    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Rule
    public Timeout timeout = Timeout.seconds(90);

    static synchronized void start() throws Exception {
        // Only the first call starts anything, so every later test in the JVM shares the emulator
        // and the MIDlet.
        if (server != null) {
            return;
        }
        // Port 0 lets the system pick a free port, bound to loopback only; the timeout makes
        // accept() in choose() fail after 10 s if the client never connects.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        File jad = File.createTempFile("gamehall", ".jad");
        jad.deleteOnExit();
        try (FileWriter writer = new FileWriter(jad)) {
            writer.write("MIDlet-1: GameHall,,GameClient\nMIDlet-Name: GameHall\nMIDlet-Vendor: GameHall\n"
                    + "MIDlet-Version: 1.0\nGame-Server: socket://127.0.0.1:" + server.getLocalPort() + "\n");
        }
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), "GameClient"});
        waitFor(() -> current() instanceof List);
    }

    static Displayable current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Null until the MIDlet exists, so waits may poll this while start-up is still running.
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    // chooses a game from the list as the player does, and takes the client's connection
    static void choose(int game) throws Exception {
        start();
        waitFor(() -> current() instanceof List && GameClient.sceneId == 0);
        List list = (List) current();
        list.setSelectedIndex(game, true);
        ((CommandListener) MIDletBridge.getCurrentMIDlet()).commandAction(List.SELECT_COMMAND, list);
        socket = server.accept();
        out = new DataOutputStream(socket.getOutputStream());
        // Cleared before the new reader starts, so no text from an earlier connection is taken for
        // this one's.
        received.clear();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    // Each readUTF takes one length-prefixed string, so every client message
                    // arrives whole; the loop ends when the socket closes.
                    received.add(in.readUTF());
                }
            } catch (IOException e) {
                // the client closed the connection
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The client's first message names the game: game 1 gives "20301" followed by a zero char.
        assertEquals(String.valueOf(20300 + game) + '\0', next());
    }

    // the table answer: this table's seats, mine among them
    static void seat(int mySeat, String... records) throws IOException {
        // The body is the record count, a 2, my seat index, then each record ended by FIELD;
        // seat(0, ME, "0", "0", "0") gives 4, 2 and 0, then four records.
        StringBuilder body = new StringBuilder().append((char) records.length).append((char) 2).append((char) mySeat);
        for (String record : records) {
            body.append(record).append(FIELD);
        }
        send(120300, body.toString());
    }

    @After
    public void leaveTable() throws Exception {
        // Closing the socket ends this test's connection; the wait then requires scene 0 with the
        // game list shown, which is where the next choose() starts.
        if (socket != null) {
            socket.close();
            socket = null;
        }
        waitFor(() -> GameClient.sceneId == 0 && current() instanceof List);
    }

    static String record(String name, int score, int avatar, int team) {
        // Nineteen comma-joined fields with only 7, 11, 15 and 18 set: record("me", 120, 1, 1)
        // gives ",,,,,,,120,,,,me,,,,1,,,1".
        String[] fields = new String[19];
        Arrays.fill(fields, "");
        fields[7] = String.valueOf(score);
        fields[11] = name;
        fields[15] = String.valueOf(avatar);
        fields[18] = String.valueOf(team);
        return String.join(",", fields);
    }

    static String chars(int... values) {
        StringBuilder b = new StringBuilder();
        for (int value : values) {
            b.append((char) value);
        }
        return b.toString();
    }

    static void send(int code, String body) throws IOException {
        synchronized (out) {
            out.writeInt(code);
            out.writeUTF(body);
            out.flush();
        }
    }

    // the next text the client sent
    static String next() throws InterruptedException {
        String text = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("the client sent nothing", text);
        return text;
    }

    static String nextOrNull(long millis) throws InterruptedException {
        // Null means the client sent nothing in time, which tests use to show that it is waiting.
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    // the next text the client sent that starts with the prefix
    static String next(String prefix) throws InterruptedException {
        // Texts without the prefix are dropped for good, and an empty prefix takes the next text
        // of any kind.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            String text = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (text != null && text.startsWith(prefix)) {
                return text;
            }
        }
        throw new AssertionError("the client sent nothing starting with " + prefix);
    }

    static int action(int gameAction) {
        return GameCanvas.canvas.getKeyCode(gameAction);
    }

    // a key pressed and released as the phone delivers it, then two frames
    static void key(int code) throws InterruptedException {
        GameCanvas.canvas.keyPressed(code);
        GameCanvas.canvas.keyReleased(code);
        frames(3);
    }

    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            key(code);
        }
    }

    static void press(int gameAction) throws InterruptedException {
        key(action(gameAction));
    }

    static void fire() throws InterruptedException {
        press(Canvas.FIRE);
    }

    // moves the board cursor (cursorRow, cursorCol) with the arrow keys
    static void moveTo(int row, int col) throws Exception {
        // The cursor is read again before each press, so a wrap still converges; each axis fails
        // after 16 presses, and rows are set before columns.
        for (int presses = 0; number("cursorRow") != row; presses++) {
            assertTrue("the cursor does not move", presses < 16);
            press(number("cursorRow") < row ? Canvas.DOWN : Canvas.UP);
        }
        for (int presses = 0; number("cursorCol") != col; presses++) {
            assertTrue("the cursor does not move", presses < 16);
            press(number("cursorCol") < col ? Canvas.RIGHT : Canvas.LEFT);
        }
    }

    static void frames(int n) throws InterruptedException {
        // Sleeps n × 50 ms plus 20 ms: frames(2) is 120 ms and frames(20) is 1020 ms.
        Thread.sleep(n * 50L + 20);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s; an exception from the condition ends the wait at once.
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // waits until the condition holds, and still holds a frame later: the frame loop may have been mid-update
    static void settled(Condition condition) throws Exception {
        waitFor(condition);
        frames(2);
        waitFor(condition);
    }

    // waits until the screen runs, after its round start
    static void started() throws Exception {
        // The screen counts as in play when it is running, the scene is 18 and the canvas is
        // shown; the three frames after that let its first updates run.
        waitFor(() -> GameCanvas.running && GameClient.sceneId == 18 && current() == GameCanvas.canvas);
        frames(3);
    }

    // what the screen holds for display, read where the screen keeps it
    static Object shown(String name) throws Exception {
        // Needs a screen in place, and getDeclaredField finds only fields declared in the screen's
        // own class, not inherited ones.
        return field(name).get(GameCanvas.screen);
    }

    static int number(String name) throws Exception {
        return ((Number) shown(name)).intValue();
    }

    // lays out the screen's state for a case, as a round could have left it
    static void set(String name, Object value) throws Exception {
        field(name).set(GameCanvas.screen, value);
    }

    // how many cells of a board of the screen's are marked (not -1)
    static int marked(String name) throws Exception {
        int n = 0;
        for (byte[] row : (byte[][]) shown(name)) {
            for (byte cell : row) {
                n += cell != -1 ? 1 : 0;
            }
        }
        return n;
    }

    static Field field(String name) throws Exception {
        Field field = GameCanvas.screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static String phrases(String... texts) {
        // A count, a zero char, then each text ended by FIELD: phrases("hello", "thanks") is 2,
        // zero, hello, FIELD, thanks, FIELD.
        StringBuilder b = new StringBuilder().append((char) texts.length).append('\0');
        for (String text : texts) {
            b.append(text).append(FIELD);
        }
        return b.toString();
    }
}
