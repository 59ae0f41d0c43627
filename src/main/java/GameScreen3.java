/*
 * Runs one table of a multiplayer falling-block game through play, elimination, the round result
 * and the ready room. load() prepares images and grids. The start message in onMessage() builds
 * the seats and seeds the random source. update() then steps a state machine once per tick, while
 * paint() draws whatever the state and the redraw flags ask for. Cleared rows are reported to the
 * server, items inside blocks become queued magic that can be cast at seats, and incoming magic
 * and garbage rows arrive through onMessage(). paint(), onGameEnd(), loseGame() and onSeatUpdate()
 * all lock on the screen object.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen3 extends Overlay {
   /**
    * Wrapped lines of the result text page. drawResult shows visibleRows of them starting at
    * lineOffset, and the up and down keys move that offset.
    */
   private Vector lines = new Vector(5, 5);
   /**
    * How many text lines fit in the 200-pixel text area. It is set once, as 200 /
    * GameCanvas.lineHeight, when the table first starts.
    */
   private int visibleRows;
   private int lineOffset;
   /**
    * Counts up/down presses on the text page, capped at 4, and resetGame does not reset it.
    * Scrolling happens only while it is 0 or 4, so the first press scrolls, the next three are
    * ignored and later presses scroll again.
    */
   private byte listMode;
   /**
    * Sound player for row clears. playClearSound creates it on first use and unload closes it.
    */
   private Player bgmPlayer;
   private Image magicBgImage;
   private Image titleIcon;
   private Image chairSmallImage;
   private Image readyIcon;
   private Image textBackground;
   private Image textArrow;
   private Image pushButtonImage;
   private Image gameOverWordImage;
   private Image gameOverTeamImage;
   private Image gameOverNikeImage;
   private Image selectFrameImage;
   private Image roomArrowImage;
   private Image gameOverSelectBgImage;
   private Random random;
   /**
    * Screen state: 0 means a round must be reset, 1 playing, 2 eliminated and waiting for the
    * round to end, 3 and 4 the win and loss results, 5 the ready room. unload sets -1.
    */
   private byte state;
   /**
    * Input mode during play: 0 moves the piece, 1 picks a target for magic, 2 picks a chat phrase.
    */
   private byte phase;
   private boolean redrawCells;
   private boolean redrawScores;
   private boolean redrawMagic;
   private boolean redrawButtons;
   private boolean flashActive;
   private byte flashTimer;
   /**
    * Skill whose banner is showing, or -1. While it is set, chat and news stop scrolling and the
    * message bar is not drawn. invalidate() resets it, so applySkill sets it only after
    * invalidating.
    */
   private byte activeSkill;
   /**
    * Incoming magic still to be shown, each entry a two-character string of sender seat and magic
    * kind. onMessage fills it and updateIncoming takes entries first in, first out.
    */
   private Vector pendingPairs;
   /**
    * Ticks the current incoming magic has been shown. pairSeat and pairValue hold its sender and
    * kind while messageShowing is true.
    */
   private int messageTimer;
   private int pairSeat;
   private int pairValue;
   private boolean messageShowing;
   /**
    * Five-slot queue of collected magic kinds, with -1 for an empty slot. Slot 0 is cast next, and
    * useMagic shifts the rest forward.
    */
   private byte[] magicSlots;
   private byte blinkFrame;
   /**
    * Ticks since the last automatic cast, used while GameClient.autoMagic is on.
    */
   private byte autoFireTimer;
   /**
    * True when the result has a hint or bonus page to show before the statistics page.
    */
   private boolean hasResultText;
   /**
    * False while the result shows text pages, true once it lists each seat's result.
    */
   private boolean resultPhase;
   private boolean redrawResult;
   private byte usedMagicCount;
   private byte receivedMagicCount;
   /**
    * Holds the round's start time in milliseconds during play. It is overwritten with the elapsed
    * seconds when the player is eliminated or the round ends.
    */
   private long startTime;
   /**
    * Rounds won and lost while this screen stays loaded; resetGame does not clear them.
    */
   private int winCount;
   private int lossCount;
   private String resultString;
   /**
    * Seat highlighted in the result list. Its label scrolls using textX and textTimer.
    */
   private int selectedIndex;
   private int textX;
   private int textTimer;
   private String resultExtra;
   private boolean initialized;
   /**
    * The per-seat arrays below are sized GameCanvas.tableSize and indexed by seat within the
    * table. The first start message allocates them.
    */
   private boolean[] seatEmpty;
   private Image[] seatImages;
   private Image[] seatSmallImages;
   private String[] seatNames;
   private int[] seatScores;
   private int[] seatDeltas;
   private int[] teamColors;
   private boolean[] seatReady;
   /**
    * Rows cleared this round per seat. clearLines counts the own entry locally, and server
    * messages supply the other seats' entries.
    */
   private int[] scoreBoard;
   /**
    * Own seat within the table, derived from GameCanvas.seatIndex.
    */
   private int mySeat;
   /**
    * Copies of seat images, labels, scores and deltas taken at round end, so the result list stays
    * fixed while seats change. They are freed when the result screen is left.
    */
   private Image[] resultImages;
   private String[] resultLabels;
   private int[] resultScores;
   private int[] resultDeltas;
   /**
    * Ticker line for each other occupied seat. The own seat and empty seats hold null, and
    * nextTicker skips those.
    */
   private String[] rosterLabels;
   /**
    * Ticker scroll state. tickerCounter counts paint calls between 15-pixel steps, tickerX is the
    * text's x, tickerWidth its width in pixels and tickerIndex the roster entry shown.
    */
   private int tickerCounter;
   private int tickerX;
   private int tickerWidth;
   private int tickerIndex;
   /**
    * Team chosen in the ready room, zero-based; it is sent to the server as cursorIndex + 1.
    */
   private int cursorIndex;
   private boolean selfReady;
   private byte iconFrame;
   /**
    * Each piece set holds four rotations of a 4x4 grid indexed [rotation][row][col], where 1 marks
    * a block. The set's number, 1 to 7, also picks the block color.
    */
   private byte[][][] pieceSet1 = {
         {{0, 1, 0, 0}, {0, 1, 1, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}},
         {{0, 0, 0, 0}, {1, 1, 1, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}},
         {{0, 1, 0, 0}, {1, 1, 0, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}},
         {{0, 1, 0, 0}, {1, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}};
   private byte[][][] pieceSet2 = {
         {{0, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 1, 0}, {0, 0, 0, 0}},
         {{0, 0, 0, 0}, {0, 1, 1, 0}, {1, 1, 0, 0}, {0, 0, 0, 0}},
         {{0, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 1, 0}, {0, 0, 0, 0}},
         {{0, 0, 0, 0}, {0, 1, 1, 0}, {1, 1, 0, 0}, {0, 0, 0, 0}}};
   private byte[][][] pieceSet3 = {
         {{0, 0, 1, 0}, {0, 1, 1, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}},
         {{0, 0, 0, 0}, {1, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}},
         {{0, 0, 1, 0}, {0, 1, 1, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}},
         {{0, 0, 0, 0}, {1, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}}};
   private byte[][][] pieceSet4 = {
         {{0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}},
         {{0, 0, 0, 0}, {0, 0, 0, 0}, {1, 1, 1, 1}, {0, 0, 0, 0}},
         {{0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}},
         {{0, 0, 0, 0}, {0, 0, 0, 0}, {1, 1, 1, 1}, {0, 0, 0, 0}}};
   private byte[][][] pieceSet5 = {
         {{0, 1, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
         {{0, 1, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
         {{0, 1, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
         {{0, 1, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}};
   private byte[][][] pieceSet6 = {
         {{0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}},
         {{0, 0, 0, 0}, {1, 1, 1, 0}, {1, 0, 0, 0}, {0, 0, 0, 0}},
         {{1, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 0, 0, 0}},
         {{0, 0, 1, 0}, {1, 1, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}};
   private byte[][][] pieceSet7 = {
         {{0, 0, 1, 0}, {0, 0, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}},
         {{0, 0, 0, 0}, {1, 0, 0, 0}, {1, 1, 1, 0}, {0, 0, 0, 0}},
         {{1, 1, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {0, 0, 0, 0}},
         {{1, 1, 1, 0}, {0, 0, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}};
   /**
    * Set on a tick that pushes a garbage row. While it is true, the piece does not move and
    * pending skill effects wait.
    */
   private boolean waitingForDrop;
   private boolean moveLeftHeld;
   private boolean moveRightHeld;
   private boolean dropHeld;
   /**
    * Paces held sideways movement. A shift happens only when the value is 2, and it counts 2, 1
    * and back to 2, so a held direction moves one column every other tick.
    */
   private int fallTick;
   /**
    * Gravity counter. The piece drops once the counter reaches 8, which is every ninth tick, or
    * every third tick (threshold 2) while the speed-up skill is active.
    */
   private int lockTick;
   private boolean redrawBoard = true;
   private boolean redrawPreview = true;
   /**
    * Garbage rows still owed from server messages; updatePiece pushes one per tick.
    */
   private int garbageLines;
   /**
    * Position and shape of the last landed piece, which drawLandedFlash flashes for six paints.
    */
   private byte[][][] savedShape;
   private int savedX;
   private int savedY;
   private int savedRotation;
   private boolean showSaved = false;
   private int savedBlink = 0;
   /**
    * Rotation table of the falling piece. selectShape points it at one of the piece sets rather
    * than copying one.
    */
   private byte[][][] curShape;
   /**
    * Rotation 0 of the next piece, copied by selectPreview for the preview box.
    */
   private byte[][] previewShape;
   /**
    * Piece origin in board cells. pieceY can be negative while part of the piece is above the
    * well.
    */
   private int pieceX;
   private int pieceY;
   private int rotation;
   /**
    * Piece numbers 1 to 7. The number is stored in the board when the piece locks, and the number
    * minus one selects the block color.
    */
   private int curPiece;
   private int nextPiece;
   // 9 marks an empty cell, 8 a wall, 1..7 a placed block
   private byte[][] board;
   /**
    * True for rows that hold blocks. setCell sets it, and row clears and collapses reset it. Row
    * 18 stays true, so scans for the topmost occupied row stop at the floor.
    */
   private boolean[] rowFull;
   private Image failImage;
   private Image blankImage;
   private Image magicImage;
   private Image magicSmallImage;
   private Image gameButtonImage;
   private Image teamBallImage;
   private Image numberImage;
   private Image scoreBgImage;
   private Image blockImage;
   /**
    * Off-screen copy of the well. It is rebuilt only when redrawBoard is set and is copied to the
    * screen on every paint.
    */
   private Image boardImage;
   private Graphics boardGraphics;
   // item kind per cell, -1 for none
   private byte[][] cellType;
   /**
    * Skill 0 state. While leftHeld is true, soft drop and hard drop are blocked; leftTimer ends
    * the skill after 100 ticks.
    */
   private boolean leftHeld;
   private short leftTimer;
   /**
    * Skill 1 waits rowClearTimer ticks before removing the bottom row, and the same timer paces
    * its flash.
    */
   private boolean rowClearPending;
   private short rowClearTimer;
   /**
    * Skill 2 waits randomFillTimer ticks before adding a block above the stack.
    */
   private boolean randomFillPending;
   private short randomFillTimer;
   private byte highlightRow;
   /**
    * Skill 3 state: faster gravity for 100 ticks of rightTimer.
    */
   private boolean rightHeld;
   private short rightTimer;
   /**
    * Skill 4 state. bombCells holds up to five cells encoded as row * 100 + col, and they are
    * removed once bombTimer passes 20.
    */
   private boolean bombPending;
   private short bombTimer;
   private short[] bombCells;
   /**
    * bombChance is a percentage from the start message, bombLimit the most items spawned per round
    * and bombsUsed the number spawned so far.
    */
   private byte bombChance;
   private int bombLimit;
   private byte bombsUsed;
   /**
    * blinkCounter cycles 0 to 12. blinkPhase is 0 for the first six values and 1 for the other
    * seven, and it chooses the item frame.
    */
   private byte blinkCounter;
   private byte blinkPhase;
   /**
    * Set by invalidate so the next paint repaints the whole background first.
    */
   private boolean needBackground;
   /**
    * Seats knocked out this round. Eliminated seats show the fail image and are skipped as magic
    * targets.
    */
   private boolean[] eliminatedSlots;

   /**
    * Loads images and allocates the board arrays. It must run before the start message and update,
    * because resetGame and the play code use these arrays. The seat arrays come later, from
    * onMessage.
    */
   public final void load() {
      GameCanvas.waitingImage = GameCanvas.loadImage("waiting");
      textBackground = GameCanvas.loadImage("game_text_bg");
      textArrow = GameCanvas.loadImage("game_text_arrow");
      magicBgImage = GameCanvas.loadImage("game_magic_bg");
      titleIcon = GameCanvas.loadImage("game_title_icon");
      readyIcon = GameCanvas.loadImage("room_ready");
      pushButtonImage = GameCanvas.loadImage("push_button");
      gameOverWordImage = GameCanvas.loadImage("game_over_word");
      gameOverTeamImage = GameCanvas.loadImage("game_over_team");
      gameOverNikeImage = GameCanvas.loadImage("game_over_nike");
      selectFrameImage = GameCanvas.loadImage("room_select");
      roomArrowImage = GameCanvas.loadImage("room_arrow");
      gameOverSelectBgImage = GameCanvas.loadImage("game_over_select_bg");
      magicSlots = new byte[5];
      pendingPairs = new Vector(3, 2);
      state = 0;
      phase = 0;
      failImage = GameCanvas.loadImage("game_fail");
      magicImage = GameCanvas.loadImage("els_magic");
      magicSmallImage = GameCanvas.loadImage("els_magic_small");
      gameButtonImage = GameCanvas.loadImage("els_game_button");
      numberImage = GameCanvas.loadImage("els_number");
      scoreBgImage = GameCanvas.loadImage("game_score_bg");
      teamBallImage = GameCanvas.loadImage("game_team_ball");
      blockImage = GameCanvas.loadImage("els_tetris_block");
      // 120 x 216 pixels is 10 columns by 18 rows of 12-pixel cells.
      boardImage = Image.createImage(120, 216);
      boardGraphics = boardImage.getGraphics();
      garbageLines = 0;
      cellType = new byte[19][12];
      curShape = new byte[4][4][4];
      previewShape = new byte[4][4];
      board = new byte[19][12];
      rowFull = new boolean[19];
   }

   /**
    * Drops images, seat data and the shared Overlay news and chat state, and closes the sound
    * player. It sets state to -1, so update matches no branch afterwards.
    */
   public final void unload() {
      GameCanvas.waitingImage = null;
      textBackground = null;
      textArrow = null;
      magicBgImage = null;
      titleIcon = null;
      chairSmallImage = null;
      readyIcon = null;
      pushButtonImage = null;
      gameOverWordImage = null;
      gameOverTeamImage = null;
      gameOverNikeImage = null;
      selectFrameImage = null;
      roomArrowImage = null;
      gameOverSelectBgImage = null;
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
      seatScores = null;
      seatDeltas = null;
      teamColors = null;
      seatReady = null;
      resultImages = null;
      resultLabels = null;
      resultScores = null;
      resultDeltas = null;
      GameClient.releaseArray(rosterLabels);
      rosterLabels = null;
      lines.removeAllElements();
      lines = null;
      resultString = null;
      resultExtra = null;
      // News, chat and phrase state are static on Overlay and shared, so they are cleared here as
      // well as in resetGame.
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
      magicSlots = null;
      pendingPairs.removeAllElements();
      pendingPairs = null;
      if (GameClient.soundOn) {
         GameClient.stopSound();
      }
      failImage = null;
      blankImage = null;
      magicImage = null;
      magicSmallImage = null;
      gameButtonImage = null;
      numberImage = null;
      scoreBgImage = null;
      teamBallImage = null;
      blockImage = null;
      boardImage = null;
      boardGraphics = null;
      savedShape = null;
      curShape = null;
      previewShape = null;
      board = null;
      rowFull = null;
      cellType = null;
      eliminatedSlots = null;
   }

   /**
    * Called once per tick; dispatches on state. States 1 and 2 read the polled keys and scroll the
    * message bar, while states 3, 4 and 5 handle the result and ready screens. Most branches reset
    * the GameCanvas keys after acting, so a press is handled once.
    */
   public final void update() {
      // The reset runs on the tick after the start message, and play starts on the following tick.
      if (state == 0) {
         resetGame();
         state = 1;
         return;
      }
      if (state == 1) {
         // Skill 0 lasts 101 ticks. When it ends, held keys are dropped, so a key held during the
         // skill does not carry over.
         if (leftHeld) {
            leftTimer++;
            if (leftTimer > 100) {
               leftTimer = 0;
               leftHeld = false;
               releaseKeys();
            }
         }
         if (rightHeld) {
            rightTimer++;
            if (rightTimer > 100) {
               rightTimer = 0;
               rightHeld = false;
               releaseKeys();
            }
         }
         // Only one pending skill effect advances per tick: row clear first, then fill, then bomb.
         // While one is pending, input and piece movement stop. A tick that pushed garbage
         // (waitingForDrop) skips the effects and runs normal play instead.
         if (rowClearPending && !waitingForDrop) {
            rowClearTimer++;
            // The bottom row goes after 11 ticks, which gives drawRowClearFlash time to blink.
            if (rowClearTimer > 10) {
               playClearSound();
               rowClearTimer = 0;
               rowClearPending = false;
               // Nothing happens if row 17 has no blocks. Otherwise its items become magic, and
               // the occupied rows above it move down one.
               if (rowFull[17]) {
                  collectItems(17);
                  // drop the stack by one row, overwriting the bottom row
                  int row = 16;
                  while (row >= 0) {
                     if (rowFull[row]) {
                        for (int col = 1; col < 11; col++) {
                           board[row + 1][col] = board[row][col];
                           cellType[row + 1][col] = cellType[row][col];
                        }
                        row--;
                        continue;
                     }
                     for (int col = 1; col < 11; col++) {
                        board[row + 1][col] = 9;
                        cellType[row + 1][col] = -1;
                     }
                     rowFull[row + 1] = false;
                     break;
                  }
                  redrawBoard = true;
                  releaseKeys();
               }
            }
         } else if (randomFillPending && !waitingForDrop) {
            randomFillTimer++;
            // The block is added after 21 ticks.
            if (randomFillTimer > 20) {
               randomFillTimer = 0;
               randomFillPending = false;
               // Finds the topmost occupied row. With an empty well this is the floor, row 18.
               int top = 0;
               for (int row = 0; row < 19; row++) {
                  if (rowFull[row]) {
                     top = row;
                     break;
                  }
               }
               // A stack already touching row 0 leaves no room above it, so the player is
               // eliminated.
               if (top > 0) {
                  int col;
                  // Draws columns 1 to 10 (the unsigned shift keeps the value non-negative) until
                  // one is filled in the top row, then puts a block above it. On an empty well,
                  // row 18 is wall in every column, so the first draw succeeds and the block lands
                  // in row 17.
                  for (col = (random.nextInt() >>> 1) % 10 + 1; board[top][col] == 9 && top < 18; col = (random.nextInt()
                        >>> 1) % 10 + 1) {
                  }
                  board[top - 1][col] = 1;
                  rowFull[top - 1] = true;
                  redrawBoard = true;
               } else {
                  loseGame();
               }
               releaseKeys();
            }
         } else if (bombPending && !waitingForDrop) {
            bombTimer++;
            if (bombTimer > 20) {
               bombTimer = 0;
               bombPending = false;
               // Decodes each cell; for example, 1705 is row 17, column 5. rowFull is left
               // unchanged.
               for (int n = 0; n < bombCells.length; n++) {
                  int row = bombCells[n] / 100;
                  int col = bombCells[n] % 100;
                  // entries that were never filled stay zero
                  if (row != 0 || col != 0) {
                     board[row][col] = 9;
                     cellType[row][col] = -1;
                  }
               }
               bombCells = null;
               redrawBoard = true;
               releaseKeys();
            }
         } else {
            handleInput();
            updatePiece();
         }
         // These run every playing tick, even while a skill effect is pending.
         updateIncoming();
         updateTimers();
         updateTicker();
         updateChat();
         GameCanvas.resetKeys(false);
         return;
      }
      // Eliminated: keys only bring up a notice, while the ticker and chat keep moving until the
      // round ends.
      if (state == 2) {
         if (GameCanvas.keyCode != 99999) {
            GameClient.showMessage(new StringBuffer().append(String.valueOf('\0')).append('\0')
                  .append("\u8bf7\u7b49\u5f85\u672c\u5c40\u7ed3\u675f\uff0c\u5728\u6b64\u4e4b\u524d\u60a8\u4e0d\u80fd\u8fdb\u884c\u64cd\u4f5c\uff01")
                  .toString());
         }
         updateTicker();
         updateChat();
         GameCanvas.resetKeys(false);
         return;
      }
      // States 3 and 4 share the result handling in the else branch; state 5 is the ready room.
      if (state != 3 && state != 4) {
         if (state == 5) {
            // Left and right move the team cursor within 0 to teamCount - 1, and only while no
            // request is awaiting an answer.
            if (GameCanvas.keyLeft && !GameCanvas.waiting) {
               if (GameCanvas.teamCount > 0) {
                  cursorIndex--;
                  if (cursorIndex < 0) {
                     cursorIndex = 0;
                  }
               }
            } else if (GameCanvas.keyRight && !GameCanvas.waiting) {
               if (GameCanvas.teamCount > 0) {
                  cursorIndex++;
                  if (cursorIndex > GameCanvas.teamCount - 1) {
                     cursorIndex = GameCanvas.teamCount - 1;
                  }
               }
            } else if (!GameCanvas.keyLeftSoft && !GameCanvas.keyFire || GameCanvas.waiting) {
               // The right soft key sends a message and sets GameCanvas.waiting, which blocks
               // further requests until onSeatUpdate reports on the own seat.
               if (GameCanvas.keyRightSoft && !GameCanvas.waiting) {
                  GameClient.send("");
                  GameCanvas.waiting = true;
               }
            } else {
               // Fire or the left soft key. An already ready player sends a different message.
               // Otherwise the ready request carries 20300 + gameType, followed by the team as
               // cursorIndex + 1, or by a zero character when there are no teams.
               if (selfReady) {
                  GameClient.send("");
               } else if (GameCanvas.teamCount == 0) {
                  GameClient.send(new StringBuffer().append(String.valueOf(20300 + GameCanvas.gameType)).append('\0').toString());
               } else {
                  GameClient.send(new StringBuffer().append(String.valueOf(20300 + GameCanvas.gameType)).append((char) (cursorIndex + 1)).toString());
               }
               GameCanvas.waiting = true;
            }
            GameCanvas.resetKeys(false);
         }
      } else {
         // Fire or a soft key advances the result: hint page, then statistics text, then the seat
         // list. The next press frees the snapshot and opens the ready room (state 5).
         if (GameCanvas.keyFire || GameCanvas.keyLeftSoft || GameCanvas.keyRightSoft) {
            if (hasResultText) {
               hasResultText = false;
               GameCanvas.wrapText(resultString, lines, 212);
            } else if (!resultPhase) {
               // The seat list opens with the own seat selected.
               resultPhase = true;
               selectedIndex = mySeat;
               redrawResult = true;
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
            return;
         }
         // In the seat list, up and down move the selection with wrap-around, skipping seats
         // without an image, and restart the selected label's scroll.
         if (GameCanvas.keyUp || GameCanvas.keyDown) {
            if (resultPhase) {
               redrawResult = true;
               do {
                  if (GameCanvas.keyUp) {
                     selectedIndex--;
                     if (selectedIndex < 0) {
                        selectedIndex = resultImages.length - 1;
                     }
                  } else {
                     selectedIndex++;
                     if (selectedIndex > resultImages.length - 1) {
                        selectedIndex = 0;
                     }
                  }
               } while (resultImages[selectedIndex] == null);
               textX = 66;
               textTimer = 0;
               GameCanvas.resetKeys(false);
               return;
            }
            // On the text page, up and down scroll by one line within the wrapped lines, subject
            // to listMode.
            if (GameCanvas.keyUp) {
               if (listMode == 0 || listMode == 4) {
                  lineOffset--;
                  if (lineOffset < 0) {
                     lineOffset = 0;
                  }
               }
            } else {
               int size;
               if (GameCanvas.keyDown && (listMode == 0 || listMode == 4) && (size = lines.size()) > visibleRows
                     && lineOffset < size - visibleRows) {
                  lineOffset++;
               }
            }
            listMode++;
            if (listMode > 4) {
               listMode = 4;
            }
            GameCanvas.resetKeys(true);
            return;
         }
      }
   }

   /**
    * Draws according to state while holding the screen's lock, so state changes from onGameEnd,
    * loseGame and onSeatUpdate do not interleave with a paint.
    */
   public final void paint(Graphics graphics) {
      synchronized (this) {
         if (state != 1 && state != 2) {
            if (state == 3) {
               drawResult(graphics, true);
            } else if (state == 4) {
               drawResult(graphics, false);
            } else if (state == 5) {
               drawGameOver(graphics);
            }
         } else {
            // Most panels draw only when their redraw flag is set, so the full background is
            // repainted only after invalidate. The order matters: items, the falling piece and the
            // flashes draw over the board image, and the skill banner and phrase picker draw over
            // the message bar.
            if (needBackground) {
               graphics.drawImage(blankImage, 0, 0, 0);
               needBackground = false;
            }
            drawPreview(graphics);
            drawBoard(graphics);
            drawItems(graphics);
            drawPiece(graphics);
            drawLandedFlash(graphics);
            drawRowClearFlash(graphics);
            drawFillFlash(graphics);
            drawBombFlash(graphics);
            drawSeats(graphics);
            drawScores(graphics);
            drawButtons(graphics);
            drawMessageBar(graphics);
            drawMagicSlots(graphics);
            drawSkillBanner(graphics);
            drawPhrasePicker(graphics);
            if (state == 2) {
               drawWaitBox(graphics);
            }
         }
      }
   }

   /**
    * Shown only in phase 2. An arrow appears only when more phrases lie in that direction.
    */
   private void drawPhrasePicker(Graphics graphics) {
      if (phase == 2) {
         GameCanvas.drawFrame(graphics, textBackground, 37, 289, 166, 26, 0);
         graphics.setClip(40, 289, 158, 26);
         GameCanvas.drawOutlinedText(graphics, 26316, 16777215, 16777215, Overlay.phrases[Overlay.phraseIndex], 119, 302, 17);
         if (Overlay.phraseIndex > 0) {
            GameCanvas.drawFrame(graphics, roomArrowImage, 42, 293, 10, 17, 1);
         }
         if (Overlay.phraseIndex < Overlay.phrases.length - 1) {
            GameCanvas.drawFrame(graphics, roomArrowImage, 188, 293, 10, 17, 0);
         }
      }
   }

   /**
    * Chat has priority over news, and news over the roster ticker. None of them draws while a
    * skill banner or the phrase picker is showing.
    */
   private void drawMessageBar(Graphics graphics) {
      if (Overlay.chatActive && phase != 2 && activeSkill == -1) {
         if (Overlay.chatType == 0) {
            GameCanvas.drawFrame(graphics, textBackground, 37, 289, 166, 26, 0);
         } else {
            GameCanvas.drawFrame(graphics, textBackground, 37, 289, 166, 26, 1);
         }
         GameCanvas.applyColor(graphics, Overlay.chatColor);
         graphics.setClip(37, 289, 158, 26);
         GameCanvas.drawText(graphics, Overlay.chatText, Overlay.chatX, 302, false);
         GameCanvas.resetClip(graphics);
         return;
      }
      if (!Overlay.chatActive && activeSkill == -1 && phase != 2 && Overlay.newsActive) {
         GameCanvas.drawFrame(graphics, textBackground, 37, 289, 166, 26, 0);
         // x positions of the news arrow, chosen by the first character of the news message.
         int[] arrowX = {42, 87, 137, 186};
         graphics.drawImage(textArrow, arrowX[Overlay.newsArrow], 284, 0);
         graphics.setClip(40, 289, 158, 26);
         graphics.setColor(0);
         GameCanvas.drawText(graphics, Overlay.newsText, Overlay.newsX, 302, false);
         GameCanvas.resetClip(graphics);
         return;
      }
      if (activeSkill == -1 && phase != 2) {
         GameCanvas.drawFrame(graphics, textBackground, 37, 289, 166, 26, 0);
         graphics.setClip(40, 289, 158, 26);
         if (rosterLabels != null) {
            // The roster ticker advances here in paint, not in update: 15 pixels every 10 paints.
            // It moves to the next seat once the text's right end passes x 40. Example: a
            // 100-pixel label starting at tickerX 198 ends once tickerX drops below -60.
            tickerCounter++;
            if (tickerCounter >= 10) {
               tickerCounter = 0;
               tickerX -= 15;
               if (-(tickerX - 40) > tickerWidth) {
                  nextTicker();
               }
            }
            graphics.setColor(0);
            GameCanvas.drawText(graphics, rosterLabels[tickerIndex], tickerX, 302, false);
         }
         GameCanvas.resetClip(graphics);
      }
   }

   /**
    * Draws one score card per occupied seat, 34 pixels apart from y 95. Empty seats still take up
    * their space.
    */
   private void drawScores(Graphics graphics) {
      if (redrawScores) {
         redrawScores = false;
         int y = 95;
         for (int seat = 0; seat < seatEmpty.length; seat++) {
            if (!seatEmpty[seat]) {
               graphics.drawImage(scoreBgImage, 16, y, 0);
               int x;
               // Picks a start x so that numbers of one, two or three digits sit about centered.
               // Each digit is a frame of numberImage, placed 6 pixels apart. Example: 57 starts
               // at 29, drawing 5 at 29 and 7 at 35.
               if (scoreBoard[seat] >= 100) {
                  x = 27;
               } else if (scoreBoard[seat] >= 10) {
                  x = 29;
               } else {
                  x = 33;
               }
               String digits = Integer.toString(scoreBoard[seat]);
               int length = digits.length();
               for (int n = 0; n < length; n++) {
                  int digit = Integer.parseInt(new Character(digits.charAt(n)).toString());
                  GameCanvas.drawFrame(graphics, numberImage, x, y + 8, 5, 5, digit);
                  x += 6;
               }
               // Team ball frames are zero-based, so team value 1 uses frame 0.
               GameCanvas.drawFrame(graphics, teamBallImage, 8, y + 2, 17, 17, teamColors[seat] - 1);
               if (mySeat == seat) {
                  graphics.drawImage(selectFrameImage, 24, y + 17, 0);
               }
            }
            y += 34;
         }
      }
   }

   /**
    * Seat cells sit 50 pixels apart from x 25. While incoming magic is shown, the sender's cell
    * repaints every frame, and its avatar is replaced by the magic icon blinking on for 5 of every
    * 10 ticks. When the magic is applied, applySkill invalidates and the avatar returns.
    */
   private void drawSeats(Graphics graphics) {
      if (redrawCells || messageShowing) {
         for (int seat = 0; seat < seatEmpty.length; seat++) {
            if (!seatEmpty[seat] && (redrawCells || messageShowing && pairSeat == seat)) {
               // While the own seat is eliminated, the sender's cell is drawn normally, without
               // the blink.
               if (messageShowing && pairSeat == seat && !eliminatedSlots[mySeat]) {
                  graphics.setClip(25 + 50 * seat - 2, 248, 36, 35);
                  graphics.drawImage(blankImage, 0, 0, 0);
                  GameCanvas.resetClip(graphics);
               } else {
                  if (eliminatedSlots[seat]) {
                     graphics.setClip(25 + 50 * seat - 2, 248, 36, 35);
                     graphics.drawImage(blankImage, 0, 0, 0);
                     GameCanvas.resetClip(graphics);
                  }
                  // Eliminated seats show failImage over a cleared cell instead of the avatar.
                  graphics.drawImage(eliminatedSlots[seat] ? failImage : seatSmallImages[seat], 25 + 50 * seat, 249, 0);
                  if (mySeat == seat) {
                     graphics.drawImage(selectFrameImage, 25 + 50 * seat - 3, 248, 0);
                  }
                  GameCanvas.drawLevel(graphics, 25 + 50 * seat + 5, 239, seatScores[seat], true);
               }
               if (messageShowing && pairSeat == seat && messageTimer % 10 >= 5 && !eliminatedSlots[mySeat]) {
                  GameCanvas.drawFrame(graphics, magicImage, 25 + 50 * seat + 9, 258, 16, 16, pairValue);
               }
               GameCanvas.drawFrame(graphics, teamBallImage, 58 + 50 * seat, 266, 17, 17, teamColors[seat] - 1);
            }
         }
         redrawCells = false;
      }
   }

   /**
    * Ready room with four seat rows 45 pixels apart. Rows past tableSize show chair frame 5 and
    * empty seats frame 0. The own marker shows only while the player is not ready, and team
    * buttons show only when teams exist and the player is not ready.
    */
   private void drawGameOver(Graphics graphics) {
      GameCanvas.clearScreen(graphics);
      GameCanvas.drawPanel(graphics, 7, 39, 226, 230);
      GameCanvas.drawFrame(graphics, titleIcon, 12, 5, 44, 30, 3);
      GameCanvas.drawOutlinedText(graphics, 26316, 16777215, 16777215, "\u7b49\u5f85\u5f00\u59cb", 62, 20, 0);
      int y = 47;
      for (int seat = 0; seat < 4; seat++) {
         graphics.setColor(12893);
         graphics.drawRect(13, y - 1, 41, 41);
         if (seat < seatEmpty.length) {
            if (!seatEmpty[seat]) {
               graphics.drawImage(seatImages[seat], 14, y, 0);
               if (seat == mySeat && !seatReady[mySeat]) {
                  graphics.drawImage(selectFrameImage, 36, y - 3, 0);
               }
               GameCanvas.drawLevel(graphics, 6, y + 2, seatScores[seat], true);
               graphics.setColor(0);
               GameCanvas.drawText(graphics, seatNames[seat], 64, y + 20, false);
               if (seatReady[seat]) {
                  graphics.drawImage(readyIcon, 44, y - 4, 0);
               }
            } else {
               GameCanvas.drawFrame(graphics, chairSmallImage, 14, y, 40, 40, 0);
            }
         } else {
            GameCanvas.drawFrame(graphics, chairSmallImage, 14, y, 40, 40, 5);
         }
         y += 45;
      }
      // The left label's frame reflects whether the own seat is ready.
      if (selfReady) {
         GameCanvas.drawFrame(graphics, gameOverWordImage, 11, 294, 57, 15, 0);
      } else {
         GameCanvas.drawFrame(graphics, gameOverWordImage, 11, 294, 57, 15, 1);
      }
      GameCanvas.drawFrame(graphics, gameOverWordImage, 172, 294, 57, 15, 2);
      if (GameCanvas.teamCount > 0 && !selfReady) {
         for (int n = 0; n < GameCanvas.teamCount; n++) {
            GameCanvas.drawFrame(graphics, gameOverTeamImage, 14 + n * 54, 236, 49, 26, n);
            if (n == cursorIndex) {
               graphics.drawImage(gameOverNikeImage, 14 + n * 54 + 36, 230, 0);
            }
         }
      }
      if (GameCanvas.waiting) {
         graphics.drawImage(GameCanvas.waitingImage, 113, 225, 0);
      }
   }

   /**
    * Result screen for a win (true) or a loss. On text pages the background is cleared every
    * frame. In the seat list it is cleared only on request, and the selected row is repainted each
    * frame to scroll its label.
    */
   private void drawResult(Graphics graphics, boolean won) {
      if (!resultPhase || redrawResult) {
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
      // Animated on every paint, so it keeps blinking on either page.
      drawPushButton(graphics);
      if (resultPhase) {
         if (redrawResult) {
            redrawResult = false;
            // Same four-row layout as the ready room, using the round-end snapshot. A positive
            // delta gets a different text color.
            int y = 47;
            for (int seat = 0; seat < 4; seat++) {
               graphics.setColor(12893);
               graphics.drawRect(13, y - 1, 41, 41);
               if (seat < resultImages.length) {
                  if (resultImages[seat] != null) {
                     graphics.drawImage(resultImages[seat], 14, y, 0);
                     if (seat == mySeat) {
                        graphics.drawImage(selectFrameImage, 36, y - 3, 0);
                     }
                     GameCanvas.drawLevel(graphics, 6, y + 2, resultScores[seat], true);
                     if (resultDeltas[seat] > 0) {
                        graphics.setColor(16711680);
                     } else {
                        graphics.setColor(0);
                     }
                     GameCanvas.drawFrame(graphics, gameOverSelectBgImage, 60, 51 + 45 * seat, 166, 32, 1);
                     graphics.setClip(66, 55 + 45 * seat, 154, 24);
                     // The selected label is left out here and drawn below with its own scroll
                     // position.
                     if (seat != selectedIndex) {
                        GameCanvas.drawText(graphics, resultLabels[seat], 66, 55 + 45 * seat + 12, false);
                     }
                     GameCanvas.resetClip(graphics);
                  } else {
                     GameCanvas.drawFrame(graphics, chairSmallImage, 14, y, 40, 40, 0);
                  }
               } else {
                  GameCanvas.drawFrame(graphics, chairSmallImage, 14, y, 40, 40, 5);
               }
               y += 45;
            }
         }
         if (resultDeltas[selectedIndex] > 0) {
            graphics.setColor(16711680);
         } else {
            graphics.setColor(0);
         }
         GameCanvas.drawFrame(graphics, gameOverSelectBgImage, 60, 51 + 45 * selectedIndex, 166, 32, 0);
         graphics.setClip(66, 55 + 45 * selectedIndex, 154, 24);
         // scroll the selected label once it has been shown for a while
         textTimer++;
         if (textTimer > 10) {
            textTimer--;
            int stringWidth;
            if ((stringWidth = GameCanvas.font.stringWidth(resultLabels[selectedIndex])) > 154) {
               textX -= 4;
               if (-(textX - 66) > stringWidth - 154 + 4) {
                  textX += 4;
               }
            }
         }
         GameCanvas.drawText(graphics, resultLabels[selectedIndex], textX, 55 + 45 * selectedIndex + 12, false);
         GameCanvas.resetClip(graphics);
         return;
      }
      // Text page: at most visibleRows lines from lineOffset, with arrows when lines lie above or
      // below.
      graphics.setClip(14, 54, 212, 200);
      graphics.setColor(2249984);
      int y = 54;
      int size = lines.size();
      int end = size;
      boolean more = false;
      if (size - lineOffset > visibleRows) {
         end = lineOffset + visibleRows;
         more = true;
      }
      for (int n = lineOffset; n < end; n++) {
         graphics.drawString((String) lines.elementAt(n), 14, y, 0);
         y += GameCanvas.lineHeight;
      }
      GameCanvas.resetClip(graphics);
      if (lineOffset > 0) {
         GameCanvas.drawScrollArrow(graphics, 113, 40, 0, true);
      }
      if (more) {
         GameCanvas.drawScrollArrow(graphics, 113, 255, 1, true);
      }
   }

   /**
    * Handles key events directly, separately from the polled keys in update. Piece keys act only
    * while playing in phase 0. Up rotates only when the next rotation fits in place.
    */
   public final void keyPressed(int keyCode) {
      int gameAction;
      if ((gameAction = ((Canvas) GameCanvas.canvas).getGameAction(keyCode)) == Canvas.UP) {
         if (state == 1 && phase == 0 && canRotate()) {
            rotate();
            return;
         }
      } else if (gameAction == Canvas.DOWN) {
         // Down, left and right only set held flags; updatePiece moves the piece while they stay
         // set.
         if (state == 1 && phase == 0) {
            dropHeld = true;
            return;
         }
      } else if (gameAction == Canvas.LEFT) {
         if (state == 1 && phase == 0) {
            moveLeftHeld = true;
            return;
         }
      } else if (gameAction == Canvas.RIGHT) {
         if (state == 1 && phase == 0) {
            moveRightHeld = true;
            return;
         }
      } else if (gameAction == Canvas.FIRE && state == 1 && !leftHeld && phase == 0) {
         // hard drop
         while (canFall()) {
            // Moves the piece down as far as it goes. It locks on the next gravity step in
            // updatePiece, and this is not allowed during skill 0.
            fall();
         }
      }
   }

   /**
    * Any release clears all held directions. fallTick returns to 2, so the next sideways press
    * moves at once.
    */
   public final void keyReleased() {
      if (state == 1) {
         moveLeftHeld = false;
         moveRightHeld = false;
         dropHeld = false;
         fallTick = 2;
      }
   }

   /**
    * Marks every panel for redraw and clears the skill banner. Callers that show a banner must set
    * activeSkill after calling this.
    */
   public final void invalidate() {
      needBackground = true;
      redrawPreview = true;
      activeSkill = -1;
      redrawScores = true;
      redrawCells = true;
      redrawMagic = true;
      redrawButtons = true;
      redrawResult = true;
   }

   /**
    * Handles server messages by type code. Payload characters are read as small numbers.
    */
   public final void onMessage(int type, String s) {
      switch (type) {
         case 140000:
            {
               // The first start message builds the table: the table number is seatIndex /
               // tableSize, and the own seat is the remainder. Example: tableSize 4 and seatIndex
               // 9 give table 2 and seat 1, reading seatInfos 8 to 11.
               if (!initialized) {
                  GameClient.changeScene((byte) 1, "\u6b63\u5728\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u7a0d\u5019\u2026", null);
                  if (GameClient.soundOn) {
                     GameClient.playSound();
                  }
                  seatImages = new Image[GameCanvas.tableSize];
                  seatSmallImages = new Image[GameCanvas.tableSize];
                  seatNames = new String[GameCanvas.tableSize];
                  seatScores = new int[GameCanvas.tableSize];
                  seatDeltas = new int[GameCanvas.tableSize];
                  teamColors = new int[GameCanvas.tableSize];
                  seatEmpty = new boolean[GameCanvas.tableSize];
                  seatReady = new boolean[GameCanvas.tableSize];
                  scoreBoard = new int[GameCanvas.tableSize];
                  rosterLabels = new String[GameCanvas.tableSize];
                  eliminatedSlots = new boolean[GameCanvas.tableSize];
                  int table = GameCanvas.seatIndex / GameCanvas.tableSize;
                  mySeat = GameCanvas.seatIndex - table * GameCanvas.tableSize;
                  blankImage = GameCanvas.loadImage("els_bg");
                  chairSmallImage = GameCanvas.loadImage("room_chair_small");
                  int seat = 0;
                  for (int n = table * GameCanvas.tableSize; n < table * GameCanvas.tableSize + GameCanvas.tableSize; n++) {
                     // "0" marks an empty seat. Otherwise fields 11, 7, 18 and 15 give the name,
                     // score, team and avatar, as in loadSeat.
                     if (!GameCanvas.seatInfos[n].equals("0")) {
                        seatEmpty[seat] = false;
                        seatNames[seat] = GameCanvas.getField(GameCanvas.seatInfos[n], 11);
                        seatScores[seat] = Integer.parseInt(GameCanvas.getField(GameCanvas.seatInfos[n], 7));
                        teamColors[seat] = Integer.parseInt(GameCanvas.getField(GameCanvas.seatInfos[n], 18));
                        // Large avatar for the ready room and result list, tiled by team value
                        // over the chair image.
                        Image image = Image.createImage(40, 40);
                        Graphics imageGraphics = image.getGraphics();
                        GameCanvas.drawTile(imageGraphics, chairSmallImage, 0, 0, 40, 40, teamColors[seat]);
                        GameCanvas.drawAvatar(imageGraphics, 2, 3, GameCanvas.getField(GameCanvas.seatInfos[n], 15));
                        seatImages[seat] = image;
                        // Small avatar for the seat cells during play, backed by a region of the
                        // play background.
                        Image smallImage = Image.createImage(34, 34);
                        Graphics smallGraphics = smallImage.getGraphics();
                        smallGraphics.drawImage(blankImage, -20, -255, 0);
                        GameCanvas.drawAvatar(smallGraphics, 0, 0, GameCanvas.getField(GameCanvas.seatInfos[n], 15));
                        seatSmallImages[seat] = smallImage;
                     } else {
                        seatEmpty[seat] = true;
                     }
                     seat++;
                  }
                  visibleRows = 200 / GameCanvas.lineHeight;
                  // Seat info is released here. Later start messages skip this block and reuse the
                  // seat arrays.
                  GameClient.releaseArray(GameCanvas.seatInfos);
                  GameCanvas.seatInfos = null;
               }
               GameCanvas.resource = null;
               // Every start message, including those for later rounds, reseeds the random source
               // from the first character and sets the item limit and chance from the next two.
               random = new Random(s.charAt(0));
               bombLimit = s.charAt(1);
               bombChance = (byte) s.charAt(2);
               if (!initialized) {
                  initialized = true;
                  // Phrases are read only once. Character 3 is the count, and the text starts at
                  // index 5. Each phrase ends at a character 65534 and is prefixed with its index
                  // and a dot, so the first begins with 0.
                  char count = s.charAt(3);
                  Overlay.phrases = new String[count];
                  int start = 5;
                  for (int n = 0; n < count; n++) {
                     int end = s.indexOf(65534, start);
                     Overlay.phrases[n] = new StringBuffer().append("").append(n).append(".")
                           .append(s.substring(start, end)).toString();
                     start = end + 1;
                  }
               }
               String[] teamLabels = {"\u4e1c\u5bb6", "\u5357\u5bb6", "\u897f\u5bb6", "\u5317\u5bb6"};
               // Ticker labels are rebuilt each round for the other occupied seats, using a fixed
               // seat label or the seat number.
               for (int seat = 0; seat < seatEmpty.length; seat++) {
                  if (!seatEmpty[seat] && seat != mySeat) {
                     rosterLabels[seat] = (GameCanvas.useSeatNames ? teamLabels[seat] : String.valueOf(seat + 1).concat("\u53f7")).concat("\uff1a")
                           .concat(seatNames[seat]).concat(" \u79ef\u5206").concat(String.valueOf(seatScores[seat]))
                           .concat(" ").concat(GameClient.rankTitle(seatScores[seat]));
                  } else {
                     rosterLabels[seat] = null;
                  }
               }
               System.gc();
               Thread.yield();
               // state 0 makes the next update reset the round.
               state = 0;
               GameClient.changeScene((byte) 18, null, null);
               return;
            }
         case 140010:
            onGameEnd(s, true);
            return;
         case 140011:
            onGameEnd(s, false);
            return;
         case 140012:
            // The first character is the seat that was knocked out.
            eliminatedSlots[s.charAt(0)] = true;
            redrawCells = true;
            return;
         // Adds cleared rows to another seat's count; clearLines keeps the own count. Whatever
         // seat is named, it also adds the third character to the garbage owed.
         case 140030:
            {
               char seat;
               if ((seat = s.charAt(0)) != mySeat) {
                  scoreBoard[seat] += s.charAt(1);
               }
               redrawScores = true;
               garbageLines += s.charAt(2);
               return;
            }
         // Incoming magic is queued only while playing, when it targets the own seat, comes from
         // another seat and the own seat is still in.
         case 140040:
            if (state == 1) {
               char from = s.charAt(0);
               char to;
               if ((to = s.charAt(1)) == mySeat && from != mySeat && !eliminatedSlots[mySeat]) {
                  char magic = s.charAt(2);
                  pendingPairs.addElement(new StringBuffer().append(String.valueOf(from)).append(magic)
                        .toString());
               }
               return;
            }
            break;
         case 140100:
            Overlay.newsQueue.addElement(s);
            break;
         default:
            break;
      }
   }

   /**
    * Ends the round: parses scores and bonuses, updates totals, snapshots the seats for the result
    * screen and builds the result text. The payload has three parts split by character 65534:
    * score entries, bonus entries and a hint. Entries in the first two parts end with character
    * 65533, and an entry without that terminator is ignored.
    */
   private synchronized void onGameEnd(String s, boolean won) {
      // If still playing, startTime becomes the elapsed seconds now. For an eliminated player,
      // loseGame already did this.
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
      int first = s.indexOf(65534);
      int second = s.indexOf(65534, first + 1);
      String scorePart = s.substring(0, first);
      String bonusPart = s.substring(first + 1, second);
      resultExtra = s.substring(second + 1);
      int scoreEnd;
      for (int start = 0; (scoreEnd = scorePart.indexOf(65533, start)) != -1; start = scoreEnd + 1) {
         String entry = scorePart.substring(start, scoreEnd);
         char seat = entry.charAt(0);
         char sign = entry.charAt(1);
         char amount = entry.charAt(2);
         // Score entries are seat, sign and amount, and sign 0 adds. Example: seat 2, sign 0,
         // amount 5 adds 5 to seat 2 and records a delta of 5.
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
            // For the own seat, a loss also counts a game, and the total score is floored at 0.
            if (seat == mySeat) {
               GameClient.totalScore -= amount;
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
      int bonusEnd;
      // Bonus entries are seat, flag, amount, an unused field and coins. A positive amount with
      // flag 0 adds to the seat's score and shows as (+n) in its label, while the delta stays the
      // round amount.
      for (int start = 0; (bonusEnd = bonusPart.indexOf(65533, start)) != -1; start = bonusEnd + 1) {
         String entry = bonusPart.substring(start, bonusEnd);
         char seat = entry.charAt(0);
         char flag = entry.charAt(1);
         char amount = entry.charAt(2);
         // the fourth field is not used
         entry.charAt(3);
         char coins = entry.charAt(4);
         if (flag == '\0' && amount > '\0') {
            resultLabels[seat] = new StringBuffer().append("(+").append((int) amount).append(")").toString();
            seatScores[seat] += amount;
         }
         // The own bonus and coins are kept for the hint page, and the coins are added to both the
         // round and overall counts.
         if (seat == mySeat) {
            bonusScore = amount;
            bonusCoins = coins;
            GameClient.roundCoins += coins;
            GameClient.coins += coins;
         }
      }
      // The snapshot copies the arrays, but the images themselves are shared with seatImages.
      resultImages = new Image[seatImages.length];
      System.arraycopy(seatImages, 0, resultImages, 0, seatImages.length);
      resultScores = new int[seatScores.length];
      System.arraycopy(seatScores, 0, resultScores, 0, seatScores.length);
      resultDeltas = new int[seatDeltas.length];
      System.arraycopy(seatDeltas, 0, resultDeltas, 0, seatDeltas.length);
      // Each label joins the name, the round delta, any bonus and the new score.
      for (int n = 0; n < resultLabels.length; n++) {
         resultLabels[n] = new StringBuffer().append(seatNames[n]).append(" \u5f97\u5206").append(seatDeltas[n])
               .append(resultLabels[n] == null ? "" : resultLabels[n]).append(" \u79ef\u5206").append(seatScores[n]).toString();
      }
      for (int n = 0; n < seatReady.length; n++) {
         seatReady[n] = false;
      }
      // The ready room opens with the own team preselected.
      cursorIndex = teamColors[mySeat] - 1;
      // A hint page is built only when there is hint text or an own bonus. Otherwise the
      // statistics go straight into lines.
      if (resultExtra.equals("") && bonusScore <= '\0' && bonusCoins <= '\0') {
         hasResultText = false;
      } else {
         String text = "";
         hasResultText = true;
         if (!resultExtra.equals("")) {
            text = new StringBuffer().append(text).append("\u63d0\u793a\uff1a").append(resultExtra)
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
      // startTime now holds seconds; for example, 125 shows as 2 minutes 5 seconds.
      int minutes = (int) (startTime / 60L);
      int seconds = (int) (startTime % 60L);
      resultString = new StringBuffer().append("\u7528\u65f6\uff1a").append(minutes)
            .append("\u5206").append(seconds).append("\u79d2\n\u6d88\u9664\u884c\u6570\uff1a").append(scoreBoard[mySeat])
            .append("\n\u4f7f\u7528\u9b54\u6cd5\uff1a").append(usedMagicCount)
            .append("\n\u53d7\u5230\u9b54\u6cd5\uff1a").append(receivedMagicCount)
            .append("\n\u5171").append(winCount + lossCount)
            .append("\u5c40 \u80dc").append(winCount).append("\u5c40 \u8d1f").append(lossCount)
            .append("\u5c40").toString();
      if (!hasResultText) {
         GameCanvas.wrapText(resultString, lines, 212);
      }
   }

   /**
    * Resets per-round state when update sees state 0. It needs the seat arrays and random source
    * from the start message. The ticker starts from the last index, so nextTicker wraps to the
    * first filled label.
    */
   private void resetGame() {
      invalidate();
      lineOffset = 0;
      lines.removeAllElements();
      tickerIndex = rosterLabels.length - 1;
      nextTicker();
      resultExtra = null;
      cursorIndex = 0;
      selfReady = false;
      GameCanvas.waiting = false;
      hasResultText = false;
      resultPhase = false;
      usedMagicCount = 0;
      receivedMagicCount = 0;
      startTime = System.currentTimeMillis();
      resultString = null;
      selectedIndex = 0;
      textX = 66;
      flashActive = false;
      GameCanvas.resetKeys(false);
      activeSkill = -1;
      autoFireTimer = 0;
      messageTimer = 0;
      messageShowing = false;
      pendingPairs.removeAllElements();
      Overlay.newsQueue.removeAllElements();
      Overlay.newsText = null;
      Overlay.newsActive = false;
      Overlay.phraseIndex = 0;
      Overlay.chatActive = false;
      Overlay.chatText = null;
      Overlay.chatQueue.removeAllElements();
      for (int n = 0; n < scoreBoard.length; n++) {
         scoreBoard[n] = 0;
      }
      for (int n = 0; n < 5; n++) {
         magicSlots[n] = -1;
      }
      phase = 0;
      leftHeld = false;
      leftTimer = 0;
      rowClearPending = false;
      rowClearTimer = 0;
      randomFillPending = false;
      randomFillTimer = 0;
      rightHeld = false;
      rightTimer = 0;
      bombPending = false;
      bombTimer = 0;
      bombsUsed = 0;
      waitingForDrop = false;
      moveLeftHeld = false;
      moveRightHeld = false;
      dropHeld = false;
      fallTick = 2;
      lockTick = 0;
      redrawBoard = true;
      showSaved = false;
      savedBlink = 0;
      garbageLines = 0;
      // Items are cleared before the board is rebuilt and the first piece spawned.
      clearItems();
      startBoard();
      for (int n = 0; n < eliminatedSlots.length; n++) {
         eliminatedSlots[n] = false;
      }
   }

   /**
    * The banner is painted only while an effect's timer is 1. It then stays on screen, because
    * nothing else paints that area while activeSkill is set. Once the effect is over, invalidate
    * repaints everything and clears activeSkill.
    */
   private void drawSkillBanner(Graphics graphics) {
      if (activeSkill != -1) {
         if (activeSkill == 1) {
            if (flashActive && flashTimer == 1 || rowClearPending && rowClearTimer == 1) {
               drawSkillName(graphics, activeSkill);
               return;
            }
            if (!flashActive && !rowClearPending) {
               invalidate();
               return;
            }
         } else {
            if (leftHeld && leftTimer == 1 || randomFillPending && randomFillTimer == 1 || rightHeld && rightTimer == 1
                  || bombPending && bombTimer == 1) {
               drawSkillName(graphics, activeSkill);
               return;
            }
            if (!leftHeld && !randomFillPending && !rightHeld && !bombPending) {
               invalidate();
            }
         }
      }
   }

   /**
    * Draws three nested bars, one palette for skill 1 and another for the rest, then the skill's
    * label. Nothing is drawn in phase 2.
    */
   private void drawSkillName(Graphics graphics, int skill) {
      if (phase != 2) {
         if (activeSkill == 1) {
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
         String name = null;
         // Labels are indexed by the same skill numbers as applySkill.
         switch (skill) {
            case 0:
               name = "\u7981\u6b62\u52a0\u901f";
               break;
            case 1:
               name = "\u6d88\u9664\u5e95\u884c";
               break;
            case 2:
               name = "\u589e\u52a0\u65b9\u5757";
               break;
            case 3:
               name = "\u52a0\u901f\u4e0b\u843d";
               break;
            case 4:
               name = "\u70b8\u5f39";
               break;
            default:
               break;
         }
         GameCanvas.drawOutlinedText(graphics, 5376883, 16777215, 16777215, name, 120, 294, 17);
      }
   }

   /**
    * Soft-key icons: frames 0 and 1 in phase 0, frames 2 and 3 in phases 1 and 2.
    */
   private void drawButtons(Graphics graphics) {
      if (redrawButtons) {
         redrawButtons = false;
         graphics.setClip(12, 291, 21, 21);
         graphics.drawImage(blankImage, 0, 0, 0);
         graphics.setClip(207, 291, 21, 21);
         graphics.drawImage(blankImage, 0, 0, 0);
         GameCanvas.resetClip(graphics);
         if (phase == 0) {
            GameCanvas.drawFrame(graphics, gameButtonImage, 12, 291, 21, 21, 0);
            GameCanvas.drawFrame(graphics, gameButtonImage, 207, 291, 21, 21, 1);
            return;
         }
         if (phase == 1 || phase == 2) {
            GameCanvas.drawFrame(graphics, gameButtonImage, 12, 291, 21, 21, 2);
            GameCanvas.drawFrame(graphics, gameButtonImage, 207, 291, 21, 21, 3);
         }
      }
   }

   /**
    * Slots are 27 pixels apart from y 61. In phase 1 a frame marks slot 0 while blinkFrame is 0 to
    * 4, and the flag stays set so the mark is redrawn and blinks on each paint.
    */
   private void drawMagicSlots(Graphics graphics) {
      if (redrawMagic) {
         redrawMagic = false;
         graphics.setClip(198, 56, 26, 134);
         graphics.drawImage(blankImage, 0, 0, 0);
         int y = 61;
         for (int n = 0; n < 5; n++) {
            if (magicSlots[n] != -1) {
               GameCanvas.drawFrame(graphics, magicImage, 203, y, 16, 16, magicSlots[n]);
            }
            y += 27;
         }
         GameCanvas.resetClip(graphics);
         if (phase == 1) {
            if (blinkFrame >= 0 && blinkFrame < 5) {
               graphics.setColor(16711680);
               graphics.drawRect(201, 59, 19, 19);
            }
            redrawMagic = true;
         }
      }
   }

   /**
    * Eliminates the own seat: switches to state 2 if playing, stores the elapsed seconds and
    * notifies the server.
    */
   private synchronized void loseGame() {
      if (state == 1) {
         state = 2;
      }
      eliminatedSlots[mySeat] = true;
      redrawCells = true;
      redrawBoard = true;
      redrawScores = true;
      activeSkill = -1;
      if (state == 2) {
         startTime = (System.currentTimeMillis() - startTime) / 1000L;
      }
      GameClient.send("");
   }

   /**
    * Applies a magic kind to the own board. Kind 0 blocks dropping, 1 removes the bottom row, 2
    * adds a block above the stack, 3 speeds gravity and 4 removes scattered blocks. Kinds 1, 2 and
    * 4 take effect later in update, and 0 and 3 cancel each other.
    */
   private void applySkill(int skill) {
      invalidate();
      activeSkill = (byte) skill;
      switch (skill) {
         case 0:
            leftHeld = true;
            leftTimer = 0;
            if (rightHeld) {
               rightHeld = false;
               rightTimer = 0;
               return;
            }
            break;
         // With an empty bottom row there is nothing to remove, so the banner is dropped at once.
         case 1:
            if (rowFull[17]) {
               rowClearPending = true;
               return;
            }
            activeSkill = -1;
            return;
         case 2:
            randomFillPending = true;
            return;
         case 3:
            rightHeld = true;
            rightTimer = 0;
            if (leftHeld) {
               leftHeld = false;
               leftTimer = 0;
               return;
            }
            break;
         case 4:
            {
               // pick 3 to 5 blocks, one per row from the bottom, alternating the side scanned from
               int remaining = (random.nextInt() >>> 1) % 3 + 3;
               // remaining counts down and fills bombCells from the end; entries left unfilled
               // stay 0 and are skipped when applied. Rows from 17 upward with more than one block
               // give one cell each: odd rows their leftmost block, even rows their rightmost.
               // Example: remaining 4 with rows 17 and 16 qualifying puts row 17's leftmost block
               // at index 3 and row 16's rightmost at index 2.
               bombCells = new short[remaining];
               for (int row = 17; row >= 0; row--) {
                  int count = 0;
                  boolean fromLeft;
                  if (row % 2 == 0) {
                     fromLeft = false;
                  } else {
                     fromLeft = true;
                  }
                  if (rowFull[row]) {
                     for (int col = 1; col < 11; col++) {
                        if (board[row][col] > 0 && board[row][col] < 9) {
                           count++;
                        }
                     }
                     if (count > 1) {
                        if (fromLeft) {
                           for (int col = 1; col < 11; col++) {
                              if (board[row][col] > 0 && board[row][col] < 9) {
                                 remaining--;
                                 bombCells[remaining] = (short) (row * 100 + col);
                                 break;
                              }
                           }
                        } else {
                           for (int col = 10; col > 0; col--) {
                              if (board[row][col] > 0 && board[row][col] < 9) {
                                 remaining--;
                                 bombCells[remaining] = (short) (row * 100 + col);
                                 break;
                              }
                           }
                        }
                     }
                  }
                  if (remaining <= 0) {
                     break;
                  }
               }
               // The bomb goes off only if row 17 holds blocks.
               if (rowFull[17]) {
                  bombPending = true;
                  return;
               }
               activeSkill = -1;
               break;
            }
         default:
            break;
      }
   }

   /**
    * Stores the kind in the first empty slot. With all five slots full, the item is lost.
    */
   private void addMagic(int magic) {
      for (int n = 0; n < 5; n++) {
         if (magicSlots[n] == -1) {
            magicSlots[n] = (byte) magic;
            redrawMagic = true;
            return;
         }
      }
   }

   /**
    * Advances the timers once per tick. With autoMagic on, slot 0 is cast at an automatic target
    * every 16 ticks.
    */
   private void updateTimers() {
      if (flashActive) {
         flashTimer++;
         if (flashTimer > 40) {
            flashTimer = 0;
            flashActive = false;
         }
      }
      if (GameClient.autoMagic) {
         autoFireTimer++;
         if (autoFireTimer > 15) {
            autoFireTimer = 0;
            if (magicSlots[0] != -1) {
               useMagic(-1);
            }
         }
      }
      // blinkFrame cycles 0 to 10 and drives the slot-0 mark.
      blinkFrame++;
      if (blinkFrame > 10) {
         blinkFrame = 0;
      }
      blinkCounter++;
      if (blinkCounter > 12) {
         blinkCounter = 0;
      }
      if (blinkCounter >= 0 && blinkCounter < 6) {
         blinkPhase = 0;
         return;
      }
      blinkPhase = 1;
   }

   /**
    * Polled keys during play, handled by phase.
    */
   private void handleInput() {
      if (phase == 0) {
         if ((GameCanvas.keyLeft || GameCanvas.keyRight || GameCanvas.keyUp || GameCanvas.keyDown || GameCanvas.keyFire) && GameClient.soundOn) {
            GameClient.stopSound();
         }
         // The left soft key opens target selection, unless casting is automatic. The right soft
         // key opens the phrase picker.
         if (GameCanvas.keyLeftSoft) {
            if (GameClient.autoMagic) {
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
         // Left and right step through the phrases, clamped to the list.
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
            // Fire or the left soft key sends the chosen phrase index with code 40100 and closes
            // the picker.
            if (GameCanvas.keyFire || GameCanvas.keyLeftSoft) {
               GameClient.send(new StringBuffer().append("40100").append((char) Overlay.phraseIndex).toString());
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
         // keys '1' to '4' pick a seat as target
         if (GameCanvas.keyCode == 49) {
            // A seat key casts at that seat only if it is occupied. Seats 2 and 3 are also checked
            // against the table size.
            if (!seatEmpty[0]) {
               useMagic(0);
               return;
            }
         } else if (GameCanvas.keyCode == 50) {
            if (!seatEmpty[1]) {
               useMagic(1);
               return;
            }
         } else if (GameCanvas.keyCode == 51) {
            if (seatEmpty.length > 2 && !seatEmpty[2]) {
               useMagic(2);
               return;
            }
         } else if (GameCanvas.keyCode == 52) {
            if (seatEmpty.length > 3 && !seatEmpty[3]) {
               useMagic(3);
               return;
            }
         } else {
            // Fire or the left soft key casts with an automatic target; the right soft key
            // cancels.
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

   /**
    * Casts slot 0 at target, where -1 picks the target automatically. The server is told only
    * while playing, but the queue shifts and the count rises either way. An empty queue just
    * returns to phase 0.
    */
   private void useMagic(int target) {
      if (magicSlots[0] != -1) {
         if (target == -1) {
            // With automatic targeting, kind 1 goes to the own board.
            if (magicSlots[0] == 1) {
               applySkill(magicSlots[0]);
               target = mySeat;
            } else {
               // aim at the opponent with the highest score
               int best = 0;
               // Picks the highest line count among occupied, non-eliminated other seats that are
               // on another team or have team value 0 or 1; >= lets later seats win ties. Example:
               // counts 3, 7, 7, 2 with the own seat 0 pick seat 2.
               int bestSeat = 0;
               for (int seat = 0; seat < seatEmpty.length; seat++) {
                  if (!seatEmpty[seat] && seat != mySeat && !eliminatedSlots[seat]
                        && (teamColors[seat] != teamColors[mySeat] || teamColors[seat] == 1 || teamColors[seat] == 0)
                        && scoreBoard[seat] >= best) {
                     best = scoreBoard[seat];
                     bestSeat = seat;
                  }
               }
               target = bestSeat;
            }
         } else if (target == mySeat) {
            // Casting at the own seat also applies the skill locally.
            applySkill(magicSlots[0]);
         }
         if (state == 1) {
            GameClient.send(new StringBuffer().append("40040").append((char) target).append((char) magicSlots[0]).toString());
         }
         // Shifts the slots forward and frees the last one.
         for (int n = 0; n < magicSlots.length - 1; n++) {
            magicSlots[n] = magicSlots[n + 1];
         }
         magicSlots[magicSlots.length - 1] = -1;
         usedMagicCount++;
      }
      phase = 0;
      redrawButtons = true;
      redrawMagic = true;
   }

   /**
    * Creates the player on first use. An exception from start is printed and ignored.
    */
   private void playClearSound() {
      if (GameClient.soundOn) {
         if (bgmPlayer == null) {
            bgmPlayer = GameClient.createPlayer("els_clear", 1);
         }
         try {
            if (bgmPlayer != null) {
               bgmPlayer.start();
            }
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      }
   }

   /**
    * Applies seat changes from the ready room: action 0 joins, 2 leaves, 4 marks ready and 5 not
    * ready. Any update about the own seat ends GameCanvas.waiting.
    */
   public final void onSeatUpdate(int seat, String info, int action) {
      synchronized (this) {
         if (seat == mySeat) {
            GameCanvas.waiting = false;
         }
         switch (action) {
            case 0:
               loadSeat(seat, info);
               seatReady[seat] = false;
               break;
            // A leaving seat is cleared, the screen repainted and the ticker moved on, since its
            // roster label is gone.
            case 2:
               seatEmpty[seat] = true;
               seatImages[seat] = null;
               seatSmallImages[seat] = null;
               seatNames[seat] = null;
               teamColors[seat] = 0;
               seatReady[seat] = false;
               rosterLabels[seat] = null;
               invalidate();
               nextTicker();
               break;
            case 4:
               if (seat == mySeat) {
                  selfReady = true;
               }
               seatReady[seat] = true;
               loadSeat(seat, info);
               break;
            case 5:
               if (seat == mySeat) {
                  selfReady = false;
               }
               seatReady[seat] = false;
               loadSeat(seat, info);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Builds a seat's name, score, team and both avatars from its info fields, as the start message
    * does.
    */
   private void loadSeat(int seat, String info) {
      GameCanvas.resource = GameClient.loadResource();
      seatEmpty[seat] = false;
      seatNames[seat] = GameCanvas.getField(info, 11);
      seatScores[seat] = Integer.parseInt(GameCanvas.getField(info, 7));
      teamColors[seat] = Integer.parseInt(GameCanvas.getField(info, 18));
      Image image = Image.createImage(40, 40);
      Graphics imageGraphics = image.getGraphics();
      GameCanvas.drawTile(imageGraphics, chairSmallImage, 0, 0, 40, 40, teamColors[seat]);
      GameCanvas.drawAvatar(imageGraphics, 2, 3, GameCanvas.getField(info, 15));
      seatImages[seat] = null;
      seatImages[seat] = image;
      Image smallImage = Image.createImage(34, 34);
      Graphics smallGraphics = smallImage.getGraphics();
      smallGraphics.drawImage(blankImage, -20, -255, 0);
      GameCanvas.drawAvatar(smallGraphics, 0, 0, GameCanvas.getField(info, 15));
      seatSmallImages[seat] = null;
      seatSmallImages[seat] = smallImage;
      System.gc();
      Thread.yield();
   }

   /**
    * Moves the ticker to the next non-null roster label after tickerIndex, wrapping to the start
    * once, and restarts it at x 198. On wrapping, tickerIndex is set to the last index so that
    * entry cannot be picked twice. Example: for labels null, A, null, B, index 1 gives 3, and from
    * 3 it wraps and gives 1; with only A, it returns to A.
    */
   private void nextTicker() {
      tickerX = 198;
      boolean wrapped = false;
      // find the next filled roster entry after the current one, wrapping around once
      for (int n = tickerIndex; n < rosterLabels.length; n++) {
         if (rosterLabels[n] != null && tickerIndex != n) {
            tickerIndex = n;
            break;
         }
         if (n == rosterLabels.length - 1 && !wrapped) {
            wrapped = true;
            n = -1;
            tickerIndex = rosterLabels.length - 1;
         }
      }
      // With no label at all, the width is left as it was.
      if (rosterLabels[tickerIndex] != null) {
         tickerWidth = GameCanvas.font.stringWidth(rosterLabels[tickerIndex]);
      }
      tickerCounter = 0;
   }

   /**
    * Toggles the button between two frames: 0 for iconFrame 0 to 5, and 1 for 6 to 10.
    */
   private void drawPushButton(Graphics graphics) {
      iconFrame++;
      if (iconFrame > 10) {
         iconFrame = 0;
      }
      graphics.setColor(8433872);
      graphics.fillRect(109, 280, 22, 32);
      GameCanvas.drawFrame(graphics, pushButtonImage, 109, 280, 22, 32, iconFrame <= 5 ? 0 : 1);
   }

   /**
    * Box drawn over the well while the player is eliminated.
    */
   private void drawWaitBox(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRect(10, 39, 192, 48);
      graphics.setColor(3355443);
      graphics.drawRect(10, 39, 191, 47);
      GameCanvas.drawFrame(graphics, titleIcon, 12, 43, 44, 30, 0);
      GameCanvas.drawOutlinedText(graphics, 16777215, 26316, 26316, "\u6e38\u620f\u7ed3\u675f", 61, 63, 0);
   }

   /**
    * Shows incoming magic one at a time. A queued pair is taken and shown for 41 ticks, then
    * applied to the own board and counted.
    */
   private void updateIncoming() {
      if (messageShowing) {
         messageTimer++;
         if (messageTimer > 40) {
            applySkill(pairValue);
            receivedMagicCount++;
            messageShowing = false;
            return;
         }
      } else if (!messageShowing && pendingPairs.size() > 0) {
         String pair = (String) pendingPairs.firstElement();
         pendingPairs.removeElementAt(0);
         pairSeat = pair.charAt(0);
         pairValue = pair.charAt(1);
         messageTimer = 0;
         messageShowing = true;
      }
   }

   private void updateTicker() {
      if (!Overlay.chatActive && phase != 2 && Overlay.newsActive && activeSkill == -1) {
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
      } else if (!Overlay.chatActive && !Overlay.newsActive && !Overlay.newsQueue.isEmpty() && activeSkill == -1) {
         String message = (String) Overlay.newsQueue.firstElement();
         Overlay.newsQueue.removeElementAt(0);
         Overlay.newsArrow = (byte) message.charAt(0);
         Overlay.newsText = message.substring(1);
         Overlay.newsWidth = GameCanvas.font.stringWidth(Overlay.newsText);
         Overlay.newsX = 198;
         Overlay.newsActive = true;
      }
   }

   /**
    * Chat entries carry the frame type in character 0, the color in character 2 and the text after
    * the first character 65535. The text scrolls 50 pixels every 10 ticks until its end passes x
    * 37.
    */
   private void updateChat() {
      if (!Overlay.chatActive && Overlay.chatQueue.size() > 0 && activeSkill == -1) {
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
      if (Overlay.chatActive && phase != 2 && activeSkill == -1) {
         Overlay.chatTick++;
         if (Overlay.chatTick >= 10) {
            Overlay.chatTick = 0;
            Overlay.chatX -= 50;
            if (-(Overlay.chatX - 37) > Overlay.chatWidth) {
               Overlay.chatActive = false;
               Overlay.chatText = null;
               // The repaint is skipped when another chat is queued, since the next one
               // invalidates when it starts.
               if (Overlay.chatQueue.size() == 0) {
                  invalidate();
               }
            }
         }
      }
   }

   /**
    * Draws a first next piece so that spawnPiece can promote it and draw the one after.
    */
   private void startBoard() {
      clearBoard();
      // The unsigned shift keeps the random value non-negative, giving 1 to 7.
      nextPiece = (random.nextInt() >>> 1) % 7 + 1;
      redrawPreview = true;
      spawnPiece();
   }

   /**
    * Fills the well with empty cells, then adds walls on both sides and the floor.
    */
   private void clearBoard() {
      redrawScores = true;
      for (int row = 0; row < 19; row++) {
         for (int col = 0; col < 12; col++) {
            board[row][col] = 9;
         }
         rowFull[row] = false;
      }
      for (int row = 0; row < 19; row++) {
         board[row][0] = 8;
         board[row][11] = 8;
      }
      for (int col = 0; col < 12; col++) {
         board[18][col] = 8;
      }
      rowFull[18] = true;
   }

   /**
    * Promotes the next piece, draws a new one and places the current piece at column 4, row 0 in
    * rotation 0. It moves the piece up while it overlaps blocks, at most to row -5. A negative
    * pieceY afterwards means the stack reached the top, which updatePiece treats as a loss.
    */
   private void spawnPiece() {
      curPiece = nextPiece;
      nextPiece = (random.nextInt() >>> 1) % 7 + 1;
      redrawPreview = true;
      selectShape(curPiece);
      selectPreview(nextPiece);
      pieceX = 4;
      pieceY = 0;
      rotation = 0;
      // move the new piece up until it no longer overlaps the stack
      while (overlapsBlocks()) {
         pieceY--;
         if (pieceY < -4) {
            break;
         }
      }
   }

   private void selectShape(int piece) {
      switch (piece) {
         case 1:
            curShape = pieceSet1;
            return;
         case 2:
            curShape = pieceSet2;
            return;
         case 3:
            curShape = pieceSet3;
            return;
         case 4:
            curShape = pieceSet4;
            return;
         case 5:
            curShape = pieceSet5;
            return;
         case 6:
            curShape = pieceSet6;
            return;
         case 7:
            curShape = pieceSet7;
            break;
         default:
            break;
      }
   }

   /**
    * Copies rotation 0 of the chosen set into previewShape.
    */
   private void selectPreview(int piece) {
      byte[][][] shape = new byte[4][4][4];
      switch (piece) {
         case 1:
            shape = pieceSet1;
            break;
         case 2:
            shape = pieceSet2;
            break;
         case 3:
            shape = pieceSet3;
            break;
         case 4:
            shape = pieceSet4;
            break;
         case 5:
            shape = pieceSet5;
            break;
         case 6:
            shape = pieceSet6;
            break;
         case 7:
            shape = pieceSet7;
            break;
         default:
            break;
      }
      for (int row = 0; row < 4; row++) {
         for (int col = 0; col < 4; col++) {
            previewShape[row][col] = shape[0][row][col];
         }
      }
   }

   /**
    * True if a piece block covers a placed block; walls and empty cells do not count. Rows above
    * the well are tested as row 0.
    */
   private boolean overlapsBlocks() {
      for (int row = 3; row >= 0; row--) {
         for (int col = 0; col < 4; col++) {
            int x = pieceX + col;
            int y;
            if ((y = pieceY + row) < 0) {
               y = 0;
            }
            if (curShape[rotation][row][col] == 1 && cellAt(x, y) < 8) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Returns 0 for negative coordinates, which every caller treats as not empty. The caller must
    * keep x below 12 and y below 19.
    */
   private int cellAt(int x, int y) {
      byte value = 0;
      if (x >= 0 && y >= 0) {
         value = board[y][x];
      }
      return value;
   }

   /**
    * The next rotation fits only if all its cells are empty at the current position. The piece is
    * not nudged sideways, and cells above the well count as blocked through cellAt.
    */
   private boolean canRotate() {
      int next;
      if ((next = rotation + 1) == 4) {
         next = 0;
      }
      for (int row = 0; row < 4; row++) {
         for (int col = 0; col < 4; col++) {
            if (curShape[next][row][col] == 1 && cellAt(pieceX + col, pieceY + row) != 9) {
               return false;
            }
         }
      }
      return true;
   }

   private void rotate() {
      rotation++;
      if (rotation == 4) {
         rotation = 0;
      }
   }

   /**
    * For each column, only the lowest block of the piece is tested against the cell below it.
    */
   private boolean canFall() {
      boolean free = true;
      for (int col = 0; col < 4; col++) {
         int row = 3;
         // only the lowest block of each column is checked
         while (row >= 0) {
            if (curShape[rotation][row][col] == 1) {
               if (cellAt(pieceX + col, pieceY + row + 1) != 9) {
                  free = false;
               }
               row = -1;
               continue;
            }
            row--;
         }
         if (!free) {
            break;
         }
      }
      return free;
   }

   private void fall() {
      pieceY++;
   }

   /**
    * Used when garbage lifts the stack; the piece is not moved above row 0.
    */
   private void raisePiece(int rows) {
      pieceY -= rows;
      if (pieceY < 0) {
         pieceY = 0;
      }
   }

   /**
    * Direction 1 tests left and any other value tests right, checking the leading block of each
    * row against the next cell.
    */
   private boolean canShift(int direction) {
      boolean free = true;
      for (int row = 0; row < 4; row++) {
         if (direction == 1) {
            int col = 0;
            while (col <= 3) {
               if (curShape[rotation][row][col] == 1) {
                  if (cellAt(pieceX + col - 1, pieceY + row) != 9) {
                     free = false;
                  }
                  col = 4;
                  continue;
               }
               col++;
            }
         } else {
            int col = 3;
            while (col >= 0) {
               if (curShape[rotation][row][col] == 1) {
                  if (cellAt(pieceX + col + 1, pieceY + row) != 9) {
                     free = false;
                  }
                  col = -1;
                  continue;
               }
               col--;
            }
         }
         if (!free) {
            break;
         }
      }
      return free;
   }

   private void shift(int direction) {
      if (direction == 1) {
         pieceX--;
         return;
      }
      pieceX++;
   }

   /**
    * Writes the piece number into the board. setCell drops blocks that are above the well.
    */
   private void lockPiece() {
      for (int row = 0; row < 4; row++) {
         for (int col = 0; col < 4; col++) {
            if (curShape[rotation][row][col] == 1) {
               setCell(pieceX + col, pieceY + row, (byte) curPiece);
            }
         }
      }
   }

   private void setCell(int x, int y, byte value) {
      if (x >= 0 && y >= 0) {
         board[y][x] = value;
         rowFull[y] = true;
      }
   }

   /**
    * Clears full rows among the four starting at the piece's top row, never past row 17; for
    * example, top 16 checks rows 16 and 17. Each cleared row counts for the own seat and yields
    * its items, and the total is sent with code 40030.
    */
   private boolean clearLines(int top) {
      int cleared = 0;
      boolean any = false;
      int bottom;
      if (top + 4 >= 18) {
         bottom = 18;
      } else {
         bottom = top + 4;
      }
      for (int row = top; row < bottom; row++) {
         boolean full = true;
         for (int col = 1; col < 11; col++) {
            if (board[row][col] == 9) {
               full = false;
               break;
            }
         }
         if (full) {
            rowFull[row] = false;
            for (int col = 1; col < 11; col++) {
               board[row][col] = 9;
            }
            any = true;
            scoreBoard[mySeat]++;
            redrawScores = true;
            cleared++;
            collectItems(row);
         }
      }
      if (cleared >= 1) {
         GameClient.send(new StringBuffer().append("40030").append((char) cleared).toString());
      }
      return any;
   }

   /**
    * Moves each occupied row down past up to four empty rows below it, scanning bottom-up so lower
    * rows settle first. The floor row 18 is marked occupied, which stops the look-ahead before it
    * leaves the array. Example: with rows 16 and 17 cleared, row 15 moves to 17, and row 14 then
    * moves to 16.
    */
   private void collapseRows() {
      for (int row = 17; row > 0; row--) {
         if (rowFull[row] && !rowFull[row + 1]) {
            int target = row + 1;
            if (!rowFull[row + 2]) {
               target = row + 2;
               if (!rowFull[row + 3]) {
                  target = row + 3;
                  if (!rowFull[row + 4]) {
                     target = row + 4;
                  }
               }
            }
            for (int col = 1; col < 11; col++) {
               board[target][col] = board[row][col];
               board[row][col] = 9;
               cellType[target][col] = cellType[row][col];
               cellType[row][col] = -1;
            }
            rowFull[row] = false;
            rowFull[target] = true;
         }
      }
   }

   /**
    * Lifts every row from the topmost occupied one up by count and fills the bottom count rows
    * with garbage. Returns true when a row would leave the top of the well. Example: count 1 with
    * top 10 copies rows 10 to 17 into 9 to 16 and makes row 17 garbage.
    */
   private boolean pushGarbage(int count) {
      boolean overflow = false;
      // Garbage uses value 1 with one random column left empty. This draw uses a fresh Random, not
      // the seeded one.
      int[] garbage = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
      // leave one random gap in the garbage row
      garbage[(new Random().nextInt() >>> 1) % 10] = 9;
      int top = 0;
      for (int row = 0; row < 19; row++) {
         if (rowFull[row]) {
            top = row;
            break;
         }
      }
      for (int row = top; row < 18; row++) {
         int target;
         if ((target = row - count) >= 0) {
            rowFull[target] = true;
            for (int col = 1; col < 11; col++) {
               board[target][col] = board[row][col];
               cellType[target][col] = cellType[row][col];
            }
         } else {
            overflow = true;
         }
      }
      for (int row = 18 - count; row < 18; row++) {
         rowFull[row] = true;
         for (int col = 1; col < 11; col++) {
            board[row][col] = (byte) garbage[col - 1];
            cellType[row][col] = -1;
         }
      }
      return overflow;
   }

   /**
    * Clears held movement and the polled keys after a skill effect changes the board.
    */
   private void releaseKeys() {
      dropHeld = false;
      moveLeftHeld = false;
      moveRightHeld = false;
      GameCanvas.resetKeys(false);
   }

   /**
    * Per-tick piece logic: push at most one garbage row, then soft drop or a sideways move, then
    * gravity and locking.
    */
   private void updatePiece() {
      if (garbageLines == 0) {
         waitingForDrop = false;
      } else if (garbageLines > 0) {
         raisePiece(1);
         waitingForDrop = true;
         garbageLines--;
         if (pushGarbage(1)) {
            loseGame();
         }
         redrawBoard = true;
      }
      if (!waitingForDrop) {
         // Soft drop moves one row per tick and takes priority over sideways moves; it is blocked
         // during skill 0.
         if (dropHeld && !leftHeld) {
            if (canFall()) {
               fall();
            } else {
               dropHeld = false;
            }
         } else if (moveLeftHeld) {
            if (fallTick == 2 && canShift(1)) {
               shift(1);
            }
            fallTick--;
            if (fallTick == 0) {
               fallTick = 2;
            }
         } else if (moveRightHeld) {
            if (fallTick == 2 && canShift(2)) {
               shift(2);
            }
            fallTick--;
            if (fallTick == 0) {
               fallTick = 2;
            }
         }
         // Gravity step. When the piece can no longer fall it locks: flash, write into the board,
         // clear and collapse rows, maybe spawn an item, then spawn the next piece.
         if (!rightHeld && lockTick >= 8 || rightHeld && lockTick >= 2) {
            if (canFall()) {
               fall();
            } else {
               moveLeftHeld = false;
               moveRightHeld = false;
               dropHeld = false;
               fallTick = 2;
               saveLanded();
               lockPiece();
               if (clearLines(pieceY)) {
                  playClearSound();
                  collapseRows();
                  // An item appears after a clear when the limit allows and a draw from 0 to 99 is
                  // at most bombChance; for example, bombChance 10 gives 11 chances in 100.
                  if (bombsUsed < bombLimit && (new Random().nextInt() >>> 1) % 100 <= bombChance) {
                     spawnItem();
                     bombsUsed++;
                  }
               }
               spawnPiece();
               // The new piece had to move above the well to fit, so the stack is too high.
               if (pieceY < 0) {
                  loseGame();
               }
               redrawBoard = true;
            }
            lockTick = 0;
            return;
         }
         lockTick++;
      }
   }

   /**
    * Remembers where the piece landed, for drawLandedFlash.
    */
   private void saveLanded() {
      savedX = pieceX;
      savedY = pieceY;
      savedShape = curShape;
      savedRotation = rotation;
      showSaved = true;
   }

   /**
    * When flagged, rebuilds the off-screen well from the background and each cell that is neither
    * wall nor empty. Column 1 maps to x 0.
    */
   private void drawBoard(Graphics graphics) {
      if (redrawBoard) {
         boardGraphics.drawImage(blankImage, -65, -15, 0);
         for (int row = 18; row >= 0; row--) {
            for (int col = 11; col >= 0; col--) {
               byte cell;
               if ((cell = board[row][col]) < 8) {
                  drawBlock(col * 12 - 12, row * 12 + 1, boardGraphics, cell - 1);
               }
            }
         }
         redrawBoard = false;
      }
      graphics.drawImage(boardImage, 65, 15, 0);
   }

   /**
    * Flashes the landed piece's cells on paints 0 and 3 of six, then stops.
    */
   private void drawLandedFlash(Graphics graphics) {
      if (showSaved) {
         if (savedBlink % 3 == 0) {
            graphics.setColor(16777215);
            for (int row = 3; row >= 0; row--) {
               for (int col = 3; col >= 0; col--) {
                  if (savedShape[savedRotation][row][col] == 1) {
                     graphics.fillRect(53 + (savedX + col) * 12, 15 + (savedY + row) * 12, 12, 12);
                  }
               }
            }
         }
         savedBlink++;
         if (savedBlink > 5) {
            showSaved = false;
            savedBlink = 0;
         }
      }
   }

   /**
    * Draws the falling piece on screen every paint. Column 1 maps to x 65, the left edge of the
    * well, and drawBlock clips any part above it.
    */
   private void drawPiece(Graphics graphics) {
      for (int row = 3; row >= 0; row--) {
         for (int col = 3; col >= 0; col--) {
            if (curShape[rotation][row][col] == 1) {
               drawBlock(53 + (pieceX + col) * 12, 15 + (pieceY + row) * 12, graphics, curPiece - 1);
            }
         }
      }
   }

   /**
    * Repaints the preview only when the next piece changes. Piece 4 is shifted 4 pixels left, the
    * others 4 pixels down.
    */
   private void drawPreview(Graphics graphics) {
      if (redrawPreview) {
         int x = 6;
         int y = 25;
         if (nextPiece == 4) {
            x -= 4;
         } else {
            y += 4;
         }
         graphics.setClip(18, 25, 24, 48);
         graphics.drawImage(blankImage, 0, 0, 0);
         GameCanvas.resetClip(graphics);
         for (int row = 3; row >= 0; row--) {
            for (int col = 3; col >= 0; col--) {
               if (previewShape[row][col] == 1) {
                  drawBlock(x + col * 12, y + row * 12, graphics, nextPiece - 1);
               }
            }
         }
         redrawPreview = false;
      }
   }

   /**
    * blockImage is a vertical strip of 12-pixel blocks, one per color, so drawing it at y - color
    * * 12 inside a 12-pixel clip selects one block. The clip is trimmed to screen rows 15 to 231;
    * for example, y 9 draws only its lower 6 pixels.
    */
   private void drawBlock(int x, int y, Graphics graphics, int color) {
      int clipY = y;
      int clipHeight = 12;
      // keep blocks inside the visible rows of the well
      if (y < 15) {
         clipY = 15;
         clipHeight = 12 - (15 - y);
      } else if (y + 12 > 231) {
         clipHeight = 12 - (y + 12 - 231);
      }
      graphics.setClip(x, clipY, 12, clipHeight);
      graphics.drawImage(blockImage, x, y - color * 12, 0);
      GameCanvas.resetClip(graphics);
   }

   /**
    * Flashes the bottom row (screen y 219) while a row removal is pending, on timer values
    * divisible by 5.
    */
   private void drawRowClearFlash(Graphics graphics) {
      if (rowClearPending && rowClearTimer % 5 == 0) {
         graphics.setColor(16777215);
         graphics.fillRect(65, 219, 120, 12);
      }
   }

   /**
    * Flashes the row above the topmost occupied row, where the added block will go.
    */
   private void drawFillFlash(Graphics graphics) {
      if (randomFillPending && randomFillTimer % 5 == 0) {
         for (int row = 0; row < 19; row++) {
            if (rowFull[row]) {
               highlightRow = (byte) row;
               break;
            }
         }
         graphics.setColor(16777215);
         graphics.fillRect(65, 15 + 12 * (highlightRow - 1), 120, 12);
      }
   }

   /**
    * Flashes each bomb cell, skipping unfilled zero entries.
    */
   private void drawBombFlash(Graphics graphics) {
      if (bombPending && bombTimer % 5 == 0) {
         for (int n = 0; n < bombCells.length; n++) {
            int row = bombCells[n] / 100;
            int col = bombCells[n] % 100;
            graphics.setColor(16777215);
            if (row != 0 || col != 0) {
               graphics.fillRect(65 + 12 * (col - 1), 15 + 12 * row, 12, 12);
            }
         }
      }
   }

   /**
    * Places an item in a random filled cell that has none, when magic is enabled and such a cell
    * exists in rows 0 to 17. The check runs first, so the retry loop can always find a cell and
    * end.
    */
   private void spawnItem() {
      boolean free = false;
      for (int row = 0; row < 18; row++) {
         for (int col = 1; col < 11; col++) {
            free |= cellType[row][col] == -1 && board[row][col] != 9;
         }
      }
      if (GameCanvas.magicEnabled && free) {
         int row = (random.nextInt() >>> 1) % 18;
         int col = (random.nextInt() >>> 1) % 10 + 1;
         // retry until a filled cell without an item is hit
         for (; cellType[row][col] != -1 || board[row][col] == 9; row = (random.nextInt() >>> 1) % 18, col = (random.nextInt() >>> 1)
               % 10 + 1) {
         }
         // Kinds 0 to 4 match the skills.
         int kind = (random.nextInt() >>> 1) % 5;
         cellType[row][col] = (byte) kind;
      }
   }

   private void clearItems() {
      for (int row = 18; row >= 0; row--) {
         for (int col = 11; col >= 0; col--) {
            cellType[row][col] = -1;
         }
      }
   }

   /**
    * Drawn on screen every paint rather than into the board image, so items blink with blinkPhase.
    * Each kind has two frames; for example, kind 3 in phase 1 uses frame 7.
    */
   private void drawItems(Graphics graphics) {
      int x = 65;
      int y = 15;
      for (int row = 0; row < 18; row++) {
         for (int col = 1; col < 11; col++) {
            if (cellType[row][col] != -1) {
               GameCanvas.drawFrame(graphics, magicSmallImage, x, y, 12, 12, cellType[row][col] * 2 + blinkPhase);
            }
            x += 12;
         }
         x = 65;
         y += 12;
      }
   }

   /**
    * Turns every item in the row into magic and removes it. Callers run it before the row is
    * cleared or dropped.
    */
   private void collectItems(int row) {
      for (int col = 1; col < 11; col++) {
         if (cellType[row][col] != -1) {
            addMagic(cellType[row][col]);
            cellType[row][col] = -1;
         }
      }
   }
}
