/*
 * Runs a flashcard study screen: it shows a word's localized form on a card, reveals the answer on
 * a tap or the show button, and records the user's yes, no or delete choice as a spaced repetition
 * before moving to the next word. A single Mode drives which of two panels is live: the card with
 * its answer buttons, or a panel (after the day's words are learnt or access runs out) offering
 * games, settings, revision or purchase. Control runs from onOpen through a slide-in, a card drop
 * and afterCardShown into showQuestion. Each answer returns to showQuestion, which reloads,
 * reshuffles or hands off to handleNoWordsAvailable. Revise mode reuses the same card for one
 * question at a time, pulled from the menu activity, and save/load carry that question across a
 * restart.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AdManager;
import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.CalendarHelper;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.DisableableButtonSprite;
import com.mobile.bizo.fiszki.DisableableButtonTextSprite;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PausableGameActivity;
import com.mobile.bizo.fiszki.WordsSoundMediaPlayer;
import com.mobile.bizo.fiszki.data.Question;
import com.mobile.bizo.fiszki.data.Repetition;
import com.mobile.bizo.fiszki.data.Word;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.entity.text.AutoWrap;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseCubicOut;

/**
 * The on-screen layout uses fixed coordinates, and every mode switch funnels through changeMode,
 * which sets both the visible panel and the info texts.
 */
public class LearnMenu extends AbstractBackgroundMenu implements IMenu {
    private static final float ALL_WORDS_LEARNT_TODAY_BUTTONS_FONT_SIZE = 28.0f;
    /**
     * Vertical step between the rows of the icon texts: games at 187, settings and buy at 261,
     * revise at 335 when the middle row is used.
     */
    private static final float ALL_WORDS_LEARNT_TODAY_TEXTS_SPACING_Y = 74.0f;

    /**
     * Resting Y of the first right-hand button and text row; setAllWordsLearntTodayVisiblity moves
     * both 30 lower when the middle row is hidden.
     */
    private static final float GAMES_BUTTON_DEFAULT_Y = 153.0f;
    private static final float GAMES_TEXT_DEFAULT_Y = 187.0f;

    private static final Color ANSWER_COLOR = new Color(0.188f, 0.165f, 0.616f, 1.0f);

    /**
     * Card origin; every card text and the speaker icon are placed from these values, so moving
     * the card means moving them too.
     */
    private static final float CARD_X = 35f;
    private static final float CARD_Y = 80f;
    /**
     * Horizontal centre used by the centred texts on the card: 35 + 270 = 305.
     */
    private static final float CARD_CENTER_X = CARD_X + 270f;

    /**
     * X a side button ends at after sliding in; slideButton moves it between BUTTON_X minus its
     * width and this value.
     */
    private static final float BUTTON_X = 575f;

    /**
     * State kept between sessions only for revise mode; load ignores it unless reviseModeEnabled
     * is set.
     */
    public static class LearnSave implements Serializable {
        private boolean reviseModeEnabled;
        private Word reviseWord;
        private Repetition reviseRepetition;
    }

    /**
     * Clickable row of the "all learnt today" panel: an icon at the left and wrapped, left-aligned
     * text, forwarding clicks to the same handlers as the matching right-hand buttons.
     */
    private static class TextWithIcon extends ClickableRectangle {
        private final static float WIDTH = 535f;
        private final static float HEIGHT = 60f;
        private final static float TEXT_X = 100f;

        private Sprite icon;
        private AligningLimitedText text;

        public TextWithIcon(float x, float y, TextureRegion iconRegion, IFont font, VertexBufferObjectManager imageManager,
                OnClickListener onClickListener) {
            super(x, y, WIDTH, HEIGHT, imageManager, onClickListener);

            // Centres the icon on x = 42 and vertically in the 60-unit row, whatever the icon's
            // size.
            icon = new Sprite(42f - iconRegion.getWidth() / 2, (HEIGHT - iconRegion.getHeight()) / 2f, iconRegion, imageManager);
            attachChild(icon);

            text = new AligningLimitedText(TEXT_X, HEIGHT / 2f, font, 0.6f, "", 100, HorizontalAlign.LEFT, VerticalAlign.CENTER,
                    imageManager);
            // The wrap width is the row width plus 140, 675 in all, so long text may run past the
            // row's clickable area.
            text.setAutoWrapWidth(WIDTH + 140f);
            text.setAutoWrap(AutoWrap.WORDS);
            text.setColor(ANSWER_COLOR);
            attachChild(text);
        }

        public void setText(String string) {
            text.setText(string);
        }
    }

    /**
     * NONE is the state while the menu is closed; changeMode rejects it, so it is only ever
     * assigned directly.
     */
    private static enum Mode {
        NONE, LEARN, REVISE, NO_WORDS, WORDS_BLOCKED
    }

    /**
     * X the menu rests at when closed; onOpen slides it to defaultX plus the camera width and
     * onClose slides it back.
     */
    private float defaultX;
    private MenuActivity menuActivity;

    private WordsSoundMediaPlayer player;

    /**
     * Read by updateInfoText, so changeMode assigns it before any layout work to get the matching
     * texts.
     */
    private Mode mode = Mode.NONE;

    /**
     * Holds the show/yes/no/delete buttons; it is attached before the card, so the card is drawn
     * over it.
     */
    private Entity learnButtonsLayer;
    private Entity learnTextsLayer;

    private DisableableButtonSprite showButton;
    private DisableableButtonSprite yesButton;
    private DisableableButtonSprite noButton;
    private DisableableButtonSprite deleteButton;
    private DisableableButtonSprite card;
    private TiledSprite pronunciationSprite;
    private AligningLimitedText questionText;
    private AligningLimitedText answerText;
    private AligningLimitedText categoryText;
    private AligningLimitedText learnInfoText;

    private ClickableRectangle learnHistoryButton;

