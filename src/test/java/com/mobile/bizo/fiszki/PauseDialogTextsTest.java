/*
 * Inflates the pause layout, groups its four button labels in one TextFitTextViewAggr, lays them
 * out at 300x400, and checks that giving one label a long text shrinks it and every other label in
 * the group to the same size.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.mobile.bizo.fiszki.es.R;

/** The pause dialog's four button labels, inflated from R, share one fitted text size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseDialogTextsTest {

	@Test
	public void longLabelShrinksAllLabelsToOneSize() {
		ViewGroup root = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.pause, null);
		int[] buttons = {R.id.pause_resume, R.id.pause_restart, R.id.pause_skip, R.id.pause_menu};
		TextFitTextView[] labels = new TextFitTextView[buttons.length];
		// The test reads 50 as the group's size ceiling in sp, compared below in pixels via
		// scaledDensity.
		TextFitTextViewAggr aggr = new TextFitTextViewAggr(50);
		for (int i = 0; i < buttons.length; i++) {
			labels[i] = (TextFitTextView) root.findViewById(buttons[i]).findViewById(R.id.pause_button_text);
			// One line only, so the long label can fit only by getting smaller.
			labels[i].setMaxLines(1);
			aggr.addView(labels[i]);
		}
		// Measured and laid out before texts change, so every label has a width to fit into.
		root.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 300, 400);

		labels[0].setText("Resume");
		labels[1].setText("A much longer label than the others");
		// The size the long label was fitted to; every label must now share it within 0.01.
		float fitted = labels[1].getTextSize();
		assertTrue(fitted < labels[1].getResources().getDisplayMetrics().scaledDensity * 50);
		for (TextFitTextView label : labels)
			assertEquals(fitted, label.getTextSize(), 0.01f);
	}
}
