/*
 * Data group of a user record: the current password with nine older password slots, a failed-login
 * counter, password and login dates, name, e-mail, a permission parent and several flags. Every
 * item is constructed in the constructor before the single registerItems(true) call at its end, so
 * the registration meets no field that is still unassigned.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Benutzers (Tabelle benutzer)
 */
public class DtaUserData extends B3DataGroupItem {
	public B2DataElementStringItem passwd;
	public B2DataElementDateItem pwddate;
	/**
	 * An integer item constructed with 9, the same argument the pos and status items of the other
	 * data groups use.
	 */
	public B2DataElementIntegerItem faultylogin;
	public B2DataElementDateItem lastlogin;
	public B2DataElementBooleanItem lastloginok;
	public B2DataElementStringItem name;
	public B2DataElementStringItem email;
	public B2DataElementStringItem permissionparent;
	public B2DataElementBooleanItem gesperrt;
	/**
	 * oldpwd1 to oldpwd9 are all constructed with 20, the same argument as passwd, so the current
	 * password and each older slot use the same item setup.
	 */
	public B2DataElementStringItem oldpwd1;
	public B2DataElementStringItem oldpwd2;
	public B2DataElementStringItem oldpwd3;
	public B2DataElementStringItem oldpwd4;
	public B2DataElementStringItem oldpwd5;
	public B2DataElementStringItem oldpwd6;
	public B2DataElementStringItem oldpwd7;
	public B2DataElementStringItem oldpwd8;
	public B2DataElementStringItem oldpwd9;
	public B2DataElementBooleanItem isinitpwd;
	public B2DataElementBooleanItem fromldap;

	public DtaUserData() {
		// default ctor für Serialisierung
		passwd = new B2DataElementStringItem(20);
		pwddate = new B2DataElementDateItem();
		faultylogin = new B2DataElementIntegerItem(9);
		lastlogin = new B2DataElementDateItem();
		lastloginok = new B2DataElementBooleanItem();
		name = new B2DataElementStringItem(100);
		email = new B2DataElementStringItem(100);
		permissionparent = new B2DataElementStringItem(50);
		gesperrt = new B2DataElementBooleanItem();
		oldpwd1 = new B2DataElementStringItem(20);
		oldpwd2 = new B2DataElementStringItem(20);
		oldpwd3 = new B2DataElementStringItem(20);
		oldpwd4 = new B2DataElementStringItem(20);
		oldpwd5 = new B2DataElementStringItem(20);
		oldpwd6 = new B2DataElementStringItem(20);
		oldpwd7 = new B2DataElementStringItem(20);
		oldpwd8 = new B2DataElementStringItem(20);
		oldpwd9 = new B2DataElementStringItem(20);
		isinitpwd = new B2DataElementBooleanItem();
		fromldap = new B2DataElementBooleanItem();
		registerItems(true);
	}
}
