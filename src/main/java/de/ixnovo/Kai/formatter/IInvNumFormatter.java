package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.IFormatter;

public interface IInvNumFormatter extends IFormatter {

	public String getName();
	
	/**
	 * AbstractPattern's default throws, so call this only when canIncrement is true.
	 */
	public String incrementNumber(String invNum);
	
	/**
	 * Gibt zurück, ob der Formatter inkrementierbar ist, also von niedriger nach höherer 
	 * Inventarnummer gezählt werden kann.
	 */
	public boolean canIncrement();
	
	/**
	 * Gibt die Anzahl der Inventarnummern zurück, die zwischen invOld und invNew liegen - 
	 * inklusive der Grenzen. Für nicht kontinuierlich gezählte Inventarnummern gibt die
	 * Methode 0 zurück.
	 * 
	 * @param invOld ältere Inventarnummer
	 * @param invNew neuere Inventarnummer
	 * @return 0, wenn es keine kontinuierliche Zählweise ist, sonst die Differenz plus 1
	 */
	public long getDifference(String invOld, String invNew);
}
