/*
 * Keeps a group of TextFitTextViews at one common text size by lowering every view to the smallest
 * size any of them had to fit. Each added view reports its fitted size here, and every change is
 * forwarded to an optional outer listener.
 */
package com.mobile.bizo.fiszki;

import java.util.HashSet;

public class TextFitTextViewAggr implements TextFitTextView.OnTextSizeChanged
{
	private float textSize;
	private HashSet<TextFitTextView> views = new HashSet<TextFitTextView>();
	private TextFitTextView.OnTextSizeChanged listener;
	
	public TextFitTextViewAggr(float textSize) {
		this.textSize = textSize;
	}
	
	public void addView(TextFitTextView textfit) {
		views.add(textfit);
		textfit.setMaxSize(textSize);
		textfit.setOnTextSizeListener(this);
	}
	
	public void reset(float actualSize) {
		// Setting the cap one above actualSize makes the following onChange pass its smaller-than
		// test, so every view is pushed to exactly actualSize: reset(20) sets the cap to 21, then
		// applies 20.
		textSize = actualSize + 1f;
		onChange(actualSize);
	}
	
	public void setOnTextSizeListener(TextFitTextView.OnTextSizeChanged pListener) {
		listener = pListener;
	}
		
	@Override
	public void onChange(float newTextSize) {
		// Sizes only ever shrink here; a larger reported size leaves the views alone but still
		// reaches the outer listener.
		if(newTextSize < textSize) {
			textSize = newTextSize;
			for(TextFitTextView view : views) {
				view.setMaxSize(newTextSize);
				view.setTextSize(textSize);
			}
		}
		
		if(listener != null)
			listener.onChange(newTextSize);
	}
}
