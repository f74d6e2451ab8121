package de.ixnovo.Kai.pojo;

import java.io.Serializable;

/**
 * Ein Suchwert für ein Freifeld oder ein Bewegungsfeld in einem Suchkriterium. key ist Haupttyp (3)
 * + Untertyp (3) + Feldname, index die Suchfeldnummer, op1/op2 "=", "von" oder "bis" mit den
 * Vergleichswerten cv1/cv2.
 */
public class SuchKriteriumFreifeld implements Serializable {

	private int index;
	private String key;
	private String rubrik;
	private String op1;
	private String op2;
	private String cv1;
	private String cv2;

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getRubrik() {
		return rubrik;
	}
	public void setRubrik(String rubrik) {
		this.rubrik = rubrik;
	}
	public String getOp1() {
		return op1;
	}
	public void setOp1(String op1) {
		this.op1 = op1;
	}
	public String getOp2() {
		return op2;
	}
	public void setOp2(String op2) {
		this.op2 = op2;
	}
	public String getCv1() {
		return cv1;
	}
	public void setCv1(String cv1) {
		this.cv1 = cv1;
	}
	public String getCv2() {
		return cv2;
	}
	public void setCv2(String cv2) {
		this.cv2 = cv2;
	}
}
