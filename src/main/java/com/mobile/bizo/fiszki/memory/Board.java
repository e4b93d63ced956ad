/*
 * Builds a grid of face-down cards for the current level on top of a board sprite, matches the
 * pairs the player turns over, and moves to a bigger grid once every card is shown. Each Card
 * calls informBoard once its face is up. The board holds the first card of a turn in clickedCards
 * and compares the second by face texture. It then either turns both back, or counts them into
 * showedCards and tells the listener. When showedCards reaches the grid size, showNextLevel scores
 * the level, increments level and rebuilds the cards. The cards grid exists only after
 * generateRandomCards or loadCards has run, and saveCardsTextures with saveShowedCards produce the
 * layout that loadCards restores.
 */
package com.mobile.bizo.fiszki.memory;

import android.graphics.Point;

import com.mobile.bizo.fiszki.ProgressIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

// Holds the board sprite and the cards, runs the card matching logic and reports state changes to the rest of the game.
public class Board extends Entity {

    public Board(TextureRegion boardTextureRegion, List <TextureRegion> textureRegionCards, ProgressIndicator timerIndicator, Scene gameScene, Integer positionX,
                 Integer positionY, VertexBufferObjectManager pVertexBufferObjectManager, MemoryActivity memory) {
        super();
        this.pVertexBufferObjectManager = pVertexBufferObjectManager;
        this.TextureCards = textureRegionCards;
        this.gameScene = gameScene;
        this.pX = positionX;
        this.pY = positionY;
        this.timerIndicator = timerIndicator;
        this.memory = memory;
        clickedCards = new LinkedList<Card>();
        // Each levelsInfo entry gives the number of rows (x) and cards per row (y) for one level,
        // so level 0 is 2 rows of 3 cards, or 3 pairs. levelsTime has one more entry than
        // levelsInfo, and both are read with the level clamped to their last index.
        levelsInfo = new ArrayList<Point>();
        // levels, point.x  = CARDS_IN_COLUMN, point.y = CARDS_IN_ROW
        levelsInfo.add(new Point(2,3));
        levelsInfo.add(new Point(2,4));
        levelsInfo.add(new Point(2,5));
        levelsInfo.add(new Point(3,4));
        levelsInfo.add(new Point(4,4));
        levelsInfo.add(new Point(3,6));
        levelsInfo.add(new Point(4,5));

        // time for each level in seconds
        levelsTime = new ArrayList<Float>();
        levelsTime.add(15.0f);
        levelsTime.add(20.0f);
        levelsTime.add(25.0f);
        levelsTime.add(30.0f);
        levelsTime.add(35.0f);
        levelsTime.add(40.0f);
        levelsTime.add(45.0f);
        levelsTime.add(50.0f);

        // Only the board sprite is a child of this entity; cards attach straight to gameScene with
        // absolute coordinates, so moving the board later does not move them.
        setPosition(pX, pY);

        boardSprite = new Sprite(0, 0, boardTextureRegion, pVertexBufferObjectManager);
        attachChild(boardSprite);
    }

