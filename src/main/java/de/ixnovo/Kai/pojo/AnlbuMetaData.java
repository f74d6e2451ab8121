/*
 * Bundles, for one application named by applid and name, a set of nullable Boolean flags whose
 * names begin with can, does or supports. It is a mutable bean built with the no-argument
 * constructor and filled through setters. Identity rests on name alone: equals and hashCode ignore
 * applid and every flag, so a hash-based collection keeps at most one object per name.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.Objects;

public class AnlbuMetaData implements Serializable {
	/**
	 * Not compared in equals, so objects with applid A and B but the same name X are equal, and a
	 * HashSet keeps only the first one added.
	 */
	private String applid;
	private String name;
	/**
	 * Each flag is a Boolean wrapper that stays null until set; unboxing a null result from its
	 * getter throws NullPointerException.
	 */
	private Boolean canDialogVerbinden;
	private Boolean canDialogNeuanlage;
	private Boolean canAnlagenAbgleich;
	private Boolean canVerschrottung;
	private Boolean canDirektUeberleitung;
	private Boolean canDateiUeberleitung;
	private Boolean canGDPdUImport;
	private Boolean canFileImport;
	private Boolean doesFileImportWithHeadline;
	private Boolean canExportNeuerfassungen;
	private Boolean doesNeuanlageWithExportTableau;
	private Boolean supportsNummernKreis;
	private Boolean canStatistik;
	private Boolean canReimport;
	
	/**
	 * Leaves every field null; callers fill the bean afterwards through the setters.
	 */
	public AnlbuMetaData() {
	}

	public String getApplid() {
		return applid;
	}

	public void setApplid(String applid) {
		this.applid = applid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getCanDialogVerbinden() {
		return canDialogVerbinden;
	}

	public void setCanDialogVerbinden(Boolean canDialogVerbinden) {
		this.canDialogVerbinden = canDialogVerbinden;
	}

	public Boolean getCanDialogNeuanlage() {
		return canDialogNeuanlage;
	}

	public void setCanDialogNeuanlage(Boolean canDialogNeuanlage) {
		this.canDialogNeuanlage = canDialogNeuanlage;
	}

	public Boolean getCanAnlagenAbgleich() {
		return canAnlagenAbgleich;
	}

	public void setCanAnlagenAbgleich(Boolean canAnlagenAbgleich) {
		this.canAnlagenAbgleich = canAnlagenAbgleich;
	}

	public Boolean getCanVerschrottung() {
		return canVerschrottung;
	}

	public void setCanVerschrottung(Boolean canVerschrottung) {
		this.canVerschrottung = canVerschrottung;
	}

	public Boolean getCanDirektUeberleitung() {
		return canDirektUeberleitung;
	}

	public void setCanDirektUeberleitung(Boolean canDirektUeberleitung) {
		this.canDirektUeberleitung = canDirektUeberleitung;
	}

	public Boolean getCanDateiUeberleitung() {
		return canDateiUeberleitung;
	}

	public void setCanDateiUeberleitung(Boolean canDateiUeberleitung) {
		this.canDateiUeberleitung = canDateiUeberleitung;
	}

	public Boolean getCanGDPdUImport() {
		return canGDPdUImport;
	}

	public void setCanGDPdUImport(Boolean canGDPdUImport) {
		this.canGDPdUImport = canGDPdUImport;
	}

	public Boolean getCanFileImport() {
		return canFileImport;
	}

	public void setCanFileImport(Boolean canFileImport) {
		this.canFileImport = canFileImport;
	}

	public Boolean getDoesFileImportWithHeadline() {
		return doesFileImportWithHeadline;
	}

	public void setDoesFileImportWithHeadline(Boolean doesFileImportWithHeadline) {
		this.doesFileImportWithHeadline = doesFileImportWithHeadline;
	}

	public Boolean getCanExportNeuerfassungen() {
		return canExportNeuerfassungen;
	}

	public void setCanExportNeuerfassungen(Boolean canExportNeuerfassungen) {
		this.canExportNeuerfassungen = canExportNeuerfassungen;
	}
	
	public Boolean getDoesNeuanlageWithExportTableau() {
		return doesNeuanlageWithExportTableau;
	}

	public void setDoesNeuanlageWithExportTableau(Boolean doesNeuanlageWithExportTableau) {
		this.doesNeuanlageWithExportTableau = doesNeuanlageWithExportTableau;
	}

	public Boolean getSupportsNummernKreis() {
		return supportsNummernKreis;
	}

	public void setSupportsNummernKreis(Boolean supportsNummernKreis) {
		this.supportsNummernKreis = supportsNummernKreis;
	}
	
	public Boolean getCanStatistik() {
		return canStatistik;
	}
	
	public void setCanStatistik(Boolean canStatistik) {
		this.canStatistik = canStatistik;
	}

	public Boolean getCanReimport() {
		return canReimport;
	}

	public void setCanReimport(Boolean canReimport) {
		this.canReimport = canReimport;
	}

	/**
	 * The instanceof test returns false for null and accepts subclass instances; only name is
	 * compared, and two objects whose names are both null are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AnlbuMetaData) {
			return Objects.equals(name, ((AnlbuMetaData) obj).name);
		}
		return false;
	}

	/**
	 * Built from name alone to stay consistent with equals; a null name yields 0, and renaming an
	 * object already held in a HashSet leaves it under the old hash, where contains no longer
	 * finds it.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	/**
	 * Copies every field into a local and joins them in declaration order; unset flags print as
	 * null.
	 */
	@Override
	public String toString() {
		final String applid = this.applid;
		final String name = this.name;
		final Boolean canDialogVerbinden = this.canDialogVerbinden;
		final Boolean canDialogNeuanlage = this.canDialogNeuanlage;
		final Boolean canAnlagenAbgleich = this.canAnlagenAbgleich;
		final Boolean canVerschrottung = this.canVerschrottung;
		final Boolean canDirektUeberleitung = this.canDirektUeberleitung;
		final Boolean canDateiUeberleitung = this.canDateiUeberleitung;
		final Boolean canGDPdUImport = this.canGDPdUImport;
		final Boolean canFileImport = this.canFileImport;
		final Boolean doesFileImportWithHeadline = this.doesFileImportWithHeadline;
		final Boolean canExportNeuerfassungen = this.canExportNeuerfassungen;
		final Boolean doesNeuanlageWithExportTableau = this.doesNeuanlageWithExportTableau;
		final Boolean supportsNummernKreis = this.supportsNummernKreis;
		final Boolean canStatistik = this.canStatistik;
		final Boolean canReimport = this.canReimport;
		return "AnlbuMetaData{" +
				"applid='" + applid +
				", name='" + name +
				", canDialogVerbinden=" + canDialogVerbinden +
				", canDialogNeuanlage=" + canDialogNeuanlage +
				", canAnlagenAbgleich=" + canAnlagenAbgleich +
				", canVerschrottung=" + canVerschrottung +
				", canDirektUeberleitung=" + canDirektUeberleitung +
				", canDateiUeberleitung=" + canDateiUeberleitung +
				", canGDPdUImport=" + canGDPdUImport +
				", canFileImport=" + canFileImport +
				", doesFileImportWithHeadline=" + doesFileImportWithHeadline +
				", canExportNeuerfassungen=" + canExportNeuerfassungen +
				", doesNeuanlageWithExportTableau=" + doesNeuanlageWithExportTableau +
				", supportsNummernKreis=" + supportsNummernKreis +
				", canStatistik=" + canStatistik +
				", canReimport=" + canReimport +
				'}';
	}
	
}
