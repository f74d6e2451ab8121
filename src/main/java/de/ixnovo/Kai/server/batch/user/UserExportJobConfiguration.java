/*
 * Builds the user export job from four steps. A prepare tasklet counts the records to export, a
 * step writes users, a step writes permissions, and a cleanup step ends the job. Readers and
 * writers are step-scoped beans built from the job parameters user and svid. svid[0] selects a
 * mandant and svid[1] optionally a single user. Both writers take their target from
 * exportTempFileName in the job execution context, so that entry must exist when their steps
 * start.
 */
package de.ixnovo.Kai.server.batch.user;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.BenutzerComparator;
import de.ixnovo.Kai.shared.comparator.BenutzerMandantComparator;
import de.ixnovo.Kai.shared.comparator.PermissionComparator;

import java.util.Iterator;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.FlowBuilder;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.job.flow.Flow;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.function.ThrowingSupplier;

@Configuration
public class UserExportJobConfiguration extends JobConfiguration {

    /**
     * Used as the job name and as the prefix of the inner flow's name.
     */
    private static final String JOB = "BenutzerExport";

    /**
     * The three steps run as one flow. The transition on "*" matches every exit status of that
     * flow, so finishExportStep also runs after a failed step. The step named permExportStep is
     * chosen by qualifier.
     */
    @Bean
    public Job userExportJob(Step userExportPrepareStep, Step userExportStep, @Qualifier("permExportStep") Step permissionExportStep, @Qualifier("cleanUpExportStep") Step finishExportStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(new FlowBuilder<Flow>(JOB + "Flow")
                        .start(userExportPrepareStep)
                        .next(userExportStep)
                        .next(permissionExportStep)
                        .build())
                .on("*")
                .to(finishExportStep)
                .end()
                .build();
    }

