/*
 * Declares the service for document templates of a Buchungskreis. It covers lookup by key name or
 * id, counting, listing, saving with the template content read from an InputStream, and deleting.
 * The stored content can be read back as a byte array, as a size, or by writing it to an
 * OutputStream. Standard templates are refreshed either for all Buchungskreise at once or for one
 * user and Buchungskreis. The two create methods fill a template from asset or inventory search
 * results and report progress to a ProgressListener.
 */
package de.ixnovo.Kai.server.services.documentTemplateService;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.DocumentResult;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface DocumentTemplateService {

    DocumentTemplate getDocumentTemplate(User user, Buchungskreis buckr, String keyname);

    DocumentTemplate getDocumentTemplateById(User user, Long id);

    Integer getDocumentTemplateCount(User user, @WebCacheParam Buchungskreis buckr);

    List<DocumentTemplate> getAllDocumentTemplates(User user, @WebCacheParam Buchungskreis buckr, boolean all);

    Boolean deleteDocumentTemplate(User user, DocumentTemplate documentTemplate)
        throws ServiceValidationException;

    /**
     * The template metadata and its binary content are saved together, with data as the source of
     * the content.
     */
    DocumentTemplate saveDocumentTemplate(User user, DocumentTemplate documentTemplate, InputStream data)
            throws ServiceException;

    /**
     * Three ways to read the same stored content: fully in memory, only its size, or copied to a
     * caller-supplied stream.
     */
    byte[] getDocumentTemplateData(User user, DocumentTemplate documentTemplate)
        throws ServiceException;

    Long getDocumentTemplateDataSize(User user, DocumentTemplate documentTemplate)
        throws ServiceException;

    void streamDocumentTemplateData(User user, DocumentTemplate documentTemplate,
        OutputStream outputStream) throws ServiceException;

    void updateStandardDocumentTemplates() throws DatabaseException;

    void updateStandardDocumentTemplates(User user, Buchungskreis buckr) throws DatabaseException;

    /**
     * Asset searches take a plain Map of criteria, while inventory searches below take a
     * Suchkriterium object. Both take a sort order and a listener.
     */
    DocumentResult createAnlageDocument(
        User user,
        Buchungskreis buckr,
        DocumentTemplate documentTemplate,
        Map<String,Object> suchkriterium,
        List<String> order,
        ProgressListener listener
    );

    DocumentResult createInventarDocument(
        User user,
        Buchungskreis buckr,
        DocumentTemplate documentTemplate,
        Suchkriterium suchkriterium,
        List<String> order,
        ProgressListener listener
    );

}
