package de.ixnovo.Kai.server;

import de.ixnovo.halloServer.ApplicationManagedDB;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
public class KaiDataSourceConfig {

    @Autowired
    private KaiSQLBean kaiSqlBean;

    /**
     * Creates a Spring conform DataSource from the configuration of sql/datasource.
     * @return the DataSource
     */
    @Bean(name = {"kaiDataSource", "batchDataSource"})
    public DataSource kaiDataSource() {
        // Only ApplicationManagedDB is supported; any other type fails with a ClassCastException
        // naming its class.
        if(kaiSqlBean.get() instanceof ApplicationManagedDB) {
            try {
                // mit diesem Mechanismus werden password auch nicht in der URL verwendet
                String url = Arrays.asList(kaiSqlBean.get().getUrl().split("\\&",-1)).stream().filter(a -> !a.toLowerCase().startsWith("password")).collect(Collectors.joining("&"));
                DataSourceBuilder dataSourceBuilder = DataSourceBuilder.create();
                dataSourceBuilder.url(url)
                    .username(kaiSqlBean.getDbUser())
                    .password(kaiSqlBean.getDbPassword());
                return dataSourceBuilder.build();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new ClassCastException(kaiSqlBean.get().getClass().getCanonicalName());
        }
    }

    /**
     * Spring Batch keeps its job repository (BATCH_* tables of /db/create.sql) in the Kai database.
     */
    @Bean
    public PlatformTransactionManager batchTransactionManager(DataSource batchDataSource) {
        return new DataSourceTransactionManager(batchDataSource);
    }
}
