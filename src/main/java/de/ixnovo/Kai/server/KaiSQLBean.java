/*
 * Primary SQL bean configured by Spring. Its setters take their values from the Kai_* properties,
 * and each one only hands the value on to SQLBean.
 */
package de.ixnovo.Kai.server;

import de.ixnovo.spring.server.SQLBean;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * A Spring-based SQL bean for Kai.
 * Uses Kai configurable properties.
 */
@Primary
@Configuration
public class KaiSQLBean extends SQLBean {
    public KaiSQLBean() {
        super();
    }

    public KaiSQLBean(Map<String,String> config) {
        super(config);
    }

    /**
     * Kai_dbClass has no default, so startup fails when the property is missing. The same holds
     * for Kai_dbName.
     */
    @Override
    @Value(value="${Kai_dbClass}")
    public void setDbClass(String dbClass) {
        super.setDbClass(dbClass);
    }

    @Override
    @Value(value="${Kai_dbName}")
    public void setDbName(String dbName) {
        super.setDbName(dbName);
    }

    /**
     * The trailing colon makes the value an empty string when the property is missing. The same
     * holds for the password and the schema.
     */
    @Override
    @Value(value="${Kai_dbUser:}")
    public void setDbUser(String dbUser) {
        super.setDbUser(dbUser);
    }

    @Override
    @Value(value="${Kai_dbPassword:}")
    public void setDbPassword(String dbPassword) {
        super.setDbPassword(dbPassword);
    }

    @Override
    @Value(value="${Kai_dbSchema:}")
    public void setDbSchema(String dbSchema) {
        super.setDbSchema(dbSchema);
    }

    /**
     * A fixed classpath resource path, not read from any property.
     */
    @Override
    @Value(value="/db/create.sql")
    public void setDbScriptRes(String dbScriptRes) {
        super.setDbScriptRes(dbScriptRes);
    }
}
