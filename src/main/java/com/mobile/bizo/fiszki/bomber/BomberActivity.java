/*
 * Runs a quiz game in which four lines each hold a block of buildings, a falling bomb and one
 * answer, and the player fires missiles from a central cannon to destroy the bomb of the correct
 * answer. start checks the city's health and calls showNextQuestion, which fills in the answers
 * and starts all bombs. The Box2D contact listener then routes collisions, in preSolve, to
 * handlers that either score a missile hit on a bomb or count bombs landing on buildings. Either
 * path sets the shared answered flag and calls onAnswer, which colours the answers and schedules
 * checkHealthAndProceed. That call moves on to the next question, or to the result dialog once
 * average building health falls below HEALTH_LIMIT. loadResources must run before createScene,
 * which builds every sprite from the loaded regions.
 */
package com.mobile.bizo.fiszki.bomber;

import static org.andengine.extension.physics.box2d.util.constants.PhysicsConstants.PIXEL_TO_METER_RATIO_DEFAULT;

import android.graphics.PointF;
import android.graphics.RectF;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.AligningText;
import com.mobile.bizo.fiszki.AnimationsPool;
import com.mobile.bizo.fiszki.ContactMaker;
import com.mobile.bizo.fiszki.ContinuousProgressBar;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PausableGameActivity;
import com.mobile.bizo.fiszki.PointTextsPool;
import com.mobile.bizo.fiszki.ProgressIndicator;
import com.mobile.bizo.fiszki.Tag;
import com.mobile.bizo.fiszki.Wall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

/**
 * The activity is itself the scene's touch listener, so every touch on the game scene reaches
 * onSceneTouchEvent, which either lets one pointer hold the cannon or fires at a press made
 * elsewhere.
 */
public class BomberActivity extends LearningGameActivity implements IOnSceneTouchListener {
    /**
     * Indices of the child entities that createScene attaches to the scene in this order; a child
     * attached later is drawn over earlier ones, so bombs appear over buildings and texts over the
     * HUD. The values must stay consecutive from 0, because createScene makes exactly
     * SENTINEL_LAYER children and looks each layer up by index.
     */
    private final static int BACKGROUND_LAYER = 0;
    private final static int BUILDINGS_LAYER = 1;
    private final static int BOMBS_LAYER = 2;
    private final static int ANIMATIONS_LAYER = 3;
    private final static int HUD_LAYER = 4;
    private final static int CANNON_LAYER = 5;
    private final static int TEXTS_LAYER = 6;
    /**
     * Not a layer itself but the number of layers created, so a new layer needs a value below it
     * and this must grow by one.
     */
    private final static int SENTINEL_LAYER = 7;

    // Scaled to 800x480
    private final static float BOTTOM_BAR_Y = PausableGameActivity.CAMERA_HEIGHT - 16;
    private final static float QUESTION_FONT_SIZE = 38;
    private final static float ANSWERS_FONT_SIZE = 28;
    private final static float RESULTS_FONT_SIZE = 28;
    private final static float CANNON_Y = 315;
    /**
     * Horizontal centre of the cannon and the point missiles start from; it also anchors the
     * question text, the score and points texts and the tutorial's touch animation.
     */
    private final static float MISSILE_START_X = 400;
    private final static float MISSILE_START_Y = CANNON_Y + 65;

    private final static float BOMB_START_BOTTOM = 60;
    /**
     * Per-line start x and start bottom of the bombs, indexed by line id. The outer lines start
     * with their bottom at 60 and the inner ones at 30, so outer bombs begin lower and have a
     * shorter drop. placeBombContactMakers and getFullTimeOfQuestion compute drops from these
     * bottoms, and CityLine gets each bottom minus the bomb height as the start y.
     */
    private final static float[] BOMBS_START_LEFT = { 90, 250, 550, 710 };
    private final static float[] BOMBS_START_BOTTOM = { BOMB_START_BOTTOM, BOMB_START_BOTTOM / 2, BOMB_START_BOTTOM / 2, BOMB_START_BOTTOM };

    /**
     * Walls are WALL_THICKNESS thick and twice WALL_LENGTH long, so they frame an area far larger
     * than the screen and a missile leaving it cannot pass around them.
     */
    private static final float WALL_THICKNESS = 100.0f;
    private static final float WALL_LENGTH = 100000.0f;
    private static final Color BACKGROUND_COLOR = new Color(0.278f, 0.431f, 0.612f);

    /**
     * Box2D collision category shared by the four bombs and the two contact makers.
     */
    private static final short BOMB_COLLISION_CATEGORY = 2;

    // Bomber-specific colors
    private final static Color POINTS_TEXT_COLOR = new Color(1.0f, 0.9f, 0.0f);
    private final static Color SCORE_TEXT_COLOR = new Color(0.67f, 0.67f, 0.56f);

    /**
     * Pairs of text and bar background colours that CityLine.setAnswerColors applies. Default is
     * used before an answer, good for the correct line when it was chosen, wrong for a chosen
     * wrong line, and corrected for the correct line when another line or no line was chosen. The
     * default background has zero alpha.
     */
    private final static Color DEFAULT_ANSWER_TEXT_COLOR = new Color(0.0f, 0.0f, 0.0f, 1.0f);
    private final static Color DEFAULT_ANSWER_BACKGROUND_COLOR = new Color(0.0f, 0.0f, 0.0f, 0.0f);
    private final static Color GOOD_ANSWER_TEXT_COLOR = new Color(1.0f, 1.0f, 1.0f, 1.0f);
    private final static Color GOOD_ANSWER_BACKGROUND_COLOR = new Color(0.43f, 0.72f, 0.26f);
    private final static Color WRONG_ANSWER_TEXT_COLOR = DEFAULT_ANSWER_TEXT_COLOR;
    private final static Color WRONG_ANSWER_BACKGROUND_COLOR = new Color(0.75f, 0.16f, 0.17f);
    private final static Color CORRECTED_ANSWER_TEXT_COLOR = GOOD_ANSWER_TEXT_COLOR;
    private final static Color CORRECTED_ANSWER_BACKGROUND_COLOR = new Color(0.46f, 0.67f, 0.95f);

    // Asset folders of the cities; each holds the building images named <line>_<state>.png
    private final static String[] CITIES_NAMES_IN_ASSETS = {
            "city0",
            };

    // Building states per line: the first ones go to the large atlas, the rest to the small one
    private static final int BUILDINGS_FIRST_STATES_COUNT = 3;
    /**
     * Together with BUILDINGS_FIRST_STATES_COUNT this gives four images per line, states 0 to 3,
     * held in that order in buildingsRegionsLists.
     */
    private static final int BUILDINGS_SECOND_STATES_COUNT = 1;
    /**
     * Number of lines, each with one bomb, one answer and one block of buildings; a question's
     * answer list must hold at least this many entries.
     */
    private static final int LINES_COUNT = 4;

    /**
     * isGameLost compares the average building health of all lines with this value. For example,
     * healths 0.5, 0, 0 and 0.4 average 0.225, which is below 0.25, so the game is lost.
     */
    private final static float HEALTH_LIMIT = 0.25f;

    /**
     * Total duration of one bomb explosion, spread over its frames. With the 7 by 4 tiled image
     * giving 28 tiles, each frame lasts 1500 / 28 = 53 ms by long division. onAnswer also waits
     * this long, plus half a second, after a correct hit.
     */
    private final static long BOMB_EXPLOSION_TIME_MS = 1500;
    /**
     * Scale of the pooled bomb explosion sprites, about 1.33.
     */
    private final static float BOMB_EXPLOSION_SCALE = 2.0f / 1.5f;

    /**
     * Duration of a building explosion; with 6 by 7 = 42 tiles, each frame lasts 2500 / 42 = 59
     * ms. onAnswer includes this time in the wait after a wrong answer or no answer.
     */
    private final static long BUILDING_EXPLOSION_TIME_MS = 2500;
    private final static float BUILDING_EXPLOSION_SCALE = 2;

    /**
     * Fill colours of the city status bar: the first while the game goes on, the second once
     * isGameLost holds.
     */
    private final static Color CITY_STATUS_NORMAL_COLOR = new Color(0.588f, 0.502f, 0.357f);
    private final static Color CITY_STATUS_GAME_OVER_COLOR = new Color(0.647f, 0.267f, 0.125f);

    /**
     * Base falling speed passed to Bomb.startFalling: 0.8 at level 1 and 0.25 more for each level
     * after it, so level 3 gives 1.3. The max treats any level below 1 as level 1.
     */
    private float getBombsVelocityYForLevel(int level) {
        float bonus = Math.max(0, (level - 1)) * (0.25f); // dropping speed
        return 0.8f + bonus;
    }

