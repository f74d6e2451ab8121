/*
 * Synchronisation variant that reports progress to a ProgressListener instead of a thread's
 * progress bar and performs no database dumps. It passes false as the final flag to the
 * AbstractSync constructor.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.IB2Thread;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.halloServer.AbstractSql;

public class WebSync extends AbstractSync {

	private final ProgressListener progressListener;
	
	public WebSync(ServiceProvider l,
				   ServiceProvider r,
				   User user,
				   Buchungskreis bukr,
				   String matext,
				   SyncMode sync,
				   String appUid,
				   ProgressListener progressListener) {
		super(l,r,user,bukr,matext,sync,appUid, false);
		this.progressListener = progressListener;
	}
	
	@Override
	protected void setProgressBar(IB2Thread thr, String status, int state, int max)
	{
		// With a null listener, progress reporting does nothing; the thread argument is ignored.
		if (this.progressListener != null) {
			this.progressListener.onProgress(status, state, max);
		}
	}
	
	@Override
	protected void dumpDatabase(String as, String ass, String dts, String dtss, AbstractSql db) {
	}

}
