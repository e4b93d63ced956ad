/*
 * Lays out a fixed row of Tile objects and plays one word on them. placeWord centres the word on
 * covered tiles. uncoverNextLetter checks guesses in order, reveals each matching tile, and on the
 * first mismatch reveals the whole word as wrong. currentTile is the shared cursor: the word's
 * tiles before it are uncovered, and a value past lastTile means the word is finished. save and
 * load store and rebuild the word, the cursor and the face variants.
 */
package com.mobile.bizo.fiszki.snake;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class TileBoard extends Entity {

    /**
     * Serializable snapshot made by save and read by load; the enclosing class sets and reads its
     * private fields directly.
     */
    public static class TileBoardSave implements Serializable {
        private String word;
        private int currentTile;
        private List<Integer> uncoveredTilesIndices;
    }
    
    private Tile[] tiles;
    
    private String word;
    /**
     * The word's first tile is always lastTile - word.length() + 1.
     */
    private int lastTile;
    private int currentTile;
    private TimerHandler animateAnswerTimerHandler;
    
    public TileBoard(float x, float y, float distance, int maxTiles, ITextureRegion base, TextureRegion covered, TiledTextureRegion uncovered, TextureRegion uncoveredWrong, TiledTextureRegion animation,
            Font font, VertexBufferObjectManager manager) {
        super(x, y);
        
        tiles = new Tile[maxTiles];
        
        float tileX = 0;
        for (int i = 0; i < tiles.length; ++i) {
            tiles[i] = new Tile(tileX, 0, base, covered, uncovered, uncoveredWrong, animation, font, manager);
            tileX += distance;
            attachChild(tiles[i]);
        }
    }
    
    public void setTilesTextsPos(float baseCenterX, float baseCenterY) {
        for (Tile tile : tiles) {
            // Arguments are fractions of each tile's size, so 0.5, 0.5 targets the tile centre.
            tile.getLetterText().setConstantPos(baseCenterX * tile.getWidth(), baseCenterY * tile.getHeight());
        }
    }
    
    public void setTilesTextsMaxSize(float maxWidth, float maxHeight) {
        for (Tile tile : tiles) {
            tile.getLetterText().setMaxSize(maxWidth * tile.getWidth(), maxHeight * tile.getHeight());
        }
    }
    
    public void placeWord(String word) {
        if (word.length() > tiles.length) throw new IllegalArgumentException("Too long word");
        
        this.word = word;
        
        hide();
        
        // With 10 tiles and a 4-letter word, (10 - 4) / 2 = 3, so the letters go on tiles 3 to 6;
        // when the spare count is odd, the extra empty tile ends up on the right.
        currentTile = (tiles.length - word.length()) / 2;
        lastTile = currentTile + word.length() - 1;
        
        for (int i = 0; i < word.length(); ++i) {
            tiles[currentTile + i].placeLetter(word.charAt(i));
        }
    }
    
    public boolean uncoverNextLetter(char letter, boolean animated) {
        return uncoverNextLetter(letter, animated, 0);
    }
    
    /**
     * A mismatch reveals the word as wrong and moves the cursor past lastTile, so this call
     * returns false and later calls return true.
     */
    public boolean uncoverNextLetter(char letter, boolean animated, int tileIndex) {
        if (currentTile <= lastTile) {
            if (getNextLetter().charValue() == letter) {
                tiles[currentTile].setUncoveredTileIndex(tileIndex);
                tiles[currentTile].uncoverLetter(true, animated);
                ++currentTile;
                return true;
            }
            uncoverAllLetters(false, animated);
            
            return false;
        }
        return true;
    }
    
    public void uncoverAllLetters(boolean good) {
        uncoverAllLetters(good, true);
    }
    
    public void uncoverAllLetters(boolean good, boolean animated) {
        // Restarts at the first tile, so letters that are already uncovered are shown again with
        // the chosen face; the loop leaves currentTile at lastTile + 1.
        currentTile = lastTile - word.length() + 1;
        while (currentTile <= lastTile) {
            if (good) {
                tiles[currentTile].setUncoveredTileIndex(0);
            }
            tiles[currentTile].uncoverLetter(good, animated);
            ++currentTile;
        }
    }
    
    /**
     * Tile animations start startOffset seconds after this call and then follow every interval
     * seconds: offset 0.5 and interval 0.2 on tiles 3 to 6 fire at 0.5, 0.7, 0.9 and 1.1 s.
     */
    public void animateAnswer(float startOffset, float interval) {
        int first = lastTile - word.length() + 1;
        animateAnswerTimerHandler = new TimerHandler(startOffset, new AnimationTimerCallback(first, lastTile, interval));
        registerUpdateHandler(animateAnswerTimerHandler);
    }
    
    private class AnimationTimerCallback implements ITimerCallback {
        
        private int tile;
        private int lastTile;
        private float interval;
        
        public AnimationTimerCallback(int firstTile, int lastTile, float interval) {
            tile = firstTile;
            this.lastTile = lastTile;
            this.interval = interval;
        }
        
        /**
         * Each firing animates one tile and re-arms the timer only while tiles remain, so one
         * handler walks the whole word.
         */
        @Override
        public void onTimePassed(TimerHandler pTimerHandler) {
            tiles[tile].showAnimation();
            ++tile;
            if (tile <= lastTile) {
                pTimerHandler.setTimerSeconds(interval);
                pTimerHandler.reset();
            }
        }
    }
    
    public Character getNextLetter() {
        return (currentTile <= lastTile ) ? tiles[currentTile].getLetter() : null;
    }
    
    public String getWordCoveredPart() {
        if (word == null || currentTile > lastTile) return "";
        int first = lastTile - word.length() + 1;
        // For "CATS" on tiles 3 to 6 with currentTile 5, this gives substring(2), "TS".
        return word.substring(currentTile - first);
    }
    
    public boolean isWordUncovered() {
        return currentTile > lastTile;
    }
    
    public String getWord() {
        return word;
    }
    
    public void hide() {
        unregisterUpdateHandler(animateAnswerTimerHandler);
        for (Tile tile : tiles) {
            tile.hide();
        }
    }
    
    public TileBoardSave save() {
        TileBoardSave save = new TileBoardSave();
        save.word = word;
        save.currentTile = currentTile;
        // Stores the variant of every tile in the row, so load needs a list with at least one
        // entry per tile.
        save.uncoveredTilesIndices = new ArrayList<Integer>(tiles.length);
        for (Tile tile : tiles) {
            save.uncoveredTilesIndices.add(tile.getUncoveredTileIndex());
        }
        return save;
    }
    
    public void load(TileBoardSave save) {
        if (save.word != null) {
            // placeWord resets the cursor to the first tile; the loop below then uncovers each
            // tile before the saved cursor as correct, without animation.
            placeWord(save.word);
            for (int i = 0; i < tiles.length; ++i) {
                tiles[i].setUncoveredTileIndex(save.uncoveredTilesIndices.get(i));
            }
            for (int i = currentTile; i < save.currentTile; ++i) {
                tiles[i].uncoverLetter(true, false);
            }
            currentTile = save.currentTile;
        }
    }
}
