// Stand-in for the card list library's CardModel (no registry serves that library): what a card
// shows and which Card class draws it. Serializable, so saved folders keep their cards.
package com.fima.cardsui.objects;

import java.io.Serializable;

public class CardModel implements Serializable {
	private final String title, description, color;
	private final Class<? extends Card> cardClass;

	public CardModel(String title, String description, String color, Class<? extends Card> cardClass) {
		this.title = title;
		this.description = description;
		this.color = color;
		this.cardClass = cardClass;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/** An Android colour string such as "#ff3a9c0e". */
	public String getColor() {
		return color;
	}

	public Class<? extends Card> getCardClass() {
		return cardClass;
	}
}
