/*
 * Declares a Spring HTTP interface whose converse call posts an octet-stream B2ByteBuffer to the
 * ipLen10 path under the configured base path and reads the reply as octet-stream. It also exposes
 * the KaiSQLBean and a reset hook.
 */
package de.ixnovo.Kai.server.services.ipLen10Service;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Kai.server.KaiSQLBean;

import org.springframework.web.service.annotation.HttpExchange;
import org.springframework.web.service.annotation.PostExchange;

@HttpExchange(url = "${api.base.path}/ipLen10",
    accept = "application/octet-stream",
    contentType = "application/octet-stream")
public interface IpLen10Service extends de.ixnovo.halloServer.IpLen10Service {
    @Override
    @PostExchange(value = "/")
    B2ByteBuffer converse(B2ByteBuffer byteBuffer);
    KaiSQLBean getSqlBean();
    void reset();
    void setSqlBean(KaiSQLBean sqlBean);
}
