package com.alnerex.deletify.CustomStuff;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws and measures its text in the given Typeface, such as one loaded from
 * the assets, keeping the bold or italic style the text already has.
 */
public class CustomTypeFaceSpan extends TypefaceSpan {
	private final Typeface typeface;

	public CustomTypeFaceSpan(String family, Typeface typeface) {
		super(family);
		this.typeface = typeface;
	}

	@Override public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	@Override public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		Typeface old = paint.getTypeface();
		int style = (old == null ? 0 : old.getStyle()) & ~typeface.getStyle();
		if ((style & Typeface.BOLD) != 0) paint.setFakeBoldText(true);
		if ((style & Typeface.ITALIC) != 0) paint.setTextSkewX(-0.25f);
		paint.setTypeface(typeface);
	}
}
