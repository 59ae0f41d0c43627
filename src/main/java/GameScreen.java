import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// 游戏界面
public final class GameScreen extends Overlay {
    private Vector lines = new Vector(5, 5); // 结算文字行
    private int visibleLines; // 每屏显示的行数

    private int scrollOffset;
    private byte scrollStep; // 滚动步骤

    private Player bgmPlayer;

    // 背景
    private Image background;
    // 动物图片
    private Image animalImage;
    // 选择按钮
    private Image buttonImage;
    // 选择框
    private Image selectorImage;
    // 魔法图片
    private Image magicImage;
    private Image magicSmallImage;
    private Image comboNumberImage;

    // 游戏面板
    private Image boardImage;
    private Graphics boardGraphics;
    private Image magicBgImage;
    // 图标
    private Image titleIcon;
    private Image seatImage;

    // 准备图片
    private Image readyImage;
    private Image textBgImage;
    private Image textArrowImage;
    private Image pushButtonImage;
    private Image gameOverWordImage;
    private Image gameOverTeamImage;
    private Image gameOverNikeImage;
    private Image cursorImage;
    private Image teamImage;
    private Image arrowImage;
    private Image selectBgImage;
    private Image smallNumberImage;

    // 以消息中的种子生成的随机数
    private Random random;

    private boolean redrawCells;
    private boolean boardDirty;
    private byte state;
    private byte mode;

    private boolean seatsDirty;
    private boolean infoDirty;
    private boolean magicDirty;
    private boolean buttonsDirty;
    private boolean scrolling; // 是否正在进行棋盘升起动画
    private boolean swapping; // 是否正在进行交换动画
    private boolean cascading; // 是否正在进行连消动画
    private boolean refilling; // 是否正在进行重新填充动画
    private int pendingRows; // 待执行的重排次数
    private boolean swapReverting; // 交换动画是否撤销

    private boolean reverseActive; // 方向键反转
    private short reverseTimer;
    private boolean freezeActive; // 禁止移动光标
    private short freezeTimer;
    private boolean lockActive; // 锁定部分格子
    private short lockTimer;
    private boolean blastActive;
    private byte blastTimer; // 计时,计时器
    private byte activeMagic; //激活的魔法道具 -1表示没有，0，1，2，3，4
    private Vector messageQueue; // 收到的魔法消息
    private int turnTick; // 魔法提示计时
    private int pendingFrom; // 施放魔法的座位号
    private int pendingTo; // 收到的魔法类型
    private boolean pendingActive; // 是否有待生效的魔法
    private byte[][] gems; // 8*8 的宝石类型
    private byte[][] gemEffects; // 用来保存宝石效果的二维数组
    private boolean[][] cleared; // 三消标志
    private byte[][] matchInfo; // 存放有哪些列中有空位标志
    private byte[] magicSlots; // 魔法道具
    private byte combo; //连消数

    private byte spawnThreshold;
    private byte spawnChance;
    private byte sendTick; //发送计时
    private byte cursorCol; // 光标所在列
    private byte cursorRow; // 光标所在行
    private byte prevCol;
    private byte prevRow;
    private byte selCol;
    private byte selRow; // 选择的列和行
    private byte prevSelCol;
    private byte prevSelRow; //上一次选择的行和列

    private byte swapTmpA, swapTmpB;// 交换过程中的临时变量
    private int animX1, animY1; // 动画
    private int animX2, animY2;
    private byte swapDir;
    private byte animFrame;
    private byte moveTick;
    private byte cascadeTick;
    private byte chainTick;
    private byte selectTick;
    private byte cursorTick;
    private byte blinkTick;
    private byte blinkPhase;
    private byte hintTick;
    private byte magicTick;
    private boolean resultPending;
    private boolean resultShown; // 显示最终结果
    private boolean cellsDirty; // 是否需要重绘结算列表
    private byte maxCombo; //最大连消数
    private byte usedMagicCount;
    private byte receivedMagicCount; // 受到魔法的次数
    private long startTime;
    private int winCount; // 赢的次数
    private int loseCount; // 输的次数

    private String resultText;
    private int selectedSeat;
    private int nameX;
    private int nameTick;
    private String resultSuffix;

    private boolean initialized; // 是否初始化
    private boolean[] seatEmpty; // 座位是否为空
    private Image[] seatImages;
    private Image[] seatSmallImages;
    private String[] seatNames;
    private int[] seatPower;
    private int[] seatDelta;
    private int[] seatColor;
    private boolean[] seatReady;
    private int[] seatGauge;
    private int mySeat; // 我的座位号

    // 结算列表
    private Image[] resultImages;
    private String[] resultLabels;
    private int[] resultScores;
    private int[] resultDeltas;
    // 中间面板显示的字符串
    private String[] rosterLabels;

    private int labelTick;
    private int labelX;
    private int labelWidth;
    private int labelIndex;
    private int teamCursor;
    private boolean selfReady; // 我是否已准备
    private byte flashTick; // 闪光计数器

    // 初始化图片资源
    public final void load() {
        GameCanvas.waitingImage = GameCanvas.loadImage("waiting");
        animalImage = GameCanvas.loadImage("ddp_animal");
        buttonImage = GameCanvas.loadImage("ddp_button");
        selectorImage = GameCanvas.loadImage("ddp_selector");
        magicImage = GameCanvas.loadImage("ddp_magic");
        magicSmallImage = GameCanvas.loadImage("ddp_magic_small");
        comboNumberImage = GameCanvas.loadImage("ddp_combo_number");
        boardImage = Image.createImage(196, 196);
        boardGraphics = boardImage.getGraphics();
        textBgImage = GameCanvas.loadImage("game_text_bg");
        textArrowImage = GameCanvas.loadImage("game_text_arrow");
        magicBgImage = GameCanvas.loadImage("game_magic_bg");
        titleIcon = GameCanvas.loadImage("game_title_icon");
        readyImage = GameCanvas.loadImage("room_ready");
        pushButtonImage = GameCanvas.loadImage("push_button");
        gameOverWordImage = GameCanvas.loadImage("game_over_word");
        gameOverTeamImage = GameCanvas.loadImage("game_over_team");
        gameOverNikeImage = GameCanvas.loadImage("game_over_nike");
        cursorImage = GameCanvas.loadImage("room_select");
        teamImage = GameCanvas.loadImage("game_team");
        arrowImage = GameCanvas.loadImage("room_arrow");
        selectBgImage = GameCanvas.loadImage("game_over_select_bg");
        smallNumberImage = GameCanvas.loadImage("small_number");
        gems = new byte[8][8];
        gemEffects = new byte[8][8];
        cleared = new boolean[8][8];
        matchInfo = new byte[8][2];
        magicSlots = new byte[5];
        messageQueue = new Vector(3, 2);
        state = 0;
        mode = 0;
    }

    public final void unload() {
        GameCanvas.waitingImage = null;
        background = null;
        animalImage = null;
        buttonImage = null;
        selectorImage = null;
        magicImage = null;
        magicSmallImage = null;
        comboNumberImage = null;
        boardImage = null;
        boardGraphics = null;
        textBgImage = null;
        textArrowImage = null;
        magicBgImage = null;
        titleIcon = null;
        seatImage = null;
        readyImage = null;
        pushButtonImage = null;
        gameOverWordImage = null;
        gameOverTeamImage = null;
        gameOverNikeImage = null;
        cursorImage = null;
        teamImage = null;
        arrowImage = null;
        selectBgImage = null;
        smallNumberImage = null;
        if (bgmPlayer != null) {
            bgmPlayer.close();
            bgmPlayer = null;
        }
        seatEmpty = null;
        GameClient.releaseArray(seatImages);
        seatImages = null;
        GameClient.releaseArray(seatSmallImages);
        seatSmallImages = null;
        GameClient.releaseArray(seatNames);
        seatNames = null;
        seatPower = null;
        seatDelta = null;
        seatColor = null;
        seatReady = null;
        resultImages = null;
        resultLabels = null;
        resultScores = null;
        resultDeltas = null;
        GameClient.releaseArray(rosterLabels);
        rosterLabels = null;
        lines.removeAllElements();
        lines = null;
        resultText = null;
        resultSuffix = null;
        Overlay.newsQueue.removeAllElements();
        Overlay.newsText = null;
        Overlay.newsActive = false;
        Overlay.phraseIndex = 0;
        GameClient.releaseArray(Overlay.phrases);
        Overlay.phrases = null;
        Overlay.chatActive = false;
        Overlay.chatText = null;
        Overlay.chatQueue.removeAllElements();
        state = -1;
        gems = (byte[][]) null;
        gemEffects = (byte[][]) null;
        cleared = (boolean[][]) null;
        matchInfo = (byte[][]) null;
        magicSlots = null;
        messageQueue.removeAllElements();
        messageQueue = null;
        if (GameClient.soundOn) {
            GameClient.stopSound();
        }
    }

