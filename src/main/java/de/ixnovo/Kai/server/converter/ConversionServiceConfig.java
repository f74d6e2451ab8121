/*
 * Builds one conversion service that turns dates, times and several application objects into
 * strings and back. It starts from Spring's DefaultConversionService, then adds the Spring Batch
 * date and time converters and the injected JSON-based converters. Each is registered as a pair,
 * so a value written as a string can be read back.
 */
package de.ixnovo.Kai.server.converter;

import org.springframework.batch.core.converter.DateToStringConverter;
import org.springframework.batch.core.converter.LocalDateTimeToStringConverter;
import org.springframework.batch.core.converter.LocalDateToStringConverter;
import org.springframework.batch.core.converter.LocalTimeToStringConverter;
import org.springframework.batch.core.converter.StringToDateConverter;
import org.springframework.batch.core.converter.StringToLocalDateConverter;
import org.springframework.batch.core.converter.StringToLocalDateTimeConverter;
import org.springframework.batch.core.converter.StringToLocalTimeConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.support.ConfigurableConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

public class ConversionServiceConfig {
    /**
     * The converters are injected as beans rather than built with new, because their base class
     * gets its ObjectMapper only through field injection; an instance made here would have a null
     * mapper.
     */
    @Autowired
    private AbiUebersichtToStringConverter abiUebersichtToStringConverter;
    @Autowired
    private BuckrToStringConverter buckrToStringConverter;
    @Autowired
    private Standort1ToStringConverter standort1ToStringConverter;
    @Autowired
    private StringToAbiUebersichtConverter stringToAbiUebersichtConverter;
    @Autowired
    private StringToBuckrConverter stringToBuckrConverter;
    @Autowired
    private StringToStandort1Converter stringToStandort1Converter;
    @Autowired
    private StringToSuchkriteriumConverter stringToSuchkriteriumConverter;
    @Autowired
    private StringToUserConverter stringToUserConverter;
    @Autowired
    private SuchkriteriumToStringConverter suchkriteriumToStringConverter;
    @Autowired
    private UserToStringConverter userToStringConverter;

    @Bean
    public ConfigurableConversionService kaiConversionService() {
        // DefaultConversionService already carries Spring's standard converters. For the same
        // source and target pair, a converter added later is tried before one added earlier, so
        // the additions below take precedence.
        ConfigurableConversionService cs = new DefaultConversionService();
        // Date and java.time values go through Spring Batch's string converters in both
        // directions.
        cs.addConverter(new DateToStringConverter());
        cs.addConverter(new StringToDateConverter());
        cs.addConverter(new LocalDateToStringConverter());
        cs.addConverter(new StringToLocalDateConverter());
        cs.addConverter(new LocalTimeToStringConverter());
        cs.addConverter(new StringToLocalTimeConverter());
        cs.addConverter(new LocalDateTimeToStringConverter());
        cs.addConverter(new StringToLocalDateTimeConverter());
        // Each application type is added as a to-string and from-string pair. If only one
        // direction were registered, values could be written but not read back, or the reverse.
        cs.addConverter(buckrToStringConverter);
        cs.addConverter(stringToBuckrConverter);
        cs.addConverter(userToStringConverter);
        cs.addConverter(stringToUserConverter);
        cs.addConverter(standort1ToStringConverter);
        cs.addConverter(stringToStandort1Converter);
        cs.addConverter(suchkriteriumToStringConverter);
        cs.addConverter(stringToSuchkriteriumConverter);
        cs.addConverter(abiUebersichtToStringConverter);
        cs.addConverter(stringToAbiUebersichtConverter);
        return cs;
    }
}
