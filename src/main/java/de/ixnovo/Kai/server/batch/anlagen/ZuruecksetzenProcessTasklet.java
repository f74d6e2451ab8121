/*
 * Clears the asset-booking assignment of every Inventar that matches a search criterion, in one
 * pass of a Spring Batch tasklet step. The job parameters supply the user, the Buchungskreis, a
 * JSON parameter map holding the Suchkriterium, and a guid that tags the server-sent progress
 * events. The matching Inventare are counted first. They are then walked through an
 * InventarIterator, and setAnlbuZuo is called with false for each one's applid and id. Every
 * hundredth item publishes progress and checks whether the job was cancelled.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.exception.NoDataException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventarService.InventarIterator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class ZuruecksetzenProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public ZuruecksetzenProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext context) throws Exception {
        final JobParameters pms = contribution.getStepExecution().getJobParameters();
        final Buchungskreis buckr = (Buchungskreis) pms.getParameter("buckr").getValue();
        final User user = (User) pms.getParameter("user").getValue();
        // convertBatchParameter turns the JSON in the "parameter" job string into the map that
        // carries the Suchkriterium. The same criterion drives both the count and the iterator, so
        // total and the iterated items come from the same filter.
        final Map<String, Object> parameters = JobConfiguration.convertBatchParameter(objectMapper, pms.getString("parameter", null));
        final String guid = pms.getString("guid");
        int count = 0;
        final Long jobId = contribution.getStepExecution().getJobExecutionId();
        final Suchkriterium kriterium = (Suchkriterium)parameters.get("de.ixnovo.Kai.pojo.Suchkriterium.class");
        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS",
                "COUNT", jobId, 0, 0, 0, "Anzahl Inventare ermitteln.");
        final Integer total = serviceProvider.getInventarService().getInventarCount(user, buckr, kriterium);
        // An empty selection aborts the job with NoDataException before any Mandant lookup or
        // write.
        if(total == 0)
            throw new NoDataException("Keine Daten vorhanden.");
        // Loaded once and passed to every setAnlbuZuo call in the loop.
        final Mandant mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
        // Bearbeiten
        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS",
                "COUNT", jobId, 0, 0, total, "Zuordnung zurücksetzen.");
        final Iterator<Inventar> iterator = new InventarIterator(serviceProvider, user, buckr, kriterium, List.of("nummer"), 100);
        while (iterator.hasNext()) {
            final Inventar inventar = iterator.next();
            count++;
            // count is raised before this test, so checks fall on items 100, 200 and so on. With
            // 250 matches, progress is sent at 100 and 200 only, and a cancel request takes effect
            // at the next multiple of 100.
            if(count % 100 == 0) {
                if(serviceProvider.getBatchService().isBatchJobCancelled(jobId))
                    throw new JobCancelledException("Vorgang abgebrochen.");
                kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS",
                        "COUNT", jobId, count, 0, total, "Zuordnung zurücksetzen.");
            }
            // zurücksetzen
            serviceProvider.getInventarService().setAnlbuZuo(user, mandant, false, inventar.getApplid(), null, List.of(inventar.getId()), null, null);
        }
        // Spring Batch treats a null status as FINISHED, so the tasklet runs exactly once.
        return null;
    }

}
