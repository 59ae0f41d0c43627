/*
 * Runs one table of a tile-matching game, plus the seat, chat and result screens around it. The
 * board is 8 by 8 inside a 10 by 10 grid whose empty border ring lets connecting paths run round
 * the edge. The game loop calls update and paint. State moves from 0 (deal) to 1 (play), 2 (board
 * finished, waiting), 3 or 4 (won or lost result) and 5 (ready and team choice), driven by update,
 * onMessage and onSeatUpdate. During play, update handles input, timed magic effects and incoming
 * magic, while dirty flags tell paint which parts to redraw. Each cleared pair adds 2 to local
 * progress, and reaching 64 ends the game through finishGame.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Extends Overlay, whose static chat, news and phrase fields are read, advanced and reset here.
 */
public final class GameScreen2 extends Overlay {

    /**
     * Filled by GameCanvas.wrapText with a 212 px width, and shown itemsPerPage lines at a time
     * starting at scrollOffset.
     */
    private Vector lines = new Vector(5, 5);   // wrapped lines of the result text
    /**
     * Computed once as 200 / GameCanvas.lineHeight, the height of the clipped result text area;
     * for example, a 16 px line gives 12 lines.
     */
    private int itemsPerPage;   // how many lines visible at once
    private int scrollOffset;  // first visible line index
    /**
     * The first scroll happens at tick 0 and the next at tick 4. From then on the counter stays at
     * 4, so every frame with the key down scrolls.
     */
    private byte scrollTick;   // key repeat counter while scrolling the result text
    /**
     * Created on first need by playSound and closed by unload.
     */
    private Player musicPlayer;
    private Image magicBg;
    private Image titleIcon;
    private Image chairImage;
    private Image readyImage;
    private Image textBg;
    private Image textArrow;
    private Image pushButton;
    private Image gameOverWord;
    private Image gameOverTeam;
    private Image gameOverNike;
    private Image selectionMark;
    private Image teamIcon;
    private Image arrowImage;
    private Image selectBg;
    /**
     * Seeded from the start message, so the deal, shuffles, covered rows and bonus cells all
     * follow from that seed.
     */
    private Random random;
    /**
     * Screen state: -1 after unload, 0 deal pending, 1 playing, 2 board finished and waiting, 3
     * won result, 4 lost result, 5 ready and team choice.
     */
    private byte state;
    private byte phase;                   // input mode: 0 board, 1 magic target, 2 phrase choice
    private boolean tilesDirty;           // seat avatars need a redraw
    private boolean scoreDirty;           // progress bars need a redraw
    /**
     * Magic slot column needs a redraw. It is kept set every frame while a target is being chosen,
     * so the slot frame can blink.
     */
    private boolean redrawMagic;
    /**
     * Soft key icons need a redraw after a phase change.
     */
    private boolean redrawButtons;
    /**
     * Set by auto-remove and any-pair magic for 41 frames, counted by sendTimer. The banner of
     * those kinds is tied to this flag.
     */
    private boolean flashActive;
    private byte sendTimer;
    private byte bannerKind;              // magic banner being shown, -1 for none
    private Vector pendingPairs;          // received magic: sender seat and kind
    /**
     * Frames since the sender's icon started blinking; after 41 frames the magic takes effect.
     */
    private int revealTimer;
    private int revealX;                  // seat of the incoming magic's sender
    private int revealValue;              // kind of the incoming magic
    /**
     * An incoming magic item is being shown on its sender's seat before it is applied.
     */
    private boolean revealing;
    private byte[] magicSlots;            // held magic items, -1 for an empty slot
    private byte netTimer;                // progress report timer
    private byte blinkTimer;              // blink timer of the magic slot frame
    private byte autoFireTimer;           // timer for sending magic automatically
    private boolean hasTextPending;       // extra result text is shown before the statistics
    private boolean inResultView;         // result screen shows the player list
    private boolean resultRefresh;        // player list needs a full redraw
    private byte usedMagicCount;          // magic items used
    private byte receivedMagicCount;      // magic items received
    private long startTime;               // game start time in ms, then play time in seconds
    private int winCount;
    private int lossCount;
    private String resultText;            // game statistics text
    private int resultIndex;              // selected player in the result list
    private int textX;                    // scroll position of the selected result label
    private int textTimer;                // delay before the selected label starts scrolling
    private String extraText;             // additional text sent with the result
    private boolean initialized;          // one-time table setup done
    private boolean[] seatClosed;         // seat is empty
    private Image[] seatImages;           // player portraits
    private Image[] seatAvatars;          // small player avatars
    private String[] seatNames;           // player names
    private int[] seatScores;             // player scores
    private int[] seatDeltas;             // score changes of the last game
    private int[] seatTeams;              // team of each seat
    private boolean[] seatReady;          // ready flags
    private int[] seatProgress;           // player progress counters
    private int mySeat;                   // local player seat
    private Image[] resultImages;         // portraits shown in the result
    private String[] resultLabels;        // result labels
    private int[] resultTeams;            // scores shown in the result
    private int[] resultDeltas;           // score changes shown in the result
    private String[] seatLabels;          // scrolling label of each seat
    private int labelTick;                // label scroll speed counter
    private int labelX;                   // label scroll X position
    private int labelWidth;               // label text width
    private int labelIndex;               // seat whose label is scrolling
    private int resultCursor;             // selected team after the game
    private boolean selfReady;            // local player is ready
    private byte iconFrame;               // push button animation frame
    private Image boardBg;                // background image
    private Image magicIcons;             // magic item icons
    private Image magicSmallIcons;        // small magic item icons
    private Image selectorImage;          // cursor/selector
    private Image tileImage;              // tile sprites
    private Image vanishImage;            // tile vanishing effect
    private Image buttonImage;            // button icons
    private Image numberDigits;           // number digits
    private byte cursorCol;               // board cursor column (0..7)
    private byte cursorRow;               // board cursor row (0..7)
    private byte prevCol;                 // previous cursor col for dirty tile
    private byte prevRow;                 // previous cursor row for dirty tile
    private byte matchCol1;               // selected tile col, -1 for none
    private byte matchRow1;               // selected tile row, -1 for none
    private byte matchCol2;               // previously selected tile col
    private byte matchRow2;               // previously selected tile row
    private byte removeCol1;              // col of the first tile being removed
    private byte removeRow1;              // row of the first tile being removed
    private byte removeCol2;              // col of the second tile being removed
    private byte removeRow2;              // row of the second tile being removed
    /**
     * Filled by canConnect and the trace methods from the end cell back to the start, two Integer
     * entries per point, so n points give n - 1 segments.
     */
    private Vector pathCells;             // connecting path as col/row pairs
    private boolean swapPending;          // a pair was chosen and waits for checking
    private boolean gridDirty;            // whole grid needs a redraw
    private boolean animating;            // pair removal animation, block input
    private byte vanishTick;              // pair removal animation counter
    private boolean inputEnabled;         // allow player input
    private boolean introPlaying;         // board reveal animation playing
    private byte introTimer;              // board reveal countdown
    /**
     * Rows and columns 0 and 9 stay -1 as an open border ring, so the grid index is the cursor
     * coordinate plus 1 for playable cells.
     */
    private byte[][] grid;                // tile grid [row][col], -1 empty, 32 blocked
    private byte maxBonus;                // max bonus items on board
    private byte bonusCount;              // current bonus count
    /**
     * Indexed by cursor coordinates, that is grid index minus 1; kinds 0..4 are chosen by
     * placeBonus.
     */
    private byte[][] bonusItems;          // bonus item on each cell, -1 for none
    private byte pendingRemovals;         // pairs still to remove automatically
    private byte removalTimer;            // automatic removal animation timer
    private byte hintCol1;                // auto-removed pair, first col
    private byte hintRow1;                // auto-removed pair, first row
    private byte hintCol2;                // auto-removed pair, second col
    private byte hintRow2;                // auto-removed pair, second row
    private boolean blockActive;          // two empty cells are being blocked
    private byte blockTimer;              // blocking animation countdown
    private byte highlightCol1;           // first blocked cell col
    private byte highlightRow1;           // first blocked cell row
    private byte highlightCol2;           // second blocked cell col
    private byte highlightRow2;           // second blocked cell row
    private boolean sweepActive;          // a board row is covered
    private byte sweepTimer;              // covering countdown
    private byte sweepRow;                // covered row 0..7
    private boolean anyPairMode;          // any two equal tiles may be removed
    private byte anyPairTimer;            // countdown of that mode
    private boolean reshuffleRequested;   // reshuffle the board
    private byte flickerTick;             // cursor flicker counter
    private byte pulseTick;               // pulse counter
    private byte pulsePhase;              // pulse phase (0 or 1)
    private boolean boardDirty;           // background needs a redraw

    /**
     * Loads this screen's images and allocates the slot queue, board and bonus arrays. Seat arrays
     * and the board background wait for the first start message, because they depend on the table
     * size.
     */
    public final void load() {
        GameCanvas.waitingImage = GameCanvas.loadImage("waiting");
        textBg = GameCanvas.loadImage("game_text_bg");
        textArrow = GameCanvas.loadImage("game_text_arrow");
        magicBg = GameCanvas.loadImage("game_magic_bg");
        titleIcon = GameCanvas.loadImage("game_title_icon");
        readyImage = GameCanvas.loadImage("room_ready");
        pushButton = GameCanvas.loadImage("push_button");
        gameOverWord = GameCanvas.loadImage("game_over_word");
        gameOverTeam = GameCanvas.loadImage("game_over_team");
        gameOverNike = GameCanvas.loadImage("game_over_nike");
        selectionMark = GameCanvas.loadImage("room_select");
        teamIcon = GameCanvas.loadImage("game_team");
        arrowImage = GameCanvas.loadImage("room_arrow");
        selectBg = GameCanvas.loadImage("game_over_select_bg");
        // Five magic slots used as a queue: slot 0 is the one spent, and addMagic fills the first
        // -1.
        magicSlots = new byte[5];
        pendingPairs = new Vector(3, 2);
        state = 0;
        phase = 0;
        selectorImage = GameCanvas.loadImage("llk_game_selector");
        magicIcons = GameCanvas.loadImage("llk_magic");
        magicSmallIcons = GameCanvas.loadImage("llk_magic_small");
        buttonImage = GameCanvas.loadImage("llk_game_button");
        tileImage = GameCanvas.loadImage("llk_tile");
        vanishImage = GameCanvas.loadImage("llk_vanish");
        numberDigits = GameCanvas.loadImage("small_number");
        // 10 by 10, so every playable cell has a neighbour in each direction and paths may pass
        // through the empty border.
        grid = new byte[10][10];
        bonusItems = new byte[8][8];
        pathCells = new Vector(8);
    }

