/*
 * Runs one action per call, chosen by the mode string in params[1], and returns a two-slot array
 * of a RESULT constant and the outcome. ALL and NEW build a fresh KaiDroidInv and return it
 * without putting it into the session. Every other mode works on the KaiDroidInv the session
 * already holds, so one must have been set before. Any exception, including a bad cast or a
 * missing parameter, becomes an error result.
 */
package de.ixnovo.kaidroid.inventar.tasks;

import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

/**
 * Bekommt KaiDroidApplication, Modus und ggf. weitere Parameter als
 * Argumente von execute()
 * MODE_ALL = Inventarliste suchen, bei genau einem Treffer dessen Daten lesen
 * MODE_NEXT = nächste Einträge der Inventarliste lesen
 * MODE_ONE = spezifisches Inventar-Objekt als 3.arg
 * Ergebnis: Object[0] = RESULT-Konstante; Object[1] = KaiDroidInv bzw.
 * Ergebnis der Aktion
 */
public class InventargutTask extends
		KaiDroidAsyncTask<Object, Void, KaiDroidAsyncTaskResult<Object[]>> {

	/**
	 * Compared with equals against params[1]; a value matching none of them leaves both slots null
	 * yet still returns a success result.
	 */
	public static final String MODE_ALL = "ALL";
	public static final String MODE_NEXT = "NEXT";
	public static final String MODE_ONE = "ONE";
	public static final String MODE_COMPLETE = "COMPLETE";
	public static final String MODE_NEW = "NEW";
	public static final String MODE_REFRESH = "REFRESH";
	public static final String MODE_SAVE = "SAVE";
	public static final String MODE_BEW_SAVE = "BEWSAVE";
	public static final String MODE_SAMMEL_SAVE = "SAMMEL";
	public static final String MODE_SAMMEL_DELETE = "SAMMELDELETE";

	/**
	 * Put into erg[0]; RESULT_SAMMEL_DELETE holds the same text as MODE_SAMMEL_DELETE.
	 */
	public static final String RESULT_SHOW_ONE = "SHOWONE";
	public static final String RESULT_SHOW_LIST = "SHOWLIST";
	public static final String RESULT_REFRESHED = "REFRESHED";
	public static final String RESULT_CHECKED = "CHECKED";
	public static final String RESULT_SAVED = "SAVED";
	public static final String RESULT_BEW_SAVED = "BEWSAVED";
	public static final String RESULT_SAMMEL_SAVED = "SAMMELSAVED";
	public static final String RESULT_SAMMEL_DELETE = "SAMMELDELETE";

	private static InventargutTask instance;

	public synchronized static InventargutTask getInstance() {
		if (instance == null)
			instance = new InventargutTask();
		return instance;
	}

	private InventargutTask() {
	}

	@Override
	protected KaiDroidAsyncTaskResult<Object[]> doInBackground(Object... params) {
		try {
			KaiDroidApplication app = (KaiDroidApplication) params[0];
			KaiDroidSessionData kaiSession = KaiDroidSessionData.getInstance();
			// erg[0] names what happened, and erg[1] carries the KaiDroidInv or the return value
			// of the action.
			Object[] erg = new Object[2];

			// params[1] must not be null, since equals is called on it; a null mode throws and
			// ends as an error result.
			if (params[1].equals(MODE_ALL)) {
				// Inventarliste neu suchen
				KaiDroidInv kaiInv = new KaiDroidInv(app);
				kaiInv.searchInvList("INVSTART");
				// Exactly one hit is loaded with IUPD and gives the single view. Zero or several
				// hits give RESULT_SHOW_LIST, so an empty search also returns the list view.
				if (kaiInv.getInvList().size() == 1) {
					// nur eins gefunden
					kaiInv.getInvDaten("IUPD", kaiInv.getInvList()
							.get(0), false);
					erg[0] = RESULT_SHOW_ONE;
				} else {
					erg[0] = RESULT_SHOW_LIST;
				}
				erg[1] = kaiInv;
			} else if (params[1].equals(MODE_NEXT)) {
				// aktuelle Liste soll "durchgelesen" werden
				KaiDroidInv kaiInv = kaiSession.getKaiInv();
				kaiInv.searchInvList("INVNEXT");
				erg[0] = RESULT_SHOW_LIST;
				erg[1] = kaiInv;
			} else if (params[1].equals(MODE_ONE)) {
				// bestimmtes Inventarobjekt zum Aktualisieren
				KaiDroidInv kaiInv = kaiSession.getKaiInv();
				// params[2] must be a DtaInv, which is loaded with IUPD like the single hit in
				// ALL.
				DtaInv inv = (DtaInv) params[2];
				kaiInv.getInvDaten("IUPD", inv, false);
				erg[0] = RESULT_SHOW_ONE;
				erg[1] = kaiInv;
			} else if (params[1].equals(MODE_COMPLETE)) {
				// Kontext des aktuellen Inventars vervollständigen
				KaiDroidInv kaiInv = kaiSession.getKaiInv();
				kaiInv.completeInvContext();
				erg[0] = RESULT_SHOW_ONE;
				erg[1] = kaiInv;
			} else if (params[1].equals(MODE_NEW)) {
				// neues Inventar
				DtaInv inv = new DtaInv();
				KaiDroidInv kaiInv = new KaiDroidInv(app);
				// Needs a session Buckr, or this throws and becomes an error result. The key gets
				// the session Mandant and BucKr plus the number from params[2], the quantity
				// starts at 1, and loading uses IWRT instead of IUPD.
				inv.pKey.manHH.setMandant(kaiSession.getBuckr().getMandant());
				inv.pKey.manHH.setBucKr(kaiSession.getBuckr().getBuckr());
				inv.pKey.nummer.setContent((String) params[2]);
				inv.data.menge.setContent(1L);
				kaiInv.getInvDaten("IWRT", inv, false);
				erg[0] = RESULT_SHOW_ONE;
				erg[1] = kaiInv;
			} else if (params[1].equals(MODE_REFRESH)) {
				// aktuelles Inventar neu laden
				erg[0] = RESULT_REFRESHED;
				KaiDroidInv kaiInv = kaiSession.getKaiInv();
				// erg[1] is whatever refreshInventar returns, not the KaiDroidInv.
				erg[1] = kaiInv.refreshInventar();
			} else if (params[1].equals(MODE_SAVE)) {
				// Inventarobjekt updaten (bzw. einchecken, falls
				// gefordert durch Param CHCK)
				String modus = (String) params[2];
				KaiDroidInv kaiInv = kaiSession.getKaiInv();
				// Only the exact modus CHCK selects RESULT_CHECKED; null or any other value gives
				// RESULT_SAVED, and modus goes to saveInventar unchanged, null included.
				if (modus != null && modus.equals("CHCK")) {
					erg[0] = RESULT_CHECKED;
				} else {
					erg[0] = RESULT_SAVED;
				}
				erg[1] = kaiInv.saveInventar(modus);
			} else if (params[1].equals(MODE_BEW_SAVE)) {
				// eingetragene Bewegungen speichern
				KaiDroidInv kaiInv = kaiSession.getKaiInv();
				erg[0] = RESULT_BEW_SAVED;
				// The rubric string comes from params[2] and upDown from params[3].
				String upDown = (String) params[3];
				String rubriken = (String) params[2];
				erg[1] = kaiInv.saveBewegung(rubriken, upDown);
			} else if (params[1].equals(MODE_SAMMEL_SAVE)) {
				// Sammelinventar speichern
				KaiDroidInv kaiInv = kaiSession.getKaiInv();
				erg[0] = RESULT_SAMMEL_SAVED;
				erg[1] = kaiInv.sammelInventar();
			} else if (params[1].equals(MODE_SAMMEL_DELETE)) {
				KaiDroidInv kaiInv = kaiSession.getKaiInv();
				// Of the listed modes, only this one leaves erg[1] null after a successful run.
				kaiInv.deleteInvSammel();
				erg[0] = RESULT_SAMMEL_DELETE;
			}
			return new KaiDroidAsyncTaskResult<Object[]>(erg);

		} catch (Exception e) {
			return new KaiDroidAsyncTaskResult<Object[]>(e);
		}
	}

	@Override
	protected synchronized void reset() {
		instance = null;
	}

}