    /**
     * Words of the current session: in learn mode the day's word list, in revise mode at most one
     * word. It is null until onOpen or enableReviseMode first fills it.
     */
    private List<Word> words;
    /**
     * Index into words of the card on show; it may reach words.size() after "no" answers, and
     * showQuestion then reshuffles and resets it to 0.
     */
    private int currentQuestionNumber;
    /**
     * questionShown and answered gate every card action: showAnswer needs a shown, unanswered
     * question, and yes, no, delete and report-error act only after the answer is shown.
     */
    private boolean questionShown;
    private boolean answered;

    /**
     * True while words holds revise questions; it switches off learn-mode bookkeeping, the
     * blocked-words check and the daily counter.
     */
    private boolean reviseModeEnabled;
    /**
     * Repetition of the revise word on the card, handed back to the menu activity with the yes/no
     * result.
     */
    private Repetition currentRepetition;

    private Entity allWordsLearntTodayButtonsLayer;
    private Entity allWordsLearntTodayTextsLayer;

    private DisableableButtonTextSprite gamesButton;
    private DisableableButtonTextSprite settingsButton;
    private DisableableButtonTextSprite reviseButton;
    private DisableableButtonTextSprite buyButton;

    private AligningLimitedText infoUpperText;
    private AligningLimitedText infoLowerText;

    private TextWithIcon gamesText;
    private TextWithIcon settingsText;
    private TextWithIcon reviseText;
    private TextWithIcon buyText;

    /**
     * Localized prefix placed before the subject name in categoryText, refreshed on each language
     * change.
     */
    private String categoryLabelString;

    private ButtonSprite reportErrorButton;
    private AligningLimitedText reportErrorText;
    
    public LearnMenu(float x, float y, final VertexBufferObjectManager imageManager, final MainActivity mainActivity,
            final MenuActivity menuActivity, final Scene scene, final TextureRegion backTR, final TextureRegion cardTR,
            final TextureRegion noTR, final TextureRegion yesTR, final TextureRegion deleteTR, final TextureRegion showTR,
            final TiledTextureRegion speakerTR, final TextureRegion gamewordsTR, final TextureRegion gamewordsIconTR,
            final TextureRegion settingsTR, final TextureRegion settingsIconTR, final TextureRegion reviseTR,
            final TextureRegion reviseIconTR, final TextureRegion buyTR, final TextureRegion buyIconTR,
            final TextureRegion reportErrorTR, final TextureRegion reportErrorPressedTR) {
        super(x, y, imageManager, mainActivity, menuActivity, scene, backTR);
        defaultX = x;
        this.menuActivity = menuActivity;

        // Each panel is split into a buttons layer and a texts layer so changeMode can show or
        // hide each group as a unit.
        learnButtonsLayer = new Entity();
        learnTextsLayer = new Entity();
        allWordsLearntTodayButtonsLayer = new Entity();
        allWordsLearntTodayTextsLayer = new Entity();

        back.setPosition(725f, 0);

        // Anchors the background image to the right edge of the camera: x = camera width minus
        // texture width.
        backSprite.setPosition(PausableGameActivity.CAMERA_WIDTH - backTR.getWidth(), 0);

        // Attach order sets draw order: both button layers go beneath the card, which
        // createLearnButtons attaches, and both text layers go above it.
        attachChild(learnButtonsLayer);
        attachChild(allWordsLearntTodayButtonsLayer);

        // Must run before createLearnTexts and createAllWordsLearntTodayTexts, which place their
        // items from the card's position and size.
        createLearnButtons(cardTR, noTR, yesTR, deleteTR, showTR, imageManager);
        attachChild(learnTextsLayer);
        attachChild(allWordsLearntTodayTextsLayer);

        createLearnTexts(speakerTR, imageManager);
        createAllWordsLearntTodayButtons(gamewordsTR, settingsTR, reviseTR, buyTR, imageManager);
        createAllWordsLearntTodayTexts(gamewordsIconTR, settingsIconTR, reviseIconTR, buyIconTR, imageManager);

        categoryText = new AligningLimitedText(CARD_X + 25f, 55f, mainActivity.getFont(), 2f, "", 100, HorizontalAlign.LEFT,
                VerticalAlign.CENTER, imageManager);
        categoryText.setMaxSize(500f, 30f);
        attachChild(categoryText);

        // The report-error button sits under the card and only acts once the answer is shown,
        // passing the word currently on the card.
        reportErrorButton = new ButtonSprite(CARD_X + 57f, 425f, reportErrorTR, reportErrorPressedTR, imageManager,
                new ButtonSprite.OnClickListener() {
                    @Override
                    public void onClick(ButtonSprite buttonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                        if (answered) {
                            mainActivity.showTranslationErrorDialog(words.get(currentQuestionNumber));
                        }
                    }
                });
        attachChild(reportErrorButton);
        touchAreas.add(reportErrorButton);
        // Centres the label within the button, leaving 50 units on the left and a 40-unit margin
        // per side in its maximum size.
        reportErrorText = new AligningLimitedText(45f + (reportErrorButton.getWidth() - 50f)/2f, reportErrorButton.getHeight()/2f,
                mainActivity.getFont(), 2f, "", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, imageManager);
        reportErrorText.setMaxSize(reportErrorButton.getWidth() - 80f, reportErrorButton.getHeight() - 10f);
        reportErrorButton.attachChild(reportErrorText);

        player = new WordsSoundMediaPlayer(mainActivity);

        // Runs last because it fills every label built above. Here words is still null, so
        // updateCategory just clears the category.
        onLanguageChanged(null, mainActivity.getCurrentLanguage());
    }

