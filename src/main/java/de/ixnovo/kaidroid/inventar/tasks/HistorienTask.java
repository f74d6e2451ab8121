/*
 * Calls getHistDaten on the KaiDroidInv passed first and reports a null Void result on success, or
 * any exception as an error result.
 */
package de.ixnovo.kaidroid.inventar.tasks;

import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

public class HistorienTask extends
		KaiDroidAsyncTask<KaiDroidInv, Void, KaiDroidAsyncTaskResult<Void>> {

	private static HistorienTask instance;

	public synchronized static HistorienTask getInstance() {
		if (instance == null)
			instance = new HistorienTask();
		return instance;
	}

	private HistorienTask() {
	}

	@Override
	protected KaiDroidAsyncTaskResult<Void> doInBackground(
			KaiDroidInv... params) {

		try {
			KaiDroidInv kaiInv = params[0];
			kaiInv.getHistDaten();
			return new KaiDroidAsyncTaskResult<Void>((Void) null);
		} catch (Exception e) {
			return new KaiDroidAsyncTaskResult<Void>(e);
		}
	}

	@Override
	protected synchronized void reset() {
		// Clearing the static field makes the next getInstance build a new task.
		instance = null;
	}

}
