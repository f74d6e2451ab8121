// Stand-in for Spring's RemoteExporter, which Spring 6 dropped: the service and interface that the Hessian exporters publish.
package org.springframework.remoting.support;

/**
 * Holds the service object and the interface under which an exporter publishes it.
 */
public abstract class RemoteExporter {

	private Object service;

	private Class<?> serviceInterface;

	public void setService(Object service) {
		this.service = service;
	}

	public Object getService() {
		return this.service;
	}

	public void setServiceInterface(Class<?> serviceInterface) {
		if (serviceInterface != null && !serviceInterface.isInterface()) {
			throw new IllegalArgumentException("'serviceInterface' must be an interface");
		}
		this.serviceInterface = serviceInterface;
	}

	public Class<?> getServiceInterface() {
		return this.serviceInterface;
	}
}
