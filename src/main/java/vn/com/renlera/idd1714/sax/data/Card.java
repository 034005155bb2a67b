/*
 * Holds one card of a card list: an id, a name and the card's languages, which GetCardListHandler
 * fills field by field. Because toString returns the name, an adapter of Card objects lists card
 * names, and a card whose name was never set shows as null.
 */
package vn.com.renlera.idd1714.sax.data;

import java.util.List;

/** A calling card of the operator; the spinners show its name. */
public class Card {

	private String id;
	private String name;
	private List<CardLanguage> languages;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<CardLanguage> getLanguages() {
		return languages;
	}

	public void setLanguages(List<CardLanguage> languages) {
		this.languages = languages;
	}

	@Override
	public String toString() {
		return name;
	}
}
