/*
 * Runs a timed card-matching game screen on top of GameActivity. loadResources must run before
 * createScene, because it fills the texture regions and sounds that createScene hands to the HUD
 * sprites, the Board and the board listener. createScene builds one HUD layer entity that holds
 * the left panel, a time bar, the score text and the board. It also registers a repeating timer
 * that drains the time bar and ends the game when the bar runs out. Score, the time indicator and
 * maxProgress are shared between that timer, reset, save/load and the public addScore and
 * setMaxProgress methods.
 */
package com.mobile.bizo.fiszki.memory;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ContinuousProgressBar;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ProgressIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.Engine;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;

public class MemoryActivity extends GameActivity {

    /**
     * Index of the scene's first child entity, which createScene attaches before anything else so
     * that getChildByIndex(HUD_LAYER) finds it; loadResources also passes it as the key when
     * obtaining the atlas.
     */
    private static final int HUD_LAYER = 0;
    private static final float DEFAULT_MAX_PROGRESS = 30f;
    /**
     * Serves both as the timer interval in seconds and as the amount taken off the progress on
     * each tick, so progress falls by about one unit per second of running time; the default of 30
     * lasts roughly 30 seconds.
     */
    private static final float TIME_SPEED = 0.01f;
    private static final float SCORE_FONT_SIZE = 30f;

    private BuildableBitmapTextureAtlas hudTextureAtlas;
    private TextureRegion boardTextureRegion;
    private TextureRegion leftPanelTextureRegion;

    private Board board;

    private Sound flipSound;
    private Sound pairFoundSound;
    private Sound nextLevelSound;

    private List<TextureRegion> cardsTextureRegions;

    private Sprite hudLeftPanel;

    private ProgressIndicator timeIndicator;
    private ContinuousProgressBar timeBar;

    /**
     * Static, so getEngine returns the engine of the most recent createScene call and returns null
     * before any scene has been built.
     */
    private static Engine sharedEngine;

    /**
     * Boxed so toString can feed the score text; it stays null until createScene sets it, so
     * addScore must not run before that.
     */
    private Integer score;
    private AligningLimitedText scoreText;
    /**
     * Divisor for the time bar colour ratio; setMaxProgress keeps it equal to the indicator's
     * maximum.
     */
    private float maxProgress = DEFAULT_MAX_PROGRESS;

    public MemoryActivity(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public void loadResources(boolean newResources) {
        // Hud resources loading
        BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/memory/");
        // Every region created below is packed into this single pooled large atlas.
        hudTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(HUD_LAYER);

        leftPanelTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "left_panel.png");
        boardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "board.png");