    /**
     * Job-scoped, so user and svid are resolved for each execution. The counting lambda ignores
     * its argument and asks the user service for a count filtered by the same mandant and
     * searchUser the readers use.
     */
    @JobScope
    @Bean
    public Step userExportPrepareStep(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['svid']}")  Long[] svid) {
        Mandant mandant = getSelectedMandant(user, svid);
        // A second svid entry narrows the export to one user. For example, {5, 42} selects mandant
        // 5 and user 42, while {5} selects mandant 5 with all its users.
        User searchUser = svid != null && svid.length > 1 ? serviceProvider.getUserService().getUserById(user, svid[1]) : null;
        return new StepBuilder("BenutzerExportPrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher,
                        param -> serviceProvider.getUserService().getUserPermissionCount(user, mandant, searchUser)
                ), kaiTransactionManager)
                .build();
    }

    /**
     * Chunk size 1 commits each user in its own transaction. The reader and writer are resolved by
     * type to the User beans defined below.
     */
    @JobScope
    @Bean
    public Step userExportStep(ItemReader<User> reader, ItemWriter<User> writer) {
        return new StepBuilder("BenutzerExportStep", jobRepository)
                .<User,User>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(reader)
                .writer(writer)
                .build();
    }

    /**
     * Same layout as the user step, but for Permission items. The bean name is what the qualifier
     * in userExportJob refers to.
     */
    @JobScope
    @Bean
    public Step permExportStep(ItemReader<Permission> reader, ItemWriter<Permission> writer) {
        return new StepBuilder("BenutzerExportPermStep", jobRepository)
                .<Permission,Permission>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(reader)
                .writer(writer)
                .build();
    }

    /**
     * The query runs inside the supplier handed to PojoReader. With a mandant, only that mandant's
     * users are read and sorted by BenutzerComparator. Without one, all users are read and sorted
     * by BenutzerMandantComparator. In both cases a searchUser keeps only the user with a matching
     * id.
     */
    @StepScope
    @Bean
    public ItemStreamReader<User> userExportReader(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['svid']}")  Long[] svid) {
        Mandant mandant = getSelectedMandant(user, svid);
        User searchUser = svid != null && svid.length > 1 ? serviceProvider.getUserService().getUserById(user, svid[1]) : null;
        if(mandant != null)
            return new PojoReader<>("BenutzerExportUserReader", serviceProvider, user, null, () ->
                    serviceProvider.getUserService().getAllUserPerMandant(user, mandant, false)
                            .stream()
                            .filter(p -> searchUser == null || p.getId().equals(searchUser.getId()))
                            .sorted(BenutzerComparator.getInstance())
                            .iterator()
            );
        else
            return new PojoReader<>("BenutzerExportUserReader", serviceProvider, user, null, () ->
                    serviceProvider.getUserService().getAllUser(user)
                            .stream()
                            .filter(p -> searchUser == null || p.getId().equals(searchUser.getId()))
                            .sorted(BenutzerMandantComparator.getInstance())
                            .iterator()
            );
    }

    /**
     * The mandant column is written only when no mandant is selected. For example, an empty or
     * absent svid gives a null mandant, so withMandant is true.
     */
    @StepScope
    @Bean
    public ItemStreamWriter<User> userExportWriter(@Value("#{jobParameters['user']}") User user, @Value("#{jobExecutionContext['exportTempFileName']}") String fileName, @Value("#{jobParameters['svid']}")  Long[] svid) {
        Mandant mandant = getSelectedMandant(user, svid);
        return new UserExcelWriter("BenutzerExportUserWriter", fileName, mandant == null);
    }

    /**
     * Picks one of three queries. A selected mandant wins, with searchUser passed along and
     * possibly null. Without a mandant, a searchUser gives that user's permissions. Otherwise all
     * permissions are read. Every branch sorts with PermissionComparator.
     */
    @StepScope
    @Bean
    public ItemStreamReader<Permission> permExportReader(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['svid']}")  Long[] svid) {
        Mandant mandant = getSelectedMandant(user, svid);
        User searchUser = svid != null && svid.length > 1 ? serviceProvider.getUserService().getUserById(user, svid[1]) : null;
        ThrowingSupplier<Iterator<Permission>> supplier;
        if(mandant != null)
            supplier = () -> serviceProvider.getUserService().getAllPermissionsPerMandant(user, mandant, searchUser, false)
                    .stream()
                    .sorted(PermissionComparator.getInstance())
                    .iterator();
        else if(searchUser != null)
            supplier = () -> serviceProvider.getUserService().getAllPermissionsPerUser(user, searchUser)
                    .stream()
                    .sorted(PermissionComparator.getInstance())
                    .iterator();
        else
            supplier = () -> serviceProvider.getUserService().getAllPermissions(user)
                    .stream()
                    .sorted(PermissionComparator.getInstance())
                    .iterator();
        return new PojoReader<>("BenutzerExportPermReader", serviceProvider, user, null, supplier);
    }

    @StepScope
    @Bean
    public ItemStreamWriter<Permission> permExportWriter(@Value("#{jobParameters['user']}") User user, @Value("#{jobExecutionContext['exportTempFileName']}") String fileName, @Value("#{jobParameters['svid']}")  Long[] svid) {
        Mandant mandant = getSelectedMandant(user, svid);
        // Unlike the user writer, the column is also kept when the mandant's name is blank. That
        // is the case for the placeholder Mandant that getSelectedMandant builds for ids at or
        // above BASE_TEMPID.
        return new PermissionExcelWriter("BenutzerExportPermWriter", fileName, mandant == null || mandant.getMandant().isBlank());
    }

    /**
     * A null or empty svid yields null, meaning no mandant filter. If svid[0] is below
     * Const.BASE_TEMPID, the mandant is loaded from the service. Otherwise a placeholder carrying
     * only that id and an empty name is created without a lookup.
     */
    private Mandant getSelectedMandant(User user, Long[] svid) {
        Mandant mandant = null;
        if (svid != null && svid.length > 0) {
            if (svid[0] < Const.BASE_TEMPID) {
                mandant = serviceProvider.getMandantenService().getMandantById(user, svid[0]);
            } else {
                mandant = new Mandant();
                mandant.setId(svid[0]);
                mandant.setMandant("");
            }
        }
        return mandant;
    }
}
