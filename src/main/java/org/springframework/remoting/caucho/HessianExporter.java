package org.springframework.remoting.caucho;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;

import java.io.InputStream;
import java.io.OutputStream;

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

    private HessianSkeleton skeleton;

    @Override
    public void afterPropertiesSet() {
        this.skeleton = new HessianSkeleton(getService(), getServiceInterface());
    }

    /**
     * Reads one Hessian call from the stream, invokes the service and writes the reply.
     */
    public void invoke(InputStream inputStream, OutputStream outputStream) throws Throwable {
        this.skeleton.invoke(inputStream, outputStream, this.serializerFactory);
    }
}
