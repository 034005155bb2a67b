/*
 * Builds a CardList from a card list reply. The constructor gives its own list mCards to the
 * CardList at once, so cards appear there as each card element closes. onStart begins a fresh Card
 * with an empty language list at each card start, and the id, name and language elements then fill
 * that current card, so they must sit inside a card element.
 */
package vn.com.renlera.idd1714.sax;

import java.util.ArrayList;
import java.util.List;

import vn.com.renlera.idd1714.sax.data.Card;
import vn.com.renlera.idd1714.sax.data.CardLanguage;
import vn.com.renlera.idd1714.sax.data.CardList;

public class GetCardListHandler extends ResponseHandler {

	private final CardList mCardList;
	private final List<Card> mCards = new ArrayList<Card>();
	private Card mCard;

	public GetCardListHandler(CardList cardList) {
		mCardList = cardList;
		mCardList.setCards(mCards);
	}

	@Override
	protected void onStart(String name) {
		if ("card".equals(name)) {
			mCard = new Card();
			mCard.setLanguages(new ArrayList<CardLanguage>());
		}
	}

	@Override
	protected void onEnd(String name, String text) {
		if ("resultcode".equals(name)) {
			mCardList.setResultCode(Integer.parseInt(text));
		} else if ("resultmsg".equals(name)) {
			mCardList.setResultMsg(text);
		} else if ("abouturl".equals(name)) {
			mCardList.setAboutUrl(text);
		} else if ("id".equals(name)) {
			mCard.setId(text);
		} else if ("name".equals(name)) {
			mCard.setName(text);
		} else if ("language".equals(name)) {
			CardLanguage language = new CardLanguage();
			language.setName(text);
			mCard.getLanguages().add(language);
		} else if ("card".equals(name)) {
			mCards.add(mCard);
		}
	}
}