    /**
     * Handles collisions in preSolve, which Box2D calls for each touching pair before resolving
     * it. A handler can therefore disable the contact for that step, and the objects pass through
     * each other instead of bouncing. Because the same pair can be reported on several steps, each
     * handler checks a state flag before acting.
     */
    private ContactListener contactListener = new ContactListener() {

        // A bomb has reached buildings: the buildings explode and the bomb stops. From the third
        // bomb that lands before any answer, the question counts as unanswered. Points are zeroed,
        // the correct line is shown, the next question is scheduled, and every bomb changes speed
        // by the level's factor.
        private void onBombBuildingContact(Contact contact, Bomb bomb, Buildings building) {
            if(bomb.isActive()) {
                startBuildingExplosion(building);
                bomb.stopFalling(true);
                bombsDropped++;
                if(bombsDropped > 2 && !answered) {
                    answered = true;
                    updatePoints(false, false, bomb);
                    onAnswer(-1, true);
                    for(CityLine line: lines) {
                        line.getBomb().changeFallingSpeed(getFallingSpeedFactor());
                    }
                }
                // Before an answer, a line whose bomb has landed loses its answer text; after an
                // answer, onAnswer has already set the texts.
                if(!answered) {
                    lines[bomb.getLineId()].getAnswerText().setVisible(false);
                }
            }
        }

        // The contact is always disabled, so a missile never bounces off buildings. y grows
        // downward here, as the negative vertical speeds of upward launches show. A fired missile
        // moving down therefore destroys the building it meets and disappears, while one still
        // rising passes through.
        private void onMissileBuildingContact(Contact contact, Missile missile, Buildings building) {
            contact.setEnabled(false);

            if(missile.getBody().getLinearVelocity().y > 0 && missile.isFired()) {
                startBuildingExplosion(building);
                missile.hide();
            }
        }

        // Central answer rule: only the first fired missile that hits a bomb, while no answer is
        // recorded and the tutorial is not showing, counts. answered is set at once so that later
        // contacts are ignored. The line of the hit bomb decides correctness.
        private void onMissileBombContact(Contact contact, Missile missile, Bomb bomb) {
            contact.setEnabled(false);
            if(!answered && missile.isFired() && !isTutorialShown) {
                answered = true;
                boolean isCorrect = bomb.getLineId() == lineWithCorrectAnswer;
                firstContactMaker.hide();
                secondContactMaker.hide();
                // The hit bomb explodes where it is. If it is correct it stops; if it is wrong it
                // keeps falling at the changed speed and will still hit its buildings. Every other
                // bomb that is still active stops and fades without harming anything.
                for(CityLine line: lines) {
                    Bomb currentBomb = line.getBomb();
                    if(currentBomb.getLineId() == bomb.getLineId()) {
                        startBombExplosion(currentBomb.getX() + currentBomb.getWidth() / 2, currentBomb.getY() + currentBomb.getHeight() / 2);
                        if(!isCorrect) {
                            playSound(failExplosionSound);
                            currentBomb.changeFallingSpeed(getFallingSpeedFactor());
                        }
                        else {
                            playSound(successExplosionSound);
                            currentBomb.stopFalling(true);
                        }
                    }
                    else if(currentBomb.isActive()) {
                        currentBomb.stopFalling(false);
                        currentBomb.fade();
                    }

                }

                if(isCorrect) {
                    // If user correctly answers, then we increase extra game progress bar
                    extraGameBar.changeProgress(getExtraGameProgressGain());
                }

                // levelUp holds when a correct answer will fill the level bar; for example,
                // progress 0.9 plus a gain of 0.1 reaches a maximum of 1.
                boolean levelUp = false;
                float levelProgressGain = getLevelProgressGain();
                float levelFinalProgress = levelBar.getProgress() + levelProgressGain;

                if(isCorrect && levelFinalProgress >= levelBar.getMaxProgress()) {
                    levelUp = true;
                }

                if(levelUp == false) { // the combo is not updated on the answer that completes the level
                    // updateCombo gets points before updatePoints changes them, since a wrong hit
                    // negates points further down.
                    int comboBonus = updateCombo(isCorrect, points, getMaxPointsForLevel(level));
                    score += comboBonus;
                    setScore();
                }

                // The next question is scheduled only when no extra game is pending;
                // launchExtraGame is set by the extra bar's onProgressFilled listener in
                // createScene.
                onAnswer(bomb.getLineId(), !launchExtraGame);
                missile.hide();
                if(isCorrect) {
                    // Adding the gain may fill the bar, whose listener then runs onNextLevel.
                    levelBar.changeProgress(getLevelProgressGain());
                }

                // Adds the points to the score for a correct hit and subtracts them for a wrong
                // one.
                updatePoints(isCorrect, true, bomb);

                // When an extra game is pending, its bar is emptied and the flag cleared so that
                // it launches once, and its points are added to the score right away.
                if(launchExtraGame) {
                    extraGameBar.setProgress(0);
                    launchExtraGame = false;
                    int pointsGain = getExtraGamePointsForLevel(level);
                    launchExtraGameDelayed(pointsGain);
                    score += pointsGain;
                    setScore();
                }
            }
        }

        // A fired missile falling onto the cannon explodes at the first contact point. The
        // manifold point is in meters, and scl converts it to pixels in place.
        private void onMissileCannonContact(Contact contact, Missile missile, Cannon cannon) {
            contact.setEnabled(false);

            if(missile.getBody().getLinearVelocity().y > 0 && missile.isFired()) {
                // meters to pixels
                Vector2 v0 = contact.getWorldManifold().getPoints()[0].scl(PIXEL_TO_METER_RATIO_DEFAULT);
                startBombExplosion(v0.x, v0.y);
                missile.hide();
            }
        }

        // The missile disappears on any wall, fired or not, so it cannot leave the play area. The
        // explosion is drawn only for walls marked active; createScene sets only the bottom wall
        // active, so missiles leaving through the sides or the top vanish without an explosion.
        private void onMissileWallContact(Contact contact, Missile missile, Wall wall) {
            contact.setEnabled(false);
            if(wall.isActive() && missile.isFired()) {
                // meters to pixels
                Vector2 v0 = contact.getWorldManifold().getPoints()[0].scl(PIXEL_TO_METER_RATIO_DEFAULT);
                startBombExplosion(v0.x, v0.y);
            }
            missile.hide();
        }

        // Only an active maker changes the bomb's speed, and it is hidden at once.
        private void onBombContactMakerContact(Contact contact, Bomb bomb, ContactMaker contactMaker) {
            contact.setEnabled(false);
            if(contactMaker.isActive()) {
                contactMaker.hide();
                bomb.changeFallingSpeed(getFallingSpeedFactor());
            }
        }

        // Tries the pair in the given order, then once with the objects swapped, since Box2D gives
        // fixtures A and B in no set order. isReverse prevents a second swap, so pairs that have
        // no handler, such as bomb and bomb, end with no action.
        private void choose(Contact contact, Object o1, Object o2, boolean isReverse) {
            boolean isBomb = o1 instanceof Bomb;
            if(isBomb && o2 instanceof Buildings) {
                onBombBuildingContact(contact, (Bomb) o1, (Buildings) o2);
            }
            else {
                boolean isMissile = o1 instanceof Missile;
                if(isMissile && o2 instanceof Buildings) {
                    onMissileBuildingContact(contact, (Missile) o1, (Buildings) o2);
                }
                else if(isMissile && o2 instanceof Bomb) {
                    onMissileBombContact(contact, (Missile) o1, (Bomb) o2);
                }
                else if(isMissile && o2 instanceof Cannon) {
                    onMissileCannonContact(contact, (Missile) o1, (Cannon) o2);
                }
                else if(isMissile && o2 instanceof Wall) {
                    onMissileWallContact(contact, (Missile) o1, (Wall) o2);
                }
                else if(isBomb && o2 instanceof ContactMaker) {
                    onBombContactMakerContact(contact, (Bomb) o1, (ContactMaker) o2);
                }
                else if(!isReverse) {
                    choose(contact, o2, o1, true);
                }
            }
        }

        @Override
        public void beginContact(Contact contact) {
        }

        @Override
        public void endContact(Contact contact) {
        }

        @Override
        public void preSolve(Contact contact, Manifold oldManifold) {
            // Every body in the world must carry a Tag as user data; a body without one fails here
            // with a cast or null error.
            Tag tagA = (Tag) contact.getFixtureA().getBody().getUserData();
            Tag tagB = (Tag) contact.getFixtureB().getBody().getUserData();
            Object o1 = tagA.obj;
            Object o2 = tagB.obj;
            choose(contact, o1, o2, false);
        }

        @Override
        public void postSolve(Contact contact, ContactImpulse impulse) {
        }
    };

    /**
     * decreasingPointsTimerHandler takes one point off per interval while a question is open.
     * nextQuestionTimerHandler holds the last scheduled move to the next question, so that reset
     * and onGameLost can cancel it.
     */
    private TimerHandler decreasingPointsTimerHandler;
    private TimerHandler nextQuestionTimerHandler;

    private Sprite background;
    private FlowingClouds clouds;
    /**
     * One list of building images per line, in state order. loadBuildingsTextures refills these
     * lists in place, and the same list objects are kept for the whole activity.
     */
    private List<List<TextureRegion>> buildingsRegionsLists = new ArrayList<List<TextureRegion>>();

    private Cannon cannon;
    private Wall leftWall;
    private Wall rightWall;
    private Wall topWall;
    private Wall bottomWall;
    // Contact makers are placed on lines of wrong answers and speed up the bomb that reaches them
    private ContactMaker firstContactMaker;
    private ContactMaker secondContactMaker;
    /**
     * Pools of explosion sprites; each explosion returns its sprite to its pool when its animation
     * finishes.
     */
    private AnimationsPool bombExplosionsPool;
    private AnimationsPool buildingExplosionsPool;

