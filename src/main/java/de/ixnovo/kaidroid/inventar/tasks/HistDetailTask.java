/*
 * Stores the given DtaHis as the selected history of the session's KaiDroidInv as a background
 * task; getInstance shares one instance until reset clears it.
 */
package de.ixnovo.kaidroid.inventar.tasks;

import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

public class HistDetailTask extends
		KaiDroidAsyncTask<DtaHis, Void, KaiDroidAsyncTaskResult<Void>> {

	private static HistDetailTask instance;

	public synchronized static HistDetailTask getInstance() {
		if (instance == null)
			instance = new HistDetailTask();
		return instance;
	}

	private HistDetailTask() {
	}

	@Override
	protected KaiDroidAsyncTaskResult<Void> doInBackground(DtaHis... params) {
		try {
			DtaHis his = (DtaHis) params[0];

			KaiDroidInv kaiInv = KaiDroidSessionData.getInstance()
					.getKaiInv();
			kaiInv.setSelectedHistorie(his);

			return new KaiDroidAsyncTaskResult<Void>((Void) null);

		} catch (Exception e) {
			return new KaiDroidAsyncTaskResult<Void>(e);
		}
	}

	@Override
	protected synchronized void reset() {
		instance = null;
	}
}
