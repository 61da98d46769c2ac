/*
 * Span that draws its text in a fixed opaque color with underlining turned off.
 */
package com.belnotro.android.ui.widget;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

public class NoUnderlineSpan extends UnderlineSpan {

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setColor(0xFF2681CB);
		tp.setUnderlineText(false);
	}

}
