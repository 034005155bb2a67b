package vn.com.renlera.idd1714.sax.data;

/** A language a card's voice prompts come in. */
public class CardLanguage {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Adapters show toString, so a language appears as its bare name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