    public final void update() {
        if (state == 0) {
            startRound();
            state = 1;
        } else if (state == 1) {
            if (swapping) {
                updateSwap();
            } else if (cascading) {
                updateCascade();
            } else if (refilling) {
                updateRefill();
            } else if (pendingRows > 0) {
                updateDrop();
            } else if (scrolling) {
                updateScroll();
            } else if (!updateBonus()) {
                handleInput();
            }
            updatePendingMagic();
            updateTimers();
            updateLine(); // 中间信息
            updateBox(); // 显示一个信息框及其下面的文字
            GameCanvas.resetKeys(false);
        } else if (state == 2) {
            GameCanvas.resetKeys(false);
        } else if (state == 3 || state == 4) {
            if (GameCanvas.keyFire || GameCanvas.keyLeftSoft || GameCanvas.keyRightSoft) {
                if (resultPending) {
                    resultPending = false;
                    GameCanvas.wrapText(resultText, lines, 212);
                } else if (!resultShown) {
                    resultShown = true;
                    selectedSeat = mySeat;
                    cellsDirty = true;
                } else {
                    GameClient.releaseArray(resultImages);
                    resultImages = null;
                    GameClient.releaseArray(resultLabels);
                    resultLabels = null;
                    resultScores = null;
                    resultDeltas = null;
                    state = 5;
                }
                GameCanvas.resetKeys(false);
            } else {

                if (GameCanvas.keyUp || GameCanvas.keyDown) {

                    if (resultShown) {
                        // 光标在队员上左右滑动
                        cellsDirty = true;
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
                        }
                        while (resultImages[selectedSeat] == null);


                        nameX = 66;
                        nameTick = 0;
                        GameCanvas.resetKeys(false);

                    } else {
                        if (GameCanvas.keyUp) {
                            if (scrollStep == 0 || scrollStep == 4) {
                                scrollOffset--;
                                if (scrollOffset < 0) {
                                    scrollOffset = 0;
                                }
                            }
                        } else {
                            int size;
                            if (GameCanvas.keyDown && (scrollStep == 0 || scrollStep == 4) && (size = lines.size()) > visibleLines && scrollOffset < size - visibleLines) {
                                scrollOffset++;
                            }
                        }

                        scrollStep++;
                        if (scrollStep > 4) {
                            scrollStep = 4;
                        }

                        GameCanvas.resetKeys(true);
                    }
                }
            }
        } else if (state == 5) {
            // 等待界面处理
            if (GameCanvas.keyLeft && !GameCanvas.waiting) {

                if (GameCanvas.teamCount > 0) {
                    teamCursor--;
                    if (teamCursor < 0) {

                        teamCursor = 0;
                    }
                }
            } else if (GameCanvas.keyRight && !GameCanvas.waiting) {

                if (GameCanvas.teamCount > 0) {
                    teamCursor++;
                    if (teamCursor > GameCanvas.teamCount - 1) {

                        teamCursor = GameCanvas.teamCount - 1;
                    }
                }
            } else if ((GameCanvas.keyLeftSoft || GameCanvas.keyFire) && !GameCanvas.waiting) {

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
            GameCanvas.resetKeys(false);
        }
    }

    public final void paint(Graphics graphics) {
        synchronized (this) {
            if (state == 1) {
                // 游戏界面
                if (redrawCells) {
                    graphics.drawImage(background, 0, 0, 0);
                    redrawCells = false;
                }
                if (boardDirty) {
                    drawBoard(graphics);
                    boardDirty = false;
                }
                if (scrolling) {
                    drawBoardRise(graphics);
                } else if (swapping) {
                    drawEffects(graphics);
                    drawSwap(graphics);
                } else if (cascading) {
                    drawEffects(graphics);
                    drawClearing(graphics);
                } else if (refilling) {
                    drawEffects(graphics);
                    drawRefill(graphics);
                } else if (pendingRows > 0) {
                    drawBoardDrop(graphics);
                } else {
                    drawEffects(graphics);
                    drawSelection(graphics);
                    drawCursor(graphics);
                }

                drawSeats(graphics);
                drawGauges(graphics);
                drawButtons(graphics);
                drawMessageBar(graphics);
                drawMagicSlots(graphics);
                drawMagicNotice(graphics);
                drawChatOptions(graphics);

            } else if (state == 2) {

                drawEndNotice(graphics);
                drawGauges(graphics);
                drawMessageBar(graphics);
                drawButtons(graphics);
            } else if (state == 3) {

                drawResult(graphics, true);
            } else if (state == 4) {

                drawResult(graphics, false);
            } else if (state == 5) {

                drawWaitingRoom(graphics);
            }
        }
    }

    private void drawChatOptions(Graphics graphics) {
        if (mode == 2) {
            // 第二种模式 玩家可以选择的
            GameCanvas.drawFrame(graphics, textBgImage, 37, 281, 166, 26, 0);
            graphics.setClip(40, 281, 158, 26);

            GameCanvas.drawOutlinedText(graphics, 26316, 16777215, 16777215, Overlay.phrases[Overlay.phraseIndex], 119, 294, 17);
            if (Overlay.phraseIndex > 0) {
                GameCanvas.drawFrame(graphics, arrowImage, 42, 285, 10, 17, 1);
            }
            if (Overlay.phraseIndex < Overlay.phrases.length - 1) {
                GameCanvas.drawFrame(graphics, arrowImage, 188, 285, 10, 17, 0);
            }
        }
    }

    private void drawMessageBar(Graphics graphics) {
        if (Overlay.chatActive && mode != 2 && activeMagic == -1) {

            if (Overlay.chatType == 0) {
                GameCanvas.drawFrame(graphics, textBgImage, 37, 281, 166, 26, 0);
            } else {
                GameCanvas.drawFrame(graphics, textBgImage, 37, 281, 166, 26, 1);
            }
            GameCanvas.applyColor(graphics, Overlay.chatColor);
            graphics.setClip(37, 281, 158, 26);
            GameCanvas.drawText(graphics, Overlay.chatText, Overlay.chatX, 294, false);
            GameCanvas.resetClip(graphics);
            return;
        }
        //信息显示
        if (!Overlay.chatActive && activeMagic == -1 && mode != 2 && Overlay.newsActive) {
            GameCanvas.drawFrame(graphics, textBgImage, 37, 281, 166, 26, 0);
            final int[] arrowX = {42, 87, 137, 186};
            graphics.drawImage(textArrowImage, arrowX[Overlay.newsArrow], 276, 0);
            graphics.setClip(40, 281, 158, 26);
            graphics.setColor(0);
            GameCanvas.drawText(graphics, Overlay.newsText, Overlay.newsX, 294, false);
            GameCanvas.resetClip(graphics);
        } else if (activeMagic == -1 && mode != 2) {
            GameCanvas.drawFrame(graphics, textBgImage, 37, 281, 166, 26, 0);
            graphics.setClip(40, 281, 158, 26);

            if (rosterLabels != null) {
                labelTick++;
                if (labelTick >= 10) {
                    labelTick = 0;
                    labelX -= 15;
                    if (-(labelX - 40) > labelWidth) {
                        nextLabel();
                    }
                }
                graphics.setColor(0);
                GameCanvas.drawText(graphics, rosterLabels[labelIndex], labelX, 294, false);
            }
            GameCanvas.resetClip(graphics);
        }
    }

    private void drawGauges(Graphics graphics) {
        if (infoDirty) {
            infoDirty = false;
            int seats = 0;
            int gauges = 0;
            int count = 0;
            for (int i = 0; i < seatEmpty.length; ++i) {

                if (!seatEmpty[i]) {

                    int color = seatColor[i];
                    GameCanvas.drawFrame(graphics, teamImage, 61 + 50 * i, 240, 12, 31, color == 0 ? color : color - 1);
                    int gauge = seatGauge[i] * 20 / 200;
                    int y = 262 - gauge;
                    if (color <= 1) {
                        graphics.setColor(16734715);
                    } else if (color == 2) {
                        graphics.setColor(16724736);
                    } else if (color == 3) {
                        graphics.setColor(6151688);
                    } else if (color == 4) {
                        graphics.setColor(16762368);
                    }
                    graphics.fillRect(61 + 50 * i + 4, y, 4, gauge);
                }
            }
            graphics.setClip(206, 152, 26, 10);
            graphics.drawImage(background, 0, 0, 0);
            GameCanvas.resetClip(graphics);

            String value = Integer.toString(seatGauge[mySeat]);
            int len = value.length();
            int index = 0;
            int xPos = 206;
            for (int j = 0; j < len; ++j) {

                int digit = Integer.parseInt(value.substring(j, j + 1));
                GameCanvas.drawFrame(graphics, smallNumberImage, xPos, 152, 8, 10, digit);
                xPos += 9;
            }
        }
    }

    private void drawSeats(Graphics graphics) {
        if (seatsDirty || pendingActive) {

            for (int i = 0; i < seatEmpty.length; ++i) {

                if (!seatEmpty[i]) {

                    if (seatsDirty || pendingActive && pendingFrom == i) {

                        if (pendingActive && pendingFrom == i) {

                            graphics.setClip(25 + 50 * i - 2, 236, 36, 35);
                            graphics.drawImage(background, 0, 0, 0);
                            GameCanvas.resetClip(graphics);
                        } else {

                            graphics.drawImage(seatSmallImages[i], 25 + 50 * i, 237, 0);
                            if (mySeat == i) {

                                graphics.drawImage(cursorImage, 25 + 50 * i - 3, 236, 0);
                            }
                            GameCanvas.drawLevel(graphics, 25 + 50 * i + 5, 227, seatPower[i], true);
                        }
                        if (pendingActive && pendingFrom == i && turnTick % 10 >= 5) {

                            GameCanvas.drawFrame(graphics, magicImage, 25 + 50 * i + 9, 246, 16, 16, pendingTo);
                        }
                    }
                }
            }
            seatsDirty = false;
        }
    }

