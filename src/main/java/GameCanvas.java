/*
 * The one full-screen canvas runs a game thread that wakes about every 50 ms and, once running is
 * set and a table screen exists, updates that screen under frameLock and forces a repaint. The
 * repaint draws into a 240×320 off-screen buffer that is then copied to the display. Key events
 * set static flags: latched "key" flags that stay set until resetKeys, and private "held" flags
 * cleared on release. Each event is also forwarded to the current screen. The static helpers parse
 * seat strings, wrap text, and draw frames, panels, text, badges and arrows with the shared font.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 唯一的画布（240×320 全屏）：帧循环、按键状态和绘图工具
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas canvas;

    // 自牌桌上次 update 以来按下的键
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keyLeftSoft;
    public static boolean keyRightSoft;
    public static int keyCode = 99999; // 最后按下的键码，99999 表示没有

    // 仍按住的方向键
    private static boolean heldUp;
    private static boolean heldDown;
    private static boolean heldLeft;
    private static boolean heldRight;

    public static int tableSize;     // 每桌座位数
    public static int seatIndex;     // 本机座位号
    public static String[] seatInfos; // 本桌各座位信息，"0" 为空座
    public static int teamCount;     // 等待界面可选的队伍数
    public static int gameType;      // 0 方块 1 对对碰 2 连连看 3 斗地主
    public static boolean waiting;   // 等待界面的请求尚未回应
    public static boolean magicEnabled = true;
    public static boolean useSeatNames;

    public static Image waitingImage;
    public static Image resource;    // 头像图

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Row spacing for text lines: the shared font's height plus 2 pixels.
     */
    public static int lineHeight = font.getHeight() + 2;

    static Overlay screen;   // 当前牌桌界面
    static boolean running;  // 第一次 changeScene(18) 之后每帧驱动牌桌
    /**
     * The run loop holds this lock for update and paint together, so code that swaps screen or
     * changes table state can take it to avoid meeting a half-drawn frame.
     */
    static final Object frameLock = new Object();

    private static final int[] LINE_COLORS = {0x000000, 0xff0000, 0x0000ff, 0x008000, 0xff6600, 0x800080};

    /**
     * Every frame is drawn here first and then copied to the display in one drawImage call.
     */
    private final Image buffer = Image.createImage(240, 320);
    private final Graphics bufferGraphics = buffer.getGraphics();

    GameCanvas() {
        setFullScreenMode(true);
        canvas = this;
        // The frame thread starts here and runs until it is interrupted.
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            synchronized (frameLock) {
                Overlay current = screen;
                // Until running is set, frames do nothing except sleep.
                if (running && current != null) {
                    current.update();
                    if (current instanceof DoudizhuTableScreen) {
                        ((DoudizhuTableScreen) current).tickCountdown();
                    }
                    repaint();
                    // serviceRepaints blocks until paint finishes, so painting also happens inside
                    // frameLock.
                    serviceRepaints();
                }
            }
            // The frame time is subtracted from 50 ms: a 30 ms frame sleeps 20 ms, and a 70 ms
            // frame still sleeps 1 ms.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        Overlay current = screen;
        if (running && current != null) {
            // When not running, the buffer keeps its last contents, and that picture is shown
            // again.
            current.paint(bufferGraphics);
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void showNotify() {
        Overlay current = screen;
        if (current != null) {
            // This lets the screen redraw fully when the canvas becomes visible again.
            current.invalidate();
        }
    }

    protected void keyPressed(int code) {
        keyCode = code;
        // Soft-key codes are checked before getGameAction, so they never count as directions or
        // fire.
        if (code == -6) {
            keyLeftSoft = true;
        } else if (code == -7) {
            keyRightSoft = true;
        } else {
            switch (getGameAction(code)) {
                case UP:
                    keyUp = heldUp = true;
                    break;
                case DOWN:
                    keyDown = heldDown = true;
                    break;
                case LEFT:
                    keyLeft = heldLeft = true;
                    break;
                case RIGHT:
                    keyRight = heldRight = true;
                    break;
                case FIRE:
                    // Fire is only latched: there is no held flag, so resetKeys(true) always
                    // clears it.
                    keyFire = true;
                    break;
            }
        }
        Overlay current = screen;
        if (running && current != null) {
            current.keyPressed(code);
        }
    }

    protected void keyRepeated(int code) {
        // Auto-repeat acts as a fresh press: it re-latches the flag and forwards the code to the
        // screen again.
        keyPressed(code);
    }

    protected void keyReleased(int code) {
        // Release clears only the held flags. Latched flags stay until resetKeys, so a quick tap
        // between two frames is not lost.
        if (code != -6 && code != -7) {
            switch (getGameAction(code)) {
                case UP:
                    heldUp = false;
                    break;
                case DOWN:
                    heldDown = false;
                    break;
                case LEFT:
                    heldLeft = false;
                    break;
                case RIGHT:
                    heldRight = false;
                    break;
            }
        }
        Overlay current = screen;
        if (running && current != null) {
            current.keyReleased();
        }
    }

    // 读键之后清除按键；held 为 true 时保留仍按住的方向键
    public static void resetKeys(boolean held) {
        // With held true, a direction still held down stays latched, so the next frame sees it
        // again and the movement repeats.
        keyUp = held && heldUp;
        keyDown = held && heldDown;
        keyLeft = held && heldLeft;
        keyRight = held && heldRight;
        keyFire = false;
        keyLeftSoft = false;
        keyRightSoft = false;
        keyCode = 99999;
    }

    // 座位信息的第 n 个字段（逗号分隔）
    public static String getField(String info, int n) {
        int start = 0;
        for (int i = 0; i < n; i++) {
            // Each pass skips past one more comma. For "a,b,c" and n = 2, start goes from 0 to 2,
            // then to 4.
            start = info.indexOf(',', start) + 1;
        }
        int end = info.indexOf(',', start);
        // Without a following comma, the field runs to the end. The traced example gives "c".
        return end < 0 ? info.substring(start) : info.substring(start, end);
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            System.out.println("missing image " + name);
            return null;
        }
    }

    // 按宽度把文字分行，放入 lines
    public static void wrapText(String text, Vector lines, int width) {
        lines.removeAllElements();
        int start = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // A newline ends the line and is itself dropped. Two newlines in a row give an empty
            // line.
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (font.substringWidth(text, start, i + 1 - start) > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        // Text ending in a newline adds no empty last line.
        if (start < length) {
            lines.addElement(text.substring(start));
        }
    }

    // 竖排帧图的第 frame 帧，裁剪在 x,y,w,h 内，之后恢复全屏裁剪
    public static void drawFrame(Graphics g, Image image, int x, int y, int w, int h, int frame) {
        g.setClip(x, y, w, h);
        // Frames are stacked vertically, each h pixels tall. Frame 2 with h = 34 shifts the image
        // up 68 pixels, so rows 68 to 101 fall inside the clip.
        g.drawImage(image, x, y - frame * h, Graphics.TOP | Graphics.LEFT);
        // This restores the full screen, not the caller's clip, so drawTile is the variant for
        // narrower clips.
        resetClip(g);
    }

    // 同上，画在离屏图片里：恢复原来的裁剪
    public static void drawTile(Graphics g, Image image, int x, int y, int w, int h, int frame) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.drawImage(image, x, y - frame * h, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(0x325d);
        // drawRect covers w+1 by h+1 pixels, so w - 1 keeps the outer border inside the filled
        // area. The second border sits 2 pixels further in.
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    // 一行文字，垂直居中于 y；centred 时水平居中于 x
    public static void drawText(Graphics g, String text, int x, int y, boolean centred) {
        if (text != null) {
            g.setFont(font);
            // Moving up by half the font height makes y the vertical middle of the text.
            g.drawString(text, x, y - font.getHeight() / 2, Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.LEFT));
        }
    }

    public static void drawOutlinedText(Graphics g, int color, int outline, int shadow, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        int horizontal = anchor & (Graphics.HCENTER | Graphics.RIGHT);
        // Only the caller's horizontal anchor bits are kept. Vertical placement is always TOP with
        // the half-height shift below.
        anchor = Graphics.TOP | (horizontal == 0 ? Graphics.LEFT : horizontal);
        y -= font.getHeight() / 2;
        g.setFont(font);
        g.setColor(outline);
        // The outline colour goes one pixel left and up, and the shadow colour one pixel right and
        // down. The main colour is drawn last on top.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(shadow);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // 分数对应的等级徽章
    public static void drawLevel(Graphics g, int x, int y, int score, boolean framed) {
        g.setColor(0xffcc00);
        g.fillRect(x, y, 11, 11);
        if (framed) {
            g.setColor(0x996600);
            g.drawRect(x, y, 10, 10);
        }
        g.setColor(0);
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(small);
        // The badge shows the rank level plus one, centred in the 11-pixel square.
        g.drawString(String.valueOf(GameClient.rankLevel(score) + 1), x + 6, y + 6 - small.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        // The shared font is restored, because other helpers such as wrapText measure with it.
        g.setFont(font);
    }

    public static void drawAvatar(Graphics g, int x, int y, String avatar) {
        // The avatar string is a decimal frame index into the 34×34 frames of resource.
        // Integer.parseInt throws on a non-numeric string.
        drawTile(g, resource, x, y, 34, 34, Integer.parseInt(avatar));
    }

    // dir 0 向上，1 向下
    public static void drawScrollArrow(Graphics g, int x, int y, int dir, boolean filled) {
        // The arrow is 14 pixels wide and 7 tall. With dir 0 the tip is at y, with any other dir
        // it is at y + 7.
        int tip = dir == 0 ? y : y + 7;
        int base = dir == 0 ? y + 7 : y;
        g.setColor(0x325d);
        if (filled) {
            g.fillTriangle(x + 7, tip, x, base, x + 14, base);
        } else {
            g.drawLine(x, base, x + 7, tip);
            g.drawLine(x + 7, tip, x + 14, base);
        }
    }

    public static void clearScreen(Graphics g) {
        // The clip is reset first so that the fill covers the whole 240×320 screen whatever clip
        // was left before.
        resetClip(g);
        g.setColor(0x80b0d0);
        g.fillRect(0, 0, 240, 320);
    }

    public static void applyColor(Graphics g, int code) {
        // Codes outside 0 to 5 fall back to black, the same colour as code 0.
        g.setColor(code >= 0 && code < LINE_COLORS.length ? LINE_COLORS[code] : 0);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }
}
