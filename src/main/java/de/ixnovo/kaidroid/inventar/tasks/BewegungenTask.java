/*
 * Calls getBewDaten on a KaiDroidInv for its rubrics whose data.bewegung flag is true, either for
 * all of them or for one named rubric. getInstance shares one task until reset clears it.
 */
package de.ixnovo.kaidroid.inventar.tasks;

import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

import java.util.Map;

public class BewegungenTask extends
		KaiDroidAsyncTask<Object, Void, KaiDroidAsyncTaskResult<String>> {

	private static BewegungenTask instance;

	public synchronized static BewegungenTask getInstance() {
		if (instance == null)
			instance = new BewegungenTask();
		return instance;
	}

	private BewegungenTask() {
	}

	@Override
	protected KaiDroidAsyncTaskResult<String> doInBackground(Object... params) {
		try {
			KaiDroidInv inv = (KaiDroidInv) params[0];
			String rubrik = (String) params[1];
			boolean search = ((Boolean) params[2]).booleanValue();

			for (Map.Entry<String, DtaRubrik> entry : inv.getRubriken()
					.entrySet()) {
				if (entry.getValue().data.bewegung.isTrue()
						&& (rubrik == null || entry.getKey().equals(rubrik))) {
					inv.getBewDaten(entry.getKey(), search);
				}
			}

			return new KaiDroidAsyncTaskResult<String>(rubrik);

		} catch (Exception e) {
			return new KaiDroidAsyncTaskResult<String>(e);
		}
	}

	@Override
	protected synchronized void reset() {
		instance = null;
	}
}
