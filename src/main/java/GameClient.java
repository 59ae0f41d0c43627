/*
 * Runs the game hall: a list of four games, and on a choice a table screen plus a reader thread
 * that connects to the Game-Server address, sends a join request and reads framed messages until
 * the stream fails. Each message is handled under GameCanvas.frameLock: seating, seat changes and
 * chat here, every other code on the current screen. The connection, its streams and the loaded
 * flag are static state shared by the reader thread, the UI callbacks and send; leave and close
 * tear them down and return to the list.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏大厅客户端：选择游戏，连接服务器，把服务器消息交给牌桌界面
 */
public final class GameClient extends MIDlet implements CommandListener, Runnable {
    /**
     * Ascending thresholds, one per title; rankLevel depends on that order.
     */
    private static final int[] RANK_SCORES = {0, 100, 300, 600, 1000, 2000};
    private static final String[] RANK_TITLES = {"新手", "入门", "熟手", "高手", "大师", "宗师"};
    /**
     * The index is the game type: join maps 0 to 2 to their screens and any other index to the
     * doudizhu screen.
     */
    private static final String[] GAMES = {"俄罗斯方块", "对对碰", "连连看", "斗地主"};

    public static byte sceneId; // 0 游戏列表 1 等待 18 牌桌 22 牌桌菜单
    public static boolean soundOn;
    public static boolean autoMagic;

    // 玩家统计，由牌桌界面记录
    public static int totalScore;
    public static int wins;
    public static int roundWins;
    public static int losses;
    public static int gamesPlayed;
    public static int coins;
    public static int roundCoins;

    private static GameClient midlet;
    private static Display display;
    private static List gameList;
    private static List tableMenu;
    private static Command exitCommand;
    private static StreamConnection connection;
    private static DataInputStream input;
    private static DataOutputStream output;
    private static boolean loaded;
    private static Player music;

    protected void startApp() {
        // startApp runs again after a pause; the midlet already being set keeps the screens from
        // being rebuilt.
        if (midlet != null) {
            return;
        }
        midlet = this;
        // A missing property is null and equals neither word, so Magic-Items then stays on and the
        // other three stay off.
        soundOn = "on".equals(getAppProperty("Sound"));
        autoMagic = "on".equals(getAppProperty("Auto-Magic"));
        GameCanvas.magicEnabled = !"off".equals(getAppProperty("Magic-Items"));
        GameCanvas.useSeatNames = "on".equals(getAppProperty("Seat-Names"));
        display = Display.getDisplay(this);
        new GameCanvas();
        gameList = new List("游戏大厅", List.IMPLICIT, GAMES, null);
        exitCommand = new Command("退出", Command.EXIT, 1);
        gameList.addCommand(exitCommand);
        gameList.setCommandListener(this);
        // Entry 1 is blank until changeScene writes the sound label into it.
        tableMenu = new List("菜单", List.IMPLICIT, new String[]{"返回牌桌", ""}, null);
        tableMenu.setCommandListener(this);
        display.setCurrent(gameList);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        close();
    }

