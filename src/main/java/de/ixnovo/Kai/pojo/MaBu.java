/*
 * Accessors for the mandant and buckr codes, plus the key names shared by implementing records.
 */
package de.ixnovo.Kai.pojo;

public interface MaBu 
{
	public static final String SKEY_MANDANT = "SKEY_MANDANT";
	public static final String SKEY_MANDANT_BUCKR = "SKEY_MANDANT_BUCKR";

	public String getMandant();

	public void setMandant(String mandant);

	public String getBuckr();

	public void setBuckr(String buckr);

}