    private void createLearnButtons(TextureRegion cardTR, TextureRegion noTR, TextureRegion yesTR, TextureRegion deleteTR,
            TextureRegion showTR, VertexBufferObjectManager imageManager) {
        // The show button and the yes button share nearly the same spot; slideButton enables only
        // one set at a time, so only the active one responds.
        showButton = new DisableableButtonSprite(BUTTON_X, 205f, showTR, imageManager, new ButtonSprite.OnClickListener() {

            @Override
            public void onClick(ButtonSprite buttonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                showAnswer();
            }
        });
        touchAreas.add(showButton);
        learnButtonsLayer.attachChild(showButton);

        yesButton = new DisableableButtonSprite(BUTTON_X, 225f, yesTR, imageManager, new ButtonSprite.OnClickListener() {

            @Override
            public void onClick(ButtonSprite buttonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                goToNextQuestionOnAnswer(true);
            }
        });
        touchAreas.add(yesButton);
        learnButtonsLayer.attachChild(yesButton);

        noButton = new DisableableButtonSprite(BUTTON_X, 315f, noTR, imageManager, new ButtonSprite.OnClickListener() {

            @Override
            public void onClick(ButtonSprite buttonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                goToNextQuestionOnAnswer(false);
            }
        });
        touchAreas.add(noButton);
        learnButtonsLayer.attachChild(noButton);

        // Delete acts only after the answer is shown, and the callback may run after a dialog,
        // where goToNextQuestionOnWordDeleted checks answered again.
        deleteButton = new DisableableButtonSprite(BUTTON_X, 100f, deleteTR, imageManager, new ButtonSprite.OnClickListener() {

            @Override
            public void onClick(ButtonSprite buttonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if(answered) {
                    mainActivity.showLearnDeleteWordDialogIfNecessary(new Runnable() {
                        @Override
                        public void run() {
                            goToNextQuestionOnWordDeleted();
                        }
                    });
                }
            }
        });
        touchAreas.add(deleteButton);
        learnButtonsLayer.attachChild(deleteButton);

        // A tap on the card does two jobs: before the answer it reveals it, after the answer it
        // replays the pronunciation.
        card = new DisableableButtonSprite(CARD_X, CARD_Y, cardTR, imageManager, new ButtonSprite.OnClickListener() {

            @Override
            public void onClick(ButtonSprite buttonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                // Playback here runs on the touch thread, and its result is not used, unlike the
                // first playback in showAnswer.
                if (answered) {
                    playCurrentWord();
                } else {
                    showAnswer();
                }
            }
        });
        touchAreas.add(card);
        attachChild(card);
    }

    private void createLearnTexts(TiledTextureRegion speakerTR, VertexBufferObjectManager imageManager) {
        // Speaker icon sits 25 units in from the card's left and bottom edges. Its tile 0 is idle
        // and tile 1 is set once playback starts.
        pronunciationSprite = new TiledSprite(card.getX() + 25f, card.getY() + card.getHeight() - speakerTR.getHeight() - 25f,
                speakerTR, imageManager);
        learnTextsLayer.attachChild(pronunciationSprite);

        // The question is centred 50 units below the card top; the answer is bottom-aligned to y
        // 328, so longer answers grow upward.
        float questionCenterY = CARD_Y + 50f;
        questionText = new AligningLimitedText(CARD_CENTER_X, questionCenterY, mainActivity.getFont(), 1.3f, " ", 100,
                HorizontalAlign.CENTER, VerticalAlign.CENTER, imageManager);
        questionText.setMaxSize(490f, 88f);
        learnTextsLayer.attachChild(questionText);

        float answerCenterY = 328f;
        answerText = new AligningLimitedText(CARD_CENTER_X, answerCenterY, mainActivity.getFont(), 1.8f, " ", 100,
                HorizontalAlign.CENTER, VerticalAlign.BOTTOM, imageManager);
        answerText.setMaxSize(490f, 76f);
        answerText.setColor(ANSWER_COLOR);
        learnTextsLayer.attachChild(answerText);

        // FIXME set autowrap
        learnInfoText = new AligningLimitedText(640f, 48f, mainActivity.getFont(), 0.7f, " ", 20, HorizontalAlign.CENTER,
                VerticalAlign.CENTER, imageManager);
        learnInfoText.setMaxSize(120.00001f, 48f);
        learnTextsLayer.attachChild(learnInfoText);

        // Touch area at the top of the screen that opens the learning history;
        // setLearningHistoryVisibility enables it only once the card has landed.
        float lhbWidth = 90f;
        learnHistoryButton = new ClickableRectangle(460f, 0f, lhbWidth, 70f, imageManager,
                new ClickableRectangle.OnClickListener() {

                    @Override
                    public void onClick(ClickableRectangle clickableRectangle, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                        menuActivity.openLearnHistoryMenu();
                    }
                });
        touchAreas.add(learnHistoryButton);
        learnTextsLayer.attachChild(learnHistoryButton);
    }

    private void createAllWordsLearntTodayButtons(TextureRegion gamewordsTR, TextureRegion settingsTR, TextureRegion reviseTR,
            TextureRegion buyTR, VertexBufferObjectManager imageManager) {
        // The right-hand buttons stack downward from the games button, each starting at the
        // previous one's bottom edge.
        gamesButton = new DisableableButtonTextSprite(BUTTON_X, GAMES_BUTTON_DEFAULT_Y, gamewordsTR, mainActivity.getFont(),
                0.7f, 20, imageManager);
        gamesButton.setOnClickListener(new ButtonSprite.OnClickListener() {
            @Override
            public void onClick(final ButtonSprite buttonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                onGamesButtonClicked();
            }
        });
        touchAreas.add(gamesButton);
        allWordsLearntTodayButtonsLayer.attachChild(gamesButton);

        settingsButton = new DisableableButtonTextSprite(BUTTON_X, gamesButton.getY() + gamesButton.getHeight(), settingsTR,
                mainActivity.getFont(), 0.7f, 20, imageManager);
        settingsButton.setOnClickListener(new ButtonSprite.OnClickListener() {
            @Override
            public void onClick(ButtonSprite buttonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                onSettingsButtonClicked();
            }
        });
        touchAreas.add(settingsButton);
        allWordsLearntTodayButtonsLayer.attachChild(settingsButton);

        reviseButton = new DisableableButtonTextSprite(BUTTON_X, settingsButton.getY() + settingsButton.getHeight(), reviseTR,
                mainActivity.getFont(), 0.7f, 20, imageManager);
        reviseButton.setOnClickListener(new ButtonSprite.OnClickListener() {
            @Override
            public void onClick(ButtonSprite buttonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                onReviseButtonClicked();
            }
        });
        touchAreas.add(reviseButton);
        allWordsLearntTodayButtonsLayer.attachChild(reviseButton);

        // Buy shares the settings slot; setAllWordsLearntTodayVisiblity never shows both, as
        // settings requires unblocked words and buy requires blocked ones.
        buyButton = new DisableableButtonTextSprite(BUTTON_X, settingsButton.getY(), buyTR,
                mainActivity.getFont(), 0.7f, 20, imageManager);
        buyButton.setOnClickListener(new ButtonSprite.OnClickListener() {
            @Override
            public void onClick(ButtonSprite buttonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                onBuyButtonClicked();
            }
        });
        touchAreas.add(buyButton);
        allWordsLearntTodayButtonsLayer.attachChild(buyButton);
    }

