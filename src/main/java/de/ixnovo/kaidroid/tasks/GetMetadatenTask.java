/*
 * Fetches server info for the app's current revision in the background, as a singleton task built
 * on KaiDroidAsyncTask. When the settings are not configured it returns an empty result without
 * calling the service. Any exception is returned inside the result instead of being thrown.
 */
package de.ixnovo.kaidroid.tasks;

import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.kaidroid.KaiDroidGlobals;
import de.ixnovo.kaidroid.KaiDroidMethods;

public class GetMetadatenTask extends KaiDroidAsyncTask<ServiceProvider, Void, KaiDroidAsyncTaskResult<InstanceInfo>> {

    private static GetMetadatenTask instance;

    public synchronized static GetMetadatenTask getInstance() {
        if (instance == null)
            instance = new GetMetadatenTask();
        return instance;
    }

    private GetMetadatenTask() {
        super();
    }

    @Override
    protected KaiDroidAsyncTaskResult<InstanceInfo> doInBackground(ServiceProvider... sp) {
        try {
            if(KaiDroidGlobals.settings.isConfigured())
                return new KaiDroidAsyncTaskResult<>(sp[0].getServerInfoService().getServerInfo2(KaiDroidMethods.getRevision()));
            else
                return new KaiDroidAsyncTaskResult<>(null);
        } catch (Exception e) {
            return new KaiDroidAsyncTaskResult<>(e);
        }
    }

    /**
     * Clearing the singleton makes getInstance build a fresh task next time, because an AsyncTask
     * can execute only once.
     */
    @Override
    protected synchronized void reset() {
        instance = null;
    }
}