    private void drawWaitingRoom(Graphics graphics) {
        // 等待面板
        GameCanvas.clearScreen(graphics);
        GameCanvas.drawPanel(graphics, 7, 39, 226, 230);
        GameCanvas.drawFrame(graphics, titleIcon, 12, 5, 44, 30, 3);
        GameCanvas.drawOutlinedText(graphics, 26316, 16777215, 16777215, "等待开始", 62, 20, 0);
        int y = 47;
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(12893);
            graphics.drawRect(13, y - 1, 41, 41);
            if (i < seatEmpty.length) {

                if (!seatEmpty[i]) {

                    graphics.drawImage(seatImages[i], 14, y, 0);
                    if (i == mySeat && !seatReady[mySeat]) {
                        graphics.drawImage(cursorImage, 36, y - 3, 0);
                    }
                    GameCanvas.drawLevel(graphics, 6, y + 2, seatPower[i], true);
                    graphics.setColor(0);
                    GameCanvas.drawText(graphics, seatNames[i], 64, y + 20, false);
                    if (seatReady[i]) {

                        graphics.drawImage(readyImage, 44, y - 4, 0);
                    }
                } else {

                    GameCanvas.drawFrame(graphics, seatImage, 14, y, 40, 40, 0);
                }
            } else {

                GameCanvas.drawFrame(graphics, seatImage, 14, y, 40, 40, 5);
            }
            y += 45;
        }
        if (selfReady) {
            GameCanvas.drawFrame(graphics, gameOverWordImage, 11, 294, 57, 15, 0);
        } else {
            GameCanvas.drawFrame(graphics, gameOverWordImage, 11, 294, 57, 15, 1);
        }

