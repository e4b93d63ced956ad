/*
 * Lays out a grid of Card objects for a pairs game, tracks which cards are revealed, and moves
 * through levels whose grid size and time limit come from two lookup tables. generateCards builds
 * the grid, either shuffled or from saved card infos, attaches each card to the game scene and
 * resets the activity's timer for the level. Cards report flips through informBoard, which
 * compares the last two cards, counts revealed cards in showedCards and calls showNextLevel once
 * every card is revealed. saveCardsInfos, saveShowedCards and loadCards round-trip the grid, while
 * the listener hears about pairs, level changes and flips.
 */
package com.mobile.bizo.fiszki.pairs;

import android.graphics.Point;

import com.mobile.bizo.fiszki.ProgressIndicator;
import com.mobile.bizo.fiszki.data.Question;
import com.mobile.bizo.fiszki.pairs.Card.CardInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Board extends Entity {

    /**
     * Card size in pixels, used only to work out the layout margins.
     */
    private static final int CARD_WIDTH = 265;
    private static final int CARD_HEIGHT = 72;

    interface OnBoardStateChangedListener {
        void onPairFound(boolean allFound);

        void onNextLevel();

        void onCardFlipping();
    }

    /**
     * Index into levelsInfo and levelsTime, clamped to the last entry of each, so levels past the
     * end of a table reuse its final value.
     */
    private int level = 0;
    /**
     * Number of cards revealed through matched pairs; the level is complete when it equals the
     * card count of the grid.
     */
    private int showedCards = 0;
    /**
     * cardsInColumn is the number of outer lists, stacked along y, and cardsInRow is the number of
     * cards in each list, spread along x.
     */
    private int cardsInRow;
    private int cardsInColumn;
    private float boardWidth;
    private float boardHeight;

    private TextureRegion hiddenCardTextureRegion;
    private TiledTextureRegion showedCardTextureRegion;

    private IFont font;
    private VertexBufferObjectManager vertexBufferObjectManager;
    private Scene gameScene;
    /**
     * Indexed [outer][inner], with the outer index giving the vertical position.
     */
    private List<List<Card>> cards;
    /**
     * Holds at most one card between two flips.
     */
    private List<Card> clickedCards;
    private List<Point> levelsInfo;
    private List<Float> levelsTime;
    private ProgressIndicator timeIndicator;
    private PairsActivity pairsActivity;
    private OnBoardStateChangedListener listener;

    public Board(float boardWidth, float boardHeight, TextureRegion hiddenCardTextureRegion, TiledTextureRegion showedCardTextureRegion,
            ProgressIndicator timeIndicator, IFont font, Scene gameScene, VertexBufferObjectManager vertexBufferObjectManager,
            PairsActivity pairsActivity) {
        super();
        this.vertexBufferObjectManager = vertexBufferObjectManager;
        this.hiddenCardTextureRegion = hiddenCardTextureRegion;
        this.showedCardTextureRegion = showedCardTextureRegion;
        this.gameScene = gameScene;
        this.timeIndicator = timeIndicator;
        this.pairsActivity = pairsActivity;
        this.font = font;
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;

        clickedCards = new LinkedList<Card>();
        levelsInfo = new ArrayList<Point>();
        // In each Point, x gives the outer lists and y gives the cards per list, so level 0 is 4 ×
        // 2 = 8 cards and every level from 4 on uses 6 × 3 = 18; each count is even, which pairing
        // needs.
        levelsInfo.add(new Point(4, 2));
        levelsInfo.add(new Point(5, 2));
        levelsInfo.add(new Point(6, 2));
        levelsInfo.add(new Point(4, 3));
        levelsInfo.add(new Point(6, 3));

        // Time budget passed to setMaxProgress: 50 for levels 0 to 4, then 5 less per level down
        // to 20 from level 10 on.
        levelsTime = new ArrayList<Float>();
        levelsTime.add(50f);
        levelsTime.add(50f);
        levelsTime.add(50f);
        levelsTime.add(50f);
        levelsTime.add(50f);
        levelsTime.add(45f);
        levelsTime.add(40f);
        levelsTime.add(35f);
        levelsTime.add(30f);
        levelsTime.add(25f);
        levelsTime.add(20f);
    }

    public void setOnBoardStateChangedListener(OnBoardStateChangedListener listener) {
        this.listener = listener;
    }

    private float getMaxTimerProgressForLevel(int level) {
        // Clamps the index, so level 14 reads index 10 and gets 20.
        return levelsTime.get(Math.min(level, levelsTime.size() - 1));
    }

    public void generateRandomCards() {
        generateCards(null);
    }

    private List<List<CardInfo>> getRandomCardsInfos(int columns, int rows) {
        List<CardInfo> icons = new LinkedList<CardInfo>();

        // Integer division; every configured grid is even, so the list ends up exactly the size of
        // the grid, and a 4 × 2 grid gives 4 pairs with ids 0 to 3.
        int neededPairs = columns * rows / 2;

        int icon = 0; // textures' number
        for (int index = 0; index < neededPairs; index++) {
            // Each id appears twice, once with the flag false and once with it true.
            icons.add(new CardInfo(icon, false));
            icons.add(new CardInfo(icon, true)); // it's a pair
            icon++; // next pair X will be another
        }
        Collections.shuffle(icons);// shuffle them!

        List<List<CardInfo>> cardsInfos = new ArrayList<List<CardInfo>>();
        int i = 0;
        // The shuffled entries are used in order: outer list iCol takes entries iCol*rows to
        // iCol*rows+rows-1.
        for (int iCol = 0; iCol < columns; iCol++) {
            cardsInfos.add(new ArrayList<CardInfo>());
            for (int iRow = 0; iRow < rows; iRow++) {
                cardsInfos.get(iCol).add(icons.get(i));
                i++;
            }
        }
        return cardsInfos;
    }

    private void generateCards(List<List<CardInfo>> cardsInfos) {
        Point levelPoint = levelsInfo.get(Math.min(level, levelsInfo.size() - 1));
        cardsInColumn = levelPoint.x;
        cardsInRow = levelPoint.y;
        if (cardsInfos == null) {
            // A null argument means a fresh random deal.
            cardsInfos = getRandomCardsInfos(cardsInColumn, cardsInRow);
        }

        // The timer refills whenever a grid is built, which covers new levels and loads.
        pairsActivity.setMaxProgress(getMaxTimerProgressForLevel(level));

        // The old list is replaced, so the old cards have to be removed first through deleteCards.
        cards = new ArrayList<List<Card>>();

        // Spreads the leftover width into equal gaps; for a board 800 wide holding 2 cards, (800 -
        // 530) / 3 = 90, which puts the cards at x 90 and 445.
        float marginBetweenCardsX = (boardWidth - cardsInRow * CARD_WIDTH) / (cardsInRow + 1);
        float marginBetweenCardsY = (boardHeight - cardsInColumn * CARD_HEIGHT) / (cardsInColumn + 1);
        float currentCardX = marginBetweenCardsX;
        float currentCardY = marginBetweenCardsY;

        for (int iCol = 0; iCol < cardsInColumn; iCol++) {

            cards.add(new ArrayList<Card>());

            currentCardX = marginBetweenCardsX;

            for (int iRow = 0; iRow < cardsInRow; iRow++) {

                Card card = new Card(currentCardX, currentCardY, hiddenCardTextureRegion, showedCardTextureRegion, this, font,
                        vertexBufferObjectManager, gameScene, cardsInfos.get(iCol).get(iRow));
                cards.get(iCol).add(card);
                // Cards are attached to the scene rather than to this entity, so the board's own
                // position does not offset them.
                gameScene.attachChild(card);

                currentCardX += CARD_WIDTH + marginBetweenCardsX;
            }
            currentCardY += CARD_HEIGHT + marginBetweenCardsY;
        }

    }

    public void deleteCards() {
        // Clears every touch area on the scene, not only those of the cards.
        gameScene.clearTouchAreas();
        for (int iCol = 0; iCol < cards.size(); iCol++) {
            for (int iRow = 0; iRow < cards.get(iCol).size(); iRow++) {
                cards.get(iCol).get(iRow).deleteCard();
            }
        }
    }

    public void onCardFlipping(Card card) {
        if (listener != null) {
            listener.onCardFlipping();
        }
    }

    /**
     * Stops at the first partner found. The partner's question wins, then this card's, and only
     * when neither has one is a new question drawn; if no partner exists, nothing changes.
     */
    public void fillPairedCardsWithQuestion(Card card) {
        for (int iCol = 0; iCol < cards.size(); iCol++) {
            for (int iRow = 0; iRow < cards.get(iCol).size(); iRow++) {
                Card otherCard = cards.get(iCol).get(iRow);
                if (otherCard.isPairedWithOtherCard(card)) {

                    Question cardQuestion;
                    if (otherCard.getQuestion() != null) {
                        cardQuestion = otherCard.getQuestion();
                    } else {
                        cardQuestion = card.getQuestion();
                    }

                    if (cardQuestion == null) {
                        cardQuestion = pairsActivity.getNextQuestion();
                    }
                    card.setQuestion(cardQuestion);
                    otherCard.setQuestion(cardQuestion);
                    return;
                }
            }
        }

    }

    public void informBoard(Card fliped) {
        // The first flip of a pair is only stored.
        if (clickedCards.size() == 0) {
            clickedCards.add(fliped);
        } else {
            if (!clickedCards.get(0).isPairedWithOtherCard(fliped)) {

                // A mismatch turns both cards back and records nothing in the database.
                clickedCards.get(0).changeToFirstSprite();
                fliped.changeToFirstSprite();
            } else {
                // A match resets the static active count, counts both cards, records a correct
                // repetition for the shared question and tells the listener whether the board is
                // now complete.
                Card.setActiveCards(0);
                showedCards += 2;
                pairsActivity.updateRepetitionInDB(fliped.getQuestion(), true);
                if (listener != null) {
                    listener.onPairFound(isAllPairsFound(showedCards));
                }
            }
            // The stored card is cleared in either case, so the next flip starts a new comparison.
            clickedCards.clear();
            if (isAllPairsFound(showedCards)) {
                showNextLevel();
            }
        }
    }

    private void showNextLevel() {
        // The level is raised before the regeneration, so the new layout and time limit apply to
        // the next deal.
        level++;

        if (listener != null) {
            listener.onNextLevel();
        }

        deleteCards();
        generateRandomCards();
        // The counters are reset only after the new grid has been built.
        showedCards = 0;
        clickedCards.clear();
    }

    private boolean isAllPairsFound(int sum) {
        // True only on an exact match; for example, a 4 × 2 grid is complete at 8.
        if (sum == cardsInRow * cardsInColumn)
            return true;
        else
            return false;
    }

    /**
     * Takes effect at the next generateCards call.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setShowedCards(int showedCards) {
        this.showedCards = showedCards;
    }

    public void clearClickedCards() {
        clickedCards.clear();
    }

    /**
     * Mirrors the [outer][inner] nesting of cards so that loadCards can rebuild the same grid.
     */
    public List<List<CardInfo>> saveCardsInfos() {
        List<List<CardInfo>> cardsInfos = new ArrayList<List<CardInfo>>();
        for (int iCol = 0; iCol < cards.size(); iCol++) {
            cardsInfos.add(new ArrayList<CardInfo>());
            for (int iRow = 0; iRow < cards.get(iCol).size(); iRow++) {
                cardsInfos.get(iCol).add(cards.get(iCol).get(iRow).getInfo());
            }
        }
        return cardsInfos;
    }

    public List<List<Boolean>> saveShowedCards() {
        List<List<Boolean>> showedCards = new ArrayList<List<Boolean>>();
        for (int iCol = 0; iCol < cards.size(); iCol++) {
            showedCards.add(new ArrayList<Boolean>());
            for (int iRow = 0; iRow < cards.get(iCol).size(); iRow++) {
                showedCards.get(iCol).add(cards.get(iCol).get(iRow).isCardShowed());
            }
        }
        return showedCards;
    }

    /**
     * The level must already be set, and cardsInfos must match that level's dimensions, because
     * generateCards reads the sizes from levelsInfo and then indexes cardsInfos. Revealed cards
     * are added to the existing showedCards count. Returns true when the saved board was already
     * complete, after moving on to the next level.
     */
    public boolean loadCards(List<List<CardInfo>> cardsInfos, List<List<Boolean>> showedCards) {
        deleteCards();
        generateCards(cardsInfos);

        // Runs before the state is restored, so a revealed card with no revealed partner comes
        // back hidden.
        findPairs(cardsInfos, showedCards);

        for (int iCol = 0; iCol < cards.size(); iCol++) {
            for (int iRow = 0; iRow < cards.get(iCol).size(); iRow++) {
                Card card = cards.get(iCol).get(iRow);

                // Questions are restored only where the save holds one.
                if (cardsInfos.get(iCol).get(iRow).getQuestion() != null) {
                    card.setQuestion(cardsInfos.get(iCol).get(iRow).getQuestion());
                }

                if (showedCards.get(iCol).get(iRow)) {
                    card.setSecond();
                    this.showedCards++;
                }
            }
        }
        if (isAllPairsFound(this.showedCards)) {
            showNextLevel();
            return true;
        }
        return false;
    }

    /**
     * Compares every revealed card with every other, which is at most 18 × 18 checks, and writes
     * the hidden flags into the caller's list in place.
     */
    private void findPairs(List<List<CardInfo>> cardsInfos, List<List<Boolean>> showedCards) {

        Boolean foundPair = false;
        for (int iCol = 0; iCol < cardsInfos.size(); iCol++) {
            for (int iRow = 0; iRow < cardsInfos.get(iCol).size(); iRow++) {
                foundPair = false;
                if (showedCards.get(iCol).get(iRow)) {
                    for (int iCol2 = 0; iCol2 < cardsInfos.size(); iCol2++) {
                        for (int iRow2 = 0; iRow2 < cardsInfos.get(iCol2).size(); iRow2++) {
                            if (showedCards.get(iCol2).get(iRow2)
                                    && cardsInfos.get(iCol).get(iRow).isPairedWith(cardsInfos.get(iCol2).get(iRow2))) {
                                foundPair = true;
                            }
                        }
                    }
                    if (!foundPair) {
                        showedCards.get(iCol).set(iRow, false);
                    }

                }
            }
        }
    }

}
