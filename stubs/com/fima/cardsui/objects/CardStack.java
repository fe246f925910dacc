// Stand-in for the card list library's CardStack (no registry serves that library): cards shown
// one under the other, with their models kept in the same order.
package com.fima.cardsui.objects;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class CardStack {
	private final ArrayList<Card> cards = new ArrayList<Card>();
	private final ArrayList<CardModel> cardsModel = new ArrayList<CardModel>();
	private LinearLayout view;

	public ArrayList<Card> getCards() {
		return cards;
	}

	public ArrayList<CardModel> getCardsModel() {
		return cardsModel;
	}

	public void add(Card card, CardModel cardModel) {
		cards.add(card);
		cardsModel.add(cardModel);
	}

	/** Drops the card and its model, and takes the card off the stack's view. */
	public void remove(CardModel cardModel, Card card) {
		cards.remove(card);
		cardsModel.remove(cardModel);
		if (view != null) view.removeView(card.getView(view.getContext()));
	}

	/** The stack's view, the same one on every call, filled anew with the current cards. */
	public View getView(Context context) {
		if (view == null) {
			view = new LinearLayout(context);
			view.setOrientation(LinearLayout.VERTICAL);
		}
		view.removeAllViews();
		for (Card card : cards) view.addView(card.getView(context));
		return view;
	}
}
