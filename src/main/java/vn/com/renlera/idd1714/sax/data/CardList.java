/*
 * Filled by GetCardListHandler while it parses. resultCode starts at -1 and stays -1 when the
 * reply has no resultcode element. cards is the handler's own list, set in the handler's
 * constructor and grown as card elements close.
 */
package vn.com.renlera.idd1714.sax.data;

import java.util.List;

/** Result of a card list request. */
public class CardList {

	private int resultCode = -1;
	private String resultMsg;
	private List<Card> cards;
	private String aboutUrl;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public List<Card> getCards() {
		return cards;
	}

	public void setCards(List<Card> cards) {
		this.cards = cards;
	}

	public String getAboutUrl() {
		return aboutUrl;
	}

	public void setAboutUrl(String aboutUrl) {
		this.aboutUrl = aboutUrl;
	}
}
