package de.ixnovo.Kai.data;

/**
 * Eine Zeile der Inventur-Statistik: Text und Anzahl.
 */
public class StatistikZeile {
	/**
	 * Beginnt leer, nicht null: eine neue Zeile wird schon vor dem ersten setText gelesen.
	 */
	private String text = "";
	private Integer anzahl;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getAnzahl() {
		return anzahl;
	}

	public void setAnzahl(Integer anzahl) {
		this.anzahl = anzahl;
	}
}