        // Order matters: index 0 holds the hidden card back and indexes 1 to 10 hold the faces, 11
        // regions in all, handed to the Board as one list.
        cardsTextureRegions = new ArrayList<TextureRegion>();
        cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "hidden_card.png"));
        cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card1.png"));
        cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card2.png"));
        cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card3.png"));
        cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card4.png"));
        cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card5.png"));
        cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card6.png"));
        cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card7.png"));
        cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card8.png"));
        cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card9.png"));
        cardsTextureRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "card10.png"));

        // The atlas is packed only for new resources; with false the regions are still created
        // against the atlas, but it is not rebuilt.
        if (newResources) {
            try {
                hudTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
            } catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
                Debug.e(e);
            }
        }

        // Load sound resources
        SoundFactory.setAssetBasePath("sfx/memory/");
        // All three sounds share one try block, so an IOException is logged and leaves the failing
        // sound and those after it at their earlier values, which are null on the first load.
        try {
            flipSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "flip.ogg");
            pairFoundSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "pair_found.ogg");
            nextLevelSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "next_level.ogg");
        } catch (IOException e) {
            Debug.e(e);
        }

        super.loadResources(newResources);
    }

    @Override
    public Scene createScene() {
        // Captured statically on each scene build so getEngine can return it.
        sharedEngine = engine;
        gameScene = new Scene();
        gameScene.setBackground(new Background(1f, 1f, 1f));

        // HUD scene.
        gameScene.attachChild(new Entity()); // hud layer (HUD_LAYER = 0)

        // Left panel setup
        hudLeftPanel = new Sprite(0, 0, leftPanelTextureRegion, vboManager);
        gameScene.getChildByIndex(HUD_LAYER).attachChild(hudLeftPanel);

        // Timebar setup
        timeBar = new ContinuousProgressBar(43, 117, 32, 346, vboManager);
        // Placed at 43,117 with a size of 32 by 346 over the left panel, with an alpha of 0 on the
        // border.
        timeBar.setBorderColor(0, 0, 0, 0);
        timeIndicator = new ProgressIndicator(timeBar, engine, gameScene);
        // The indicator starts full at the current maxProgress.
        timeIndicator.setMaxProgress(maxProgress);
        timeIndicator.setProgress(maxProgress);
        timeBar.setProgressColor(0, 1, 0, 1);
        gameScene.getChildByIndex(HUD_LAYER).attachChild(timeBar);

        gameScene.registerUpdateHandler(new TimerHandler(TIME_SPEED, true, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {

                // Time only drains while neither the tutorial nor the tap-to-start overlay is
                // shown.
                if (!isTutorialShown && !isTapToStartShown) {
                    timeIndicator.setProgress(timeIndicator.getProgress() - TIME_SPEED);
                    // Red rises and green falls with the fraction left; for example, 7.5 of 30
                    // gives a fraction of 0.25, so the colour is red 0.75 and green 0.25.
                    timeBar.setProgressColor(1 - timeIndicator.getProgress() / maxProgress, timeIndicator.getProgress() / maxProgress, 0, 1);
                    // Runs on every tick once progress is at or below zero, reporting the loss
                    // with updateUserPoints set to true.
                    if (isGameLost()) {
                        onGameLost(true);
                    }
                }
            }
        }));

        // Score and other cards-responsible things
        score = 0;
        // Drawn at 58,75 on the panel at 0.75 scale with room for 10 characters; it is seeded with
        // a space and then immediately set to "0".
        scoreText = new AligningLimitedText(58, 75, mainActivity.getFont(), 0.75f, " ", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER,
                vboManager);
        scoreText.setColor(0.57f, 0.57f, 0.57f);
        scoreText.setText(score.toString());
        gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreText);

        // Sits at x 116, to the right of the panel, and receives the time indicator and this
        // activity.
        board = new Board(boardTextureRegion, cardsTextureRegions, timeIndicator, gameScene, 116, 0, vboManager, this);
        board.setOnBoardStateChangedListener(new Board.OnBoardStateChangedListener() {

            @Override
            public void onPairFound(boolean allPairsFound) {
                // The pair sound plays only for pairs that do not complete the board.
                if (!allPairsFound) {
                    mainActivity.playSound(pairFoundSound);
                }
            }

            @Override
            public void onNextLevel() {
                mainActivity.playSound(nextLevelSound);
            }

            @Override
            public void onCardFlipping() {
                mainActivity.playSound(flipSound);
            }
        });
        gameScene.getChildByIndex(HUD_LAYER).attachChild(board);
        // Cards are dealt only after the listener is set and the board is attached to the HUD
        // layer.
        board.generateRandomCards();
        return gameScene;
    }

    @Override
    protected String getMusicFilename() {
        // Builds the name from the QUIZ tag, lowercased with Locale.US so that the file name does
        // not change with the device locale.
        return GameTag.QUIZ.toString().toLowerCase(Locale.US) + ".ogg";
    }

    @Override
    protected void prestart() {
        super.prestart();
    }

    @Override
    public void start() {
        super.start();

        // A game resumed with no time left shows the result dialog straight away, without updating
        // the user's points.
        if (isGameLost()) {
            onGameLost(false);
        }
    }

    @Override
    public void reset() {
        // Zeroes the counters and sets level 0 before cards are regenerated, so the new deal uses
        // the level-0 layout; the static active-card count on Card is cleared as well.
        board.setShowedCards(0);
        board.setLevel(0);
        board.deleteCards();
        board.generateRandomCards();
        board.clearClickedCards();
        Card.setActiveCards(0);
        // Refills the time and paints the bar fully green, matching a fresh createScene.
        timeIndicator.setProgress(maxProgress);
        timeBar.setProgressColor(0, 1, 0, 1);
        score = 0;
        scoreText.setText(score.toString());
        super.reset();
    }

    @Override
    protected boolean isGameLost() {
        // Uses <= because fixed steps can carry the progress slightly below zero.
        return timeIndicator.getProgress() <= 0;
    }

    private void onGameLost(final boolean updateUserPoints) {
        // The result dialog is opened from the engine's update thread.
        mainActivity.runOnUpdateThread(new Runnable() {

            @Override
            public void run() {
                showResultDialog(score, updateUserPoints);
            }
        });
    }

    /**
     * Adds x to the score, negative values included, and redraws the text.
     */
    public void addScore(int x) {
        score += x;
        scoreText.setText(score.toString());
    }

    /**
     * Requires createScene to have run, since timeIndicator is created there; it sets the new
     * maximum and refills the time to it.
     */
    public void setMaxProgress(float maxProgress) {
        timeIndicator.setMaxProgress(maxProgress);
        timeIndicator.setProgress(maxProgress);
        this.maxProgress = maxProgress;
    }

    public float getProgress() {
        return timeIndicator.getProgress();
    }

    @Override
    protected void clean() {
    }

    @Override
    public GameSave save() {
        // Captures the level, score, remaining time, card texture numbers and the shown flags of
        // every card.
        MemorySave save = new MemorySave();
        save.level = board.getLevel();
        save.score = score;
        save.time = timeIndicator.getProgress();
        save.texturesNumber = board.saveCardsTextures();
        save.showedCards = board.saveShowedCards();
        return save;
    }

    @Override
    public void load(GameSave gameSave) {
        if (!(gameSave instanceof MemorySave)) {
            // Any save that is not a MemorySave is rejected.
            throw new IllegalArgumentException();
        }

        MemorySave save = (MemorySave) gameSave;
        board.setLevel(save.level);
        score = save.score;
        scoreText.setText(score.toString());
        // The saved time is applied only when loadCards returns false; when it returns true, the
        // indicator keeps whatever value the board left it at.
        if (!board.loadCards(save.texturesNumber, save.showedCards)) {
            timeIndicator.setProgress(save.time);
        }
        // Recolours the bar from the progress as it stands after the load.
        timeBar.setProgressColor(1 - timeIndicator.getProgress() / maxProgress, timeIndicator.getProgress() / maxProgress, 0, 1);
    }

    public static Engine getEngine() {
        return sharedEngine;
    }

    @Override
    protected List<Runnable> getTutorialConfigs() {
        List<Runnable> list = new ArrayList<Runnable>();

        // The tutorial has a single page, whose text is read from the "tutorial_memory0" string.
        list.add(new Runnable() {
            @Override
            public void run() {
                mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_memory0"));
            }
        });

        return list;
    }

    @Override
    protected BaseAudioEntity[] getSounds() {
        // Returns the three sound fields as they stand, so any sound that failed to load is null
        // here.
        return new BaseAudioEntity[] { flipSound, pairFoundSound, nextLevelSound };
    }

    /**
     * The outer class reads and writes these private fields directly, and the fixed
     * serialVersionUID keeps older serialized saves readable.
     */
    public static class MemorySave extends GameSave {
        private static final long serialVersionUID = 1L;

        private int level;
        private int score;
        private float time;
        private List<List<Integer>> texturesNumber;
        private List<List<Boolean>> showedCards;
    }

    @Override
    public GameTag getTag() {
        return GameTag.MEMORY;
    }

    @Override
    public void onLanguageChanged(String oldLanguage, String newLanguage) {
    }
}
