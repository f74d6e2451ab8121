/*
 * Routes each compressed request to an AbstractApplication chosen by the application ID read from
 * the decompressed buffer. The application is created and initialised on first use and then cached
 * in applicationTable. Creation loads a class named from the ID by reflection and initialises it
 * with the B2Parameter properties plus each non-null database config entry under a "Kai_" prefix.
 * converse and reset lock on the same class object, so lookups, creation, application calls and
 * resets for this class run one at a time. After reset the next request builds its application
 * again.
 */
package de.ixnovo.Kai.server.services.ipLen10Service;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.messages.DtaApplID;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class IpLen10ServiceImpl extends AbstractKaiServiceImpl implements IpLen10Service
{
    // Tabelle der geladenen Anwendungen je Anwendungs-ID
    private Map<String, AbstractApplication> applicationTable;


    public IpLen10ServiceImpl() {
        applicationTable = new HashMap<>();
    }

    @Override
    @SneakyThrows
    public B2ByteBuffer converse(B2ByteBuffer abIn) {
        B2ByteBuffer abIn0 = B2Utils.decompress(abIn);
        B2ByteBuffer returnBuffer = new B2ByteBuffer();

        DtaApplID applID2 = new DtaApplID();
        // Reads the application ID from the decompressed request; abIn0 itself is later handed to
        // the application.
        applID2.liesDich(abIn0);

        try
        {
            // Locking on the Class object rather than on this serialises access across every
            // instance of this class. HashMap has no synchronisation of its own, and reset takes
            // the same lock.
            synchronized(getClass())
            {
                AbstractApplication application2 = applicationTable.get(applID2.applID.toString());

                if (application2 == null)
                {
                    // The class name trims the ID while the table key does not. For example, an ID
                    // of "Foo" loads de.ixnovo.Foo.Application, which needs an accessible no-arg
                    // constructor.
                    Class<?> applClass = Class.forName("de.ixnovo." + applID2.applID.toString().trim() + ".Application");
                    application2 = (AbstractApplication) applClass.getDeclaredConstructor().newInstance();

                    // Parameter filling
                    Properties parameterTabelle = B2Parameter.getInstance().getProperties();
                    // The casts expect String keys and values. Any other type throws
                    // ClassCastException, which is rethrown as ServiceException below.
                    for(Map.Entry<?, ?> configItem : getSqlBean().getDbConfig().entrySet())
                    {
                        if (configItem.getValue() != null)
                        {
                            parameterTabelle.setProperty("Kai_" + (String) configItem.getKey(), (String) configItem.getValue());
                        }
                    }
                    application2.init(parameterTabelle);
                    // The application is cached only after init returns, so a failing init leaves
                    // no entry and the next request tries again.
                    applicationTable.put(applID2.applID.toString(), application2);
                }
                returnBuffer = application2.converse(abIn0);
            }
        }
        catch (Exception exception)
        {
            // Failures in lookup, creation, init or the application's own converse reach the
            // caller as ServiceException. @SneakyThrows lets checked exceptions leave without a
            // throws clause.
            throw new ServiceException(exception);
        }
        // Compressing the reply mirrors the decompression of the request on entry.
        return B2Utils.compress(returnBuffer);
    }

    @Override
    public void reset() {
        // Taking the converse lock means no request can run against an application while it is
        // being reset and removed.
        synchronized(getClass())
        {
            Iterator<AbstractApplication> iterator = applicationTable.values().iterator();
            while (iterator.hasNext())
            {
                iterator.next().reset();
            }
            // Clearing after the resets makes the next converse recreate the application and redo
            // the parameter filling.
            applicationTable.clear();
        }
    }
}
