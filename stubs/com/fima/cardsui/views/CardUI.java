// Stand-in for the card list library's CardUI (no registry serves that library): a scrolling list
// of card stacks. When swipeable, a card dragged sideways past a third of its width is swiped:
// its OnCardSwiped listener gets its model.
package com.fima.cardsui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fima.cardsui.objects.Card;
import com.fima.cardsui.objects.CardModel;
import com.fima.cardsui.objects.CardStack;

import java.util.ArrayList;

public class CardUI extends FrameLayout {
	private final ScrollView scrollView;
	private final LinearLayout stacksView;
	private final ArrayList<CardStack> stacks = new ArrayList<CardStack>();
	private boolean swipeable = false;

	public CardUI(Context context, AttributeSet attrs) {
		super(context, attrs);
		scrollView = new ScrollView(context);
		stacksView = new LinearLayout(context);
		stacksView.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(stacksView);
		addView(scrollView);
	}

	public ScrollView getScrollView() {
		return scrollView;
	}

	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}

	public void addStack(CardStack stack) {
		stacks.add(stack);
		addStackView(stack);
	}

	public void addCardToLastStack(Card card, CardModel cardModel, boolean refresh) {
		stacks.get(stacks.size() - 1).add(card, cardModel);
		if (refresh) refresh();
	}

	/** Shows every stack again with the cards it holds now. */
	public void refresh() {
		stacksView.removeAllViews();
		for (CardStack stack : stacks) addStackView(stack);
	}

	/** A stack's view is taken off the list; any other view off this layout itself. */
	@Override public void removeView(View view) {
		if (view.getParent() == stacksView) stacksView.removeView(view);
		else super.removeView(view);
	}

	private void addStackView(CardStack stack) {
		stacksView.addView(stack.getView(getContext()));
		for (Card card : stack.getCards()) card.getView(getContext()).setOnTouchListener(swipeable ? new SwipeListener(card) : null);
	}

	private static class SwipeListener implements OnTouchListener {
		private final Card card;
		private float downX;

		SwipeListener(Card card) {
			this.card = card;
		}

		@Override public boolean onTouch(View view, MotionEvent event) {
			float dx = event.getRawX() - downX;
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					return true;
				case MotionEvent.ACTION_MOVE:
					view.setTranslationX(dx);
					return true;
				case MotionEvent.ACTION_UP:
					view.setTranslationX(0);
					if (Math.abs(dx) > view.getWidth() / 3f && card.getOnCardSwipedListener() != null)
						card.getOnCardSwipedListener().onCardSwiped(card.getCardModel(), card, view);
					return true;
				case MotionEvent.ACTION_CANCEL:
					view.setTranslationX(0);
					return true;
			}
			return false;
		}
	}
}