    private void createAllWordsLearntTodayTexts(final TextureRegion gamewordsIconTR, final TextureRegion settingsIconTR,
            final TextureRegion reviseIconTR, final TextureRegion buyIconTR, final VertexBufferObjectManager imageManager) {
        // Info lines drawn over the card for the NO_WORDS and WORDS_BLOCKED panels; updateInfoText
        // fills them, and they may use at most 90% of the card width.
        infoUpperText = new AligningLimitedText(CARD_CENTER_X, card.getY() + 33f, mainActivity.getFont(), 2f, "", 25,
                HorizontalAlign.CENTER, VerticalAlign.CENTER, imageManager);
        infoUpperText.setMaxSize(card.getWidth() * 0.9f, 40f);
        allWordsLearntTodayTextsLayer.attachChild(infoUpperText);

        infoLowerText = new AligningLimitedText(CARD_CENTER_X, card.getY() + 72f, mainActivity.getFont(), 2f, "", 100,
                HorizontalAlign.CENTER, VerticalAlign.CENTER, imageManager);
        infoLowerText.setMaxSize(card.getWidth() * 0.9f, 30f);
        allWordsLearntTodayTextsLayer.attachChild(infoLowerText);

        // Each icon row mirrors a right-hand button and calls the same handler, so both react
        // alike.
        gamesText = new TextWithIcon(43f, GAMES_TEXT_DEFAULT_Y, gamewordsIconTR, mainActivity.getFont(), imageManager,
                new ClickableRectangle.OnClickListener() {

                    @Override
                    public void onClick(ClickableRectangle clickableRectangle, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                        onGamesButtonClicked();
                    }
                });
        touchAreas.add(gamesText);
        allWordsLearntTodayTextsLayer.attachChild(gamesText);

        settingsText = new TextWithIcon(43f, gamesText.getY() + ALL_WORDS_LEARNT_TODAY_TEXTS_SPACING_Y, settingsIconTR,
                mainActivity.getFont(), imageManager, new ClickableRectangle.OnClickListener() {

                    @Override
                    public void onClick(ClickableRectangle clickableRectangle, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                        onSettingsButtonClicked();
                    }
                });
        touchAreas.add(settingsText);
        allWordsLearntTodayTextsLayer.attachChild(settingsText);

        reviseText = new TextWithIcon(43f, settingsText.getY() + ALL_WORDS_LEARNT_TODAY_TEXTS_SPACING_Y, reviseIconTR,
                mainActivity.getFont(), imageManager, new ClickableRectangle.OnClickListener() {

                    @Override
                    public void onClick(ClickableRectangle clickableRectangle, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                        onReviseButtonClicked();
                    }
                });
        touchAreas.add(reviseText);
        allWordsLearntTodayTextsLayer.attachChild(reviseText);

        // Buy row takes the settings row's Y, matching the shared slot of the buy and settings
        // buttons.
        buyText = new TextWithIcon(43f, settingsText.getY(), buyIconTR, mainActivity.getFont(), imageManager,
                new ClickableRectangle.OnClickListener() {

                    @Override
                    public void onClick(ClickableRectangle clickableRectangle, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                        onBuyButtonClicked();
                    }
                });
        touchAreas.add(buyText);
        allWordsLearntTodayTextsLayer.attachChild(buyText);
    }

