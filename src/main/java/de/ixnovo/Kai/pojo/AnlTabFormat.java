/*
 * Node of a format tree. Each instance carries tenant, tableau and field names, a text and a
 * format string, and nests further nodes in children, so a whole description is reachable from its
 * root.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Ein Formatelement (feld, head1..3, line, text1/2) eines Anlagen-Tableaus, wie es in dessen
 * XML-Beschreibung steht; children sind die darin geschachtelten Elemente.
 */
public class AnlTabFormat implements Serializable {

	private String mandant;
	private String buckr;
	private String tabname;
	private String fieldname;
	private String text;
	private String format;
	private List<AnlTabFormat> children = new ArrayList<>();

	public String getMandant() {
		return mandant;
	}
	public void setMandant(String mandant) {
		this.mandant = mandant;
	}
	public String getBuckr() {
		return buckr;
	}
	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}
	public String getTabname() {
		return tabname;
	}
	public void setTabname(String tabname) {
		this.tabname = tabname;
	}
	public String getFieldname() {
		return fieldname;
	}
	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	/**
	 * Returns the list itself, not a copy, and there is no setter: nested elements are added
	 * through this list, which starts as an empty ArrayList.
	 */
	public List<AnlTabFormat> getChildren() {
		return children;
	}
}
