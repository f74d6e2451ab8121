/*
 * Copies one Mandant in a single tasklet run. It reads the user and a JSON parameter map from the
 * job parameters, clones the source Mandant under a new code and name, turns copyFlags indexes
 * into ManCopyFlags, and hands everything to copyMandant. The progress listener it passes checks
 * for cancellation and, when a guid is present, forwards progress as server-sent events.
 */
package de.ixnovo.Kai.server.batch.mandanten;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManCopyFlags;
import de.ixnovo.spring.PojoHelper;

import java.util.ArrayList;
import java.util.Map;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class MandantCopyJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public MandantCopyJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        // The user parameter is required: getParameter returns null when it is absent, and
        // getValue then throws.
        User user = (User) jobParameters.getParameter("user").getValue();
        Map<String, Object> parameter = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();

        // The converted map holds svid as a JSON number (Integer or Long) or as a string. A missing
        // value throws here.
        Long svid = Long.valueOf(parameter.get("svid").toString());
        Mandant mandant = serviceProvider.getMandantenService().getMandantById(user, svid);
        // The clone has its id cleared and takes its code and name from the map; a missing key
        // sets the field to null.
        Mandant cloneMandant = (Mandant) PojoHelper.createPojoClone(mandant);
        cloneMandant.setId(null);
        cloneMandant.setMandant((String) parameter.get("targetMandant"));
        cloneMandant.setBezeichnung((String) parameter.get("targetBezeichnung"));

        Boolean deleteAnlbuVerbindung = (Boolean) parameter.get("deleteAnlbuVerbindung");
        // copyFlags holds enum ordinals, so [0, 2] yields the first and third ManCopyFlags
        // constants. An index beyond values() throws, and a missing key fails at in.size().
        ArrayList<Integer> in = (ArrayList<Integer>) parameter.get("copyFlags");
        ManCopyFlags[] copyFlags = new ManCopyFlags[in.size()];
        for(int i=0; i<in.size(); i++)
            copyFlags[i] = ManCopyFlags.values()[in.get(i)];

        serviceProvider.getMandantenService().copyMandant(user, mandant, cloneMandant, deleteAnlbuVerbindung, copyFlags, new ProgressListener() {
            @Override
            public void onProgress(String s, int i, int i1) {
                // Cancellation is checked on every progress callback, and the exception unwinds
                // copyMandant and execute.
                if(serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                    throw new JobCancelledException("Vorgang abgebrochen.");

                if(guid!=null)
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, i, 0, i1, s});
            }
        });
        // Spring Batch treats a null status as FINISHED, so the tasklet runs once.
        return null;
    }
}