    /**
     * The scene change runs on the update thread; this menu is backed out of first, then the games
     * menu opens.
     */
    private void onGamesButtonClicked() {
        mainActivity.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                menuActivity.onBackPressed();
                menuActivity.openGamesMenu();
            }
        });
    }

    private void onSettingsButtonClicked() {
        mainActivity.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                menuActivity.openSettingsMenu();
            }
        });
    }

    /**
     * Switching to revise via changeMode without a save makes enableReviseMode start with an empty
     * list, so the first question comes from menuActivity.getQuestion().
     */
    private void onReviseButtonClicked() {
        mainActivity.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                changeMode(Mode.REVISE, null);
            }
        });
    }

    /**
     * Unlike the other handlers this runs directly on the calling thread; onWordsAccessBought is
     * the path that leaves the blocked panel afterwards.
     */
    private void onBuyButtonClicked() {
        mainActivity.purchaseUnlockingItem();
    }

    /**
     * Shows the next question and, if one appeared, either starts the learn tutorial or shows the
     * daily counter. The counter stays hidden during the tutorial until onLearnTutorialEnded and
     * always in revise mode.
     */
    private boolean showQuestionAndTutorialIfNecessary() {
        boolean questionShown = showQuestion();

        if (questionShown) {
            if (!menuActivity.startLearnTutorialIfNecessary(getLearnTutorialConfigs()) && !reviseModeEnabled) {
                learnInfoText.setVisible(true);
            }
        }

        return questionShown;
    }

    /**
     * Shuffles in place and restarts the index, so words answered "no" come back in a new order.
     */
    private void shuffleWords() {
        Collections.shuffle(words);
        currentQuestionNumber = 0;
    }

    /**
     * Caps the learnt count at the daily limit, so a limit of 20 with 23 words learnt reads "20 /
     * 20".
     */
    private void updateLearnInfo() {
        int maxWordsPerDay = mainActivity.getWordsPerDay();
        int wordsLearnt = Math.min(maxWordsPerDay, mainActivity.getTodayLearntWordsCount());
        learnInfoText.setText(wordsLearnt + " / " + maxWordsPerDay);
    }

    private void updateCategory() {
        // Guards both the null list during construction and an index past the end after the last
        // word is removed.
        if (words == null || currentQuestionNumber >= words.size()) {
            categoryText.setText("");
        } else {
            int subjectID = words.get(currentQuestionNumber).getSubjectID();
            String subjectName = mainActivity.getSubjects().get(subjectID).getLocalizedName(mainActivity.getCurrentLanguage());
            categoryText.setText(String.format(mainActivity.getCurrentLocale(), "%s %s", categoryLabelString, subjectName));
        }
    }

    /**
     * Plays the word on the calling thread and returns whether playback started.
     */
    private boolean playCurrentWord() {
        Word word = words.get(currentQuestionNumber);
        return player.loadAndPlay(word);
    }

    /**
     * Returns true when a question is on the card. It refills an empty revise list from
     * menuActivity, blocks learn mode once all available words are learnt, reloads the day's words
     * when the list runs out, and otherwise lets handleNoWordsAvailable decide what follows.
     */
    private boolean showQuestion() {

        // Revise questions come one at a time: only an empty list pulls a new question and its
        // repetition.
        if (reviseModeEnabled && words.isEmpty()) {
            Question question = menuActivity.getQuestion();
            words.add(question.getQuestionWord());
            currentRepetition = question.getRepetition();
        }

        // Access limit for the current user; with a limit of 50 and 50 words learnt in all, learn
        // mode is blocked.
        int maxAvailableWords = mainActivity.getDBHelper().getDBSelect().getUserAccess(mainActivity.getCurrentUserID())
                .getAvailableWordsCount();

        boolean blockedWords = !reviseModeEnabled && mainActivity.getAllLearntWordsCount() >= maxAvailableWords;

        if (!words.isEmpty() && !blockedWords) {
            // After "no" answers the index can run past the end, e.g. 3 words all answered "no"
            // leave it at 3, which triggers a reshuffle.
            if (currentQuestionNumber >= words.size()) {
                shuffleWords();
            }
            Word word = words.get(currentQuestionNumber);
            questionText.setText(word.getLocalizedWord(mainActivity.getCurrentLanguage()));
            questionShown = true;
            answerText.setText("?");
            answered = false;

            // Slides the show button in and enables it for the new, unanswered card.
            slideButton(showButton, true);

            updateCategory();
            return true;
        } else {
            // Blocked words skip the reload, since reloading cannot lift the access limit.
            if (blockedWords) {
                handleNoWordsAvailable(true);
                return false;
            }

            // Forces a fresh word list. Recursing on a non-empty list repeats the blocked check,
            // and an empty list stops here, so the recursion ends.
            mainActivity.setUpdateWords(true);
            words = mainActivity.getWordsToLearn(true);

            if (words.isEmpty()) {
                handleNoWordsAvailable(false);
                return false;
            } else {
                return showQuestion();
            }
        }
    }

    /**
     * Clears the card, then picks, in order: the blocked panel with its dialog, the
     * all-learnt-today panel, the learning-completed dialog, or the no-words dialog. The last two
     * leave the current mode as it is.
     */
    private void handleNoWordsAvailable(boolean blockedWords) {
        questionText.setText("");
        questionShown = false;
        answerText.setText("");
        categoryText.setText("");
        answered = false;
        // Blocked wins over every other case.
        if(blockedWords) {
            changeMode(Mode.WORDS_BLOCKED, null);
            mainActivity.showLearnBlockedDialog();
        } else if (mainActivity.isAllWordsLearntToday()) {
            changeMode(Mode.NO_WORDS, null);
        } else if (mainActivity.isLearningCompleted()) {
            mainActivity.showLearningCompletedDialog();
        } else {
            mainActivity.showNoWordsToLearnDialog();
        }
    }

    private void showAnswer() {
        // Repeated taps do nothing once the answer is showing, so the buttons slide only once per
        // card.
        if (questionShown && !answered) {
            final Word word = words.get(currentQuestionNumber);
            answerText.setText(word.getWord());
            answered = true;

            slideButton(showButton, false);
            slideButton(yesButton, true);
            slideButton(noButton, true);
            slideButton(deleteButton, true);
            reportErrorButton.setVisible(true);
            pronunciationSprite.setVisible(true);

            // Sound loading runs off the calling thread, on the word read here, as the answer
            // buttons change the list meanwhile. The speaker tile switches on the update thread,
            // only if playback started and the answer is still showing, since the user may
            // already have moved on.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (player.loadAndPlay(word)) {
                        mainActivity.runOnUpdateThread(new Runnable() {
                            @Override
                            public void run() {
                                if (answered) {
                                    pronunciationSprite.setCurrentTileIndex(1);
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Moves past a shown answer. In learn mode a "yes" stores the repetition, removes the word and
     * bumps the subject and daily counts, while a "no" stores it and moves the index on. In revise
     * mode the word is always removed and the result goes to the menu activity.
     */
    private void goToNextQuestionOnAnswer(boolean answer) {
        if (answered) {
            // Buttons slide back and the speaker resets before the list changes, so the next
            // question starts from a clean card.
            updateUIOnNextQuestion();

            if (!reviseModeEnabled) {
                updateRepetitionInLearnMode(words.get(currentQuestionNumber), answer);

                // Removing at the index leaves it pointing at the next word, so only a "no" needs
                // to increment it.
                if (answer) {
                    Word word = words.remove(currentQuestionNumber);
                    mainActivity.getSubjects().get(word.getSubjectID()).onWordLearnt(word.getLevelID());
                    updateLearnInfo();
                } else {
                    currentQuestionNumber++;
                }
            } else {
                // Emptying the revise list makes the following showQuestion fetch the next revise
                // question.
                words.remove(currentQuestionNumber);
                menuActivity.updateRepetitionInDB(currentRepetition, answer);
            }

            showQuestion();
        }
    }

    /**
     * Deleting counts as a correct answer in learn mode and, in both modes, hides the word's
     * repetition in the database.
     */
    private void goToNextQuestionOnWordDeleted() {
        if(answered) {
            updateUIOnNextQuestion();

            Word word = words.remove(currentQuestionNumber);
            if (!reviseModeEnabled) {
                updateRepetitionInLearnMode(word, true);
                mainActivity.getSubjects().get(word.getSubjectID()).onWordLearnt(word.getLevelID());
                updateLearnInfo();
            }
            // Runs after updateRepetitionInLearnMode so a new word also gets a row before being
            // hidden.
            mainActivity.getDBHelper().getDBSelect().setRepetitionHidden(word.getWordID(), true);
            showQuestion();            
        }
    }

    /**
     * Undoes the answered state of the card; yes, no and delete end disabled, but stay set visible
     * by slideButton.
     */
    private void updateUIOnNextQuestion() {
        slideButton(yesButton, false);
        slideButton(noButton, false);
        slideButton(deleteButton, false);
        pronunciationSprite.setCurrentTileIndex(0);
        pronunciationSprite.setVisible(false);
        reportErrorButton.setVisible(false);
    }

    /**
     * Writes the word's next review date. A correct answer on a word with no stored repetition
     * gets factor 3, e.g. 86400 × 3 = 259200 seconds, three days ahead. One with a stored
     * repetition gets factor 1, one day ahead. A wrong answer only adds a one-day row when none
     * exists.
     */
    private void updateRepetitionInLearnMode(Word word, boolean correctAnswer) {
        Repetition r = mainActivity.getDBHelper().getDBSelect().getRepetition(word.getWordID());
        if (correctAnswer) {
            Calendar nextDate = CalendarHelper.getCurrentDate();
            float factor;
            if (r != null) {
                factor = 1f;
            } else {
                factor = 3f;
            }
            // Seconds are cast to int, so factors stay small: 86400 × 3 fits easily.
            nextDate.add(Calendar.SECOND, (int) (86400f * factor));
            mainActivity
                    .getDBHelper()
                    .getDBSelect()
                    .insertRepetition(word.getWordID(), factor, CalendarHelper.dateAsString(nextDate), 0, 0,
                            CalendarHelper.dateAsString(Calendar.getInstance()));
        } else {
            // A wrong answer leaves an existing repetition untouched and gives a new word a
            // one-day factor-1 entry with a null last argument.
            if (r == null) {
                Calendar nextDate = CalendarHelper.getCurrentDate();
                nextDate.add(Calendar.SECOND, 86400);
                mainActivity.getDBHelper().getDBSelect()
                        .insertRepetition(word.getWordID(), 1f, CalendarHelper.dateAsString(nextDate), 0, 0, null);
            }
        }
    }

    /**
     * Drops any running slide, then animates over 0.3 s from one end to the other: with in true
     * and a width of 100 the button moves from 475 to 575. It is always left visible and is
     * enabled only when sliding in.
     */
    private void slideButton(ButtonSprite button, boolean in) {
        button.clearEntityModifiers();
        button.setX(in ? BUTTON_X - button.getWidth() : BUTTON_X);
        button.registerEntityModifier(new MoveXModifier(0.3f, button.getX(), (!in ? BUTTON_X - button.getWidth() : BUTTON_X)));
        button.setVisible(true);
        button.setEnabled(in);
    }

    /**
     * Ties the history touch area and the history menu together so neither shows while the card is
     * still off-screen.
     */
    private void setLearningHistoryVisibility(boolean visible) {
        learnHistoryButton.setEnabled(visible);
        menuActivity.getLearningHistoryMenu().setVisible(visible);
    }

    /**
     * Sets the mode first so updateInfoText picks texts for it, then shows the matching panel;
     * only REVISE uses the save.
     */
    private void changeMode(Mode newMode, LearnSave save) {
        mode = newMode;
        if (newMode == Mode.LEARN) {
            enableLearnMode(true, false);
        } else if (newMode == Mode.NO_WORDS) {
            enableLearnMode(false, false);
        } else if (newMode == Mode.WORDS_BLOCKED) {
            enableLearnMode(false, true);
        } else if (newMode == Mode.REVISE) {
            enableReviseMode(save != null ? save.reviseWord : null, save != null ? save.reviseRepetition : null);
        } else {
            // Mode.NONE and any other value land here.
            throw new IllegalArgumentException("Wrong learn mode: " + newMode);
        }
    }

    /**
     * Starts revise mode with a new list, restoring the saved word only when both it and its
     * repetition exist; otherwise showQuestion pulls a fresh question.
     */
    private void enableReviseMode(Word reviseWord, Repetition reviseRepetition) {
        reviseModeEnabled = true;
        words = new ArrayList<Word>();
        if (reviseWord != null && reviseRepetition != null) {
            words.add(reviseWord);
            currentRepetition = reviseRepetition;
        }
        enableLearnMode(true, false);
        // Hidden after enableLearnMode, as the daily counter does not apply to revise questions.
        learnInfoText.setVisible(false);
        showQuestionAndTutorialIfNecessary();
    }

    /**
     * Shows one panel and hides the other; blockedWords picks the buy row over the settings row on
     * the "all learnt" panel.
     */
    private void enableLearnMode(boolean enabled, boolean blockedWords) {
        learnButtonsLayer.setVisible(enabled);
        learnTextsLayer.setVisible(enabled);

        card.setEnabled(enabled);
        showButton.setEnabled(enabled);
        yesButton.setEnabled(enabled);
        noButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);

        setAllWordsLearntTodayVisiblity(!enabled, blockedWords);
    }

    /**
     * Lays out and enables the "all learnt" panel. Settings is offered only when words are not
     * blocked, learning is not completed and the daily limit is below 100; buy is offered only
     * when blocked. Both hidden means the rows move down to fill the gap.
     */
    private void setAllWordsLearntTodayVisiblity(boolean visible, boolean buyWords) {
        boolean settingsVisible = visible && !buyWords && !mainActivity.isLearningCompleted() && mainActivity.getWordsPerDay() < 100;
        boolean buywordsVisible = visible && buyWords;
        // With a middle row, games sits at 153 and revise below settings; without one, games drops
        // to 183 and revise goes 30 below games. The texts follow at 187/335 or 217/305.
        if (settingsVisible || buywordsVisible) {
            gamesButton.setY(GAMES_BUTTON_DEFAULT_Y);
            reviseButton.setY(settingsButton.getY() + settingsButton.getHeight());

            gamesText.setY(GAMES_TEXT_DEFAULT_Y);
            reviseText.setY(settingsText.getY() + ALL_WORDS_LEARNT_TODAY_TEXTS_SPACING_Y);
        } else {
            gamesButton.setY(GAMES_BUTTON_DEFAULT_Y + 30f);
            reviseButton.setY(gamesButton.getY() + gamesButton.getHeight() + 30);

            gamesText.setY(GAMES_TEXT_DEFAULT_Y + 30f);
            reviseText.setY(GAMES_TEXT_DEFAULT_Y + 118f);
        }

        // Visibility and enabled state are set together, so hidden rows never catch touches.
        settingsButton.setVisible(settingsVisible);
        settingsText.setVisible(settingsVisible);

        buyButton.setVisible(buywordsVisible);
        buyText.setVisible(buywordsVisible);

        // Buttons slide in only when the panel is shown; hidden buttons keep their state.
        if (visible) {
            slideButton(gamesButton, true);
            if(settingsVisible) {
                slideButton(settingsButton, true);
            }
            if(buywordsVisible) {
                slideButton(buyButton, true);
            }
            slideButton(reviseButton, true);
        }

        // Uses the field, so callers outside changeMode get texts for the current mode.
        updateInfoText(mode);

        allWordsLearntTodayButtonsLayer.setVisible(visible);
        allWordsLearntTodayTextsLayer.setVisible(visible);

        gamesButton.setEnabled(visible);
        gamesText.setEnabled(visible);

        settingsButton.setEnabled(settingsVisible);
        settingsText.setEnabled(settingsVisible);

        reviseButton.setEnabled(visible);
        reviseText.setEnabled(visible);

        buyButton.setEnabled(buywordsVisible);
        buyText.setEnabled(buywordsVisible);
    }

    /**
     * Any mode other than NO_WORDS and WORDS_BLOCKED clears both lines, so leaving those panels
     * empties the card overlay.
     */
    private void updateInfoText(Mode mode) {
        if (mode == Mode.NO_WORDS) {
            infoUpperText.setText(mainActivity.getString("learn_congratulations"));
            infoLowerText.setText(mainActivity.getString("learn_all_words_learnt_today"));
        } else if (mode == Mode.WORDS_BLOCKED) {
            infoUpperText.setText(mainActivity.getString("learn_blocked_info_title"));
            infoLowerText.setText(mainActivity.getString("learn_blocked_info_description"));
        } else {
            infoUpperText.setText("");
            infoLowerText.setText("");
        }
    }

    /**
     * Leaves the "all learnt today" and the blocked panels, since the bought access may allow more
     * words.
     */
    public void onWordsAccessBought() {
        // showQuestion runs right after switching to LEARN; if access still falls short, it sends
        // the menu back to WORDS_BLOCKED.
        if (mode == Mode.NO_WORDS || mode == Mode.WORDS_BLOCKED) {
            changeMode(Mode.LEARN, null);
            showQuestion();
        }
    }

    @Override
    public void onOpen(boolean immediate) {
        // Revise questions must not leak into learn mode, so the list is cleared before the flag
        // is dropped.
        if (reviseModeEnabled) {
            words.clear();
        }
        reviseModeEnabled = false;

        questionText.setText("");
        questionShown = false;
        answerText.setText("");
        categoryText.setText("");
        answered = false;
        showButton.setVisible(false);
        yesButton.setVisible(false);
        noButton.setVisible(false);
        deleteButton.setVisible(false);
        learnInfoText.setVisible(false);
        pronunciationSprite.setCurrentTileIndex(0);
        pronunciationSprite.setVisible(false);
        reportErrorButton.setVisible(false);

        // Learn panel first, so the card and its layers are live before any question is placed.
        changeMode(Mode.LEARN, null);

        // Parks the card at y -400 above the screen, ready for the drop in showCard.
        card.clearEntityModifiers();
        card.setPosition(CARD_X, -400f);
        clearEntityModifiers();
        setLearningHistoryVisibility(false);

        // Fresh day's words. preloadQuestion readies a revise question for the REVISE button.
        words = mainActivity.getWordsToLearn(true);
        menuActivity.preloadQuestion();
        updateLearnInfo();
        // The menu's open position is defaultX plus the camera width; an immediate open jumps
        // there, otherwise it slides and open runs when the slide finishes.
        if (immediate) {
            setX(defaultX + PausableGameActivity.CAMERA_WIDTH);
            open(true);
        } else {
            registerEntityModifier(new MoveXModifier(MenuActivity.SLIDE_ANIMATION_DURATION, getX(), defaultX + PausableGameActivity.CAMERA_WIDTH, new IEntityModifier.IEntityModifierListener() {
                @Override
                public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
                }

                @Override
                public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
                    open(false);
                }
            }));
        }
        menuActivity.getMainMenu().onLearnMenuOpening(immediate);
    }

    /**
     * Reports the menu as open, then brings the card down, and the first question follows the
     * card.
     */
    private void open(boolean immediate) {
        menuActivity.menuOpened(this);

        showCard(immediate);
    }

    /**
     * Drops the card from -400 to 80 over 0.75 s with a cubic ease-out; the question appears only
     * once it lands.
     */
    private void showCard(boolean immediate) {
        if (immediate) {
            card.setY(CARD_Y);
            afterCardShown();
        } else {
            card.registerEntityModifier(new MoveYModifier(0.75f, -400f, CARD_Y, new IEntityModifier.IEntityModifierListener() {
                @Override
                public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
                }

                @Override
                public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
                    afterCardShown();
                }
            }, EaseCubicOut.getInstance()));
        }
    }

    /**
     * The history button and the first question wait for the card, so nothing becomes tappable on
     * an empty area.
     */
    private void afterCardShown() {
        setLearningHistoryVisibility(true);
        showQuestionAndTutorialIfNecessary();
    }

    /**
     * Slides back to defaultX and reports closing when the slide ends, or at once if immediate.
     * The tutorial is hidden, the mode reset to NONE and the post-learn ad check run.
     */
    @Override
    public void onClose(boolean immediate) {
        clearEntityModifiers();
        if (immediate) {
            setX(defaultX);
            menuActivity.menuClosed();
        } else {
            registerEntityModifier(new MoveXModifier(MenuActivity.SLIDE_ANIMATION_DURATION, getX(), defaultX, new IEntityModifier.IEntityModifierListener() {
                @Override
                public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
                }

                @Override
                public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
                    menuActivity.menuClosed();
                }
            }));
        }
        menuActivity.getMainMenu().onLearnMenuClosing(immediate);
        mainActivity.getTutorial().hide();
        mode = Mode.NONE;
        AdManager.showPostLearnAdIfNecessary(mainActivity);
    }

    @Override
    public void onReturn(IMenu fromMenu) {
        // Only the sets and settings menus can change which words are due, so only returning from
        // them reloads the list and counter.
        if (fromMenu == menuActivity.getSetsMenu() || fromMenu == menuActivity.getSettingsMenu()) {
            words = mainActivity.getWordsToLearn(true);
            updateLearnInfo();
            // Without a question, handleNoWordsAvailable has already chosen the mode or a dialog.
            if (showQuestionAndTutorialIfNecessary()) {
                changeMode(Mode.LEARN, null);
            }
        }
    }

    @Override
    public List<ITouchArea> getMenuTouchAreas() {
        return touchAreas;
    }

    @Override
    public MenuActivity.MenuTag getMenuTag() {
        return MenuActivity.MenuTag.LEARN;
    }

    /**
     * Two tutorial steps: the first points at the card and the history area, the second reveals
     * the answer and points at the yes/no buttons.
     */
    private List<Runnable> getLearnTutorialConfigs() {
        List<Runnable> configs = new ArrayList<Runnable>();
        configs.add(new Runnable() {
            @Override
            public void run() {
                mainActivity.getTutorial()
                        .clean()
                        .setDialogPosition(400f, 300f)
                        .setText(mainActivity.getString("tutorial_learn0"))
                        .setArrowPos(0, 720f, 225f, 45f + 270f)
                        .setArrowPosWithText(1, 450f, 25f, 180f, mainActivity.getString("learned_words_menu_name"),
                                HorizontalAlign.LEFT);
            }
        });
        configs.add(new Runnable() {
            @Override
            public void run() {
                // Reveals the answer so the step's arrows point at buttons that have just slid in.
                showAnswer();
                mainActivity.getTutorial().clean().setDialogPosition(400f, 300f)
                        .setText(mainActivity.getString("tutorial_learn1")).setArrowPos(0, 720f, 225f, 45f + 270f)
                        .setArrowPos(1, 700f, 405f, 45f).setInstruction(mainActivity.getString("tutorial_continue"), 25f);
            }
        });
        return configs;
    }

    /**
     * Shows the daily counter that showQuestionAndTutorialIfNecessary held back while the tutorial
     * ran.
     */
    public void onLearnTutorialEnded() {
        learnInfoText.setVisible(true);
    }

    /**
     * Refreshes every localized label, including the info lines for the current mode.
     */
    @Override
    public void onLanguageChanged(String oldLanguage, String newLanguage) {
        updateInfoText(mode);
        gamesButton.setText(mainActivity.getString("learn_games_button"));
        settingsButton.setText(mainActivity.getString("learn_settings_button"));
        reviseButton.setText(mainActivity.getString("learn_revise_button"));
        buyButton.setText(mainActivity.getString("learn_buy_button"));

        gamesText.setText(mainActivity.getString("learn_games_text"));
        settingsText.setText(mainActivity.getString("learn_settings_text"));
        reviseText.setText(mainActivity.getString("learn_revise_text"));
        buyText.setText(mainActivity.getString("learn_buy_text"));

        categoryLabelString = mainActivity.getString("learn_category_label");

        reportErrorText.setText(mainActivity.getString("learn_report_error"));

        // Rebuilds the category line with the new label and subject name; a missing word leaves it
        // empty.
        updateCategory();
    }

    /**
     * Captures the revise state; the word is stored only in revise mode with a question in the
     * list.
     */
    public LearnSave save() {
        LearnSave save = new LearnSave();
        save.reviseModeEnabled = reviseModeEnabled;
        save.reviseWord = reviseModeEnabled && !words.isEmpty() ? words.get(0) : null;
        // Stored even outside revise mode, but changeMode reads it only when the saved word is
        // present too.
        save.reviseRepetition = currentRepetition;
        return save;
    }

    /**
     * Only a saved revise session is restored; otherwise the menu keeps the state onOpen sets.
     */
    public void load(LearnSave save) {
        if (save.reviseModeEnabled) {
            changeMode(Mode.REVISE, save);
        }
    }
}
