import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * 斗地主特色功能扩展
 */
public final class DoudizhuTableScreen extends Overlay {
    private Vector lines = new Vector(5, 5); // 结算文字的分行

    private int visibleLines; //max visiable lines

    private int lineOffset; //行的偏移量

    private byte menuState;

    private Player musicPlayer; //音乐播放器

    private Image titleIcon; /* 上方的标题图标 Image */

    private Image chairIcon;            // 椅子图标

    private Image readyIcon;            // 准备

    private Image textBackground;

    private Image pushButtonIcon;

    private Image gameOverWordIcon;

    private Image gameOverTeamIcon;

    private Image gameOverNikeIcon;

    private Image markIcon;

    private Image arrowIcon;
    private Image gameOverSelectIcon;

    public byte state; //总体状态 0 初始 1 牌桌 3 胜利 4 失败 5 结算选择

    private byte subState; //0 普通 1 出牌菜单 2 规则列表

    private boolean needsRedraw; // 重绘按钮

    private boolean logPending; // 结算附加信息待显示

    private boolean inResultView;

    private boolean dirtyLayout;

    private long startMillis; //开始游戏时的毫秒

    private int winCount; //胜利次数

    private int loseCount; //失败次数

    private String statsText; // 本局统计文字

    private int selectedSeat; // 结算界面选中的座位

    private int textX; //窗口文字显示的X坐标

    private int textTick;        // 跑马灯时间计数

    private String resultNote; //对战结果的备注信息

    private boolean gameLoaded; //是否 加载过游戏房间里用户的信息

    private boolean[] seatEmpty; //座位是否为空

    private Image[] seatIcons; //座位头像

    private Image[] seatAvatars;

    private String[] seatNames;

    private int[] seatScores;

    private int[] seatDeltas; // 本局分数变化

    private int[] seatTeams; // 用户队伍

    private boolean[] seatReady; //用户准备后置true

    private int[] seatFlags;

    private int mySeat; // 本机座位号

    private Image[] resultImages;

    private String[] resultLabels;

    private int[] resultScores;

    private int[] resultDeltas;

    private String[] myName; // 本机玩家名

    private int labelTick;        // 用户姓名跑马灯的计数

    private int labelX; // 用户姓名跑马灯X坐标

    private int labelWidth; //字符串的宽度

    private int teamCursor;

    private boolean selfReady; // 本机已准备

    private byte blinkTick;        // 底下按钮的切换

    private Vector handCards; // 手牌

    private int[] cardsLeft; // 各家剩余牌数

    private int[] bottomCards; // 底牌
    private int[] seatCallScore; //玩家叫分 -1没叫 0-3用户叫的分
    private String[] seatPlayed; // 各家出的牌
    public byte phase; // 阶段 2 叫分 3 出牌 4 一局结束
    private byte landlordSeat; // 地主座位号
    private int currentTurn; // 当前轮到的座位
    private boolean[] cardSelected;
    private int handIndex; // 手牌光标
    private int countdown; //等待玩家的时间倒计时
    private int countdownTick; //倒计时的帧间隔
    private int highestBid; // 当前最高叫分
    private int bidRound;
    private int bidChoice;
    private int playChoice;
    private boolean inPlayMenu;
    private int lastPlayRank; // 上家出牌的牌型值
    private boolean needsRepaint; /* 重绘背景 */
    private Vector hints;
    private boolean hintsReady;
    private int hintCount;

    private int hintIndex;
    private String tipMessage;
    private int tipTick;
    private boolean waitingInput; // 等待服务器响应，不处理输入

    private int countdownMax; //原始的等待时间
    private int playToken;
    private boolean trustee; // 托管中
    private Image passIcon;
    private Image cardSheet;
    private Image suitSheet;
    private Image rankSheet;
    private Image landlordIcon;
    private Image selectArrow;
    private Image digitSheet;
    private Image timerDigits;
    private Image lightIcon;
    private Image scoreSheet;
    private Image playSheet;
    private Image bidTitleIcon;
    private Image trusteeIcon;
    private Image tableBackground;
    private Image buttonSheet;
    private byte raiseCount;
    private byte maxHandLength;

    public final void load() {
        GameCanvas.waitingImage = GameCanvas.loadImage("waiting");
        textBackground = GameCanvas.loadImage("game_text_bg");

        titleIcon = GameCanvas.loadImage("game_title_icon");

        readyIcon = GameCanvas.loadImage("room_ready");

        pushButtonIcon = GameCanvas.loadImage("push_button");

        gameOverWordIcon = GameCanvas.loadImage("game_over_word");
        gameOverTeamIcon = GameCanvas.loadImage("game_over_team");
        gameOverNikeIcon = GameCanvas.loadImage("game_over_nike");

        markIcon = GameCanvas.loadImage("room_select");
        arrowIcon = GameCanvas.loadImage("room_arrow");
        gameOverSelectIcon = GameCanvas.loadImage("game_over_select_bg");

        if (chairIcon == null) {
            chairIcon = GameCanvas.loadImage("room_chair_small");
        }

        if (tableBackground == null) {
            tableBackground = GameCanvas.loadImage("ddz_bg");
        }

        buttonSheet = GameCanvas.loadImage("ddz_game_button");
        passIcon = GameCanvas.loadImage("ddz_pass");
        cardSheet = GameCanvas.loadImage("ddz_card");
        suitSheet = GameCanvas.loadImage("ddz_card_color");
        rankSheet = GameCanvas.loadImage("ddz_card_number");
        landlordIcon = GameCanvas.loadImage("ddz_landlord");
        selectArrow = GameCanvas.loadImage("ddz_arrow");
        digitSheet = GameCanvas.loadImage("ddz_number");
        timerDigits = GameCanvas.loadImage("ddz_timer");
        lightIcon = GameCanvas.loadImage("ddz_light");
        scoreSheet = GameCanvas.loadImage("ddz_call_score");
        playSheet = GameCanvas.loadImage("ddz_play_card");
        bidTitleIcon = GameCanvas.loadImage("ddz_bid_title");
        trusteeIcon = GameCanvas.loadImage("ddz_resume");
        invalidate();
    }

    public final void unload() {
        GameCanvas.waitingImage = null;
        textBackground = null;


        titleIcon = null;
        chairIcon = null;

        readyIcon = null;

        pushButtonIcon = null;

        gameOverWordIcon = null;
        gameOverTeamIcon = null;
        gameOverNikeIcon = null;
        markIcon = null;
        arrowIcon = null;
        gameOverSelectIcon = null;

        if (GameClient.soundOn) {
            GameClient.stopSound();
        }

        tableBackground = null;
        buttonSheet = null;
        passIcon = null;
        cardSheet = null;
        suitSheet = null;
        rankSheet = null;
        landlordIcon = null;
        selectArrow = null;
        digitSheet = null;
        timerDigits = null;
        lightIcon = null;
        scoreSheet = null;
        playSheet = null;
        bidTitleIcon = null;
        trusteeIcon = null;
    }

    public final void destroy() { /*清理资源 销毁 */
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
        }

        seatEmpty = null;
        GameClient.releaseArray(seatIcons);
        seatIcons = null;
        GameClient.releaseArray(seatAvatars);
        seatAvatars = null;
        GameClient.releaseArray(seatNames);
        seatNames = null;
        seatScores = null;
        seatDeltas = null;
        seatTeams = null;
        seatReady = null;
        resultImages = null;
        resultLabels = null;
        resultScores = null;
        resultDeltas = null;
        GameClient.releaseArray(myName);
        myName = null;
        lines.removeAllElements();
        lines = null;
        statsText = null;
        resultNote = null;

        Overlay.newsQueue.removeAllElements();
        Overlay.newsText = null;
        Overlay.newsActive = false;
        Overlay.phraseIndex = 0;
        GameClient.releaseArray(Overlay.phrases);
        Overlay.phrases = null;
        Overlay.chatActive = false;
        Overlay.chatText = null;
        Overlay.chatQueue.removeAllElements();
        handCards.removeAllElements();

        handCards = null;
        cardsLeft = null;
        bottomCards = null;
        seatCallScore = null;
        seatPlayed = null;
        cardSelected = null;
        hints.removeAllElements();
        hints = null;