    /**
     * An IMPLICIT list reports a selection as a command, so any non-exit command on the game list
     * joins; in the table menu entry 1 flips the sound, and either entry returns to the table.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
        } else if (displayable == gameList) {
            join(gameList.getSelectedIndex());
        } else if (displayable == tableMenu) {
            if (tableMenu.getSelectedIndex() == 1) {
                soundOn = !soundOn;
                if (soundOn) {
                    playSound();
                } else {
                    stopSound();
                }
            }
            changeScene((byte) 18, null, null);
        }
    }

    // 选择一个游戏：创建牌桌界面，连接服务器并请求入座
    private void join(int type) {
        // Set before the thread starts, because run builds the join code from it.
        GameCanvas.gameType = type;
        if (type == 0) {
            GameCanvas.screen = new GameScreen3();
        } else if (type == 1) {
            GameCanvas.screen = new GameScreen();
        } else if (type == 2) {
            GameCanvas.screen = new GameScreen2();
        } else {
            GameCanvas.screen = new DoudizhuTableScreen();
        }
        loaded = false;
        changeScene((byte) 1, "正在连接服务器…", null);
        new Thread(this).start();
    }

    // 读取服务器消息的线程
    public void run() {
        StreamConnection current = null;
        try {
            current = (StreamConnection) Connector.open(getAppProperty("Game-Server"));
            connection = current;
            DataInputStream in = current.openDataInputStream();
            input = in;
            output = current.openDataOutputStream();
            // 20300 plus the game type, NUL-terminated: the third game, type 2, sends 20302.
            send(String.valueOf(20300 + GameCanvas.gameType) + '\0');
            while (true) {
                // A frame is a 4-byte code then a writeUTF string; the loop ends only by
                // IOException, such as end of stream or a connection shut by close.
                int code = in.readInt();
                String body = in.readUTF();
                synchronized (GameCanvas.frameLock) { // 不与牌桌的 update 交错
                    receive(code, body);
                }
            }
        } catch (IOException e) {
            System.out.println("connection: " + e);
        }
        // Only the thread whose connection is still current leaves, so an old thread ending after
        // a new join leaves the new table alone; if Connector.open failed, both are null and leave
        // still runs.
        if (connection == current) {
            leave();
        }
    }

    private static void receive(int code, String body) {
        Overlay screen = GameCanvas.screen;
        if (code == 120300) {
            // Small numbers travel as chars: table size, team count and my seat, then one string
            // per seat, each ended by U+FFFE; a table size of 3 cuts three segments.
            GameCanvas.tableSize = body.charAt(0);
            GameCanvas.teamCount = body.charAt(1);
            GameCanvas.seatIndex = body.charAt(2);
            String[] infos = new String[GameCanvas.tableSize];
            int start = 3;
            for (int i = 0; i < infos.length; i++) {
                int end = body.indexOf('\uFFFE', start);
                infos[i] = body.substring(start, end);
                start = end + 1;
            }
            GameCanvas.seatInfos = infos;
            // Seat infos and the image are set before screen.load, and loaded turns true only
            // after it returns, which leave checks before calling unload.
            GameCanvas.resource = loadResource();
            screen.load();
            loaded = true;
        } else if (code == 120301) {
            int seat = body.charAt(0);
            int action = body.charAt(1);
            String info = body.substring(2);
            // Action 2 on my own seat returns me to the list; on another seat it stores "0" while
            // seat infos exist.
            if (action == 2 && seat == GameCanvas.seatIndex) {
                leave();
            } else if (GameCanvas.seatInfos != null) {
                GameCanvas.seatInfos[seat] = action == 2 ? "0" : info;
            } else {
                screen.onSeatUpdate(seat, info, action);
            }
        } else if (code == 120302) {
            Overlay.chatQueue.addElement(body);
        } else if (screen != null) {
            screen.onMessage(code, body);
        }
    }

    // 离开牌桌，回到游戏列表
    private static void leave() {
        Overlay screen = GameCanvas.screen;
        boolean started = GameCanvas.running;
        // Screen and running are read first because they are cleared under frameLock, the lock
        // receive also holds; unload then runs on the saved screen outside it.
        synchronized (GameCanvas.frameLock) {
            GameCanvas.running = false;
            GameCanvas.screen = null;
        }
        if (screen != null && loaded) {
            screen.unload();
            if (started && screen instanceof DoudizhuTableScreen) {
                ((DoudizhuTableScreen) screen).destroy();
            }
        }
        loaded = false;
        close();
        sceneId = 0;
        display.setCurrent(gameList);
    }

    private static void close() {
        StreamConnection current = connection;
        DataInputStream in = input;
        DataOutputStream stream = output;
        // Fields are nulled before closing, so send drops text and an ending reader sees its
        // connection is no longer current; separate try blocks keep one failed close from skipping
        // the rest.
        connection = null;
        input = null;
        output = null;
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
            }
        }
    }

    public static void send(String text) {
        // The local copy survives a concurrent close; locking the stream keeps the writeUTF and
        // flush of two threads from interleaving.
        DataOutputStream stream = output;
        if (stream != null) {
            try {
                synchronized (stream) {
                    stream.writeUTF(text);
                    stream.flush();
                }
            } catch (IOException e) {
                System.out.println("send: " + e);
            }
        }
    }

    // 1 等待界面 18 牌桌 22 牌桌菜单
    public static void changeScene(byte id, String text, Object extra) {
        sceneId = id;
        if (id == 18) {
            GameCanvas.running = true;
            display.setCurrent(GameCanvas.canvas);
        } else if (id == 22) {
            tableMenu.set(1, soundOn ? "音效：开" : "音效：关", null);
            display.setCurrent(tableMenu);
        } else {
            // Other ids, such as 1, show a plain form with the text under the current game's name.
            Form form = new Form(GAMES[GameCanvas.gameType]);
            form.append(text);
            display.setCurrent(form);
        }
    }

    // 弹出提示：前两个字符是消息头，其后为文字
    public static void showMessage(String text) {
        // The alert closes after 2000 ms onto the table canvas, hence sceneId 18.
        Alert alert = new Alert(null, text.substring(2), null, AlertType.INFO);
        alert.setTimeout(2000);
        sceneId = 18;
        display.setCurrent(alert, GameCanvas.canvas);
    }

    public static String rankTitle(int score) {
        return RANK_TITLES[rankLevel(score)];
    }

    // the step of the score table that a score reached
    static int rankLevel(int score) {
        int level = 0;
        // A score of 650 passes 100, 300 and 600 but not 1000, so level 3 (高手); negative scores
        // give 0, and the bound stops the climb at 5.
        while (level < RANK_SCORES.length - 1 && score >= RANK_SCORES[level + 1]) {
            level++;
        }
        return level;
    }

    public static Image loadResource() {
        return GameCanvas.loadImage("room_face");
    }

    public static void releaseArray(Object[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = null;
            }
        }
    }

    // 声音资源（kind 1 为 wav），没有时返回 null
    public static Player createPlayer(String name, int kind) {
        // The path is /name.wav for any kind; a missing file, or a failure creating or realizing
        // the player, gives null.
        InputStream in = GameClient.class.getResourceAsStream("/" + name + ".wav");
        if (in == null) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            return player;
        } catch (Exception e) {
            try {
                in.close();
            } catch (IOException closing) {
            }
            return null;
        }
    }

    public static void playSound() {
        // The player is created on first use; if the file is absent it stays null and is tried
        // again on the next call. A loop count of -1 repeats it until stopped.
        if (music == null) {
            music = createPlayer("music", 1);
        }
        try {
            if (music != null) {
                music.setLoopCount(-1);
                music.start();
            }
        } catch (Exception e) {
            System.out.println("music: " + e);
        }
    }

    public static void stopSound() {
        try {
            if (music != null) {
                music.stop();
            }
        } catch (Exception e) {
            System.out.println("music: " + e);
        }
    }
}
