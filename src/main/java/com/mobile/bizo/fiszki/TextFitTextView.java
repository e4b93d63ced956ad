package com.mobile.bizo.fiszki;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that lowers its text size in 1 sp steps from maxSize until the text fits both the
 * height and maxLines.
 */
public class TextFitTextView extends TextView
	{
		public static interface OnTextSizeChanged
		{
			public void onChange(float newTextSize);
		}
		
		private float maxSize = 50;
		// No initializer: it would run after TextView's constructor and undo a layout's limit. 0 means no limit.
		private int maxLines;
		private OnTextSizeChanged listener;
	
		
		
		public TextFitTextView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}

		public TextFitTextView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public TextFitTextView(Context context)
		{
			super(context);
		}

		public void setMaxSize(float maxSize) {
			this.maxSize = maxSize;
		}
		
		public void setOnTextSizeListener(OnTextSizeChanged listener) {
			this.listener = listener;
		}

		/**
		 * The limit is stored for fitting only; super is not called, so TextView itself never
		 * enforces it.
		 */
		@Override
		public void setMaxLines(int maxlines) {
			this.maxLines = maxlines;
		}
		
		@Override
		protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
		{
			fitTextInView(this, maxSize);
			super.onTextChanged(text, start, before, after);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			fitTextInView(this, maxSize);
			super.onSizeChanged(w, h, oldw, oldh);
		}
		
		// Does the graphical work
		private void fitTextInView(TextView textView, float textSize)
		{			
		    final int targetHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		    // Only 95% of the content width is used: 200 px with no padding gives 190.
		    final int targetWidth = (int)((getWidth() - getPaddingLeft() - getPaddingRight()) * 0.95f);

		    // Before layout the height is 0, so nothing is fitted; onSizeChanged refits once the
		    // view has a size.
		    if (targetHeight > 0)
		    {
		        // Paint used only for measuring the text
		        TextPaint textPaint = new TextPaint();
		        
		        // First pass measures textSize itself
		        float fittedSize = textSize + 1;
		        StaticLayout staticLayout;
		        // The measurement converts sp to pixels, which matches setTextSize(float), as that
		        // also takes sp.
		        do
		        {
		            fittedSize--;
		            // Set the new textsize
		            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fittedSize, getResources().getDisplayMetrics()));
		            // Calculate the height
		            staticLayout = new StaticLayout(this.getText(), textPaint, targetWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
		            // Shrink until the layout fits both the height and the line limit.
		        }
		        while (staticLayout.getHeight() > targetHeight || (maxLines > 0 && staticLayout.getLineCount() > maxLines));
		        
		        // Set the textsize
		        
		        textView.setTextSize(fittedSize);
		        
		        // The listener hears only of sizes below the maximum.
		        if(listener != null && fittedSize != textSize)
		        	listener.onChange(fittedSize);
		    }
		}
	}
