/*
 * Describes one connection row: name, applid, type, URL and port, timeout, proxy, client and
 * server certificates with their passphrases, user and password, and a free configuration text.
 * The constructor creates all fourteen items and registers them. Only after that does it mark
 * configparams for trimming.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten einer Verbindung (Tabelle connections)
 */
public class DtaConnectionData extends B3DataGroupItem {
	public B2DataElementStringItem bezeichnung;
	public B2DataElementStringItem applid;
	public B2DataElementStringItem type;
	public B2DataElementStringItem url;
	/**
	 * Port and timeout are integer items of 9. Every other field of this class is a string item.
	 */
	public B2DataElementIntegerItem port;
	public B2DataElementIntegerItem timeout;
	public B2DataElementStringItem configparams;
	public B2DataElementStringItem proxyserver;
	public B2DataElementStringItem clientcertificate;
	public B2DataElementStringItem clientcertificatepassphrase;
	public B2DataElementStringItem servercertificate;
	public B2DataElementStringItem servercertificatepassphrase;
	public B2DataElementStringItem userid;
	public B2DataElementStringItem passwd;

	public DtaConnectionData() {
		// default ctor für Serialisierung
		bezeichnung = new B2DataElementStringItem(50);
		applid = new B2DataElementStringItem(4);
		type = new B2DataElementStringItem(8);
		url = new B2DataElementStringItem(255);
		port = new B2DataElementIntegerItem(9);
		timeout = new B2DataElementIntegerItem(9);
		// configparams is sized 8192, the same as configParams in DtaComboBoxSKey.
		configparams = new B2DataElementStringItem(8192);
		proxyserver = new B2DataElementStringItem(255);
		clientcertificate = new B2DataElementStringItem(255);
		clientcertificatepassphrase = new B2DataElementStringItem(255);
		servercertificate = new B2DataElementStringItem(255);
		servercertificatepassphrase = new B2DataElementStringItem(255);
		userid = new B2DataElementStringItem(50);
		passwd = new B2DataElementStringItem(255);
		registerItems(true);
		// This runs after registerItems(true) and acts on the same item object. configparams is
		// the only field of this class with this setting, just as freeItemsData is in DtaInvData.
		configparams.setDBTrimStrings(true);
	}
}
