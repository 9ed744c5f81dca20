/*
 * Runs a solitaire game in the Klondike layout on a MIDP Graphics surface: a 7×39 grid of card
 * values, a 52-entry shuffled deck that feeds a stock and waste, a pixel position for every card,
 * and a cash mode with a bet level picker and prize counts. setup must run first, since it creates
 * the arrays; each handleInput call then counts as one tick, moves the cursor or cards for at most
 * one key group, and ends in updateAnimations, which advances every timed effect. paint deals the
 * tableau while phase is 2, lays the stacks out, and draws table, flipping card, pointer hand,
 * status bar and the sliding panels back to front. saveState and the snapshot branch of setup
 * share one int layout. layoutMessagePanel and layoutBanner both write the shared panel fields, so
 * the last of them to run decides where paintMenu draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid cells: cardGrid[col][1] is the top row, where column 1 is the waste and columns 3 to 6 are
 * the foundations, one per suit at column 3+suit; rows 20 to 38 of each column hold a tableau
 * stack from the top down. A cell holds -1 when empty, otherwise a card value whose suit is
 * value/13 and rank value%13.
 */
public final class CardTable {
    /**
     * 2 while paint is still dealing the tableau, one diagonal per frame; 0 once the deal ends or
     * a snapshot is restored.
     */
    public int phase;
    /**
     * Counts handleInput calls; every 200 of them cost 4 points of score.
     */
    public int elapsedTicks;
    public int deckSize;
    public Image cardImage;
    public Image rankImage;
    public Image suitMarkImage;
    public Image topRightImage;
    public Image cloudImage;
    public Image valueImage;
    public Image suitImage;
    public Image bottomBarImage;
    public Image slotImage;
    public Image bannerImage;
    public Image handImage;
    public Image handDownImage;
    public Image handPressImage;
    public Image backgroundImage;
    public Image panelCornerImage;
    public Image mouthImage;
    public Image eyesImage;
    public Image sidePanelImage;
    public Image faceImage;
    public Image faceAltImage;
    public Image frameCornerImage;
    public Image coinImage;
    public Image coinAltImage;
    public Image coinStackImage;
    /**
     * Card value picked up for a move, or -1; selectedCol and selectedRow name the grid cell it
     * came from, which stays filled until the move lands.
     */
    public int selectedCard;
    public int selectedCol;
    public int selectedRow;
    /**
     * Grid cell under the cursor; cursorRow is 1 in the top row and 20 to 38 in the tableau.
     */
    public int cursorCol;
    public int cursorRow;
    public int startMode;
    public int spacing;
    public int screenWidth;
    public int screenHeight;
    /**
     * True while the card at animCol/animRow is flipping; key3 and dealNext do nothing while it is
     * set.
     */
    private boolean movingCard;
    /**
     * True when any undealt card lies after deckIndex; paintTable then draws the face-down stock.
     */
    private boolean stockHasCards;
    private int animCol;
    private int animRow;
    /**
     * Flip countdown: the card turns face up when it reaches 0 and the flip ends at -3; the
     * visible width of the flipping card follows its absolute value.
     */
    private int animSteps;
    private int cursorBlink;
    private int pendingCol;
    private int pendingRow;
    private int pendingSuit;
    /**
     * Deal step of fillFoundation, the tableau row (minus 20) that the next deal call fills.
     */
    private int foundationStep;
    private int cardOffsetX;
    private int cardOffsetY;
    // values of 100 and more mark face-down cards
    private int[][] cardGrid;
    /**
     * Top-left pixel position of each card value 0 to 51, indexed without the face-down 100;
     * drawCard draws at these and layoutStacks rewrites the tableau entries.
     */
    private int[][] cardPositions;
    /**
     * Shuffled card order; entries below deckIndex form the waste, those above it the stock, and
     * -1 marks a card taken out of play.
     */
    private int[] deck;
    /**
     * Number of deck entries in use: 52 after shuffling, one less for each card fillFoundation
     * deals from the end.
     */
    private int deckEnd;
    /**
     * Horizontal pitch of the seven columns: half the card sheet width, which is one card, plus a
     * small gap.
     */
    private int colWidth;
    private int originX;
    /**
     * Deck index of the card on top of the waste, or -1 while the waste is empty.
     */
    private int deckIndex;
    /**
     * Point paintCursor sends the pointer hand to, in pixels.
     */
    private int dragTargetX;
    private int dragTargetY;
    private int scanIndex;
    /**
     * Set while the cards under the cursor card are pushed 7 pixels down; liftedCol names that
     * column, or -1.
     */
    private boolean stackLifted;
    private int liftedCol;
    /**
     * When true, a foundation top card other than an ace can be picked up again.
     */
    private boolean rulesEnabled;
    /**
     * Vertical step between face-up cards in a stack; layoutStacks lowers it one pixel per call
     * while a stack runs into the status bar, with 2 as the floor.
     */
    private int stackGap;
    /**
     * Where the carried run would land, written by paintTable and read by paintCursor on the same
     * frame.
     */
    private int dragX;
    private int dragY;
    /**
     * 1 while the pointer hand flies toward its target, 0 while it rests and bobs.
     */
    private int flyState;
    /**
     * 0 draws the open hand, 1 the gripping hand that paintTable selects while cards are carried.
     */
    private int drawMode;
    /**
     * Hand position in eighths of a pixel; paint code shifts it right by 3.
     */
    private int flyX;
    private int flyY;
    /**
     * Flight ticks left; a nonzero value when startFly is called means a flight is still running.
     */
    private int flyLeft;
    private int flyDx;
    private int flyDy;
    /**
     * Set while a drawn card flips onto the waste; paint then hides the pointer hand and
     * paintAnimCard draws a hand over the stock instead.
     */
    private boolean revealing;
    /**
     * Frame timer for that stock hand: 500 per tick, shown as frame glowTimer>>10, ending at 4000.
     */
    private int glowTimer;
    private boolean dealing;
    /**
     * Hand bob: bobOffset moves by bobDir each resting tick and bobDir flips every 20 ticks, so
     * the hand drifts 20 eighths of a pixel and back.
     */
    private int bobDir;
    private int bobTicks;
    private int bobOffset;
    /**
     * Idle countdown that each handled key resets to 50; at 0 the resting hand starts its pressing
     * animation.
     */
    private int hintTimer;
    private boolean handDown;
    /**
     * Press animation counter, 2 per tick, kept below 47; handFrame>>4 picks one of three frames.
     */
    private int handFrame;
    /**
     * Card slide offset in 1/32 pixel; startSlide sets the per-tick step and updateSlide zeroes
     * the offset when slideTicks runs out.
     */
    private int slideDx;
    private int slideDy;
    private int slideX;
    private int slideY;
    private int slideTicks;
    private int slideState;
    /**
     * Position of the flipping card, copied from cardPositions each tick in updateAnimations.
     */
    private int fromX;
    private int fromY;
    private int topCardIndex;
    private int animSpeed;
    /**
     * Half-width of the visible window of the flipping card.
     */
    private int cardGap;
    /**
     * Rectangle that intersectClip narrows card drawing to while drawingMoving is set.
     */
    private int handX;
    private int handY;
    private int handSpan;
    private int handHeight;
    private boolean drawingMoving;
    private int sparkleX;
    private int sparkleY;
    private int sparkleDx;
    private int sparkleDy;
    /**
     * Gates paintMenu; the overlay, the banner and paintCard each set or clear it as their text
     * shows or hides.
     */
    public boolean messageShown;
    /**
     * Shared panel rectangle and text start, written by layoutMessagePanel or layoutBanner,
     * whichever ran last.
     */
    public int panelWidth;
    public int panelHeight;
    public int panelX;
    public int panelY;
    public int textStartY;
    public int padBase;
    public String[] menuItems;
    /**
     * True while the level picker with its coin buttons is on screen.
     */
    public boolean bannerShown;
    /**
     * Picker box rectangle from layoutMessage; paintFrame draws it and updateOverlay places the
     * coin buttons inside it.
     */
    private int messageWidth;
    private int messageHeight;
    private int messageX;
    private int messageY;
    private String[] messageLines;
    /**
     * Set by shuffleDeck; paint draws the status bar only while it is set.
     */
    public boolean hintEnabled;
    public boolean bannerActive;
    /**
     * When set, the panel shows the cursor card instead of the menuItems text.
     */
    public boolean menuVisible;
    /**
     * 1 while the banner rises, 0 while it is held, 2 while it sinks; overlayState uses the same
     * codes for the side panel.
     */
    private int bannerState;
    private int bannerX;
    private int bannerY;
    private int bannerDx;
    private int bannerDy;
    private int bannerTicks;
    /**
     * Ticks the banner stays up in state 0.
     */
    private int bannerHold;
    private int bannerBlinkTimer;
    private int bannerNodTimer;
    private boolean bannerBlink;
    private boolean bannerNod;
    public boolean overlayActive;
    private int overlayState;
    private int overlayX;
    private int overlayY;
    private int overlayDx;
    private int overlayDy;
    private int overlayTicks;
    /**
     * Face animation timers of the side panel: a 4-tick blink and a nod whose frame is
     * |nodTimer/2|.
     */
    private int blinkTimer;
    private boolean faceBlink;
    private int nodTimer;
    private boolean faceNod;
    /**
     * Top-left of the two coin buttons, derived when the side panel arrives.
     */
    private int coinButtonX;
    private int coinButtonY;
    private int coinAltX;
    private int coinAltY;
    /**
     * Press bounce of a coin button: set to 5 by a picker key and counted down by updateBounce.
     */
    private int bounceTimer;
    private boolean bounceUp;
    private boolean bounceDown;
    /**
     * x of the coin stack in the picker box; the coin buttons are centred in the space to its
     * right.
     */
    private int buttonsX;
    private int buttonSpacing;
    private boolean won;
    private GameCanvas ctx;
    /**
     * Sum over the four foundation tops of rank+1, refreshed every tick by handleInput.
     */
    public int tableSum;
    /**
     * Current betting level, 0 to 8, indexing levelSizes and levelBets.
     */
    public int levelIndex;
    /**
     * Table sum each level asks for; targetPending clears once tableSum reaches the entry for
     * levelIndex.
     */
    public int[] levelSizes;
    // cost of entering each betting level
    public int[] levelBets = {
            5, 10, 15, 20, 25, 30, 35, 40, 45
    };
    // money thresholds counted by the prize index methods
    public int[] prizeTable = {
            700, 1000, 1500, 2300, 3000, 4000, 4850, 6000, 7500, 9000, 12000
    };
    /**
     * Cash balance; the picker refuses levels whose bet exceeds it, and confirming a level
     * subtracts the bet.
     */
    public int money;
    public int bonus;
    /**
     * Points outside cash mode; 0 or less ends the game through gameStatus.
     */
    public int score;
    public int marginY;
    /**
     * Set by setup; cleared for good once tableSum reaches the level target.
     */
    public boolean targetPending;
    private int bottomBarHeight;
    /**
     * Text line pitch, the font height from ctx plus 4.
     */
    private int textSpacing;
    public int padding;
    public int lineHeight;

    /**
     * Only stores the context and the level sizes; setup must run before any other method, since
     * it creates the grid, deck and position arrays.
     */
    public CardTable(GameCanvas c) {
        levelSizes = new int[] {4, 8, 12, 16, 20, 24, 28, 32, 36};
        ctx = c;
    }

