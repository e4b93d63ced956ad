/*
 * Abstract entity driven by a ProgressIndicator: it receives the indicator through
 * setProgressIndicator, and subclasses draw the value in updateProgress.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.Entity;

/**
 * The view side of a ProgressIndicator: shows a progress normalized to 0..1.
 */
public abstract class IProgressEntity extends Entity {
	protected ProgressIndicator progressIndicator;

	public IProgressEntity() {
		super();
	}

	public IProgressEntity(float x, float y) {
		super(x, y);
	}

	public void setProgressIndicator(ProgressIndicator progressIndicator) {
		this.progressIndicator = progressIndicator;
	}

	public abstract void updateProgress(float progress);
}
