/*
 * Counts engine update iterations so callers can defer work by a number of frames, and tells the
 * owning PausableGameActivity when the engine starts or stops. scheduleRunnable files a runnable
 * under the current count plus its wait. onUpdate advances the count, then hands every runnable
 * filed under the new value to the update thread before the normal engine update runs.
 */
package com.mobile.bizo.fiszki;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.andengine.engine.Engine;
import org.andengine.engine.options.EngineOptions;

public class MyEngine extends Engine {
	private long iteration;
	private Map<Long, List<Runnable>> scheduledRunnables = new HashMap<Long, List<Runnable>>();
	private PausableGameActivity pausableGameActivity;

	public MyEngine(EngineOptions pEngineOptions, PausableGameActivity pausableGameActivity) {
		super(pEngineOptions);
		this.pausableGameActivity = pausableGameActivity;
	}

	@Override
	public void onUpdate(long nanosecondsElapsed) throws InterruptedException {
		// The count rises before the lookup. With iteration 10, scheduleRunnable(3, r) files r
		// under 13, so it runs on the third following update. A wait of zero or less files under a
		// count that is never reached again.
		iteration++;
		if (scheduledRunnables.containsKey(iteration)) {
			for (Runnable runable : scheduledRunnables.remove(iteration)) {
				runOnUpdateThread(runable, false);
			}
		}
		super.onUpdate(nanosecondsElapsed);
	}

	@Override
	protected void onUpdateScene(float pSecondsElapsed) {
		super.onUpdateScene(pSecondsElapsed);
	}

	@Override
	public synchronized void start() {
		super.start();
		pausableGameActivity.onStartEngine();
	}

	@Override
	public synchronized void stop() {
		super.stop();
		pausableGameActivity.onStopEngine();
	}

	public void scheduleRunnable(long waitIteration, Runnable runnable) {
		long scheduledIteration = iteration + waitIteration;
		if (!scheduledRunnables.containsKey(scheduledIteration))
			scheduledRunnables.put(scheduledIteration, new ArrayList<Runnable>());
		scheduledRunnables.get(scheduledIteration).add(runnable);
	}
}
