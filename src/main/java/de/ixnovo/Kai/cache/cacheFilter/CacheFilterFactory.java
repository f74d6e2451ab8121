/*
 * Builds the filter chain for a parent entry. ParentCacheFilter runs first, then InheritedFilter
 * if the parent's BucKr is non-blank. NotExtendedViewCacheFilter follows unless EXTENDEDVIEW is
 * requested, and MinimizeKeyCacheFilter runs last when FLAT is requested.
 */
package de.ixnovo.Kai.cache.cacheFilter;

import de.ixnovo.Kai.data.CacheableData;

import java.util.List;

public class CacheFilterFactory {
	public static <C extends CacheableData> CacheFilter<C> getFilter (
			CacheableData parent	// Daten des übergeordneten Entity
			, String stopBucKr	// Haushalt auf welchem die Auflistung endet
			, List<CacheFilterModes> modes	// Liste der anzuwendenden Filter
	) {
		AbstractCacheFilter<C> fPrevious=null;
		if (modes != null) {
			if(modes.contains(CacheFilterModes.FLAT)) {
				fPrevious = new MinimizeKeyCacheFilter<>(parent);
			}
			if(!modes.contains(CacheFilterModes.EXTENDEDVIEW)) {
				fPrevious = new NotExtendedViewCacheFilter<>(stopBucKr, fPrevious);
			}
		} else {
			// Null modes behave like an empty list: only the NotExtendedView step is added.
			fPrevious = new NotExtendedViewCacheFilter<>(stopBucKr, fPrevious);
		}
		
		if(parent.getBucKr().trim().length()>0) {
			fPrevious = new InheritedFilter<>(parent, stopBucKr, fPrevious);
		}
		
		return new ParentCacheFilter<>(parent, fPrevious);
	}
}
