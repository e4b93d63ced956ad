/*
 * Draws one letter tile as a base sprite with stacked child layers: a covered face, a correct face
 * with several variants, a wrong face, a frame animation and a one-character text. A new tile
 * shows none of these layers. placeLetter shows the covered face, and uncoverLetter then reveals
 * the correct or wrong face with the letter, either at once or faded in during the animation.
 * showAnimation() plays the animation alone, and hide blanks the tile again.
 */
package com.mobile.bizo.fiszki.snake;

import com.mobile.bizo.fiszki.AligningLimitedText;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.math.MathUtils;

public class Tile extends Sprite {
    
    /**
     * One animation run is split evenly across its frames, so with 10 frames each frame shows for
     * 100 ms.
     */
    public static final long ANIMATION_DURATION_MS = 1000;

    private Sprite covered;
    private TiledSprite uncovered;
    private Sprite uncoveredWrong;
    private AnimatedSprite animation;
    private AligningLimitedText letterText;
    
    public Tile(float x, float y, ITextureRegion base, TextureRegion covered, TiledTextureRegion uncovered, TextureRegion uncoveredWrong, TiledTextureRegion animation, Font font,
            VertexBufferObjectManager manager) {
        super(x, y, base, manager);
        
        // Children are attached covered, correct, wrong, animation, then text, so each later layer
        // draws over the earlier ones and the letter stays on top.
        this.covered = new Sprite(0, 0, covered, manager);
        attachChild(this.covered);
        
        this.uncovered = new TiledSprite(0, 0, uncovered, manager);
        attachChild(this.uncovered);
        
        this.uncoveredWrong = new Sprite(0, 0, uncoveredWrong, manager);
        attachChild(this.uncoveredWrong);
        
        this.animation = new AnimatedSprite(0, 0, animation, manager);
        attachChild(this.animation);
        
        // Default letter position and size caps are fractions of the base size: a 100x100 tile
        // puts the text at (45, 37) and caps it at 80x70.
        this.letterText = new AligningLimitedText(0.45f * getWidth(), 0.37f * getHeight(), font, 10, " ", 1, HorizontalAlign.CENTER, VerticalAlign.CENTER, manager);
        letterText.setMaxWidth(0.8f * getWidth());
        letterText.setMaxHeight(0.7f * getHeight());
        attachChild(letterText);
        
        hide();
    }
    
    public void hide() {
        // Rewinds to frame 0 so the next animation starts from its first frame.
        animation.stopAnimation(0);
        animation.setVisible(false);
        uncovered.setVisible(false);
        uncoveredWrong.setVisible(false);
        covered.setVisible(false);
        
        letterText.setVisible(false);
    }
    
    public void placeLetter(char letter) {
        // The letter text stays hidden until uncoverLetter.
        letterText.setText(String.valueOf(letter));
        covered.setVisible(true);
    }
    
    public void setUncoveredTileIndex(int index) {
        uncovered.setCurrentTileIndex(index);
    }
    
    public int getUncoveredTileIndex() {
        return uncovered.getCurrentTileIndex();
    }
    
    public void uncoverLetter(boolean good, boolean animated) {
        final Sprite uncovered = good ? this.uncovered : this.uncoveredWrong;
        if (animated) {
            showAnimation(true, uncovered);
        } else {
            // Stopping a running fade keeps its frame callbacks from lowering the alpha set below.
            animation.stopAnimation(0);
            uncovered.setAlpha(1f);
            uncovered.setVisible(true);
            
            letterText.setAlpha(1f);
            letterText.setVisible(true);
        }
    }
    
    public void showAnimation() {
        showAnimation(false, null);
    }
    
    private void showAnimation(final boolean withLetter, final Sprite uncovered) {
        if (withLetter) {
            // The face and letter start visible at zero alpha so the frame listener can fade them
            // in.
            uncovered.setAlpha(0f);
            uncovered.setVisible(true);
            
            letterText.setAlpha(0f);
            letterText.setVisible(true);
        }
        animation.setVisible(true);
        animation.animate(ANIMATION_DURATION_MS / animation.getTileCount(), false, new AnimatedSprite.IAnimationListener() {
            @Override
            public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {}

            @Override
            public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
                if (withLetter) {
                    // Alpha stays 0 through frame tileCount/5, then rises 0.25 per frame and is
                    // clamped to 1: with 10 frames the cutoff is 2, frame 3 gives 0.25 and frame 6
                    // is fully opaque.
                    float alpha = (pNewFrameIndex - pAnimatedSprite.getTileCount() / 5) * 0.25f;
                    alpha = MathUtils.bringToBounds(0f, 1f, alpha);
                    uncovered.setAlpha(alpha);
                    letterText.setAlpha(alpha);
                }
            }
            
            @Override
            public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {}
            
            @Override
            public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {}
        });
    }
    
    public char getLetter() {
        // The character is read back from the text, so it is the first character of whatever text
        // was last set.
        return letterText.getText().charAt(0);
    }
    
    public AligningLimitedText getLetterText() {
        return letterText;
    }
    
}
