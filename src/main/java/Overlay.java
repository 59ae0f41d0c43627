/*
 * Abstract table screen: the canvas calls update once per frame, then paint, and forwards presses
 * with their code, releases without one, and invalidate when shown again. The static fields keep
 * the marquee queues and scroll state, shared by all screens.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 牌桌界面的基类：GameClient 创建一个，GameCanvas 每帧驱动它
 */
public abstract class Overlay {
    // 平台消息（底栏跑马灯）：[0] 样式 [1] 未用 [2] 颜色，'\uFFFF' 之后为文字
    public static Vector chatQueue = new Vector(5, 5);
    public static String chatText;
    public static boolean chatActive;
    public static int chatType;
    public static int chatColor;
    public static int chatTick;
    public static int chatX;
    public static int chatWidth;

    // 桌内消息：[0] 座位号，其后为文字
    public static Vector newsQueue = new Vector(5, 5);
    public static String newsText;
    public static boolean newsActive;
    public static byte newsArrow;
    public static int newsTimer;
    public static int newsX;
    public static int newsWidth;

    // 快捷短语
    public static String[] phrases;
    public static byte phraseIndex;

    public abstract void load();

    public abstract void unload();

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void keyPressed(int keyCode);

    /**
     * The released key is not passed on. Subclasses that need it can read GameCanvas's static
     * flags.
     */
    public abstract void keyReleased();

    public abstract void invalidate();

    public abstract void onMessage(int code, String body);

    public abstract void onSeatUpdate(int seat, String info, int action);
}