        System.gc();
        Thread.yield();
    }

    public final void update() {

        if (state == 0) {
            state = 1;
        } else if (state == 1) {
            if (phase != 0) {
                if (phase == 1) { //2叫/抢地主过程 3斗地主过程
                    phase = 2;
                }

                updateTip();
                handleTableInput();

                if (GameCanvas.keyCode != 99999 && (!GameCanvas.keyFire || phase != 2)) {
                    needsRepaint = true;
                    if (GameClient.soundOn) {
                        GameClient.stopSound();
                    }
                }
            }

            updateTopMarquee();
            updateBottomMarquee();
            GameCanvas.resetKeys(false);
        } else if (state == 2) {
            GameCanvas.resetKeys(false);
        } else if (phase == 5) {
            if (GameCanvas.keyCode != 99999) {
                phase = 6;
            }
            GameCanvas.resetKeys(false);
        } else if (state == 3 || state == 4) { //胜利 失败 页面
            if (GameCanvas.keyFire || GameCanvas.keyLeftSoft || GameCanvas.keyRightSoft) {
                if (logPending) {
                    logPending = false;
                    GameCanvas.wrapText(statsText, lines, 212);
                } else {
                    if (!inResultView) {
                        inResultView = true;
                        selectedSeat = mySeat;
                        dirtyLayout = true;
                    } else {
                        GameClient.releaseArray(resultImages);
                        resultImages = null;
                        GameClient.releaseArray(resultLabels);
                        resultLabels = null;
                        resultScores = null;
                        resultDeltas = null;
                        state = 5;
                    }
                }
                GameCanvas.resetKeys(false);
            } else if (GameCanvas.keyUp || GameCanvas.keyDown) {
                int i;
                if (inResultView) {
                    dirtyLayout = true;
                    do {
                        if (GameCanvas.keyUp) {
                            --selectedSeat;
                            if (selectedSeat < 0) {
                                selectedSeat = resultImages.length - 1;
                            }
                        } else {
                            ++selectedSeat;
                            if (selectedSeat > resultImages.length - 1) {
                                selectedSeat = 0;
                            }
                        }
                    } while (resultImages[selectedSeat] == null);
                    textX = 66;
                    textTick = 0;
                    GameCanvas.resetKeys(false);
                    return;
                } else if (GameCanvas.keyUp) {
                    if (menuState == 0 || menuState == 4) {
                        --lineOffset;
                        if (lineOffset < 0) {
                            lineOffset = 0;
                        }
                    }
                } else if (GameCanvas.keyDown) {
                    if (menuState == 0 || menuState == 4) {
                        i = lines.size();
                        if (i > visibleLines) {
                            if (lineOffset < i - visibleLines) {
                                ++lineOffset;
                            }
                        }
                    }
                }

                ++menuState;
                if (menuState > 4) {
                    menuState = 4;
                }
                GameCanvas.resetKeys(true);
            }
        } else if (state == 5) {
            if (GameCanvas.keyLeft && !GameCanvas.waiting) {
                if (GameCanvas.teamCount > 0) {
                    --teamCursor;
                    if (teamCursor < 0) {
                        teamCursor = 0;
                    }
                }
            } else if (GameCanvas.keyRight && !GameCanvas.waiting) {
                if (GameCanvas.teamCount > 0) {
                    ++teamCursor;
                    if (teamCursor > GameCanvas.teamCount - 1) {
                        teamCursor = GameCanvas.teamCount - 1;
                    }
                }
            } else {
                if ((GameCanvas.keyLeftSoft || GameCanvas.keyFire) && !GameCanvas.waiting) {
                    if (selfReady) {
                        GameClient.send("");
                    } else if (GameCanvas.teamCount == 0) {
                        GameClient.send(String.valueOf(20300 + GameCanvas.gameType) + '\u0000');
                    } else {
                        GameClient.send(String.valueOf(20300 + GameCanvas.gameType) + (char) (teamCursor + 1));
                    }

                    GameCanvas.waiting = true;
                } else if (GameCanvas.keyRightSoft && !GameCanvas.waiting) {
                    GameClient.send("");
                    GameCanvas.waiting = true;
                }
            }

            GameCanvas.resetKeys(false);
        }
    }

    public final void paint(Graphics g) {
        synchronized (this) {
            if (state == 1 || phase == 5) {
                if (needsRepaint || phase == 4) {
                    g.drawImage(tableBackground, 0, 0, 20);
                    drawBidValue(g);
                    drawPlayers(g);
                    drawPlayedCards(g);
                    drawPlayButtons(g);
                    drawHand(g);
                    drawBottomCards(g);
                    drawBidButtons(g);
                    drawRoundResult(g);
                    needsRepaint = false;
                    needsRedraw = true;
                }

                drawBidButtons(g);
                if (phase != 5) {
                    drawTimer(g);
                }
                drawTip(g);
                drawButtons(g);
                drawMarquee(g);
                drawRuleBar(g);
                if (phase == 5) {
                    g.setColor(16777215);
                    g.fillRect(0, 205, 240, 26);
                    g.setColor(0);
                    g.drawRect(0, 205, 239, 25);
                    g.setColor(16711680);
                    g.drawString("", 120, 207, 17);
                }
            } else if (state == 2) {
                drawRoundResult(g);
                drawMarquee(g);
                drawButtons(g);
            } else if (state == 3) {
                drawResult(g, true);
            } else if (state == 4) {
                drawResult(g, false);
            } else if (state == 5) {
                drawSettlement(g);
            }
        }
    }

    private void drawRuleBar(Graphics g) {
        if (subState == 2) {
            GameCanvas.drawFrame(g, textBackground, 37, 281, 166, 26, 0);
            g.setClip(40, 281, 158, 26);
            GameCanvas.drawOutlinedText(g, 0x66cc, 0xffffff, 0xffffff, Overlay.phrases[Overlay.phraseIndex],
                    119, 294, 17);
            if (Overlay.phraseIndex > 0) {
                GameCanvas.drawFrame(g, arrowIcon, 42, 285, 10, 17, 1);
            }

            if (Overlay.phraseIndex < Overlay.phrases.length - 1) {
                GameCanvas.drawFrame(g, arrowIcon, 188, 285, 10, 17, 0);
            }
        }
    }

    private void drawMarquee(Graphics g) { //跑马灯
        if (Overlay.chatActive && subState != 2) {
            if (Overlay.chatType == 0) {
                GameCanvas.drawFrame(g, textBackground, 37, 281, 166, 26, 0);
            } else {
                GameCanvas.drawFrame(g, textBackground, 37, 281, 166, 26, 1);
            }
            GameCanvas.applyColor(g, Overlay.chatColor);
            g.setClip(37, 281, 158, 26);
            GameCanvas.drawText(g, Overlay.chatText, Overlay.chatX, 294, false);
            GameCanvas.resetClip(g);
        } else if (!Overlay.chatActive && subState != 2 && Overlay.newsActive) {
            GameCanvas.drawFrame(g, textBackground, 37, 281, 166, 26, 0);
            g.setClip(40, 281, 158, 26);
            g.setColor(0);
            GameCanvas.drawText(g, Overlay.newsText, Overlay.newsX, 294, false);
            GameCanvas.resetClip(g);
        } else if (subState != 2) {

            GameCanvas.drawFrame(g, textBackground, 37, 281, 166, 26, 0);
            g.setClip(40, 281, 158, 26);
            if (myName != null) {
                String str = myName[0];
                if (trustee) {
                    str += "";
                }

                ++labelTick;
                if (labelTick >= 10) {
                    labelTick = 0;

                    labelWidth = GameCanvas.font.stringWidth(str);
                    if (labelWidth > 158) { //本机用户名过长时 启动姓名的跑马灯
                        labelX -= 15;
                    }

                    if (-(labelX - 40) > labelWidth) { /* 新的跑马灯开始 */
                        labelX = 198;
                        labelTick = 0;
                    }
                }

                g.setColor(0);
                GameCanvas.drawText(g, str, labelWidth > 158 ? labelX : 120, 294, labelWidth <= 158);
            }
            GameCanvas.resetClip(g);
        }
    }

    private void drawSettlement(Graphics g) {
        GameCanvas.clearScreen(g);
        GameCanvas.drawPanel(g, 7, 39, 226, 230);
        GameCanvas.drawFrame(g, titleIcon, 12, 5, 44, 30, 3); /* 标题 图标 */
        GameCanvas.drawOutlinedText(g, 0x66cc, 0xffffff, 0xffffff, "等待开始", 62, 20, 0);
        int rowY;
        rowY = 47;

        for (int i = 0; i < 4; ++i) {
            g.setColor(0x325d);
            g.drawRect(13, rowY - 1, 41, 41);
            if (i < seatEmpty.length) {
                if (!seatEmpty[i]) {
                    g.drawImage(seatIcons[i], 14, rowY, 20);
                    if (i == mySeat && !seatReady[mySeat]) {
                        g.drawImage(markIcon, 36, rowY - 3, 20);
                    }

                    GameCanvas.drawLevel(g, 6, rowY + 2, seatScores[i], true);
                    g.setColor(0);

                    GameCanvas.drawText(g, seatNames[i], 64, rowY + 20, false);
                    if (seatReady[i]) {
                        g.drawImage(readyIcon, 44, rowY - 4, 20);
                    }
                } else {
                    GameCanvas.drawFrame(g, chairIcon, 14, rowY, 40, 40, 0);
                }
            } else {
                GameCanvas.drawFrame(g, chairIcon, 14, rowY, 40, 40, 5);
            }

            rowY += 45;
        }

        if (selfReady) {
            GameCanvas.drawFrame(g, gameOverWordIcon, 11, 294, 57, 15, 0);
        } else {
            GameCanvas.drawFrame(g, gameOverWordIcon, 11, 294, 57, 15, 1);
        }

        GameCanvas.drawFrame(g, gameOverWordIcon, 172, 294, 57, 15, 2);
        if (GameCanvas.teamCount > 0 && !selfReady) {
            for (int i = 0; i < GameCanvas.teamCount; ++i) {
                GameCanvas.drawFrame(g, gameOverTeamIcon, 14 + i * 54, 236, 49, 26, i);
                if (i == teamCursor) {
                    g.drawImage(gameOverNikeIcon, 14 + i * 54 + 36, 230, 20);
                }
            }
        }

        if (GameCanvas.waiting) {
            g.drawImage(GameCanvas.waitingImage, 113, 225, 20);
        }
    }

    private void drawResult(Graphics g, boolean won) {
        if (!inResultView || dirtyLayout) {
            GameCanvas.clearScreen(g);
            GameCanvas.drawPanel(g, 7, 39, 226, 230);
            if (won) {
                GameCanvas.drawFrame(g, titleIcon, 12, 5, 44, 30, 1);
                GameCanvas.drawOutlinedText(g, 0xff0000, 0xffffff, 0xffffff, "本局胜利", 62, 20, 0);
            } else {
                GameCanvas.drawFrame(g, titleIcon, 12, 5, 44, 30, 2);
                GameCanvas.drawOutlinedText(g, 0x9933, 0xffffff, 0xffffff, "本局失败", 62, 20, 0);
            }
        }

        drawPushButton(g);
        int rowY;
        if (inResultView) {
            if (dirtyLayout) {
                dirtyLayout = false;
                rowY = 47;

                for (int i = 0; i < 4; ++i) {
                    g.setColor(0x325d);
                    g.drawRect(13, rowY - 1, 41, 41);
                    if (i < resultImages.length) {
                        if (resultImages[i] != null) {
                            g.drawImage(resultImages[i], 14, rowY, 20);
                            if (i == mySeat) {
                                g.drawImage(markIcon, 36, rowY - 3, 20);
                            }

                            GameCanvas.drawLevel(g, 6, rowY + 2, resultScores[i], true);
                            if (resultDeltas[i] > 0) {
                                g.setColor(0xff0000);
                            } else {
                                g.setColor(0);
                            }

                            GameCanvas.drawFrame(g, gameOverSelectIcon, 60, 51 + 45 * i, 166, 32, 1);
                            g.setClip(66, 55 + 45 * i, 154, 24);
                            if (i != selectedSeat) {
                                GameCanvas.drawText(g, resultLabels[i], 66, 55 + 45 * i + 12, false);
                            }
                            GameCanvas.resetClip(g);
                        } else {
                            GameCanvas.drawFrame(g, chairIcon, 14, rowY, 40, 40, 0);
                        }
                    } else {
                        GameCanvas.drawFrame(g, chairIcon, 14, rowY, 40, 40, 5);
                    }

                    rowY += 45;
                }
            }

            if (resultDeltas[selectedSeat] > 0) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0);
            }

            GameCanvas.drawFrame(g, gameOverSelectIcon, 60, 51 + 45 * selectedSeat, 166, 32, 0);
            g.setClip(66, 55 + 45 * selectedSeat, 154, 24);

            ++textTick;
            if (textTick > 10) {
                textTick--;
                int width = GameCanvas.font.stringWidth(resultLabels[selectedSeat]);
                if (width > 154) {
                    textX -= 4;
                    if (-(textX - 66) > width - 154 + 4) {
                        textX += 4;
                    }
                }
            }

            GameCanvas.drawText(g, resultLabels[selectedSeat], textX, 55 + 45 * selectedSeat + 12, false);
            GameCanvas.resetClip(g);
        } else {
            g.setClip(14, 54, 212, 200);
            g.setColor(0x225500);

            rowY = 54;

            int end;
            end = lines.size();
            int more = 0;
            if (end - lineOffset > visibleLines) {
                end = lineOffset + visibleLines;
                more = 1;
            }

            for (int i = lineOffset; i < end; ++i) {
                g.drawString((String) lines.elementAt(i), 14, rowY, 20);
                rowY += GameCanvas.lineHeight;
            }

            GameCanvas.resetClip(g);
            if (lineOffset > 0) {
                GameCanvas.drawScrollArrow(g, 113, 40, 0, true);
            }

            if (more != 0) {
                GameCanvas.drawScrollArrow(g, 113, 255, 1, true);
            }
        }
    }

    public final void keyPressed(int intPara) {
    }

    public final void keyReleased() {
    }

    public final void invalidate() {
        needsRepaint = true;
        needsRedraw = true;
        dirtyLayout = true;
    }

    public final void onMessage(int header, String body) {
        switch (header) {
            case 143000:
                if (!gameLoaded) {
                    GameClient.changeScene((byte) 1, "正在进入游戏，请稍候…", null);
                    if (GameClient.soundOn) {
                        GameClient.playSound();
                    }

                    seatIcons = new Image[GameCanvas.tableSize];
                    seatAvatars = new Image[GameCanvas.tableSize];
                    seatNames = new String[GameCanvas.tableSize];
                    seatScores = new int[GameCanvas.tableSize];
                    seatDeltas = new int[GameCanvas.tableSize];
                    seatTeams = new int[GameCanvas.tableSize];
                    seatEmpty = new boolean[GameCanvas.tableSize];
                    seatReady = new boolean[GameCanvas.tableSize];
                    seatFlags = new int[GameCanvas.tableSize];
                    myName = new String[1];

                    int seatCount = GameCanvas.tableSize; // 座位总数
                    int table = GameCanvas.seatIndex / seatCount; // 第几桌
                    int seat = GameCanvas.seatIndex - table * seatCount; // 桌内的座位
                    mySeat = seat; //设置游戏中的当前用户座位号

                    tableBackground = GameCanvas.loadImage("ddz_bg");
                    chairIcon = GameCanvas.loadImage("room_chair_small");

                    int tableSeat = 0;

                    for (int i = table * seatCount; i < table * seatCount + seatCount; ++i) {

                        if (!GameCanvas.seatInfos[i].equals("0")) {
                            seatEmpty[tableSeat] = false;
                            seatNames[tableSeat] = GameCanvas.getField(GameCanvas.seatInfos[i], 11);
                            seatScores[tableSeat] = Integer.parseInt(GameCanvas.getField(GameCanvas.seatInfos[i], 7));
                            seatTeams[tableSeat] = Integer.parseInt(GameCanvas.getField(GameCanvas.seatInfos[i], 18));

                            Image icon = Image.createImage(40, 40);
                            Graphics iconGraphics = icon.getGraphics();
                            GameCanvas.drawTile(iconGraphics, chairIcon, 0, 0, 40, 40, seatTeams[tableSeat]);
                            GameCanvas.drawAvatar(iconGraphics, 2, 3, GameCanvas.getField(GameCanvas.seatInfos[i], 15));

                            seatIcons[tableSeat] = icon;

                            Image avatar = Image.createImage(34, 34);
                            Graphics avatarGraphics = avatar.getGraphics();
                            avatarGraphics.drawImage(tableBackground, -33, -21, 20);
                            GameCanvas.drawAvatar(avatarGraphics, 0, 0, GameCanvas.getField(GameCanvas.seatInfos[i], 15));

                            seatAvatars[tableSeat] = avatar;
                        } else {
                            seatEmpty[tableSeat] = true;
                        }
                        ++tableSeat;
                    }

                    myName[0] = seatNames[mySeat];
                    visibleLines = 200 / GameCanvas.lineHeight;
                    GameClient.releaseArray(GameCanvas.seatInfos);
                    GameCanvas.seatInfos = null;
                }
                GameCanvas.resource = null;
                if (!gameLoaded) {
                    handCards = new Vector(20);
                    cardsLeft = new int[3];
                    bottomCards = new int[3];
                    seatCallScore = new int[3];
                    seatPlayed = new String[3];
                    cardSelected = new boolean[20];
                    hints = new Vector(13);
                }

                onRoundSetup(body.substring(0, 20));
                if (!gameLoaded) {
                    gameLoaded = true;
                    char itemCount = body.charAt(20); //服务器下发 规则说明的条数
                    int pos = 22;
                    Overlay.phrases = new String[itemCount];
                    for (int i = 0; i < itemCount; ++i) {
                        int end = body.indexOf('\uFFFE', pos);
                        Overlay.phrases[i] = "" + i + "." + body.substring(pos, end);
                        pos = end + 1;
                    }
                }

                System.gc();
                Thread.yield();
                state = 0;
                GameClient.changeScene((byte) 18, null, null);
                break;
            case 143010:
                onBid(body);
                break;
            case 143011:
                break;
            case 143020:
                onLandlord(body);
                break;
            case 143030:
                onPlay(body);
                break;
            case 143031:
                onStateHint(body);
                break;
            case 143050:
                onRoundSetup(body);
                break;
            case 143060:
                onResult(body, true);
                break;
            case 143061:
                onResult(body, false);
                break;
            case 143075:
                Overlay.newsQueue.addElement(body);
                break;
            case 143080:
                onPlayResult(body);
                break;
            case 143090:
                onSeatNotice(body);
                break;
        }
    }

    private void onResult(String body, boolean isWinner) { //服务器通知进入结算
        if (phase == 4) {
            if (GameClient.sceneId != 18) {
                GameClient.changeScene((byte) 18, null, null);
            }

            GameClient.send("");
            try {
                Thread.sleep(3500L);
            } catch (Exception e) {
            }
            phase = 5;

            if (GameClient.soundOn) {
                GameClient.stopSound();
            }

            int deltasEnd = body.indexOf('\uFFFE');
            int winLossEnd = body.indexOf('\uFFFE', deltasEnd + 1);
            int noteEnd = body.indexOf('\uFFFE', winLossEnd + 1);

            String deltaStr = body.substring(0, deltasEnd);
            String winLossStr = body.substring(deltasEnd + 1, winLossEnd);
            resultNote = body.substring(winLossEnd + 1, noteEnd);

            int pos = 0;
            int end;

            if (state == 1) {
                startMillis = (System.currentTimeMillis() - startMillis) / 1000L;
            }
            if (isWinner) {
                state = 3;
                winCount++;
            } else {
                state = 4;
                loseCount++;
            }

            while ((end = deltaStr.indexOf('\uFFFD', pos)) != -1) {
                String record = deltaStr.substring(pos, end);

                char seat = record.charAt(0);//座位
                char winLossFlag = record.charAt(1);//输赢标记
                char amount = record.charAt(2);

                if (winLossFlag == 0) {//赢家
                    seatScores[seat] += amount;
                    seatDeltas[seat] = amount;
                    if (seat == mySeat) {
                        GameClient.totalScore += amount;
                        GameClient.wins++;
                        GameClient.roundWins++;
                        GameClient.gamesPlayed++;
                    }
                } else {
                    seatScores[seat] -= amount;
                    seatDeltas[seat] = -amount;
                    if (seat == mySeat) {
                        GameClient.totalScore -= amount;
                        if (GameClient.totalScore < 0) {
                            GameClient.totalScore = 0;
                        }
                        GameClient.losses++;
                        GameClient.gamesPlayed++;
                    }
                }
                pos = end + 1;
            }

            resultLabels = new String[seatIcons.length];
            char bonus = 0;
            char extra = 0;

            pos = 0;
            while ((end = winLossStr.indexOf('\uFFFD', pos)) != -1) {
                String record = winLossStr.substring(pos, end);

                char seat = record.charAt(0);
                char winLossFlag = record.charAt(1);
                char amount = record.charAt(2);
                char extraAmount = record.charAt(4);

                if (winLossFlag == 0 && amount > 0) {
                    resultLabels[seat] = "(+" + (int) amount + ")";
                    seatScores[seat] += amount;
                }

                if (seat == mySeat) {
                    bonus = amount;
                    extra = extraAmount;

                    GameClient.coins += extraAmount;
                    GameClient.roundCoins += extraAmount;
                }
                pos = end + 1;
            }

            resultImages = new Image[seatIcons.length];
            System.arraycopy(seatIcons, 0, resultImages, 0, seatIcons.length);
            resultScores = new int[seatScores.length];
            System.arraycopy(seatScores, 0, resultScores, 0, seatScores.length);
            resultDeltas = new int[seatDeltas.length];
            System.arraycopy(seatDeltas, 0, resultDeltas, 0, seatDeltas.length);

            for (int i = 0; i < resultLabels.length; i++) { //对局文字描述
                resultLabels[i] = seatNames[i] + " 得分" + seatDeltas[i] + (resultLabels[i] == null ? "" : resultLabels[i]) + " 积分" + seatScores[i];
            }

            for (int i = 0; i < seatReady.length; ++i) {
                seatReady[i] = false;
            }

            teamCursor = seatTeams[mySeat] - 1;
            if (resultNote.equals("") && bonus <= 0 && extra <= 0) {
                logPending = false;
            } else {
                String showStr = "";
                logPending = true;

                if (!resultNote.equals("")) {
                    showStr += "提示：" + resultNote;
                }

                if (bonus > 0 || extra > 0) {
                    showStr += "\n本局奖励：";
                }

                if (bonus > 0) {
                    showStr += "\n积分 +" + (int) bonus;
                }

                if (extra > 0) {
                    showStr += "\n金币 +" + (int) extra;
                }

                GameCanvas.wrapText(showStr, lines, 212);
            }

            int minutes = (int) (startMillis / 60L);
            int seconds = (int) (startMillis % 60L);
            statsText = "用时：" + minutes + "分" + seconds + "秒\n叫分次数："
                    + raiseCount + "次" + "\n最多出牌：" + maxHandLength + "张"
                    + "\n共" + (winCount + loseCount) + "局 胜"
                    + winCount + "局 负" + loseCount + "局";
            if (!logPending) {
                GameCanvas.wrapText(statsText, lines, 212);
            }

            body = body.substring(noteEnd + 1);

            int cardsStart = 0;
            int cardsEnd = 0;
            for (int i = 0; i < 3; ++i) {

                cardsEnd = body.indexOf('\uFFFE', cardsStart);
                if (i == mySeat) {
                    seatPlayed[i] = "";
                } else {
                    seatPlayed[i] = body.substring(cardsStart, cardsEnd);
                    int count = seatPlayed[i].length();
                    Vector ranks = new Vector(count);
                    for (int j = 0; j < count; j++) {
                        ranks.addElement("" + (int) seatPlayed[i].charAt(j));
                    }
                    sortCards(ranks);
                    StringBuffer sorted = new StringBuffer(count);
                    for (int j = 0; j < count; j++) {
                        sorted.append((char) Integer.parseInt((String) ranks.elementAt(j)));
                    }
                    seatPlayed[i] = sorted.toString();
                }
                cardsStart = cardsEnd + 1;
            }

            waitingInput = false;
            inPlayMenu = false;
            playTurnSound();
            needsRepaint = true;
        }
    }

    private void resetRound() { /*初始化相应的 数组之类的设置为初始值 */
        invalidate();

        lineOffset = 0;
        lines.removeAllElements();
        resultNote = null;
        teamCursor = 0;
        selfReady = false;
        GameCanvas.waiting = false;
        logPending = false;
        inResultView = false;
        startMillis = System.currentTimeMillis();
        statsText = null;
        selectedSeat = 0;
        textX = 66;
        GameCanvas.resetKeys(false);

        Overlay.newsQueue.removeAllElements();
        Overlay.newsText = null;
        Overlay.newsActive = false;
        Overlay.phraseIndex = 0;
        Overlay.chatActive = false;
        Overlay.chatText = null;
        Overlay.chatQueue.removeAllElements();

        for (int i = 0; i < seatFlags.length; ++i) {
            seatFlags[i] = 0;
        }

        subState = 0;

        raiseCount = 0;
        maxHandLength = 0;

        for (int i = 0; i < 20; ++i) {
            cardSelected[i] = false;
        }

        for (int i = 0; i < 3; ++i) {
            bottomCards[i] = 100;
            seatCallScore[i] = -1;
            seatPlayed[i] = "";
        }

        hintsReady = false;
        landlordSeat = -1;
        highestBid = 0;
        bidRound = 0;
        bidChoice = 0;
        playChoice = 0;
        lastPlayRank = 0;
        inPlayMenu = false;
        waitingInput = false;
        tipMessage = "";
        tipTick = 0;
        playToken = 0;
        trustee = false;
        needsRepaint = true;
        state = 0;
        subState = 0;
    }

    private void drawButtons(Graphics g) {//按钮
        if (needsRedraw) {
            needsRedraw = false;
            g.setClip(12, 283, 21, 21);
            g.drawImage(tableBackground, 0, 0, 20);
            g.setClip(207, 283, 21, 21);
            g.drawImage(tableBackground, 0, 0, 20);
            GameCanvas.resetClip(g);
            if (subState == 0) {
                GameCanvas.drawFrame(g, buttonSheet, 12, 283, 21, 21, 0);
                GameCanvas.drawFrame(g, buttonSheet, 207, 283, 21, 21, 1);
            } else if (subState == 2) {
                GameCanvas.drawFrame(g, buttonSheet, 12, 283, 21, 21, 2);
                GameCanvas.drawFrame(g, buttonSheet, 207, 283, 21, 21, 3);
            }
        }
    }

    private void handleTableInput() {

        if (waitingInput || GameCanvas.waiting) {
            return;
        }

        if (subState != 2) {
            if (!inPlayMenu) {
                if (GameCanvas.keyLeftSoft) {
                    GameClient.changeScene((byte) 22, null, null);
                } else if (GameCanvas.keyRightSoft) {
                    subState = 2;
                    needsRedraw = true;
                }
            }

            switch (phase) { /* 叫分阶段 PHASE 2  出牌阶段 PHASE 3 */
                case 2:
                    handleBidInput();
                    break;
                case 3:
                    handlePlayInput();
                    break;
            }
        } else if (subState == 2) {
            if (GameCanvas.keyLeft) {
                --Overlay.phraseIndex;
                if (Overlay.phraseIndex < 0) {
                    Overlay.phraseIndex = 0;
                    return;
                }
            } else if (GameCanvas.keyRight) {
                ++Overlay.phraseIndex;
                if (Overlay.phraseIndex > Overlay.phrases.length - 1) {
                    Overlay.phraseIndex = (byte) (Overlay.phrases.length - 1);
                    return;
                }
            } else if (GameCanvas.keyFire || GameCanvas.keyLeftSoft) {
                GameClient.send("43075"
                        + (char) Overlay.phraseIndex);

                subState = 0;
                needsRedraw = true;
            } else if (GameCanvas.keyRightSoft) {
                subState = 0;
                needsRedraw = true;
            }
        }
    }

    private void playTurnSound() {
        if (GameClient.soundOn) {
            if (musicPlayer == null) {
                musicPlayer = GameClient.createPlayer("ddz_turn", 1);
            }

            try {
                if (musicPlayer != null) {
                    musicPlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void onSeatUpdate(int seat, String info, int action) {
        // 2 用户离开 4 用户准备 5 用户取消准备
        synchronized (this) {
            if (seat == mySeat) {
                GameCanvas.waiting = false;
            }

            switch (action) {
                case 0:
                    setSeat(seat, info);

                    seatReady[seat] = false;
                    break;
                case 2:
                    seatEmpty[seat] = true;
                    seatIcons[seat] = null;
                    seatAvatars[seat] = null;
                    seatNames[seat] = null;
                    seatTeams[seat] = 0;
                    seatReady[seat] = false;
                    invalidate();
                    break;
                case 4:
                    if (seat == mySeat) {
                        selfReady = true;
                    }

                    seatReady[seat] = true;
                    setSeat(seat, info);
                    break;
                case 5:
                    if (seat == mySeat) {
                        selfReady = false;
                    }

                    seatReady[seat] = false;
                    setSeat(seat, info);
                    break;
            }
        }
    }

    private void setSeat(int idx, String info) {
        GameCanvas.resource = GameClient.loadResource();

        seatEmpty[idx] = false;
        seatNames[idx] = GameCanvas.getField(info, 11);
        seatScores[idx] = Integer.parseInt(GameCanvas.getField(info, 7));
        seatTeams[idx] = Integer.parseInt(GameCanvas.getField(info, 18));

        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        GameCanvas.drawTile(g, chairIcon, 0, 0, 40, 40, seatTeams[idx]);
        GameCanvas.drawAvatar(g, 2, 3, GameCanvas.getField(info, 15));

        seatIcons[idx] = null;
        seatIcons[idx] = image;

        image = Image.createImage(34, 34);
        g = image.getGraphics();
        g.drawImage(tableBackground, -33, -21, 20);
        GameCanvas.drawAvatar(g, 0, 0, GameCanvas.getField(info, 15));

        seatAvatars[idx] = null;
        seatAvatars[idx] = image;

        System.gc();
        Thread.yield();
    }

    private void drawPushButton(Graphics g) {
        ++blinkTick;
        if (blinkTick > 10) {
            blinkTick = 0;
        }

        g.setColor(0x80b0d0);
        g.fillRect(109, 280, 22, 32);
        GameCanvas.drawFrame(g, pushButtonIcon, 109, 280, 22, 32, blinkTick <= 5 ? 0 : 1);
    }

    private void drawRoundResult(Graphics g) {
        if (phase == 4) {
            g.setColor(0xffffff);
            g.fillRect(25, 100, 192, 40);
            g.setColor(0x333333);
            g.drawRect(25, 100, 191, 39);
            GameCanvas.drawFrame(g, titleIcon, 39, 104, 44, 30, 0);
            String text;
            int strColor = 0;
            if (cardsLeft[landlordSeat] == 0) {
                text = "地主获胜";
                strColor = 0xff0000;
                if (landlordSeat != mySeat) {
                    strColor = 0x66cc;
                }
            } else {
                text = "农民获胜";
                strColor = 0x66cc;
                if (landlordSeat != mySeat) {
                    strColor = 0xff0000;
                }
            }

            GameCanvas.drawOutlinedText(g, 0xffffff, strColor, strColor, text, 93, 120, 0);
        }
    }

    private void updateTopMarquee() {
        if (!Overlay.chatActive && subState != 2 && Overlay.newsActive) {
            ++Overlay.newsTimer;
            if (Overlay.newsTimer >= 10) {
                Overlay.newsTimer = 0;
                Overlay.newsX -= 20;

                if (-(Overlay.newsX - 40) > Overlay.newsWidth) {
                    Overlay.newsActive = false;
                    Overlay.newsText = null;
                    invalidate();
                }
            }
        } else if (!Overlay.chatActive && !Overlay.newsActive && !Overlay.newsQueue.isEmpty()) {
            String entry = (String) Overlay.newsQueue.firstElement(); // 首字符为类型，其后为内容
            Overlay.newsQueue.removeElementAt(0);
            Overlay.newsArrow = (byte) entry.charAt(0);
            Overlay.newsText = entry.substring(1);

            Overlay.newsWidth = GameCanvas.font.stringWidth(Overlay.newsText);
            Overlay.newsX = 198;
            Overlay.newsActive = true;
        }
    }

    private void updateBottomMarquee() {
        if (!Overlay.chatActive && Overlay.chatQueue.size() > 0) {
            Overlay.chatText = (String) Overlay.chatQueue.firstElement();
            Overlay.chatQueue.removeElementAt(0);
            Overlay.chatType = Overlay.chatText.charAt(0);
            Overlay.chatColor = Overlay.chatText.charAt(2);

            int headerEnd = Overlay.chatText.indexOf('\uFFFF');
            Overlay.chatText = Overlay.chatText.substring(headerEnd + 1);
            Overlay.chatWidth = GameCanvas.font.stringWidth(Overlay.chatText);
            Overlay.chatTick = 0;
            Overlay.chatX = 195;
            Overlay.chatActive = true;
            invalidate();
        } else if (Overlay.chatActive && subState != 2) {
            ++Overlay.chatTick;
            if (Overlay.chatTick >= 10) {
                Overlay.chatTick = 0;
                Overlay.chatX -= 50;

                if (-(Overlay.chatX - 37) > Overlay.chatWidth) {
                    Overlay.chatActive = false;
                    Overlay.chatText = null;
                    if (Overlay.chatQueue.size() == 0) {
                        invalidate();
                    }
                }
            }
        }
    }

    private void onSeatNotice(String body) {
        char seat = body.charAt(0);
        int headerEnd = body.indexOf('\uFFFF');
        setSeat(seat, body.substring(1, headerEnd));
        GameClient.showMessage("\u0000" + '\u0003' + body.substring(headerEnd + 1));
        needsRepaint = true;
    }

    private void onPlayResult(String body) {
        char tempIndex;
        tempIndex = body.charAt(0);
        if (tempIndex == '\u0000') {
            trustee = false;
            GameClient.showMessage("\u0000" + '\u0003' + "恢复出牌成功！下一轮你将可以自己出牌！");
        } else if (tempIndex == '\u0001') {
            GameClient.showMessage("\u0000" + '\u0003' + body.substring(1));
        }

        waitingInput = false;
    }

    private void onStateHint(String body) {
        char tempIndex;
        tempIndex = body.charAt(0);
        if (tempIndex == '\u0001') {
            tipMessage = "托管状态,系统自动出牌!";
        }
    }

    private void onPlay(String body) {
        playToken = body.charAt(0);
        char cardType = body.charAt(1);
        char seconds = body.charAt(2);
        char score = body.charAt(3);
        if (score > highestBid) {
            ++raiseCount;
            highestBid = score;
        }
        char seat = body.charAt(4);
        char left = body.charAt(5);
        String cards = body.substring(6);

        int len = cards.length();
        if (len > maxHandLength) {
            maxHandLength = (byte) len;
        }

        if (mySeat == seat) {
            if (cardType == 0) { //玩家超时
                trustee = true;
                tipMessage = "出牌超时!进行系统托管!";
            } else if (cardType == 10) {
                tipMessage = "托管状态!系统自动出牌!";
            }

            clearSelection();
            for (int i = 0; i < len; ++i) {
                handCards.removeElement("" + (int) cards.charAt(i));
            }
        }

        if (len > 0) {
            seatPlayed[seat] = cards;
            cardsLeft[seat] = left;

            if (cardsLeft[seat] > 0) {
                Vector vector = new Vector(15);
                for (int i = 0; i < len; ++i) {
                    vector.addElement("" + (int) cards.charAt(i));
                }
                lastPlayRank = classifyHand(countRanks(vector));
                vector.removeAllElements();
            } else {
                currentTurn = mySeat;
                waitingInput = true;
                phase = 4;
            }
        } else { //当前有人 pass
            seatPlayed[seat] = "pass";
            int preSeat = seat - 1; //前一个玩家
            if (preSeat < 0) {
                preSeat = 2;
            }

            if (seatPlayed[preSeat].equals("pass")) { // 连续两家 pass，清除显示
                lastPlayRank = 0;
                for (int i = 0; i < 3; ++i) {
                    seatPlayed[i] = "";
                }
            }
        }

        if (phase != 4) {
            currentTurn = seat + 1;
            if (currentTurn > 2) {
                currentTurn = 0;
            }

            if (currentTurn == mySeat) {
                seatPlayed[mySeat] = "";
                playTurnSound();
            }

            playChoice = 0;
            setCountdown(seconds);
            resetHints();
            inPlayMenu = false;
            waitingInput = false;
        }

        if (GameClient.sceneId != 18 && currentTurn == mySeat) {
            GameClient.changeScene((byte) 18, null, null);
        }

        subState = 0;
        needsRepaint = true;
        System.gc();
        Thread.yield();
    }

    // 确定地主，底牌加入地主手牌
    private void onLandlord(String body) {
        highestBid = body.charAt(0);
        char seconds = body.charAt(1);
        landlordSeat = (byte) body.charAt(2);
        currentTurn = landlordSeat;

        char card;
        for (int i = 0; i < 3; ++i) {
            card = body.charAt(i + 3);
            bottomCards[i] = card;
            if (mySeat == landlordSeat) {
                if (!handCards.contains("" + (int) card)) {
                    handCards.addElement("" + (int) card);
                }
            }
        }
        if (mySeat == landlordSeat) {
            sortCards(handCards);
            for (int i = 0; i < 3; ++i) {
                int index = handCards.indexOf("" + bottomCards[i]);
                cardSelected[index] = true;
            }
        }

        inPlayMenu = false;
        cardsLeft[landlordSeat] = 20;
        bidRound = 0;
        setCountdown(seconds);
        phase = 3;

        if (GameClient.sceneId != 18 && currentTurn == mySeat) {
            GameClient.changeScene((byte) 18, null, null);
        }

        if (currentTurn == mySeat) {
            playTurnSound();
        }

        needsRepaint = true;
    }

    private void onBid(String body) {
        char byPlayer = body.charAt(0);
        char seconds = body.charAt(1);
        bidRound = body.charAt(2);
        char seat = body.charAt(3);
        char bid = body.charAt(4);
        if (mySeat == seat && byPlayer == 0) {
            tipMessage = "叫分超时!系统自动叫分!";
        }

        if (bid != 0) {
            highestBid = bid;
        }
        seatCallScore[seat] = bid;
        currentTurn = seat + 1;
        if (currentTurn > 2) {
            currentTurn = 0;
        }

        setCountdown(seconds);
        if (GameClient.sceneId != 18 && currentTurn == mySeat) {
            GameClient.changeScene((byte) 18, null, null);
        }

        if (currentTurn == mySeat) {
            playTurnSound();
        }

        needsRepaint = true;
        waitingInput = false;
    }

    private void onRoundSetup(String body) {
        phase = 0;
        for (int i = 0; i < 3; ++i) {
            cardsLeft[i] = 17;
        }

        currentTurn = body.charAt(0);
        char seconds = body.charAt(1);
        mySeat = (byte) body.charAt(2);
        String cards = body.substring(3);
        handCards.removeAllElements();
        int i;
        for (i = 0; i < cards.length(); ++i) {
            handCards.addElement("" + (int) cards.charAt(i));
        }
        sortCards(handCards);

        setCountdown(seconds);
        resetRound();
        phase = 1;
    }

    private static void sortCards(Vector cards) { // 手牌排序
        int count = cards.size();
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < count - 1; ++j) {
                int pre = Integer.parseInt((String) cards.elementAt(j));
                int post = Integer.parseInt((String) cards.elementAt(j + 1));
                if (pre < 52 && post >= 52) {
                    cards.setElementAt("" + post, j);
                    cards.setElementAt("" + pre, j + 1);
                } else if (pre >= 52 && post >= 52) {
                    if (post > pre) {
                        cards.setElementAt("" + post, j);
                        cards.setElementAt("" + pre, j + 1);
                    }
                } else if (pre < 52 && pre % 13 != 1 && post % 13 == 1) {
                    cards.setElementAt("" + post, j);
                    cards.setElementAt("" + pre, j + 1);
                } else if (pre < 52 && pre % 13 > 1 && post % 13 == 0) {
                    cards.setElementAt("" + post, j);
                    cards.setElementAt("" + pre, j + 1);
                } else if (pre < 52 && pre % 13 > 1 && post < 52 && post % 13 > 1 && post % 13 > pre % 13) {
                    cards.setElementAt("" + post, j);
                    cards.setElementAt("" + pre, j + 1);
                }
            }
        }
    }

    private void updateTip() {
        if (!tipMessage.equals("")) {
            ++tipTick;
            if (tipTick >= 40) {
                tipTick = 0;
                tipMessage = "";
                needsRepaint = true;
            }
        }
    }

    public final void tickCountdown() {
        if (!trustee && waitingInput) {
            return;
        } else if (bidRound >= 3) {
            return;
        }

        ++countdownTick;
        if (countdownTick >= 20) {
            countdownTick = 0;
            countdown--;
            if (countdown < 0) {
                countdown = countdownMax;
                if (mySeat == currentTurn) {
                    if (!trustee) {
                        waitingInput = true;
                    }

                    subState = 0;
                    needsRepaint = true;
                }
            }
        }
    }

    private void setCountdown(int seconds) {
        countdownTick = 0;
        countdown = countdownMax = seconds;
    }

    private void handleBidInput() {
        if (mySeat == currentTurn) {
            if (highestBid < 3) {
                if (GameCanvas.keyLeft) {
                    --bidChoice;
                    if (bidChoice < 0) {
                        bidChoice = 3 - highestBid;
                        return;
                    }
                } else if (GameCanvas.keyRight) {
                    ++bidChoice;
                    if (bidChoice > 3 - highestBid) {
                        bidChoice = 0;
                        return;
                    }
                } else if (GameCanvas.keyFire) {
                    int bid = 0;
                    if (bidChoice + highestBid < 3) {
                        bid = bidChoice + highestBid + 1;
                    }

                    GameClient.send("43010" + (char) (bid));
                    waitingInput = true;
                }
            }
        }
    }

    private void handlePlayInput() {
        if (trustee) {
            if (GameCanvas.keyFire) {
                GameClient.send("");
                waitingInput = true;
            }

            return;
        }

        if (mySeat == currentTurn) {
            if (GameCanvas.keyCode == '7') {
                playSelected();
            } else if (GameCanvas.keyCode == '9') {
                tryPass();
            } else if (GameCanvas.keyCode == '*') {
                requestHint();
            }
        }

        if (inPlayMenu) {
            if (GameCanvas.keyLeft) {
                --playChoice;
                if (playChoice < 0) {
                    playChoice = 2;
                    return;
                }
            } else if (GameCanvas.keyRight) {
                ++playChoice;
                if (playChoice > 2) {
                    playChoice = 0;
                    return;
                }
            } else {
                if (GameCanvas.keyDown || GameCanvas.keyRightSoft) {
                    inPlayMenu = false;
                    subState = 0;
                    needsRedraw = true;
                    return;
                }

                if (GameCanvas.keyFire || GameCanvas.keyLeftSoft && mySeat == currentTurn) {
                    if (playChoice == 1) {
                        requestHint();
                        return;
                    } else if (playChoice == 0) {
                        tryPass();
                        return;
                    } else if (playChoice == 2) {
                        playSelected();
                        return;
                    }
                }
            }
        } else if (GameCanvas.keyUp) {
            if (handIndex >= 10) {
                handIndex -= 10;
                return;
            }

            if (currentTurn == mySeat) {
                inPlayMenu = true;
                playChoice = 2;
                subState = 1;
                needsRedraw = true;
                return;
            }
        } else if (GameCanvas.keyDown) {
            if (handIndex < 10) {
                if (handIndex + 10 < handCards.size()) {
                    handIndex += 10;
                    return;
                }

                handIndex = handCards.size() - 1;
                return;
            }
        } else if (GameCanvas.keyLeft) {
            --handIndex;
            if (handIndex < 0) {
                handIndex = handCards.size() - 1;
                return;
            }
        } else if (GameCanvas.keyRight) {
            ++handIndex;
            if (handIndex > handCards.size() - 1) {
                handIndex = 0;
                return;
            }
        } else if (GameCanvas.keyFire) {

            if (cardSelected[handIndex]) {
                cardSelected[handIndex] = false;
                return;
            }

            cardSelected[handIndex] = true;
        }
    }

    private void requestHint() {
        showHint(true);
    }


    private void tryPass() {
        if (lastPlayRank != 0) {
            sendPassCommand();
        } else {
            tipMessage = "";
        }
        subState = 0;
    }

    private void playSelected() {
        int rank;
        Vector cards = new Vector(15);
        int handNum = handCards.size();
        for (int i = 0; i < handNum; i++) {
            if (cardSelected[i]) {
                cards.addElement((String) handCards.elementAt(i));
            }
        }

        if (cards.size() == 0) {
            tipMessage = "还没选要出的牌!";
            cards.removeAllElements();
            System.gc();
            Thread.yield();
            subState = 0;
            return;
        }

        rank = classifyHand(countRanks(cards));
        if (rank == 0) {
            clearSelection();
            tipMessage = "不符合出牌规则";
            cards.removeAllElements();
            System.gc();
            Thread.yield();
            subState = 0;
            return;
        } else if (canBeat(lastPlayRank, rank) != 0 && lastPlayRank != 0) {
            tipMessage = "没有上家牌大!";
            cards.removeAllElements();
            System.gc();
            Thread.yield();
            subState = 0;
            return;
        }

        char card;
        int count = cards.size();
        StringBuffer text = new StringBuffer();
        for (int j = 0; j < count; j++) {
            card = (char) Integer.parseInt((String) cards.elementAt(j));
            text.append(card);
        }
        GameClient.send("43030" + (char) playToken +
                text.toString());
        waitingInput = true;
        handIndex = 0;
        text.delete(0, text.length());
        cards.removeAllElements();
        System.gc();
        Thread.yield();
        subState = 0;
    }

    private static int classifyHand(int[] num) {
        int maxCount = 0;
        int[] maxCountRanks = new int[15];
        int topRank = 0;
        int[] ranksByCount = {0, 0, 0, 0, 0};
        int consecutive = 0;
        int maxCountRankTotal = 0;
        for (int i = 14; i >= 0; i--) {
            ranksByCount[num[i]]++;
            if (num[i] > maxCount) {
                maxCountRankTotal = 1;
                topRank = i;
                maxCount = num[i];
                maxCountRanks[maxCountRankTotal - 1] = i;
            } else if (num[i] == maxCount) {
                maxCountRankTotal++;
                maxCountRanks[maxCountRankTotal - 1] = i;
            }
        }

        if (maxCountRankTotal > 1 && maxCountRanks[0] - maxCountRanks[maxCountRankTotal - 1] == maxCountRankTotal - 1) {
            consecutive = 1;
        }
        switch (maxCount) {
            case 1:
                if (consecutive == 1 && maxCountRanks[0] < 12 && maxCountRankTotal > 4) {
                    return 110000 + maxCountRankTotal * 100 + topRank;
                } else if (maxCountRanks[0] == 14 && consecutive == 1 && maxCountRankTotal == 2) {
                    return 440117;
                } else if (consecutive == 0 && ranksByCount[1] == 1) {
                    return 110100 + topRank;
                } else {
                    return 0;
                }
            case 2:
                if (consecutive == 1 && ranksByCount[1] == 0 && maxCountRanks[0] < 12 && maxCountRankTotal > 2) {
                    return 200000 + maxCountRankTotal * 100 + topRank;
                } else if (consecutive == 0 && ranksByCount[2] == 1 && ranksByCount[1] == 0) {
                    return 220100 + topRank;
                } else {
                    return 0;
                }
            case 3:
                if (consecutive == 1) {
                    if (ranksByCount[2] + ranksByCount[1] == 0 && maxCountRanks[0] < 12) {
                        return 330000 + maxCountRankTotal * 100 + topRank;
                    } else if (ranksByCount[3] - ranksByCount[2] == 0 && ranksByCount[1] == 0 && maxCountRanks[0] < 12) {
                        return 320000 + maxCountRankTotal * 100 + topRank;
                    } else if (ranksByCount[3] - ranksByCount[1] == 0 && ranksByCount[2] == 0 || ranksByCount[3] - ranksByCount[2] == 1 && ranksByCount[1] == 0) {
                        if (maxCountRanks[0] < 12) {
                            return 310000 + maxCountRankTotal * 100 + topRank;
                        }
                    }
                    return 0;
                } else if (consecutive == 0) {
                    if (ranksByCount[1] == 0 && ranksByCount[2] == 0 && ranksByCount[3] == 1) {
                        return 330100 + topRank;
                    }
                    if (ranksByCount[1] == 0 && ranksByCount[2] == 1 && ranksByCount[3] == 1) {
                        return 320100 + topRank;
                    }
                    if (ranksByCount[1] == 1 && ranksByCount[2] == 0 && ranksByCount[3] == 1) {
                        return 310100 + topRank;
                    }
                }
                return 0;
            case 4:
                if (ranksByCount[4] == 1 && ranksByCount[3] == 0 && ranksByCount[2] + ranksByCount[1] == 2) {
                    if (ranksByCount[2] == 2) {
                        return 420100 + topRank;
                    } else if (ranksByCount[1] == 2) {
                        return 410100 + topRank;
                    } else {
                        return 0;
                    }
                } else if (ranksByCount[4] == 1 && ranksByCount[3] + ranksByCount[2] + ranksByCount[1] == 0) {
                    return 440100 + topRank;
                } else {
                    return 0;
                }
        }
        return 0;
    }

    private static int canBeat(int lastRank, int rank) {
        if (rank > lastRank) {
            if (rank > 440000) {
                return 0;
            } else if (rank - lastRank < 20) {
                return 0;
            }
        }
        return 1;
    }

    private static int[] countRanks(Vector cards) {
        int rank;
        int[] counts = {0, 0, 0,
                0, 0, 0,
                0, 0, 0,
                0, 0, 0,
                0, 0, 0};
        int len = cards.size();
        String card = null;
        for (int i = 0; i < len; i++) {
            card = (String) cards.elementAt(i);
            rank = Integer.parseInt(card);

            if (rank < 52) {
                rank = rank % 13;
            }
            switch (rank) {
                case 0:
                    counts[11]++;
                    break;
                case 1:
                    counts[12]++;
                    break;
                case 2:
                    counts[0]++;
                    break;
                case 3:
                    counts[1]++;
                    break;
                case 4:
                    counts[2]++;
                    break;
                case 5:
                    counts[3]++;
                    break;
                case 6:
                    counts[4]++;
                    break;
                case 7:
                    counts[5]++;
                    break;
                case 8:
                    counts[6]++;
                    break;
                case 9:
                    counts[7]++;
                    break;
                case 10:
                    counts[8]++;
                    break;
                case 11:
                    counts[9]++;
                    break;
                case 12:
                    counts[10]++;
                    break;
                case 52:
                    counts[13]++;
                    break;
                case 53:
                    counts[14]++;
                    break;
            }
        }
        return counts;
    }

    private static int rankToName(int rank) {
        int name = 0;
        if (rank >= 3 && rank <= 13) {
            name = rank - 1;
        } else if (rank == 14) {
            name = 0;
        } else if (rank == 15) {
            name = 1;
        } else if (rank == 16) {
            name = 52;
        } else if (rank == 17) {
            name = 53;
        }
        return name;
    }

    private Vector enumerateGroups(int[] countRanks, int lastPlayRank) {
        Vector result = new Vector();
        String[] tmpStrA;
        String[] tmpStrB;
        if (lastPlayRank == 0) {
            int len = countRanks.length;
            for (int i = 0; i < len; i++) {
                if (countRanks[i] > 0) {
                    tmpStrA = new String[1];
                    tmpStrA[0] = "" + rankToName(i + 3);
                    result.addElement(tmpStrA);
                }
            }
        } else {
            if (lastPlayRank > 100000 && lastPlayRank < 200000) {
                if (lastPlayRank >= 110100 && lastPlayRank < 110120) {
                    int minRank = lastPlayRank - 110100;
                    int len = countRanks.length;
                    for (int i = minRank + 1; i < len; i++) {
                        if (countRanks[i] > 0) {
                            tmpStrA = new String[1];
                            tmpStrA[0] = "" + rankToName(i + 3);
                            result.addElement(tmpStrA);
                        }
                    }
                } else if (lastPlayRank >= 110500 && lastPlayRank < 113000) {
                    int length = (lastPlayRank - 110000) / 100;
                    int minRank = (lastPlayRank - 110000) % 100;
                    int max = countRanks.length - 3;
                    int consecutive = 1;
                    for (int i = minRank + 1; i < max; i++) {
                        int low = i - length;
                        for (int j = i; j > low; j--) {
                            if (countRanks[j] == 0) {
                                consecutive = 0;
                                i = j + length - 1;
                                break;
                            }
                        }
                        if (consecutive != 0) {
                            tmpStrA = new String[length];
                            for (int k = 0; k < length; k++) {
                                tmpStrA[k] = "" + rankToName(i - k + 3);
                            }
                            result.addElement(tmpStrA);
                        } else {
                            consecutive = 1;
                        }
                    }
                }
            } else if (lastPlayRank > 200000 && lastPlayRank < 300000) {
                if (lastPlayRank > 200200 && lastPlayRank < 220000) {
                    int length = (lastPlayRank - 200000) / 100;
                    int minRank = (lastPlayRank - 200000) % 100;
                    int max = countRanks.length - 3;
                    int consecutive = 1;
                    for (int i = minRank + 1; i < max; i++) {
                        int low = i - length;
                        for (int j = i; j > low; j--) {
                            if (countRanks[j] < 2) {
                                consecutive = 0;
                                i = j + length - 1;
                                break;
                            }
                        }
                        if (consecutive != 0) {
                            tmpStrA = new String[length * 2];
                            for (int k = 0; k < length; k++) {
                                tmpStrA[k * 2] = "" + rankToName(i - k + 3);
                                tmpStrA[k * 2 + 1] = "" + rankToName(i - k + 3);
                            }
                            result.addElement(tmpStrA);
                        } else {
                            consecutive = 1;
                        }
                    }
                } else {
                    int length = lastPlayRank - 220100;
                    int max = countRanks.length - 2;
                    for (int i = length + 1; i < max; i++) {
                        if (countRanks[i] >= 2) {
                            tmpStrA = new String[2];
                            tmpStrA[0] = "" + rankToName(i + 3);
                            tmpStrA[1] = "" + rankToName(i + 3);
                            result.addElement(tmpStrA);
                        }
                    }
                }
            } else if (lastPlayRank > 300000 && lastPlayRank < 400000) {
                if (lastPlayRank > 330200) {
                    int length = (lastPlayRank - 330000) / 100;
                    int minRank = (lastPlayRank - 330000) % 100;
                    int max = countRanks.length - 3;
                    int consecutive = 1;
                    for (int i = minRank + 1; i < max; i++) {
                        int low = i - length;
                        for (int j = i; j > low; j--) {
                            if (countRanks[j] < 3) {
                                consecutive = 0;
                                i = j + length - 1;
                                break;
                            }
                        }
                        if (consecutive != 0) {
                            tmpStrA = new String[length * 3];
                            for (int k = 0; k < length; k++) {
                                tmpStrA[k * 3] = "" + rankToName(i - k + 3);
                                tmpStrA[k * 3 + 1] = "" + rankToName(i - k + 3);
                                tmpStrA[k * 3 + 2] = "" + rankToName(i - k + 3);
                            }
                            result.addElement(tmpStrA);
                        } else {
                            consecutive = 1;
                        }
                    }
                } else if (lastPlayRank >= 320200 && lastPlayRank < 329000) {
                    int length = (lastPlayRank - 320000) / 100;
                    int minRank = (lastPlayRank - 320000) % 100;
                    int max = countRanks.length - 3;
                    int consecutive = 1;
                    for (int i = minRank + 1; i < max; i++) {
                        int low = i - length;
                        for (int j = i; j > low; j--) {
                            if (countRanks[j] < 3) {
                                consecutive = 0;
                                i = j + length - 1;
                                break;
                            }
                        }
                        if (consecutive != 0) {
                            tmpStrA = new String[length * 5];
                            for (int k = 0; k < length; k++) {
                                tmpStrA[k * 3] = "" + rankToName(i - k + 3);
                                tmpStrA[k * 3 + 1] = "" + rankToName(i - k + 3);
                                tmpStrA[k * 3 + 2] = "" + rankToName(i - k + 3);
                            }
                            int n = 0;
                            int found = 0;
                            int pairMax = countRanks.length - 2;
                            for (int k = 0; k < pairMax; k++) {
                                if (countRanks[k] > 1 && (k > i || k <= i - length)) {
                                    tmpStrA[length * 3 + 2 * n] = "" + rankToName(k + 3);
                                    tmpStrA[length * 3 + 2 * n + 1] = "" + rankToName(k + 3);
                                    n++;
                                }
                                if (n == length) {
                                    found = 1;
                                    break;
                                }
                            }
                            if (found != 0) {
                                result.addElement(tmpStrA);
                            }
                        } else {
                            consecutive = 1;
                        }
                    }
                } else if (lastPlayRank >= 310200 && lastPlayRank < 319000) {
                    int length = (lastPlayRank - 310000) / 100;
                    int minRank = (lastPlayRank - 310000) % 100;
                    int max = countRanks.length - 3;
                    int consecutive = 1;
                    for (int i = minRank + 1; i < max; i++) {
                        int low = i - length;
                        for (int j = i; j > low; j--) {
                            if (countRanks[j] < 3) {
                                consecutive = 0;
                                i = j + length - 1;
                                break;
                            }
                        }
                        if (consecutive != 0) {
                            tmpStrA = new String[length * 4];
                            for (int k = 0; k < length; k++) {
                                tmpStrA[k * 3] = "" + rankToName(i - k + 3);
                                tmpStrA[k * 3 + 1] = "" + rankToName(i - k + 3);
                                tmpStrA[k * 3 + 2] = "" + rankToName(i - k + 3);
                            }
                            int n = 0;
                            int found = 0;
                            int len = countRanks.length;
                            for (int k = 0; k < len; k++) {
                                if (countRanks[k] > 0 && (k > i || k <= i - length)) {
                                    tmpStrA[length * 3 + n] = "" + rankToName(k + 3);
                                    n++;
                                }
                                if (n == length) {
                                    found = 1;
                                    break;
                                }
                            }
                            if (found != 0) {
                                result.addElement(tmpStrA);
                            }
                        } else {
                            consecutive = 1;
                        }
                    }
                } else if (lastPlayRank >= 330100 && lastPlayRank < 330200) {
                    int minRank = lastPlayRank - 330100;
                    int max = countRanks.length - 2;
                    for (int i = minRank + 1; i < max; i++) {
                        if (countRanks[i] == 3) {
                            tmpStrA = new String[3];
                            tmpStrA[0] = "" + rankToName(i + 3);
                            tmpStrA[1] = "" + rankToName(i + 3);
                            tmpStrA[2] = "" + rankToName(i + 3);
                            result.addElement(tmpStrA);
                        }
                    }
                } else if (lastPlayRank >= 320100 && lastPlayRank < 320200) {
                    int minRank = lastPlayRank - 320100;
                    int max = countRanks.length - 2;
                    for (int i = minRank + 1; i < max; i++) {
                        if (countRanks[i] == 3) {
                            tmpStrA = new String[5];
                            tmpStrA[0] = "" + rankToName(i + 3);
                            tmpStrA[1] = "" + rankToName(i + 3);
                            tmpStrA[2] = "" + rankToName(i + 3);
                            int found = 0;
                            int pairMax = countRanks.length - 2;
                            for (int j = 0; j < pairMax; j++) {
                                if (countRanks[j] == 2 && j != i) {
                                    tmpStrA[3] = "" + rankToName(j + 3);
                                    tmpStrA[4] = "" + rankToName(j + 3);
                                    found = 1;
                                    break;
                                }
                            }
                            if (found != 0) {
                                result.addElement(tmpStrA);
                            }
                        }
                    }
                } else if (lastPlayRank >= 310100 && lastPlayRank < 310200) {
                    int minRank = lastPlayRank - 310100;
                    int max = countRanks.length - 2;
                    for (int i = minRank + 1; i < max; i++) {
                        if (countRanks[i] == 3) {
                            tmpStrA = new String[4];
                            tmpStrA[0] = "" + rankToName(i + 3);
                            tmpStrA[1] = "" + rankToName(i + 3);
                            tmpStrA[2] = "" + rankToName(i + 3);
                            int found = 0;
                            int len = countRanks.length;
                            for (int j = 0; j < len; j++) {
                                if (countRanks[j] > 0 && j != i) {
                                    tmpStrA[3] = "" + rankToName(j + 3);
                                    found = 1;
                                    break;
                                }
                            }
                            if (found != 0) {
                                result.addElement(tmpStrA);
                            }
                        }
                    }
                }
            } else if (lastPlayRank > 400000 && lastPlayRank < 440117) {
                if (lastPlayRank >= 440100) {
                    int minRank = lastPlayRank - 440100;
                    int max = countRanks.length - 2;
                    for (int i = minRank + 1; i < max; i++) {
                        if (countRanks[i] == 4) {
                            tmpStrA = new String[4];
                            tmpStrA[0] = "" + rankToName(i + 3);
                            tmpStrA[1] = "" + rankToName(i + 3);
                            tmpStrA[2] = "" + rankToName(i + 3);
                            tmpStrA[3] = "" + rankToName(i + 3);
                            result.addElement(tmpStrA);
                        }
                    }
                } else if (lastPlayRank >= 420100 && lastPlayRank < 440100) {
                    int minRank = lastPlayRank - 420100;
                    int max = countRanks.length - 2;
                    for (int i = minRank + 1; i < max; i++) {
                        if (countRanks[i] == 4) {
                            tmpStrA = new String[8];
                            tmpStrA[0] = "" + rankToName(i + 3);
                            tmpStrA[1] = "" + rankToName(i + 3);
                            tmpStrA[2] = "" + rankToName(i + 3);
                            tmpStrA[3] = "" + rankToName(i + 3);
                            int found = 0;
                            int n = 0;
                            int pairMax = countRanks.length - 2;
                            for (int j = 0; j < pairMax; j++) {
                                if (countRanks[j] == 2 && j != i) {
                                    tmpStrA[4 + n * 2] = "" + rankToName(j + 3);
                                    tmpStrA[5 + n * 2] = "" + rankToName(j + 3);
                                    n++;
                                }
                                if (n == 2) {
                                    found = 1;
                                    break;
                                }
                            }
                            if (found != 0) {
                                result.addElement(tmpStrA);
                            }
                        }
                    }
                } else if (lastPlayRank >= 410100 && lastPlayRank < 440100) {
                    int minRank = lastPlayRank - 410100;
                    int max = countRanks.length - 2;
                    for (int i = minRank + 1; i < max; i++) {
                        if (countRanks[i] == 4) {
                            tmpStrA = new String[6];
                            tmpStrA[0] = "" + rankToName(i + 3);
                            tmpStrA[1] = "" + rankToName(i + 3);
                            tmpStrA[2] = "" + rankToName(i + 3);
                            tmpStrA[3] = "" + rankToName(i + 3);
                            int found = 0;
                            int n = 0;
                            int len = countRanks.length;
                            for (int j = 0; j < len; j++) {
                                if (countRanks[j] > 0 && j != i) {
                                    tmpStrA[4 + n] = "" + rankToName(j + 3);
                                    n++;
                                }
                                if (n == 2) {
                                    found = 1;
                                    break;
                                }
                            }
                            if (found != 0) {
                                result.addElement(tmpStrA);
                            }
                        }
                    }
                }
            }
            if (lastPlayRank < 440100) {
                int max = countRanks.length - 2;
                for (int i = 0; i < max; i++) {
                    tmpStrB = new String[4];
                    if (countRanks[i] == 4) {
                        for (int j = 0; j < 4; j++) {
                            tmpStrB[j] = "" + rankToName(i + 3);
                        }
                        result.addElement(tmpStrB);
                    }
                }
            }
            if (lastPlayRank < 440117) {
                if (countRanks[13] == 1 && countRanks[14] == 1) {
                    tmpStrA = new String[2];
                    tmpStrA[0] = "" + 52;
                    tmpStrA[1] = "" + 53;
                    result.addElement(tmpStrA);
                }
            }
        }
        return result;
    }

    private void showHint(boolean select) {
        String[] group;
        int pick;
        if (!hintsReady) {
            hints = enumerateGroups(countRanks(handCards), lastPlayRank);
            hintCount = hints.size();
            hintsReady = true;
        }
        if (hints.isEmpty()) {
            sendPassCommand();
        } else {
            if (select) {
                clearSelection();
                if (hintIndex >= hintCount) {
                    hintIndex = 0;
                }
                group = (String[]) hints.elementAt(hintIndex);
                int len = group.length;
                for (int i = 0; i < len; i++) {
                    int card = Integer.parseInt(group[i]);
                    if (card == 52) {
                        pick = handCards.indexOf("" + card);
                        cardSelected[pick] = true;
                    } else if (card == 53) {
                        pick = handCards.indexOf("" + card);
                        cardSelected[pick] = true;
                    } else {
                        int index;
                        pick = 0;
                        for (int j = 0; j < 4; j++) {
                            index = handCards.indexOf("" + (card + j * 13));
                            if (index >= pick) {
                                if (!cardSelected[index]) {
                                    pick = index;
                                }
                            }
                        }
                        cardSelected[pick] = true;
                    }
                }
                hintIndex++;
            }
        }
    }


    private void sendPassCommand() {
        clearSelection();
        GameClient.send("43030" + (char) (playToken));
        waitingInput = true;
    }

    private void clearSelection() {
        int len = handCards.size();
        for (int i = 0; i < len; ++i) {
            cardSelected[i] = false;
        }
    }

    private void resetHints() {
        hints.removeAllElements();
        hintsReady = false;
        hintCount = 0;
        hintIndex = 0;
    }

    private void drawTip(Graphics g) {
        if (!tipMessage.equals("")) {
            g.setColor(0xffffff);
            g.fillRect(0, 205, 240, 26);
            g.setColor(0);
            g.drawRect(0, 205, 239, 25);
            g.setColor(0xff0000);
            g.drawString(tipMessage, 120, 207, 17);
        }
    }

    private void drawBidValue(Graphics g) {
        int startX;
        int digits, digit;
        if (phase == 3) {
            // 显示最终叫分
            g.drawImage(bidTitleIcon, 101, 111, 20);
            digits = Integer.toString(highestBid).length();

            startX = 104;
            if (digits == 1) {
                startX += 9;
            }

            for (int i = 0; i < digits; ++i) {
                digit = Integer.parseInt(new Character(Integer.toString(highestBid).charAt(i)).toString());
                g.setClip(startX + 15 * i, 118, 15, 24);
                g.drawImage(timerDigits, startX + 15 * i, 118 - digit * 24, 20);
                ++startX;
            }
            GameCanvas.resetClip(g);
        }
    }

    private void drawPlayedCards(Graphics g) {
        if (phase == 3 || phase == 6 || phase == 4 || phase == 5) {
            int posX = 0;
            int posY = 0;
            int seat = currentTurn;

            int len;
            for (int i = 0; i < 3; ++i) {
                String cards = seatPlayed[seat];
                len = cards.length();
                if (len > 0 && !cards.equals("pass")) {
                    if (seat == mySeat) {
                        posX = 114 - len * 16 / 2;
                        posY = 152;
                    } else if (seat == mySeat + 1 || seat == mySeat - 2) {
                        if (len < 5) {
                            posX = 218 - len * 16;
                        } else {
                            posX = 138;
                        }
                        posY = 77;
                    } else {
                        posX = 9;
                        posY = 77;
                    }
                    for (int j = 0; j < len; ++j) {
                        if (j != 0 && j % 5 == 0 && seat != mySeat) {
                            posX -= 80;
                            posY += 27;
                        }

                        drawCard(g, posX, posY, cards.charAt(j));
                        posX += 16;
                    }
                } else if (cards.equals("pass")) {
                    if (seat == mySeat) {
                        posX = 97;
                        posY = 152;
                    } else if (seat == mySeat + 1 || seat == mySeat - 2) {
                        posX = 189;
                        posY = 77;
                    } else {
                        posX = 9;
                        posY = 77;
                    }
                    g.drawImage(passIcon, posX, posY, 20);
                }
                ++seat;
                if (seat > 2) {
                    seat = 0;
                }
            }
        }
    }

    private void drawPlayButtons(Graphics g) {
        if (phase == 3 && trustee) {
            g.drawImage(trusteeIcon, 85, 157, 20);
            g.setColor(0xff0000);
            g.drawRect(84, 156, 72, 26);
            g.drawRect(85, 157, 70, 24);

            if (waitingInput) {
                g.drawImage(GameCanvas.waitingImage, 121, 157, 20);
            }
        } else if (phase == 3 && mySeat == currentTurn) {
            int posX = 52;
            if (!waitingInput) {
                for (int i = 0; i < 3; ++i) {
                    drawPlayButton(g, posX, 157, i);
                    if (i == playChoice && inPlayMenu) {
                        g.setColor(0xff0000);
                        g.drawRect(posX - 1, 156, 55, 26);
                        g.drawRect(posX, 157, 53, 24);
                    }
                    posX += 56;
                }

                GameCanvas.resetClip(g);
            } else {
                g.setColor(0xffffff);
                g.drawString("", 120, 157, 17);
            }
        }
    }

    private void drawBidButtons(Graphics g) {
        if (phase == 2) {
            int posX = 52 + highestBid * 21;
            if (mySeat == currentTurn && bidRound < 3 && highestBid < 3) {
                for (int i = highestBid, choiceIdx = 0; i < 4; ++i) {
                    drawScoreButton(g, posX, 157, i);
                    if (choiceIdx == bidChoice) {
                        g.setColor(0xff0000);
                        g.drawRect(posX - 1, 156, 43, 26);
                        g.drawRect(posX, 157, 41, 24);
                    }

                    posX += 44;
                    ++choiceIdx;
                }

                GameCanvas.resetClip(g);
            } else if (bidRound < 3 && highestBid < 3) {
                g.setColor(0xffffff);
                g.drawString("等待" + seatNames[currentTurn] + "叫分",
                        120, 157, 17);
            } else if (bidRound == 3 || highestBid == 3) {
                g.setColor(0xffffff);
                if (highestBid > 0) {
                    g.drawString("本局叫分：" + highestBid
                            + "分", 120, 157, 17);
                } else {
                    g.drawString("无人叫分", 120, 157, 17);
                }
            }
        }
    }

    private void drawScoreButton(Graphics g, int x, int y, int bid) {
        g.setClip(x, y, 42, 25);
        g.drawImage(scoreSheet, x, y - bid * 25, 20);
        GameCanvas.resetClip(g);
    }

    private void drawPlayButton(Graphics g, int x, int y, int index) {
        g.setClip(x, y, 54, 25);
        g.drawImage(playSheet, x, y - index * 25, 20);
        GameCanvas.resetClip(g);
    }

    private void drawTimer(Graphics g) {
        if (mySeat == currentTurn && waitingInput) {
            g.drawImage(GameCanvas.waitingImage, 23, 210, 20);
        } else if (bidRound < 3 && phase != 6) {
            int posX = 0;
            int posY = 0;
            int idx = currentTurn - mySeat;
            if (idx < 0) {
                idx += 3;
            }
            switch (idx) {
                case 0:
                    posX = 15;
                    posY = 183;
                    break;
                case 1:
                    posX = 160;
                    posY = 18;
                    break;
                case 2:
                    posX = 54;
                    posY = 18;
                    break;
            }

            g.drawImage(lightIcon, posX, posY, 20);
            if (countdown % 2 == 0) {
                g.setColor(0xffffff);
                g.fillRect(posX + 3, posY + 3, 20, 20);
                int digits = Integer.toString(countdown).length();
                int digit;
                int startX = posX + 3;
                int digitY = posY + 9;
                if (digits == 1) {
                    startX += 5;
                }
                for (int i = 0; i < digits; ++i) {
                    digit = Integer.parseInt(new Character(Integer.toString(countdown).charAt(i)).toString());
                    g.setClip(startX + 9 * i, digitY, 9, 8);
                    g.drawImage(digitSheet, startX + 9 * i, digitY - digit * 8, 20);
                    startX += 2;
                }

                GameCanvas.resetClip(g);
            }
        }
    }

    private void drawBottomCards(Graphics g) {
        if (phase != 6) {
            int x = 90;
            int y = 15;
            for (int i = 0; i < 3; i++) {
                drawCard(g, x + i * 16, y, bottomCards[i]);
            }
        }
    }

    private void drawHand(Graphics g) {
        int len = handCards.size();
        int x = 53;
        int y;
        if (len > 10) {
            y = 202;
        } else {
            y = 229;
        }

        int card;
        for (int i = 0; i < len; ++i) {

            card = Integer.parseInt((String) handCards.elementAt(i));
            if (cardSelected[i]) {
                drawCard(g, x, y - 6, card);
            } else {
                drawCard(g, x, y, card);
            }

            if (i == handIndex && phase == 3 && !inPlayMenu && !trustee) {
                g.drawImage(selectArrow, x - 4, y - 26, 20);
            }

            if (i == 9) {
                x = 53;
                y = 229;
            } else {
                x += 16;
            }
        }
    }

    private void drawPlayers(Graphics g) {
        int x = 0;
        int y = 0;
        int seat = mySeat;

        for (int i = 0; i < 3; i++) {
            String name = seatNames[seat];
            g.setColor(0xffffff);
            if (i == 0) {
                x = 12;
                y = 218;
            } else if (i == 1) {
                x = 197;
                y = 13;
                if (name != null) {
                    if (GameCanvas.font.stringWidth(name) < 80) {
                        g.drawString(name, 201, 48, 24);
                    } else { // 名字过长时分两行显示
                        g.drawString(name.substring(0, name.length() / 2), 201, 48, 24);
                        g.drawString(name.substring(name.length() / 2), 201, 47 + GameCanvas.lineHeight + 1, 24);
                    }
                }
                drawCardCount(g, 203, 14, seat);
            } else {
                x = 9;
                y = 13;
                if (name != null) {
                    if (GameCanvas.font.stringWidth(name) < 80) {
                        g.drawString(name, 38, 48, 20);
                    } else {
                        g.drawString(name.substring(0, name.length() / 2), 44, 48, 20);
                        g.drawString(name.substring(name.length() / 2), 44, 47 + GameCanvas.lineHeight + 1, 20);
                    }
                }
                drawCardCount(g, 10, 14, seat);
            }

            if (seat == landlordSeat) {
                g.drawImage(landlordIcon, x, y, 20);
            } else if (name != null) {
                g.drawImage(seatAvatars[seat], x, y, 20);
            }

            if (name != null) {
                GameCanvas.drawLevel(g, x - 1, y - 2, seatScores[seat], true);
            }

            if (phase == 2 && seatCallScore[seat] != -1) {
                int idx = seatCallScore[seat] - 1;
                if (idx < 0) {
                    idx = 3;
                }

                drawScoreButton(g, x - 3, y, idx);
            }

            ++seat;
            if (seat > 2) {
                seat = 0;
            }
        }
    }

    private void drawCardCount(Graphics g, int posX, int posY, int seat) { // 剩余牌数
        drawCard(g, posX - 1, posY + 34, 100);
        int boxX = posX + 2;
        int boxY = posY + 6 + 34;
        int left = cardsLeft[seat];
        if (left <= 3) {
            g.setColor(0xff99cc);
        } else {
            g.setColor(0xffffff);
        }

        g.fillRect(boxX, boxY, 22, 14);
        g.setColor(0x333333);
        g.drawRect(boxX, boxY, 21, 13);

        int digits = Integer.toString(left).length();
        int digit;
        int startX = 0;
        int startY = boxY + 3;
        if (digits == 1) {
            startX = boxX + 6;
        } else if (digits == 2) {
            startX = boxX + 1;
        }
        for (int i = 0; i < digits; ++i) {
            digit = Integer.parseInt(new Character(Integer.toString(left).charAt(i)).toString());
            g.setClip(startX + 9 * i, startY, 9, 8);
            g.drawImage(digitSheet, startX + 9 * i, startY - digit * 8, 20);
            ++startX;
        }

        GameCanvas.resetClip(g);
    }

    private void drawCard(Graphics g, int posX, int posY, int card) { //绘制单张牌
        int color;
        int rank;
        boolean dark;
        g.setClip(posX, posY, 28, 34);
        if (card != 100) {
            GameCanvas.drawFrame(g, cardSheet, posX, posY, 28, 34, 0);
        }
        color = card / 13;
        rank = card % 13;

        dark = color == 0 || color == 3;
        if (card == 52) {
            GameCanvas.drawFrame(g, cardSheet, posX, posY, 28, 34, 3);
        } else if (card == 53) {
            GameCanvas.drawFrame(g, cardSheet, posX, posY, 28, 34, 2);
        } else if (card == 100) {
            GameCanvas.drawFrame(g, cardSheet, posX, posY, 28, 34, 1);
        } else {
            GameCanvas.drawFrame(g, suitSheet, posX + 2, posY + 13, 11, 12, color);
            g.setClip(posX + 3, posY + 2, 7, 9);
            if (rank == 0) {
                g.drawImage(rankSheet, posX + 3, posY + 2 - 117 - (dark ? 0 : 14) * 9, 20);
            } else if (rank == 1) {
                g.drawImage(rankSheet, posX + 3, posY + 2 - 18 - (dark ? 0 : 14) * 9, 20);
            } else if (rank == 9) {
                g.setClip(posX + 1, posY + 2, 7, 9);
                g.drawImage(rankSheet, posX + 1, posY + 2 - 9 - (dark ? 0 : 14) * 9, 20);
                g.setClip(posX + 7, posY + 2, 7, 9);
                g.drawImage(rankSheet, posX + 7, posY + 2 - 0 - (dark ? 0 : 14) * 9, 20);
            } else if (rank < 9) {
                g.drawImage(rankSheet, posX + 3, posY + 2 - (rank + 1) * 9 - (dark ? 0 : 14) * 9, 20);
            } else {
                g.drawImage(rankSheet, posX + 3, posY + 2 - rank * 9 - (dark ? 0 : 14) * 9, 20);
            }
        }

        GameCanvas.resetClip(g);
    }
}