        GameCanvas.drawFrame(graphics, gameOverWordImage, 172, 294, 57, 15, 2);
        if (GameCanvas.teamCount > 0 && !selfReady) {

            for (int i = 0; i < GameCanvas.teamCount; ++i) {

                GameCanvas.drawFrame(graphics, gameOverTeamImage, 14 + i * 54, 236, 49, 26, i);
                if (i == teamCursor) {

                    graphics.drawImage(gameOverNikeImage, 14 + i * 54 + 36, 230, 0);
                }
            }
        }
        if (GameCanvas.waiting) {

            graphics.drawImage(GameCanvas.waitingImage, 113, 225, 0);
        }
    }

    private void drawResult(Graphics graphics, boolean won) {
        // 胜利和失败界面
        if (!resultShown || cellsDirty) {

            GameCanvas.clearScreen(graphics);
            GameCanvas.drawPanel(graphics, 7, 39, 226, 230);
            if (won) {

                GameCanvas.drawFrame(graphics, titleIcon, 12, 5, 44, 30, 1);
                GameCanvas.drawOutlinedText(graphics, 16711680, 16777215, 16777215, "本局胜利", 62, 20, 0);
            } else {

                GameCanvas.drawFrame(graphics, titleIcon, 12, 5, 44, 30, 2);
                GameCanvas.drawOutlinedText(graphics, 39219, 16777215, 16777215, "本局失败", 62, 20, 0);
            }
        }
        drawPushButton(graphics);
        if (resultShown) {

            if (cellsDirty) {
                cellsDirty = false;
                int y = 47;
                for (int i = 0; i < 4; ++i) {

                    graphics.setColor(12893);
                    graphics.drawRect(13, y - 1, 41, 41);
                    if (i < resultImages.length) {

                        if (resultImages[i] != null) {

                            graphics.drawImage(resultImages[i], 14, y, 0);
                            if (i == mySeat) {

                                graphics.drawImage(cursorImage, 36, y - 3, 0);
                            }
                            GameCanvas.drawLevel(graphics, 6, y + 2, resultScores[i], true);
                            if (resultDeltas[i] > 0) {
                                graphics.setColor(16711680);
                            } else {
                                graphics.setColor(0);
                            }
                            GameCanvas.drawFrame(graphics, selectBgImage, 60, 51 + 45 * i, 166, 32, 1);
                            graphics.setClip(66, 55 + 45 * i, 154, 24);
                            if (i != selectedSeat) {
                                GameCanvas.drawText(graphics, resultLabels[i], 66, 55 + 45 * i + 12, false);
                            }
                            GameCanvas.resetClip(graphics);

                        } else {

                            GameCanvas.drawFrame(graphics, seatImage, 14, y, 40, 40, 0);
                        }
                    } else {

                        GameCanvas.drawFrame(graphics, seatImage, 14, y, 40, 40, 5);
                    }

                    y += 45;
                }
            }
            if (resultDeltas[selectedSeat] > 0) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(0);
            }
            GameCanvas.drawFrame(graphics, selectBgImage, 60, 51 + 45 * selectedSeat, 166, 32, 0);
            graphics.setClip(66, 55 + 45 * selectedSeat, 154, 24);
            nameTick++;
            if (nameTick > 10) {
                nameTick--;
                if (GameCanvas.font.stringWidth(resultLabels[selectedSeat]) > 154) {
                    nameX -= 4;

                    if (-(nameX - 66) > GameCanvas.font.stringWidth(resultLabels[selectedSeat]) - 154 + 4) {
                        // 达到边界了
                        nameX += 4;
                    }
                }
            }
            GameCanvas.drawText(graphics, resultLabels[selectedSeat], nameX, 55 + 45 * selectedSeat + 12, false);
            GameCanvas.resetClip(graphics);
        } else {
            // 滚动效果

            graphics.setClip(14, 54, 212, 200);
            graphics.setColor(2249984);
            int y = 54;
            int size;
            int end = size = lines.size();
            boolean more = false;
            if (size - this.scrollOffset > visibleLines) {
                end = this.scrollOffset + visibleLines;
                more = true;
            }
            for (int i = this.scrollOffset; i < end; ++i) {

                graphics.drawString((String) lines.elementAt(i), 14, y, 0);
                y += GameCanvas.lineHeight;
            }
            GameCanvas.resetClip(graphics);
            if (this.scrollOffset > 0) {

                GameCanvas.drawScrollArrow(graphics, 113, 40, 0, true);
            }
            if (more) {

                GameCanvas.drawScrollArrow(graphics, 113, 255, 1, true);
            }
        }
    }

    public final void keyPressed(int keyCode) {
    }

    public final void keyReleased() {

    }

    public final void invalidate() {

        redrawCells = true;
        boardDirty = true;
        activeMagic = (byte) -1;
        infoDirty = true;
        seatsDirty = true;
        magicDirty = true;
        buttonsDirty = true;
        cellsDirty = true;
    }

    public final void onMessage(int code, String s) {
        switch (code) {
            case 141000: {

                if (!initialized) {
                    GameClient.changeScene((byte) 1, "正在进入游戏，请稍候…", null); // 客户端发送数据
                    if (GameClient.soundOn) {
                        GameClient.playSound();
                    }
                    seatImages = new Image[GameCanvas.tableSize];
                    seatSmallImages = new Image[GameCanvas.tableSize];
                    seatNames = new String[GameCanvas.tableSize];
                    seatPower = new int[GameCanvas.tableSize];
                    seatDelta = new int[GameCanvas.tableSize];
                    seatColor = new int[GameCanvas.tableSize];
                    seatEmpty = new boolean[GameCanvas.tableSize];
                    seatReady = new boolean[GameCanvas.tableSize];
                    seatGauge = new int[GameCanvas.tableSize];
                    rosterLabels = new String[GameCanvas.tableSize];
                    int n = GameCanvas.seatIndex / GameCanvas.tableSize;
                    mySeat = GameCanvas.seatIndex - n * GameCanvas.tableSize;
                    background = GameCanvas.loadImage("ddp_bg");
                    seatImage = GameCanvas.loadImage("room_chair_small");
                    int index = 0;
                    for (int i = n * GameCanvas.tableSize; i < n * GameCanvas.tableSize + GameCanvas.tableSize; ++i) {

                        if (!GameCanvas.seatInfos[i].equals("0")) {

                            seatEmpty[index] = false;
                            seatNames[index] = GameCanvas.getField(GameCanvas.seatInfos[i], 11);
                            seatPower[index] = Integer.parseInt(GameCanvas.getField(GameCanvas.seatInfos[i], 7));
                            seatColor[index] = Integer.parseInt(GameCanvas.getField(GameCanvas.seatInfos[i], 18));
                            final Image image = Image.createImage(40, 40);
                            final Graphics graphics;
                            GameCanvas.drawTile(graphics = image.getGraphics(), seatImage, 0, 0, 40, 40, seatColor[index]);
                            GameCanvas.drawAvatar(graphics, 2, 3, GameCanvas.getField(GameCanvas.seatInfos[i], 15));
                            seatImages[index] = image;
                            final Image smallImage = Image.createImage(34, 34);
                            final Graphics smallGraphics;
                            (smallGraphics = smallImage.getGraphics()).drawImage(background, -8, -238, 0);
                            GameCanvas.drawAvatar(smallGraphics, 0, 0, GameCanvas.getField(GameCanvas.seatInfos[i], 15));
                            seatSmallImages[index] = smallImage;
                        } else {

                            seatEmpty[index] = true;
                        }
                        ++index;
                    }
                    visibleLines = 200 / GameCanvas.lineHeight;
                    GameClient.releaseArray(GameCanvas.seatInfos);
                    GameCanvas.seatInfos = null;
                }
                GameCanvas.resource = null;
                random = null;
                random = new Random(s.charAt(0)); // 随机数种子
                spawnThreshold = (byte) s.charAt(1); // 生成魔法道具所需的连消数
                spawnChance = (byte) s.charAt(2); // 生成魔法道具的概率系数
                if (!initialized) {
                    initialized = true;
                    int length;
                    Overlay.phrases = new String[length = s.charAt(3)];
                    int i = 5;
                    for (int j = 0; j < length; ++j) {
                        final int end = s.indexOf(65534, i);
                        Overlay.phrases[j] = "" + j + "." + s.substring(i, end);
                        i = end + 1;
                    }
                }
                String[] seatTitles = {"东家", "南家", "西家", "北家"};
                for (int j = 0; j < seatEmpty.length; ++j) {

                    if (!seatEmpty[j] && j != mySeat) {

                        rosterLabels[j] = (GameCanvas.useSeatNames ? seatTitles[j] : String.valueOf(j + 1).concat("号")).concat("：").concat(seatNames[j]).concat(" 积分").concat(String.valueOf(seatPower[j])).concat(" ").concat(GameClient.rankTitle(seatPower[j]));
                    } else {
                        rosterLabels[j] = null;
                    }
                }
                System.gc();
                Thread.yield();
                state = 0;
                GameClient.changeScene((byte) 18, null, null); // 发送确认信号
                return;
            }
            case 141010: {
                finishRound(s, true);
                return;
            }
            case 141011: {
                finishRound(s, false);
                return;
            }
            case 141030: {
                // 更新座位上底下的能量 和左边顶部的能量值
                char seat;
                if ((seat = s.charAt(0)) != mySeat) {

                    seatGauge[seat] = s.charAt(1);
                }
                infoDirty = true;
                return;
            }
            case 141040: {
                // 后台返回了魔法道具数据
                if (state == 1) {

                    final char from = s.charAt(0);
                    final char to;
                    if ((to = s.charAt(1)) == mySeat && from != mySeat) { // 别人对我使用的魔法道具
                        final char kind = s.charAt(2);
                        messageQueue.addElement(String.valueOf((char) from) + (char) kind);
                    }
                    return;
                }
                break;
            }
            case 141100: {
                Overlay.newsQueue.addElement(s); // 放入系统广播
                break;
            }

        }
    }

    private synchronized void finishRound(final String body, final boolean won) {
        if (state == 1) {
            this.startTime = (System.currentTimeMillis() - this.startTime) / 1000L;
        }
        if (won) {
            this.state = 3;
            ++this.winCount;
        } else {

            this.state = 4;
            ++this.loseCount;
        }
        if (GameClient.soundOn) {
            GameClient.stopSound();
        }
        final int deltasEnd = body.indexOf(65534);
        final int bonusEnd;
        final String deltas = body.substring(0, deltasEnd);
        final String bonuses = body.substring(deltasEnd + 1, bonusEnd = body.indexOf(65534, deltasEnd + 1));
        this.resultSuffix = body.substring(bonusEnd + 1);
        String text = null;
        int end = 0;
        char bonus = '\0';
        char extra = '\0';
        int pos = 0;
        while ((end = deltas.indexOf(65533, pos)) != -1) {

            final String record = deltas.substring(pos, end);
            final char seat = record.charAt(0);
            final char winLossFlag = record.charAt(1);
            final char amount = record.charAt(2);
            if (winLossFlag == 0) {

                this.seatPower[seat] += amount;
                this.seatDelta[seat] = amount;
                if (seat == this.mySeat) {

                    GameClient.totalScore += amount;
                    ++GameClient.wins;
                    ++GameClient.roundWins;
                    ++GameClient.gamesPlayed;
                }
            } else {

                this.seatPower[seat] -= amount;
                this.seatDelta[seat] = -amount;
                if (seat == this.mySeat) {
                    GameClient.totalScore -= amount;
                    if (GameClient.totalScore < 0) {
                        GameClient.totalScore = 0;
                    }
                    ++GameClient.losses;
                    ++GameClient.gamesPlayed;
                }
            }
            pos = end + 1;
        }

        this.resultLabels = new String[this.seatImages.length];
        pos = 0;
        while ((end = bonuses.indexOf(65533, pos)) != -1) {
            final String record = bonuses.substring(pos, end);
            final char seat = record.charAt(0);
            final char winLossFlag = record.charAt(1);
            final char amount = record.charAt(2);
            char extraAmount = record.charAt(4);
            if (winLossFlag == '\0' && amount > '\0') {

                this.resultLabels[seat] = "(+" + (int) amount + ")";
                this.seatPower[seat] += amount;
            }
            if (seat == this.mySeat) {
                bonus = amount;
                extra = extraAmount;
                GameClient.coins += extraAmount;
                GameClient.roundCoins += extraAmount;
            }
            pos = end + 1;
        }
        this.resultImages = new Image[this.seatImages.length];
        System.arraycopy(this.seatImages, 0, this.resultImages, 0, this.seatImages.length);
        this.resultScores = new int[this.seatPower.length];
        System.arraycopy(this.seatPower, 0, this.resultScores, 0, this.seatPower.length);
        this.resultDeltas = new int[this.seatDelta.length];
        System.arraycopy(this.seatDelta, 0, this.resultDeltas, 0, this.seatDelta.length);
        for (int i = 0; i < this.resultLabels.length; ++i) {

            this.resultLabels[i] = (this.seatNames[i] + " 得分" + this.seatDelta[i] + ((this.resultLabels[i] == null) ? "" : this.resultLabels[i]) + " 积分" + this.seatPower[i]);
        }
        for (int i = 0; i < this.seatReady.length; ++i) {
            this.seatReady[i] = false;
        }
        this.teamCursor = this.seatColor[this.mySeat] - 1;
        text = "";
        if (this.resultSuffix.equals("") && bonus <= '\0' && extra <= '\0') {
            this.resultPending = false;
        } else {

            this.resultPending = true;
            if (!this.resultSuffix.equals("")) {
                text = text + "提示：" + this.resultSuffix;
            }
            if (bonus > '\0' || extra > '\0') {
                text = text + "\n本局奖励：";
            }
            if (bonus > '\0') {
                text = text + "\n积分 +" + (int) bonus;
            }
            if (extra > '\0') {
                text = text + "\n金币 +" + (int) extra;
            }
            GameCanvas.wrapText(text, this.lines, 212);
        }
        final int minutes = (int) (this.startTime / 60L);
        final int seconds = (int) (this.startTime % 60L);
        this.resultText = "用时：" + minutes + "分" + seconds + "秒\n最大连击：" + this.maxCombo + "\n使用魔法：" + this.usedMagicCount + "\n受到魔法：" + this.receivedMagicCount + "\n共" + (this.winCount + this.loseCount) + "局 胜" + this.winCount + "局 负" + this.loseCount + "局";
        if (!this.resultPending) {
            GameCanvas.wrapText(this.resultText, this.lines, 212);
        }
    }

    private void startRound() {
        // 每次游戏的初始化
        invalidate();
        this.scrollOffset = 0;
        this.lines.removeAllElements();
        this.labelIndex = this.rosterLabels.length - 1;
        nextLabel();
        this.resultSuffix = null;
        this.teamCursor = 0;
        this.selfReady = false;
        GameCanvas.waiting = false;
        this.resultPending = false;
        this.resultShown = false;
        this.maxCombo = 0;
        this.usedMagicCount = 0;
        this.receivedMagicCount = 0;
        this.startTime = System.currentTimeMillis();
        this.resultText = null;
        this.selectedSeat = 0;
        this.nameX = 66;
        this.scrolling = true;
        this.swapping = false;
        this.cascading = false;
        this.refilling = false;
        this.pendingRows = 0;
        this.swapReverting = false;
        this.reverseActive = false;
        this.freezeActive = false;
        this.lockActive = false;
        this.blastActive = false;
        GameCanvas.resetKeys(false);
        this.animFrame = 0;
        this.selectTick = 0;
        this.cursorTick = 0;
        this.blinkTick = 0;
        this.moveTick = 0;
        this.chainTick = 0;
        this.cascadeTick = 0;
        this.hintTick = 0;
        this.reverseTimer = 0;
        this.freezeTimer = 0;
        this.lockTimer = 0;
        this.activeMagic = -1;
        this.magicTick = 0;
        this.turnTick = 0;
        this.pendingActive = false;
        this.messageQueue.removeAllElements();
        this.sendTick = 0;
        this.cursorCol = 3;
        this.cursorRow = 3;
        this.prevCol = -1;
        this.prevRow = -1;
        this.selCol = -1;
        this.selRow = -1;
        this.prevSelCol = -1;
        this.prevSelRow = -1;
        Overlay.newsQueue.removeAllElements();
        Overlay.newsText = null;
        Overlay.newsActive = false;
        Overlay.phraseIndex = 0;
        Overlay.chatActive = false;
        Overlay.chatText = null;
        Overlay.chatQueue.removeAllElements();
        this.combo = 0;
        for (int i = 0; i < this.seatGauge.length; ++i) {
            this.seatGauge[i] = 0;
        }

        for (int index = 0; index < 5; ++index) {

            this.magicSlots[index] = -1;
        }
        fillBoard();
        while (!hasMove()) {

            fillBoard();
        }
        this.mode = 0;
    }

    private void drawMagicNotice(Graphics graphics) {
        if (activeMagic != -1) {
            if (activeMagic == 1) {
                if (blastActive && blastTimer == 1) {
                    drawMagicBanner(graphics, activeMagic);
                } else if (!blastActive) {
                    invalidate();
                }
            } else if (scrolling || pendingRows > 0 || (reverseActive && reverseTimer == 1 || (freezeActive && freezeTimer == 1) || (lockActive && lockTimer == 1))) {
                drawMagicBanner(graphics, activeMagic);
            } else if (!reverseActive && !freezeActive && !lockActive) {
                invalidate();
            }
        }
    }

    private void drawMagicBanner(Graphics graphics, int n) {
        if (mode != 2) {
            if (activeMagic == 1) {
                graphics.setColor(5363200);
                graphics.fillRect(39, 283, 162, 22);
                graphics.setColor(9502464);
                graphics.fillRect(39, 287, 162, 14);
                graphics.setColor(11665228);
                graphics.fillRect(39, 290, 162, 8);
            } else {
                graphics.setColor(14032128);
                graphics.fillRect(39, 283, 162, 22);
                graphics.setColor(16711692);
                graphics.fillRect(39, 287, 162, 14);
                graphics.setColor(16731220);
                graphics.fillRect(39, 290, 162, 8);
            }
            graphics.drawImage(magicBgImage, 36, 280, 0);
            String message;
            switch (n) {
                case 0:
                    message = "锁定格子";
                    break;
                case 1:
                    message = "能量+10";
                    break;
                case 2:
                    message = "方向反转";
                    break;
                case 3:
                    message = "冰冻光标";
                    break;
                case 4:
                    message = "重新排列";
                    break;
                default:
                    message = null;
                    break;
            }
            GameCanvas.drawOutlinedText(graphics, 5376883, 16777215, 16777215, message, 120, 294, 17);
        }
    }

    private static void drawClipped(Graphics graphics, Image image, int dx, int dy, int width, int height, int sy, boolean clipTop) {
        // 在裁剪区内绘制图片的一帧
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int row = sy;
        if (clipTop && dy < 15) {
            graphics.setClip(dx, 15, width, height - (15 - dy));
        } else {
            graphics.setClip(dx, dy, width, height);
        }
        if (sy > 27) {
            row = sy / 4 + 21;
        }
        graphics.drawImage(image, dx, dy - row * height, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawButtons(Graphics graphics) {
        if (buttonsDirty) {
            buttonsDirty = false;
            graphics.setClip(12, 283, 21, 21);
            graphics.drawImage(background, 0, 0, 0);
            graphics.setClip(207, 283, 21, 21);
            graphics.drawImage(background, 0, 0, 0);
            GameCanvas.resetClip(graphics);
            if (mode == 0) {
                GameCanvas.drawFrame(graphics, buttonImage, 12, 283, 21, 21, 0);
                GameCanvas.drawFrame(graphics, buttonImage, 207, 283, 21, 21, 1);
            } else if (mode == 1 || mode == 2) {
                GameCanvas.drawFrame(graphics, buttonImage, 12, 283, 21, 21, 2);
                GameCanvas.drawFrame(graphics, buttonImage, 207, 283, 21, 21, 3);
            }
        }
    }

    private void drawMagicSlots(Graphics graphics) {
        if (magicDirty) {
            magicDirty = false;
            graphics.setClip(206, 14, 26, 134);
            graphics.drawImage(background, 0, 0, 0);
            int n = 19;
            for (int i = 0; i < 5; ++i) {
                if (magicSlots[i] != -1) {

                    GameCanvas.drawFrame(graphics, magicImage, 211, n, 16, 16, magicSlots[i]);
                }
                n += 27;
            }
            GameCanvas.resetClip(graphics);
            if (mode == 1) {
                if (hintTick >= 0 && hintTick < 5) {
                    graphics.setColor(16711680);
                    graphics.drawRect(209, 17, 19, 19);
                }
                magicDirty = true;
            }
        }
    }

    private void drawEffects(Graphics graphics) {
        int x = 22;
        int y = 27;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {

                if (gemEffects[i][j] != -1) {

                    GameCanvas.drawFrame(graphics, magicSmallImage, x, y, 11, 11, gemEffects[i][j] * 2 + blinkPhase);
                }
                x += 24;
            }
            x = 22;
            y += 24;
        }
    }

    private void drawBoardDrop(Graphics graphics) {
        graphics.setClip(8, 13, 196, 196);
        graphics.drawImage(background, 0, 0, 0);
        graphics.setClip(8, 13 + animFrame * 12 + 2, 196, 196 - animFrame * 12 - 2);
        graphics.drawImage(boardImage, 8, 13 + animFrame * 12, 0);
        GameCanvas.resetClip(graphics);
    }

    private void drawBoardRise(Graphics graphics) {
        graphics.setClip(8, 13, 196, 196);
        graphics.drawImage(background, 0, 0, 0);
        graphics.setClip(8, 13, 196, animFrame * 12 + 2);
        graphics.drawImage(boardImage, 8, 13 - (16 - animFrame) * 12, 0);
        GameCanvas.resetClip(graphics);
    }

    private void drawRefill(Graphics graphics) {
        int x = 9;
        int y = 14;
        for (int j = 0; j < 8; ++j) {
            for (int i = 0; i < 8; ++i) {

                if (i > matchInfo[j][0] || (i <= 0 && matchInfo[j][1] < 1)) {
                } else {
                    graphics.setClip(x + 1, y + 1, 24, 24);
                    graphics.drawImage(background, 0, 0, 0);

                    drawClipped(graphics, animalImage, x, y - (3 - cascadeTick) * matchInfo[j][1] * 8, 26, 26, gems[i][j] * 4, true);
                    if (gemEffects[i][j] != -1) {

                        drawClipped(graphics, magicSmallImage, x + 13, y - (3 - cascadeTick) * matchInfo[j][1] * 8 + 13, 11, 11, gemEffects[i][j] * 2 + blinkPhase, true);
                    }
                }
                y += 24;
            }
            y = 14;
            x += 24;
        }
        GameCanvas.resetClip(graphics);
    }

    private void drawClearing(Graphics graphics) {
        int frame;
        if ((frame = chainTick / 1) == 6) {

            graphics.drawImage(boardImage, 8, 13, 0);
        }
        int x = 9;
        int y = 14;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {

                if (cleared[i][j]) {

                    graphics.setClip(x + 1, y + 1, 24, 24);
                    graphics.drawImage(background, 0, 0, 0);
                }
                x += 24;
            }
            x = 9;
            y += 24;
        }
        GameCanvas.resetClip(graphics);
        x = 9;
        y = 14;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                if (cleared[i][j]) {
                    if (frame >= 0 && frame <= 5) {
                        if (frame > 3) {
                            frame = 3;
                        }
                        //这是连消被点亮
                        drawClipped(graphics, animalImage, x, y, 26, 26, gems[i][j] * 4 + frame, true);
                    } else {

                        GameCanvas.drawFrame(graphics, comboNumberImage, x + 3, y + 2, 20, 22, combo * 3 + frame - 6);
                    }
                }
                x += 24;
            }
            x = 9;
            y += 24;
        }
    }

    private void drawSwap(Graphics graphics) {
        graphics.setClip(8 + selCol * 24 + 2, 13 + selRow * 24 + 2, 24, 24);
        graphics.drawImage(background, 0, 0, 0);
        graphics.setClip(8 + this.cursorCol * 24 + 2, 13 + this.cursorRow * 24 + 2, 24, 24);
        graphics.drawImage(background, 0, 0, 0);
        drawClipped(graphics, animalImage, this.animX1 - 1, this.animY1 - 1, 26, 26, this.swapTmpA * 4, true);
        if (gemEffects[selRow][selCol] != -1) {
            GameCanvas.drawFrame(graphics, magicSmallImage, this.animX1 - 1 + 13, this.animY1 - 1 + 13, 11, 11, gemEffects[selRow][selCol] * 2 + blinkPhase);
        }
        drawClipped(graphics, animalImage, this.animX2 - 1, this.animY2 - 1, 26, 26, this.swapTmpB * 4, true);
        if (gemEffects[cursorRow][cursorCol] != -1) {
            GameCanvas.drawFrame(graphics, magicSmallImage, this.animX2 - 1 + 13, this.animY2 - 1 + 13, 11, 11, gemEffects[cursorRow][cursorCol] * 2 + blinkPhase);
        }
        GameCanvas.resetClip(graphics);
    }

    private void drawSelection(Graphics graphics) {
        if (selCol != -1 && selRow != -1) {

            int x = 0;
            int y = 0;
            if (prevSelCol != -1 && prevSelRow != -1) {

                x = 8 + prevSelCol * 24 + 2;
                y = 13 + prevSelRow * 24 + 2;
                graphics.setClip(x, y, 24, 24);
                graphics.drawImage(boardImage, 8, 13, 0);
                if (gemEffects[prevSelRow][prevSelCol] != -1) {

                    GameCanvas.drawFrame(graphics, magicSmallImage, x - 1 + 13, y - 1 + 13, 11, 11, gemEffects[prevSelRow][prevSelCol] * 2 + blinkPhase);
                }
                GameCanvas.resetClip(graphics);
                prevSelCol = -1;
                prevSelRow = -1;
            }
            x = 8 + selCol * 24 + 2;
            y = 13 + selRow * 24 + 2;

            graphics.setColor(16711382);
            graphics.fillRect(x, y, 24, 24);
            int n = 0;
            if (selectTick >= 0 && selectTick < 5) {
                n = gems[selRow][selCol] * 4 + 1;
            } else {
                n = gems[selRow][selCol] * 4;
            }
            //选择提示
            drawClipped(graphics, animalImage, x - 1, y - 1, 26, 26, n, true);
            if (gemEffects[selRow][selCol] != -1) {
                GameCanvas.drawFrame(graphics, magicSmallImage, x - 1 + 13, y - 1 + 13, 11, 11, gemEffects[selRow][selCol] * 2 + blinkPhase);
            }
        }
    }

    private void drawCursor(Graphics graphics) {
        int x = 0;
        int y = 0;
        if (prevCol != -1 && prevRow != -1) {
            x = 8 + prevCol * 24 + 2;
            y = 13 + prevRow * 24 + 2;
            graphics.setClip(x - 1, y - 1, 26, 26);
            graphics.drawImage(boardImage, 8, 13, 0);
            if (gemEffects[prevRow][prevCol] != -1) {

                GameCanvas.drawFrame(graphics, magicSmallImage, x - 1 + 13, y - 1 + 13, 11, 11, gemEffects[prevRow][prevCol] * 2 + blinkPhase);
            }
            GameCanvas.resetClip(graphics);
            if (prevCol == selCol && prevRow == selRow) {

                drawSelection(graphics);
            }
            prevCol = -1;
            prevRow = -1;
        }
        graphics.setClip(8 + cursorCol * 24 + 2 - 1, 13 + cursorRow * 24 + 2 - 1, 26, 26);
        graphics.drawImage(boardImage, 8, 13, 0);
        GameCanvas.resetClip(graphics);
        x = 8 + cursorCol * 24 + 2;
        y = 13 + cursorRow * 24 + 2;

        if (selCol != -1 && selRow != -1) {

            graphics.setColor(16711382);
            graphics.fillRect(x, y, 24, 24);
        }
        int n = 0;
        if (selectTick >= 0 && selectTick < 5) {
            n = gems[cursorRow][cursorCol] * 4 + 1;
        } else {
            n = gems[cursorRow][cursorCol] * 4;
        }
        drawClipped(graphics, animalImage, x - 1, y - 1, 26, 26, n, true);
        if (gemEffects[cursorRow][cursorCol] != -1) {

            GameCanvas.drawFrame(graphics, magicSmallImage, x - 1 + 13, y - 1 + 13, 11, 11, gemEffects[cursorRow][cursorCol] * 2 + blinkPhase);
        }
        //选择框样式
        int selectFrame;
        if (cursorTick >= 0 && cursorTick < 3) {
            selectFrame = 0;
        } else {
            selectFrame = 1;
        }
        if (freezeActive) {
            selectFrame = 0;
        }
        if (mode == 0) {
            if (!reverseActive) {

                GameCanvas.drawFrame(graphics, selectorImage, x - 1, y - 1, 26, 26, selectFrame);
            } else {
                GameCanvas.drawFrame(graphics, selectorImage, x - 1, y - 1, 26, 26, 2);
            }
        }
    }

    private void drawBoard(Graphics graphics) {
        this.boardGraphics.drawImage(this.background, -8, -13, 0);
        int x = 1;
        int y = 1;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {

                drawClipped(this.boardGraphics, this.animalImage, x, y, 26, 26, this.gems[i][j] * 4, false);
                x += 24;
            }
            x = 1;
            y += 24;
        }
        graphics.drawImage(this.boardImage, 8, 13, 0);
    }

    private boolean hasMove() {

        boolean found = false;
        int gem = 0;
        for (int i = 7; i >= 0; --i) {

            for (int j = 7; j >= 0; --j) {

                gem = this.gems[i][j];
                for (int dir = 3; dir >= 0; --dir) {
                    switch (dir) {
                        case 0: {
                            if (i - 1 >= 0) {
                                found = this.checkLine(gem, j, i - 1, j, i, false);
                            }
                            break;
                        }

                        case 1: {
                            if (i + 1 < 8) {
                                found = this.checkLine(gem, j, i + 1, j, i, false);
                            }
                            break;
                        }

                        case 2: {
                            if (j - 1 >= 0) {
                                found = this.checkLine(gem, j - 1, i, j, i, false);
                            }
                            break;
                        }
                        case 3: {
                            if (j + 1 < 8) {
                                found = this.checkLine(gem, j + 1, i, j, i, false);
                            }
                            break;
                        }
                    }
                    if (found) {
                        return true;
                    }
                }
                if (found) {
                    return true;
                }
            }
            if (found) {
                return true;
            }
        }
        return found;
    }

    private void fillBoard() {
        randomizeBoard();
        while (hasMatch()) {

            randomizeBoard();
        }
    }

    private void randomizeBoard() {
        //初始化方块
        for (int i = 7; i >= 0; --i) {

            for (int j = 7; j >= 0; --j) {

                this.gems[i][j] = (byte) ((this.random.nextInt() >>> 1) % 7);
                this.gemEffects[i][j] = -1;
                this.cleared[i][j] = false;
            }
        }
    }

    private boolean hasMatch() {
        for (int i = 7; i >= 0; --i) {

            for (int j = 7; j >= 0; --j) {

                if (checkLine(gems[j][i], i, j, -1, -1, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    private synchronized void endGame() {
        if (state == 1) {

            state = 2;
        }
        this.infoDirty = true;
        this.activeMagic = -1;
        if (state == 2) {

            this.startTime = (System.currentTimeMillis() - this.startTime) / 1000L;
        }
        GameClient.send("");
    }

    private boolean updateBonus() {
        // true表示有新连通
        if (this.lockActive && this.lockTimer > 140) {

            this.lockTimer = 0;
            this.lockActive = false;
            for (int i = 7; i >= 0; --i) {

                for (int j = 7; j >= 0; --j) {

                    if (this.gems[i][j] >= 7) {
                        this.gems[i][j] -= 7;
                    }
                }
            }
            this.boardDirty = true;
            for (int i = 7; i >= 0; --i) {

                for (int j = 7; j >= 0; --j) {

                    if (checkLine(this.gems[j][i], i, j, -1, -1, true)) {
                        this.cascading = true;
                    }
                }
            }
            if (this.cascading) {
                ++this.combo;
            }
        }
        return this.cascading;
    }

    private void activateMagic(int magic) {
        invalidate();
        activeMagic = (byte) magic;
        switch (magic) {
            case 0: {

                this.lockTimer = 0;
                this.lockActive = true;
                return;
            }
            case 1: {
                this.seatGauge[mySeat] += 10;
                if (this.seatGauge[mySeat] >= 200) {
                    endGame();
                }
                this.infoDirty = true;
                this.blastTimer = 0;
                this.blastActive = true;
                return;
            }
            case 2: {
                this.reverseTimer = 0;
                this.reverseActive = true;
                return;
            }
            case 3: {
                this.freezeTimer = 0;
                this.freezeActive = true;
                return;
            }
            case 4: {
                ++this.pendingRows;
                return;
            }
            default:
        }
    }

    private void updateDrop() {
        if (animFrame == 0) {
            reverseActive = false;
            reverseTimer = 0;
            freezeActive = false;
            freezeTimer = 0;
            lockActive = false;
            lockTimer = 0;
            fillBoard();

            while (!hasMove()) {
                fillBoard();
            }
        }
        animFrame++;
        if (animFrame > 16) {
            animFrame = 0;
            pendingRows = 0;
            scrolling = true;
            boardDirty = true;
        }
    }

    private void updateScroll() {
        animFrame++;
        if (animFrame > 16) {
            animFrame = 0;
            scrolling = false;
        }
    }

    private void updateCascade() {

        chainTick++;
        if (chainTick == 1) {
            playSound();
        } else if (chainTick / 1 > 8) {

            chainTick = 0;
            cascading = false;
            if (seatGauge[mySeat] >= 200) {

                endGame();
                return;
            }

            for (int col = 7; col >= 0; --col) {
                for (int row = 1; row >= 0; --row) {

                    matchInfo[col][row] = 0;
                }
            }

            for (int col = 0; col < 8; ++col) {
                for (int row = 0; row < 8; ++row) {
                    if (cleared[row][col]) {

                        gems[row][col] = -1;
                        cleared[row][col] = false;
                        matchInfo[col][0] = (byte) row;
                        ++matchInfo[col][1];
                    }
                }
            }
            for (int col = 7; col >= 0; --col) {
                nextCell:
                for (int row = 7; row >= 0; --row) {
                    if (gems[col][row] == -1) {
                        if (col != 0) {
                            for (int above = col - 1; above >= 0; --above) {
                                if (gems[above][row] != -1) {

                                    gems[col][row] = gems[above][row];
                                    gems[above][row] = -1;
                                    if (gemEffects[above][row] != -1) {

                                        gemEffects[col][row] = gemEffects[above][row];
                                        gemEffects[above][row] = -1;
                                    }
                                    continue nextCell;
                                } else if (above == 0) {

                                    gems[col][row] = (byte) ((random.nextInt() >>> 1) % 7);
                                }
                            }
                        } else {
                            gems[col][row] = (byte) ((random.nextInt() >>> 1) % 7);
                        }
                    }
                }
            }
            refilling = true;
            boardDirty = true;
        }
    }

    private void updateRefill() {
        cascadeTick++;
        if (cascadeTick > 3) {

            cascadeTick = 0;
            refilling = false;

            boolean b = false;
            for (int row = 7; row >= 0; --row) {
                for (int col = 7; col >= 0; --col) {

                    if (checkLine(gems[col][row], row, col, -1, -1, true)) {
                        b = true;
                    }
                }
            }
            if (combo >= spawnThreshold) {

                int pct = ((random.nextInt()) >>> 1) % 100;
                if (pct < (combo + 1 - spawnThreshold) * spawnChance) {
                    // 按连消数的概率生成魔法道具
                    spawnEffect();
                }
            }
            if (b) {

                ++combo;
                if (combo > 9) {
                    combo = 9;
                }
                if (combo > maxCombo) {
                    maxCombo = combo;
                }
                cascading = true;
            } else {

                combo = 0;
                if (!hasMove()) {

                    while (true) {

                        fillBoard();
                        ++pendingRows;
                        if (hasMove()) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void spawnEffect() {
        if (GameCanvas.magicEnabled) {

            int n = random.nextInt() >>> 1;

            int row = n % 8;
            int col = (random.nextInt() >>> 1) % 8;

            while (gemEffects[row][col] != -1) {
                n = random.nextInt() >>> 1;

                row = n % 8;
                col = (random.nextInt() >>> 1) % 8;

            }
            n = (random.nextInt() >>> 1) % 5;
            gemEffects[row][col] = (byte) n;
        }
    }

    private void updateSwap() {
        if (swapDir == 1) {

            animY1 -= 8;
            animY2 += 8;
        } else if (swapDir == 2) {

            animY1 += 8;
            animY2 -= 8;
        } else if (swapDir == 3) {

            animX1 -= 8;
            animX2 += 8;
        } else if (swapDir == 4) {

            animX1 += 8;
            animX2 -= 8;
        }
        moveTick++;
        if (moveTick > 3) {
            moveTick = 0;
            swapping = false;
            GameCanvas.resetKeys(false);

            if (!swapReverting) {

                if (checkLine(gems[cursorRow][cursorCol], cursorCol, cursorRow, -1, -1, true)) {
                    cascading = true;
                }
                if (checkLine(gems[selRow][selCol], selCol, selRow, -1, -1, true)) {
                    cascading = true;
                }
                if (cascading) {

                    selCol = -1;
                    selRow = -1;
                    ++combo;
                } else {
                    swapReverting = true;
                    startSwap();
                }
            } else {
                // 撤销交换完成
                selCol = -1;
                selRow = -1;
                swapReverting = false;

            }
        }
    }

    private boolean checkLine(int gemVal, int col, int row, int skipCol, int skipRow, boolean removeIt) {
        boolean ok = false;
        if (countLine(gemVal, col, row, skipCol, skipRow, true, removeIt)) {
            ok = true;
        }
        if (countLine(gemVal, col, row, skipCol, skipRow, false, removeIt)) {
            ok = true;
        }
        return ok;
    }

    private boolean countLine(int gemVal, int startCol, int startRow, int skipCol, int skipRow, boolean vertical, boolean removeIt) {
        boolean found = false;
        try {
            boolean leftOk = true, rightOk = true;
            boolean[][] matched = new boolean[8][8];
            int count = 1;
            int fresh = 0;

            //将自己的格子计入
            if (!cleared[startRow][startCol]) {
                fresh++;
            }
            matched[startRow][startCol] = true;

            int offset = 1;
            while (offset < 8) {


                if (vertical) { //纵向

                    //向上走
                    if (leftOk) {
                        int row = startRow - offset;
                        if (row >= 0 && gems[row][startCol] == gemVal && (row != skipRow || startCol != skipCol)) {
                            count++;
                            if (!cleared[row][startCol]) {
                                fresh++;
                            }
                            matched[row][startCol] = true;
                        } else {
                            leftOk = false;
                        }
                    }
                    //向下走
                    if (rightOk) {
                        int row = startRow + offset;
                        if (row < 8 && gems[row][startCol] == gemVal && (row != skipRow || startCol != skipCol)) {
                            count++;
                            if (!cleared[row][startCol]) {
                                fresh++;
                            }
                            matched[row][startCol] = true;
                        } else {
                            rightOk = false;
                        }
                    }
                } else { //横向

                    //向左走
                    if (leftOk) {
                        int col = startCol - offset;
                        if (col >= 0 && gems[startRow][col] == gemVal && (col != skipCol || startRow != skipRow)) {
                            count++;
                            if (!cleared[startRow][col]) {
                                fresh++; //未被消融，就累加
                            }
                            matched[startRow][col] = true;
                        } else {
                            leftOk = false;
                        }
                    }

                    //向右走
                    if (rightOk) {
                        int col = startCol + offset;
                        if (col < 8 && gems[startRow][col] == gemVal && (col != skipCol || startRow != skipRow)) {
                            count++;
                            if (!cleared[startRow][col]) {
                                fresh++; //未被消融，就累加
                            }
                            matched[startRow][col] = true;
                        } else {
                            rightOk = false;
                        }
                    }
                }
                //两个方向都中断后结束
                if (!leftOk && !rightOk) {
                    break;
                }
                offset++;
            }

            if (count >= 3) {
                found = true;
                if (removeIt) {
                    //这里在标记消融，并放到魔法道具中
                    for (int i = 7; i >= 0; i--) {
                        for (int j = 7; j >= 0; j--) {
                            if (matched[i][j]) {
                                cleared[i][j] = true; //消融一个格子

                                if (gemEffects[i][j] != -1) {
                                    //魔法道具效果
                                    addMagicSlot(gemEffects[i][j]);
                                    gemEffects[i][j] = -1;
                                }
                            }
                        }
                    }
                    seatGauge[mySeat] += fresh * (combo + 1);
                    infoDirty = true;
                }
            }
        } catch (Exception localException) {
        }
        return found;
    }

    private void addMagicSlot(int magic) {

        for (int i = 0; i < 5; ++i) {
            if (magicSlots[i] == -1) {

                magicSlots[i] = (byte) magic;
                magicDirty = true;
                return;
            }
        }
    }

    private void updateTimers() {
        if (blastActive) {
            blastTimer++;
            if (blastTimer > 40) {
                blastTimer = 0;
                blastActive = false;
            }
        }
        //自动使用魔法道具
        if (GameClient.autoMagic) {
            magicTick++;
            if (magicTick > 15) {
                magicTick = 0;
                if (magicSlots[0] != -1) {
                    useMagic(-1);
                }
            }
        }
        sendTick++;
        if (sendTick > 100) {
            sendTick = 0;
            GameClient.send(new StringBuffer().append("41030").append((char) seatGauge[mySeat]).toString());
        }
        selectTick++;
        if (selectTick > 10) {
            selectTick = 0;
        }
        cursorTick++;
        if (cursorTick > 6) {
            cursorTick = 0;
        }
        blinkTick++;
        if (blinkTick > 12) {
            blinkTick = 0;
        }
        if (blinkTick >= 0 && blinkTick < 6) {
            blinkPhase = 0;
        } else {
            blinkPhase = 1;
        }
        hintTick++;
        if (hintTick > 10) {
            hintTick = 0;
        }
        if (reverseActive) {
            reverseTimer++;
            if (reverseTimer > 100) {
                reverseTimer = 0;
                reverseActive = false;
            }
        }
        if (freezeActive) {
            freezeTimer++;
            if (freezeTimer > 100) {
                freezeTimer = 0;
                freezeActive = false;
            }
        }
        if (lockActive) {
            if (lockTimer == 0) {
                int col = ((random.nextInt() >>> 1) % 6) + 1;
                int row = ((random.nextInt() >>> 1) % 6) + 1;
                while (gems[row][col] >= 7) {


                    col = ((random.nextInt() >>> 1) % 6) + 1;
                    row = ((random.nextInt() >>> 1) % 6) + 1;
                }
                if (gems[row][col] < 7) {
                    gems[row][col] += 7;
                }
                if (gems[row + 1][col] < 7) {
                    gems[row + 1][col] += 7;
                }
                if (gems[row - 1][col] < 7) {
                    gems[row - 1][col] += 7;
                }
                if (gems[row][col + 1] < 7) {
                    gems[row][col + 1] += 7;
                }
                if (gems[row][col - 1] < 7) {
                    gems[row][col - 1] += 7;
                }
                boardDirty = true;
            }
            lockTimer++;
        }
    }

    private void handleInput() {
        if (mode == 0) {
            if (!freezeActive) {
                if (GameCanvas.keyUp || GameCanvas.keyDown || GameCanvas.keyLeft || GameCanvas.keyRight) {

                    prevCol = cursorCol;
                    prevRow = cursorRow;
                    selectTick = 0;
                    if (GameClient.soundOn) {

                        GameClient.stopSound();
                    }
                }
                if (GameCanvas.keyUp) {
                    if (reverseActive) {
                        cursorRow++;
                        if (cursorRow > 7) {
                            cursorRow = 0;
                        }
                    } else {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 7;
                        }
                    }
                } else if (GameCanvas.keyDown) {
                    if (reverseActive) {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 7;
                        }
                    } else {
                        cursorRow++;
                        if (cursorRow > 7) {
                            cursorRow = 0;
                        }
                    }
                } else if (GameCanvas.keyLeft) {
                    if (reverseActive) {
                        cursorCol++;
                        if (cursorCol > 7) {
                            cursorCol = 0;
                        }
                    } else {
                        cursorCol--;
                        if (cursorCol < 0) {
                            cursorCol = 7;
                        }
                    }
                } else if (GameCanvas.keyRight) {
                    if (reverseActive) {
                        cursorCol--;
                        if (cursorCol < 0) {
                            cursorCol = 7;
                        }
                    } else {
                        cursorCol++;
                        if (cursorCol > 7) {
                            cursorCol = 0;
                        }
                    }
                } else if (GameCanvas.keyFire) { //确定
                    if (selCol == -1 && selRow == -1) {
                        if (gems[cursorRow][cursorCol] < 7) {

                            selCol = cursorCol;
                            selRow = cursorRow;
                        }
                    } else if (selCol != cursorCol || selRow != cursorRow) {
                        if (gems[cursorRow][cursorCol] < 7) {
                            if ((selCol == cursorCol + 1 || selCol == cursorCol - 1) && selRow == cursorRow || (selRow == cursorRow + 1 || selRow == cursorRow - 1) && selCol == cursorCol) {

                                startSwap();
                            } else {
                                prevSelCol = selCol;
                                prevSelRow = selRow;
                                selCol = cursorCol;
                                selRow = cursorRow;
                            }
                        }
                    }
                }
            }
            //三个模式切换
            if (GameCanvas.keyLeftSoft) {
                if (GameClient.autoMagic) {
                    GameClient.showMessage(new StringBuffer().append(String.valueOf('\u0000')).append('\u0000').append("当前设置为自动发送魔法！不能手动发送！").toString());
                } else {
                    mode = 1;
                    buttonsDirty = true;
                    magicDirty = true;
                }
            } else if (GameCanvas.keyRightSoft) {
                mode = (byte) 2;
                invalidate();
                buttonsDirty = true;
            }
        } else if (mode == 2) {
            if (GameCanvas.keyLeft) {
                --Overlay.phraseIndex;
                if (Overlay.phraseIndex < 0) {
                    Overlay.phraseIndex = 0;
                }
            } else if (GameCanvas.keyRight) {
                ++Overlay.phraseIndex;
                if (Overlay.phraseIndex > Overlay.phrases.length - 1) {
                    Overlay.phraseIndex = (byte) (Overlay.phrases.length - 1);
                }
            } else if (GameCanvas.keyFire || GameCanvas.keyLeftSoft) {
                GameClient.send(new StringBuffer().append("41100").append((char) Overlay.phraseIndex).toString());
                mode = 0;
                buttonsDirty = true;
            } else if (GameCanvas.keyRightSoft) {
                mode = 0;
                buttonsDirty = true;
            }
        } else if (mode == 1) {
            if (GameCanvas.keyCode == 49) {
                if (!seatEmpty[0]) {
                    useMagic(0);
                }
            } else if (GameCanvas.keyCode == 50) {

                if (!seatEmpty[1]) {
                    useMagic(1);
                }
            } else if (GameCanvas.keyCode == 51) {
                if (seatEmpty.length > 2 && !seatEmpty[2]) {
                    useMagic(2);
                }
            } else if (GameCanvas.keyCode == 52) {
                if (seatEmpty.length > 3 && !seatEmpty[3]) {
                    useMagic(3);
                }
            } else if (GameCanvas.keyFire) {
                useMagic(-1);
            } else if (GameCanvas.keyLeftSoft) {
                useMagic(-1);
            } else if (GameCanvas.keyRightSoft) {
                mode = 0;
                buttonsDirty = true;
                magicDirty = true;
            }
        }
    }

    // 客户端魔法道具使用的地方，当前按钮选择模式
    private void useMagic(int target) {

        if (this.magicSlots[0] != -1) {
            if (target == -1) {

                if (this.magicSlots[0] == 1) {

                    this.activateMagic(this.magicSlots[0]);

                    target = mySeat;
                } else {
                    int maxGauge = 0;
                    int strongest = 0;
                    for (int seat = 0; seat < this.seatEmpty.length; ++seat) {

                        if (!this.seatEmpty[seat] && seat != this.mySeat && (this.seatColor[seat] != this.seatColor[this.mySeat] || this.seatColor[seat] == 1 || this.seatColor[seat] == 0) && this.seatGauge[seat] >= maxGauge) {

                            maxGauge = this.seatGauge[seat];
                            strongest = seat;
                        }
                    }
                    target = strongest;
                }
            } else if (target == mySeat) {
                // 对自己使用，立即生效
                this.activateMagic(this.magicSlots[0]);
            }
            if (state == 1) {

                GameClient.send(new StringBuffer().append("41040").append((char) target).append((char) this.magicSlots[0]).toString());
            }
            for (int j = 0; j < this.magicSlots.length - 1; ++j) {
                this.magicSlots[j] = this.magicSlots[j + 1];
            }
            this.magicSlots[this.magicSlots.length - 1] = -1;
            ++this.usedMagicCount;
        }
        this.mode = 0;
        this.buttonsDirty = true;
        this.magicDirty = true;
    }

    private void startSwap() {

        swapTmpA = gems[cursorRow][cursorCol];
        swapTmpB = gems[selRow][selCol];

        gems[cursorRow][cursorCol] = swapTmpB;
        gems[selRow][selCol] = swapTmpA;

        byte j = gemEffects[cursorRow][cursorCol];
        byte i = gemEffects[selRow][selCol];

        gemEffects[cursorRow][cursorCol] = i;
        gemEffects[selRow][selCol] = j;

        animX1 = 8 + cursorCol * 24 + 2;
        animY1 = 13 + cursorRow * 24 + 2;

        animX2 = 8 + selCol * 24 + 2;
        animY2 = 13 + selRow * 24 + 2;

        if (animX1 == animX2 && animY1 > animY2) {

            swapDir = 1;
        } else if (animX1 == animX2 && animY1 < animY2) {

            swapDir = 2;
        } else if (animY1 == animY2 && animX1 > animX2) {

            swapDir = 3;
        } else if (animY1 == animY2 && animX1 < animX2) {

            swapDir = 4;
        }
        swapping = true;
        boardDirty = true;
    }

    private void playSound() {
        if (GameClient.soundOn) {

            if (bgmPlayer == null) {
                bgmPlayer = GameClient.createPlayer("ddp_match", 1);
            }
            try {

                if (bgmPlayer != null) {
                    bgmPlayer.start();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public final void onSeatUpdate(int seat, String seatInfo, int event) {
        synchronized (this) {
            if (seat == this.mySeat) {
                GameCanvas.waiting = false;
            }
            switch (event) {
                case 0: {

                    loadSeat(seat, seatInfo);
                    this.seatReady[seat] = false;
                    break;
                }

                case 2: {
                    this.seatEmpty[seat] = true;
                    this.seatImages[seat] = null;
                    this.seatSmallImages[seat] = null;
                    this.seatNames[seat] = null;
                    this.seatColor[seat] = 0;
                    this.seatReady[seat] = false;
                    this.rosterLabels[seat] = null;
                    invalidate();
                    nextLabel();
                    break;
                }

                case 4: {
                    if (seat == this.mySeat) {

                        selfReady = true;
                    }
                    this.seatReady[seat] = true;
                    loadSeat(seat, seatInfo);
                    break;
                }

                case 5: {
                    if (seat == this.mySeat) {

                        this.selfReady = false;
                    }
                    this.seatReady[seat] = false;
                    loadSeat(seat, seatInfo);
                    break;
                }
            }
        }
    }

    private void loadSeat(int seat, String info) {
        // 获取图片
        GameCanvas.resource = (GameClient.loadResource());

        this.seatEmpty[seat] = false;
        this.seatNames[seat] = GameCanvas.getField(info, 11);
        this.seatPower[seat] = Integer.parseInt(GameCanvas.getField(info, 7));
        this.seatColor[seat] = Integer.parseInt(GameCanvas.getField(info, 18));

        final Image image;
        final Graphics graphics;
        GameCanvas.drawTile(graphics = (image = Image.createImage(40, 40)).getGraphics(), this.seatImage, 0, 0, 40, 40, this.seatColor[seat]);
        GameCanvas.drawAvatar(graphics, 2, 3, GameCanvas.getField(info, 15));
        this.seatImages[seat] = null;
        this.seatImages[seat] = image;

        final Image smallImage;
        final Graphics smallGraphics;
        (smallGraphics = (smallImage = Image.createImage(34, 34)).getGraphics()).drawImage(this.background, -8, -238, 0);
        GameCanvas.drawAvatar(smallGraphics, 0, 0, GameCanvas.getField(info, 15));
        this.seatSmallImages[seat] = null;
        this.seatSmallImages[seat] = smallImage;

        System.gc();
        Thread.yield();
    }

    private void nextLabel() {
        labelX = 198;
        boolean b = false;
        for (int index = labelIndex; index < rosterLabels.length; ++index) {
            if (rosterLabels[index] != null && labelIndex != index) {

                labelIndex = index;
                break;
            }
            if (index == rosterLabels.length - 1 && !b) {
                b = true;
                index = -1;
                labelIndex = rosterLabels.length - 1;
            }
        }
        if (rosterLabels[labelIndex] != null) {

            labelWidth = GameCanvas.font.stringWidth(rosterLabels[labelIndex]);
        }
        labelTick = 0;
    }

    private void drawPushButton(Graphics graphics) {
        flashTick++;
        if (flashTick > 10) {
            flashTick = 0;
        }
        graphics.setColor(8433872);
        graphics.fillRect(109, 280, 22, 32);
        GameCanvas.drawFrame(graphics, pushButtonImage, 109, 280, 22, 32, flashTick > 5 ? 1 : 0);
    }

    private void drawEndNotice(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(10, 39, 192, 48);
        graphics.setColor(3355443);
        graphics.drawRect(10, 39, 191, 47);
        GameCanvas.drawFrame(graphics, titleIcon, 15, 48, 44, 30, 0);
        GameCanvas.drawOutlinedText(graphics, 16777215, 26316, 26316, "游戏结束", 64, 63, 0);
    }

    private void updatePendingMagic() {
        if (pendingActive) {
            turnTick++;
            if (turnTick > 40) {
                activateMagic(pendingTo);
                ++receivedMagicCount;
                pendingActive = false;
            }
        } else if (!pendingActive && this.messageQueue.size() > 0) {
            final String s = (String) this.messageQueue.firstElement();
            this.messageQueue.removeElementAt(0);
            this.pendingFrom = s.charAt(0);
            this.pendingTo = s.charAt(1);
            this.turnTick = 0;
            this.pendingActive = true;
        }
    }

    private void updateLine() {
        if (!Overlay.chatActive && mode != 2 && Overlay.newsActive && activeMagic == -1) {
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
        } else if (!Overlay.chatActive && !Overlay.newsActive && !Overlay.newsQueue.isEmpty() && activeMagic == -1) {
            String s = (String) Overlay.newsQueue.firstElement();
            Overlay.newsQueue.removeElementAt(0);
            Overlay.newsArrow = (byte) s.charAt(0); // 系统广播的颜色
            Overlay.newsText = s.substring(1);
            Overlay.newsWidth = GameCanvas.font.stringWidth(Overlay.newsText); // 文字宽度
            Overlay.newsX = 198;
            Overlay.newsActive = true;
        }
    }

    private void updateBox() {
        if (!Overlay.chatActive && Overlay.chatQueue.size() > 0 && activeMagic == -1) {
            String s = (String) Overlay.chatQueue.firstElement();
            Overlay.chatText = s;
            Overlay.chatQueue.removeElementAt(0);
            Overlay.chatType = s.charAt(0); // 底框样式
            Overlay.chatColor = s.charAt(2); // 显示颜色
            int headerEnd = Overlay.chatText.indexOf(65535);
            Overlay.chatText = Overlay.chatText.substring(headerEnd + 1);
            Overlay.chatWidth = GameCanvas.font.stringWidth(Overlay.chatText);
            Overlay.chatTick = 0;
            Overlay.chatX = 195;
            Overlay.chatActive = true;
            invalidate();
        } else if (Overlay.chatActive && mode != 2 && activeMagic == -1) {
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
}
