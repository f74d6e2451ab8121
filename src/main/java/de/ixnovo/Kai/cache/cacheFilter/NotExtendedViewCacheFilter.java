package de.ixnovo.Kai.cache.cacheFilter;

import de.ixnovo.Kai.data.CacheableData;

import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * Beschreibung: 
 *              Lässt nur Einträge durch, deren Haushalt bis zum Stop-Haushalt reicht:
 *              Ist der Stop-Haushalt größer gleich "0000", muss der Haushalt des Eintrags
 *              kleiner gleich sein, sonst größer gleich.
 *              Die Einträge werden unter ihrem zusammengesetzten Schlüssel abgelegt.
 */
public class NotExtendedViewCacheFilter<C extends CacheableData>
extends AbstractCacheFilter<C> {
	private String stopBucKr;
	
	public NotExtendedViewCacheFilter(
			String stopBucKr	// Haushalt auf welchem die Auflistung endet
		, CacheFilter<C> nextFilter) {
		super(nextFilter);
		this.stopBucKr=stopBucKr;
	} 
	
	@Override
	protected Map<String, C> filterInternal(Map<String, C> map) {
		
		Map<String, C> ret= new TreeMap<>();
		
		for(Map.Entry<String, C> entry:map.entrySet()){	        
			// Plain string comparison. With stopBucKr at or above "0000", entries at or below it
			// pass; otherwise entries at or above it pass.
			if(stopBucKr.compareTo("0000") >= 0 ){
				if(stopBucKr.compareTo(entry.getValue().getBucKr()) >=0 ){
					ret.put(getKey(entry.getValue()), entry.getValue());
				}
			}
			else{
				if(stopBucKr.compareTo(entry.getValue().getBucKr()) <=0 ){
					ret.put(getKey(entry.getValue()), entry.getValue());
				}
			}
		}
		
		return ret;
	}
	/**
	 * Joins the key parts with no separator, e.g. ["A","01"] gives "A01". This replaces the
	 * incoming map keys.
	 */
	private String getKey(C c) {
		StringBuffer s = new StringBuffer();
		String[] key = c.getKey();
		for(String k:key){
			s.append(k);
		}
		return s.toString();
	}
}
