/*
 * Reads BatchJob objects from strings through the shared base converter, given BatchJob.class.
 */
package de.ixnovo.Kai.server.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Kai.pojo.BatchJob;

import org.springframework.stereotype.Component;

@Component
public class StringToBatchJobConverter extends AbstractStringToPojoConverter<BatchJob> {

    public StringToBatchJobConverter(ObjectMapper objectMapper) {
        super(BatchJob.class);
    }

    /**
     * Only delegates to the base class, so null or empty input still yields null.
     */
    @Override
    public BatchJob convert(String source) {
        return super.convert(source);
    }
}
