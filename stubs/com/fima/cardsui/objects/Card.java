// Stand-in for the card list library's Card (no registry serves that library): one card of a
// stack, whose content a subclass draws from its model.
package com.fima.cardsui.objects;

import android.content.Context;
import android.view.View;

public abstract class Card {
	public interface OnCardSwiped {
		void onCardSwiped(CardModel cardModel, Card card, View view);
	}

	protected CardModel cardModel;
	private OnCardSwiped onCardSwiped;
	private View view;

	public void setCardModel(CardModel cardModel) {
		this.cardModel = cardModel;
	}

	public CardModel getCardModel() {
		return cardModel;
	}

	public void setOnCardSwipedListener(OnCardSwiped onCardSwiped) {
		this.onCardSwiped = onCardSwiped;
	}

	public OnCardSwiped getOnCardSwipedListener() {
		return onCardSwiped;
	}

	/** The card's view, made once from getCardContent. */
	public View getView(Context context) {
		if (view == null) view = getCardContent(context);
		return view;
	}

	protected abstract View getCardContent(Context context);
}
