/*
 * Sets up Spring Batch on the application's own batch data source and transaction manager and
 * launches each job on its own new thread. It also extends the batch conversion service so
 * Mandant, Buckr, User, Standort1, Suchkriterium and Wartungspaket values can be converted to
 * strings and back. DefaultBatchConfiguration calls the overridden getters while it builds its
 * infrastructure beans, so every injected field must already be set by then. @DependsOn makes the
 * two named batch beans exist before this configuration is created.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Kai.server.converter.BuckrToStringConverter;
import de.ixnovo.Kai.server.converter.MandantToStringConverter;
import de.ixnovo.Kai.server.converter.Standort1ToStringConverter;
import de.ixnovo.Kai.server.converter.StringToBuckrConverter;
import de.ixnovo.Kai.server.converter.StringToMandantConverter;
import de.ixnovo.Kai.server.converter.StringToStandort1Converter;
import de.ixnovo.Kai.server.converter.StringToSuchkriteriumConverter;
import de.ixnovo.Kai.server.converter.StringToUserConverter;
import de.ixnovo.Kai.server.converter.StringToWartungspaketConverter;
import de.ixnovo.Kai.server.converter.SuchkriteriumToStringConverter;
import de.ixnovo.Kai.server.converter.UserToStringConverter;
import de.ixnovo.Kai.server.converter.WartungspaketToStringConverter;

import javax.sql.DataSource;

import org.springframework.batch.core.configuration.support.DefaultBatchConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.core.convert.support.ConfigurableConversionService;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@DependsOn(value = {"batchDataSource", "batchTransactionManager"})
public class BatchConfiguration extends DefaultBatchConfiguration {
    // Injected by type; if several DataSource beans exist, Spring falls back to matching the field
    // name, so renaming this field can change which data source holds the batch metadata.
    @Autowired
    private DataSource batchDataSource;
    // The same name-based fallback applies here: the field name selects the
    // batchTransactionManager bean when several transaction managers exist.
    @Autowired
    protected PlatformTransactionManager batchTransactionManager;
    @Autowired
    private BuckrToStringConverter buckrToStringConverter;
    @Autowired
    private MandantToStringConverter mandantToStringConverter;
    @Autowired
    private Standort1ToStringConverter standort1ToStringConverter;
    @Autowired
    private StringToBuckrConverter stringToBuckrConverter;
    @Autowired
    private StringToMandantConverter stringToMandantConverter;
    @Autowired
    private StringToStandort1Converter stringToStandort1Converter;
    @Autowired
    private StringToSuchkriteriumConverter stringToSuchkriteriumConverter;
    @Autowired
    private StringToUserConverter stringToUserConverter;
    @Autowired
    private StringToWartungspaketConverter stringToWartungspaketConverter;
    @Autowired
    private SuchkriteriumToStringConverter suchkriteriumToStringConverter;
    @Autowired
    private UserToStringConverter userToStringConverter;
    @Autowired
    private WartungspaketToStringConverter wartungspaketToStringConverter;

    @Override
    protected DataSource getDataSource() {
        return batchDataSource;
    }

    @Override
    public PlatformTransactionManager getTransactionManager() {
        return batchTransactionManager;
    }

    // Jobs run in the background: the job launcher returns at once, the request does not wait for the job.
    @Override
    protected TaskExecutor getTaskExecutor() {
        // SimpleAsyncTaskExecutor starts a new, unpooled thread for every job, with no limit on
        // how many run at once; threads are named KaiBatch-1, KaiBatch-2 and so on.
        return new SimpleAsyncTaskExecutor("KaiBatch-");
    }

    @Override
    protected ConfigurableConversionService getConversionService() {
        // Starts from the parent's service so its default converters stay available, then
        // registers a to-string and a from-string converter for each domain type, so a value
        // turned into a string can also be turned back into its object.
        ConfigurableConversionService conversionService = super.getConversionService();
        conversionService.addConverter(mandantToStringConverter);
        conversionService.addConverter(buckrToStringConverter);
        conversionService.addConverter(stringToMandantConverter);
        conversionService.addConverter(stringToBuckrConverter);
        conversionService.addConverter(userToStringConverter);
        conversionService.addConverter(stringToUserConverter);
        conversionService.addConverter(standort1ToStringConverter);
        conversionService.addConverter(stringToStandort1Converter);
        conversionService.addConverter(suchkriteriumToStringConverter);
        conversionService.addConverter(stringToSuchkriteriumConverter);
        conversionService.addConverter(wartungspaketToStringConverter);
        conversionService.addConverter(stringToWartungspaketConverter);
        return conversionService;
    }
}