    private AligningText pointsText;

    private PointTextsPool pointTextsPool;
    private ProgressIndicator levelBar;
    private ProgressIndicator extraGameBar;

    private AligningLimitedText questionText;

    private Sound buildingExplosionSound;
    private Sound failExplosionSound;
    private Sound successExplosionSound;
    private Sound missileLaunchSound;
    /**
     * Pointer id of the touch that holds the cannon, or -1 when no touch holds it.
     */
    private int missileTouchPointerID = -1;
    private AligningLimitedText levelText;
    private Line answersLine;
    private Sprite levelPlace;
    private ProgressIndicator cityStatusIndicator;

    /**
     * Per-question state shared by the contact handlers and the timers. Once set, answered blocks
     * further answers and stops the point decay; points is what the current question is worth;
     * lineWithCorrectAnswer indexes lines.
     */
    private CityLine[] lines = new CityLine[LINES_COUNT];
    private boolean answered;
    private int points;
    private int lineWithCorrectAnswer;

    /**
     * showNextQuestion sets this to 0, and the third increment before an answer ends the question.
     */
    private int bombsDropped; // number of bombs that hit the buildings

    /**
     * Snapshot written by save and read by load: city, level, score, the progress of both bars and
     * each line's building state number.
     */
    private static class BomberSave extends GameSave {
        private int currentCityId;
        private int level;
        private int score;
        private int[] currentBuildingsState = new int[LINES_COUNT];

        private float levelProgress;
        private float extraGameProgress;
    }

    /**
     * Index into CITIES_NAMES_IN_ASSETS; with a single entry it stays 0.
     */
    private int currentCityId;

    private TextureRegion backgroundTextureRegion;
    private TextureRegion cloudsTextureRegion;
    private TextureRegion bombTextureRegion;
    private TextureRegion bombTrailTextureRegion;
    private TiledTextureRegion bombFadeTextureRegion;
    private TextureRegion missileTextureRegion;
    private TextureRegion cannonBottomTextureRegion;
    private TextureRegion cannonTopTextureRegion;
    private TextureRegion cannonIndCenterTextureRegion;
    private TextureRegion cannonIndDirTextureRegion;
    private TextureRegion cannonIndDiscTextureRegion;
    private TiledTextureRegion bombExplosionTextureRegion;
    private TextureRegion answersBar0TextureRegion;
    private TextureRegion answersBar1TextureRegion;
    private TextureRegion answersBar2TextureRegion;
    private TextureRegion answersBar3TextureRegion;
    private TextureRegion levelPlaceTextureRegion;
    private TextureRegion levelBarPlaceTextureRegion;
    private TextureRegion levelBarIndicatorTextureRegion;
    private TextureRegion levelBarFillingTextureRegion;
    /**
     * Touch area of the cannon in scene pixels; a touch that starts inside it aims by pulling
     * back.
     */
    private RectF cannonRect;
    private TextureRegion extraBarPlaceTextureRegion;
    private TextureRegion extraBarIndicatorTextureRegion;
    private TextureRegion extraBarFillingTextureRegion;
    private TextureRegion cityStatusTextureRegion;
    private Sprite cityStatusBackground;
    private ContinuousProgressBar cityStatusBar;
    private TextureRegion answersBarGlowCorrectTextureRegion;
    private TextureRegion answersBarGlowWrongTextureRegion;
    private Sprite answersBarGlowCorrect;
    private Sprite answersBarGlowWrong;
    private TiledTextureRegion missileFireTextureRegion;
    private TiledTextureRegion buildingExplosionTextureRegion;

    /**
     * loadResources takes these atlases from the main activity's shared pool, by size and index.
     */
    private BuildableBitmapTextureAtlas objectsAndBombFadeTextureAtlas;
    private BuildableBitmapTextureAtlas backgroundAndBarsTextureAtlas;
    private BuildableBitmapTextureAtlas bombExplosionTextureAtlas;
    private BuildableBitmapTextureAtlas buildings0TextureAtlas;
    private BuildableBitmapTextureAtlas buildings1TextureAtlas;
    private BuildableBitmapTextureAtlas animationsTextureAtlas;

    /**
     * Creates one empty image list per line up front, since loadBuildingsTextures clears and
     * refills them by index.
     */
    public BomberActivity(MainActivity mainActivity) {
        super(mainActivity);
        for(int i = 0; i < LINES_COUNT; i++) {
            buildingsRegionsLists.add(new ArrayList<TextureRegion>());
        }
    }

    @Override
    public GameTag getTag() {
        return GameTag.BOMBER;
    }

