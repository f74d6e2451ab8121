package de.ixnovo.Kai.pojo;

/**
 * Pojo mit einer vom System vergebenen Id (Identity-Spalte id).
 */
public interface Id {
	Long getId();

	void setId(Long id);
}
