// Stand-in for the card list library's CardFactory (no registry serves that library).
package com.fima.cardsui.objects;

public class CardFactory {
	/** A new instance of the model's card class, through its public no-argument constructor. */
	public static Card createCard(CardModel cardModel) throws IllegalAccessException {
		try {
			return cardModel.getCardClass().newInstance();
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(cardModel.getCardClass() + " can't be instantiated", e);
		}
	}
}