    /**
     * Fills each line's list with the states of city cityId in state order, from files
     * "<city>/<line>_<state>.png". States 0 to 2 go to the large atlas and state 3 to the small
     * one. Atlas sources and lists are cleared first so reloading a city replaces its images
     * instead of adding to them. The atlases must already have been obtained in loadResources.
     * When buildAtlases is false the atlases are not built here.
     */
    private void loadBuildingsTextures(int cityId, boolean buildAtlases) {
        // The factory's asset base path is static, so it is set again here, as this method also
        // runs outside loadResources.
        BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/bomber/");
        // Clearing drops the previous city's sources; without it, a reload would pack both cities
        // into the same atlases.
        buildings0TextureAtlas.clearTextureAtlasSources();
        buildings1TextureAtlas.clearTextureAtlasSources();

        for(int i = 0; i < LINES_COUNT; i++) {
            buildingsRegionsLists.get(i).clear();
            for(int j = 0; j < BUILDINGS_FIRST_STATES_COUNT; j++) {
                buildingsRegionsLists.get(i).add(
                        BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildings0TextureAtlas, assets, CITIES_NAMES_IN_ASSETS[cityId] + "/" + i + "_"
                                + j + ".png"));
            }
            for(int j = BUILDINGS_FIRST_STATES_COUNT; j < BUILDINGS_FIRST_STATES_COUNT + BUILDINGS_SECOND_STATES_COUNT; j++) {
                buildingsRegionsLists.get(i).add(
                        BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildings1TextureAtlas, assets, CITIES_NAMES_IN_ASSETS[cityId] + "/" + i + "_"
                                + j + ".png"));
            }
        }

        // A build failure is logged and otherwise ignored.
        if(buildAtlases) {
            try {
                buildings0TextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
                buildings1TextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
            }
            catch(ITextureAtlasBuilder.TextureAtlasBuilderException e) {
                Debug.e(e);
            }
        }
    }

    @Override
    public void loadResources(boolean buildAtlases) {
        // Atlases must be obtained before loadBuildingsTextures, which fills two of them. Regions
        // are only added here; they are packed when buildAtlases is true, and otherwise the
        // atlases are left unbuilt.
        BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/bomber/");

        this.objectsAndBombFadeTextureAtlas = this.mainActivity.getTextureAtlasesPool().obtainMediumAtlas(2);
        this.backgroundAndBarsTextureAtlas = this.mainActivity.getTextureAtlasesPool().obtainMediumAtlas(0);
        this.bombExplosionTextureAtlas = this.mainActivity.getTextureAtlasesPool().obtainMediumAtlas(1);
        this.buildings0TextureAtlas = this.mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
        this.buildings1TextureAtlas = this.mainActivity.getTextureAtlasesPool().obtainSmallAtlas(0);
        this.animationsTextureAtlas = this.mainActivity.getTextureAtlasesPool().obtainLargeAtlas(1);

        loadBuildingsTextures(currentCityId, buildAtlases);

        this.backgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.backgroundAndBarsTextureAtlas, this.assets,
                "background.png");
        this.cloudsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.backgroundAndBarsTextureAtlas, this.assets,
                "clouds.png");
        this.levelPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.backgroundAndBarsTextureAtlas, this.assets,
                "level_place.png");
        this.levelBarPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.backgroundAndBarsTextureAtlas, this.assets,
                "level_bar_place.png");
        this.levelBarIndicatorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.backgroundAndBarsTextureAtlas,
                this.assets, "level_bar_indicator.png");
        this.levelBarFillingTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.backgroundAndBarsTextureAtlas, this.assets,
                "level_bar_filling.png");
        this.extraBarPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.backgroundAndBarsTextureAtlas, this.assets,
                "extra_bar_place.png");
        this.extraBarIndicatorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.backgroundAndBarsTextureAtlas,
                this.assets, "extra_bar_indicator.png");
        this.extraBarFillingTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.backgroundAndBarsTextureAtlas, this.assets,
                "extra_bar_filling.png");
        this.cityStatusTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.backgroundAndBarsTextureAtlas, this.assets,
                "city_status.png");
        this.answersBar0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas, this.assets,
                "answers_bar0.png");
        this.answersBar1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas, this.assets,
                "answers_bar1.png");
        this.answersBar2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas, this.assets,
                "answers_bar2.png");
        this.answersBar3TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas, this.assets,
                "answers_bar3.png");
        this.bombTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas, this.assets, "bomb.png");
        this.missileTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas, this.assets,
                "missile.png");
        this.cannonBottomTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas, this.assets,
                "cannon_bottom.png");
        this.cannonTopTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas, this.assets,
                "cannon_top.png");
        this.cannonIndCenterTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas, this.assets,
                "cannon_ind_center.png");
        this.cannonIndDirTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas, this.assets,
                "cannon_ind_dir.png");
        this.cannonIndDiscTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas, this.assets,
                "cannon_ind_disc.png");
        this.bombTrailTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas, this.assets,
                "bomb_trail.png");
        this.answersBarGlowCorrectTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas,
                this.assets, "answers_bar_glow_correct.png");
        this.answersBarGlowWrongTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.objectsAndBombFadeTextureAtlas,
                this.assets, "answers_bar_glow_wrong.png");

        // Tiled images are split by columns, then rows: 19 by 1 frames for the bomb fade, 7 by 4
        // for the bomb explosion, 2 by 8 for the missile fire and 6 by 7 for the building
        // explosion.
        this.bombFadeTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(this.objectsAndBombFadeTextureAtlas,
                this.assets,
                "bomb_fade.png", 19, 1);
        this.bombExplosionTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(this.bombExplosionTextureAtlas, this.assets,
                "bomb_explosion.png", 7, 4);

        this.missileFireTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(this.animationsTextureAtlas, this.assets,
                "missile_fire.png", 2, 8);
        this.buildingExplosionTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(this.animationsTextureAtlas,
                this.assets,
                "building_explosion.png", 6, 7);

        if(buildAtlases) {
            try {
                this.objectsAndBombFadeTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
                this.backgroundAndBarsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
                this.bombExplosionTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
                this.animationsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
            }
            catch(ITextureAtlasBuilder.TextureAtlasBuilderException e) {
                Debug.e(e);
            }
        }

        // Sounds load from sfx/bomber/. An IOException is only logged, and it leaves the failing
        // sound and every sound after it unset.
        SoundFactory.setAssetBasePath("sfx/bomber/");
        try {
            successExplosionSound = SoundFactory.createSoundFromAsset(this.engine.getSoundManager(), this.mainActivity, "success_bomber.ogg");
            failExplosionSound = SoundFactory.createSoundFromAsset(this.engine.getSoundManager(), this.mainActivity, "fail_bomber.ogg");
            buildingExplosionSound = SoundFactory.createSoundFromAsset(this.engine.getSoundManager(), this.mainActivity, "building_explosion.ogg");
            missileLaunchSound = SoundFactory.createSoundFromAsset(this.engine.getSoundManager(), this.mainActivity, "missile_launch.ogg");
        }
        catch(IOException e) {
            Debug.e(e);
        }

        // The base class loads its own resources after these.
        super.loadResources(buildAtlases);
    }

    @Override
    protected void onRestartBeforeStart() {
        // With only one city the building images never change, so a restart does not reload them.
        if(CITIES_NAMES_IN_ASSETS.length > 1) {
            loadBuildingsTextures(currentCityId, true);
        }
    }

    @Override
    protected void prestart() {
        super.prestart();

        // The contact listener is set through runOnUpdateThread, so the change happens on the
        // thread that steps the physics world.
        this.mainActivity.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                physicsWorld.setContactListener(contactListener);
            }
        });
    }

    @Override
    public void start() {
        super.start();

        this.mainActivity.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                physicsWorld.setContactListener(contactListener);
                // Once the listener is in place, an already lost city shows the result dialog;
                // otherwise the first question starts.
                checkHealthAndProceed(false);
            }
        });
    }

    @Override
    protected void clean() {
        // Stop bombs & clouds
        for(CityLine line: lines) {
            // Stops every bomb, and then the clouds, so nothing keeps moving once the game is
            // left.
            line.getBomb().stopFalling(true);
        }
        clouds.stopFlowing();
    }

    @Override
    public void cleanResources() {
        super.cleanResources();
        clean();
    }

    @Override
    public void reset() {
        // Puts the city back to its starting state: all buildings are repaired, answers are hidden
        // in default colours, fading stops and explosions are recycled. Any pending next question
        // is cancelled, the bars are emptied, and level, points and score go back to 1, 0 and 0.
        // The base reset runs last, after this state is cleared.
        currentCityId = 0;

        for(CityLine line: lines) {
            line.getBuildings().resetBuildings();

            line.setAnswerColors(DEFAULT_ANSWER_TEXT_COLOR, DEFAULT_ANSWER_BACKGROUND_COLOR);
            line.getAnswerText().setVisible(false);
            line.getBomb().stopFading();
        }

        bombExplosionsPool.recycleAllItems();
        buildingExplosionsPool.recycleAllItems();
        gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);
        clouds.startFlowing();

        hideAnswersBarGlow();
        extraGameBar.setProgress(0);
        levelBar.setProgress(0);

        updateCityStatus();

        // cannon.clean and the -1 pointer id drop any missile or aiming left over from the last
        // game.
        cannon.clean();
        level = 1;
        points = 0;
        score = 0;
        setLevel();
        setScore();
        setPoints();
        questionText.setText("");
        missileTouchPointerID = -1;
        pointTextsPool.recycleAllItems();

        super.reset();
    }

    @Override
    public GameSave save() {
        // Records progress between questions; the bombs, the missiles and the current question are
        // not part of it.
        BomberSave save = new BomberSave();
        save.currentCityId = this.currentCityId;
        save.level = this.level;
        save.score = score;
        save.levelProgress = levelBar.getProgress();
        save.extraGameProgress = extraGameBar.getProgress();
        for(int i = 0; i < LINES_COUNT; ++i) {
            save.currentBuildingsState[i] = lines[i].getBuildings().getCurrentBuildingsNumber();
        }
        return save;
    }

    @Override
    public void load(GameSave save) {
        // Only a BomberSave can be loaded; any other save type throws IllegalArgumentException
        // before anything changes.
        if(save instanceof BomberSave == false) {
            throw new IllegalArgumentException();
        }

        BomberSave bomberSave = (BomberSave) save;
        this.currentCityId = bomberSave.currentCityId;
        // Building images are reloaded only when the save asks for it; the state numbers applied
        // below index into whichever images are loaded.
        if(bomberSave.isLoadTextures()) {
            loadBuildingsTextures(currentCityId, true);
        }
        level = bomberSave.level;
        score = bomberSave.score;
        setLevel();
        setScore();
        levelBar.setProgress(bomberSave.levelProgress);
        extraGameBar.setProgress(bomberSave.extraGameProgress);
        for(int i = 0; i < LINES_COUNT; ++i) {
            lines[i].getBuildings().setCurrentBuildingsNumber(bomberSave.currentBuildingsState[i]);
        }
        // Recomputes the status bar from the restored buildings.
        updateCityStatus();
    }

    @Override
    public Scene createScene() {
        // Needs loadResources to have run, as every sprite uses its regions. Touch-area binding on
        // down and move keeps a touch area receiving the moves of a touch that started on it.
        this.gameScene = new Scene();
        this.gameScene.setBackground(new Background(BACKGROUND_COLOR));
        this.gameScene.setOnSceneTouchListener(this);
        this.gameScene.setTouchAreaBindingOnActionMoveEnabled(true);
        this.gameScene.setTouchAreaBindingOnActionDownEnabled(true);

        // Init layers
        for(int i = 0; i < SENTINEL_LAYER; i++) {
            this.gameScene.attachChild(new Entity());
        }

        // Background
        this.background = new Sprite(0, PausableGameActivity.CAMERA_HEIGHT - this.backgroundTextureRegion.getHeight(), this.backgroundTextureRegion, vboManager);
        this.gameScene.getChildByIndex(BACKGROUND_LAYER).attachChild(this.background);

        // Clouds
        float cloudsY = this.answersBar0TextureRegion.getHeight() + 10;
        this.clouds = new FlowingClouds(0, cloudsY, 20, this.cloudsTextureRegion, vboManager);
        this.clouds.startFlowing();
        this.gameScene.getChildByIndex(BACKGROUND_LAYER).attachChild(this.clouds);

        // Walls
        this.leftWall = new Wall(-this.missileTextureRegion.getWidth() - 100, -WALL_LENGTH, WALL_THICKNESS, WALL_LENGTH * 2, this.vboManager,
                this.gameScene.getChildByIndex(BUILDINGS_LAYER), engine, physicsWorld, getTag());
        this.rightWall = new Wall(PausableGameActivity.CAMERA_WIDTH + this.missileTextureRegion.getWidth(), -WALL_LENGTH, WALL_THICKNESS, WALL_LENGTH * 2, this.vboManager,
                this.gameScene.getChildByIndex(BUILDINGS_LAYER), engine, physicsWorld, getTag());
        this.topWall = new Wall(-WALL_LENGTH, -this.missileTextureRegion.getHeight() - 100, 2 * WALL_LENGTH, WALL_THICKNESS, this.vboManager,
                this.gameScene.getChildByIndex(BUILDINGS_LAYER), engine, physicsWorld, getTag());
        this.bottomWall = new Wall(-WALL_LENGTH, BOTTOM_BAR_Y + 10, 2 * WALL_LENGTH, WALL_THICKNESS, this.vboManager,
                this.gameScene.getChildByIndex(BUILDINGS_LAYER), engine, physicsWorld, getTag());
        this.bottomWall.setActive(true);

        // A tenth of a line's width is kept free beside each answer text; with an 800-wide camera,
        // a line is 200 pixels and the margin 20.
        float answerTextMarginX = 0.1f * (PausableGameActivity.CAMERA_WIDTH / LINES_COUNT);

        // The contact makers are 200 by 48 rectangles in the bomb collision category;
        // placeBombContactMakers moves them for each question.
        this.firstContactMaker = new ContactMaker(new Rectangle(0, 0, 200, 48, this.vboManager), BOMB_COLLISION_CATEGORY, this.gameScene
                .getChildByIndex(BOMBS_LAYER), engine, physicsWorld, getTag());
        this.secondContactMaker = new ContactMaker(new Rectangle(0, 0, 200, 48, this.vboManager), BOMB_COLLISION_CATEGORY, this.gameScene
                .getChildByIndex(BOMBS_LAYER), engine, physicsWorld, getTag());

        this.bombExplosionsPool = new AnimationsPool(this.bombExplosionTextureRegion, vboManager, this.gameScene.getChildByIndex(ANIMATIONS_LAYER),
                BOMB_EXPLOSION_SCALE);
        this.buildingExplosionsPool = new AnimationsPool(this.buildingExplosionTextureRegion, vboManager, this.gameScene
                .getChildByIndex(ANIMATIONS_LAYER), BUILDING_EXPLOSION_SCALE);

        DestroyableBuildings[] buildings = new DestroyableBuildings[LINES_COUNT];
        Bomb[] bombs = new Bomb[LINES_COUNT];

        // Each line's buildings are centred in the line using the width of state 0, with their
        // bottom on BOTTOM_BAR_Y. Bombs are created at the line centre at y 30, and each gets its
        // own copy of the fade animation region.
        for(int i = 0; i < LINES_COUNT; i++) {
            buildings[i] = new DestroyableBuildings(i, getLineWidth() * i + getLineWidth() / 2 - buildingsRegionsLists.get(i).get(0).getWidth() / 2,
                    BOTTOM_BAR_Y, buildingsRegionsLists.get(i), this.vboManager, this.gameScene.getChildByIndex(BUILDINGS_LAYER), engine,
                    physicsWorld);

            bombs[i] = new Bomb(i, getLineWidth() * i + getLineWidth() / 2, 30, this.bombTextureRegion, this.bombTrailTextureRegion,
                    this.bombFadeTextureRegion.deepCopy(), this.vboManager, BOMB_COLLISION_CATEGORY, this.gameScene.getChildByIndex(BOMBS_LAYER),
                    engine, physicsWorld);
        }

        // Touch area of the cannon, a margin around the indicator disc
        float cannonRectX = MISSILE_START_X - (this.cannonIndDiscTextureRegion.getWidth()) / 2 - 10;
        float cannonRectY = MISSILE_START_Y - 10;
        // RectF takes left, top, right and bottom, so these two values are the right and bottom
        // edges. The area is the disc's width plus 20, centred on MISSILE_START_X, and runs from
        // 10 above MISSILE_START_Y to 10 below the disc's height under that point.
        float cannonRectW = cannonRectX + this.cannonIndDiscTextureRegion.getWidth() + 20;
        float cannonRectH = cannonRectY + this.cannonIndDiscTextureRegion.getHeight() + 20;

        this.cannonRect = new RectF(cannonRectX, cannonRectY, cannonRectW, cannonRectH);

        // The cannon's bottom sprite is centred on MISSILE_START_X, and missiles start at
        // MISSILE_START_X, MISSILE_START_Y.
        this.cannon = new Cannon(MISSILE_START_X - this.cannonBottomTextureRegion.getWidth() / 2, CANNON_Y, MISSILE_START_X, MISSILE_START_Y,
                this.cannonBottomTextureRegion, this.cannonTopTextureRegion, this.missileTextureRegion, this.missileFireTextureRegion, vboManager,
                this.gameScene.getChildByIndex(CANNON_LAYER), engine, physicsWorld);
        this.cannon.setIndicator(this.cannonIndCenterTextureRegion, this.cannonIndDirTextureRegion, this.cannonIndDiscTextureRegion, this.vboManager);

        Font font = this.mainActivity.getFont();

        // The question text is limited to the gap between the start positions of the two inner
        // bombs minus one bomb width, and to 40 pixels of height. It shrinks to fit, but never
        // below half scale.
        questionText = new AligningLimitedText(MISSILE_START_X, this.answersBar0TextureRegion.getHeight() + 30, font, 0.95f, " ", 100,
                HorizontalAlign.CENTER, VerticalAlign.CENTER, this.vboManager);
        questionText.setMaxWidth(BOMBS_START_LEFT[2] - BOMBS_START_LEFT[1] - this.bombTextureRegion.getWidth());
        questionText.setMaxHeight(40);
        questionText.setMinScale(0.5f);

        this.gameScene.getChildByIndex(TEXTS_LAYER).attachChild(questionText);

        Sprite[] answersBars = new Sprite[LINES_COUNT];
        TextureRegion[] answersBarsTextureRegions = new TextureRegion[] { this.answersBar0TextureRegion, this.answersBar1TextureRegion,
                this.answersBar2TextureRegion, this.answersBar3TextureRegion };
        // The four answer bars are laid side by side from x 0, one line width apart.
        float x = 0;
        for(int i = 0; i < LINES_COUNT; ++i) {
            answersBars[i] = new Sprite(x, 0, answersBarsTextureRegions[i], vboManager);
            this.gameScene.getChildByIndex(HUD_LAYER).attachChild(answersBars[i]);
            x += getLineWidth();
        }

        AligningLimitedText[] answersTexts = new AligningLimitedText[LINES_COUNT];
        // Answer texts are centred in their bars and start hidden. Each is capped at the line
        // width minus the margin and at 80% of the bar height.
        x = getLineWidth() / 2;

        for(int i = 0; i < LINES_COUNT; i++) {
            answersTexts[i] = new AligningLimitedText(x, this.answersBar0TextureRegion.getHeight() / 2, font, 0.7f, "", 100,
                    HorizontalAlign.CENTER, VerticalAlign.CENTER, this.vboManager);
            answersTexts[i].setMaxWidth(getLineWidth() - answerTextMarginX);
            answersTexts[i].setMaxHeight(this.answersBar0TextureRegion.getHeight() * 0.8f);
            answersTexts[i].setColor(Color.BLACK);

            answersTexts[i].setVisible(false);
            this.gameScene.getChildByIndex(TEXTS_LAYER).attachChild(answersTexts[i]);
            x += getLineWidth();
        }

        for(int i = 0; i < LINES_COUNT; i++) {
            // Each CityLine bundles one line's bomb, buildings, answer text and bar. Its bomb
            // start y is the start bottom minus the bomb height, so the bomb's bottom begins at
            // BOMBS_START_BOTTOM.
            lines[i] = new CityLine(i, bombs[i], buildings[i], answersTexts[i], answersBars[i], BOMBS_START_LEFT[i], BOMBS_START_BOTTOM[i]
                    - this.bombTextureRegion.getHeight());
        }

        float glowX;
        float glowY;
        float glowHeight;
        float glowSpriteY;

        // Both glow sprites are centred horizontally, placed half their height below the answers
        // bar and scaled by 2. hideAnswersBarGlow hides them until onAnswer shows one of them.
        glowX = (PausableGameActivity.CAMERA_WIDTH - this.answersBarGlowCorrectTextureRegion.getWidth()) / 2;
        glowY = answersBars[0].getY() + answersBars[0].getHeight();
        glowHeight = this.answersBarGlowCorrectTextureRegion.getHeight();
        glowSpriteY = glowY + glowHeight / 2;
        this.answersBarGlowCorrect = new Sprite(glowX, glowSpriteY, this.answersBarGlowCorrectTextureRegion, vboManager);
        this.answersBarGlowCorrect.setScale(2);
        this.gameScene.getChildByIndex(BUILDINGS_LAYER).attachChild(this.answersBarGlowCorrect);

        glowX = (PausableGameActivity.CAMERA_WIDTH - this.answersBarGlowWrongTextureRegion.getWidth()) / 2;
        glowY = answersBars[0].getY() + answersBars[0].getHeight();
        glowHeight = this.answersBarGlowWrongTextureRegion.getHeight();
        glowSpriteY = glowY + glowHeight / 2;
        this.answersBarGlowWrong = new Sprite(glowX, glowSpriteY, this.answersBarGlowWrongTextureRegion, vboManager);
        this.answersBarGlowWrong.setScale(2);
        this.gameScene.getChildByIndex(BUILDINGS_LAYER).attachChild(this.answersBarGlowWrong);

        hideAnswersBarGlow();

        // Line
        float y = answersBars[0].getY() + answersBars[0].getHeight();
        // A 3-pixel black line runs under the answers bars; its y also places the progress bars.
        this.answersLine = new Line(0, y, PausableGameActivity.CAMERA_WIDTH, y, 3, this.vboManager);
        this.answersLine.setColor(0, 0, 0, 1);
        this.gameScene.getChildByIndex(HUD_LAYER).attachChild(this.answersLine);

        // Score & points
        float scY = questionText.getY() + questionText.getMaxHeight() * 1.5f;
        // Score and points sit side by side under the question. The score is right-aligned and
        // ends at MISSILE_START_X; the points are left-aligned, starting a tenth of the question
        // width to the right of it.
        this.scoreText = new AligningText(MISSILE_START_X, scY, font, 0.7f, " ", 10, HorizontalAlign.RIGHT, VerticalAlign.TOP,
                vboManager);
        this.scoreText.setColor(SCORE_TEXT_COLOR);
        this.gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreText);

        this.pointsText = new AligningText(MISSILE_START_X + questionText.getMaxWidth() / 10, scY, font, 0.7f, " ", 10,
                HorizontalAlign.LEFT, VerticalAlign.TOP, vboManager);
        this.pointsText.setColor(POINTS_TEXT_COLOR);
        this.gameScene.getChildByIndex(HUD_LAYER).attachChild(pointsText);

        this.pointTextsPool = new PointTextsPool(this.gameScene.getChildByIndex(TEXTS_LAYER), font, 0.7f, vboManager,
                mainActivity);

        // The extra game bar fills from correct answers and drains over time. Once it is full, its
        // listener sets launchExtraGame, which onMissileBombContact checks.
        Progressometer progressometer = new Progressometer(0, y + 10, this.extraBarPlaceTextureRegion, this.extraBarIndicatorTextureRegion,
                this.extraBarFillingTextureRegion, HorizontalAlign.LEFT, vboManager, mainActivity.getWidthRatio(), mainActivity.getHeightRatio());
        extraGameBar = new ProgressIndicator(progressometer, engine, gameScene);
        // The rate is a tenth of the per-second loss, with 0.1 as the second value, which keeps
        // the loss per second the same if that value is the step in seconds.
        extraGameBar.setChangingRate(getExtraGameProgressLossPerSecond() / 10, 0.1f);
        extraGameBar.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {

            @Override
            public void onProgressChanged(float progress) {
            }

            @Override
            public void onProgressFilled() {
                launchExtraGame = true;
            }
        });
        this.gameScene.getChildByIndex(HUD_LAYER).attachChild(progressometer);

        // The level bar sits at the right edge, at the same height as the extra bar. When it is
        // full it calls onNextLevel, which empties it again.
        Progressometer levelProgressometer = new Progressometer(PausableGameActivity.CAMERA_WIDTH - this.levelBarPlaceTextureRegion.getWidth(), progressometer.getY(),
                this.levelBarPlaceTextureRegion, this.levelBarIndicatorTextureRegion, this.levelBarFillingTextureRegion, HorizontalAlign.RIGHT,
                vboManager, mainActivity.getWidthRatio(), mainActivity.getHeightRatio());

        levelBar = new ProgressIndicator(levelProgressometer, engine, gameScene);
        levelBar.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
            @Override
            public void onProgressChanged(float progress) {
            }

            @Override
            public void onProgressFilled() {
                onNextLevel();
            }
        });
        this.gameScene.getChildByIndex(HUD_LAYER).attachChild(levelProgressometer);

        // A plate under the level bar shows the level number: up to 3 characters, scaled to fit
        // within 70% of its width and 50% of its height.
        this.levelPlace = new Sprite(PausableGameActivity.CAMERA_WIDTH - this.levelPlaceTextureRegion.getWidth(), levelProgressometer.getY() + this.levelBarPlaceTextureRegion.getHeight()
                + 5, this.levelPlaceTextureRegion, vboManager);
        this.gameScene.getChildByIndex(HUD_LAYER).attachChild(levelPlace);

        levelText = new AligningLimitedText(levelPlace.getX() + levelPlace.getWidth() / 2, levelPlace.getY() + levelPlace.getHeight() / 2, font,
                2, "", 3, HorizontalAlign.CENTER, VerticalAlign.CENTER, this.vboManager);
        levelText.setMaxWidth(levelPlace.getWidth() * 0.7f);
        levelText.setMaxHeight(levelPlace.getHeight() * 0.5f);

        this.gameScene.getChildByIndex(HUD_LAYER).attachChild(levelText);

        // Status of cities progress bar
        float cityStatusX = 0;
        // The city status bar fills a 22 by 113 pixel area inside its frame, offset by 5 and 3.
        // The bar is attached before the frame, so the frame draws over it. Its indicator runs
        // from 0 to 1 and shows damage, which is one minus health.
        float cityStatusY = progressometer.getY() + this.extraBarPlaceTextureRegion.getHeight() + 20;
        this.cityStatusBackground = new Sprite(cityStatusX, cityStatusY, this.cityStatusTextureRegion, vboManager);
        float cityStatusProgressX = cityStatusBackground.getX() + 5;
        float cityStatusProgressY = cityStatusBackground.getY() + 3;
        float cityStatusProgressW = 22;
        float cityStatusProgressH = 113;
        this.cityStatusBar = new ContinuousProgressBar(cityStatusProgressX, cityStatusProgressY, cityStatusProgressW, cityStatusProgressH, this.vboManager, false);
        this.cityStatusBar.setProgressColor(CITY_STATUS_NORMAL_COLOR);
        this.cityStatusIndicator = new ProgressIndicator(cityStatusBar, engine, gameScene);
        this.cityStatusIndicator.setMaxProgress(1);
        this.gameScene.getChildByIndex(HUD_LAYER).attachChild(this.cityStatusBar);
        this.gameScene.getChildByIndex(HUD_LAYER).attachChild(this.cityStatusBackground);

        // Registering the physics world makes it step with the scene's updates.
        this.gameScene.registerUpdateHandler(physicsWorld);

        // Repeats every interval; showNextQuestion replaces the 60 seconds here before each
        // question. Points drop by one per tick, never below 0, and stop dropping once answered is
        // set.
        this.decreasingPointsTimerHandler = new TimerHandler(60, true, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {
                if(!answered) {
                    points = Math.max(0, points - 1);
                    setPoints();
                }
            }
        });
        gameScene.registerUpdateHandler(decreasingPointsTimerHandler);

        return this.gameScene;
    }

    @Override
    protected String getMusicFilename() {
        return GameTag.INVADERS.toString().toLowerCase(Locale.US) + ".ogg";
    }

    private void setLevel() {
        this.levelText.setText(String.valueOf(level));
    }

    private void setPoints() {
        // Positive points show with a plus sign; zero and negative values show as String.valueOf
        // gives them, such as 0 or -5.
        this.pointsText.setText((points > 0 ? "+" : "") + String.valueOf(points));
    }

    private float getLineWidth() {
        // Width of each of the four equal lines; an 800-wide camera gives 200.
        return PausableGameActivity.CAMERA_WIDTH / LINES_COUNT;
    }

    private float getFallingSpeedFactor() {
        // Factor applied to bomb speed after contacts and answers. It is 8 divided by the base
        // speed, so base speed times factor is 8 at every level; level 1 gives 8 / 0.8 = 10.
        return 8.0f / getBombsVelocityYForLevel(level);
    }

    private float getFallingTime(int lineId) {
        // Estimated seconds until the line's bomb reaches the bottom bar at the changed speed. The
        // pixels from the bomb's bottom down to BOTTOM_BAR_Y are converted to meters and divided
        // by base speed times factor, which is always 8. For example, a 160-pixel drop at 32
        // pixels per meter takes 5 m / 8 = 0.625 s.
        Bomb bomb = lines[lineId].getBomb();
        float distance = BOTTOM_BAR_Y - bomb.getY() - bomb.getHeight();
        float velocity = getBombsVelocityYForLevel(level) * getFallingSpeedFactor();
        float result = (distance / PIXEL_TO_METER_RATIO_DEFAULT) / velocity;
        return result;
    }

    private void updatePoints(boolean isCorrect, boolean isCorrectShown, Bomb bomb) {
        // Settles how the current points count: kept and added for a correct hit, negated and so
        // subtracted for a wrong hit, and zeroed when the bombs landed without a shot. The score
        // never goes below 0, so losing 5 points from a score of 3 leaves 0.
        points = isCorrect ? points : isCorrectShown ? -points : 0;

        setPoints();
        score = Math.max(0, score + points);
        setScore();

        // show the gained or lost points next to the bomb
        if(points != 0) {
            float x = (bomb.getX() + bomb.getWidth() / 2 + ((bomb.getLineId() < LINES_COUNT / 2 ? 1 : -1) * 2 * bomb.getWidth()));
            pointTextsPool.showPointsText(x, bomb.getY() + bomb.getHeight(), points);
        }
    }

    /**
     * Plays one pooled explosion centred on the given pixel point; the sprite goes back to the
     * pool when its single run ends.
     */
    private void startBombExplosion(float x, float y) {

        AnimatedSprite explosion = bombExplosionsPool.obtainPoolItem();

        explosion.setPosition(x - explosion.getWidthScaled() / 2, y - explosion.getHeightScaled() / 2);
        explosion.setVisible(true);
        explosion.animate(BOMB_EXPLOSION_TIME_MS / explosion.getTileCount(), false, new AnimatedSprite.IAnimationListener() {
            @Override
            public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {

            }

            @Override
            public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {

            }

            @Override
            public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {

            }

            @Override
            public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
                bombExplosionsPool.recyclePoolItem(pAnimatedSprite);
            }
        });
    }

    private void updateCityStatus() {
        // Sets the status bar to damage, 1 minus average health, and switches it to the game over
        // colour once health is below HEALTH_LIMIT.
        cityStatusIndicator.setProgress(1 - getHealth());
        if(isGameLost()) {
            cityStatusBar.setProgressColor(CITY_STATUS_GAME_OVER_COLOR);
        }
        else {
            cityStatusBar.setProgressColor(CITY_STATUS_NORMAL_COLOR);
        }
    }

    private void startBuildingExplosion(final Buildings building) {
        // Plays the explosion sound and a vibration, then shows a pooled explosion centred on the
        // building horizontally and aligned with its bottom.
        playSound(buildingExplosionSound);
        this.mainActivity.vibrate();

        AnimatedSprite explosion = buildingExplosionsPool.obtainPoolItem();

        explosion.setPosition(building.getX() + building.getWidth() / 2 - explosion.getWidthScaled() / 2, building.getY() + building.getHeight()
                - explosion.getHeightScaled());
        explosion.setVisible(true);
        explosion.animate(BUILDING_EXPLOSION_TIME_MS / explosion.getTileCount(), false, new AnimatedSprite.IAnimationListener() {
            private boolean destroyed = false;

            @Override
            public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {

            }

            @Override
            public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
                // The buildings are damaged once, on the first frame past 66% of the animation. Of
                // 42 frames that is frame 28, since 28 / 42 is 0.667 while 27 / 42 is 0.643. The
                // destroyed flag belongs to this listener, so each explosion damages only once,
                // and nothing is destroyed while the tutorial shows.
                if(!isTutorialShown) {
                    if(!destroyed && ((float) pNewFrameIndex / pAnimatedSprite.getTileCount() > 0.66f)) {
                        destroyed = true;
                        building.getParentBuildings().destroyBuildings();
                        updateCityStatus();
                    }
                }
            }

            @Override
            public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {

            }

            @Override
            public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
                buildingExplosionsPool.recyclePoolItem(pAnimatedSprite);
            }
        });
    }

    private void hideAnswersBarGlow() {
        this.answersBarGlowCorrect.setVisible(false);
        this.answersBarGlowWrong.setVisible(false);
    }

    private float getHealth() {
        // Average of the building health of all lines: the sum is divided by the number of lines,
        // 4.
        float health = 0;
        for(CityLine line: lines) {
            health += line.getBuildings().getHealth();
        }
        health /= lines.length;
        return health;
    }

    private void checkHealthAndProceed(boolean afterBombExplosion) {
        // Called at start and by the next-question timer: a lost city ends the game with the
        // result dialog; otherwise a new question starts.
        if(isGameLost()) {
            onGameLost(afterBombExplosion);
        }
        else {
            showNextQuestion();
        }
    }

    private void placeBombContactMakers(int indexLine2Exclude) {
        // get randomly two line indexes
        List<Integer> indexes = new ArrayList<Integer>();
        for(int i = 0; i < LINES_COUNT; i++) {
            indexes.add(i);
        }
        indexes.remove((Integer) indexLine2Exclude);
        Collections.shuffle(indexes);

        // y - destination place
        float firstY = BOMBS_START_BOTTOM[indexes.get(0)];
        firstY = (BOTTOM_BAR_Y - firstY) * 0.35f + 60;
        float secondY = BOMBS_START_BOTTOM[indexes.get(1)];
        secondY = (BOTTOM_BAR_Y - secondY) * 0.65f + 60;
        firstContactMaker.place(indexes.get(0) * PausableGameActivity.CAMERA_WIDTH / LINES_COUNT, firstY);
        // Each maker keeps its line index as user data, which getFullTimeOfQuestion reads.
        firstContactMaker.setUserData(indexes.get(0));
        secondContactMaker.place(indexes.get(1) * PausableGameActivity.CAMERA_WIDTH / LINES_COUNT, secondY);
        secondContactMaker.setUserData(indexes.get(1));
    }

    private void onAnswer(int answerIndex, boolean withScheduledNewQuestion) {
        // Colours the answers after a result. answerIndex is the chosen line, or -1 when the bombs
        // landed with no choice. Since -1 matches no line, only the correct line stays shown, in
        // corrected colours. The repetition record is updated once, from the correct line's
        // branch, and counts as known only when that line was chosen.
        for(int i = 0; i < LINES_COUNT; ++i) {
            if(i == lineWithCorrectAnswer) {
                if(i == answerIndex) {
                    // Correct answer was selected
                    lines[i].setAnswerColors(GOOD_ANSWER_TEXT_COLOR, GOOD_ANSWER_BACKGROUND_COLOR);
                    this.answersBarGlowCorrect.setVisible(true);

                    updateRepetitionInDB(currentQuestion, true);
                } else {
                    // Wrong answer, corrected answer highlighted
                    lines[i].setAnswerColors(CORRECTED_ANSWER_TEXT_COLOR, CORRECTED_ANSWER_BACKGROUND_COLOR);

                    updateRepetitionInDB(currentQuestion, false);
                }
            } else {
                if(i == answerIndex) {
                    // Wrongly selected answer highlighted
                    lines[i].setAnswerColors(WRONG_ANSWER_TEXT_COLOR, WRONG_ANSWER_BACKGROUND_COLOR);
                    answersBarGlowWrong.setVisible(true);
                }
                else {
                    // Other answers are hidden
                    lines[i].getAnswerText().setVisible(false);
                }
            }
        }

        if(withScheduledNewQuestion) {
            // Delay before the next question. A correct hit waits for the bomb explosion plus 0.5
            // s, 2 s in all. A wrong hit waits for that bomb to land, plus the building explosion,
            // plus 0.5 s; no choice waits 0.2 + 2.5 + 0.5 = 3.2 s. The new handler replaces the
            // field's previous one, so it can be cancelled.
            float delay = lineWithCorrectAnswer == answerIndex ? Math.max(BOMB_EXPLOSION_TIME_MS, BOMB_EXPLOSION_TIME_MS) / 1000f + 0.5f
                    : (answerIndex >= 0 ? getFallingTime(answerIndex) : 0.2f) + BUILDING_EXPLOSION_TIME_MS / 1000f + 0.5f;
            nextQuestionTimerHandler = new TimerHandler(delay, new ITimerCallback() {

                @Override
                public void onTimePassed(TimerHandler pTimerHandler) {
                    checkHealthAndProceed(true);
                }
            });
            gameScene.registerUpdateHandler(nextQuestionTimerHandler);
        }
    }

    @Override
    protected void launchExtraGame(int pointsGain) {
        // Clears the question and returns every answer to hidden default colours before the base
        // class launches the extra game.
        questionText.setText("");
        for(CityLine line: lines) {
            line.getAnswerText().setVisible(false);
            line.setAnswerColors(DEFAULT_ANSWER_TEXT_COLOR, DEFAULT_ANSWER_BACKGROUND_COLOR);
        }

        super.launchExtraGame(pointsGain);
    }

    @Override
    protected boolean isGameLost() {
        return getHealth() < HEALTH_LIMIT;
    }

    private void onGameLost(boolean afterBombExplosion) {
        // Cancels any pending next question, so that no question starts under the result dialog.
        gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);

        if(afterBombExplosion) {
            showResultDialog(score, afterBombExplosion);
        }
        else {
            showResultDialog(score, false);
        }
    }

    private void onNextLevel() {
        // Raises the level and adds its level-up points to the score. When more than one city
        // exists it moves on to the next city in a cycle; then it empties the level bar.
        ++level;
        setLevel();
        int levelUpPoints = getLevelUpPoints(level);
        showLevelUpText(levelUpPoints);
        score += levelUpPoints;
        setScore();
        if(CITIES_NAMES_IN_ASSETS.length > 1) {
            currentCityId = (currentCityId + 1) % CITIES_NAMES_IN_ASSETS.length;
            loadBuildingsTextures(currentCityId, true);
        }
        levelBar.setProgress(0);
    }

    private void showNextQuestion() {
        // Starts a question. lineWithCorrectAnswer becomes the line whose shuffled answer equals
        // the correct one; if several match, the last one wins, and if none match the old value is
        // kept. The answers list needs at least LINES_COUNT entries.
        currentQuestion = getQuestion();

        this.questionText.setText(currentQuestion.getQuestion());

        List<String> answers = currentQuestion.getShuffledAnswers();
        for(int i = 0; i < LINES_COUNT; ++i) {
            if(answers.get(i).equals(currentQuestion.getCorrectAnswer())) {
                lineWithCorrectAnswer = i;
            }
            lines[i].setAnswerColors(DEFAULT_ANSWER_TEXT_COLOR, DEFAULT_ANSWER_BACKGROUND_COLOR);
            lines[i].getAnswerText().setText(answers.get(i));
            lines[i].getAnswerText().setVisible(true);
            getLineWidth();
        }
        bombsDropped = 0;
        points = getMaxPointsForLevel(level);
        // The contact makers must be placed before getFullTimeOfQuestion runs, because it reads
        // their lines.
        placeBombContactMakers(lineWithCorrectAnswer);
        setPoints();

        hideAnswersBarGlow();


        float time = getFullTimeOfQuestion();
        // Points fall by one per interval from the level's maximum, and the interval spreads the
        // drop to the minimum over the fall time that getFullTimeOfQuestion gives. For example, 6
        // s with a maximum of 10 and a minimum of 4 gives an interval of 1 s.
        float interval = time / (getMaxPointsForLevel(level) - getMinPointsForLevel(level));
        for(int i = 0; i < LINES_COUNT; ++i) {
            lines[i].getBomb().startFalling(lines[i].getBombStartX(), lines[i].getBombStartY(), getBombsVelocityYForLevel(level));
            getLineWidth();
        }
        decreasingPointsTimerHandler.setTimerSeconds(interval);
        decreasingPointsTimerHandler.reset();

        // answered is cleared last, after the bombs and the timer are set up.
        answered = false;
    }

    @Override
    public boolean onSceneTouchEvent(Scene scene, TouchEvent pTouchEvent) {
        // When no pointer holds the cannon, a press outside cannonRect fires straight at that
        // point. Otherwise the first press on an active cannon takes hold of it with its pointer.
        // Later events of that pointer aim the cannon, even moves that leave the rect, and its
        // release fires from the release point and frees the cannon. Meanwhile, events of other
        // pointers are ignored. Returns true, so the scene consumes every touch.
        if(missileTouchPointerID == -1 && !cannonRect.contains(pTouchEvent.getX(), pTouchEvent.getY())) {
            // touch outside of cannon shoot-object
            if(pTouchEvent.isActionDown() && cannon.isActive()) {
                startMissileSecondaryAiming(pTouchEvent.getX(), pTouchEvent.getY());
            }
        }
        else { // inside of cannon shoot-object
            if(missileTouchPointerID == -1 && pTouchEvent.isActionDown() && cannon.isActive()) {
                missileTouchPointerID = pTouchEvent.getPointerID();
            }
            else if(pTouchEvent.isActionUp() && pTouchEvent.getPointerID() == missileTouchPointerID) {
                startMissilePrimaryAiming(pTouchEvent.getX(), pTouchEvent.getY());
                missileTouchPointerID = -1;
            }
            if(missileTouchPointerID == pTouchEvent.getPointerID()) {
                cannon.update(pTouchEvent.getX(), pTouchEvent.getY());
            }
        }
        return true;
    }

    /**
     * Slingshot shot: the release point is converted to meters, and the missile gets the vector
     * from it to the muzzle point, scaled by 6 across and by 8 vertically. Releasing 1 m left of
     * the start and 0.5 m below it gives a velocity of 6 to the right and 4 upward. The release y
     * is kept no higher on screen than CAMERA_HEIGHT - 99.
     */
    private void startMissilePrimaryAiming(float x, float y) {
        playSound(missileLaunchSound);

        final float TOO_BOTTOM_FIX = PausableGameActivity.CAMERA_HEIGHT - 99;
        y = Math.max(TOO_BOTTOM_FIX, y);

        // click coords to b2d coords
        x /= PIXEL_TO_METER_RATIO_DEFAULT;
        y /= PIXEL_TO_METER_RATIO_DEFAULT;

        // cannon position to b2d coords
        float originalX = (MISSILE_START_X) / PIXEL_TO_METER_RATIO_DEFAULT;
        float originalY = (MISSILE_START_Y) / PIXEL_TO_METER_RATIO_DEFAULT;

        // pulled back from the cannon, the missile flies the opposite way
        float velocityX = originalX - x;
        float velocityY = originalY - y;
        float velocityXFactor = 6;
        float velocityYFactor = 8;
        cannon.launchMissile(velocityX * velocityXFactor, velocityY * velocityYFactor);
    }

    private void startMissileSecondaryAiming(float x, float y) {
        // Launches a missile on a ballistic path towards a point touched outside the cannon area
        playSound(missileLaunchSound);

        // The launch speeds make the touched point the top of the arc under gravity g. vY = sqrt(2
        // g dy) rises exactly dy and takes vY / g seconds to do so, during which vX = dx g / vY
        // covers dx. For dy 4 m and dx 2 m, vY is about 8.86 and vX about 2.21, and the cannon
        // turns by atan(0.25), about 0.245 rad. dy is at least 0.1 m, so the root and the division
        // stay defined for touches at or below the start.
        final float GRAVITY = 9.80665f;
        // distances from the missile start position in b2d coords, y pointing up
        float dy = Math.max(0.1f, (MISSILE_START_Y - y) / PIXEL_TO_METER_RATIO_DEFAULT);
        float dx = (x - MISSILE_START_X) / PIXEL_TO_METER_RATIO_DEFAULT;
        float vY = (float) Math.sqrt(dy * 2 * GRAVITY);
        float vX = dx * GRAVITY / vY;
        float angle = vX != 0 ? (float) Math.atan(vX / vY) : 0;

        cannon.update(angle);
        // vY is negated because up is negative y.
        cannon.launchMissile(vX, -vY);
    }

    private float getFullTimeOfQuestion() {
        List<Integer> bottoms = new ArrayList<Integer>();
        for(int i = 0; i < LINES_COUNT; i++) {
            bottoms.add(i);
        }

        // remove the lines with contact makers; the rest includes the line of the correct answer
        bottoms.remove((Integer) firstContactMaker.getUserData());
        bottoms.remove((Integer) secondContactMaker.getUserData());
        for(int i = 0; i < bottoms.size(); i++) {
            int y = (int) (BOTTOM_BAR_Y - BOMBS_START_BOTTOM[bottoms.get(i)]);
            bottoms.set(i, y);
        }
        Collections.sort(bottoms);

        int bottom = bottoms.get(bottoms.size() - 2);
        float time = (bottom / PIXEL_TO_METER_RATIO_DEFAULT) / getBombsVelocityYForLevel(level);
        return time;
    }

    @Override
    protected List<Runnable> getTutorialConfigs() {
        // Tutorial steps run in list order: a text, then an animated touch swinging the cannon,
        // then a real shot from the last point it swung to, then arrows toward the outer lines.
        // shootCoordinates is shared, so the shot step uses the point the touch animation last
        // aimed at.
        List<Runnable> tutorialConfigs = new ArrayList<Runnable>();
        final PointF shootCoordinates = new PointF();

        Runnable configHowToPlay = new Runnable() {

            @Override
            public void run() {
                mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_bomber0"));
            }
        };

        Runnable configTouchCannon = new Runnable() {

            @Override
            public void run() {
                final AnimatedSprite touch = mainActivity.getTutorial().getTouch(10);
                mainActivity
                        .getTutorial()
                        .clean()
                        .setText(mainActivity.getString("tutorial_bomber1"))
                        .setTouchPos(10, MISSILE_START_X, MISSILE_START_Y + 60)
                        .registerTimerHandler(new TimerHandler(0.1f, true, new ITimerCallback() {
                            // Every 0.1 s the touch moves 4 pixels and aims the cannon at its
                            // centre, and it reverses once that centre is more than 80 pixels from
                            // MISSILE_START_X. It starts 60 pixels below the muzzle point, so its
                            // aim is a pull-back.
                            float diffX = 4;

                            @Override
                            public void onTimePassed(TimerHandler pTimerHandler) {
                                touch.setX(touch.getX() + diffX);
                                shootCoordinates.set(touch.getX() + touch.getWidthScaled() / 2, touch.getY() + touch.getHeightScaled() / 2);
                                cannon.update(shootCoordinates.x, shootCoordinates.y);
                                if(Math.abs(MISSILE_START_X - touch.getX() - touch.getWidthScaled() / 2) > 80) {
                                    diffX *= -1;
                                }
                            }
                        }));
            }
        };

        Runnable configShootCannon = new Runnable() {
            @Override
            public void run() {
                BomberActivity.this.startMissilePrimaryAiming(shootCoordinates.x, shootCoordinates.y);
                mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_bomber2")).setArrowPos(0, MISSILE_START_X, 80,
                        60);
            }
        };

        Runnable configDefendFromLeft = new Runnable() {
            @Override
            public void run() {
                mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_bomber3")).setArrowPos(0, 80,
                        160, 45).setArrowPos(1, 720, 160, 135);
            }
        };

        tutorialConfigs.add(configHowToPlay);
        tutorialConfigs.add(configTouchCannon);
        tutorialConfigs.add(configShootCannon);
        tutorialConfigs.add(configDefendFromLeft);

        return tutorialConfigs;
    }

    @Override
    protected void onTutorialEnded() {
        // cannon.clean runs after the base class ends the tutorial and clears what the tutorial's
        // shot left behind.
        super.onTutorialEnded();
        cannon.clean();
    }

    @Override
    protected BaseAudioEntity[] getSounds() {
        // Returns the base class's sounds followed by this game's four.
        List<BaseAudioEntity> list = new ArrayList<BaseAudioEntity>(Arrays.asList(super.getSounds()));
        list.addAll(Arrays.asList(successExplosionSound, buildingExplosionSound, missileLaunchSound, failExplosionSound));
        return list.toArray(new BaseAudioEntity[0]);
    }

    @Override
    public void onLanguageChanged(String oldCode, String newCode) {
        super.onLanguageChanged(oldCode, newCode);
    }
}
