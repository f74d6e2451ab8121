/*
 * Exposes the SQLBean from which TransactionAspect obtains the AbstractSql it transacts.
 */
package de.ixnovo.spring.server;

public interface AbstractService {
    SQLBean getSqlBean();
}