    /**
     * Drops every image and array for the garbage collector and closes the player. It also clears
     * the shared Overlay news, chat and phrase state, so whatever runs next starts empty.
     */
    public final void unload() {
        GameCanvas.waitingImage = null;
        textBg = null;
        textArrow = null;
        magicBg = null;
        titleIcon = null;
        chairImage = null;
        readyImage = null;
        pushButton = null;
        gameOverWord = null;
        gameOverTeam = null;
        gameOverNike = null;
        selectionMark = null;
        teamIcon = null;
        arrowImage = null;
        selectBg = null;
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
        }
        seatClosed = null;
        GameClient.releaseArray(seatImages);
        seatImages = null;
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
        resultTeams = null;
        resultDeltas = null;
        GameClient.releaseArray(seatLabels);
        seatLabels = null;
        lines.removeAllElements();
        lines = null;
        resultText = null;
        extraText = null;
        Overlay.newsQueue.removeAllElements();
        Overlay.newsText = null;
        Overlay.newsActive = false;
        Overlay.phraseIndex = 0;
        GameClient.releaseArray(Overlay.phrases);
        Overlay.phrases = null;
        Overlay.chatActive = false;
        Overlay.chatText = null;
        Overlay.chatQueue.removeAllElements();
        // State -1 matches no branch in update or paint, so any late frame does nothing.
        state = -1;
        magicSlots = null;
        pendingPairs.removeAllElements();
        pendingPairs = null;
        if (GameClient.soundOn) {
            GameClient.stopSound();
        }
        boardBg = null;
        selectorImage = null;
        magicIcons = null;
        magicSmallIcons = null;
        buttonImage = null;
        tileImage = null;
        vanishImage = null;
        numberDigits = null;
        pathCells.removeAllElements();
        pathCells = null;
        grid = null;
        bonusItems = null;
    }

    /**
     * Called once per frame. The branches that handle keys clear them with GameCanvas.resetKeys
     * before returning, so one press acts in one frame only.
     */
    public final void update() {
        // Deal the board on the first frame after a start message has set state 0.
        if (state == 0) {
            startGame();
            state = 1;
            return;
        }
        if (state == 1) {
            // Row cover and any-pair mode each last 101 frames, counted here regardless of the
            // other effects.
            if (sweepActive) {
                sweepTimer++;
                if (sweepTimer > 100) {
                    sweepTimer = 0;
                    sweepActive = false;
                    gridDirty = true;
                }
            }
            if (anyPairMode) {
                anyPairTimer++;
                if (anyPairTimer > 100) {
                    anyPairTimer = 0;
                    anyPairMode = false;
                    gridDirty = true;
                }
            }
            // Only one of automatic removal, blocking, reshuffle or normal input runs per frame,
            // in this priority, and none starts while a pair is still vanishing. Player input
            // therefore waits until they are done.
            if (pendingRemovals > 0 && !animating) {
                // An auto-removed pair is credited after 9 frames, which is the span of its vanish
                // frames in paintAutoRemove.
                removalTimer++;
                if (removalTimer > 8) {
                    removalTimer = 0;
                    pendingRemovals--;
                    onPairRemoved();
                    gridDirty = true;
                }
            } else if (blockActive && !animating) {
                // After 17 frames the two highlighted empty cells become 32. That value is drawn
                // as a magic icon and stops paths because it is not -1. If no removable pair is
                // left, the board is reshuffled.
                blockTimer++;
                if (blockTimer > 16) {
                    blockTimer = 0;
                    blockActive = false;
                    grid[highlightRow1][highlightCol1] = 32;
                    grid[highlightRow2][highlightCol2] = 32;
                    if (findMatch() == null) {
                        shuffle();
                    } else {
                        gridDirty = true;
                    }
                }
            } else if (reshuffleRequested && !animating) {
                shuffle();
                reshuffleRequested = false;
            } else {
                handleInput();
                updateBoard();
            }
            // These run every frame while playing, even while the effects above hold input back.
            updateIncomingMagic();
            updateTimers();
            updateNotice();
            updateChat();
            GameCanvas.resetKeys(false);
            return;
        }
        // After finishing the board, keys are discarded until the result message changes the
        // state.
        if (state == 2) {
            GameCanvas.resetKeys(false);
            return;
        }
        // States 3 and 4 are the result screens and 5 is the ready screen; any other value does
        // nothing here.
        if (state != 3 && state != 4) {
            if (state == 5) {
                // Left and right choose a team among GameCanvas.teamCount, clamped to
                // 0..teamCount-1, but not while a reply is awaited.
                if (GameCanvas.keyLeft && !GameCanvas.waiting) {
                    if (GameCanvas.teamCount > 0) {
                        resultCursor--;
                        if (resultCursor < 0) {
                            resultCursor = 0;
                        }
                    }
                } else if (GameCanvas.keyRight && !GameCanvas.waiting) {
                    if (GameCanvas.teamCount > 0) {
                        resultCursor++;
                        if (resultCursor > GameCanvas.teamCount - 1) {
                            resultCursor = GameCanvas.teamCount - 1;
                        }
                    }
                } else if (!GameCanvas.keyLeftSoft && !GameCanvas.keyFire || GameCanvas.waiting) {
                    if (GameCanvas.keyRightSoft && !GameCanvas.waiting) {
                        GameClient.send("");
                        GameCanvas.waiting = true;
                    }
                } else {
                    // An already ready player sends an empty message. Otherwise the message is
                    // 20300 plus gameType followed by a team char: '\0' without teams, else
                    // resultCursor + 1. Example: gameType 5 with the cursor on the second team
                    // gives "20305" and char 2.
                    if (selfReady) {
                        GameClient.send("");
                    } else if (GameCanvas.teamCount == 0) {
                        GameClient.send(new StringBuffer().append(String.valueOf(20300 + GameCanvas.gameType)).append('\0').toString());
                    } else {
                        GameClient.send(new StringBuffer().append(String.valueOf(20300 + GameCanvas.gameType)).append((char) (resultCursor + 1)).toString());
                    }
                    GameCanvas.waiting = true;
                }
                GameCanvas.resetKeys(false);
            }
        } else {
            // Each confirm key advances one step: extra text to statistics, statistics to the
            // player list, then the player list to the ready screen, where the result copies are
            // released.
            if (GameCanvas.keyFire || GameCanvas.keyLeftSoft || GameCanvas.keyRightSoft) {
                if (hasTextPending) {
                    hasTextPending = false;
                    // onGameOver wrapped the extra text first, so the statistics text is wrapped
                    // into lines only now.
                    GameCanvas.wrapText(resultText, lines, 212);
                } else if (!inResultView) {
                    inResultView = true;
                    // The list opens on the local seat.
                    resultIndex = mySeat;
                    resultRefresh = true;
                } else {
                    GameClient.releaseArray(resultImages);
                    resultImages = null;
                    GameClient.releaseArray(resultLabels);
                    resultLabels = null;
                    resultTeams = null;
                    resultDeltas = null;
                    state = 5;
                }
                GameCanvas.resetKeys(false);
                return;
            }
            if (GameCanvas.keyUp || GameCanvas.keyDown) {
                if (inResultView) {
                    resultRefresh = true;
                    // Moves with wrap-around and skips seats whose result portrait is null.
                    do {
                        if (GameCanvas.keyUp) {
                            resultIndex--;
                            if (resultIndex < 0) {
                                resultIndex = resultImages.length - 1;
                            }
                        } else {
                            resultIndex++;
                            if (resultIndex > resultImages.length - 1) {
                                resultIndex = 0;
                            }
                        }
                    } while (resultImages[resultIndex] == null);
                    // Restart the new selection's label at its left edge, with the 10-frame delay
                    // before it scrolls.
                    textX = 66;
                    textTimer = 0;
                    GameCanvas.resetKeys(false);
                    return;
                }
                if (GameCanvas.keyUp) {
                    // Scroll one line only on ticks 0 and 4.
                    if (scrollTick == 0 || scrollTick == 4) {
                        scrollOffset--;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                } else {
                    int size;
                    // Down scrolls only when the text is longer than a page and its last line is
                    // not yet at the bottom. For example, 15 lines with 12 per page allow offsets
                    // 0..3.
                    if (GameCanvas.keyDown && (scrollTick == 0 || scrollTick == 4) && (size = lines.size()) > itemsPerPage && scrollOffset < size - itemsPerPage) {
                        scrollOffset++;
                    }
                }
                scrollTick++;
                if (scrollTick > 4) {
                    scrollTick = 4;
                }
                GameCanvas.resetKeys(true);
                return;
            }
        }
    }

    /**
     * Synchronized on this, like onGameOver, finishGame and onSeatUpdate, so those handlers cannot
     * change state or seat arrays in the middle of a frame. Most parts are drawn only when their
     * dirty flag is set, so the screen is not cleared every frame.
     */
    public final void paint(Graphics graphics) {
        synchronized (this) {
            if (state == 1) {
                // The full background is drawn only after invalidate. It covers every panel, which
                // is why invalidate sets every panel's flag together.
                if (boardDirty) {
                    graphics.drawImage(boardBg, 0, 0, 0);
                    boardDirty = false;
                }
                paintBoard(graphics);
                // During the reveal the tiles stay hidden, so the selector, bonuses and removal
                // effect are skipped unless a pair is still vanishing.
                if (introPlaying) {
                    paintIntro(graphics);
                } else if (pendingRemovals > 0 && !animating) {
                    paintAutoRemove(graphics);
                } else if (blockActive && !animating) {
                    paintBlocks(graphics);
                }
                if (!introPlaying || animating) {
                    paintPrevSelection(graphics);
                    paintPrevCursor(graphics);
                    paintBonus(graphics);
                    if (sweepActive) {
                        paintSweep(graphics);
                    }
                    paintCursor(graphics);
                    paintRemoval(graphics);
                }
                paintSeats(graphics);
                paintProgress(graphics);
                paintButtons(graphics);
                paintTextBar(graphics);
                paintMagicSlots(graphics);
                paintMagicEffect(graphics);
                paintPhraseBar(graphics);
            } else if (state == 2) {
                paintWaiting(graphics);
                paintProgress(graphics);
                paintTextBar(graphics);
                paintButtons(graphics);
            } else if (state == 3) {
                paintResult(graphics, true);
            } else if (state == 4) {
                paintResult(graphics, false);
            } else if (state == 5) {
                paintTeamSelect(graphics);
            }
        }
    }

    /**
     * In phrase mode the text bar shows the selected phrase centred at x 119. Arrows appear only
     * where more phrases exist to the left or right.
     */
    private void paintPhraseBar(Graphics graphics) {
        if (phase == 2) {
            GameCanvas.drawFrame(graphics, textBg, 37, 281, 166, 26, 0);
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

    /**
     * One bar serves three sources in priority order: chat, then news, then the scrolling seat
     * labels. All of them give way to phrase mode and to a magic banner, which use the same area.
     */
    private void paintTextBar(Graphics graphics) {
        if (Overlay.chatActive && phase != 2 && bannerKind == -1) {
            if (Overlay.chatType == 0) {
                GameCanvas.drawFrame(graphics, textBg, 37, 281, 166, 26, 0);
            } else {
                GameCanvas.drawFrame(graphics, textBg, 37, 281, 166, 26, 1);
            }
            GameCanvas.applyColor(graphics, Overlay.chatColor);
            graphics.setClip(37, 281, 158, 26);
            // chatX is moved by updateChat; the clip keeps the scrolling text inside the bar.
            GameCanvas.drawText(graphics, Overlay.chatText, Overlay.chatX, 294, false);
            GameCanvas.resetClip(graphics);
            return;
        }
        if (!Overlay.chatActive && bannerKind == -1 && phase != 2 && Overlay.newsActive) {
            GameCanvas.drawFrame(graphics, textBg, 37, 281, 166, 26, 0);
            // newsArrow comes from the first char of the news entry and picks one of four arrow
            // positions above the bar.
            int[] arrowX = {42, 87, 137, 186};
            graphics.drawImage(textArrow, 0 + arrowX[Overlay.newsArrow], 276, 0);
            graphics.setClip(40, 281, 158, 26);
            graphics.setColor(0);
            GameCanvas.drawText(graphics, Overlay.newsText, Overlay.newsX, 294, false);
            GameCanvas.resetClip(graphics);
            return;
        }
        if (bannerKind == -1 && phase != 2) {
            GameCanvas.drawFrame(graphics, textBg, 37, 281, 166, 26, 0);
            graphics.setClip(40, 281, 158, 26);
            if (seatLabels != null) {
                // Labels scroll here in paint, 15 px left every 10 frames. Once the text is fully
                // left of x 40 the next label starts. Example: width 100 needs labelX below -60,
                // which takes 18 steps from 198, or 180 frames.
                labelTick++;
                if (labelTick >= 10) {
                    labelTick = 0;
                    labelX -= 15;
                    if (-(labelX - 40) > labelWidth) {
                        nextLabel();
                    }
                }
                graphics.setColor(0);
                GameCanvas.drawText(graphics, seatLabels[labelIndex], labelX, 294, false);
            }
            GameCanvas.resetClip(graphics);
        }
    }

    /**
     * Draws each open seat's team icon and a progress bar up to 20 px tall growing upward from y
     * 262, then the local progress as digits. Example: progress 32 gives 32 * 20 / 64 = 10 px,
     * filled from y 252.
     */
    private void paintProgress(Graphics graphics) {
        if (scoreDirty) {
            scoreDirty = false;
            for (int seat = 0; seat < seatClosed.length; seat++) {
                if (!seatClosed[seat]) {
                    int team = seatTeams[seat];
                    // Teams 0 and 1 share icon frame 0; any team t above 1 uses frame t - 1.
                    GameCanvas.drawFrame(graphics, teamIcon, 61 + 50 * seat, 240, 12, 31, team == 0 ? team : team - 1);
                    int barHeight = seatProgress[seat] * 20 / 64;
                    int barY = 262 - barHeight;
                    if (team <= 1) {
                        graphics.setColor(16734715);
                    } else if (team == 2) {
                        graphics.setColor(16724736);
                    } else if (team == 3) {
                        graphics.setColor(6151688);
                    } else if (team == 4) {
                        graphics.setColor(16762368);
                    }
                    graphics.fillRect(61 + 50 * seat + 4, barY, 4, barHeight);
                }
            }
            // Erase the old number with the background, then draw the digits 9 px apart. For
            // example, 46 draws 4 at x 210 and 6 at x 219.
            graphics.setClip(210, 152, 17, 10);
            graphics.drawImage(boardBg, 0, 0, 0);
            GameCanvas.resetClip(graphics);
            String digits = Integer.toString(seatProgress[mySeat]);
            int length = digits.length();
            int x = 210;
            for (int k = 0; k < length; k++) {
                int digit = Integer.parseInt(digits.substring(k, k + 1));
                GameCanvas.drawFrame(graphics, numberDigits, x, 152, 8, 10, digit);
                x += 9;
            }
        }
    }

    /**
     * Redraws all avatars after invalidate. During an incoming magic it redraws only the sender's
     * seat: the area is cleared, and the magic icon shows when revealTimer % 10 is 5..9, blinking
     * 5 frames on and 5 off.
     */
    private void paintSeats(Graphics graphics) {
        if (tilesDirty || revealing) {
            for (int seat = 0; seat < seatClosed.length; seat++) {
                if (!seatClosed[seat] && (tilesDirty || revealing && revealX == seat)) {
                    if (revealing && revealX == seat) {
                        graphics.setClip(25 + 50 * seat - 2, 236, 36, 35);
                        graphics.drawImage(boardBg, 0, 0, 0);
                        GameCanvas.resetClip(graphics);
                    } else {
                        graphics.drawImage(seatAvatars[seat], 25 + 50 * seat, 237, 0);
                        if (mySeat == seat) {
                            graphics.drawImage(selectionMark, 25 + 50 * seat - 3, 236, 0);
                        }
                        // The level badge is drawn from the seat's score.
                        GameCanvas.drawLevel(graphics, 25 + 50 * seat + 5, 227, seatScores[seat], true);
                    }
                    if (revealing && revealX == seat && revealTimer % 10 >= 5) {
                        GameCanvas.drawFrame(graphics, magicIcons, 25 + 50 * seat + 9, 246, 16, 16, revealValue);
                    }
                }
            }
            tilesDirty = false;
        }
    }

    /**
     * Full redraw each frame. Four seat rows are drawn 45 px apart from y 47: portraits for
     * occupied seats, chair frame 0 for empty seats and frame 5 for rows past the table size. Team
     * buttons appear only when teams exist and the player is not yet ready.
     */
    private void paintTeamSelect(Graphics graphics) {
        GameCanvas.clearScreen(graphics);
        GameCanvas.drawPanel(graphics, 7, 39, 226, 230);
        GameCanvas.drawFrame(graphics, titleIcon, 12, 5, 44, 30, 3);
        GameCanvas.drawOutlinedText(graphics, 26316, 16777215, 16777215, "\u7b49\u5f85\u5f00\u59cb", 62, 20, 0);
        int y = 47;
        for (int seat = 0; seat < 4; seat++) {
            graphics.setColor(12893);
            graphics.drawRect(13, y - 1, 41, 41);
            if (seat < seatClosed.length) {
                if (!seatClosed[seat]) {
                    graphics.drawImage(seatImages[seat], 14, y, 0);
                    if (seat == mySeat && !seatReady[mySeat]) {
                        graphics.drawImage(selectionMark, 36, y - 3, 0);
                    }
                    GameCanvas.drawLevel(graphics, 6, y + 2, seatScores[seat], true);
                    graphics.setColor(0);
                    GameCanvas.drawText(graphics, seatNames[seat], 64, y + 20, false);
                    if (seatReady[seat]) {
                        graphics.drawImage(readyImage, 44, y - 4, 0);
                    }
                } else {
                    GameCanvas.drawFrame(graphics, chairImage, 14, y, 40, 40, 0);
                }
            } else {
                GameCanvas.drawFrame(graphics, chairImage, 14, y, 40, 40, 5);
            }
            y += 45;
        }
        // The left soft label uses frame 0 once ready and frame 1 before.
        if (selfReady) {
            GameCanvas.drawFrame(graphics, gameOverWord, 11, 294, 57, 15, 0);
        } else {
            GameCanvas.drawFrame(graphics, gameOverWord, 11, 294, 57, 15, 1);
        }
        GameCanvas.drawFrame(graphics, gameOverWord, 172, 294, 57, 15, 2);
        if (GameCanvas.teamCount > 0 && !selfReady) {
            for (int team = 0; team < GameCanvas.teamCount; team++) {
                GameCanvas.drawFrame(graphics, gameOverTeam, 14 + team * 54, 236, 49, 26, team);
                if (team == resultCursor) {
                    graphics.drawImage(gameOverNike, 14 + team * 54 + 36, 230, 0);
                }
            }
        }
        if (GameCanvas.waiting) {
            graphics.drawImage(GameCanvas.waitingImage, 113, 225, 0);
        }
    }

    /**
     * won picks the title frame and colour. The header is redrawn when the list is hidden or
     * marked for refresh. In list view only the selected row is redrawn each frame so its label
     * can scroll; the other rows stay from the last refresh.
     */
    private void paintResult(Graphics graphics, boolean won) {
        if (!inResultView || resultRefresh) {
            GameCanvas.clearScreen(graphics);
            GameCanvas.drawPanel(graphics, 7, 39, 226, 230);
            if (won) {
                GameCanvas.drawFrame(graphics, titleIcon, 12, 5, 44, 30, 1);
                GameCanvas.drawOutlinedText(graphics, 16711680, 16777215, 16777215, "\u672c\u5c40\u80dc\u5229", 62, 20, 0);
            } else {
                GameCanvas.drawFrame(graphics, titleIcon, 12, 5, 44, 30, 2);
                GameCanvas.drawOutlinedText(graphics, 39219, 16777215, 16777215, "\u672c\u5c40\u5931\u8d25", 62, 20, 0);
            }
        }
        paintPushButton(graphics);
        if (inResultView) {
            if (resultRefresh) {
                resultRefresh = false;
                int y = 47;
                for (int seat = 0; seat < 4; seat++) {
                    graphics.setColor(12893);
                    graphics.drawRect(13, y - 1, 41, 41);
                    if (seat < resultImages.length) {
                        if (resultImages[seat] != null) {
                            graphics.drawImage(resultImages[seat], 14, y, 0);
                            if (seat == mySeat) {
                                graphics.drawImage(selectionMark, 36, y - 3, 0);
                            }
                            GameCanvas.drawLevel(graphics, 6, y + 2, resultTeams[seat], true);
                            if (resultDeltas[seat] > 0) {
                                graphics.setColor(16711680);
                            } else {
                                graphics.setColor(0);
                            }
                            GameCanvas.drawFrame(graphics, selectBg, 60, 51 + 45 * seat, 166, 32, 1);
                            graphics.setClip(66, 55 + 45 * seat, 154, 24);
                            // The selected row is skipped here because it is drawn below with its
                            // scroll offset.
                            if (seat != resultIndex) {
                                GameCanvas.drawText(graphics, resultLabels[seat], 66, 55 + 45 * seat + 12, false);
                            }
                            GameCanvas.resetClip(graphics);
                        } else {
                            GameCanvas.drawFrame(graphics, chairImage, 14, y, 40, 40, 0);
                        }
                    } else {
                        GameCanvas.drawFrame(graphics, chairImage, 14, y, 40, 40, 5);
                    }
                    y += 45;
                }
            }
            if (resultDeltas[resultIndex] > 0) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(0);
            }
            GameCanvas.drawFrame(graphics, selectBg, 60, 51 + 45 * resultIndex, 166, 32, 0);
            graphics.setClip(66, 55 + 45 * resultIndex, 154, 24);
            // textTimer stops at 11, so after a 10-frame delay a label wider than 154 px moves 4
            // px per frame until its end is about 4 px inside the clip. Example: for width 200 the
            // step to offset 52 exceeds 50 and is undone, leaving textX at 18.
            textTimer++;
            if (textTimer > 10) {
                textTimer--;
                int labelWidthPx = GameCanvas.font.stringWidth(resultLabels[resultIndex]);
                if (labelWidthPx > 154) {
                    textX -= 4;
                    if (-(textX - 66) > labelWidthPx - 154 + 4) {
                        textX += 4;
                    }
                }
            }
            GameCanvas.drawText(graphics, resultLabels[resultIndex], textX, 55 + 45 * resultIndex + 12, false);
            GameCanvas.resetClip(graphics);
            return;
        }
        // Text view: draws lines from scrollOffset, at most itemsPerPage of them, inside a 200 px
        // clip. Up and down arrows show when lines are hidden above or below.
        graphics.setClip(14, 54, 212, 200);
        graphics.setColor(2249984);
        int y = 54;
        int size = lines.size();
        int end = size;
        int more = 0;
        if (size - scrollOffset > itemsPerPage) {
            end = scrollOffset + itemsPerPage;
            more = 1;
        }
        for (int line = scrollOffset; line < end; line++) {
            graphics.drawString((String) lines.elementAt(line), 14, y, 0);
            y += GameCanvas.lineHeight;
        }
        GameCanvas.resetClip(graphics);
        if (scrollOffset > 0) {
            GameCanvas.drawScrollArrow(graphics, 113, 40, 0, true);
        }
        if (more != 0) {
            GameCanvas.drawScrollArrow(graphics, 113, 255, 1, true);
        }
    }

    /**
     * Keys are read from the GameCanvas flags in update instead.
     */
    public final void keyPressed(int keyCode) {}

    public final void keyReleased() {}

    /**
     * Marks every painted part for redraw. It also clears the magic banner, because the background
     * drawn next covers it.
     */
    public final void invalidate() {
        boardDirty = true;
        gridDirty = true;
        bannerKind = -1;
        scoreDirty = true;
        tilesDirty = true;
        redrawMagic = true;
        redrawButtons = true;
        resultRefresh = true;
    }

    /**
     * Dispatches on the numeric message type. Only the start message builds state; the others
     * update progress, queue magic or news, or end the game. Most fields inside data are single
     * chars holding numbers, not digit text.
     */
    public final void onMessage(int type, String data) {
        switch (type) {
            case 142000:
                {
                    // Seat arrays, portraits and the phrase list are built only for the first
                    // start message; later rounds at the same table reuse them.
                    if (!initialized) {
                        GameClient.changeScene((byte) 1, "\u6b63\u5728\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u7a0d\u5019\u2026", null);
                        if (GameClient.soundOn) {
                            GameClient.playSound();
                        }
                        seatImages = new Image[GameCanvas.tableSize];
                        seatAvatars = new Image[GameCanvas.tableSize];
                        seatNames = new String[GameCanvas.tableSize];
                        seatScores = new int[GameCanvas.tableSize];
                        seatDeltas = new int[GameCanvas.tableSize];
                        seatTeams = new int[GameCanvas.tableSize];
                        seatClosed = new boolean[GameCanvas.tableSize];
                        seatReady = new boolean[GameCanvas.tableSize];
                        seatProgress = new int[GameCanvas.tableSize];
                        seatLabels = new String[GameCanvas.tableSize];
                        // mySeat is the seat within the table. For example, tableSize 4 and
                        // seatIndex 10 give table 2 and mySeat 2, and the seats are read from
                        // seatInfos 8..11.
                        int table = GameCanvas.seatIndex / GameCanvas.tableSize;
                        mySeat = GameCanvas.seatIndex - table * GameCanvas.tableSize;
                        boardBg = GameCanvas.loadImage("llk_bg");
                        chairImage = GameCanvas.loadImage("room_chair_small");
                        int seat = 0;
                        for (int index = table * GameCanvas.tableSize; index < table * GameCanvas.tableSize + GameCanvas.tableSize; index++) {
                            // A seat info of "0" marks an empty seat. Otherwise fields 11, 7, 18
                            // and 15 give name, score, team and avatar.
                            if (!GameCanvas.seatInfos[index].equals("0")) {
                                seatClosed[seat] = false;
                                seatNames[seat] = GameCanvas.getField(GameCanvas.seatInfos[index], 11);
                                seatScores[seat] = Integer.parseInt(GameCanvas.getField(GameCanvas.seatInfos[index], 7));
                                seatTeams[seat] = Integer.parseInt(GameCanvas.getField(GameCanvas.seatInfos[index], 18));
                                // Portraits are composed once into offscreen images: a 40 px chair
                                // frame chosen by team with the avatar over it, and a 34 px avatar
                                // over a piece of the board background.
                                Image image = Image.createImage(40, 40);
                                Graphics graphics = image.getGraphics();
                                GameCanvas.drawTile(graphics, chairImage, 0, 0, 40, 40, seatTeams[seat]);
                                GameCanvas.drawAvatar(graphics, 2, 3, GameCanvas.getField(GameCanvas.seatInfos[index], 15));
                                seatImages[seat] = image;
                                Image avatar = Image.createImage(34, 34);
                                Graphics avatarGraphics = avatar.getGraphics();
                                avatarGraphics.drawImage(boardBg, -8, -238, 0);
                                GameCanvas.drawAvatar(avatarGraphics, 0, 0, GameCanvas.getField(GameCanvas.seatInfos[index], 15));
                                seatAvatars[seat] = avatar;
                            } else {
                                seatClosed[seat] = true;
                            }
                            seat++;
                        }
                        itemsPerPage = 200 / GameCanvas.lineHeight;
                        // seatInfos is dropped once read; later seat changes arrive through
                        // onSeatUpdate.
                        GameClient.releaseArray(GameCanvas.seatInfos);
                        GameCanvas.seatInfos = null;
                    }
                    GameCanvas.resource = null;
                    random = null;
                    // Char 0 seeds the board generator and char 1 caps the bonus items per round.
                    random = new Random(data.charAt(0));
                    maxBonus = (byte) data.charAt(1);
                    if (!initialized) {
                        initialized = true;
                        // Char 2 counts the phrases, which start at index 4 and each end with char
                        // 65534. Every phrase gets its index and a dot in front, so the first
                        // becomes "0." plus its text.
                        char count = data.charAt(2);
                        Overlay.phrases = new String[count];
                        int start = 4;
                        for (int k = 0; k < count; k++) {
                            int end = data.indexOf(65534, start);
                            Overlay.phrases[k] = new StringBuffer().append("").append(k).append(".")
                                    .append(data.substring(start, end)).toString();
                            start = end + 1;
                        }
                    }
                    String[] names = {"\u4e1c\u5bb6", "\u5357\u5bb6", "\u897f\u5bb6", "\u5317\u5bb6"};
                    // Seat labels are rebuilt every round from current scores. The local seat and
                    // empty seats get null so nextLabel skips them.
                    for (int seat = 0; seat < seatClosed.length; seat++) {
                        if (!seatClosed[seat] && seat != mySeat) {
                            seatLabels[seat] = (GameCanvas.useSeatNames ? names[seat] : String.valueOf(seat + 1).concat("\u53f7")).concat("\uff1a")
                                    .concat(seatNames[seat]).concat(" \u79ef\u5206").concat(String.valueOf(seatScores[seat]))
                                    .concat(" ").concat(GameClient.rankTitle(seatScores[seat]));
                        } else {
                            seatLabels[seat] = null;
                        }
                    }
                    System.gc();
                    Thread.yield();
                    // State 0 makes the next update deal the board.
                    state = 0;
                    GameClient.changeScene((byte) 18, null, null);
                    return;
                }
            case 142010:
                onGameOver(data, true);
                return;
            case 142011:
                onGameOver(data, false);
                return;
            case 142030:
                {
                    char seat;
                    // Progress of another seat: char 0 is the seat, char 1 the value. The local
                    // seat is ignored because onPairRemoved counts it locally, and out-of-range
                    // seats are dropped.
                    if ((seat = data.charAt(0)) != mySeat && seat < seatProgress.length) {
                        seatProgress[seat] = data.charAt(1);
                    }
                    scoreDirty = true;
                    return;
                }
            case 142040:
                // Magic aimed at the local seat from another seat is queued as a two-char string
                // of sender and kind, and only while playing. Kinds above 4 are ignored.
                if (state == 1) {
                    char sender = data.charAt(0);
                    char target;
                    if ((target = data.charAt(1)) == mySeat && sender != mySeat) {
                        char kind = data.charAt(2);
                        if (kind > 4) {
                            return;
                        }
                        pendingPairs.addElement(new StringBuffer().append(String.valueOf((char) sender)).append((char) kind)
                                .toString());
                    }
                    return;
                }
                break;
            case 142100:
                // Queued news is picked up by updateNotice when the bar is free.
                Overlay.newsQueue.addElement(data);
                break;
            default:
                break;
        }
    }

    /**
     * Converts the start time to seconds played, unless finishGame already did. It then applies
     * the score and bonus lists to seats and to the player's totals, copies the seat arrays for
     * the list view, and prepares the texts for the result screen.
     */
    private synchronized void onGameOver(String data, boolean won) {
        if (state == 1) {
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        }
        if (won) {
            state = 3;
            winCount++;
        } else {
            state = 4;
            lossCount++;
        }
        if (GameClient.soundOn) {
            GameClient.stopSound();
        }
        // data holds three parts split by char 65534: score entries, bonus entries and extra text.
        // Each entry ends with char 65533.
        int firstSep = data.indexOf(65534);
        int secondSep = data.indexOf(65534, firstSep + 1);
        String scores = data.substring(0, firstSep);
        String bonuses = data.substring(firstSep + 1, secondSep);
        extraText = data.substring(secondSep + 1);
        int end;
        // Score entry: seat, sign (char 0 means a gain), amount. Example: chars 1, 0, 12 add 12 to
        // seat 1 and set its delta to 12; a non-zero sign would subtract 12 and set -12.
        for (int start = 0; (end = scores.indexOf(65533, start)) != -1; start = end + 1) {
            String entry = scores.substring(start, end);
            char seat = entry.charAt(0);
            if (seat >= seatScores.length || seat >= seatDeltas.length) {
                continue;
            }
            char sign = entry.charAt(1);
            char amount = entry.charAt(2);
            if (sign == '\0') {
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
                    // The player's total is clamped at 0; seat scores are not.
                    if (GameClient.totalScore < 0) {
                        GameClient.totalScore = 0;
                    }
                    GameClient.losses++;
                    GameClient.gamesPlayed++;
                }
            }
        }
        resultLabels = new String[seatImages.length];
        char bonusScore = '\0';
        char bonusCoins = '\0';
        // Bonus entry: seat, sign, amount, then coins at index 4. A positive gain adds "(+amount)"
        // to the label and to the seat score. The local seat's amount and coins are kept for the
        // bonus text whatever the sign.
        for (int start = 0; (end = bonuses.indexOf(65533, start)) != -1; start = end + 1) {
            String entry = bonuses.substring(start, end);
            char seat = entry.charAt(0);
            if (seat >= resultLabels.length || seat >= seatScores.length) {
                continue;
            }
            char sign = entry.charAt(1);
            char amount = entry.charAt(2);
            char coins = entry.charAt(4);
            if (sign == '\0' && amount > '\0') {
                resultLabels[seat] = new StringBuffer().append("(+").append((int) amount).append(")").toString();
                seatScores[seat] += amount;
            }
            if (seat == mySeat) {
                bonusScore = amount;
                bonusCoins = coins;
                GameClient.coins += coins;
                GameClient.roundCoins += coins;
            }
        }
        // The result arrays are new copies, so seat updates that replace entries later do not
        // change the list shown.
        resultImages = new Image[seatImages.length];
        System.arraycopy(seatImages, 0, resultImages, 0, seatImages.length);
        resultTeams = new int[seatScores.length];
        System.arraycopy(seatScores, 0, resultTeams, 0, seatScores.length);
        resultDeltas = new int[seatDeltas.length];
        System.arraycopy(seatDeltas, 0, resultDeltas, 0, seatDeltas.length);
        // Each label holds name, delta, the optional bonus and then the score after bonuses.
        for (int seat = 0; seat < resultLabels.length; seat++) {
            resultLabels[seat] = new StringBuffer().append(seatNames[seat]).append(" \u5f97\u5206").append(seatDeltas[seat])
                    .append(resultLabels[seat] == null ? "" : resultLabels[seat]).append(" \u79ef\u5206").append(seatScores[seat]).toString();
        }
        for (int seat = 0; seat < seatReady.length; seat++) {
            seatReady[seat] = false;
        }
        // Team numbers start at 1, so the team cursor is the local team minus 1.
        resultCursor = seatTeams[mySeat] - 1;
        // With no extra text and no positive bonus, the statistics go straight into lines.
        // Otherwise the extra and bonus text is shown first, and the statistics appear after the
        // first key press.
        if (extraText.equals("") && bonusScore <= '\0' && bonusCoins <= '\0') {
            hasTextPending = false;
        } else {
            String text = "";
            hasTextPending = true;
            if (!extraText.equals("")) {
                text = new StringBuffer().append(text).append("\u63d0\u793a\uff1a").append(extraText)
                        .toString();
            }
            if (bonusScore > '\0' || bonusCoins > '\0') {
                text = new StringBuffer().append(text)
                        .append("\n\u672c\u5c40\u5956\u52b1\uff1a")
                        .toString();
            }
            if (bonusScore > '\0') {
                text = new StringBuffer().append(text).append("\n\u79ef\u5206 +").append((int) bonusScore).toString();
            }
            if (bonusCoins > '\0') {
                text = new StringBuffer().append(text).append("\n\u91d1\u5e01 +").append((int) bonusCoins).toString();
            }
            GameCanvas.wrapText(text, lines, 212);
        }
        // For example, 125 s gives 2 minutes 5 seconds.
        int minutes = (int) (startTime / 60L);
        int seconds = (int) (startTime % 60L);
        resultText = new StringBuffer().append("\u7528\u65f6\uff1a").append(minutes)
                .append("\u5206").append(seconds).append("\u79d2\n\u4f7f\u7528\u9b54\u6cd5\uff1a").append(usedMagicCount)
                .append("\n\u53d7\u5230\u9b54\u6cd5\uff1a").append(receivedMagicCount)
                .append("\n\u5171").append(winCount + lossCount)
                .append("\u5c40 \u80dc").append(winCount).append("\u5c40 \u8d1f").append(lossCount)
                .append("\u5c40").toString();
        if (!hasTextPending) {
            GameCanvas.wrapText(resultText, lines, 212);
        }
    }

    /**
     * Resets all per-round state and deals a new board. It needs the seat arrays and random built
     * by the start message.
     */
    private void startGame() {
        invalidate();
        scrollOffset = 0;
        lines.removeAllElements();
        // Setting labelIndex to the last seat makes nextLabel begin its search at seat 0.
        labelIndex = seatLabels.length - 1;
        nextLabel();
        extraText = null;
        resultCursor = 0;
        selfReady = false;
        GameCanvas.waiting = false;
        hasTextPending = false;
        inResultView = false;
        usedMagicCount = 0;
        receivedMagicCount = 0;
        startTime = System.currentTimeMillis();
        resultText = null;
        resultIndex = 0;
        textX = 66;
        flashActive = false;
        GameCanvas.resetKeys(false);
        bannerKind = -1;
        autoFireTimer = 0;
        revealTimer = 0;
        revealing = false;
        pendingPairs.removeAllElements();
        netTimer = 0;
        Overlay.newsQueue.removeAllElements();
        Overlay.newsText = null;
        Overlay.newsActive = false;
        Overlay.phraseIndex = 0;
        Overlay.chatActive = false;
        Overlay.chatText = null;
        Overlay.chatQueue.removeAllElements();
        for (int seat = 0; seat < seatProgress.length; seat++) {
            seatProgress[seat] = 0;
        }
        for (int slot = 0; slot < 5; slot++) {
            magicSlots[slot] = -1;
        }
        phase = 0;
        pendingRemovals = 0;
        removalTimer = 0;
        blockActive = false;
        blockTimer = 0;
        sweepActive = false;
        sweepTimer = 0;
        anyPairMode = false;
        anyPairTimer = 0;
        reshuffleRequested = false;
        cursorCol = 3;
        cursorRow = 3;
        prevCol = 0;
        prevRow = 0;
        matchCol1 = -1;
        matchRow1 = -1;
        matchCol2 = -1;
        matchRow2 = -1;
        bonusCount = 0;
        pathCells.removeAllElements();
        gridDirty = true;
        swapPending = false;
        animating = false;
        vanishTick = 0;
        introPlaying = true;
        // The unsigned shift keeps nextInt non-negative, so % n gives 0..n-1; every random index
        // here uses this idiom. A roll below 25 picks layout 0, 25 to 74 layout 1, and the rest
        // layout 2.
        int roll = (random.nextInt() >>> 1) % 100;
        int kindCount = 0;
        int pairTarget = 0;
        int pairsDone = 0;
        int layout;
        if (roll >= 0 && roll < 25) {
            layout = 0;
        } else if (roll >= 25 && roll < 75) {
            layout = 1;
        } else {
            layout = 2;
        }
        // Each layout exactly fills the 64 playable cells. Layout 0 places 16 kinds four times
        // each. Layout 1 first completes 10 kinds at two tiles, then fills 44 cells with the other
        // 11 kinds at up to four each. Layout 2 places all 32 kinds twice. Every kind thus appears
        // an even number of times.
        switch (layout) {
            case 0:
                kindCount = 16;
                pairTarget = 0;
                pairsDone = 1;
                break;
            case 1:
                kindCount = 21;
                pairTarget = 10;
                break;
            case 2:
                kindCount = 32;
                pairTarget = 32;
                break;
            default:
                break;
        }
        byte[] kinds = new byte[kindCount];
        // Pick kindCount distinct tile kinds out of 32, retrying any kind already used.
        boolean[] used = new boolean[32];
        for (int k = 0; k < kindCount; k++) {
            kinds[k] = (byte) ((random.nextInt() >>> 1) % 32);
            while (used[kinds[k]]) {
                kinds[k] = (byte) ((random.nextInt() >>> 1) % 32);
            }
            used[kinds[k]] = true;
        }
        byte[] counts = new byte[kindCount];
        byte pairedKinds = 0;
        // Fills from the bottom-right corner; border cells get -1.
        for (int row = 9; row >= 0; row--) {
            cells: for (int col = 9; col >= 0; col--) {
                if (row != 0 && row != 9 && col != 0 && col != 9) {
                    byte pick;
                    do {
                        pick = (byte) ((random.nextInt() >>> 1) % kindCount);
                        // the first kinds are placed exactly twice, the rest up to four times
                        if (counts[pick] < 2 && pairsDone == 0) {
                            counts[pick]++;
                            grid[row][col] = kinds[pick];
                            // A kind that reaches two tiles is retired as -1, so the loop
                            // condition below never accepts it again.
                            if (counts[pick] == 2) {
                                pairedKinds++;
                                kinds[pick] = -1;
                                if (pairedKinds >= pairTarget) {
                                    pairsDone = 1;
                                }
                            }
                            continue cells;
                        }
                    } while (counts[pick] >= 4 || kinds[pick] == -1);
                    // Reached only after the pairing phase, with a kind that is not retired and
                    // has fewer than four tiles.
                    counts[pick]++;
                    grid[row][col] = kinds[pick];
                } else {
                    grid[row][col] = -1;
                }
            }
        }
        clearBonus();
        // A deal with no removable pair is shuffled until one exists.
        if (findMatch() == null) {
            shuffle();
        }
    }

    /**
     * Draws the banner of the latest magic at tick 1 of its effect, or while the board reveal
     * runs. The banner stays on screen because the text bar is not redrawn while bannerKind is
     * set. Once the effect has ended, invalidate clears bannerKind and repaints everything.
     */
    private void paintMagicEffect(Graphics graphics) {
        if (bannerKind != -1) {
            // Kinds 1, 2 and 3 follow the block, cover and reveal flags; kinds 0 and 4 follow
            // flashActive and any-pair mode.
            if (bannerKind != 0 && bannerKind != 4) {
                if (blockActive && blockTimer == 1 || sweepActive && sweepTimer == 1 || introPlaying) {
                    paintMagicBanner(graphics, bannerKind);
                    return;
                }
                if (!blockActive && !sweepActive && !introPlaying) {
                    invalidate();
                }
            } else {
                if (flashActive && sendTimer == 1 || anyPairMode && anyPairTimer == 1) {
                    paintMagicBanner(graphics, bannerKind);
                    return;
                }
                if (!flashActive && !anyPairMode) {
                    invalidate();
                    return;
                }
            }
        }
    }

    /**
     * Draws three nested bars, in one colour set for kinds 1 to 3 and another for 0 and 4. The
     * frame image and the kind's name follow, centred at x 120. Nothing is drawn in phrase mode,
     * which owns the bar.
     */
    private void paintMagicBanner(Graphics graphics, int kind) {
        if (phase != 2) {
            if (bannerKind != 0 && bannerKind != 4) {
                graphics.setColor(14032128);
                graphics.fillRect(39, 283, 162, 22);
                graphics.setColor(16711692);
                graphics.fillRect(39, 287, 162, 14);
                graphics.setColor(16731220);
                graphics.fillRect(39, 290, 162, 8);
            } else {
                graphics.setColor(5363200);
                graphics.fillRect(39, 283, 162, 22);
                graphics.setColor(9502464);
                graphics.fillRect(39, 287, 162, 14);
                graphics.setColor(11665228);
                graphics.fillRect(39, 290, 162, 8);
            }
            graphics.drawImage(magicBg, 36, 280, 0);
            String text = null;
            switch (kind) {
                case 0:
                    text = "\u81ea\u52a8\u6d88\u9664";
                    break;
                case 1:
                    text = "\u589e\u52a0\u969c\u788d";
                    break;
                case 2:
                    text = "\u906e\u6321\u4e00\u884c";
                    break;
                case 3:
                    text = "\u91cd\u65b0\u6d17\u724c";
                    break;
                case 4:
                    text = "\u4efb\u610f\u8fde\u63a5";
                    break;
                default:
                    break;
            }
            GameCanvas.drawOutlinedText(graphics, 5376883, 16777215, 16777215, text, 120, 294, 17);
        }
    }

    /**
     * Soft key icons: frames 0 and 1 on the board, 2 and 3 while choosing a target or a phrase.
     * Each icon area is first cleared with the background.
     */
    private void paintButtons(Graphics graphics) {
        if (redrawButtons) {
            redrawButtons = false;
            graphics.setClip(12, 283, 21, 21);
            graphics.drawImage(boardBg, 0, 0, 0);
            graphics.setClip(207, 283, 21, 21);
            graphics.drawImage(boardBg, 0, 0, 0);
            GameCanvas.resetClip(graphics);
            if (phase == 0) {
                GameCanvas.drawFrame(graphics, buttonImage, 12, 283, 21, 21, 0);
                GameCanvas.drawFrame(graphics, buttonImage, 207, 283, 21, 21, 1);
                return;
            }
            if (phase == 1 || phase == 2) {
                GameCanvas.drawFrame(graphics, buttonImage, 12, 283, 21, 21, 2);
                GameCanvas.drawFrame(graphics, buttonImage, 207, 283, 21, 21, 3);
            }
        }
    }

    /**
     * Draws the five slots 27 px apart from y 19. While a target is being chosen it re-sets
     * redrawMagic so the column repaints every frame. Slot 0 is framed during blinkTimer 0..4 of
     * each 11-frame cycle.
     */
    private void paintMagicSlots(Graphics graphics) {
        if (redrawMagic) {
            redrawMagic = false;
            graphics.setClip(206, 14, 26, 134);
            graphics.drawImage(boardBg, 0, 0, 0);
            int y = 19;
            for (int slot = 0; slot < 5; slot++) {
                if (magicSlots[slot] != -1) {
                    GameCanvas.drawFrame(graphics, magicIcons, 211, y, 16, 16, magicSlots[slot]);
                }
                y += 27;
            }
            GameCanvas.resetClip(graphics);
            if (phase == 1) {
                if (blinkTimer >= 0 && blinkTimer < 5) {
                    graphics.setColor(16711680);
                    graphics.drawRect(209, 17, 19, 19);
                }
                redrawMagic = true;
            }
        }
    }

    /**
     * Called when local progress reaches 64. It leaves play for state 2, converts startTime to
     * elapsed seconds once, and sends a message. onGameOver then sees state 2 and skips the time
     * conversion.
     */
    private synchronized void finishGame() {
        if (state == 1) {
            state = 2;
        }
        scoreDirty = true;
        bannerKind = -1;
        if (state == 2) {
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        }
        GameClient.send("");
    }

    /**
     * Applies a magic kind to the local board: 0 and 4 help, 1 to 3 hinder. It sets bannerKind so
     * paintMagicEffect shows the kind's name. Callers are useMagic, for magic applied to the local
     * seat, and updateIncomingMagic, for magic received.
     */
    private void applyMagic(int kind) {
        invalidate();
        bannerKind = (byte) kind;
        switch (kind) {
            case 0:
                {
                    // remove a matching pair automatically
                    String match = findMatch();
                    // findMatch returns the grid row and column as two chars.
                    hintRow1 = (byte) match.charAt(0);
                    hintCol1 = (byte) match.charAt(1);
                    byte tile = grid[hintRow1][hintCol1];
                    // The partner is the first other playable cell of the same kind scanning from
                    // the bottom-right, not necessarily one connected to it.
                    int row = 9;
                    search: while (row >= 0) {
                        int col = 9;
                        while (true) {
                            if (col < 0) {
                                row--;
                                continue search;
                            }
                            if (row != 0 && row != 9 && col != 0 && col != 9 && grid[row][col] == tile && (row != hintRow1 || col != hintCol1)) {
                                hintRow2 = (byte) row;
                                hintCol2 = (byte) col;
                                break;
                            }
                            col--;
                        }
                        break;
                    }
                    grid[hintRow1][hintCol1] = -1;
                    grid[hintRow2][hintCol2] = -1;
                    // bonusItems uses cursor coordinates, hence the minus 1. Bonuses on the
                    // removed cells go into free magic slots.
                    if (bonusItems[hintRow1 - 1][hintCol1 - 1] != -1) {
                        addMagic(bonusItems[hintRow1 - 1][hintCol1 - 1]);
                        bonusItems[hintRow1 - 1][hintCol1 - 1] = -1;
                    }
                    if (bonusItems[hintRow2 - 1][hintCol2 - 1] != -1) {
                        addMagic(bonusItems[hintRow2 - 1][hintCol2 - 1]);
                        bonusItems[hintRow2 - 1][hintCol2 - 1] = -1;
                    }
                    // The cells are already cleared; update credits the pair after the vanish
                    // animation.
                    pendingRemovals++;
                    playSound();
                    sendTimer = 0;
                    flashActive = true;
                    return;
                }
            case 1:
                // Acts only when local progress is above 0, and takes 2 from it.
                if (seatProgress[mySeat] > 0) {
                    // block the first and the last empty cell
                    seatProgress[mySeat] -= 2;
                    scoreDirty = true;
                    // Highlight 1 is the first empty playable cell scanning from the top-left,
                    // highlight 2 the last one. With a single empty cell, both are the same cell.
                    int firstRow = 1;
                    first: while (firstRow < 9) {
                        int col = 1;
                        while (true) {
                            if (col >= 9) {
                                firstRow++;
                                continue first;
                            }
                            if (grid[firstRow][col] == -1) {
                                highlightCol1 = (byte) col;
                                highlightRow1 = (byte) firstRow;
                                break;
                            }
                            col++;
                        }
                        break;
                    }
                    int lastRow = 8;
                    last: while (lastRow >= 1) {
                        int col = 8;
                        while (true) {
                            if (col < 1) {
                                lastRow--;
                                continue last;
                            }
                            if (grid[lastRow][col] == -1) {
                                highlightCol2 = (byte) col;
                                highlightRow2 = (byte) lastRow;
                                break;
                            }
                            col--;
                        }
                        break;
                    }
                    // update turns both cells into blocked cells (32) after the blinking
                    // countdown.
                    blockActive = true;
                    return;
                }
                break;
            case 2:
                // Covers a random row 0..7 for 101 frames.
                sweepRow = (byte) ((random.nextInt() >>> 1) % 8);
                sweepTimer = 0;
                sweepActive = true;
                gridDirty = true;
                return;
            case 3:
                // update reshuffles on the next frame without another effect pending. introPlaying
                // blocks input and hides the tiles until the reveal replays.
                reshuffleRequested = true;
                introPlaying = true;
                return;
            case 4:
                // For 101 frames, any two equal tiles are removable without a path.
                anyPairTimer = 0;
                anyPairMode = true;
                sendTimer = 0;
                flashActive = true;
                break;
            default:
                break;
        }
    }

    /**
     * Puts the kind into the first empty slot. When all five slots are full, the item is lost.
     */
    private void addMagic(int kind) {
        for (int slot = 0; slot < 5; slot++) {
            if (magicSlots[slot] == -1) {
                magicSlots[slot] = (byte) kind;
                redrawMagic = true;
                return;
            }
        }
    }

    private void updateTimers() {
        if (flashActive) {
            sendTimer++;
            if (sendTimer > 40) {
                sendTimer = 0;
                flashActive = false;
            }
        }
        // With automatic magic on, slot 0 is spent every 16 frames on the automatic target.
        if (GameClient.autoMagic) {
            autoFireTimer++;
            if (autoFireTimer > 15) {
                autoFireTimer = 0;
                if (magicSlots[0] != -1) {
                    useMagic(-1);
                }
            }
        }
        // Every 101 frames the local progress is sent as one char after "42030".
        netTimer++;
        if (netTimer > 100) {
            netTimer = 0;
            GameClient.send(new StringBuffer().append("42030").append((char) seatProgress[mySeat]).toString());
        }
        blinkTimer++;
        if (blinkTimer > 10) {
            blinkTimer = 0;
        }
        // Selector animation: frame 0 for ticks 0..2 of each 7-tick cycle.
        flickerTick++;
        if (flickerTick > 6) {
            flickerTick = 0;
        }
        pulseTick++;
        if (pulseTick > 12) {
            pulseTick = 0;
        }
        // Bonus icons pulse: phase 0 for ticks 0..5, phase 1 for ticks 6..12.
        if (pulseTick >= 0 && pulseTick < 6) {
            pulsePhase = 0;
            return;
        }
        pulsePhase = 1;
    }

    /**
     * Reads keys only after the reveal has enabled input. Phase 0 moves and selects on the board,
     * phase 1 chooses a target for slot 0, and phase 2 chooses a chat phrase.
     */
    private void handleInput() {
        if (inputEnabled) {
            if (phase == 0) {
                if (GameCanvas.keyUp || GameCanvas.keyDown || GameCanvas.keyLeft || GameCanvas.keyRight) {
                    // Remember the old cell so paintPrevCursor can erase the selector there.
                    prevCol = cursorCol;
                    prevRow = cursorRow;
                    if (GameClient.soundOn) {
                        GameClient.stopSound();
                    }
                }
                // The cursor wraps at the edges; for example, left from column 0 goes to column 7.
                if (GameCanvas.keyLeft) {
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 7;
                    }
                } else if (GameCanvas.keyRight) {
                    cursorCol++;
                    if (cursorCol > 7) {
                        cursorCol = 0;
                    }
                } else if (GameCanvas.keyUp) {
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = 7;
                    }
                } else if (GameCanvas.keyDown) {
                    cursorRow++;
                    if (cursorRow > 7) {
                        cursorRow = 0;
                    }
                } else if (GameCanvas.keyFire) {
                    // With a tile already selected, fire on another non-empty cell asks
                    // updateBoard to test the pair. Otherwise fire selects the tile, and the
                    // previous selection is kept in matchCol2 so its frame can be erased.
                    if (matchCol1 != -1 && matchRow1 != -1) {
                        if (grid[cursorRow + 1][cursorCol + 1] != -1) {
                            swapPending = true;
                        }
                    } else if (grid[cursorRow + 1][cursorCol + 1] != -1) {
                        matchCol2 = matchCol1;
                        matchRow2 = matchRow1;
                        matchCol1 = cursorCol;
                        matchRow1 = cursorRow;
                    }
                }
                if (GameCanvas.keyLeftSoft) {
                    if (GameClient.autoMagic) {
                        // Automatic magic forbids manual sending, so a notice is shown instead.
                        GameClient.showMessage(new StringBuffer().append(String.valueOf('\0')).append('\0')
                                .append("\u5f53\u524d\u8bbe\u7f6e\u4e3a\u81ea\u52a8\u53d1\u9001\u9b54\u6cd5\uff01\u4e0d\u80fd\u624b\u52a8\u53d1\u9001\uff01")
                                .toString());
                        return;
                    }
                    phase = 1;
                    redrawButtons = true;
                    redrawMagic = true;
                    return;
                }
                if (GameCanvas.keyRightSoft) {
                    phase = 2;
                    invalidate();
                    redrawButtons = true;
                    return;
                }
            } else if (phase == 2) {
                // phraseIndex is clamped to the list bounds.
                if (GameCanvas.keyLeft) {
                    Overlay.phraseIndex--;
                    if (Overlay.phraseIndex < 0) {
                        Overlay.phraseIndex = 0;
                        return;
                    }
                } else if (GameCanvas.keyRight) {
                    Overlay.phraseIndex++;
                    if (Overlay.phraseIndex > Overlay.phrases.length - 1) {
                        Overlay.phraseIndex = (byte) (Overlay.phrases.length - 1);
                        return;
                    }
                } else {
                    if (GameCanvas.keyFire || GameCanvas.keyLeftSoft) {
                        // Sends "42100" followed by the phrase index as one char.
                        GameClient.send(new StringBuffer().append("42100").append((char) Overlay.phraseIndex).toString());
                        phase = 0;
                        redrawButtons = true;
                        return;
                    }
                    if (GameCanvas.keyRightSoft) {
                        phase = 0;
                        redrawButtons = true;
                        return;
                    }
                }
            } else if (phase == 1) {
                // 49 to 52 are the MIDP key codes of digits 1 to 4, targeting seats 0 to 3 when
                // open. The length checks cover tables with fewer seats.
                if (GameCanvas.keyCode == 49) {
                    if (!seatClosed[0]) {
                        useMagic(0);
                        return;
                    }
                } else if (GameCanvas.keyCode == 50) {
                    if (!seatClosed[1]) {
                        useMagic(1);
                        return;
                    }
                } else if (GameCanvas.keyCode == 51) {
                    if (seatClosed.length > 2 && !seatClosed[2]) {
                        useMagic(2);
                        return;
                    }
                } else if (GameCanvas.keyCode == 52) {
                    if (seatClosed.length > 3 && !seatClosed[3]) {
                        useMagic(3);
                        return;
                    }
                } else {
                    // Fire and left soft let useMagic pick the target.
                    if (GameCanvas.keyFire) {
                        useMagic(-1);
                        return;
                    }
                    if (GameCanvas.keyLeftSoft) {
                        useMagic(-1);
                        return;
                    }
                    if (GameCanvas.keyRightSoft) {
                        phase = 0;
                        redrawButtons = true;
                        redrawMagic = true;
                    }
                }
            }
        }
    }

    // target -1 picks the leading opponent, or the local player for helpful magic
    private void useMagic(int target) {
        // Always spends slot 0. An explicit seat other than the local one only sends the message;
        // the local seat, or a helpful kind with automatic targeting, is also applied here.
        if (magicSlots[0] != -1) {
            if (target == -1) {
                if (magicSlots[0] != 0 && magicSlots[0] != 4) {
                    int best = 0;
                    int bestSeat = 0;
                    for (int seat = 0; seat < seatClosed.length; seat++) {
                        // Opponents are open seats other than the local one whose team differs
                        // from ours or is 0 or 1. Using >= makes the last seat with the highest
                        // progress win a tie. If no seat qualifies, seat 0 is used.
                        if (!seatClosed[seat] && seat != mySeat && (seatTeams[seat] != seatTeams[mySeat] || seatTeams[seat] == 1 || seatTeams[seat] == 0) && seatProgress[seat] >= best) {
                            best = seatProgress[seat];
                            bestSeat = seat;
                        }
                    }
                    target = bestSeat;
                } else {
                    applyMagic(magicSlots[0]);
                    target = mySeat;
                }
            } else if (target == mySeat) {
                applyMagic(magicSlots[0]);
            }
            // The message "42040" carries target seat and kind as chars, and is sent only while
            // playing.
            if (state == 1) {
                GameClient.send(new StringBuffer().append("42040").append((char) target).append((char) magicSlots[0]).toString());
            }
            // Shift the queue left so the next item moves into slot 0; for example, [2,4,-1,-1,-1]
            // becomes [4,-1,-1,-1,-1].
            for (int slot = 0; slot < magicSlots.length - 1; slot++) {
                magicSlots[slot] = magicSlots[slot + 1];
            }
            magicSlots[magicSlots.length - 1] = -1;
            usedMagicCount++;
        }
        // The target phase ends even when slot 0 was empty.
        phase = 0;
        redrawButtons = true;
        redrawMagic = true;
    }

    /**
     * Plays the link sound when sound is on. The player is created on first use and reused;
     * exceptions are only printed.
     */
    private void playSound() {
        if (GameClient.soundOn) {
            if (musicPlayer == null) {
                musicPlayer = GameClient.createPlayer("llk_link", 1);
            }
            try {
                if (musicPlayer != null) {
                    musicPlayer.start();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Applies a seat change by action code. 0 fills the seat as not ready; 2 empties it and moves
     * the scrolling label to another seat; 4 and 5 refill it as ready or not ready. Any change to
     * the local seat ends the wait for a reply.
     */
    public final void onSeatUpdate(int seat, String info, int action) {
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
                    seatClosed[seat] = true;
                    seatImages[seat] = null;
                    seatAvatars[seat] = null;
                    seatNames[seat] = null;
                    seatTeams[seat] = 0;
                    seatReady[seat] = false;
                    seatLabels[seat] = null;
                    invalidate();
                    nextLabel();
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
                default:
                    break;
            }
        }
    }

    /**
     * Reads name, score and team from fields 11, 7 and 18 of the seat info. It rebuilds both
     * portrait images with the avatar from field 15, the same way the start message does.
     */
    private void setSeat(int seat, String info) {
        GameCanvas.resource = GameClient.loadResource();
        seatClosed[seat] = false;
        seatNames[seat] = GameCanvas.getField(info, 11);
        seatScores[seat] = Integer.parseInt(GameCanvas.getField(info, 7));
        seatTeams[seat] = Integer.parseInt(GameCanvas.getField(info, 18));
        Image image = Image.createImage(40, 40);
        Graphics graphics = image.getGraphics();
        GameCanvas.drawTile(graphics, chairImage, 0, 0, 40, 40, seatTeams[seat]);
        GameCanvas.drawAvatar(graphics, 2, 3, GameCanvas.getField(info, 15));
        seatImages[seat] = null;
        seatImages[seat] = image;
        Image avatar = Image.createImage(34, 34);
        Graphics avatarGraphics = avatar.getGraphics();
        avatarGraphics.drawImage(boardBg, -8, -238, 0);
        GameCanvas.drawAvatar(avatarGraphics, 0, 0, GameCanvas.getField(info, 15));
        seatAvatars[seat] = null;
        seatAvatars[seat] = avatar;
        System.gc();
        Thread.yield();
    }

    /**
     * Restarts the scroll at x 198 and moves labelIndex to another seat with a label, searching
     * forward and wrapping to seat 0 once. Example: with four seats, labels at 1 and 2, and
     * labelIndex 2, seat 3 is null, so the scan wraps and picks seat 1. The width is measured for
     * the end test in paintTextBar.
     */
    private void nextLabel() {
        labelX = 198;
        int wrapped = 0;
        for (int idx = labelIndex; idx < seatLabels.length; idx++) {
            if (seatLabels[idx] != null && labelIndex != idx) {
                labelIndex = idx;
                break;
            }
            if (idx == seatLabels.length - 1 && wrapped == 0) {
                wrapped = 1;
                idx = -1;
                labelIndex = seatLabels.length - 1;
            }
        }
        if (seatLabels[labelIndex] != null) {
            labelWidth = GameCanvas.font.stringWidth(seatLabels[labelIndex]);
        }
        labelTick = 0;
    }

    /**
     * Animates the continue button: frame 0 for iconFrame 0..5, frame 1 for 6..10.
     */
    private void paintPushButton(Graphics graphics) {
        iconFrame++;
        if (iconFrame > 10) {
            iconFrame = 0;
        }
        graphics.setColor(8433872);
        graphics.fillRect(109, 280, 22, 32);
        GameCanvas.drawFrame(graphics, pushButton, 109, 280, 22, 32, iconFrame <= 5 ? 0 : 1);
    }

    /**
     * Notice box drawn over the board once the local board is finished.
     */
    private void paintWaiting(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(10, 39, 192, 48);
        graphics.setColor(3355443);
        graphics.drawRect(10, 39, 191, 47);
        GameCanvas.drawFrame(graphics, titleIcon, 12, 43, 44, 30, 0);
        GameCanvas.drawOutlinedText(graphics, 16777215, 26316, 26316, "\u6e38\u620f\u7ed3\u675f", 61, 63, 0);
    }

    /**
     * Queued magic is handled one item at a time. The sender's seat blinks the icon for 41 frames,
     * then the effect is applied and counted.
     */
    private void updateIncomingMagic() {
        if (revealing) {
            revealTimer++;
            if (revealTimer > 40) {
                applyMagic(revealValue);
                receivedMagicCount++;
                revealing = false;
                return;
            }
        } else if (!revealing && pendingPairs.size() > 0) {
            String entry = (String) pendingPairs.firstElement();
            pendingPairs.removeElementAt(0);
            revealX = entry.charAt(0);
            revealValue = entry.charAt(1);
            revealTimer = 0;
            revealing = true;
        }
    }

    /**
     * Starts the next queued news when no chat, news or banner holds the bar; char 0 of an entry
     * picks the arrow and the rest is the text. Active news moves 20 px every 10 frames and ends
     * once fully left of x 40, when invalidate repaints the bar.
     */
    private void updateNotice() {
        if (!Overlay.chatActive && phase != 2 && Overlay.newsActive && bannerKind == -1) {
            Overlay.newsTimer++;
            if (Overlay.newsTimer >= 10) {
                Overlay.newsTimer = 0;
                Overlay.newsX -= 20;
                if (-(Overlay.newsX - 40) > Overlay.newsWidth) {
                    Overlay.newsActive = false;
                    Overlay.newsText = null;
                    invalidate();
                    return;
                }
            }
        } else if (!Overlay.chatActive && !Overlay.newsActive && !Overlay.newsQueue.isEmpty() && bannerKind == -1) {
            String entry = (String) Overlay.newsQueue.firstElement();
            Overlay.newsQueue.removeElementAt(0);
            Overlay.newsArrow = (byte) entry.charAt(0);
            Overlay.newsText = entry.substring(1);
            Overlay.newsWidth = GameCanvas.font.stringWidth(Overlay.newsText);
            Overlay.newsX = 198;
            Overlay.newsActive = true;
        }
    }

    /**
     * A queued chat entry has its type at char 0, its colour at char 2 and its text after char
     * 65535. It scrolls 50 px every 10 frames from x 195 and ends once fully left of x 37.
     * invalidate runs when a chat starts and after the last queued one ends.
     */
    private void updateChat() {
        if (!Overlay.chatActive && Overlay.chatQueue.size() > 0 && bannerKind == -1) {
            Overlay.chatText = (String) Overlay.chatQueue.firstElement();
            Overlay.chatQueue.removeElementAt(0);
            Overlay.chatType = Overlay.chatText.charAt(0);
            Overlay.chatColor = Overlay.chatText.charAt(2);
            int separator = Overlay.chatText.indexOf(65535);
            Overlay.chatText = Overlay.chatText.substring(separator + 1);
            Overlay.chatWidth = GameCanvas.font.stringWidth(Overlay.chatText);
            Overlay.chatTick = 0;
            Overlay.chatX = 195;
            Overlay.chatActive = true;
            invalidate();
            return;
        }
        if (Overlay.chatActive && phase != 2 && bannerKind == -1) {
            Overlay.chatTick++;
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

    /**
     * Places one random bonus kind 0..4 on a random cell that holds a tile and no bonus. Nothing
     * happens when magic is disabled or no such cell exists; the free check also keeps the retry
     * loop from running forever.
     */
    private void placeBonus() {
        boolean free = false;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                free |= bonusItems[row][col] == -1 && grid[row + 1][col + 1] != -1;
            }
        }
        if (GameCanvas.magicEnabled && free) {
            int row = (random.nextInt() >>> 1) % 8;
            int col = (random.nextInt() >>> 1) % 8;
            for (; bonusItems[row][col] != -1 || grid[row + 1][col + 1] == -1; row = (random.nextInt() >>> 1) % 8, col = (random.nextInt()
                    >>> 1) % 8) {}
            int kind = (random.nextInt() >>> 1) % 5;
            bonusItems[row][col] = (byte) kind;
            return;
        }
    }

    /**
     * Sets every bonus cell to -1.
     */
    private void clearBonus() {
        for (int row = 7; row >= 0; row--) {
            for (int col = 7; col >= 0; col--) {
                bonusItems[row][col] = -1;
            }
        }
    }

    /**
     * Swaps every playable cell with a random playable cell. It repeats until findMatch succeeds
     * or a pass moves nothing, which happens only when every swap paired two empty cells. Bonus
     * items are then cleared and the reveal replays.
     */
    private void shuffle() {
        int moved;
        do {
            moved = 0;
            for (int row = 8; row >= 1; row--) {
                for (int col = 8; col >= 1; col--) {
                    if (swapRandom(row, col)) {
                        moved = 1;
                    }
                }
            }
        } while (findMatch() == null && moved != 0);
        clearBonus();
        introPlaying = true;
    }

    /**
     * Returns false only when both cells were empty, so the swap changed nothing.
     */
    private boolean swapRandom(int row, int col) {
        boolean moved = true;
        int otherRow = (random.nextInt() >>> 1) % 8 + 1;
        int otherCol = (random.nextInt() >>> 1) % 8 + 1;
        byte first = grid[row][col];
        byte second = grid[otherRow][otherCol];
        grid[row][col] = second;
        grid[otherRow][otherCol] = first;
        if (first == -1 && second == -1) {
            moved = false;
        }
        return moved;
    }

    // returns the row and column of a removable tile as two chars, or null
    private String findMatch() {
        // Makes two passes over rows 8..1 and columns 8..1. The first looks for a cell whose
        // direct neighbour holds the same value; the second looks for a cell that hasPartner can
        // join to an equal cell by a path. Example: equal kinds at grid (3,4) and (3,5) return row
        // 3, column 5, since columns are scanned from the right.
        String match = null;
        int row = 8;
        adjacent: while (row >= 1) {
            int col = 8;
            while (true) {
                if (col < 1) {
                    row--;
                    continue adjacent;
                }
                if (grid[row][col] != -1) {
                    byte tile = grid[row][col];
                    if (grid[row - 1][col] == tile || grid[row + 1][col] == tile || grid[row][col - 1] == tile
                            || grid[row][col + 1] == tile) {
                        match = new StringBuffer().append("").append((char) row).append("").append((char) col).toString();
                        break;
                    }
                }
                // The scan ends at cell (1,1); the outer break then leaves after the inner loop
                // stops.
                if (row == 1 && col == 1) {
                    break;
                }
                col--;
            }
            break;
        }
        if (match == null) {
            int scanRow = 8;
            connected: while (scanRow >= 1) {
                int scanCol = 8;
                while (true) {
                    if (scanCol < 1) {
                        scanRow--;
                        continue connected;
                    }
                    if (grid[scanRow][scanCol] != -1 && hasPartner(scanRow, scanCol, grid[scanRow][scanCol])) {
                        match = new StringBuffer().append("").append((char) scanRow).append("").append((char) scanCol).toString();
                        break;
                    }
                    scanCol--;
                }
                break;
            }
            System.gc();
            Thread.yield();
            return match;
        }
        return match;
    }

    /**
     * Looks for another cell of the same kind that findPath can reach, without recording the path.
     */
    private boolean hasPartner(int row, int col, int tile) {
        boolean found = false;
        for (int otherRow = 8; otherRow >= 1; otherRow--) {
            for (int otherCol = 8; otherCol >= 1; otherCol--) {
                if (grid[otherRow][otherCol] == tile && (otherRow != row || otherCol != col) && findPath(row, col, otherRow, otherCol, false)) {
                    return true;
                }
            }
        }
        return found;
    }

    /**
     * True for the same non-empty kind in two different cells. Used in any-pair mode, where no
     * path is needed.
     */
    private boolean isSameTile(int row1, int col1, int row2, int col2) {
        byte first = grid[row1][col1];
        byte second = grid[row2][col2];
        if (first == second && (first != -1 || second != -1) && (row1 != row2 || col1 != col2)) {
            return true;
        }
        return false;
    }

    /**
     * Tests the cursor tile (row1, col1) against the selected tile (row2, col2). They need the
     * same non-empty kind, and must be side by side or joined by findPath. pathCells is cleared
     * first and ends holding the path for paintRemoval, in cursor coordinates.
     */
    private boolean canConnect(int row1, int col1, int row2, int col2) {
        boolean found = false;
        byte first = grid[row1][col1];
        byte second = grid[row2][col2];
        if (first == second && (first != -1 || second != -1)) {
            // Neighbours form a one-segment path that is stored directly.
            if (col1 == col2 && row1 - row2 == 1 || col1 == col2 && row2 - row1 == 1 || row1 == row2 && col1 - col2 == 1
                    || row1 == row2 && col2 - col1 == 1) {
                found = true;
                pathCells.removeAllElements();
                pathCells.addElement(new Integer(col2 - 1));
                pathCells.addElement(new Integer(row2 - 1));
                pathCells.addElement(new Integer(col1 - 1));
                pathCells.addElement(new Integer(row1 - 1));
            } else {
                pathCells.removeAllElements();
                found = findPath(row1, col1, row2, col2, true);
            }
        }
        return found;
    }

    /**
     * Walks from (row2, col2) toward (row1, col1) along at most three straight segments through
     * empty cells. The four first directions are tried in an order chosen from the two
     * differences. Directions are 0 up, 1 down, 2 left, 3 right.
     */
    private boolean findPath(int row1, int col1, int row2, int col2, boolean record) {
        boolean found = false;
        byte[] directions;
        // The subtraction binds before >>>, so each difference is shifted as unsigned and a
        // negative one becomes very large. Example: row1 5, row2 2 and equal columns give 1 > 0,
        // so down, toward the target, is tried first.
        if (row1 - row2 >>> 1 > col1 - col2 >>> 1) {
            if (row1 > row2) {
                directions = new byte[]{1, 3, 2, 0};
            } else {
                directions = new byte[]{0, 2, 3, 1};
            }
        } else if (col1 > col2) {
            directions = new byte[]{3, 1, 0, 2};
        } else {
            directions = new byte[]{2, 0, 1, 3};
        }
        for (int k = 0; k < 4 && !(found = traceFirst(row1, col1, row2, col2, directions[k], record)); k++) {}
        return found;
    }

    // first straight segment of a path with up to two turns
    private boolean traceFirst(int targetRow, int targetCol, int startRow, int startCol, int direction, boolean record) {
        // Steps from the start one cell at a time. Reaching the target ends the search and a
        // non-empty cell ends this direction; from each empty cell a turn toward the target is
        // tried by traceSecond. The walk may step once into the border ring, where the loop stops
        // after trying the turn.
        boolean found = false;
        int row = startRow;
        int col = startCol;
        do {
            switch (direction) {
                case 0:
                    row--;
                    break;
                case 1:
                    row++;
                    break;
                case 2:
                    col--;
                    break;
                case 3:
                    col++;
                    break;
                default:
                    break;
            }
            if (targetRow == row && targetCol == col) {
                found = true;
                break;
            }
            if (grid[row][col] != -1) {
                break;
            }
            // A vertical first segment turns horizontally toward the target column, a horizontal
            // one vertically toward its row.
            if (direction < 2) {
                if (targetCol > col) {
                    found = traceSecond(targetRow, targetCol, row, col, 3, record);
                } else {
                    found = traceSecond(targetRow, targetCol, row, col, 2, record);
                }
            } else if (targetRow > row) {
                found = traceSecond(targetRow, targetCol, row, col, 1, record);
            } else {
                found = traceSecond(targetRow, targetCol, row, col, 0, record);
            }
        } while (!found && grid[row][col] == -1 && row > 0 && row < 9 && col > 0 && col < 9);
        // Points are appended target first. When the inner levels already wrote points, only this
        // start is added; otherwise both target and start are added.
        if (found && record) {
            if (pathCells.size() > 0) {
                pathCells.addElement(new Integer(startCol - 1));
                pathCells.addElement(new Integer(startRow - 1));
            } else {
                pathCells.addElement(new Integer(targetCol - 1));
                pathCells.addElement(new Integer(targetRow - 1));
                pathCells.addElement(new Integer(startCol - 1));
                pathCells.addElement(new Integer(startRow - 1));
            }
        }
        return found;
    }

    /**
     * Second segment: walks perpendicular to the first, stopping at a non-empty cell or once past
     * the target's row or column. At the target's row or column it tries the last segment with
     * traceThird. It may run along the border ring, in rows and columns 0 and 9.
     */
    private boolean traceSecond(int targetRow, int targetCol, int startRow, int startCol, int direction, boolean record) {
        boolean found = false;
        int row = startRow;
        int col = startCol;
        do {
            switch (direction) {
                case 0:
                    row--;
                    break;
                case 1:
                    row++;
                    break;
                case 2:
                    col--;
                    break;
                case 3:
                    col++;
                    break;
                default:
                    break;
            }
            if (targetRow == row && targetCol == col) {
                found = true;
                break;
            }
            if (grid[row][col] != -1 || direction == 0 && row < targetRow || direction == 1 && row > targetRow || direction == 2 && col < targetCol
                    || direction == 3 && col > targetCol) {
                break;
            }
            if (targetRow == row) {
                if (targetCol > col) {
                    found = traceThird(targetRow, targetCol, row, col, 3, record);
                } else {
                    found = traceThird(targetRow, targetCol, row, col, 2, record);
                }
            } else if (targetCol == col) {
                if (targetRow > row) {
                    found = traceThird(targetRow, targetCol, row, col, 1, record);
                } else {
                    found = traceThird(targetRow, targetCol, row, col, 0, record);
                }
            }
        } while (!found && grid[row][col] == -1 && row >= 0 && row < 10 && col >= 0 && col < 10);
        if (found && record) {
            if (pathCells.size() > 0) {
                pathCells.addElement(new Integer(startCol - 1));
                pathCells.addElement(new Integer(startRow - 1));
            } else {
                pathCells.addElement(new Integer(targetCol - 1));
                pathCells.addElement(new Integer(targetRow - 1));
                pathCells.addElement(new Integer(startCol - 1));
                pathCells.addElement(new Integer(startRow - 1));
            }
        }
        return found;
    }

    /**
     * Last segment: walks straight along the target's row or column until it reaches the target or
     * an occupied cell.
     */
    private boolean traceThird(int targetRow, int targetCol, int startRow, int startCol, int direction, boolean record) {
        boolean found = false;
        int row = startRow;
        int col = startCol;
        do {
            switch (direction) {
                case 0:
                    row--;
                    break;
                case 1:
                    row++;
                    break;
                case 2:
                    col--;
                    break;
                case 3:
                    col++;
                    break;
                default:
                    break;
            }
            if (targetRow == row && targetCol == col) {
                found = true;
            }
        } while (!found && grid[row][col] == -1 && row > 0 && row < 9 && col > 0 && col < 9);
        if (found && record) {
            pathCells.addElement(new Integer(targetCol - 1));
            pathCells.addElement(new Integer(targetRow - 1));
            pathCells.addElement(new Integer(startCol - 1));
            pathCells.addElement(new Integer(startRow - 1));
        }
        return found;
    }

    /**
     * Checks a pending pair, advances the reveal countdown and runs the vanish animation. Input
     * stays off while the reveal runs.
     */
    private void updateBoard() {
        if (swapPending && !animating) {
            // In any-pair mode equal kinds are enough; otherwise canConnect needs a path and
            // records it. A failed test makes the cursor tile the new selection.
            if (anyPairMode && isSameTile(cursorRow + 1, cursorCol + 1, matchRow1 + 1, matchCol1 + 1) || !anyPairMode && canConnect(cursorRow + 1, cursorCol + 1, matchRow1 + 1, matchCol1 + 1)) {
                removeCol1 = cursorCol;
                removeRow1 = cursorRow;
                removeCol2 = matchCol1;
                removeRow2 = matchRow1;
                animating = true;
                playSound();
            } else {
                matchCol2 = matchCol1;
                matchRow2 = matchRow1;
                matchCol1 = cursorCol;
                matchRow1 = cursorRow;
            }
            swapPending = false;
        }
        // The reveal lasts 18 frames, about two per board row in paintIntro.
        if (introPlaying && !animating) {
            inputEnabled = false;
            introTimer++;
            if (introTimer >= 18) {
                inputEnabled = true;
                introPlaying = false;
                introTimer = 0;
            }
        }
        if (animating) {
            vanishTick++;
            // Any-pair removals skip the path flash of ticks 1..3 and start the vanish frames at
            // once.
            if (anyPairMode && vanishTick == 1) {
                vanishTick = 3;
            }
            if (vanishTick > 13) {
                vanishTick = 0;
                animating = false;
                onPairRemoved();
                return;
            }
            if (vanishTick == 0) {
                gridDirty = true;
                return;
            }
            // Cells are cleared at tick 4, after the path flash. The animation runs on to tick 13,
            // and onPairRemoved is called on the frame after.
            if (vanishTick == 4) {
                grid[removeRow1 + 1][removeCol1 + 1] = -1;
                grid[removeRow2 + 1][removeCol2 + 1] = -1;
                if (bonusItems[removeRow1][removeCol1] != -1) {
                    addMagic(bonusItems[removeRow1][removeCol1]);
                    bonusItems[removeRow1][removeCol1] = -1;
                }
                if (bonusItems[removeRow2][removeCol2] != -1) {
                    addMagic(bonusItems[removeRow2][removeCol2]);
                    bonusItems[removeRow2][removeCol2] = -1;
                }
                matchCol1 = -1;
                matchRow1 = -1;
                invalidate();
            }
        }
    }

    /**
     * Credits a removed pair with +2 progress; 64, all 32 pairs, ends the game. Below that, while
     * bonusCount is under maxBonus, a bonus is placed on a roll of 0..30 out of 100 or when
     * progress is a multiple of step. Example: maxBonus 5 gives step 12, so progress 12, 24, 36
     * always call placeBonus; maxBonus 3 gives 21, lowered to 20. The bonusCount check also keeps
     * maxBonus 0 away from the division.
     */
    private void onPairRemoved() {
        seatProgress[mySeat] += 2;
        scoreDirty = true;
        if (seatProgress[mySeat] >= 64) {
            finishGame();
        } else if (bonusCount < maxBonus) {
            Random generator = new Random();
            int chance = (generator.nextInt() >>> 1) % 100;
            int step = 64 / maxBonus;
            if (step % 2 != 0) {
                step--;
            }
            if (chance <= 30 || seatProgress[mySeat] % step == 0) {
                placeBonus();
                bonusCount++;
            }
        }
        // A board with no removable pair is reshuffled at once.
        if (findMatch() == null) {
            shuffle();
        }
    }

    /**
     * introTimer 0 blanks all cells. Each later frame draws row introTimer / 2 (at least 1), so
     * rows appear top to bottom about two frames apiece; for example, timers 6 and 7 draw row 3
     * and timer 17 draws row 8.
     */
    private void paintIntro(Graphics graphics) {
        if (introPlaying && !animating) {
            int firstRow;
            int endRow;
            if (introTimer == 0) {
                firstRow = 1;
                endRow = 9;
            } else {
                if ((firstRow = introTimer / 2) == 0) {
                    firstRow = 1;
                }
                endRow = firstRow + 1;
            }
            int x = 11;
            int y = 16 + (firstRow - 1) * 24;
            for (int row = firstRow; row < endRow; row++) {
                for (int col = 1; col < 9; col++) {
                    if (introTimer == 0) {
                        paintTile(graphics, x, y, -1);
                    } else {
                        paintTile(graphics, x, y, grid[row][col]);
                    }
                    x += 24;
                }
                x = 11;
                y += 24;
            }
            GameCanvas.resetClip(graphics);
        }
    }

    /**
     * Redraws the previously selected tile plainly to remove its selection frame.
     */
    private void paintPrevSelection(Graphics graphics) {
        if (!animating && matchCol2 != -1 && matchRow2 != -1) {
            paintTile(graphics, matchCol2 * 24 + 11, matchRow2 * 24 + 16, grid[matchRow2 + 1][matchCol2 + 1]);
            GameCanvas.resetClip(graphics);
        }
    }

    /**
     * Redraws the cell under the last cursor position every frame to erase the selector drawn
     * there.
     */
    private void paintPrevCursor(Graphics graphics) {
        paintTile(graphics, prevCol * 24 + 11, prevRow * 24 + 16, grid[prevRow + 1][prevCol + 1]);
        GameCanvas.resetClip(graphics);
    }

    /**
     * Ticks 0..3 flash the connecting path between cell centres as 5 px bars. Later ticks draw
     * vanish frame (vanishTick - 3) / 2 over both cells, from 0 at tick 4 up to 5 at tick 13.
     */
    private void paintRemoval(Graphics graphics) {
        if (animating) {
            if (!anyPairMode && vanishTick >= 0 && vanishTick <= 3) {
                switch (vanishTick) {
                    case 0:
                        graphics.setColor(16111);
                        break;
                    case 1:
                        graphics.setColor(16777215);
                        break;
                    case 2:
                        graphics.setColor(16777215);
                        break;
                    case 3:
                        graphics.setColor(16111);
                        break;
                    default:
                        break;
                }
                // draw the connecting path segment by segment
                int segments = pathCells.size() / 2 - 1;
                // Each segment joins two consecutive points, and segments after the first get 5
                // extra px to fill the corner. Example: points at columns 0 and 3 of row 0 give x
                // 23 and 95, a bar from x 23 that is 72 px wide.
                for (int k = 0; k < segments; k++) {
                    int col1 = ((Integer) pathCells.elementAt(k * 2)).intValue();
                    int row1 = ((Integer) pathCells.elementAt(k * 2 + 1)).intValue();
                    int col2 = ((Integer) pathCells.elementAt(k * 2 + 2)).intValue();
                    int row2 = ((Integer) pathCells.elementAt(k * 2 + 3)).intValue();
                    int x1 = col1 * 24 + 11 + 12;
                    int y1 = row1 * 24 + 16 + 12;
                    int x2 = col2 * 24 + 11 + 12;
                    int y2 = row2 * 24 + 16 + 12;
                    if (x1 > x2) {
                        if (k > 0) {
                            graphics.fillRect(x2, y2, x1 - x2 + 5, 5);
                        } else {
                            graphics.fillRect(x2, y2, x1 - x2, 5);
                        }
                    } else if (x1 < x2) {
                        if (k > 0) {
                            graphics.fillRect(x1, y1, x2 - x1 + 5, 5);
                        } else {
                            graphics.fillRect(x1, y1, x2 - x1, 5);
                        }
                    } else if (y1 > y2) {
                        if (k > 0) {
                            graphics.fillRect(x2, y2, 5, y1 - y2 + 5);
                        } else {
                            graphics.fillRect(x2, y2, 5, y1 - y2);
                        }
                    } else if (y1 < y2) {
                        if (k > 0) {
                            graphics.fillRect(x1, y1, 5, y2 - y1 + 5);
                        } else {
                            graphics.fillRect(x1, y1, 5, y2 - y1);
                        }
                    }
                }
                return;
            }
            int x1 = removeCol1 * 24 + 11;
            int y1 = removeRow1 * 24 + 16;
            int x2 = removeCol2 * 24 + 11;
            int y2 = removeRow2 * 24 + 16;
            paintCell(graphics, x1, y1);
            GameCanvas.drawFrame(graphics, vanishImage, x1 - 0, y1 - 0, 22, 22, (vanishTick - 3) / 2);
            paintCell(graphics, x2, y2);
            GameCanvas.drawFrame(graphics, vanishImage, x2 - 0, y2 - 0, 22, 22, (vanishTick - 3) / 2);
        }
    }

    /**
     * Repaints the cursor tile and its bonus before drawing the selector; this is skipped while a
     * row is covered so the cover stays intact. Any-pair mode draws a double rectangle instead of
     * the selector image. The selected tile gets selector frame 2.
     */
    private void paintCursor(Graphics graphics) {
        if (!sweepActive) {
            paintTile(graphics, cursorCol * 24 + 11, cursorRow * 24 + 16, grid[cursorRow + 1][cursorCol + 1]);
            GameCanvas.resetClip(graphics);
            if (bonusItems[cursorRow][cursorCol] != -1) {
                GameCanvas.drawFrame(graphics, magicSmallIcons, cursorCol * 24 + 11 + 11, cursorRow * 24 + 16 + 11, 11, 11, bonusItems[cursorRow][cursorCol] * 2 + pulsePhase);
            }
        }
        int frame = 1;
        if (flickerTick >= 0 && flickerTick < 3) {
            frame = 0;
        }
        if (anyPairMode) {
            graphics.setColor(16711680);
            graphics.drawRect(cursorCol * 24 + 11, cursorRow * 24 + 16, 21, 21);
            graphics.drawRect(cursorCol * 24 + 11 - 1, cursorRow * 24 + 16 - 1, 23, 23);
        } else {
            GameCanvas.drawFrame(graphics, selectorImage, cursorCol * 24 + 11 - 2, cursorRow * 24 + 16 - 2, 26, 26, frame);
        }
        if (matchCol1 != -1 || matchRow1 != -1) {
            GameCanvas.drawFrame(graphics, selectorImage, matchCol1 * 24 + 11 - 2, matchRow1 * 24 + 16 - 2, 26, 26, 2);
        }
    }

    /**
     * Full board redraw with a 24 px pitch; cursor cell (c, r) sits at (c * 24 + 11, r * 24 + 16).
     */
    private void paintBoard(Graphics graphics) {
        if (gridDirty) {
            int x = 11;
            int y = 16;
            for (int row = 1; row < 9; row++) {
                for (int col = 1; col < 9; col++) {
                    paintTile(graphics, x, y, grid[row][col]);
                    x += 24;
                }
                x = 11;
                y += 24;
            }
            GameCanvas.resetClip(graphics);
            gridDirty = false;
        }
    }

    /**
     * Kinds 0..31 come from a vertical strip of 22 px frames, shifted up by kind * 22 inside a
     * clip. Values of 32 and above show magic icon frame 1, and negative values leave an empty
     * cell. Example: kind 3 at y 40 draws the strip from y -26.
     */
    private void paintTile(Graphics graphics, int x, int y, int tile) {
        if (tile >= 0) {
            paintCell(graphics, x, y);
            graphics.setClip(x, y, 22, 22);
            if (tile < 32) {
                graphics.drawImage(tileImage, x, y - tile * 22, 0);
            } else {
                GameCanvas.drawFrame(graphics, magicIcons, x + 3, y + 3, 16, 16, 1);
            }
            GameCanvas.resetClip(graphics);
            return;
        }
        paintCell(graphics, x, y);
    }

    /**
     * Draws a 2 px border around a 22 px cell face, 26 px in all.
     */
    private static void paintCell(Graphics graphics, int x, int y) {
        graphics.setColor(10066329);
        graphics.fillRect(x - 2, y - 2, 26, 26);
        graphics.setColor(14606046);
        graphics.fillRect(x, y, 22, 22);
    }

    /**
     * Small bonus icons sit in the lower-right quarter of each cell, using frame kind * 2 +
     * pulsePhase.
     */
    private void paintBonus(Graphics graphics) {
        int x = 22;
        int y = 27;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (bonusItems[row][col] != -1) {
                    GameCanvas.drawFrame(graphics, magicSmallIcons, x, y, 11, 11, bonusItems[row][col] * 2 + pulsePhase);
                }
                x += 24;
            }
            x = 22;
            y += 24;
        }
    }

    /**
     * Vanish frames for the auto-removed pair use frame removalTimer / 2, 0..4. The hint
     * coordinates are grid indexes, hence the minus 1.
     */
    private void paintAutoRemove(Graphics graphics) {
        int x1 = (hintCol1 - 1) * 24 + 11;
        int y1 = (hintRow1 - 1) * 24 + 16;
        int x2 = (hintCol2 - 1) * 24 + 11;
        int y2 = (hintRow2 - 1) * 24 + 16;
        paintCell(graphics, x1, y1);
        GameCanvas.drawFrame(graphics, vanishImage, x1 - 0, y1 - 0, 22, 22, removalTimer / 2);
        paintCell(graphics, x2, y2);
        GameCanvas.drawFrame(graphics, vanishImage, x2 - 0, y2 - 0, 22, 22, removalTimer / 2);
    }

    /**
     * Blinks the cells about to be blocked: the alert colour when blockTimer is a multiple of 6,
     * the empty face colour otherwise.
     */
    private void paintBlocks(Graphics graphics) {
        int x1 = (highlightCol1 - 1) * 24 + 11;
        int y1 = (highlightRow1 - 1) * 24 + 16;
        int x2 = (highlightCol2 - 1) * 24 + 11;
        int y2 = (highlightRow2 - 1) * 24 + 16;
        if (blockTimer % 6 == 0) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(14606046);
        }
        graphics.fillRect(x1, y1, 22, 22);
        graphics.fillRect(x2, y2, 22, 22);
    }

    /**
     * Covers the whole 192 px width of one board row.
     */
    private void paintSweep(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(11, sweepRow * 24 + 16, 192, 22);
    }
}
