/*
 * Keeps a progress value clamped to [0, maxProgress] and passes the normalised fraction to an
 * IProgressEntity to draw. It reports every change, and the first time the maximum is reached, to
 * an optional listener. A timer registered on the entity can change the value by a fixed step at a
 * fixed interval, and that timer can be paused or removed.
 */
package com.mobile.bizo.fiszki;

import org.andengine.engine.Engine;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;

public class ProgressIndicator {
	
	public static interface onProgressChangedListener {
		public void onProgressChanged(final float newProgress);
		public void onProgressFilled();
	}

	public ProgressIndicator(IProgressEntity progressEntity, Engine engine, Scene scene) {
		this.progressEntity = progressEntity;
		this.engine = engine;
		this.scene = scene;
		// The entity is linked before setProgress(0), because the entity's updateProgress may read
		// this indicator back, for example ProgressBar when it rounds.
		progressEntity.setProgressIndicator(this);
		setProgress(0);
	}

	/** 100f by default */
	public void setMaxProgress(float maxProgress) {
		// The current progress is neither re-clamped nor redrawn here, so the new maximum takes
		// effect on the next setProgress.
		this.maxProgress = maxProgress;
	}

	public float getMaxProgress() {
		return maxProgress;
	}

	public synchronized void setProgress(float value) {
		float oldProgress = progress;
		// With max 100, -5 is stored as 0 and 130 as 100.
		progress = Math.max(0, Math.min(maxProgress, value));
		// A maximum of 0 would divide by zero, so the entity is sent 0 instead.
		progressEntity.updateProgress(maxProgress != 0 ? progress / maxProgress : 0);
		
		if(progressChangedListener != null) {
			// The listener gets the clamped value. With max 100, setting 130 shows 1.0 and
			// reports 100. onProgressFilled fires once, when the progress reaches max.
			progressChangedListener.onProgressChanged(progress);
			
			if(progress >= maxProgress && oldProgress < maxProgress) {
				progressChangedListener.onProgressFilled();
			}
		}
	}

	public float getProgress() {
		return this.progress;
	}

	/**
	 * The read of progress and the write in setProgress happen under the same lock, and the lock
	 * is re-entrant.
	 */
	public synchronized void changeProgress(float delta) {
		setProgress(this.progress + delta);
	}

	/**
	 * Any earlier timer is removed first, so only one timer ever runs. Every interval, diff is
	 * added to the progress, and a negative diff drains it.
	 */
	public void setChangingRate(final float diff, final float interval) {
		disableChangingRate();
		changeTimerHandler = new TimerHandler(interval, true, new ITimerCallback() {
			public void onTimePassed(final TimerHandler pTimerHandler) {
				// Pausing skips ticks without unregistering the timer, so resuming keeps the same
				// schedule.
				if (!changeTimerPaused) {
					changeProgress(diff);
				}
			}
		});
		progressEntity.registerUpdateHandler(changeTimerHandler);
	}

	public void setChangingRatePaused(boolean paused) {
		changeTimerPaused = paused;
	}

	public void disableChangingRate() {
		if (changeTimerHandler != null) {
			progressEntity.unregisterUpdateHandler(changeTimerHandler);
			changeTimerHandler = null;
		}
	}
	
	public void setOnProgressChangedListener(onProgressChangedListener listener) {
		this.progressChangedListener = listener;
	}

	private IProgressEntity progressEntity;
	private onProgressChangedListener progressChangedListener;

	private float maxProgress = 100;
	private float progress;
	private boolean changeTimerPaused = false;
	private TimerHandler changeTimerHandler;
	private Engine engine;
	private Scene scene;
}
