/*
 * Registers a single trigger task that deletes batch jobs older than a configurable age and logs
 * how many were removed. The cron expression is looked up again each time the next run is
 * computed, and the maximum age is read at the start of every run. The injected settings are used
 * only as defaults when B2Parameter has no value.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.CronTrigger;

/**
 * Purges old batch jobs. Schedule and maximum age come from the B2Parameter that
 * BatchController.setJobSettings sets, else from the settings; a new schedule applies from the next run.
 */
@Configuration
@EnableScheduling
public class BatchScheduler implements SchedulingConfigurer {
    /**
     * Milliseconds; the default 7*24*60*60*1000 = 604800000 is one week, logged as 168 hours.
     */
    @Value("${batchjob.purge.maxage:#{7*24*60*60*1000}}")
    private long batchJobPurgeMaxAge;
    @Autowired
    private ServiceProvider serviceProvider;

    @Value("${batchjob.purge.schedule:@daily}")
    private String batchJobPurgeSchedule;

    @Override
    public void configureTasks(ScheduledTaskRegistrar registrar) {
        registrar.addTriggerTask(this::purgeBatchJobs, context -> new CronTrigger(
                B2Parameter.getInstance().get("batchjob.purge.schedule", batchJobPurgeSchedule)).nextExecution(context));
    }

    public void purgeBatchJobs() {
        // The value must parse as a long; a non-numeric parameter makes Long.parseLong throw
        // NumberFormatException, which the catch below does not handle.
        long batchJobPurgeMaxAge = Long.parseLong(B2Parameter.getInstance().get("batchjob.purge.maxage", String.valueOf(this.batchJobPurgeMaxAge)));
        try {
            int cnt = serviceProvider.getBatchService().deleteAllBatchJobs(new Date(System.currentTimeMillis() - batchJobPurgeMaxAge));
            // The age is shown in whole hours by integer division, so 90000000 ms prints as 25
            // hours.
            if (cnt > 0) B2Protocol.getInstance().severe(cnt + " BatchJobs gelöscht, die älter als " + (batchJobPurgeMaxAge / 1000 / 60 / 60) + " Stunden waren.");
            else B2Protocol.getInstance().severe("Keine BatchJobs älter als " + (batchJobPurgeMaxAge / 1000 / 60 / 60) + " Stunden vorhanden.");
        } catch (ServiceException e) {
            B2Protocol.getInstance().printError(e);
        }
    }
}
