package org.springframework.remoting.caucho;

import com.caucho.hessian.io.SerializerFactory;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.support.RemoteExporter;

/**
 * Base exporter for the Hessian binary RPC protocol.
 * For information on Hessian, see the <a href="http://www.caucho.com">Hessian website</a>.
 */
public abstract class HessianExporter extends RemoteExporter implements InitializingBean {

    /**
     * Each exporter gets its own serializer factory, created when the exporter is constructed.
     */
    private SerializerFactory serializerFactory = new SerializerFactory();

}