    public void setOnBoardStateChangedListener(OnBoardStateChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Clamps past the end of the table: level 10 reads index 7, giving 50 seconds.
     */
    private float getMaxTimerProgressForLevel(int level) {
        return levelsTime.get(Math.min(level, levelsTime.size() - 1));
    }

    interface OnBoardStateChangedListener {
        public void onPairFound(boolean isLast);
        public void onNextLevel();
        public void onCardFlipping();
    }

    public void generateRandomCards() {
        generateCards(null);
    }

    // returns shuffled texture indices, two cards per texture, starting from texture 1 (texture 0 is the card back)
    private List<List<Integer>> getRandomCardsTextures(int CARDS_IN_COLUMN, int CARDS_IN_ROW) {
        List<Integer> allTextures = new LinkedList<Integer>();
        int availableTextures = TextureCards.size();
        // One iteration per pair: a 4 x 5 grid gives 10 pairs using indices 1 to 10, and indices
        // wrap modulo the texture count when pairs outnumber textures.
        for(int i = 0; i < (CARDS_IN_COLUMN * CARDS_IN_ROW) / 2; i++) {
            int texture = (i + 1) % availableTextures;
            allTextures.add(texture);
            allTextures.add(texture);
        }

        Collections.shuffle(allTextures);

        List<List<Integer>> cardTextures = new ArrayList<List<Integer>>();
        // x walks the shuffled flat list row by row, so row ci receives entries ci*CARDS_IN_ROW up
        // to the start of the next row.
        int x = 0;
        for(int ci = 0; ci < CARDS_IN_COLUMN;ci++) {
            cardTextures.add(new ArrayList<Integer>());
            for(int ri = 0; ri < CARDS_IN_ROW;ri++) {
                int texture = allTextures.get(x);
                cardTextures.get(ci).add(texture);
                x++;
            }
        }

        return cardTextures;
    }

    /**
     * Reads the grid size for the current level, so level must be set before a call, and a
     * passed-in layout needs at least that many rows and cards per row. With null it builds a
     * fresh shuffled layout; loadCards passes a saved one.
     */
    private void generateCards(List<List<Integer>> cardTextures) {
        Point levelInfo = levelsInfo.get(Math.min(level, levelsInfo.size() - 1));
        CARDS_IN_COLUMN = levelInfo.x;
        CARDS_IN_ROW = levelInfo.y;

        if(cardTextures == null) {
            cardTextures = getRandomCardsTextures(CARDS_IN_COLUMN, CARDS_IN_ROW);
        }

        // Sets the timer limit for this level each time cards are built, including after a
        // restore.
        memory.setMaxProgress(getMaxTimerProgressForLevel(level));

        // Leftover space is split evenly to centre the grid. Level 0 (3 per row, 2 rows) leaves
        // 682 - 294 = 388 across and 448 - 200 = 248 down, so the first card sits at x = pX + 194,
        // y = 32 + 124 = 156.
        int NEW_BORDER_X = BOARD_WIDTH - (CARDS_IN_ROW * CARD_WIDTH);
        int NEW_BORDER_Y = BOARD_HEIGHT - (CARDS_IN_COLUMN * (CARD_HEIGHT + 4));

        cards = new ArrayList<List<Card>>();
        int updatedX = NEW_BORDER_X/ 2 ;
        int x1 =  pX + updatedX;
        int x = x1;
        int updatedY = NEW_BORDER_Y / 2 ;
        int y1 =  32 + updatedY; // y position of the first row of cards
        int y = y1;
        for(int ci = 0; ci < CARDS_IN_COLUMN ; ci++) {
            cards.add(new ArrayList<Card>());
            for(int ri = 0; ri < CARDS_IN_ROW ; ri++) {
                // Every card gets texture 0 as its back and the layout index as its face; the Card
                // constructor attaches its sprites to gameScene itself.
                Card card =  new Card(x, y, TextureCards.get(0), TextureCards.get(cardTextures.get(ci).get(ri)), this, pVertexBufferObjectManager, gameScene);
                cards.get(ci).add(card);

                // Cards step 100 pixels across (width plus 2) and 98 pixels down (one card width)
                // between rows.
                x += (CARD_WIDTH + 2) ;
            }
            x = x1; // every row x start at x1
            y += (CARD_WIDTH);
        }
    }

    /**
     * Clears every touch area of the scene, not only the cards', then queues each card's sprite
     * removal on the update thread; the cards list stays until generateCards replaces it.
     */
    public void deleteCards() {
        gameScene.clearTouchAreas();
        for(int ci = 0; ci < cards.size(); ci++) {
            for(int ri = 0; ri < cards.get(ci).size(); ri++) {
                cards.get(ci).get(ri).deleteCard();
            }
        }
    }

    private void updateTimerAfterFindingCardsPair(int level) {
        timerIndicator.changeProgress(1.0f);
    }

    private void updateScoreAfterCompletingLevel(int level) {
        // Bonus is memory.getProgress() over the level's full time, times 500 and truncated: a
        // progress of 10 on a 20-second level adds 250.
        float maxProgressInSeconds = levelsTime.get(Math.min(levelsTime.size() - 1, level));
        int scoreExtra = (int) (memory.getProgress() / maxProgressInSeconds * 500f);
        memory.addScore(scoreExtra);
    }

    /**
     * Called by a Card as soon as its flip starts, before its face is visible.
     */
    public void onCardFlipping(Card card) {
        if(listener != null) {
            listener.onCardFlipping();
        }
    }

    /**
     * Called by a Card about half a second after it starts turning face up. The first card of a
     * turn is held in clickedCards; the second is compared with it, and the turn ends either way.
     */
    public void informBoard(Card card) {
        if(clickedCards.size() == 0) {
            clickedCards.add(card);
        }
        else {
            // Both cards of a pair hold the same TextureRegion taken from TextureCards by index,
            // so equal regions mean a pair.
            if(!clickedCards.get(0).getSecondTextureRegion().equals(card.getSecondTextureRegion())) {
                // A mismatch turns both back; each changeToFirstSprite lowers the shared
                // active-card count, which lets the player flip again.
                clickedCards.get(0).changeToFirstSprite();
                card.changeToFirstSprite();
            }
            else {
                // A match leaves both faces up and zeroes the active-card count at once, since
                // neither card will be turned back.
                Card.setActiveCards(0);
                updateTimerAfterFindingCardsPair(level);
                showedCards += 2;
                if(listener != null) {
                    listener.onPairFound(isAllPairsFound(showedCards));
                }
            }
            clickedCards.clear();
            // Checked after clearing, so the rebuild in showNextLevel starts with no held card;
            // the listener has already heard isLast before the level changes.
            if(isAllPairsFound(showedCards)) {
                showNextLevel();
            }
        }
    }

    /**
     * Order matters: the score uses the finished level's time before level is incremented, and
     * generateRandomCards reads the new level to pick the next grid size and timer.
     */
    private void showNextLevel() {
        updateScoreAfterCompletingLevel(level);
        level++;
        if(listener != null) {
            listener.onNextLevel();
        }
        deleteCards();
        generateRandomCards();
        showedCards = 0;
        clickedCards.clear();
    }

    /**
     * All cards are shown when the count equals the grid size, e.g. 6 for 2 rows of 3.
     */
    private boolean isAllPairsFound(int showedCards) {
        return showedCards == (CARDS_IN_ROW * CARDS_IN_COLUMN);
    }

    /**
     * Takes effect at the next generateCards, so it must be set before loadCards for the saved
     * layout's grid size to match.
     */
    public void setLevel(int value) {
        level = value;
    }

    public int getLevel() {
        return level;
    }

    /**
     * loadCards adds shown cards onto this count rather than replacing it.
     */
    public void setShowedCards(int sc) {
        showedCards = sc;
    }

    public void clearClickedCards() {
        clickedCards.clear();
    }

    /**
     * Records each card's face as its index in TextureCards, in the same rows-by-cards shape that
     * loadCards takes back.
     */
    public List<List<Integer>> saveCardsTextures() {
        List<List<Integer>> cardTextures = new ArrayList<List<Integer>>();
        for(int ci = 0; ci < cards.size(); ci++) {
            cardTextures.add(new ArrayList<Integer>());
            for(int ri = 0; ri < cards.get(ci).size(); ri++) {
                cardTextures.get(ci).add(TextureCards.indexOf(cards.get(ci).get(ri).getSecondTextureRegion()));
            }
        }
        return cardTextures;
    }

    /**
     * A card counts as shown while its face sprite is visible, which includes a mismatched card
     * still turning back; findPairs hides such unpaired cards on load.
     */
    public List<List<Boolean>> saveShowedCards() {
        List<List<Boolean>> showedCards = new ArrayList<List<Boolean>>();
        for(int ci = 0; ci < cards.size(); ci++) {
            showedCards.add(new ArrayList<Boolean>());
            for(int ri = 0; ri < cards.get(ci).size(); ri++) {
                showedCards.get(ci).add(cards.get(ci).get(ri).isCardShowed());
            }
        }
        return showedCards;
    }

    /**
     * Rebuilds the saved layout for the current level, keeps only shown cards that have a shown
     * partner, and turns those face up without animation. Returns true when every card was shown,
     * in which case the next level has already been started.
     */
    public boolean loadCards(List<List<Integer>> cardTextures, List<List<Boolean>> showedCards) {
        // deleting memory cards
        deleteCards();
        // generating cards with no rotation
        generateCards(cardTextures);

        // Changes the passed showedCards lists in place, so they must be mutable.
        findPairs(cardTextures, showedCards);
        for(int ci = 0; ci < cards.size(); ci++) {
            for(int ri = 0; ri < cards.get(ci).size(); ri++) {
                if(showedCards.get(ci).get(ri)) {
                    cards.get(ci).get(ri).setSecond();
                    // Adds to the field, not to the parameter of the same name.
                    this.showedCards++;
                }
            }
        }
        if(isAllPairsFound(this.showedCards)) {
            showNextLevel();
            return true;
        }
        return false;
    }

    // hides every shown card that has no shown partner with the same texture
    private void findPairs(List<List<Integer>> cardTextures, List<List<Boolean>> showedCards) {
        // Compares every shown card with every other one, so the cost grows with the square of the
        // card count; shown faces 5, 5 and 7 keep both 5s shown and hide the 7.
        for(int ci = 0; ci < cardTextures.size(); ci++) {
            for(int ri = 0; ri < cardTextures.get(ci).size(); ri++) {
                Boolean pairFound = false;
                if(showedCards.get(ci).get(ri)) {
                    for(int ci1 = 0; ci1 < cardTextures.size(); ci1++) {
                        for(int ri1 = 0; ri1 < cardTextures.get(ci1).size(); ri1++) {
                            if(showedCards.get(ci1).get(ri1) && cardTextures.get(ci).get(ri) == cardTextures.get(ci1).get(ri1) ) {
                                // A card is not counted as its own partner.
                                if(ci != ci1 || ri != ri1) {
                                    pairFound = true;
                                }
                            }
                        }
                    }
                    if(!pairFound) {
                        showedCards.get(ci).set(ri, false);
                    }
                }
            }
        }
    }

    private List <TextureRegion> TextureCards;

    /**
     * These defaults hold only until generateCards overwrites them from levelsInfo.
     */
    private int CARDS_IN_ROW = 6;
    private int CARDS_IN_COLUMN = 2;

    private final int CARD_WIDTH = 98; // card's width
    private final int CARD_HEIGHT = 96; // card's height
    private final int BOARD_WIDTH = 682;
    private final int BOARD_HEIGHT = 448;

    private VertexBufferObjectManager pVertexBufferObjectManager;
    private ProgressIndicator timerIndicator;
    private Scene gameScene;
    private Sprite boardSprite;
    private Integer pX;
    private Integer pY;

    private List<Point> levelsInfo;
    private List<Float> levelsTime;
    private int level = 0;
    private int showedCards = 0;
    /**
     * Holds the first card of the current turn, and is empty between turns.
     */
    private List<Card> clickedCards;
    /**
     * Indexed as cards[row][position in row], the same shape as the texture and shown lists that
     * are saved and loaded.
     */
    private List<List<Card>> cards;
    private OnBoardStateChangedListener listener;
    private MemoryActivity memory;
}