    /**
     * Resets the per-game flags, empties every grid cell, then mixes the deck with 260 swaps of
     * two positions drawn from ctx.random(52). Called by setup and resetGame, which both leave
     * phase at 2, so the following paint calls deal the tableau from the end of this deck.
     */
    private void shuffleDeck() {
        animSpeed = 4;
        hintEnabled = true;
        revealing = false;
        bobDir = 1;
        drawMode = 0;
        // All 52 cards start in play; fillFoundation lowers this as it deals.
        deckEnd = 52;
        stockHasCards = true;
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 39; j++) {
                cardGrid[i][j] = -1;
            }
        }
        for (int i = 0; i < 52; i++) {
            deck[i] = i;
        }
        // A pass that picks the same position twice leaves the deck unchanged.
        for (int i = 0; i < 260; i++) {
            int first = ctx.random(52);
            int second = ctx.random(52);
            int tmp = deck[first];
            deck[first] = deck[second];
            deck[second] = tmp;
        }
        // In cash mode the side panel slides in over 10 ticks and then shows the level picker.
        if (ctx.cashMode) {
            showOverlay("AAA", 10);
        }
    }

    /**
     * Stores the images and screen size, derives the column layout, and either resumes a saved
     * game or shuffles a new one; score starts at 100 and targetPending at true. With snap given
     * in cash mode the game resumes in phase 0 from the saveState layout; otherwise it starts in
     * phase 2, so the next paint calls deal.
     */
    public final void setup(int w, int h, int deckTotal, boolean allowInvalid, Image cards, Image suitMarks, Image rank, Image bottomBar, Image slot, Image banner, Image bg, Image topRight, Image cloud, Image teleport, Image panelCorners, Image mouth, Image brows, Image eyes, Image sidePanel, Image face, Image faceAlt, Image coinStack, Image frameCorners, Image coin, Image coinAlt, Image hand, Image handDownAlt, Image handDown, Image handPress, Image suit, Image value, int[] snap) {
        marginY = 9;
        stackGap = 12;
        textSpacing = ctx.charHeight + 4;
        targetPending = true;
        score = 100;
        elapsedTicks = 0;
        messageShown = false;
        bannerShown = false;
        overlayActive = false;
        bannerActive = false;
        menuVisible = false;
        bannerState = 0;
        overlayState = 0;
        levelIndex = 0;
        won = false;
        cardPositions = new int[52][2];
        deck = new int[52];
        cardGrid = new int[7][39];
        tableSum = 0;
        screenWidth = w;
        screenHeight = h;
        cardImage = cards;
        suitMarkImage = suitMarks;
        rankImage = rank;
        suitImage = suit;
        valueImage = value;
        cloudImage = cloud;
        topRightImage = topRight;
        handImage = hand;
        handDownImage = handDown;
        handPressImage = handPress;
        backgroundImage = bg;
        panelCornerImage = panelCorners;
        bannerImage = banner;
        mouthImage = mouth;
        eyesImage = eyes;
        sidePanelImage = sidePanel;
        faceImage = face;
        faceAltImage = faceAlt;
        coinStackImage = coinStack;
        frameCornerImage = frameCorners;
        coinImage = coin;
        coinAltImage = coinAlt;
        bottomBarImage = bottomBar;
        slotImage = slot;
        // Without a status bar image the bar height is 0, so layoutStacks lets stacks reach the
        // screen bottom.
        if (bottomBarImage == null) {
            bottomBarHeight = 0;
        } else {
            bottomBarHeight = bottomBarImage.getHeight();
        }
        padding = 13;
        lineHeight = 13;
        padBase = padding;
        rulesEnabled = allowInvalid;
        selectedCard = -1;
        animSteps = 3;
        movingCard = false;
        stackLifted = false;
        // The card sheet holds the back in its left half and the face in its right, so one card is
        // half the sheet wide; a 30-pixel sheet gives a pitch of 18.
        colWidth = cardImage.getWidth() / 2 + 3;
        // Centres the seven columns: a 176-pixel screen with pitch 18 spans 126 pixels starting at
        // x 25.
        originX = (screenWidth - colWidth * 7) / 2;
        if (screenWidth == 120) {
            originX++;
        }
        deckSize = deckTotal;
        foundationStep = 0;
        // Resume: fields come back in the same slots saveState wrote.
        if (snap != null && ctx.cashMode) {
            phase = 0;
            cursorCol = snap[0];
            cursorRow = snap[1];
            startMode = snap[2];
            spacing = snap[3];
            deckEnd = snap[4];
            deckIndex = snap[5];
            deckSize = snap[7];
            pendingRow = snap[8];
            pendingCol = snap[9];
            pendingSuit = snap[10];
            // pos walks the snapshot from 11: 26 deck entries, the seven top-row cells, 7×19
            // tableau cells, then 52 x,y pairs, ending with bonus at 281 and levelIndex at 282.
            int pos = 11;
            // The grid is cleared first because rows 0 and 2 to 19 are not in the snapshot and
            // must read -1.
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 39; j++) {
                    cardGrid[i][j] = -1;
                }
            }
            for (int i = 0; i < 26; i++) {
                deck[i] = snap[pos++];
            }
            for (int i = 0; i < 7; i++) {
                cardGrid[i][1] = snap[pos++];
            }
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 19; j++) {
                    cardGrid[i][j + 20] = snap[pos++];
                }
            }
            for (int i = 0; i < 52; i++) {
                cardPositions[i][0] = snap[pos++];
                cardPositions[i][1] = snap[pos++];
            }
            bonus = snap[pos++];
            levelIndex = snap[pos];
            // Recomputes stockHasCards from the restored deck: any card left after the waste index
            // means there is a stock to draw.
            for (int i = deckIndex + 1; i < deckEnd; i++) {
                if (deck[i] >= 0) {
                    stockHasCards = true;
                    break;
                }
            }
        } else {
            // New game: phase 2 makes paint deal; the cursor starts on the first tableau row of
            // column 0 and the waste is empty.
            phase = 2;
            deckIndex = -1;
            startMode = 1;
            spacing = 22;
            cursorCol = 0;
            cursorRow = 20;
            pendingRow = -1;
            pendingCol = -1;
            pendingSuit = -1;
            shuffleDeck();
        }
        // Cloud x values live in ctx as sixteenths of a pixel. Each y lies between the bottom of
        // the top card row and the top of the background image, the second cloud half a cloud
        // lower and clamped to that limit.
        if (cloudImage != null) {
            // The bound screenWidth*16/20 is in sixteenths, so a 176-pixel screen passes 140,
            // under 9 pixels.
            ctx.cloudX1 = ctx.random(screenWidth * 16 / 20);
            ctx.cloudX2 = ctx.random(screenWidth * 16 / 20);
            ctx.cloudY1 = ctx.random(screenHeight - backgroundImage.getHeight() - cloudImage.getHeight() / 2 - (marginY + cardImage.getHeight())) + (marginY + cardImage.getHeight());
            ctx.cloudY2 = ctx.random(screenHeight - backgroundImage.getHeight() - cloudImage.getHeight() / 2 - (marginY + cardImage.getHeight())) + cloudImage.getHeight() / 2 + (marginY + cardImage.getHeight());
            if (ctx.cloudY2 > screenHeight - backgroundImage.getHeight() - cloudImage.getHeight() / 2) {
                ctx.cloudY2 = screenHeight - backgroundImage.getHeight() - cloudImage.getHeight() / 2;
            }
        }
    }

    /**
     * Adds rank+1 of the four foundation tops. An empty foundation holds -1, and -1%13+1 is 0, so
     * it adds nothing. Example: ace, three, empty and king give 1+3+0+13 = 17; four kings give 52.
     */
    public final int computeTableSum() {
        int first = (cardGrid[3][1] % 13) + 1;
        int second = (cardGrid[4][1] % 13) + 1;
        int third = (cardGrid[5][1] % 13) + 1;
        return first + second + third + (cardGrid[6][1] % 13) + 1;
    }

    /**
     * Packs the resumable state into 290 ints in the layout setup reads back: cursor and mode
     * fields in slots 0 to 10 with slot 6 left 0, then 26 deck entries, the seven top-row cells,
     * rows 20 to 38 of every column, 52 position pairs, bonus and levelIndex; slots 283 to 289
     * stay 0. Face-down cells keep their +100.
     */
    public final int[] saveState() {
        int[] snap = new int[290];
        snap[0] = cursorCol;
        snap[1] = cursorRow;
        snap[2] = startMode;
        snap[3] = spacing;
        snap[4] = deckEnd;
        snap[5] = deckIndex;
        snap[7] = deckSize;
        snap[8] = pendingRow;
        snap[9] = pendingCol;
        snap[10] = pendingSuit;
        int pos = 11;
        for (int i = 0; i < 26; i++) {
            snap[pos++] = deck[i];
        }
        for (int i = 0; i < 7; i++) {
            snap[pos++] = cardGrid[i][1];
        }
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 19; j++) {
                snap[pos++] = cardGrid[i][j + 20];
            }
        }
        for (int i = 0; i < 52; i++) {
            snap[pos++] = cardPositions[i][0];
            snap[pos++] = cardPositions[i][1];
        }
        snap[pos++] = bonus;
        snap[pos] = levelIndex;
        return snap;
    }

    /**
     * Starts a new deal on fresh arrays, leaving images, money, score and levelIndex as they are;
     * stackGap restarts at 8 and colWidth takes a 5-pixel gap.
     */
    public final void resetGame() {
        stackGap = 8;
        phase = 2;
        cardGrid = new int[7][39];
        cardPositions = new int[52][2];
        deck = new int[52];
        foundationStep = 0;
        selectedCol = 0;
        selectedRow = 0;
        startMode = 0;
        spacing = 0;
        animCol = 0;
        animRow = 0;
        cursorBlink = 0;
        dragTargetX = 0;
        dragTargetY = 0;
        scanIndex = 0;
        stackLifted = false;
        liftedCol = 0;
        dragX = 0;
        dragY = 0;
        deckIndex = -1;
        startMode = 1;
        spacing = 22;
        cursorCol = 0;
        cursorRow = 20;
        selectedCard = -1;
        animSteps = 3;
        movingCard = false;
        stackLifted = false;
        colWidth = cardImage.getWidth() / 2 + 5;
        originX = (screenWidth - colWidth * 7) / 2;
        pendingRow = -1;
        pendingCol = -1;
        pendingSuit = -1;
        shuffleDeck();
        phase = 2;
    }

    /**
     * Drops the references to the images; cloudImage and topRightImage are kept. paint and the
     * layout code read cardImage, so they need setup again after this.
     */
    public final void releaseImages() {
        cardImage = null;
        suitMarkImage = null;
        rankImage = null;
        suitImage = null;
        valueImage = null;
        handImage = null;
        handDownImage = null;
        handPressImage = null;
        backgroundImage = null;
        panelCornerImage = null;
        bottomBarImage = null;
        slotImage = null;
        bannerImage = null;
        mouthImage = null;
        eyesImage = null;
        sidePanelImage = null;
        faceImage = null;
        faceAltImage = null;
        frameCornerImage = null;
        coinImage = null;
        coinAltImage = null;
        coinStackImage = null;
    }

    /**
     * Returns 2 once score is 0 or less outside cash mode, 1 when every foundation shows its
     * rank-12 card (values 12, 25, 38 and 51) or won is set, and 0 while play goes on; the win
     * paths also refresh tableSum. The score test runs first, so a game at 0 points reports 2 even
     * with all four kings home.
     */
    public final int gameStatus() {
        if (score <= 0 && !ctx.cashMode) {
            return 2;
        }
        if (cardGrid[3][1] == 12 && cardGrid[4][1] == 25 && cardGrid[5][1] == 38 && cardGrid[6][1] == 51) {
            tableSum = computeTableSum();
            return 1;
        }
        if (won) {
            tableSum = computeTableSum();
            return 1;
        }
        return 0;
    }

    /**
     * Runs one tick: scrolls the clouds, cycles star brightness, counts time and score decay, then
     * handles at most one key group and returns false if one acted, true if none did. Priority is
     * the picker keys while the picker is up, then key9, key7, key1, key3, fire or key5, left,
     * right, up and down. Every path ends in updateAnimations, so the animations advance only
     * through this method.
     */
    public final boolean handleInput(boolean softLeft, boolean keyLeft, boolean keyRight, boolean keyUp,
                                      boolean keyDown, boolean keyFire, boolean key1, boolean key2,
                                      boolean key3, boolean key4, boolean key5, boolean key6,
                                      boolean key7, boolean key8, boolean key9) {
        // Cursor cell at entry: moves are computed from origCol/origRow, and prevCol/prevRow tell
        // setStackLifted which stack to drop back.
        int origCol = cursorCol;
        int origRow = cursorRow;
        int prevCol = cursorCol;
        int prevRow = cursorRow;
        // Ranks and suits are read before any key acts. -1%13 is -1, so an empty cell or no
        // selection gives rank -1; selSuit stays -1 without a selection, while an empty cell's
        // suit reads 0 because -1/13 truncates to 0.
        int selRank = selectedCard % 13;
        int curRank = cardGrid[cursorCol][cursorRow] % 13;
        int belowRank = cardGrid[cursorCol][cursorRow + 1] % 13;
        int offset = 0;
        int curSuit = cardGrid[cursorCol][cursorRow] / 13;
        int selSuit = -1;
        // Clouds move 8 and 10 sixteenths of a pixel per tick and wrap from one edge to just
        // beyond the other.
        ctx.cloudX1 += 8;
        ctx.cloudX2 += 10;
        if (cloudImage != null) {
            if (ctx.cloudX1 >> 4 > screenWidth) {
                ctx.cloudX1 = -(cloudImage.getWidth() << 4);
            }
            if (ctx.cloudX2 >> 4 > screenWidth) {
                ctx.cloudX2 = -(cloudImage.getWidth() << 4);
            }
            if (ctx.cloudX1 >> 4 < -cloudImage.getWidth()) {
                ctx.cloudX1 = screenWidth << 4;
            }
            if (ctx.cloudX2 >> 4 < -cloudImage.getWidth()) {
                ctx.cloudX2 = screenWidth << 4;
            }
        }
        // Each of the 30 stars changes brightness by its own delta, reversing at 100 and at 240.
        for (int s = 0; s < 30; s++) {
            ctx.starBright[s] += ctx.starDelta[s];
            if (ctx.starBright[s] < 100) {
                ctx.starBright[s] = 100;
                ctx.starDelta[s] = -ctx.starDelta[s];
            }
            if (ctx.starBright[s] > 240) {
                ctx.starBright[s] = 240;
                ctx.starDelta[s] = -ctx.starDelta[s];
            }
        }
        if (selectedCard != -1) {
            selSuit = cardGrid[selectedCol][selectedRow] / 13;
        }
        // elapsedTicks also drives the clock that paintStatus shows as elapsedTicks/20.
        elapsedTicks++;
        // At 20 ticks per clock unit on the status bar, this costs 4 points every 10 units.
        if (elapsedTicks % 200 == 0) {
            score -= 4;
        }
        // In cash mode, play counts toward the level target; once tableSum reaches
        // levelSizes[levelIndex], targetPending clears.
        tableSum = computeTableSum();
        if (targetPending && tableSum >= levelSizes[levelIndex]) {
            targetPending = false;
        }
        // Level picker on the side panel. key2 or keyUp raises the level, key8 or keyDown
        // lowers it, and select confirms. Each branch rewraps messageLines because that text
        // starts with levelSizes[levelIndex].
        if (overlayActive && bannerShown) {
            if (key2 || keyUp) {
                if (ctx.soundMode == 2 && ctx.soundOn) {
                    ctx.coinSound.play();
                }
                bounceTimer = 5;
                bounceUp = true;
                bounceDown = false;
                hintTimer = 50;
                handDown = false;
                levelIndex++;
                if (levelIndex == 9) {
                    levelIndex = 8;
                }
                // A level whose bet exceeds money is refused: with money 12 at level 1 (bet 10),
                // raising to level 2 (bet 15) falls back to level 1.
                if (money < levelBets[levelIndex]) {
                    levelIndex--;
                }
                // wide picks the text style, 0 on screens 130 pixels wide or less.
                int wide = 1;
                if (screenWidth <= 130) {
                    wide = 0;
                }
                if (screenHeight < 100) {
                    messageLines = ctx.wrapText(levelSizes[levelIndex] + " " + ctx.getString(43), screenWidth - 6, 0, 0, 0);
                } else if (screenWidth >= 220) {
                    messageLines = ctx.wrapText(levelSizes[levelIndex] + " " + ctx.getString(43), messageWidth - 2 * padding, 0, 0, wide);
                } else {
                    messageLines = ctx.wrapText(levelSizes[levelIndex] + " " + ctx.getString(43), messageWidth - padding, 0, 0, wide);
                }
                // Returns at once so the same key does not also move the cursor in the card
                // branches below.
                updateAnimations();
                return false;
            }
            if (key8 || keyDown) {
                if (ctx.soundMode == 2 && ctx.soundOn) {
                    ctx.coinSound.play();
                }
                bounceTimer = 5;
                bounceUp = false;
                bounceDown = true;
                hintTimer = 50;
                handDown = false;
                levelIndex--;
                if (levelIndex == -1) {
                    levelIndex = 0;
                }
                int wide = 1;
                if (screenWidth <= 130) {
                    wide = 0;
                }
                if (screenHeight < 100) {
                    messageLines = ctx.wrapText(levelSizes[levelIndex] + " " + ctx.getString(43), screenWidth - 6, 0, 0, 0);
                } else if (screenWidth >= 220) {
                    messageLines = ctx.wrapText(levelSizes[levelIndex] + " " + ctx.getString(43), messageWidth - 2 * padding, 0, 0, wide);
                } else {
                    messageLines = ctx.wrapText(levelSizes[levelIndex] + " " + ctx.getString(43), messageWidth - padding, 0, 0, wide);
                }
                updateAnimations();
                return false;
            }
            // Confirming slides the side panel out, hides the picker and pays the bet of the
            // chosen level.
            if (keyFire || softLeft) {
                hintTimer = 50;
                handDown = false;
                overlayState = 2;
                overlayTicks = 10;
                messageShown = false;
                bannerShown = false;
                money -= levelBets[levelIndex];
                updateAnimations();
                return false;
            }
        } else if (screenHeight < 100 && !bannerShown && overlayActive && overlayState == 0) {
            if (keyFire || softLeft) {
                hintTimer = 50;
                handDown = false;
                messageShown = false;
                bannerShown = true;
                updateAnimations();
                return false;
            }
        } else {
            // key9 opens the banner with the cursor card in the panel. Pressed while the banner is
            // held, it zeroes bannerHold so the banner sinks on the next update; while the banner
            // is rising or sinking it does nothing.
            if (key9) {
                hintTimer = 50;
                handDown = false;
                if (bannerState != 1 && bannerState != 2) {
                    if (bannerActive && bannerState == 0) {
                        bannerHold = 0;
                    } else {
                        showBanner("AAA", 10);
                        menuVisible = true;
                    }
                }
                updateAnimations();
                return false;
            }
            // key7 picks up the whole face-up run of the cursor column. Pressed again while a card
            // of this column is held, it drops the hold and puts the cursor on the column's last
            // card; a hold from another column is replaced.
            if (key7) {
                hintTimer = 50;
                handDown = false;
                if (cursorRow >= 20) {
                    if (selectedCard != -1) {
                        selectedCard = -1;
                        if (selectedCol == cursorCol) {
                            int row;
                            // Walks up from row 38 past empty cells to the last card; an empty
                            // column ends the walk at 19.
                            for (row = 38; row >= 20 && cardGrid[origCol][row] == -1; row--) ;
                            cursorRow = row;
                            if (stackLifted) {
                                setStackLifted(false, selectedCol, selectedRow);
                            }
                            updateAnimations();
                            return false;
                        }
                    }
                    if (stackLifted) {
                        setStackLifted(false, origCol, origRow);
                    }
                    int row;
                    // First face-up card from the top; an empty column stops at row 20, whose -1
                    // leaves selectedCard at -1.
                    for (row = 20; row < 38 && cardGrid[origCol][row] >= 100; row++) ;
                    selectedCard = cardGrid[origCol][row];
                    selectedCol = origCol;
                    selectedRow = row;
                    cursorCol = origCol;
                    cursorRow = row;
                }
                updateAnimations();
                return false;
            }
            // key1 turns the next stock card onto the waste and moves the cursor there, dropping
            // any selection and stack lift first; with no cards left in the deck nothing happens.
            if (key1) {
                if (countDeckCards() > 0) {
                    hintTimer = 50;
                    handDown = false;
                    if (selectedCol != 1 || selectedRow != 1) {
                        prevCol = cursorCol;
                    }
                    cursorCol = 1;
                    cursorRow = 1;
                    if (selectedCard != -1) {
                        selectedCard = -1;
                    }
                    if (selectedCard >= 0 && stackLifted) {
                        setStackLifted(false, selectedCol, selectedRow);
                    } else if (stackLifted) {
                        setStackLifted(false, prevCol, prevRow);
                    }
                    dealNext();
                }
                updateAnimations();
                return false;
            }
            // key3 sends the cursor card to its suit's foundation, column 3+suit, when it is the
            // last card of its stack and one rank above that foundation's top. An empty foundation
            // reads -1%13+1 = 0, which accepts only an ace. Example: with card 27 (suit 2, rank 1)
            // on column 5, card 28 (rank 2) qualifies.
            if (key3 && !movingCard) {
                hintTimer = 50;
                handDown = false;
                if (cardGrid[cursorCol][cursorRow] % 13 == cardGrid[3 + curSuit][1] % 13 + 1 && cardGrid[cursorCol][cursorRow + 1] == -1) {
                    // If the held card is this foundation's top, it goes back to the foundation
                    // slot before the new card covers it.
                    if (selectedCol == 3 + curSuit && selectedRow == 1) {
                        cardPositions[cardGrid[selectedCol][selectedRow]][0] = originX + colWidth * (3 + curSuit);
                        cardPositions[cardGrid[selectedCol][selectedRow]][1] = marginY;
                    }
                    score += 15;
                    drawMode = 0;
                    cardGrid[3 + curSuit][1] = cardGrid[cursorCol][cursorRow];
                    cardPositions[cardGrid[cursorCol][cursorRow]][0] = originX + colWidth * (3 + curSuit);
                    cardPositions[cardGrid[cursorCol][cursorRow]][1] = marginY;
                    cardGrid[cursorCol][cursorRow] = -1;
                    // Uncovering a face-down card starts its flip; updateAnimations turns it face
                    // up when animSteps reaches 0.
                    if (cursorRow > 20 && cardGrid[cursorCol][cursorRow - 1] >= 100) {
                        animCol = cursorCol;
                        animRow = cursorRow - 1;
                        movingCard = true;
                        if (ctx.soundMode == 2 && ctx.soundOn) {
                            ctx.takeCardSound.play();
                        }
                        startSlide(20, 20, 10);
                    }
                    // A card taken from the waste leaves the deck as -1, and the nearest earlier
                    // deck card becomes the waste top; with none left deckIndex becomes -1 and the
                    // waste cell stays empty.
                    if (cursorCol == 1 && cursorRow == 1) {
                        deck[deckIndex] = -1;
                        deckIndex = findPrevDeckIndex();
                        if (deckIndex >= 0) {
                            cardGrid[1][1] = deck[deckIndex];
                            cardPositions[deck[deckIndex]][0] = originX + colWidth;
                            cardPositions[deck[deckIndex]][1] = marginY;
                        }
                    } else if (cursorRow != 20 && cursorRow != 1) {
                        cursorRow--;
                    }
                    if (selectedCard >= 0 && stackLifted) {
                        setStackLifted(false, selectedCol, selectedRow);
                    } else if (stackLifted) {
                        setStackLifted(false, prevCol, prevRow);
                    }
                    // The stack under the new cursor cell is pushed down to mark the cursor.
                    setStackLifted(true, cursorCol, cursorRow);
                    updateAnimations();
                    return false;
                }
                updateAnimations();
                return false;
            }
            // Fire or key5 either drops the held run on the cursor, sends a card to a foundation,
            // or toggles the selection; the guard below is true when the action is not a legal
            // tableau drop.
            if (keyFire || key5) {
                hintTimer = 50;
                handDown = false;
                // A legal tableau drop needs the held card one rank below the cursor card, suits
                // from opposite groups (0 and 3 against 1 and 2), and the cursor on the last card
                // of a tableau column; or a held rank 12 on an empty row 20. Example: value 4
                // (suit 0, rank 4) onto value 18 (suit 1, rank 5) at a column end passes.
                if (((selSuit != 0 && selSuit != 3 || curSuit != 1 && curSuit != 2)
                        && (selSuit != 1 && selSuit != 2 || curSuit != 0 && curSuit != 3)
                        || selRank != curRank - 1 || belowRank != -1 || cursorRow < 20)
                        && (curRank != -1 || cursorRow != 20 || selRank != 12)) {
                    // Foundation drop: the held card is one rank above the top of its own suit's
                    // foundation and is the last card of its stack.
                    if (selRank == curRank + 1 && cursorCol == 3 + selSuit && cursorRow == 1
                            && cardGrid[selectedCol][selectedRow + 1] == -1) {
                        cardGrid[cursorCol][1] = cardGrid[selectedCol][selectedRow];
                        cardPositions[cardGrid[cursorCol][cursorRow]][0] = originX + colWidth * cursorCol;
                        cardPositions[cardGrid[cursorCol][cursorRow]][1] = marginY;
                        cardGrid[selectedCol][selectedRow] = -1;
                        if (selectedRow > 20 && cardGrid[selectedCol][selectedRow - 1] >= 100) {
                            animCol = selectedCol;
                            animRow = selectedRow - 1;
                            movingCard = true;
                            if (ctx.soundMode == 2 && ctx.soundOn) {
                                ctx.takeCardSound.play();
                            }
                            startSlide(20, 20, 10);
                        }
                        if (selectedCol == 1 && selectedRow == 1) {
                            deck[deckIndex] = -1;
                            deckIndex = findPrevDeckIndex();
                            if (deckIndex >= 0) {
                                cardGrid[1][1] = deck[deckIndex];
                                cardPositions[deck[deckIndex]][0] = originX + colWidth;
                                cardPositions[deck[deckIndex]][1] = marginY;
                            }
                        }
                        score += 15;
                        selectedCard = -1;
                    } else if (curRank != -1
                            && (cursorCol < 3 || cursorRow != 1 || rulesEnabled && cursorCol >= 3 && cursorRow == 1 && curRank != 0)) {
                        // Fire on the held card itself cancels the hold and returns the cursor to
                        // the last card of its column.
                        if (selectedCard != -1 && cursorCol == selectedCol && cursorRow == selectedRow) {
                            if (cursorRow >= 20) {
                                int row = 38;
                                if (stackLifted) {
                                    setStackLifted(false, selectedCol, selectedRow);
                                }
                                for (; row >= 20 && cardGrid[origCol][row] == -1; row--) ;
                                cursorRow = row;
                                layoutStacks();
                            }
                            selectedCard = -1;
                            selectedCol = -1;
                            selectedRow = -1;
                            updateAnimations();
                            return false;
                        }
                        layoutStacks();
                        // Fire on another card while holding cancels the hold instead of selecting
                        // the new card.
                        if (selectedCard >= 0) {
                            selectedCard = -1;
                            selectedCol = -1;
                            selectedRow = -1;
                        } else {
                            selectedCard = cardGrid[cursorCol][cursorRow];
                            selectedCol = cursorCol;
                            selectedRow = cursorRow;
                        }
                    }
                } else if (cursorRow >= 20 || cursorCol > 2 && cursorRow < 20 && (selectedCol <= 2 || selectedRow >= 20)) {
                    // curRank -1 means an empty column, which takes only a held rank 12.
                    if (curRank != -1 || selRank == 12) {
                        // Moves the selected card and every card below it into the cursor column,
                        // one per pass. offset counts the cards moved. The loop stops at an empty
                        // cell, and never runs when the target rank is 0.
                        while (cardGrid[selectedCol][selectedRow + offset] != -1 && curRank != 0) {
                            selectedCard = cardGrid[selectedCol][selectedRow + offset];
                            cardPositions[selectedCard][0] = originX + colWidth * cursorCol;
                            // Dropping under an existing card puts each card one row below the
                            // last. Its y follows layoutStacks: 3 pixels per face-down card and
                            // stackGap per face-up card above it; two face-down cards and three
                            // face-up cards including the new one give 6 + 2*stackGap below the
                            // first tableau row.
                            if (cardGrid[cursorCol][cursorRow + offset] != -1 || cursorRow != 20) {
                                cardGrid[cursorCol][cursorRow + 1 + offset] = selectedCard;
                                int gap = 0;
                                int pile;
                                for (pile = 0; cardGrid[cursorCol][20 + pile] >= 100; pile++) ;
                                for (; cardGrid[cursorCol][20 + pile + gap] != -1; gap++) ;
                                cardPositions[selectedCard][1] = pile * 3 + (gap - 1) * stackGap + cardImage.getHeight() + 2 * marginY;
                                cardGrid[selectedCol][selectedRow + offset] = -1;
                                offset++;
                                continue;
                            }
                            // Into an empty column the run starts at row 20 itself, its cards one
                            // stackGap apart.
                            cardGrid[cursorCol][cursorRow + offset] = selectedCard;
                            cardPositions[selectedCard][1] = offset * stackGap + cardImage.getHeight() + 2 * marginY;
                            cardGrid[selectedCol][selectedRow + offset] = -1;
                            if (cardGrid[selectedCol][selectedRow + offset + 1] == -1) {
                                break;
                            }
                            offset++;
                        }
                    }
                    // The cursor ends on the last moved card: three cards dropped under the card
                    // at row 22 fill rows 23 to 25 and offset reaches 3.
                    cursorRow += offset;
                    // A card taken from the waste leaves the deck and the previous deck card
                    // becomes the waste top, scoring 5 when such a card remains.
                    if (selectedCard >= 0 && selectedCol == 1 && selectedRow == 1) {
                        deck[deckIndex] = -1;
                        deckIndex = findPrevDeckIndex();
                        if (deckIndex >= 0) {
                            cardGrid[1][1] = deck[deckIndex];
                            cardPositions[deck[deckIndex]][0] = originX + colWidth;
                            cardPositions[deck[deckIndex]][1] = marginY;
                            score += 5;
                        }
                    }
                    // Taking a foundation top back costs 20 points, and the foundation drops to
                    // the moved value minus one, the next lower rank of the same suit since aces
                    // cannot be picked there.
                    if (selectedCol >= 3 && selectedRow == 1) {
                        cardGrid[selectedCol][1] = cardGrid[cursorCol][cursorRow] - 1;
                        score -= 20;
                    }
                    // Uncovering a face-down card starts its flip and scores 10.
                    if (selectedCard >= 0 && selectedRow > 20 && cardGrid[selectedCol][selectedRow - 1] >= 100) {
                        animCol = selectedCol;
                        animRow = selectedRow - 1;
                        movingCard = true;
                        startSlide(20, 20, 10);
                        score += 10;
                        if (ctx.soundMode == 2 && ctx.soundOn) {
                            ctx.takeCardSound.play();
                        }
                    }
                    selectedCard = -1;
                }
                // With nothing held at entry, fire on an ace outside the foundations sends it to
                // its empty foundation; the branch above has just selected that ace, so the
                // selection is cleared here.
                if (selRank == -1 && curRank == 0 && (cursorRow != 1 || cursorCol < 3) && (cursorRow != 1 || cursorCol < 3)
                        && cardGrid[cursorCol][cursorRow] % 13 == cardGrid[3 + curSuit][1] % 13 + 1) {
                    if (selectedCol == 3 + curSuit && selectedRow == 1) {
                        cardPositions[cardGrid[selectedCol][selectedRow]][0] = originX + colWidth * (3 + curSuit);
                        cardPositions[cardGrid[selectedCol][selectedRow]][1] = marginY;
                    }
                    score += 15;
                    cardGrid[3 + curSuit][1] = cardGrid[cursorCol][cursorRow];
                    cardPositions[cardGrid[cursorCol][cursorRow]][0] = originX + colWidth * (3 + curSuit);
                    cardPositions[cardGrid[cursorCol][cursorRow]][1] = marginY;
                    cardGrid[cursorCol][cursorRow] = -1;
                    selectedCard = -1;
                    if (cursorRow > 20 && cardGrid[cursorCol][cursorRow - 1] >= 100) {
                        animCol = cursorCol;
                        animRow = cursorRow - 1;
                        movingCard = true;
                        if (ctx.soundMode == 2 && ctx.soundOn) {
                            ctx.takeCardSound.play();
                        }
                        startSlide(20, 20, 10);
                    }
                    if (cursorCol == 1 && cursorRow == 1) {
                        deck[deckIndex] = -1;
                        deckIndex = findPrevDeckIndex();
                        if (deckIndex >= 0) {
                            cardGrid[1][1] = deck[deckIndex];
                            cardPositions[deck[deckIndex]][0] = originX + colWidth;
                            cardPositions[deck[deckIndex]][1] = marginY;
                        }
                    } else if (cursorRow != 20 && cursorRow != 1) {
                        cursorRow--;
                    }
                    updateAnimations();
                    return false;
                }
                updateAnimations();
                return false;
            }
            // Left moves to the previous column, wrapping 0 to 6. In the tableau the cursor goes
            // to the last face-up card, to row 20 in an empty column, or to the held card's row in
            // the held card's own column; in the top row it goes to the nearest occupied top-row
            // cell leftward, wrapping round from column 6.
            if (keyLeft || key4) {
                hintTimer = 50;
                handDown = false;
                if (--origCol < 0) {
                    origCol = 6;
                }
                if (origRow >= 20) {
                    int row = 38;
                    while (row > 0 && (cardGrid[origCol][row] < 0 || cardGrid[origCol][row] >= 100)) {
                        row--;
                        if (cardGrid[origCol][row] == -1 && row == 20) {
                            cursorCol = origCol;
                            cursorRow = row;
                            break;
                        }
                    }
                    if (row > 0) {
                        cursorCol = origCol;
                        cursorRow = row;
                    }
                    if (selectedCard >= 0 && selectedRow >= 20 && origCol == selectedCol) {
                        cursorRow = selectedRow;
                    }
                } else {
                    for (; origCol >= 0; origCol--) {
                        if (cardGrid[origCol][origRow] != -1) {
                            cursorCol = origCol;
                            break;
                        }
                    }
                    if (cursorCol != origCol) {
                        for (int col = 6; col >= 0; col--) {
                            if (cardGrid[col][origRow] != -1) {
                                cursorCol = col;
                                break;
                            }
                        }
                    }
                }
                if (selectedCard >= 0 && stackLifted) {
                    setStackLifted(false, prevCol, prevRow);
                } else if (stackLifted) {
                    setStackLifted(false, prevCol, prevRow);
                }
                setStackLifted(true, cursorCol, cursorRow);
                updateAnimations();
                return false;
            } else if (keyRight || key6) {
                hintTimer = 50;
                handDown = false;
                if (++origCol > 6) {
                    origCol = 0;
                }
                if (origRow >= 20) {
                    int row = 38;
                    while (row > 0 && (cardGrid[origCol][row] < 0 || cardGrid[origCol][row] >= 100)) {
                        row--;
                        if (cardGrid[origCol][row] == -1 && row == 20) {
                            cursorCol = origCol;
                            cursorRow = row;
                            break;
                        }
                    }
                    if (row > 0) {
                        cursorCol = origCol;
                        cursorRow = row;
                    }
                    if (selectedCard >= 0 && selectedRow >= 20 && origCol == selectedCol) {
                        cursorRow = selectedRow;
                    }
                } else {
                    for (; origCol <= 6; origCol++) {
                        if (cardGrid[origCol][origRow] != -1) {
                            cursorCol = origCol;
                            break;
                        }
                    }
                    if (cursorCol != origCol) {
                        for (int col = 0; col <= 6; col++) {
                            if (cardGrid[col][origRow] != -1) {
                                cursorCol = col;
                                break;
                            }
                        }
                    }
                }
                if (selectedCard >= 0 && stackLifted) {
                    setStackLifted(false, prevCol, prevRow);
                } else if (stackLifted) {
                    setStackLifted(false, prevCol, prevRow);
                }
                setStackLifted(true, cursorCol, cursorRow);
                updateAnimations();
                return false;
            }
            // Up steps one card up inside a face-up run while nothing is held. From the run's top
            // card, or from anywhere in the tableau while holding, it jumps to the column's
            // top-row card, or to the waste from columns 0 to 2 when the column's top cell is
            // empty. From the top row it wraps down to the column's last face-up card.
            if (keyUp || key2) {
                hintTimer = 50;
                handDown = false;
                if (origRow != 20 && cardGrid[origCol][origRow - 1] < 100
                        && (origRow < 20 || selectedCard < 0)) {
                    // From the top row, a held card in this column takes the cursor to the held
                    // card's row instead.
                    if (origRow == 1) {
                        if (selectedCard < 0 || selectedCol != origCol || selectedRow < 20) {
                            int row;
                            // Last face-up card of the column; if there is none the cursor goes to
                            // row 20.
                            for (row = 38; row >= 20
                                    && (cardGrid[origCol][row] < 0 || cardGrid[origCol][row] >= 100); row--) ;
                            if (row < 20) {
                                cursorRow = 20;
                            } else {
                                cursorRow = row;
                            }
                        } else {
                            cursorRow = selectedRow;
                        }
                    } else if (cardGrid[origCol][origRow - 1] < 0 || selectedCard != -1) {
                    } else {
                        cursorRow--;
                    }
                } else if (cardGrid[origCol][1] < 0) {
                    // No top-row card in this column: columns 0 to 2 reach the waste when it holds
                    // a card, others stay in the tableau.
                    if (origCol < 3 && cardGrid[1][1] >= 0) {
                        cursorCol = 1;
                        cursorRow = 1;
                    } else {
                        int row;
                        for (row = 38; row >= 20
                                && (cardGrid[origCol][row] < 0 || cardGrid[origCol][row] >= 100); row--) ;
                        // A scan ending at row 19 found no face-up card, and the row is left as it
                        // was.
                        if (row != 19) {
                            cursorRow = row;
                        }
                        if (selectedCard >= 0 && selectedCol == origCol && selectedRow >= 20) {
                            cursorRow = selectedRow;
                        }
                    }
                } else {
                    cursorRow = 1;
                }
                if (stackLifted) {
                    setStackLifted(false, prevCol, prevRow);
                }
                setStackLifted(true, cursorCol, cursorRow);
                updateAnimations();
                return false;
            }
            // Down from the top row enters the column: at its first face-up card when nothing is
            // held, at its last face-up card, row 20 or the held card's row when holding. In the
            // tableau it steps one card down while nothing is held and wraps from the last card to
            // the top-row card, or else to the first face-up card. While holding it goes to the
            // top-row card if there is one.
            if (keyDown || key8) {
                hintTimer = 50;
                handDown = false;
                if (origRow == 1 && selectedCard == -1) {
                    int row;
                    for (row = 20; row < 38 && cardGrid[origCol][row] >= 100; row++) ;
                    cursorRow = row;
                } else if (origRow == 1 && selectedCard >= 0) {
                    int row;
                    for (row = 38; row >= 20
                            && (cardGrid[origCol][row] < 0 || cardGrid[origCol][row] >= 100); row--) ;
                    if (row < 20) {
                        cursorRow = 20;
                    } else {
                        cursorRow = row;
                    }
                    if (selectedCol == origCol && selectedRow >= 20 && selectedCard >= 0) {
                        cursorRow = selectedRow;
                    }
                } else if (selectedCard >= 0 && selectedCol == origCol && selectedRow == origRow) {
                    if (cardGrid[origCol][1] >= 0 && origCol != 2) {
                        cursorRow = 1;
                    } else if (selectedCard == -1) {
                        int row;
                        for (row = 20; row < 38 && cardGrid[origCol][row] >= 100; row++) ;
                        cursorRow = row;
                    }
                } else if (cardGrid[origCol][origRow + 1] >= 0 && selectedCard == -1) {
                    cursorRow++;
                } else if (cardGrid[origCol][1] >= 0 && origCol != 2) {
                    cursorRow = 1;
                } else if (selectedCard == -1) {
                    int row;
                    for (row = 20; row < 38 && cardGrid[origCol][row] >= 100; row++) ;
                    cursorRow = row;
                }
                if (stackLifted) {
                    setStackLifted(false, prevCol, prevRow);
                }
                setStackLifted(true, cursorCol, cursorRow);
                updateAnimations();
                return false;
            }
        }
        updateAnimations();
        return true;
    }

    /**
     * Advances every timed effect by one tick in a fixed order, then runs the flip of the card at
     * animCol/animRow. The flip counts animSteps down to -3; at 0 the card loses its +100 and
     * shows its face. While a card moves, updateSlide runs twice per tick.
     */
    private void updateAnimations() {
        // Stack positions are recomputed first so the flip below reads this tick's cardPositions.
        layoutStacks();
        updateFlight();
        updateSlide();
        updateSparkle();
        updateBanner();
        updateOverlay();
        updateBounce();
        // animCol and animRow go to -1 when a flip ends, so nothing runs between flips.
        if (movingCard && animCol >= 0 && animRow >= 0) {
            if (animSteps == 0) {
                if (cardGrid[animCol][animRow] >= 100) {
                    cardGrid[animCol][animRow] -= 100;
                }
                // Tableau flips reverse the 20,20 slide that started them.
                if (animRow >= 20) {
                    startSlide(-20, -20, 10);
                }
            }
            topCardIndex = cardGrid[animCol][animRow];
            if (cardGrid[animCol][animRow] >= 100) {
                topCardIndex = cardGrid[animCol][animRow] - 100;
            }
            fromX = cardPositions[topCardIndex][0];
            fromY = cardPositions[topCardIndex][1];
            animSpeed = 4;
            // cardGap scales with |animSteps|: a 40-pixel sheet gives w>>2 = 10, so animSteps 4
            // gives 10, 3 gives 7 and 0 gives 0, narrowing the card to nothing at the turn and
            // widening it again after.
            cardGap = 10 * Math.abs(animSteps) * (cardImage.getWidth() >> 2) / animSpeed / 10;
            // The window is centred on the card: w/4 is the middle of a card w/2 wide, moved by
            // the slide offset in 1/32 pixel.
            handX = fromX + cardImage.getWidth() / 4 - cardGap + 2 + (slideX >> 5);
            handY = fromY + (slideY >> 5);
            handSpan = 2 * cardGap - 2;
            handHeight = cardImage.getHeight();
            // Reaching -3 ends the flip and restarts animSteps at 4, so the next flip runs 4 to
            // -3, eight ticks, turning on the fifth.
            if (animSteps <= -3) {
                animSteps = 4;
                movingCard = false;
                // After a draw flip the hand is placed back over the waste and the cursor moves to
                // the waste.
                if (dealing) {
                    // The shift binds after the additions, so the whole pixel position becomes
                    // eighths.
                    flyX = originX + 2 * colWidth + cardImage.getWidth() * 3 / 8 << 3;
                    flyY = marginY + cardImage.getHeight() * 3 / 6 << 3;
                    cursorCol = 1;
                    cursorRow = 1;
                }
                revealing = false;
                dealing = false;
                // A waste flip ends by putting the waste card at the waste x and storing
                // deck[deckIndex] as the waste cell.
                if (animCol == 1 && animRow == 1) {
                    cardPositions[cardGrid[1][1]][0] = originX + colWidth;
                    cardGrid[1][1] = deck[deckIndex];
                }
                animCol = -1;
                animRow = -1;
            } else {
                animSteps--;
            }
            updateSlide();
        }
    }

    /**
     * Starts the side panel rise: overlayY grows by panel height/ticks each tick, and paintOverlay
     * draws the panel top at screenHeight - overlayY; an 80-pixel panel over 10 ticks rises 8
     * pixels per tick. layoutMessagePanel runs before layoutMessage because the message box is
     * clamped to panelY.
     */
    public final void showOverlay(String text, int ticks) {
        overlayActive = true;
        overlayX = screenWidth - sidePanelImage.getWidth();
        overlayY = 0;
        overlayDx = sidePanelImage.getWidth() / ticks;
        overlayDy = sidePanelImage.getHeight() / ticks;
        overlayTicks = ticks;
        overlayState = 1;
        layoutMessagePanel();
        layoutMessage();
    }

    /**
     * State 1 raises the panel; on arrival the blink, nod and bounce timers go to -999 so each
     * begins at its idle test, the message shows, and the coin buttons are placed in the message
     * box. State 0 animates the face; state 2 lowers the panel and then clears overlayActive.
     */
    private void updateOverlay() {
        if (overlayActive) {
            if (overlayState == 1) {
                overlayX += overlayDx;
                overlayY += overlayDy;
                overlayTicks--;
                if (overlayTicks <= 0) {
                    overlayState = 0;
                    overlayTicks = 10;
                    blinkTimer = -999;
                    nodTimer = -999;
                    bounceTimer = -999;
                    messageShown = true;
                    // Screens over 100 pixels tall show the picker as soon as the panel arrives.
                    if (screenHeight > 100) {
                        bannerShown = true;
                    }
                    buttonsX = messageX + messageWidth / 5;
                    // The up coin is centred in the space right of the coin stack, 15 pixels above
                    // the box middle, and the down coin 15 below, each raised by a sixth of its
                    // image height.
                    coinButtonX = (messageWidth - (buttonsX - messageX + coinStackImage.getWidth() / 2)) / 2 + buttonsX + coinStackImage.getWidth() / 2 + coinImage.getWidth() / 2;
                    coinButtonY = messageY + messageHeight / 2 - 15 - coinImage.getHeight() / 6;
                    coinAltX = (messageWidth - (buttonsX - messageX + coinStackImage.getWidth() / 2)) / 2 + buttonsX + coinStackImage.getWidth() / 2 + coinAltImage.getWidth() / 2;
                    coinAltY = messageY + messageHeight / 2 + 15 - coinAltImage.getHeight() / 6;
                    if (screenHeight < 100) {
                        buttonsX = screenWidth / 2 - 5;
                        coinButtonY -= 10;
                        coinAltY -= 10;
                        coinButtonX += 8;
                        coinAltX += 8;
                    }
                    buttonSpacing = 3;
                }
            }
            if (overlayState == 0) {
                // An idle blink starts when ctx.random(40) returns 1 or less and lasts 4 ticks.
                if (blinkTimer <= 0) {
                    faceBlink = false;
                    if (ctx.random(40) <= 1) {
                        blinkTimer = 4;
                        faceBlink = true;
                    }
                } else {
                    blinkTimer--;
                }
                // Nod frames come from |nodTimer/2| with integer division. Ticks from 5 down to -5
                // give 2,2,1,1,0,0,0,1,1,2,2. Once the value reaches -6 (-6/2 = -3), the next tick
                // ends the nod. The banner nod and the coin bounce use the same pattern.
                if (nodTimer / 2 <= -3) {
                    faceNod = false;
                    if (ctx.random(40) <= 1) {
                        nodTimer = 5;
                        faceNod = true;
                    }
                } else {
                    nodTimer--;
                }
            }
            if (overlayState == 2) {
                overlayX -= overlayDx;
                overlayY -= overlayDy;
                overlayTicks--;
                if (overlayTicks <= 0) {
                    overlayState = 0;
                    overlayActive = false;
                }
            }
        }
    }

    /**
     * Draws the side panel at its slide height; on short screens it is hidden while the picker
     * shows. The face layers clip to single frames, and faceAltImage holds three stacked frames
     * picked by |nodTimer/2|.
     */
    private void paintOverlay(Graphics g) {
        if (overlayActive && (!bannerShown || screenHeight >= 100)) {
            if (overlayState == 1 || overlayState == 2) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(sidePanelImage, screenWidth - sidePanelImage.getWidth(), screenHeight - overlayY, Graphics.TOP | Graphics.LEFT);
            }
            if (overlayState == 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(sidePanelImage, screenWidth - sidePanelImage.getWidth(), screenHeight - overlayY, Graphics.TOP | Graphics.LEFT);
                if (faceImage != null && faceBlink) {
                    g.setClip(screenWidth - sidePanelImage.getWidth() + 38, screenHeight - overlayY + 30, faceImage.getWidth(), faceImage.getHeight());
                    g.drawImage(faceImage, screenWidth - sidePanelImage.getWidth() + 38, screenHeight - overlayY + 30, Graphics.TOP | Graphics.LEFT);
                }
                if (faceAltImage != null && faceNod) {
                    g.setClip(screenWidth - sidePanelImage.getWidth() + 44, screenHeight - overlayY + 43, faceAltImage.getWidth(), faceAltImage.getHeight() / 3);
                    g.drawImage(faceAltImage, screenWidth - sidePanelImage.getWidth() + 44, screenHeight - overlayY + 43 - Math.abs(nodTimer / 2) * faceAltImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Counts the prizeTable thresholds reached by money plus the current bet, 0 to 11; the table
     * rises, so the loop stops at the first one out of reach. Example: money 950 with bet 10 gives
     * 960, past 700 but not 1000, so 1.
     */
    public final int nextPrizeIndex() {
        int idx;
        for (idx = 0; idx < 11 && money + levelBets[levelIndex] >= prizeTable[idx]; idx++) {
        }
        return idx;
    }

    /**
     * Same count for money alone: money 3000 reaches 700 through 3000, giving 5.
     */
    public final int currentPrizeIndex() {
        int idx;
        for (idx = 0; idx < 11 && money >= prizeTable[idx]; idx++) {
        }
        return idx;
    }

    /**
     * Draws the picker's coin stack, one coinStackImage at level 0 and one more per level, each
     * buttonSpacing pixels above the last, then the wrapped level text centred on the screen.
     * Example: levelIndex 4 draws five images, the top one 12 pixels above the base.
     */
    private void paintMessage(Graphics g) {
        int wide = 1;
        if (screenWidth < 130) {
            wide = 0;
        }
        int startY;
        if (screenHeight < 130) {
            startY = messageY + messageHeight - messageLines.length * textSpacing - 2;
        } else {
            startY = messageY + messageHeight - (messageHeight - (messageHeight / 2 + 9 * buttonSpacing / 2 - textSpacing)) / 2 - messageLines.length * textSpacing / 2 + 2;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The base coin image sits 9*buttonSpacing/2 below the box middle less a text line; short
        // screens move it 4 pixels lower.
        if (screenHeight < 100) {
            g.drawImage(coinStackImage, buttonsX, messageY + messageHeight / 2 - coinStackImage.getHeight() / 2 + 9 * buttonSpacing / 2 - (ctx.charHeight + 5) + 4, Graphics.TOP | Graphics.LEFT);
            for (int i = 1; i < levelIndex + 1; i++) {
                g.drawImage(coinStackImage, buttonsX, messageY + messageHeight / 2 - coinStackImage.getHeight() / 2 + 9 * buttonSpacing / 2 - (ctx.charHeight + 5) + 4 - i * buttonSpacing, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.drawImage(coinStackImage, buttonsX, messageY + messageHeight / 2 - coinStackImage.getHeight() / 2 + 9 * buttonSpacing / 2 - (ctx.charHeight + 5), Graphics.TOP | Graphics.LEFT);
            for (int i = 1; i < levelIndex + 1; i++) {
                g.drawImage(coinStackImage, buttonsX, messageY + messageHeight / 2 - coinStackImage.getHeight() / 2 + 9 * buttonSpacing / 2 - (ctx.charHeight + 5) - i * buttonSpacing, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int line = 0; line < messageLines.length; line++) {
            ctx.drawText(g, messageLines[line], screenWidth / 2 - ctx.measureText(messageLines[line], wide, true) / 2, startY + line * textSpacing, wide, 0, 0, 0);
        }
    }

    /**
     * Starts the banner rise: bannerY grows by image height/ticks per tick and paintBanner draws
     * at screenHeight - bannerY. layoutBanner then moves the shared panel beside the banner.
     */
    private void showBanner(String text, int ticks) {
        bannerActive = true;
        bannerX = 0;
        bannerY = 0;
        bannerDx = bannerImage.getWidth() / ticks;
        bannerDy = bannerImage.getHeight() / ticks;
        bannerTicks = ticks;
        bannerState = 1;
        layoutBanner();
    }

    /**
     * Banner state 1 rises, state 0 holds for bannerHold ticks while the face blinks and nods,
     * state 2 sinks and then clears bannerActive. While held, messageShown follows whether the
     * cursor cell holds a card.
     */
    private void updateBanner() {
        if (bannerActive) {
            if (bannerState == 1) {
                bannerX += bannerDx;
                bannerY += bannerDy;
                bannerTicks--;
                if (bannerTicks <= 0) {
                    bannerState = 0;
                    bannerTicks = 10;
                    // The banner holds for 100 ticks unless key9 zeroes bannerHold.
                    bannerHold = 100;
                    bannerBlinkTimer = -999;
                    bannerNodTimer = -999;
                    if (cardGrid[cursorCol][cursorRow] % 13 >= 0) {
                        messageShown = true;
                    } else {
                        messageShown = false;
                    }
                }
            }
            if (bannerState == 0) {
                if (cardGrid[cursorCol][cursorRow] % 13 >= 0) {
                    messageShown = true;
                    if (bannerBlinkTimer <= 0) {
                        bannerBlink = false;
                        if (ctx.random(40) <= 1) {
                            bannerBlinkTimer = 4;
                            bannerBlink = true;
                        }
                    } else {
                        bannerBlinkTimer--;
                    }
                    if (bannerNodTimer / 2 <= -3) {
                        bannerNod = false;
                        if (ctx.random(40) <= 1) {
                            bannerNodTimer = 5;
                            bannerNod = true;
                        }
                    } else {
                        bannerNodTimer--;
                    }
                }
                // The hold counts down only in state 0; at zero the banner starts sinking and
                // clearing menuVisible returns the panel to menuItems text.
                bannerHold--;
                if (bannerHold <= 0) {
                    bannerState = 2;
                    bannerTicks = 10;
                    messageShown = false;
                    menuVisible = false;
                }
            }
            if (bannerState == 2) {
                bannerX -= bannerDx;
                bannerY -= bannerDy;
                bannerTicks--;
                if (bannerTicks <= 0) {
                    bannerState = 0;
                    bannerActive = false;
                }
            }
        }
    }

    /**
     * The banner sits at the bottom-left corner, raised by bannerY; eyes and mouth are overlays at
     * fixed offsets inside it, the mouth a three-frame strip picked by |bannerNodTimer/2|.
     */
    private void paintBanner(Graphics g) {
        if (bannerActive) {
            if (bannerState == 1 || bannerState == 2) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(bannerImage, 0, screenHeight - bannerY, Graphics.TOP | Graphics.LEFT);
            }
            if (bannerState == 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(bannerImage, 0, screenHeight - bannerY, Graphics.TOP | Graphics.LEFT);
                if (eyesImage != null && bannerBlink) {
                    g.setClip(39, screenHeight - bannerY + 47, eyesImage.getWidth(), eyesImage.getHeight());
                    g.drawImage(eyesImage, 39, screenHeight - bannerY + 47, Graphics.TOP | Graphics.LEFT);
                }
                if (mouthImage != null && bannerNod) {
                    g.setClip(33, screenHeight - bannerY + 66, mouthImage.getWidth(), mouthImage.getHeight() / 3);
                    g.drawImage(mouthImage, 33, screenHeight - bannerY + 66 - Math.abs(bannerNodTimer / 2) * mouthImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Aims the hand at a point in eighths of a pixel over steps ticks; a target within 8 eighths,
     * one pixel, on both axes is ignored. A call during a flight doubles the step and roughly
     * halves the ticks: 400 eighths over 5 steps gives 80 per tick for 5 ticks fresh, 160 per tick
     * for 3 ticks mid-flight.
     */
    private void startFly(int targetX, int targetY, int steps) {
        if (flyX <= targetX + 8 && flyX >= targetX - 8
                && flyY <= targetY + 8 && flyY >= targetY - 8) {
            return;
        }
        flyDx = (targetX - flyX) / steps;
        flyDy = (targetY - flyY) / steps;
        if (flyLeft != 0) {
            flyDx *= 2;
            flyDy *= 2;
            flyLeft = (steps + 1) / 2;
        } else {
            flyLeft = steps;
        }
        flyState = 1;
    }

    /**
     * Runs the stock hand timer, then either steps the flight or, while resting, bobs the hand and
     * counts toward the idle press animation. Only the resting branch touches hintTimer, so the
     * press animation waits until the hand has landed.
     */
    private void updateFlight() {
        if (dealing) {
            // Eight ticks of 500 reach 4000; over them glowTimer>>10 shows frames 0 to 3.
            glowTimer += 500;
            if (glowTimer >= 4000) {
                glowTimer = 0;
                dealing = false;
            }
        }
        if (flyState == 1) {
            flyX += flyDx;
            flyY += flyDy;
            flyLeft--;
            if (flyLeft <= 0) {
                flyState = 0;
                return;
            }
        } else if (flyState == 0) {
            if (bobTicks >= 20) {
                bobDir = -bobDir;
                bobTicks = 0;
            }
            bobOffset += bobDir;
            bobTicks++;
            hintTimer--;
            if (hintTimer <= 0) {
                handDown = true;
                // handFrame runs 0, 2, ..., 46 and wraps to 0; handFrame>>4 is 0 for 0 to 14, 1
                // for 16 to 30 and 2 for 32 to 46.
                handFrame += 2;
                if (handFrame >= 47) {
                    handFrame = 0;
                }
            }
        }
    }

    /**
     * Sets a slide of dx,dy pixels over ticks, held in 1/32 pixel so small steps add up:
     * startSlide(20, 20, 10) steps 64 per tick, 2 pixels.
     */
    private void startSlide(int dx, int dy, int ticks) {
        slideDx = dx * 32 / ticks;
        slideDy = dy * 32 / ticks;
        slideTicks = ticks;
        slideState = 1;
    }

    /**
     * Moves the offset one step; when the ticks run out the offset snaps to 0, so the card ends
     * back at its cardPositions entry.
     */
    private void updateSlide() {
        if (slideState == 1) {
            slideX += slideDx;
            slideY += slideDy;
            slideTicks--;
            if (slideTicks <= 0) {
                slideX = 0;
                slideY = 0;
                slideState = 0;
            }
        }
    }

    /**
     * Draws the pointer centred on the flight position plus the bob. A resting idle hand shows the
     * three-frame press strip; drawMode 1 draws the second of four frames of handDownImage as a
     * grip over the carried cards.
     */
    private void paintHand(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (drawMode == 0) {
            if (handDown) {
                g.setClip((flyX >> 3) - handImage.getWidth() / 2,
                        (flyY >> 3) - handImage.getHeight() / 2 + (bobOffset >> 3),
                        handPressImage.getWidth(), handPressImage.getHeight() / 3);
                g.drawImage(handPressImage,
                        (flyX >> 3) - handImage.getWidth() / 2,
                        (flyY >> 3) - handImage.getHeight() / 2 + (bobOffset >> 3) - (handFrame >> 4) * handPressImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(handImage,
                        (flyX >> 3) - handImage.getWidth() / 2,
                        (flyY >> 3) - handImage.getHeight() / 2 + (bobOffset >> 3), Graphics.TOP | Graphics.LEFT);
            }
        }
        if (drawMode == 1) {
            g.setClip((flyX >> 3) + handDownImage.getWidth() / 4 - 13,
                    (flyY >> 3) - handDownImage.getHeight() / 8 + (bobOffset >> 3),
                    handDownImage.getWidth(), handDownImage.getHeight() / 4);
            g.drawImage(handDownImage,
                    (flyX >> 3) + handDownImage.getWidth() / 4 - 13,
                    (flyY >> 3) - handDownImage.getHeight() / 8 + (bobOffset >> 3) - handDownImage.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void updateSparkle() {
        sparkleX -= sparkleDx;
        sparkleY -= sparkleDy;
        if (sparkleX <= 8) {
            sparkleDx = -sparkleDx;
        }
        if (sparkleY <= 8) {
            sparkleDy = -sparkleDy;
        }
        if (sparkleX >= 47) {
            sparkleX = 47;
        }
        if (sparkleY >= 47 && sparkleDy < 0) {
            sparkleY = 57;
        }
    }

    /**
     * Sizes the shared panel four suit glyphs wide and two text lines tall, centred in the space
     * right of the banner image and on the banner's mid-height; short screens use a flatter panel
     * placed lower.
     */
    private void layoutBanner() {
        int width = suitImage.getWidth() * 4;
        panelWidth = width;
        if (screenHeight < 100) {
            panelHeight = lineHeight * 2 + 2;
        } else {
            panelHeight = lineHeight * 2 + 15;
        }
        panelX = bannerImage.getWidth() + (screenWidth - bannerImage.getWidth() - width) / 2;
        if (screenHeight < 100) {
            panelY = screenHeight - bannerImage.getHeight() / 2 - panelHeight / 4;
        } else {
            panelY = screenHeight - bannerImage.getHeight() / 2 - panelHeight / 2;
        }
        textStartY = screenHeight - bannerImage.getHeight() / 2 - panelHeight / 2;
    }

    /**
     * Fits the shared panel left of the side panel around menuItems, which ctx.wrapLines(39, ...)
     * wraps to the panel width less padding. Height comes from the line count, the panel centres
     * on the side panel's mid-height, and short screens widen it by 12 and move it to x 0 and 5
     * pixels up.
     */
    private void layoutMessagePanel() {
        panelWidth = screenWidth - sidePanelImage.getWidth() - 5;
        panelX = 2;
        menuItems = ctx.wrapLines(39, panelWidth - padding * 2, 0);
        int w = ctx.measureText(menuItems[0], 1, true);
        if (menuItems.length > 1 && w < ctx.measureText(menuItems[1], 1, true)) {
            w = ctx.measureText(menuItems[1], 1, true);
        }
        // The panel grows to hold the wider of the first two lines with padding on both sides.
        if (panelWidth < w + 2 * padding) {
            panelWidth = w + 2 * padding;
        }
        if (screenHeight < 120) {
            panelHeight = lineHeight * 2 + menuItems.length * textSpacing - 6;
        } else {
            panelHeight = lineHeight * 2 + menuItems.length * textSpacing;
        }
        panelY = screenHeight - sidePanelImage.getHeight() / 2 - panelHeight / 2;
        // Keeps a text line plus 2 pixels free above the screen bottom.
        if (panelY + panelHeight > screenHeight - textSpacing - 2) {
            panelY = screenHeight - panelHeight - textSpacing - 2;
        }
        if (screenHeight < 100) {
            panelWidth += 12;
            panelX = 0;
            panelY -= 5;
        }
        textStartY = panelY + panelHeight / 2 - textSpacing * menuItems.length / 2;
        if (screenHeight < 100) {
            textStartY = panelY + panelHeight / 2 - textSpacing * menuItems.length / 2;
        }
    }

    /**
     * Draws the panel while messageShown is set: with panelCornerImage, fills and 3-pixel borders
     * between the corners, then the four corners; without it, a plain box with a 3-pixel border.
     * The inside shows menuItems, or the cursor card when menuVisible is set.
     */
    public final void paintMenu(Graphics g) {
        if (messageShown) {
            if (panelCornerImage != null) {
                g.setColor(ctx.panelFillColor);
                g.setClip(panelX, panelY, panelWidth, panelCornerImage.getHeight() / 4);
                g.fillRect(panelX + panelCornerImage.getWidth(), panelY, panelWidth - 2 * panelCornerImage.getWidth(), panelCornerImage.getHeight() / 4);
                g.setColor(ctx.panelBorderColor);
                g.fillRect(panelX + panelCornerImage.getWidth(), panelY, panelWidth - 2 * panelCornerImage.getWidth(), 3);
                g.setColor(ctx.panelFillColor);
                g.setClip(panelX, panelY + panelCornerImage.getHeight() / 4, panelWidth, panelHeight - 2 * panelCornerImage.getHeight() / 4);
                g.fillRect(panelX, panelY + panelCornerImage.getHeight() / 4, panelWidth, panelHeight - 2 * panelCornerImage.getHeight() / 4);
                g.setColor(ctx.panelBorderColor);
                g.fillRect(panelX, panelY + panelCornerImage.getHeight() / 4, 3, panelHeight - 2 * panelCornerImage.getHeight() / 4);
                g.fillRect(panelX + panelWidth - 3, panelY + panelCornerImage.getHeight() / 4, 3, panelHeight - 2 * panelCornerImage.getHeight() / 4);
                g.setColor(ctx.panelFillColor);
                g.setClip(panelX, panelY + panelHeight - panelCornerImage.getHeight() / 4, panelWidth, panelCornerImage.getHeight() / 4);
                g.fillRect(panelX + panelCornerImage.getWidth(), panelY + panelHeight - panelCornerImage.getHeight() / 4, panelWidth - 2 * panelCornerImage.getWidth(), panelCornerImage.getHeight() / 4);
                g.setColor(ctx.panelBorderColor);
                g.fillRect(panelX + panelCornerImage.getWidth(), panelY + panelHeight - 3, panelWidth - 2 * panelCornerImage.getWidth(), 3);
                // The corner image stacks four corner frames; each drawImage shifts it so the clip
                // shows frame 0 top-left, 1 bottom-left, 2 top-right and 3 bottom-right.
                g.setClip(panelX, panelY, panelCornerImage.getWidth(), panelCornerImage.getHeight() / 4);
                g.drawImage(panelCornerImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
                g.setClip(panelX, panelY + panelHeight - panelCornerImage.getHeight() / 4, panelCornerImage.getWidth(), panelCornerImage.getHeight() / 4);
                g.drawImage(panelCornerImage, panelX, panelY + panelHeight - panelCornerImage.getHeight() / 4 - panelCornerImage.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(panelX + panelWidth - panelCornerImage.getWidth(), panelY, panelCornerImage.getWidth(), panelCornerImage.getHeight() / 4);
                g.drawImage(panelCornerImage, panelX + panelWidth - panelCornerImage.getWidth(), panelY - 2 * panelCornerImage.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(panelX + panelWidth - panelCornerImage.getWidth(), panelY + panelHeight - panelCornerImage.getHeight() / 4, panelCornerImage.getWidth(), panelCornerImage.getHeight() / 4);
                g.drawImage(panelCornerImage, panelX + panelWidth - panelCornerImage.getWidth(), panelY + panelHeight - panelCornerImage.getHeight() / 4 - 3 * panelCornerImage.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(ctx.panelFillColor);
                g.setClip(panelX, panelY, panelWidth, panelHeight);
                g.fillRect(panelX, panelY, panelWidth, panelHeight);
                g.setColor(ctx.panelBorderColor);
                g.fillRect(panelX, panelY, panelWidth, 3);
                g.fillRect(panelX, panelY, 3, panelHeight);
                g.fillRect(panelX + panelWidth - 3, panelY, 3, panelHeight);
                g.fillRect(panelX, panelY + panelHeight - 3, panelWidth, 3);
            }
            if (!menuVisible) {
                if (menuItems != null) {
                    for (int i = 0; i < menuItems.length; i++) {
                        if (screenHeight < 100) {
                            ctx.drawText(g, menuItems[i], panelX + padding, textStartY + textSpacing * i, 0, 0, 0, 0);
                        } else {
                            ctx.drawText(g, menuItems[i], panelX + padding, textStartY + textSpacing * i, 1, 0, 0, 0);
                        }
                    }
                }
            } else {
                paintCard(g);
            }
        }
    }

    /**
     * Runs only while the picker shows; a picker key sets bounceTimer to 5, and the flags clear
     * once the count passes -5.
     */
    private void updateBounce() {
        if (bannerShown) {
            if (bounceTimer / 2 <= -3 && (bounceUp || bounceDown)) {
                bounceTimer = 0;
                bounceUp = false;
                bounceDown = false;
                return;
            }
            bounceTimer--;
        }
    }

    /**
     * Draws the up and down coins as three-frame strips: the pressed one shows frame
     * |bounceTimer/2| while it bounces, otherwise frame 2 shows. The bet of the level goes between
     * them, and ctx.getString(60) with money goes above them, or left of the coin stack on short
     * screens.
     */
    private void paintCoinButtons(Graphics g) {
        if (bannerShown) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setClip(coinButtonX, coinButtonY, coinImage.getWidth(), coinImage.getHeight() / 3);
            if (bounceUp) {
                g.drawImage(coinImage, coinButtonX, coinButtonY - Math.abs(bounceTimer / 2) * coinImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(coinImage, coinButtonX, coinButtonY - coinImage.getHeight() * 2 / 3, Graphics.TOP | Graphics.LEFT);
            }
            ctx.drawText(g, levelBets[levelIndex] + " $", coinButtonX + coinAltImage.getWidth() / 2 - ctx.measureText(levelBets[levelIndex] + " $", 0, true) / 2,
                    (coinButtonY + coinImage.getHeight() / 3) + (coinAltY - (coinButtonY + coinImage.getHeight() / 3)) / 2 - textSpacing / 2 - 1, 0, 0, 0, 0);
            g.setClip(coinAltX, coinAltY, coinAltImage.getWidth(), coinAltImage.getHeight() / 3);
            if (bounceDown) {
                g.drawImage(coinAltImage, coinAltX, coinAltY - Math.abs(bounceTimer / 2) * coinAltImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(coinAltImage, coinAltX, coinAltY - coinImage.getHeight() * 2 / 3, Graphics.TOP | Graphics.LEFT);
            }
            if (screenHeight < 100) {
                ctx.drawText(g, ctx.getString(60), buttonsX / 2 - ctx.measureText(ctx.getString(60), 0, false) / 2, coinButtonY, 0, 0, 0, 0);
                ctx.drawText(g, money + " $", buttonsX / 2 - ctx.measureText(money + " $", 0, false) / 2, coinButtonY + textSpacing, 0, 0, 0, 0);
                return;
            }
            ctx.drawText(g, ctx.getString(60), coinButtonX + coinAltImage.getWidth() / 2 - ctx.measureText(ctx.getString(60), 0, true) / 2, coinButtonY - 5 * textSpacing / 2, 0, 0, 0, 0);
            ctx.drawText(g, money + " $", coinButtonX + coinAltImage.getWidth() / 2 - ctx.measureText(money + " $", 0, true) / 2, coinButtonY - 3 * textSpacing / 2, 0, 0, 0, 0);
        }
    }

    /**
     * Places the picker box across 80% of the width near the top, with other sizes for screens 111
     * to 130 wide and under 130 tall, and for screens under 100 tall. The box is cut to end at
     * panelY but never goes below 58 pixels tall, even past panelY.
     */
    private void layoutMessage() {
        messageWidth = 8 * screenWidth / 10;
        messageHeight = screenHeight - sidePanelImage.getHeight() - 20 + 15;
        messageX = screenWidth / 10;
        messageY = 5;
        if (screenWidth <= 130 && screenWidth > 110 && screenHeight < 130) {
            messageWidth = screenWidth - 4;
            messageHeight = 128 - sidePanelImage.getHeight() - 3;
            messageX = 2;
            messageY = 3;
        }
        if (screenHeight < 100) {
            messageWidth = screenWidth - 2;
            messageHeight = screenHeight - 7;
            messageX = 1;
            messageY = 1;
        }
        // panelY must already hold the side panel layout; showOverlay runs layoutMessagePanel
        // first.
        if (messageY + messageHeight > panelY) {
            messageHeight = panelY - messageY;
        }
        if (messageHeight < 58) {
            messageHeight = 58;
        }
        int wide = 1;
        if (screenWidth <= 130) {
            wide = 0;
        }
        if (screenHeight < 100) {
            messageLines = ctx.wrapText(levelSizes[levelIndex] + " " + ctx.getString(43), screenWidth - 6, 0, 0, 0);
        } else if (screenWidth >= 220) {
            messageLines = ctx.wrapText(levelSizes[levelIndex] + " " + ctx.getString(43), messageWidth - 2 * padding, 0, 0, wide);
        } else {
            messageLines = ctx.wrapText(levelSizes[levelIndex] + " " + ctx.getString(43), messageWidth - padding, 0, 0, wide);
        }
    }

    /**
     * Draws the picker box only once the side panel has arrived and the picker is up: a filled box
     * with a four-colour, 4-pixel border on each side, corners from the four frames of
     * frameCornerImage in the same order as paintMenu, then the message.
     */
    private void paintFrame(Graphics g) {
        if (bannerShown && overlayState == 0 && overlayActive) {
            g.setColor(ctx.frameFillColor);
            g.setClip(messageX, messageY, messageWidth, messageHeight);
            g.fillRect(messageX, messageY, messageWidth, messageHeight);
            g.setColor(ctx.frameOuterColor);
            g.fillRect(messageX + frameCornerImage.getWidth(), messageY, messageWidth - 2 * frameCornerImage.getWidth(), 1);
            g.setColor(ctx.frameMidOuterColor);
            g.fillRect(messageX + frameCornerImage.getWidth(), messageY + 1, messageWidth - 2 * frameCornerImage.getWidth(), 1);
            g.setColor(ctx.frameMidInnerColor);
            g.fillRect(messageX + frameCornerImage.getWidth(), messageY + 2, messageWidth - 2 * frameCornerImage.getWidth(), 1);
            g.setColor(ctx.frameInnerColor);
            g.fillRect(messageX + frameCornerImage.getWidth(), messageY + 3, messageWidth - 2 * frameCornerImage.getWidth(), 1);
            g.setColor(ctx.frameOuterColor);
            g.fillRect(messageX, messageY + frameCornerImage.getHeight() / 4, 1, messageHeight - 2 * frameCornerImage.getHeight() / 4);
            g.fillRect(messageX + messageWidth - 1, messageY + frameCornerImage.getHeight() / 4, 1, messageHeight - 2 * frameCornerImage.getHeight() / 4);
            g.setColor(ctx.frameMidOuterColor);
            g.fillRect(messageX + 1, messageY + frameCornerImage.getHeight() / 4, 1, messageHeight - 2 * frameCornerImage.getHeight() / 4);
            g.fillRect(messageX + messageWidth - 2, messageY + frameCornerImage.getHeight() / 4, 1, messageHeight - 2 * frameCornerImage.getHeight() / 4);
            g.setColor(ctx.frameMidInnerColor);
            g.fillRect(messageX + 2, messageY + frameCornerImage.getHeight() / 4, 1, messageHeight - 2 * frameCornerImage.getHeight() / 4);
            g.fillRect(messageX + messageWidth - 3, messageY + frameCornerImage.getHeight() / 4, 1, messageHeight - 2 * frameCornerImage.getHeight() / 4);
            g.setColor(ctx.frameInnerColor);
            g.fillRect(messageX + 3, messageY + frameCornerImage.getHeight() / 4, 1, messageHeight - 2 * frameCornerImage.getHeight() / 4);
            g.fillRect(messageX + messageWidth - 4, messageY + frameCornerImage.getHeight() / 4, 1, messageHeight - 2 * frameCornerImage.getHeight() / 4);
            g.setColor(ctx.frameOuterColor);
            g.fillRect(messageX + frameCornerImage.getWidth(), messageY + messageHeight - 1, messageWidth - 2 * frameCornerImage.getWidth(), 1);
            g.setColor(ctx.frameMidOuterColor);
            g.fillRect(messageX + frameCornerImage.getWidth(), messageY + messageHeight - 2, messageWidth - 2 * frameCornerImage.getWidth(), 1);
            g.setColor(ctx.frameMidInnerColor);
            g.fillRect(messageX + frameCornerImage.getWidth(), messageY + messageHeight - 3, messageWidth - 2 * frameCornerImage.getWidth(), 1);
            g.setColor(ctx.frameInnerColor);
            g.fillRect(messageX + frameCornerImage.getWidth(), messageY + messageHeight - 4, messageWidth - 2 * frameCornerImage.getWidth(), 1);
            g.setClip(messageX, messageY, frameCornerImage.getWidth(), frameCornerImage.getHeight() / 4);
            g.drawImage(frameCornerImage, messageX, messageY, Graphics.TOP | Graphics.LEFT);
            g.setClip(messageX, messageY + messageHeight - frameCornerImage.getHeight() / 4, frameCornerImage.getWidth(), frameCornerImage.getHeight() / 4);
            g.drawImage(frameCornerImage, messageX, messageY + messageHeight - frameCornerImage.getHeight() / 4 - frameCornerImage.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
            g.setClip(messageX + messageWidth - frameCornerImage.getWidth(), messageY, frameCornerImage.getWidth(), frameCornerImage.getHeight() / 4);
            g.drawImage(frameCornerImage, messageX + messageWidth - frameCornerImage.getWidth(), messageY - 2 * frameCornerImage.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
            g.setClip(messageX + messageWidth - frameCornerImage.getWidth(), messageY + messageHeight - frameCornerImage.getHeight() / 4, frameCornerImage.getWidth(), frameCornerImage.getHeight() / 4);
            g.drawImage(frameCornerImage, messageX + messageWidth - frameCornerImage.getWidth(), messageY + messageHeight - frameCornerImage.getHeight() / 4 - 3 * frameCornerImage.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
            paintMessage(g);
        }
    }

    /**
     * Shows the cursor card centred in the panel: the rank glyph from one of 14 rows of valueImage
     * and the suit from one of 4 rows of suitImage, over a fill of the suit colour. Rank 9 takes
     * two cells, rows 9 and 13, widening the group by one value width. An empty cursor cell clears
     * messageShown instead.
     */
    private void paintCard(Graphics g) {
        int rank = cardGrid[cursorCol][cursorRow] % 13;
        int suit = cardGrid[cursorCol][cursorRow] / 13;
        if (rank >= 0) {
            messageShown = true;
            int w;
            if (rank == 9) {
                w = 2 * valueImage.getWidth() + 10 + suitImage.getWidth();
            } else {
                w = valueImage.getWidth() + 10 + suitImage.getWidth();
            }
            // Example: a value image 8 wide and a suit image 10 wide give w = 28, so the group
            // starts 14 pixels left of the panel centre.
            int x = panelX + panelWidth / 2 - w / 2;
            int y = panelY + panelHeight / 2 - suitImage.getHeight() / 8;
            if (suit != 0 && suit != 3) {
                g.setColor(ctx.redSuitColor);
            } else {
                g.setColor(ctx.dividerColor);
            }
            if (rank == 9) {
                g.setClip(x, y, valueImage.getWidth(), valueImage.getHeight() / 14);
                g.fillRect(x, y, valueImage.getWidth(), valueImage.getHeight() / 14);
                g.drawImage(valueImage, x, y - rank * valueImage.getHeight() / 14, Graphics.TOP | Graphics.LEFT);
                g.setClip(x + valueImage.getWidth(), y, valueImage.getWidth(), valueImage.getHeight() / 14);
                g.fillRect(x + valueImage.getWidth(), y, valueImage.getWidth(), valueImage.getHeight() / 14);
                g.drawImage(valueImage, x + valueImage.getWidth(), y - valueImage.getHeight() / 14 * 13, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(x, y, valueImage.getWidth(), valueImage.getHeight() / 14);
                g.fillRect(x, y, valueImage.getWidth(), valueImage.getHeight() / 14);
                g.drawImage(valueImage, x, y - rank * valueImage.getHeight() / 14, Graphics.TOP | Graphics.LEFT);
            }
            int suitX;
            if (rank == 9) {
                suitX = x + (10 + 2 * valueImage.getWidth());
            } else {
                suitX = x + (10 + valueImage.getWidth());
            }
            g.setClip(suitX, y, suitImage.getWidth(), suitImage.getHeight() / 4);
            g.drawImage(suitImage, suitX, y - suit * suitImage.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
            return;
        }
        messageShown = false;
    }

    // shifts the cards below the given one down (or back up) by 7 pixels
    private void setStackLifted(boolean lifted, int col, int row) {
        // Scans from the cell after row; stackLifted and liftedCol change only when at least one
        // card shifts, so a card with nothing below leaves stackLifted as it was and liftedCol at
        // -1.
        scanIndex = 1;
        try {
            liftedCol = -1;
            while (cardGrid[col][row + scanIndex] != -1) {
                if (lifted) {
                    cardPositions[cardGrid[col][row + scanIndex]][1] += 7;
                } else {
                    cardPositions[cardGrid[col][row + scanIndex]][1] -= 7;
                }
                scanIndex++;
                stackLifted = lifted;
                liftedCol = col;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Finds the first column whose last card is face up and reaches into the status bar and,
     * unless it is the lifted column, lowers stackGap by one; called every tick, this tightens the
     * spacing a pixel at a time, with 2 as the floor. Only setup and resetGame raise stackGap
     * again. Then every face-up card gets its position from its row.
     */
    private void layoutStacks() {
        int col = 0;
        while (col < 7) {
            int row;
            // A column with no tableau card ends at row 19, which holds -1 and is skipped.
            for (row = 38; row >= 20 && cardGrid[col][row] < 0; row--) ;
            if (cardGrid[col][row] >= 100 || cardGrid[col][row] < 0
                    || cardPositions[cardGrid[col][row]][1] + cardImage.getHeight() <= screenHeight - bottomBarHeight) {
                col++;
                continue;
            }
            if (liftedCol != col) {
                stackGap--;
            }
            break;
        }
        if (stackGap <= 0) {
            stackGap = 2;
        }
        for (int column = 0; column < 7; column++) {
            int row = 20;
            while (cardGrid[column][row] != -1) {
                if (cardGrid[column][row] >= 100) {
                    row++;
                    continue;
                }
                int gap = 0;
                int pile;
                for (pile = 0; cardGrid[column][20 + pile] >= 100 && 20 + pile < row; pile++) ;
                for (; cardGrid[column][20 + pile + gap] != -1 && 20 + pile + gap < row; gap++) ;
                cardPositions[cardGrid[column][20 + pile + gap]][0] = originX + colWidth * column;
                // Example: rows 20 and 21 face down and the card at row 23 with one face-up card
                // above it give 6 + stackGap + card height + 2*marginY, so 76 with stackGap 12,
                // height 40 and marginY 9.
                cardPositions[cardGrid[column][20 + pile + gap]][1] = pile * 3 + gap * stackGap + cardImage.getHeight() + 2 * marginY;
                row++;
            }
        }
        // The recompute wipes the 7-pixel lift, so it is applied again.
        if (stackLifted) {
            setStackLifted(true, cursorCol, cursorRow);
        }
    }

    /**
     * Draws one frame, back to front. While phase is 2 each frame deals one more tableau diagonal,
     * so the deal takes seven frames; otherwise stacks are laid out again unless a card is held.
     * paintCursor also aims the hand, so new hand targets are taken only when frames are painted.
     */
    public final void paint(Graphics g) {
        paintBackground(g, true);
        if (phase == 2) {
            fillFoundation();
        } else if (selectedCard == -1) {
            layoutStacks();
        }
        paintTable(g);
        if (movingCard) {
            paintAnimCard(g, animCol, animRow);
        }
        paintCursor(g);
        if (!revealing) {
            paintHand(g);
        }
        if (hintEnabled && bottomBarImage != null && !overlayActive) {
            paintStatus(g);
        }
        paintFrame(g);
        paintMenu(g);
        paintBanner(g);
        paintOverlay(g);
        paintCoinButtons(g);
    }

    /**
     * Sets the hand's target: the cursor card's top-left, the empty slot's spot for rows 20 or 1,
     * or dragX,dragY while a held card is still in its cell; the hand then flies there in 5 steps
     * aiming at 3/8 of the card width and 5/6 of its height. Example: a 40×56 card at (100, 80)
     * gives (115, 126), sent as 920 and 1008 eighths.
     */
    private void paintCursor(Graphics graphics) {
        try {
            if (cardGrid[cursorCol][cursorRow] == -1) {
                dragTargetX = originX + colWidth * cursorCol;
                if (cursorRow == 20) {
                    dragTargetY = cardImage.getHeight() + (marginY << 1);
                }
                if (cursorRow == 1) {
                    dragTargetY = marginY;
                }
            } else {
                dragTargetX = cardPositions[cardGrid[cursorCol][cursorRow]][0];
                dragTargetY = cardPositions[cardGrid[cursorCol][cursorRow]][1];
            }
            if (selectedCard >= 0 && cardGrid[selectedCol][selectedRow] == -1) {
                if (cursorRow == 20) {
                    cardImage.getHeight();
                }
            } else if (selectedCard >= 0) {
                dragTargetX = dragX;
                dragTargetY = dragY;
            }
            startFly(dragTargetX + cardImage.getWidth() * 3 / 8 << 3, dragTargetY + cardImage.getHeight() * 5 / 6 << 3, 5);
            if (selectedCard >= 0) {
                graphics.setColor(ctx.cursorColor - 13107 * Math.abs(cursorBlink));
            }
        } catch (Exception ex) {
        }
        // After each paint cursorBlink holds a value from 4 down to -5; below -4 it restarts at 5
        // before the decrement.
        if (cursorBlink < -4) {
            cursorBlink = 5;
        }
        cursorBlink--;
    }

    /**
     * Turns the next stock card onto the waste unless a flip is running. With more than one card
     * left, the card is stored face down (+100), slides in from the stock over 15 ticks and turns
     * over in updateAnimations; a last remaining card is placed face up at once.
     */
    private void dealNext() {
        if (!movingCard) {
            deckIndex++;
            // Removed entries are -1 and are skipped.
            while (deck[deckIndex] == -1 && deckIndex < deckEnd) {
                deckIndex++;
            }
            // Past the last entry the waste turns back into stock: drawing restarts at index 0 and
            // costs 20 points.
            if (deckIndex >= deckEnd) {
                deckIndex = 0;
                while (deck[deckIndex] == -1 && deckIndex < deckEnd) {
                    deckIndex++;
                }
                score -= 20;
            }
            // single marks the last card in play, which goes straight to the waste position with
            // no flip.
            int single = 0;
            int count = 0;
            for (int k = 0; k < deckEnd; k++) {
                if (deck[k] >= 0) {
                    count++;
                }
            }
            if (count == 1) {
                single = 1;
            }
            // stockHasCards tells paintTable whether to draw the stock back: any card after the
            // new waste index.
            stockHasCards = false;
            for (int k = deckIndex + 1; k < deckEnd; k++) {
                if (deck[k] >= 0) {
                    stockHasCards = true;
                }
            }
            // Only a real card is dealt; if the reached entry is -1, only deckIndex and
            // stockHasCards change.
            if (deck[deckIndex] >= 0) {
                if (ctx.soundMode == 2 && ctx.soundOn && countDeckCards() > 1) {
                    ctx.shuffleSound.play();
                }
                cardPositions[deck[deckIndex]][0] = originX;
                if (single == 1) {
                    cardPositions[deck[deckIndex]][0] = originX + colWidth;
                }
                cardPositions[deck[deckIndex]][1] = marginY;
                if (single == 0) {
                    animCol = 1;
                    animRow = 1;
                    slideX = -colWidth;
                    slideY = marginY;
                    startSlide(colWidth, 0, 15);
                    movingCard = true;
                    cardGrid[1][1] = deck[deckIndex] + 100;
                    dealing = true;
                    revealing = true;
                    flyX = originX + 2 * colWidth + cardImage.getWidth() * 3 / 8 << 3;
                    flyY = marginY + cardImage.getHeight() * 3 / 6 << 3;
                } else {
                    cardGrid[1][1] = deck[deckIndex];
                    movingCard = false;
                }
                cursorCol = 1;
                cursorRow = 1;
            }
        }
    }

    /**
     * Deals one tableau diagonal per call: step k puts a face-down card, taken from the end of the
     * deck, in row 20+k of columns 6 down to k, then turns the card in column k face up. Steps 0
     * to 6 deal 7+6+...+1 = 28 cards, leaving deckEnd at 24; filling cardGrid[6][26] at step 6
     * sets phase 0 and ends the deal.
     */
    private void fillFoundation() {
        for (int i = 6; i >= foundationStep; i--) {
            cardGrid[i][foundationStep + 20] = deck[deckEnd - 1] + 100;
            cardPositions[deck[deckEnd - 1]][0] = originX + colWidth * i;
            // Face-down cards step 3 pixels down per row, the same pile*3 that layoutStacks uses.
            cardPositions[deck[deckEnd - 1]][1] = foundationStep * 3 + cardImage.getHeight() + 2 * marginY;
            deck[deckEnd - 1] = -1;
            deckEnd--;
        }
        // The card just dealt to column foundationStep turns face up.
        cardGrid[foundationStep][foundationStep + 20] -= 100;
        foundationStep++;
        if (cardGrid[6][26] != -1) {
            phase = 0;
        }
    }

    /**
     * Nearest remaining deck entry below deckIndex, the card under the waste top, or -1.
     */
    private int findPrevDeckIndex() {
        for (int i = deckIndex - 1; i >= 0; i--) {
            if (deck[i] != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cards still in play among the first deckEnd entries, stock and waste together.
     */
    private int countDeckCards() {
        int i = 0;
        for (int k = 0; k < deckEnd; k++) {
            if (deck[k] != -1) {
                i++;
            }
        }
        return i;
    }

    /**
     * Draws the waste, the foundation slots and cards, the tableau, the carried run under the
     * hand, and the stock, in that order. Carried and flipping cards are left out of their cells,
     * and the card under a carried waste or foundation top is drawn in its place.
     */
    private void paintTable(Graphics graphics) {
        int prevIndex = findPrevDeckIndex();
        // While the waste card flips in, the previous waste card shows beneath it.
        if (animCol == 1 && animRow == 1 && prevIndex != -1) {
            drawCard(graphics, originX + colWidth, marginY, deck[prevIndex]);
        }
        if (deckIndex >= 0 && deck[deckIndex] >= 0 && selectedCard >= 0 && selectedCol == 1 && selectedRow == 1) {
            if (prevIndex >= 0) {
                drawCard(graphics, originX + colWidth, marginY, deck[prevIndex]);
            }
        } else if (deckIndex >= 0 && deck[deckIndex] >= 0 && (selectedCard < 0 || selectedCol != 1 || selectedRow != 1)) {
            drawCard(graphics, cardPositions[deck[deckIndex]][0], cardPositions[deck[deckIndex]][1], deck[deckIndex]);
        }
        // slotImage holds four slot frames side by side; column 3+k clips to one frame's width and
        // shifts the image left by k frames.
        graphics.setClip(originX + colWidth * 3, marginY, slotImage.getWidth() / 4, slotImage.getHeight());
        graphics.drawImage(slotImage, originX + colWidth * 3, marginY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(originX + colWidth * 4, marginY, slotImage.getWidth() / 4, slotImage.getHeight());
        graphics.drawImage(slotImage, originX + colWidth * 4 - slotImage.getWidth() / 4, marginY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(originX + colWidth * 5, marginY, slotImage.getWidth() / 4, slotImage.getHeight());
        graphics.drawImage(slotImage, originX + colWidth * 5 - 2 * slotImage.getWidth() / 4, marginY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(originX + colWidth * 6, marginY, slotImage.getWidth() / 4, slotImage.getHeight());
        graphics.drawImage(slotImage, originX + colWidth * 6 - 3 * slotImage.getWidth() / 4, marginY, Graphics.TOP | Graphics.LEFT);
        if (cardGrid[3][1] >= 0) {
            drawCard(graphics, cardPositions[cardGrid[3][1]][0], cardPositions[cardGrid[3][1]][1], cardGrid[3][1]);
        }
        if (cardGrid[4][1] >= 0) {
            drawCard(graphics, cardPositions[cardGrid[4][1]][0], cardPositions[cardGrid[4][1]][1], cardGrid[4][1]);
        }
        if (cardGrid[5][1] >= 0) {
            drawCard(graphics, cardPositions[cardGrid[5][1]][0], cardPositions[cardGrid[5][1]][1], cardGrid[5][1]);
        }
        if (cardGrid[6][1] >= 0) {
            drawCard(graphics, cardPositions[cardGrid[6][1]][0], cardPositions[cardGrid[6][1]][1], cardGrid[6][1]);
        }
        // A held foundation top exposes the value one below it, drawn at the top's position.
        if (selectedCard >= 0 && selectedRow == 1 && selectedCol >= 3 && cardGrid[selectedCol][1] > 0) {
            drawCard(graphics, cardPositions[cardGrid[selectedCol][1]][0], cardPositions[cardGrid[selectedCol][1]][1], cardGrid[selectedCol][1] - 1);
        }
        for (int col = 0; col < 7; col++) {
            for (int row = 20; row < 39; row++) {
                int cardVal = cardGrid[col][row];
                int cardIdx;
                if ((cardIdx = cardGrid[col][row]) >= 100) {
                    cardIdx -= 100;
                }
                // A tableau card is skipped while it flips, while it belongs to the held run, and,
                // with a card held and the cursor in the tableau, when it lies below the cursor in
                // the cursor column; a held top-row card hides none of them.
                if ((animCol != col || animRow != row) && cardGrid[col][row] != -1
                        && (selectedRow == 1 || (selectedCard < 0 || cursorCol != col || !(row > cursorRow && cursorRow >= 20))
                        && (selectedCard < 0 || selectedCol != col || row < selectedRow))) {
                    drawCard(graphics, cardPositions[cardIdx][0], cardPositions[cardIdx][1], cardVal);
                }
            }
        }
        int iter = 0;
        int count = 0;
        if (selectedCard >= 0) {
            // count is the held run length minus one; the run draws under the hand, its last card
            // at the hand and each earlier one stackGap higher.
            for (; cardGrid[selectedCol][selectedRow + count] != -1; count++) ;
            count--;
            if (cursorRow >= 20) {
                for (; cardGrid[selectedCol][selectedRow + iter] != -1 && cursorRow != 0; iter++) {
                    int gap = 0;
                    int pile;
                    for (pile = 0; cardGrid[cursorCol][20 + pile] >= 100 && 20 + pile < cursorRow; pile++) ;
                    for (; cardGrid[cursorCol][20 + pile + gap] != -1 && 20 + pile + gap < cursorRow; gap++) ;
                    // dragY is where the run would land: the cursor card's y plus iter stackGaps
                    // and half a card, read by paintCursor.
                    dragY = pile * 3 + (gap + iter) * stackGap + cardImage.getHeight() + 2 * marginY + (cardImage.getHeight() >> 1);
                    drawMode = 1;
                    drawCard(graphics, (flyX >> 3) - handImage.getWidth() / 2,
                            (flyY >> 3) - (count - iter) * stackGap - cardImage.getHeight() * 4 / 5 + (bobOffset >> 3),
                            cardGrid[selectedCol][selectedRow + iter]);
                    dragX = originX + colWidth * cursorCol;
                }
            } else {
                for (; cardGrid[selectedCol][selectedRow + iter] != -1; iter++) {
                    int gap = 0;
                    int pile;
                    for (pile = 0; cardGrid[cursorCol][20 + pile] >= 100 && 20 + pile < cursorRow; pile++) ;
                    for (; cardGrid[cursorCol][20 + pile + gap] != -1 && 20 + pile + gap < cursorRow; gap++) ;
                    dragY = (gap + iter) * stackGap + marginY + (cardImage.getHeight() >> 1);
                    dragX = originX + colWidth * cursorCol;
                    drawMode = 1;
                    drawCard(graphics, (flyX >> 3) - handImage.getWidth() / 2,
                            (flyY >> 3) - (count - iter) * stackGap - cardImage.getHeight() * 4 / 5 + (bobOffset >> 3),
                            cardGrid[selectedCol][selectedRow + iter]);
                }
            }
        } else {
            drawMode = 0;
        }
        // Any value of 100 or more draws the card back, so 100 stands for the face-down stock.
        if (stockHasCards) {
            drawCard(graphics, originX, marginY, 100);
            return;
        }
        // With the stock empty during a flip, the stock spot is repainted with background, clipped
        // to one card width.
        if (countDeckCards() > 0 && movingCard) {
            graphics.setClip(originX, marginY, cardImage.getWidth() / 2, cardImage.getHeight());
            paintBackground(graphics, false);
        }
    }

    /**
     * Cash mode shows the winnings tableSum*bet/5 and the prize count, then tableSum over the
     * level target. Example: a table sum of 12 at a bet of 15 shows 36. Otherwise the bar shows
     * score and elapsedTicks/20, with a smaller text style when the line is wider than 9/10 or 7/10
     * of the bar.
     */
    private void paintStatus(Graphics g) {
        // The shift binds after the subtraction, so the bar is centred at (screenWidth - bar
        // width) / 2.
        int x = screenWidth - bottomBarImage.getWidth() >> 1;
        int y = screenHeight - bottomBarHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(bottomBarImage, x, y, Graphics.TOP | Graphics.LEFT);
        int textY = screenHeight - bottomBarHeight + 2;
        if (ctx.cashMode) {
            ctx.drawText(g, tableSum * levelBets[levelIndex] / 5 + " $ " + ctx.getString(57) + " " + nextPrizeIndex(),
                    screenWidth / 2 - (ctx.measureText(tableSum * levelBets[levelIndex] / 5 + " $ " + ctx.getString(57) + " " + nextPrizeIndex(), 1, true) >> 1) + 5,
                    textY, 1, 0, 0, 0);
            int line2 = textY + (ctx.charHeight + 4);
            String sizeText = Integer.toString(levelSizes[levelIndex]);
            ctx.drawText(g, tableSum + "/" + sizeText + " " + ctx.getString(56),
                    screenWidth / 2 - (ctx.measureText(tableSum + "/" + sizeText + " " + ctx.getString(56), 1, true) >> 1) + 5, line2, 1, 0, 0, 0);
            return;
        }
        ctx.drawText(g, score + " " + ctx.getString(58),
                screenWidth / 2 - (ctx.measureText(score + " " + ctx.getString(58), 1, true) >> 1) + 5, textY, 1, 0, 0, 0);
        int line2 = textY + (ctx.charHeight + 4);
        if (ctx.measureText(ctx.getString(59) + " " + (elapsedTicks / 20), 0, true) > bottomBarImage.getWidth() * 9 / 10) {
            ctx.drawText(g, ctx.getString(59) + " " + (elapsedTicks / 20), screenWidth / 2 - (ctx.measureText(ctx.getString(59) + " " + (elapsedTicks / 20), -1, true) >> 1), line2, -1, 0, 0, 0);
            return;
        }
        if (ctx.measureText(ctx.getString(59) + " " + (elapsedTicks / 20), 1, true) > bottomBarImage.getWidth() * 7 / 10) {
            ctx.drawText(g, ctx.getString(59) + " " + (elapsedTicks / 20), screenWidth / 2 - (ctx.measureText(ctx.getString(59) + " " + (elapsedTicks / 20), 0, true) >> 1), line2, 0, 0, 0, 0);
            return;
        }
        ctx.drawText(g, ctx.getString(59) + " " + (elapsedTicks / 20), screenWidth / 2 - (ctx.measureText(ctx.getString(59) + " " + (elapsedTicks / 20), 1, true) >> 1) + 5, line2, 1, 0, 0, 0);
    }

    /**
     * Draws the flipping card through the window set in updateAnimations, then two 2-pixel strips
     * at the window's sides. During a draw, frame glowTimer>>10 of handDownImage is drawn over the
     * stock, moving with the slide.
     */
    private void paintAnimCard(Graphics graphics, int col, int row) {
        drawingMoving = true;
        drawCard(graphics, fromX + cardOffsetX + (slideX >> 5), fromY + cardOffsetY + (slideY >> 5), cardGrid[col][row]);
        drawingMoving = false;
        // Left strip: image columns w/2 and w/2+1 of the face half for a face-up value, columns 0
        // and 1 of the back half otherwise.
        graphics.setClip(fromX + cardOffsetX + (cardImage.getWidth() >> 2) - cardGap + (slideX >> 5), fromY + cardOffsetY + (slideY >> 5), 2, cardImage.getHeight());
        if (cardGrid[col][row] < 100 && cardGrid[col][row] >= 0) {
            graphics.drawImage(cardImage, fromX + cardOffsetX + (cardImage.getWidth() >> 2) - cardGap - (cardImage.getWidth() >> 1) + (slideX >> 5), fromY + cardOffsetY + (slideY >> 5), Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(cardImage, fromX + cardOffsetX + (cardImage.getWidth() >> 2) - cardGap + (slideX >> 5), fromY + cardOffsetY + (slideY >> 5), Graphics.TOP | Graphics.LEFT);
        }
        // Right strip: the last two columns of the same half.
        graphics.setClip(fromX + cardOffsetX + (cardImage.getWidth() >> 2) + cardGap + (slideX >> 5), fromY + cardOffsetY + (slideY >> 5), 2, cardImage.getHeight());
        if (cardGrid[col][row] < 100 && cardGrid[col][row] >= 0) {
            graphics.drawImage(cardImage, fromX + cardOffsetX + (cardImage.getWidth() >> 2) + cardGap - cardImage.getWidth() + 2 + (slideX >> 5), fromY + cardOffsetY + (slideY >> 5), Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(cardImage, fromX + cardOffsetX + (cardImage.getWidth() >> 2) + cardGap - (cardImage.getWidth() >> 1) + 2 + (slideX >> 5), fromY + cardOffsetY + (slideY >> 5), Graphics.TOP | Graphics.LEFT);
        }
        if (revealing) {
            graphics.setClip(originX + cardImage.getWidth() / 8 + (slideX >> 5), marginY + cardImage.getHeight() * 2 / 6, handImage.getWidth(), handImage.getHeight());
            graphics.drawImage(handDownImage, originX + cardImage.getWidth() / 8 + (slideX >> 5), marginY + cardImage.getHeight() * 2 / 6 - (glowTimer >> 10) * handDownImage.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills bgColor, draws the background image along the bottom (again beside itself on wider
     * screens), 30 star pixels whose brightness goes into red, green and blue alike, the top-right
     * image, and with drawCloud the two clouds. The first cloud clips to the top half of
     * cloudImage, the second to the bottom half.
     */
    private void paintBackground(Graphics g, boolean drawCloud) {
        g.setColor(ctx.bgColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, screenHeight - backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            if (screenWidth > backgroundImage.getWidth()) {
                g.drawImage(backgroundImage, backgroundImage.getWidth(), screenHeight - backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < 30; i++) {
            g.setColor((ctx.starBright[i] << 16) + (ctx.starBright[i] << 8) + ctx.starBright[i]);
            g.fillRect(ctx.starX[i], ctx.starY[i], 1, 1);
        }
        if (topRightImage != null) {
            g.drawImage(topRightImage, screenWidth - topRightImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        if (cloudImage != null && drawCloud) {
            g.setClip(ctx.cloudX1 >> 4, ctx.cloudY1, cloudImage.getWidth(), cloudImage.getHeight() / 2);
            g.drawImage(cloudImage, ctx.cloudX1 >> 4, ctx.cloudY1, Graphics.TOP | Graphics.LEFT);
            g.setClip(ctx.cloudX2 >> 4, ctx.cloudY2, cloudImage.getWidth(), cloudImage.getHeight() / 2);
            g.drawImage(cloudImage, ctx.cloudX2 >> 4, ctx.cloudY2 - cloudImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sets the clip from two rectangles using the larger x and y and the smaller width and height;
     * drawCard passes each part's rectangle and the flip window.
     */
    private static void intersectClip(Graphics g, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int ix;
        if (x1 < x2) {
            ix = x2;
        } else {
            ix = x1;
        }
        int iy;
        if (y1 < y2) {
            iy = y2;
        } else {
            iy = y1;
        }
        int iw;
        if (w1 < w2) {
            iw = w1;
        } else {
            iw = w2;
        }
        int ih;
        if (h1 < h2) {
            ih = h1;
        } else {
            ih = h2;
        }
        g.setClip(ix, iy, iw, ih);
    }

    /**
     * Card values 0..51 draw face up: the right half of cardImage, two rank glyphs from rankImage
     * rows by rank (rank 9 uses two cells, from rows 9 and 13), and two suit marks from
     * suitMarkImage quarters. Values of 100 and more draw the left half, face down. While drawingMoving is set,
     * every clip is narrowed to the flip window.
     */
    private void drawCard(Graphics g, int cardX, int cardY, int cardVal) {
        // Face up: the sheet is drawn half its width to the left so the clip shows the face half.
        if (cardVal < 100 && cardVal >= 0) {
            int extraX = 3;
            int suit = cardVal / 13;
            // Example: value 35 gives suit 2 and rank 9, the two-cell case.
            int rank = cardVal - 13 * suit;
            if (drawingMoving) {
                intersectClip(g, cardX + cardOffsetX, cardY + cardOffsetY, cardImage.getWidth() >> 1, cardImage.getHeight(), handX, handY, handSpan, handHeight);
            } else {
                g.setClip(cardX + cardOffsetX, cardY + cardOffsetY, cardImage.getWidth() >> 1, cardImage.getHeight());
            }
            g.drawImage(cardImage, cardX - (cardImage.getWidth() >> 1) + cardOffsetX, cardY + cardOffsetY, Graphics.TOP | Graphics.LEFT);
            if (suit != 0 && suit != 3) {
                g.setColor(ctx.redSuitColor);
            } else {
                g.setColor(ctx.dividerColor);
            }
            if (rank == 9) {
                if (drawingMoving) {
                    intersectClip(g, cardX + (cardImage.getWidth() >> 4) + cardOffsetX - 1, cardY + (cardImage.getHeight() >> 3),
                            rankImage.getWidth() >> 1, rankImage.getHeight() / 14, handX, handY, handSpan, handHeight);
                } else {
                    g.setClip(cardX + (cardImage.getWidth() >> 4) + cardOffsetX - 1, cardY + (cardImage.getHeight() >> 3),
                            rankImage.getWidth() >> 1, rankImage.getHeight() / 14);
                }
                // Each glyph cell is filled with the suit colour, then the rankImage row is drawn
                // over it.
                g.fillRect(cardX + (cardImage.getWidth() >> 4) + cardOffsetX - 1, cardY + (cardImage.getHeight() >> 3),
                        rankImage.getWidth() >> 1, rankImage.getHeight() / 14);
                g.drawImage(rankImage, cardX + (cardImage.getWidth() >> 4) + cardOffsetX - (rankImage.getWidth() >> 1) - 2,
                        cardY + (cardImage.getHeight() >> 3) - rankImage.getHeight() / 14 * 9 + cardOffsetY, Graphics.TOP | Graphics.LEFT);
                if (drawingMoving) {
                    intersectClip(g, cardX + (cardImage.getWidth() >> 2) - 1, cardY + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1,
                            rankImage.getWidth() >> 1, rankImage.getHeight() / 14, handX, handY, handSpan, handHeight);
                } else {
                    g.setClip(cardX + (cardImage.getWidth() >> 2) - 1, cardY + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1,
                            rankImage.getWidth() >> 1, rankImage.getHeight() / 14);
                }
                // The clip just set limits this full-screen fill to the glyph cell.
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(rankImage, cardX + (cardImage.getWidth() >> 2) - (rankImage.getWidth() >> 1) - 2,
                        cardY + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) - rankImage.getHeight() / 14 * 9 + 1, Graphics.TOP | Graphics.LEFT);
                if (drawingMoving) {
                    intersectClip(g, cardX + (cardImage.getWidth() >> 4) + rankImage.getWidth() - 4, cardY + (cardImage.getHeight() >> 3),
                            rankImage.getWidth(), rankImage.getHeight() / 14, handX, handY, handSpan, handHeight);
                } else {
                    g.setClip(cardX + (cardImage.getWidth() >> 4) + rankImage.getWidth() - 4, cardY + (cardImage.getHeight() >> 3),
                            rankImage.getWidth(), rankImage.getHeight() / 14);
                }
                g.fillRect(cardX + (cardImage.getWidth() >> 4) + rankImage.getWidth() - 4, cardY + (cardImage.getHeight() >> 3),
                        rankImage.getWidth(), rankImage.getHeight() / 14);
                g.drawImage(rankImage, cardX + (cardImage.getWidth() >> 4) + rankImage.getWidth() - 4,
                        cardY + (cardImage.getHeight() >> 3) - rankImage.getHeight() / 14 * 13, Graphics.TOP | Graphics.LEFT);
                if (drawingMoving) {
                    intersectClip(g, cardX + (cardImage.getWidth() >> 2) + rankImage.getWidth() - 4, cardY + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1,
                            rankImage.getWidth(), rankImage.getHeight() / 14, handX, handY, handSpan, handHeight);
                } else {
                    g.setClip(cardX + (cardImage.getWidth() >> 2) + rankImage.getWidth() - 4, cardY + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1,
                            rankImage.getWidth(), rankImage.getHeight() / 14);
                }
                g.fillRect(cardX + (cardImage.getWidth() >> 2) + rankImage.getWidth() - 4, cardY + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1,
                        rankImage.getWidth(), rankImage.getHeight() / 14);
                g.drawImage(rankImage, cardX + (cardImage.getWidth() >> 2) + rankImage.getWidth() - 4,
                        cardY + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) - rankImage.getHeight() / 14 * 13 + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                if (drawingMoving) {
                    intersectClip(g, cardX + (cardImage.getWidth() >> 4) + cardOffsetX, cardY + (cardImage.getHeight() >> 3) + cardOffsetY,
                            rankImage.getWidth(), rankImage.getHeight() / 14, handX, handY, handSpan, handHeight);
                } else {
                    g.setClip(cardX + (cardImage.getWidth() >> 4) + cardOffsetX, cardY + (cardImage.getHeight() >> 3) + cardOffsetY,
                            rankImage.getWidth(), rankImage.getHeight() / 14);
                }
                g.fillRect(cardX + (cardImage.getWidth() >> 4) + cardOffsetX, cardY + (cardImage.getHeight() >> 3) + cardOffsetY,
                        rankImage.getWidth(), rankImage.getHeight() / 14);
                g.drawImage(rankImage, cardX + (cardImage.getWidth() >> 4) + cardOffsetX,
                        cardY + (cardImage.getHeight() >> 3) - rankImage.getHeight() / 14 * rank, Graphics.TOP | Graphics.LEFT);
                if (drawingMoving) {
                    intersectClip(g, cardX + (cardImage.getWidth() >> 2) + (cardImage.getWidth() >> 4), cardY + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1,
                            rankImage.getWidth(), rankImage.getHeight() / 14, handX, handY, handSpan, handHeight);
                } else {
                    g.setClip(cardX + (cardImage.getWidth() >> 2) + (cardImage.getWidth() >> 4), cardY + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1,
                            rankImage.getWidth(), rankImage.getHeight() / 14);
                }
                g.fillRect(cardX + (cardImage.getWidth() >> 2) + (cardImage.getWidth() >> 4), cardY + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1,
                        rankImage.getWidth(), rankImage.getHeight() / 14);
                g.drawImage(rankImage, cardX + (cardImage.getWidth() >> 2) + (cardImage.getWidth() >> 4),
                        cardY + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) - rankImage.getHeight() / 14 * rank + 1, Graphics.TOP | Graphics.LEFT);
            }
            // Rank 9 moves the top suit mark one pixel right.
            if (rank == 9) {
                extraX++;
            }
            if (drawingMoving) {
                intersectClip(g, cardX + extraX, cardY + (cardImage.getHeight() >> 3), cardImage.getWidth() >> 1, suitMarkImage.getHeight() >> 2, handX, handY, handSpan, handHeight);
            } else {
                g.setClip(cardX + extraX, cardY + (cardImage.getHeight() >> 3), cardImage.getWidth() >> 1, suitMarkImage.getHeight() >> 2);
            }
            // The top mark sits toward the card's right side, the bottom mark at its left; each
            // clips to the suit's quarter of suitMarkImage.
            g.drawImage(suitMarkImage, cardX + (cardImage.getWidth() >> 1) - (cardImage.getWidth() >> 3) - suitMarkImage.getWidth() + extraX,
                    cardY + (cardImage.getHeight() >> 3) - (suitMarkImage.getHeight() >> 2) * suit, Graphics.TOP | Graphics.LEFT);
            if (drawingMoving) {
                intersectClip(g, cardX + (cardImage.getWidth() >> 4), cardY + cardImage.getHeight() - (cardImage.getHeight() >> 3) - (suitMarkImage.getHeight() >> 2) - 1,
                        cardImage.getWidth() >> 1, suitMarkImage.getHeight() >> 2, handX, handY, handSpan, handHeight);
            } else {
                g.setClip(cardX + (cardImage.getWidth() >> 4), cardY + cardImage.getHeight() - (cardImage.getHeight() >> 3) - (suitMarkImage.getHeight() >> 2) - 1,
                        cardImage.getWidth() >> 1, suitMarkImage.getHeight() >> 2);
            }
            g.drawImage(suitMarkImage, cardX + (cardImage.getWidth() >> 4),
                    cardY + cardImage.getHeight() - (cardImage.getHeight() >> 3) - (suitMarkImage.getHeight() >> 2) * suit - (suitMarkImage.getHeight() >> 2) - 1, Graphics.TOP | Graphics.LEFT);
        } else if (cardVal >= 100) {
            // Face down: the unshifted sheet shows its back half.
            if (drawingMoving) {
                intersectClip(g, cardX + cardOffsetX, cardY + cardOffsetY, cardImage.getWidth() >> 1, cardImage.getHeight(), handX, handY, handSpan, handHeight);
            } else {
                g.setClip(cardX + cardOffsetX, cardY + cardOffsetY, cardImage.getWidth() >> 1, cardImage.getHeight());
            }
            g.drawImage(cardImage, cardX + cardOffsetX, cardY + cardOffsetY, Graphics.TOP | Graphics.LEFT);
        }
        // Every path leaves the clip at the full screen for the next drawing call.
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
