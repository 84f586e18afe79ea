/*
 * Runs one screen of a pair-picking board game on a 176 by 208 MIDP canvas. A cursor sweeps across
 * the framed board; the player stops it on one axis and then the other, and the tile code under
 * the crosshair decides the score, bonus pairs or a lost life. The host calls checkKey for key
 * presses and paint for each frame: checkKey mostly changes state and selectState, while paint and
 * drawBoard act on them, advance the cursor and resolve a pick once selectState reaches 3.
 * needsRedraw gates the full board repaint, and the cursor layer is drawn over it every frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BoardScreen {

    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;
    public static final int BACKDROP_COUNT = Timing.backdropCount;

    /**
     * Main flow is ENTRY, ACTIVATE, IDLE; the end-of-level chain LEVEL_COMPLETE, LEVEL_DONE,
     * LEVEL_RESET, SETUP_NEXT is driven partly by FIRE presses and partly by successive paint
     * calls.
     */
    private static final int STATE_ENTRY = 0;
    private static final int STATE_ACTIVATE = 1;
    private static final int STATE_IDLE = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_LEVEL_COMPLETE = 4;
    private static final int STATE_LEVEL_DONE = 5;
    private static final int STATE_SETUP_NEXT = 6;
    private static final int STATE_LEVEL_RESET = 7;
    private static final int STATE_GAME_OVER = 8;
    private static final int STATE_RESTART = 9;
    private static final int STATE_MESSAGE = 10;
    private static final int STATE_MESSAGE_THEN_NEXT = 11;

    /**
     * Indexed directly by level and passed to Timing.delay when play starts, so it has to cover
     * levels up to 10 (the highest setupLevel accepts); each level gets a value 3 lower, from 47
     * at level 1 to 20 at level 10.
     */
    public static final int[] LEVEL_DELAYS
            = { 50, 47, 44, 41, 38, 35, 32, 29, 26, 23, 20 };

    /**
     * Has 104 entries, one per slot in tileVisible, and only the low six bits are read:
     * hidePairTiles hides every slot whose masked code equals the cleared pair value.
     */
    private static final int[] TILE_CODES = {
        20, 148, 20, 84, 1, 129, 1, 65,
        18, 146, 18, 82, 4, 132, 4, 68,
        13, 141, 13, 77, 6, 134, 6, 70,
        21, 22, 20, 148, 20, 84, 5, 133,
        5, 69, 12, 140, 12, 76, 9, 137,
        9, 73, 14, 142, 14, 78, 11, 139,
        11, 75, 21, 22, 3, 131, 3, 67,
        17, 145, 17, 81, 2, 130, 2, 66,
        15, 143, 15, 79, 10, 138, 10, 74,
        6, 134, 6, 70, 21, 22, 3, 131,
        3, 67, 19, 147, 19, 83, 7, 135,
        7, 71, 16, 144, 16, 80, 8, 136,
        8, 72, 11, 139, 11, 75, 21, 22
    };

    public Sprite backdrop;
    public boolean blinkOn;
    public Sprite[] cursorSprites;
    public boolean cursorXDirection;
    public boolean cursorYDirection;
    public int cursorOffsetX;
    public int cursorOffsetY;
    /**
     * Also tracked in Game.startLevel, which nextLevel increments alongside this field.
     */
    public int level = Game.startLevel;
    public int score;
    /**
     * Counts down from 20 as pairs of values 1 to 20 are taken; values 21 and 22 never decrement
     * it, and reaching zero ends the level.
     */
    public int remainingPairs;
    public int state;
    public int savedDelay;
    /**
     * Written together with savedDelay whenever play pauses, so resumeFromPause can restore both.
     */
    public int resumeState;
    /**
     * 1 means the horizontal cursor sweeps, 2 means X is locked and the vertical cursor sweeps, 3
     * makes drawBoard resolve the pick, and 0 waits for a message to be dismissed.
     */
    public int selectState;
    /**
     * Any non-zero value makes paint skip the board in most states; this class sets 3 from the
     * pause menu and 8 when the level passes 10.
     */
    public int overlayState = 0;
    public boolean needsRedraw = true;
    public Sprite[] cornerSprites;
    public Sprite[] edgeSprites;
    public Sprite boardSprite;
    public Sprite heartSprite;
    /**
     * Indexed by pair value minus one; entries 20 and 21 belong to the special values 21 and 22.
     */
    public boolean[] pairAvailable;
    public Sprite[] tileSprites;
    public int[] tileOffsetX;
    public int[] tileOffsetY;
    public boolean[] tileVisible;
    public int lives;
    public String titleText;
    public String highScoreLabel;
    public String pressKeyText;
    public String levelLabel;
    public String clearLabel;
    public String failLabel;
    public String scoreLabel;
    public String doubleLabel;
    public String tripleLabel;
    public String specialText21;
    public String specialText22;
    public String missText;
    public String messageText;
    public String statusLeftText;
    public String statusRightText;
    public int boardWidth;
    public int boardHeight;

    /**
     * gridStartX and gridStartY are usually negative so the edge tiles overhang and centre the
     * whole number of cells within the board area.
     */
    public int gridStartX;
    public int gridStartY;
    public int cellSize;
    public int gridEndX;
    public int gridEndY;

    public BoardScreen() {
        setupLevel(true);
        Game.viewport.setBounds(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        Game.viewport.setClipRect(0, 0, 0, 0);
    }

    /**
     * The fire and back keys are compared against raw key codes before any game action is looked
     * at. Neither key changes anything during LEVEL_COMPLETE or LEVEL_DONE, so those screens can
     * only be left with FIRE.
     */
    public final void checkKey(int keyCode, int gameAction) {
        if (isFireKey(keyCode)) {
            if (state != STATE_LEVEL_COMPLETE && state != STATE_LEVEL_DONE) {
                if (state == STATE_PAUSED) {
                    resumeFromPause();
                } else {
                    enterPause(true);
                }
            }
            return;
        }
        if (isBackKey(keyCode)) {
            if (state != STATE_LEVEL_COMPLETE && state != STATE_LEVEL_DONE) {
                if (state == STATE_PAUSED) {
                    openOverlay();
                } else {
                    enterPause(false);
                }
            }
            return;
        }
        switch (keyCode) {
            // The star key skips the level only when Layout.autoPlay is set; otherwise it is
            // consumed and ignored.
            case Canvas.KEY_STAR:
                if (Layout.autoPlay) {
                    nextLevel();
                }
                return;
        }
        switch (gameAction) {
            case Canvas.FIRE:
                switch (state) {
                    case STATE_ENTRY:
                        state = STATE_ACTIVATE;
                        break;
                    case STATE_IDLE:
                        // Checking 2 before 1 means one press moves selectState only one step: 1
                        // goes to 2, and a later press takes 2 to 3.
                        if (selectState == 2) {
                            selectState = 3;
                        }
                        if (selectState == 1) {
                            selectState = 2;
                        }
                        break;
                    case STATE_LEVEL_COMPLETE:
                        state = STATE_LEVEL_DONE;
                        break;
                    case STATE_LEVEL_DONE:
                        state = STATE_LEVEL_RESET;
                        break;
                    case STATE_GAME_OVER:
                        state = STATE_RESTART;
                        break;
                    case STATE_MESSAGE:
                        // Dismissing a message restores the level speed that the message panels
                        // replaced with 200, then restarts the horizontal sweep.
                        Timing.delay(LEVEL_DELAYS[level]);
                        state = STATE_IDLE;
                        selectState = 1;
                        break;
                    case STATE_MESSAGE_THEN_NEXT:
                        nextLevel();
                        break;
                }
                break;
        }
    }

    public final boolean isFireKey(int keyCode) {
        return keyCode == Timing.fireKey;
    }

    public final boolean isBackKey(int keyCode) {
        return keyCode == Timing.backKey;
    }

    public final void releaseKey(int keyCode, int gameAction) {
        if (!isFireKey(keyCode) && isBackKey(keyCode)) {
        }
    }

    public final void enterPause(boolean byFireKey) {
        resumeState = state;
        savedDelay = Timing.getDelay();
        state = STATE_PAUSED;
    }

    public final int getOverlayState() {
        return overlayState;
    }

    /**
     * Leaves state at PAUSED, so paint keeps returning early while overlayState is set.
     */
    public final void openOverlay() {
        Timing.delay(savedDelay);
        overlayState = 3;
    }

    /**
     * Restores the frame delay saved by enterPause or the IDLE timer branch and forces a full
     * repaint so the pause text is cleared.
     */
    public final void resumeFromPause() {
        Timing.delay(savedDelay);
        state = resumeState;
        Game.viewport.setBounds(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        Game.viewport.setClipRect(0, 0, 0, 0);
        requestRedraw();
    }

    /**
     * Called for the first level, after each completed level and on restart; sprites and arrays
     * are built only on the first call, while tiles, pairs, score, lives, geometry and texts are
     * reset every time.
     */
    public final void setupLevel(boolean newGame) {
        // Levels past 10 are not built; overlayState 8 is left for the caller to act on.
        if (level > 10) {
            overlayState = 8;
            return;
        }
        state = STATE_ENTRY;
        selectState = 1;
        blinkOn = true;
        needsRedraw = true;
        if (boardSprite == null) {
            cornerSprites = new Sprite[4];
            edgeSprites = new Sprite[2];
            cursorSprites = new Sprite[2];
            cornerSprites[0] = Sprite.load("/k22.hex", 0x0040);
            cornerSprites[1] = Sprite.load("/k22.hex", 0x0060);
            cornerSprites[2] = Sprite.load("/k22.hex", 0x0440);
            cornerSprites[3] = Sprite.load("/k22.hex", 0x0460);
            edgeSprites[0] = Sprite.load("/k23.hex", 0x0040);
            edgeSprites[1] = Sprite.load("/k24.hex", 0x0040);
            cursorSprites[0] = Sprite.load("/k25.hex", 0x0040);
            cursorSprites[1] = Sprite.load("/k26.hex", 0x0040);
            heartSprite = Sprite.load("/k27.hex", 0x0000);
            tileSprites = new Sprite[4];
            tileVisible = new boolean[104];
            tileOffsetX = new int[104];
            tileOffsetY = new int[104];
            pairAvailable = new boolean[22];
            tileSprites[0] = Sprite.load("/k21.hex", 0x1000);
            tileSprites[1] = Sprite.load("/k21.hex", 0x2020);
            tileSprites[2] = Sprite.load("/k21.hex", 0x4400);
            tileSprites[3] = Sprite.load("/k21.hex", 0x8420);
            boardSprite = Sprite.load("/k20.hex");
        }
        // The old backdrop is released and collected before the assets are reloaded, so two
        // backdrops never stay referenced at once.
        backdrop = null;
        System.gc();
        Game.reloadAssets();
        // Backdrops cycle through 1..BACKDROP_COUNT; with a count of 3, level 1 gets 1, level 3
        // gets 3 and level 4 wraps back to 1.
        backdrop = Sprite.load(1 + (level - 1) % BACKDROP_COUNT, 0x0040);
        // Slot i uses tile sprite i / 26, and that sprite index picks a quadrant: bit 0 shifts it
        // right by one tile width and bit 1 shifts it down by one tile height, giving a 2 by 2
        // layout.
        for (int i = 0; i < tileVisible.length; i++) {
            int type = i / 26;
            tileVisible[i] = true;
            tileOffsetX[i] = (type & 1) > 0 ? tileSprites[0].width : 0;
            tileOffsetY[i] = (type & 2) > 0 ? tileSprites[0].height : 0;
        }
        for (int i = 0; i < pairAvailable.length; i++) {
            pairAvailable[i] = true;
        }
        score = 0;
        lives = 3;
        remainingPairs = 20;
        // 28 rows are kept free under the frame. For example, with 8-pixel corners and edges,
        // boardWidth is 160, gridEndX is 8 + 20 * 8 = 168 and gridStartX is (160 - 168) / 2 = -4.
        boardWidth = SCREEN_WIDTH - (cornerSprites[0].width << 1);
        boardHeight = (SCREEN_HEIGHT - 28) - (cornerSprites[0].height << 1);
        cellSize = edgeSprites[0].width;
        gridEndX = cellSize + (boardWidth / cellSize) * cellSize;
        gridEndY = cellSize + (boardHeight / cellSize) * cellSize;
        gridStartX = (boardWidth - gridEndX) / 2;
        gridStartY = (boardHeight - gridEndY) / 2;
        titleText = Game.getText(9);
        highScoreLabel = Game.getText(10);
        statusLeftText = Game.getText(0);
        statusRightText = Game.getText(14);
        pressKeyText = Game.getText(6);
        levelLabel = Game.getText(5);
        clearLabel = Game.getText(7);
        failLabel = Game.getText(8);
        scoreLabel = Game.getText(11);
        doubleLabel = Game.getText(21);
        tripleLabel = Game.getText(22);
        specialText21 = Game.getText(23);
        specialText22 = Game.getText(24);
        missText = Game.getText(25);
    }

    public final void requestRedraw() {
        needsRedraw = true;
    }

    /**
     * Some states draw and then change state so the next frame does the work: LEVEL_RESET shows
     * the title and hands over to SETUP_NEXT, which calls setupLevel on the following paint.
     */
    public final void paint(Graphics g) {
        if (state == STATE_LEVEL_RESET) {
            backdrop.draw(g, 0, 0, 0);
            Game.drawCentered(g, titleText, 10000, (SCREEN_HEIGHT - Game.font.height >> 1)
                    - (Layout.lineHeight >> 1));
            state = STATE_SETUP_NEXT;
            return;
        } else if (state == STATE_LEVEL_DONE) {
            backdrop.draw(g, 0, 0, 0);
        } else if (state != STATE_SETUP_NEXT) {
            // While overlayState is set, nothing is drawn here and none of the state handlers
            // below run, so the game stays frozen.
            if (overlayState != 0) {
                return;
            }
            drawBoard(g);
        }
        switch (state) {
            case STATE_ENTRY: {
                String levelText = levelLabel + ' ' + level;
                String highScoreText = highScoreLabel + ' ' + Game.highScore;

                // Panel states drop the delay to 200 and toggle blinkOn each frame, which makes
                // the press-key prompt blink.
                Timing.delay(200);
                drawPanel(g, levelText, highScoreText, false);

                blinkOn = !blinkOn;
                requestRedraw();
            }
            break;
            case STATE_ACTIVATE:
                // Clears any pending timer flag so a timer raised before play cannot pause the
                // game straight away.
                Timing.delay(LEVEL_DELAYS[level]);
                Game.timerFired = false;
                state = STATE_IDLE;
                break;
            case STATE_IDLE:
                // A timer firing while idle pauses exactly as enterPause does.
                if (Game.timerFired) {
                    Game.timerFired = false;
                    resumeState = state;
                    savedDelay = Timing.getDelay();
                    state = STATE_PAUSED;
                }
                break;
            case STATE_PAUSED: {
                Timing.delay(200);
                if (blinkOn) {
                    Game.drawText(g, statusLeftText, 1, SCREEN_HEIGHT - Layout.lineHeight - 1);
                    Game.drawRightAligned(g, statusRightText, SCREEN_WIDTH
                            - Game.measureText(null, statusRightText, 0, 0) - 1, SCREEN_HEIGHT
                            - Layout.lineHeight - 1);
                }
                blinkOn = !blinkOn;
                requestRedraw();
            }
            break;
            case STATE_LEVEL_COMPLETE: {
                String scoreText = scoreLabel + ' ' + score;

                Timing.delay(200);
                drawPanel(g, clearLabel, scoreText, false);

                blinkOn = !blinkOn;
                requestRedraw();
            }
            break;
            case STATE_LEVEL_DONE:
                // No redraw is requested here, so this panel is drawn once and only toggles
                // blinkOn until FIRE moves on.
                drawPanel(g, "", null, true);
                blinkOn = !blinkOn;
                break;
            case STATE_SETUP_NEXT:
                setupLevel(false);
                break;
            case STATE_GAME_OVER: {
                String scoreText = scoreLabel + ' ' + score;
                Timing.delay(200);
                drawPanel(g, failLabel, scoreText, false);

                blinkOn = !blinkOn;
                requestRedraw();
            }
            break;
            case STATE_RESTART:
                setupLevel(true);
                break;
            case STATE_MESSAGE:
            case STATE_MESSAGE_THEN_NEXT: {
                Timing.delay(200);
                drawPanel(g, messageText, null, false);

                blinkOn = !blinkOn;
                requestRedraw();
            }
            break;
        }
    }

    /**
     * Repaints the full frame, backdrop, tiles, edges and hearts only when needsRedraw is set, but
     * advances and draws the cursors on every call. A pending pick (selectState 3) is resolved at
     * the end, after the translation is undone.
     */
    public final void drawBoard(Graphics g) {
        int left = cornerSprites[0].width;
        int right = cornerSprites[0].width + boardWidth;
        int top = cornerSprites[0].height;
        int bottom = cornerSprites[0].height + boardHeight;
        // top + bottom always equals 180 (twice the corner height plus boardHeight), so dy is (208
        // - 180) / 2 = 14 and centres the framed area vertically.
        int dy = (SCREEN_HEIGHT - top - bottom) >> 1;

        g.translate(0, dy);
        if (needsRedraw) {
            needsRedraw = false;
            g.setColor(0x003300);
            // The fill starts at -dy to undo the translation, so the whole screen is cleared.
            g.fillRect(0, -dy, SCREEN_WIDTH, SCREEN_HEIGHT);

            int boardX = getOffsetX();
            int boardY = getOffsetY();

            // Clipping to the board sprite's rectangle limits the backdrop to the play area; the
            // clip is then widened again for the frame.
            setClipRect(g, boardX, boardY, boardSprite.width - 1, boardSprite.height - 1);
            backdrop.draw(g, 0, 0, -dy);
            setClipRect(g, 0, -dy, SCREEN_WIDTH, SCREEN_HEIGHT);
            for (int i = 0; i < boardSprite.frames.length; i++) {
                boardSprite.draw(g, i, boardX, boardY);
            }
            for (int i = 0; i < tileVisible.length; i++) {
                if (!tileVisible[i]) {
                    continue;
                }
                // Each tile is drawn at its quadrant offset plus a 2-pixel inset inside the board
                // sprite; cleared tiles are skipped so the backdrop shows through.
                tileSprites[i / 26].draw(g, i % 26, boardX + 2 + tileOffsetX[i],
                        boardY + 2 + tileOffsetY[i]);
            }
            // Edge pieces run from the negative gridStartX to gridEndX in cellSize steps, both
            // above and below the board; the next loop does the same for the left and right sides.
            for (int i = gridStartX; i < gridEndX; i += cellSize) {
                edgeSprites[0].draw(g, 0, left + i, 0);
                edgeSprites[0].draw(g, 0, left + i, bottom);
            }
            for (int i = gridStartY; i < gridEndY; i += cellSize) {
                edgeSprites[1].draw(g, 0, 0, top + i);
                edgeSprites[1].draw(g, 0, right, top + i);
            }
            cornerSprites[0].draw(g, 0, 0, 0);
            cornerSprites[1].draw(g, 0, right, 0);
            cornerSprites[2].draw(g, 0, 0, bottom);
            cornerSprites[3].draw(g, 0, right, bottom);
            // Remaining lives, inset 4px from the bottom-right corner.
            for (int i = 0; i < lives; i++) {
                heartSprite.draw(g, 0, right - (i + 1) * heartSprite.width - 4, bottom
                        - heartSprite.height - 4);
            }
        }
        // Only one axis moves per frame, the one selectState is currently sweeping.
        switch (state) {
            case STATE_IDLE:
                if (selectState == 1) {
                    cursorOffsetX = advanceCursor(cursorOffsetX, true);
                }
                if (selectState == 2) {
                    cursorOffsetY = advanceCursor(cursorOffsetY, false);
                }
                break;
        }
        switch (state) {
            case STATE_IDLE:
            case STATE_MESSAGE:
            case STATE_MESSAGE_THEN_NEXT:
            case STATE_GAME_OVER:
                // The horizontal cursor is clipped to the columns between the side frames so an
                // overshooting position never draws over the corners.
                setClipRect(g, left, 0, right - left, SCREEN_HEIGHT);
                cursorSprites[0].draw(g, 0, left + gridStartX + cursorOffsetX, 0);
                cursorSprites[0].draw(g, 0, left + gridStartX + cursorOffsetX, bottom);
                // The vertical cursor appears only after X has been locked.
                if (selectState != 1) {
                    setClipRect(g, 0, top, SCREEN_WIDTH, bottom - top);
                    cursorSprites[1].draw(g, 0, 0, top + gridStartY + cursorOffsetY);
                    cursorSprites[1].draw(g, 0, right, top + gridStartY + cursorOffsetY);
                }
                setClipRect(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                break;
        }
        g.translate(0, -dy);
        if (selectState == 3) {
            // Cursor centre in board-sprite pixels. The -2 cancels the +2 inset used when drawing
            // tiles, so the result indexes a 150 by 150 code map (mapX + mapY * 150). Anything
            // outside 0..149 counts as a miss.
            int mapX = left + gridStartX + cursorOffsetX + (cursorSprites[0].width >> 1)
                    - getOffsetX() - 2;
            int mapY = top + gridStartY + cursorOffsetY + (cursorSprites[1].height >> 1)
                    - getOffsetY() - 2;
            int value = 0;
            int tile = 0;
            int messageType = 0;

            // Resetting selectState first stops the cursor while the outcome is shown.
            selectState = 0;
            messageText = "";
            if (mapX < 0 || mapX >= 150 || mapY < 0 || mapY >= 150) {
                value = 0;

            } else {
                tile = Sprite.boardCodes[mapX + mapY * 150] & 0xff;
                value = tile & 0x3F;
            }
            // A pick scores only on a non-zero code whose pair is still available; a repeated or
            // empty pick goes to the miss branch and costs a life.
            if (value > 0 && pairAvailable[value - 1]) {
                pairAvailable[value - 1] = false;
                // Bit 0x40 doubles and bit 0x80 triples the value; for example, a tile with masked
                // value 7 and bit 0x40 scores 14 and earns one bonus pair.
                if ((tile & 0x40) > 0) {
                    remainingPairs--;
                    messageText = doubleLabel + ' ' + value;
                    messageType = 1;
                    score += value << 1;
                } else if ((tile & 0x80) > 0) {
                    remainingPairs--;
                    messageText = tripleLabel + ' ' + value;
                    messageType = 2;
                    score += value * 3;
                } else if (value == 21) {
                    messageText = specialText21;
                    messageType = 3;
                    score += 25;
                } else if (value == 22) {
                    messageText = specialText22;
                    messageType = 4;
                    score += 50;
                } else {
                    remainingPairs--;
                    score += value;
                }
                hidePairTiles(value);
                // Each bonus takes a random pair from 1 to 20 that is still available, adds its
                // value and hides its tiles. For example, a triple tile sets messageType to 2 and
                // clears two extra pairs unless the pairs run out first.
                while (remainingPairs > 0 && messageType > 0) {
                    int pickIndex = Game.randomIndex(20);

                    messageType--;
                    // The linear probe wraps at 20 and ends only while one of the first 20 entries
                    // is still true, which the remainingPairs guard above stands for.
                    while (!pairAvailable[pickIndex]) {
                        if (++pickIndex == 20) {
                            pickIndex = 0;
                        }
                    }
                    score += pickIndex + 1;
                    remainingPairs--;
                    pairAvailable[pickIndex] = false;
                    hidePairTiles(pickIndex + 1);
                }
            } else {
                messageText = missText;
                lives--;
            }
            // Clearing the last pair with a message pending shows it first and goes to the next
            // level on FIRE; without a message, the level ends at once.
            if (remainingPairs == 0) {
                if (messageText.length() > 0 && lives > 0) {
                    state = STATE_MESSAGE_THEN_NEXT;
                } else {
                    nextLevel();
                }
            } else if (messageText.length() == 0) {
                selectState = 1;
            } else if (lives == 0) {
                finishGame();
            } else {
                state = STATE_MESSAGE;
            }
            needsRedraw = true;
        }
    }

    public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /**
     * With a subtitle the three lines sit a full line-plus-padding apart around centerY; without
     * one the gap is halved. With a 12-pixel line and 4 of padding, the title lands at 82, the
     * subtitle at 98 and the prompt at 114.
     */
    public final void drawPanel(Graphics g, String title, String subtitle, boolean bottomPrompt) {
        int blinkOffset = (Layout.lineHeight + Layout.padding) / (subtitle == null ? 2 : 1);
        // Shift binds looser than minus, so this is (SCREEN_HEIGHT - lineHeight) / 2.
        int centerY = SCREEN_HEIGHT - Layout.lineHeight >> 1;
        Game.drawCentered(g, title, 10000, centerY - blinkOffset);
        if (subtitle != null) {
            Game.drawCentered(g, subtitle, 10000, centerY);
        }
        if (blinkOn) {
            int y = centerY + blinkOffset;
            if (bottomPrompt) {
                y = SCREEN_HEIGHT - Layout.lineHeight - 1;
            }
            Game.drawCentered(g, pressKeyText, 10000, y);
        }
    }

    /**
     * The high score is saved here only when it was beaten.
     */
    public final void finishGame() {
        if (score > Game.highScore) {
            Game.highScore = score;
            Game.saveHighScore();
        }
        state = STATE_GAME_OVER;
    }

    /**
     * Called when the last pair is cleared or from the star key; the next level itself is only
     * built after the LEVEL_COMPLETE, LEVEL_DONE and LEVEL_RESET screens have passed.
     */
    public final void nextLevel() {
        Game.startLevel++;
        level++;
        if (score > Game.highScore) {
            Game.highScore = score;
        }
        // Unlike finishGame, this saves the high score every time, whether or not it changed.
        Game.saveHighScore();
        state = STATE_LEVEL_COMPLETE;
    }

    public final int getOffsetX() {
        // Parsed as cornerWidth + ((boardWidth - boardSprite.width) >> 1), which centres the board
        // sprite inside the frame; getOffsetY does the same vertically.
        return cornerSprites[0].width + (boardWidth - boardSprite.width >> 1);
    }

    public final int getOffsetY() {
        return cornerSprites[0].height + (boardHeight - boardSprite.height >> 1);
    }

    /**
     * Moves one cell per call and returns the new position even when it crosses a limit, only
     * flipping the direction flag, so the cursor overshoots by one step before turning. With
     * cellSize 8 and gridEndX 168, it turns after reaching 152 going forward and after reaching
     * -16 going back.
     */
    public final int advanceCursor(int position, boolean horizontal) {
        int nextPosition;
        if (horizontal ? cursorXDirection : cursorYDirection) {
            nextPosition = position - cellSize;
            if (nextPosition < -cellSize) {
                if (horizontal) {
                    cursorXDirection = !cursorXDirection;
                } else {
                    cursorYDirection = !cursorYDirection;
                }
            }
            return nextPosition;
        }
        nextPosition = position + cellSize;
        if (nextPosition >= (horizontal ? gridEndX : gridEndY) - (cellSize << 1)) {
            if (horizontal) {
                cursorXDirection = !cursorXDirection;
            } else {
                cursorYDirection = !cursorYDirection;
            }
        }
        return nextPosition;
    }

    /**
     * Hides every slot whose masked code matches, whatever its quadrant; the caller has to request
     * a redraw for the change to appear.
     */
    public final void hidePairTiles(int value) {
        for (int i = 0; i < tileVisible.length; i++) {
            if ((TILE_CODES[i] & 0x3F) == value) {
                tileVisible[i] = false;
            }
        }
    }
}
