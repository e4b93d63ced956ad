/*
 * Stages one question as a row of marmots, each standing for one answer word. showQuestion trims
 * the words to the number of marmots, pairs them with marmots in random order and queues them.
 * Each marmot then pops up in turn and says its word, and the end of that sound brings out the
 * next one, chained through onShowCompleted, soundListener and showNextMarmotIfPossible. Once the
 * queue is empty, the speakers of the shown marmots are enabled so words can be replayed. The
 * callbacks share the answered flag and the queue, and onAnswer sets the flag and empties the
 * queue to stop the chain.
 */
package com.mobile.bizo.fiszki.marmots;

import android.graphics.RectF;
import android.media.MediaPlayer;

import com.mobile.bizo.fiszki.Logger;
import com.mobile.bizo.fiszki.WordsSoundMediaPlayer;
import com.mobile.bizo.fiszki.data.Question;
import com.mobile.bizo.fiszki.data.Word;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class MarmotManager {
	private ExtendedMarmot[] marmots;
	
	private ExtendedMarmot lastShowedMarmot;
	
	private RectF spawnArea;

	private WordsSoundMediaPlayer soundsPlayer;
	
	private List<ExtendedMarmot> marmotsToShow;
	
	private boolean answered;
	
	private Random random;
	
	private MediaPlayer.OnCompletionListener soundListener;
	
	private MarmotManagerListener listener;
	
	public MarmotManager(IEntity parentEntity, RectF spawnArea, TiledTextureRegion[] marmotTextureRegions, TiledTextureRegion holeTextureRegion, TiledTextureRegion speakerTextureRegion, TiledTextureRegion goodAnswerTextureRegion, VertexBufferObjectManager vbo, WordsSoundMediaPlayer wordsSoundsPlayer) {
		this.spawnArea = spawnArea;
		this.soundsPlayer = wordsSoundsPlayer;
		
		random = new Random();
		
		marmots = new ExtendedMarmot[marmotTextureRegions.length];
		
		// Also called with null when a word cannot be played, so a silent marmot still hands over
		// to the next one.
		soundListener = new MediaPlayer.OnCompletionListener() {	
			
			@Override
			public void onCompletion(MediaPlayer player) {
				lastShowedMarmot.setStandingTile();
				
				showNextMarmotIfPossible();
			}
		};
		
		Marmot.OnMarmotMoveListener moveListener = new Marmot.OnMarmotMoveListener() {
			
			@Override
			public void onShowCompleted(Marmot marmot) {
				// Ignored after an answer, so a marmot still rising then neither talks nor brings
				// out the next one.
				if(!answered) {
					lastShowedMarmot = (ExtendedMarmot)marmot;
					
					if(soundsPlayer.loadAndPlay(lastShowedMarmot.getWord(), soundListener)) {
						lastShowedMarmot.startTalking();
					} else {
						soundListener.onCompletion(null);
					}	
				}
			}
			
			@Override
			public void onHideCompleted(Marmot marmot) {}
		};

		for (int i = 0; i < marmots.length; ++i) {
			Hole hole = new Hole(0, 0, holeTextureRegion.deepCopy(), vbo);
			Speaker speaker = new Speaker(0, 0, speakerTextureRegion.deepCopy(), vbo);

			marmots[i] = new ExtendedMarmot(0, 0, marmotTextureRegions[i], vbo, hole, speaker, goodAnswerTextureRegion.deepCopy());
			marmots[i].setOnMarmotClickedListener(new ExtendedMarmot.OnClickedListener() {
				@Override
				public void onMarmotClicked(ExtendedMarmot marmot) {
					if(marmot.isShowed() && listener != null) {
						listener.onMarmotClicked(marmot);
					}
				}
				
				@Override
				public void onSpeakerClicked(final ExtendedMarmot marmot, Speaker speaker) {
					// Only one marmot talks at a time: any other talking marmot is first put back
					// on its standing tile.
					if(marmot.isShowed() && !answered) {
						for(ExtendedMarmot marmotToStop : marmots) {
							if(marmotToStop.isShowed() && marmotToStop.isTalking()) {
								marmotToStop.setStandingTile();
							}
						}
						
						if(soundsPlayer.loadAndPlay(marmot.getWord(), new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer player) {
								// The check keeps a marmot that was hidden in the meantime from
								// popping back up, since the standing tile would make it shown
								// again.
								if(marmot.isShowed()) {
									marmot.setStandingTile();
								}
							}
						})) {
							marmot.startTalking();
						}
					}
				}
			});
			
			parentEntity.attachChild(marmots[i]);
			
			marmots[i].setListener(moveListener);
		}
	}
	
	public int getMarmotsCount() {
		return marmots.length;
	}
	
	public List<ITouchArea> getClickAreas() {
		List<ITouchArea> result = new ArrayList<ITouchArea>();
		
		for(ExtendedMarmot marmot : marmots) {
			result.add(marmot.getClickArea());
			result.add(marmot.getSpeaker());
		}
		
		return result;
	}
	
	public void setMarmotManagerListener(MarmotManagerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns an estimate in seconds: 0.5, plus for each answer word its sound length converted
	 * from ms and the 0.75 s show time. Three words of 1200 ms give 0.5 + 3 * 1.95 = 6.35 s.
	 */
	public float getShowQuestionDuration(Question question) {
		long begin = System.nanoTime();
		
		float result = 0.5f;
		
		for(Word word : question.getShuffledAnswersWords()) {
			float duration = soundsPlayer.getDuration(word) / 1000f;
			Logger.i("test", "word "+word.getWord()+" duration is "+duration +" s");
			result += duration + ExtendedMarmot.SHOW_ANIMATION_DURATION;
		}
		
		Logger.i("test", "total duration is "+result +" s obtained in "+ ((System.nanoTime() - begin) / 1000) + " microseconds");
		
		return result;
	}
	
	public synchronized void showQuestion(Question question) {
		hideAllInstantly();
		
		List<Word> words = question.getShuffledAnswersWords();
		
		int i = 0;
		
		// Removes wrong words from the front, stepping over the correct answer, until there are no
		// more words than marmots. With five words, three marmots and the correct word at index 1:
		// index 0 is removed, the correct word now at 0 is skipped, and index 1 is removed.
		while(words.size() > marmots.length && i < words.size()) {
			if(words.get(i).getWord().equals(question.getCorrectAnswer())) {
				++i;
			} else {
				words.remove(i);
			}
		}
		
		marmotsToShow = new ArrayList<ExtendedMarmot>(Arrays.asList(marmots));
		Collections.shuffle(marmotsToShow);
		// Only as many marmots as there are words come out.
		marmotsToShow = new ArrayList<ExtendedMarmot>(marmotsToShow.subList(0, Math.min(words.size(), marmotsToShow.size())));
		
		for(i = 0; i < Math.min(words.size(), marmotsToShow.size()); ++i) {
			marmotsToShow.get(i).setWord(words.get(i));
		}
		
		// Reset before the first marmot comes out, since onShowCompleted ignores shows while
		// answered is true.
		answered = false;
		showNextMarmotIfPossible();
	}
	
	public synchronized void onAnswer(final ExtendedMarmot marmotWithGivenAnswer, String correctAnswer) {
		answered = true;
		
		stopMarmots();
		
		// Of the shown marmots, the correct one becomes GOOD if chosen and CORRECTED otherwise,
		// and a chosen wrong one becomes WRONG. Every other wrong one sinks, and all speakers are
		// disabled, shown or not.
		for(final ExtendedMarmot marmot : marmots) {
			if(marmot.isShowed()) {
				if(isMarmotWithCorrectAnswer(marmot, correctAnswer)) {
					if(marmot.equals(marmotWithGivenAnswer)) {
						marmot.setAnswerTile(Marmot.MarmotAnswerState.GOOD);
					} else {
						marmot.setAnswerTile(Marmot.MarmotAnswerState.CORRECTED);
					}
				} else {
					if(marmot.equals(marmotWithGivenAnswer)) {
						marmot.setAnswerTile(Marmot.MarmotAnswerState.WRONG);
					} else {
						marmot.hide();
					}
				}
			}
			
			marmot.getSpeaker().setEnabled(false);
		}
	}
	
	public synchronized void eliminateRandomWrongAnswer(String correctAnswer) {
        // Scans from a random start and wraps, hiding only the first shown wrong-answer marmot.
        // With four marmots and a start of 2 the order is 2, 3, 0, 1, and nothing happens if no
        // wrong one is shown.
        int randomIndex = random.nextInt(marmots.length);

        for(int i = 0; i < marmots.length; ++i) {
            ExtendedMarmot marmot = marmots[(i + randomIndex) % marmots.length];
            if(marmot.isShowed() && !isMarmotWithCorrectAnswer(marmot, correctAnswer)) {
            	marmot.hide();
                marmot.getSpeaker().setEnabled(false);
                break;
            }
        }
	}
	
	private boolean isMarmotWithCorrectAnswer(ExtendedMarmot marmot, String correctAnswer) {
		String word = marmot.getWord().getWord();
		return word.equals(correctAnswer);
	}
	
	private void stopMarmots() {
		if(marmotsToShow != null) {
			marmotsToShow.clear();
		}
		soundsPlayer.stopPlaying();
	}
	
	public synchronized void hideAll() {
		for(ExtendedMarmot marmot : marmots) {
			if(marmot.isShowed()) {
				marmot.hide();
			}
		}
	}
	
	public synchronized void hideAllInstantly() {
		stopMarmots();
		
		for (int i = 0; i < marmots.length; ++i) {
			marmots[i].hideInstantly();
		}
	}
	
	private synchronized void showNextMarmotIfPossible() {
		if(!marmotsToShow.isEmpty()) {
			// Needs showQuestion to have run first, since the queue is null before. The column is
			// the marmot count minus the remaining queue length: with four marmots and three
			// words, the marmots take columns 1, 2 and 3.
			int i = marmots.length - marmotsToShow.size();
			
			ExtendedMarmot marmotToShow = marmotsToShow.remove(0);
			
			float regionWidth = (spawnArea.right - spawnArea.left) / marmots.length;
			float areaHeight = spawnArea.bottom - spawnArea.top;
			
			// Splits the spawn area into one equal column per marmot and picks random offsets that
			// keep the marmot inside its column and the area height. An 800 px area with four
			// marmots gives 200 px columns, so a 150 px wide marmot starts 0 to 50 px into its
			// column.
			marmotToShow.setPosition(spawnArea.left + i * regionWidth + random.nextFloat() * (regionWidth - marmotToShow.getWidth()), spawnArea.top + random.nextFloat() * (areaHeight - marmotToShow.getHeight()));
			marmotToShow.show();
			
			if(listener != null) {
				listener.onMarmotShowing(marmotToShow);
			}
		} else {
			// Every queued marmot has come out, so replaying words is allowed from here.
			for(ExtendedMarmot marmot : marmots) {
				if(marmot.isShowed()) {
					marmot.getSpeaker().setEnabled(true);
					marmot.getSpeaker().show(Marmot.SHOW_ANIMATION_DURATION);
				}
			}
		}
	}
	
	public interface MarmotManagerListener {
		void onMarmotShowing(ExtendedMarmot marmot);
		void onMarmotClicked(ExtendedMarmot marmot);
	}
}
