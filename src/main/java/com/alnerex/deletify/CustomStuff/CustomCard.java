package com.alnerex.deletify.CustomStuff;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fima.cardsui.objects.Card;

/**
 * A folder's card: its title (the folder's name) over its description (the path), on the model's
 * colour. Shared by both flavours, so it is built in code rather than from a layout.
 */
public class CustomCard extends Card {

	@Override protected View getCardContent(Context context) {
		int color = Color.parseColor(cardModel.getColor());
		// Dark text on light colours, white text on dark ones.
		int textColor = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000 ? Color.BLACK : Color.WHITE;
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout card = new LinearLayout(context);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackgroundColor(color);
		card.setPadding(padding, padding, padding, padding);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(padding / 2, padding / 4, padding / 2, padding / 4);
		card.setLayoutParams(params);

		TextView title = new TextView(context);
		title.setText(cardModel.getTitle());
		title.setTextSize(20);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextColor(textColor);
		card.addView(title);

		TextView description = new TextView(context);
		description.setText(cardModel.getDescription());
		description.setTextColor(textColor);
		card.addView(description);
		return card;
	}
}
