/*
 * Narrows inventory numbers to the unit type key given as parent, step by step. An empty haushalt
 * passes everything, an empty haupttyp compares only manHH, an empty untertyp compares the whole
 * hauptTypeKey, and otherwise the full uTypePKey must match. It ends any chain, and each kept
 * entry is re-keyed by its trimmed nummer.
 */
package de.ixnovo.Kai.cache.cacheFilter;

import de.ixnovo.Kai.data.DtaInvNum;
import de.ixnovo.Kai.data.DtaUTypePKey;

import java.util.Map;
import java.util.TreeMap;

public class InvNumCacheFilter
extends AbstractCacheFilter<DtaInvNum> {
	
	public DtaUTypePKey parent;
	
	public InvNumCacheFilter(DtaUTypePKey parent) {
		super(null);
		this.parent = parent;
	}
	
	@Override
	protected Map<String, DtaInvNum> filterInternal(Map<String, DtaInvNum> map) {
		// Entries with the same trimmed nummer overwrite each other; the last in the input's
		// iteration order is kept.
		Map<String, DtaInvNum> ret= new TreeMap<>();
		for(DtaInvNum data:map.values()){
			// Haushalt
			if(parent.hauptTypeKey.manHH.haushalt.isContentEmpty()) {
				// Alles durchreichen
			} else {
				if(! data.pKey.uTypePKey.hauptTypeKey.manHH.isContentEqual(parent.hauptTypeKey.manHH)) {
					continue;
				}
				
				// Haupttyp
				if(parent.hauptTypeKey.haupttyp.isContentEmpty()) {
					// alles durchreichen
				} else {
					if(! data.pKey.uTypePKey.hauptTypeKey.isContentEqual(
							parent.hauptTypeKey)) {
						continue;
					}
					
					// Untertyp
					if(parent.untertyp.isContentEmpty()) {
						// alle durchreichen
					} else {
						if(! data.pKey.uTypePKey.isContentEqual(parent)){
							continue;
						}
					}
				}
			}
			
			// Hat alles funktioniert, dann darf er in den Cache
			ret.put(data.pKey.nummer.getContent().trim(), data);
		}
		return ret;
	}
	
}
