package de.ixnovo.Kai.data;

/**
 * Data that can sit in the cache under mandant, BucKr and a natural key.
 */
public interface CacheableData {

	String getBucKr();

	String getMandant();

	/**
	 * @return Array aus Strings, die den Key bilden (natürlicher Schlüssel).
	 */
	String[] getKey();

	void setBucKr(String haushalt);

	/**
	 * Must accept the same element order that getKey returns.
	 */
	void setKey(String... key);

	void setMandant(String mandant);

	/**
	 * @return clone
	 *
	 * Erzeuge ein Clone des Objekts
	 */
	Object clone();
}
