/*
 * Bundles selection values in one mutable bean: string and date items, two flags, one keyed Dta
 * object per level (HType, UType, Gebaeude, Etage, Raum, OrgEinheit, Bereich), free items with
 * their restrictions, and choice lists for those levels. The constructor fills the single values
 * with fresh objects, while the choice lists, the free item map and the movement contexts stay
 * null until set. The setters for the keyed objects replace null with a new instance. Whenever
 * KaiDroidSessionData holds a Buckr, they also write its Mandant and BucKr into that object's key.
 * getBewegungNachRubrik looks up a SucheBewegungContext by rubric name.
 */
package de.ixnovo.kaidroid.inventar.sonstiges;

import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.client.select.FreeItemsRestriction;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Selects {

	private B2DataElementStringItem nummer;
	private boolean chkBez;
	private boolean chkBesch;
	private B2DataElementStringItem bez;
	private DtaHType hType;
	private DtaUType uType;
	private DtaGebaeude gebaeude;
	private DtaEtage etage;
	private DtaRaum raum;
	private DtaOrgEinheit orgEinheit;
	private DtaBereich bereich;
	private Collection<DtaFreeItem> dtaFreeItems;
	private List<FreeItemsRestriction> restrictions;
	private String artAnz;
	private String status;
	private String kennzVon;
	private B2DataElementDateItem von;
	private String kennzBis;
	private B2DataElementDateItem bis;
	/**
	 * Contexts searched by getBewegungNachRubrik; null until setBewegungen is called, and the
	 * lookup then returns null.
	 */
	private List<SucheBewegungContext> bewegungen;
	/**
	 * The constructor leaves these choice lists and freeItemMap null, so callers of their getters
	 * must handle null until the matching setter has run.
	 */
	private List<DtaHType> hTypeList;
	private List<DtaUType> uTypeList;
	private List<DtaGebaeude> gebList;
	private List<DtaEtage> etageList;
	private List<DtaRaum> raumList;
	private List<DtaOrgEinheit> orgEinheitList;
	private List<DtaBereich> bereichList;
	private Map<String, DtaFreeItem> freeItemMap;

	/**
	 * Gives every single-value field an empty object or empty string, so their getters do not
	 * return null before a setter runs. Unlike the setters, this does not copy the session's
	 * Mandant and BucKr into the new keyed objects.
	 */
	public Selects() {
		nummer = new B2DataElementStringItem(50);
		chkBez = false;
		chkBesch = false;
		bez = new B2DataElementStringItem(255);
		hType = new DtaHType();
		uType = new DtaUType();
		gebaeude = new DtaGebaeude();
		etage = new DtaEtage();
		raum = new DtaRaum();
		orgEinheit = new DtaOrgEinheit();
		bereich = new DtaBereich();
		dtaFreeItems = new ArrayList<DtaFreeItem>();
		restrictions = new ArrayList<FreeItemsRestriction>();
		artAnz = "";
		status = "";
		kennzVon = "";
		von = new B2DataElementDateItem(4);
		kennzBis = "";
		bis = new B2DataElementDateItem(4);
	}

	/**
	 * Returns the first context whose rubric key content, after trim, equals rubrikName exactly;
	 * rubrikName itself is not trimmed. So a stored " A " matches "A" but not " A". Returns null
	 * when nothing matches or no list is set.
	 */
	public SucheBewegungContext getBewegungNachRubrik(String rubrikName) {
		if (bewegungen != null)
			for (SucheBewegungContext bewCtx : bewegungen)
				if (bewCtx.getRubrik().pKey.rubrik.getContent().trim()
						.equals(rubrikName))
					return bewCtx;
		return null;
	}

	public B2DataElementStringItem getNummer() {
		return nummer;
	}

	public void setNummer(B2DataElementStringItem nummer) {
		this.nummer = nummer;
	}

	public boolean isChkBez() {
		return chkBez;
	}

	public void setChkBez(boolean chkBez) {
		this.chkBez = chkBez;
	}

	public boolean isChkBesch() {
		return chkBesch;
	}

	public void setChkBesch(boolean chkBesch) {
		this.chkBesch = chkBesch;
	}

	public B2DataElementStringItem getBez() {
		return bez;
	}

	public void setBez(B2DataElementStringItem bez) {
		this.bez = bez;
	}

	public DtaHType gethType() {
		return hType;
	}

	/**
	 * Null becomes a new DtaHType. When a Buckr is present, the stored object has its manHH key
	 * part overwritten with the session values, including an object the caller passed in;
	 * otherwise it is kept as given.
	 */
	public void sethType(DtaHType hType) {
		if (hType == null)
			this.hType = new DtaHType();
		else
			this.hType = hType;
		if (KaiDroidSessionData.getInstance().getBuckr() != null) {
			this.hType.pKey.manHH.setMandant(KaiDroidSessionData.getInstance()
					.getBuckr().getMandant());
			this.hType.pKey.manHH.setBucKr(KaiDroidSessionData.getInstance()
					.getBuckr().getBuckr());
		}
	}

	public DtaUType getuType() {
		return uType;
	}

	/**
	 * Same pattern as sethType, but the session values go into hauptTypeKey.
	 */
	public void setuType(DtaUType uType) {
		if (uType == null)
			this.uType = new DtaUType();
		else
			this.uType = uType;
		if (KaiDroidSessionData.getInstance().getBuckr() != null) {
			this.uType.pKey.hauptTypeKey.setMandant(KaiDroidSessionData
					.getInstance().getBuckr().getMandant());
			this.uType.pKey.hauptTypeKey.setBucKr(KaiDroidSessionData
					.getInstance().getBuckr().getBuckr());
		}
	}

	public DtaGebaeude getGebaeude() {
		return gebaeude;
	}

	public void setGebaeude(DtaGebaeude gebaeude) {
		if (gebaeude == null)
			this.gebaeude = new DtaGebaeude();
		else
			this.gebaeude = gebaeude;
		if (KaiDroidSessionData.getInstance().getBuckr() != null) {
			this.gebaeude.pKey.manHH.setMandant(KaiDroidSessionData
					.getInstance().getBuckr().getMandant());
			this.gebaeude.pKey.manHH.setBucKr(KaiDroidSessionData
					.getInstance().getBuckr().getBuckr());
		}
	}

	public DtaEtage getEtage() {
		return etage;
	}

	/**
	 * The session values are written into the building key nested inside the floor key, not into a
	 * key of the floor itself.
	 */
	public void setEtage(DtaEtage etage) {
		if (etage == null)
			this.etage = new DtaEtage();
		else
			this.etage = etage;
		if (KaiDroidSessionData.getInstance().getBuckr() != null) {
			this.etage.pKey.gebaeudeKey.manHH
					.setMandant(KaiDroidSessionData.getInstance().getBuckr()
							.getMandant());
			this.etage.pKey.gebaeudeKey.manHH
					.setBucKr(KaiDroidSessionData.getInstance().getBuckr()
							.getBuckr());
		}
	}

	public DtaRaum getRaum() {
		return raum;
	}

	/**
	 * Writes the session values two levels deep, through etageKey into gebaeudeKey.manHH.
	 */
	public void setRaum(DtaRaum raum) {
		if (raum == null)
			this.raum = new DtaRaum();
		else
			this.raum = raum;
		if (KaiDroidSessionData.getInstance().getBuckr() != null) {
			this.raum.pKey.etageKey.gebaeudeKey.manHH
					.setMandant(KaiDroidSessionData.getInstance().getBuckr()
							.getMandant());
			this.raum.pKey.etageKey.gebaeudeKey.manHH
					.setBucKr(KaiDroidSessionData.getInstance().getBuckr()
							.getBuckr());
		}
	}

	public DtaOrgEinheit getOrgEinheit() {
		return orgEinheit;
	}

	public void setOrgEinheit(DtaOrgEinheit orgEinheit) {
		if (orgEinheit == null)
			this.orgEinheit = new DtaOrgEinheit();
		else
			this.orgEinheit = orgEinheit;
		if (KaiDroidSessionData.getInstance().getBuckr() != null) {
			this.orgEinheit.pKey.manHH.setMandant(KaiDroidSessionData
					.getInstance().getBuckr().getMandant());
			this.orgEinheit.pKey.manHH.setBucKr(KaiDroidSessionData
					.getInstance().getBuckr().getBuckr());
		}
	}

	public DtaBereich getBereich() {
		return bereich;
	}

	/**
	 * Writes the session values into the manHH of the orgEinheitKey nested in the Bereich key.
	 */
	public void setBereich(DtaBereich bereich) {
		if (bereich == null)
			this.bereich = new DtaBereich();
		else
			this.bereich = bereich;
		if (KaiDroidSessionData.getInstance().getBuckr() != null) {
			this.bereich.pKey.orgEinheitKey.manHH
					.setMandant(KaiDroidSessionData.getInstance().getBuckr()
							.getMandant());
			this.bereich.pKey.orgEinheitKey.manHH
					.setBucKr(KaiDroidSessionData.getInstance().getBuckr()
							.getBuckr());
		}
	}

	public List<DtaHType> gethTypeList() {
		return hTypeList;
	}

	public void sethTypeList(List<DtaHType> hTypeList) {
		this.hTypeList = hTypeList;
	}

	public List<DtaUType> getuTypeList() {
		return uTypeList;
	}

	public void setuTypeList(List<DtaUType> uTypeList) {
		this.uTypeList = uTypeList;
	}

	public List<DtaGebaeude> getGebList() {
		return gebList;
	}

	public void setGebList(List<DtaGebaeude> gebList) {
		this.gebList = gebList;
	}

	public List<DtaEtage> getEtageList() {
		return etageList;
	}

	public void setEtageList(List<DtaEtage> etageList) {
		this.etageList = etageList;
	}

	public List<DtaRaum> getRaumList() {
		return raumList;
	}

	public void setRaumList(List<DtaRaum> raumList) {
		this.raumList = raumList;
	}

	public List<DtaOrgEinheit> getOrgEinheitList() {
		return orgEinheitList;
	}

	public void setOrgEinheitList(List<DtaOrgEinheit> orgEinheitList) {
		this.orgEinheitList = orgEinheitList;
	}

	public List<DtaBereich> getBereichList() {
		return bereichList;
	}

	public void setBereichList(List<DtaBereich> bereichList) {
		this.bereichList = bereichList;
	}

	public Map<String, DtaFreeItem> getFreeItemMap() {
		return freeItemMap;
	}

	public void setFreeItemMap(Map<String, DtaFreeItem> freeItemMap) {
		this.freeItemMap = freeItemMap;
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

	public List<SucheBewegungContext> getBewegungen() {
		return bewegungen;
	}

	public void setBewegungen(List<SucheBewegungContext> bewegungen) {
		this.bewegungen = bewegungen;
	}

	public String getArtAnz() {
		return artAnz;
	}

	public void setArtAnz(String artAnz) {
		this.artAnz = artAnz;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getKennzVon() {
		return kennzVon;
	}

	public void setKennzVon(String kennzVon) {
		this.kennzVon = kennzVon;
	}

	public B2DataElementDateItem getVon() {
		return von;
	}

	/**
	 * Null is replaced by a new date item built with 4, as in the constructor, so getVon never
	 * returns null.
	 */
	public void setVon(B2DataElementDateItem von) {
		if (von == null)
			this.von = new B2DataElementDateItem(4);
		else
			this.von = von;
	}

	public String getKennzBis() {
		return kennzBis;
	}

	public void setKennzBis(String kennzBis) {
		this.kennzBis = kennzBis;
	}

	public B2DataElementDateItem getBis() {
		return bis;
	}

	/**
	 * Same null rule as setVon, which keeps getBis non-null.
	 */
	public void setBis(B2DataElementDateItem bis) {
		if (bis == null)
			this.bis = new B2DataElementDateItem(4);
		else
			this.bis = bis;
	}

}
