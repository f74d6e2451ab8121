/*
 * Groups one DtaRubrik with its own free items and restrictions; Selects keeps a list of these and
 * finds one by the trimmed rubric key. The constructor starts with an empty rubric and two empty
 * lists, but the setters store null as given.
 */
package de.ixnovo.kaidroid.inventar.sonstiges;

import de.ixnovo.Kai.client.select.FreeItemsRestriction;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaRubrik;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SucheBewegungContext {

	private DtaRubrik rubrik;
	private Collection<DtaFreeItem> dtaFreeItems;
	private List<FreeItemsRestriction> restrictions;

	public SucheBewegungContext() {
		rubrik = new DtaRubrik();
		dtaFreeItems = new ArrayList<DtaFreeItem>();
		restrictions = new ArrayList<FreeItemsRestriction>();
	}

	public DtaRubrik getRubrik() {
		return rubrik;
	}

	public void setRubrik(DtaRubrik rubrik) {
		this.rubrik = rubrik;
	}

	public Collection<DtaFreeItem> getDtaFreeItems() {
		return dtaFreeItems;
	}

	public void setDtaFreeItems(Collection<DtaFreeItem> dtaFreeItems) {
		this.dtaFreeItems = dtaFreeItems;
	}

	public List<FreeItemsRestriction> getRestrictions() {
		return restrictions;
	}

	public void setRestrictions(List<FreeItemsRestriction> restrictions) {
		this.restrictions = restrictions;
	}

}
