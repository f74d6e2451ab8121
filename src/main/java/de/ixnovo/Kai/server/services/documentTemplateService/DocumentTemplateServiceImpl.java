/*
 * Keeps Word document templates (OOXML packages) for each client and booking area and fills them
 * into finished documents. Built-in standard templates are listed in a classpath file, parsed once
 * at class load into a sorted set, and copied into the database for booking area "0000" by
 * updateStandardDocumentTemplates. User templates store metadata in one table and their bytes in a
 * separate data table, joined by mandant, buckr and templateid. Saves and deletes clear the whole
 * DOCUMENTTEMPLATES cache. The two create methods load a template's bytes, build a variable map,
 * and run DocumentProcessor over the document twice.
 */
package de.ixnovo.Kai.server.services.documentTemplateService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.DocumentResult;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.DocumentTemplateData;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.comparator.DocumentTemplateComparator;
import de.ixnovo.Kai.shared.enumeration.DocumentCategory;
import de.ixnovo.Kai.shared.enumeration.DocumentType;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.Office.word.DocumentProcessor;
import de.ixnovo.Office.word.ExternalVarHandlerFunction;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageProperties;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@CacheConfig(cacheNames = { "DOCUMENTTEMPLATES" })
@Primary
@Service
public class DocumentTemplateServiceImpl extends AbstractKaiServiceImpl implements DocumentTemplateService {
    // Shared, read-only after the static block. It is ordered and deduplicated by
    // DocumentTemplateComparator, so two list entries the comparator treats as equal keep only the
    // first one added.
    private static final Set<DocumentTemplate> defaultDocumentTemplateList = new TreeSet<>(DocumentTemplateComparator.getInstance());

    static {
        // Each line of the list file names one template resource in the same classpath folder. If
        // the list is absent, no standard templates exist and updateStandardDocumentTemplates
        // deletes every STANDARD row it finds for "0000".
        try (InputStream is=Const.class.getResourceAsStream("/documenttemplates/doctemplates.lst")) {
            if (is!=null) {
                try (BufferedInputStream bufferedInputStream=new BufferedInputStream(is);
                     BufferedReader bufferedReader= new BufferedReader(new InputStreamReader(bufferedInputStream))) {
                    for (;;) {
                        String line=bufferedReader.readLine();
                        if (line==null) break;
                        line=line.trim();
                        // Lines are trimmed first, so blank and whitespace-only lines are skipped
                        // and padded file names still resolve.
                        if (!line.isEmpty())
                            defaultDocumentTemplateList.add(createDefaultDocumentTemplate("/documenttemplates/", line));
                    }
                }
            }
        } catch (IOException ex) {
            // Thrown from a static initializer, this surfaces as ExceptionInInitializerError and
            // the class cannot be loaded at all.
            throw new RuntimeException(ex);
        }
    }

    @Cacheable
    @Override
    public DocumentTemplate getDocumentTemplateById(User user, Long id) {
        return getPojoById(id, DocumentTemplate.class);
    }

    @Cacheable
    @Override
    public DocumentTemplate getDocumentTemplate(User user, Buchungskreis buckr, String name) {
        // Builds a probe object holding only the lookup fields; getPojoByName matches it on the
        // mandant, booking area and name search key.
        DocumentTemplate documentTemplate=new DocumentTemplate();
        documentTemplate.setMandant(buckr.getMandant());
        documentTemplate.setBuckr(buckr.getBuckr());
        documentTemplate.setName(name);
        return getPojoByName(documentTemplate, "SKEY_MANDANT_BUCKR_NAME");
    }

    @Cacheable
    @WebCacheMethod
    @Override
    public List<DocumentTemplate> getAllDocumentTemplates(User user, @WebCacheParam Buchungskreis buckr, boolean bigFields) {
        return getAllPojos(buckr, DocumentTemplate.class, bigFields);
    }

    @CacheEvict(allEntries = true)
    @Transactional
    @Override
    public DocumentTemplate saveDocumentTemplate(User user, DocumentTemplate documentTemplate, InputStream is) throws ServiceException {
        try {
            // A null id means a new template: a fresh random templateid links the metadata row to
            // its data row, and user uploads are always PUBLIC.
            if (documentTemplate.getId()==null) {
                // insert
                documentTemplate.setTemplateid(UUID.randomUUID().toString());
                documentTemplate.setDoctype(DocumentType.PUBLIC);

                // data
                Long filesize=insertDocumentTemplateData(user, documentTemplate, is);
                // The data row is written before the metadata row so its stored length can be read
                // back; a missing stream yields 0 and is rejected here, still inside the
                // transaction.
                if (filesize==null || filesize==0L)
                    throw new ServiceException("Druckvorlage erforderlich.");
                documentTemplate.setFilesize(filesize);
                // Reads title, description, author and modification date from the stored bytes,
                // not from the caller's object, since the doctype is PUBLIC and the database
                // branch is taken.
                initDocumentTemplate(documentTemplate);

                validateDocumentTemplate(documentTemplate, ValidateMode.SAVE);

                // Validation runs only after the generated fields are set, because templateid and
                // doctype are required in SAVE mode.
                if (SQLHelper.insert(getSql(), documentTemplate)==1) return documentTemplate;
                else throw new ServiceException("Fehler beim Speichern der Druckvorlage.");
            } else {
                // update
                if (is!=null) {
                    // data exchange
                    deleteDocumentTemplateData(user, documentTemplate);
                    // With a new stream, the old data row is deleted and replaced under the same
                    // templateid, then the metadata is reread from the new file.
                    Long filesize = insertDocumentTemplateData(user, documentTemplate, is);
                    if (filesize==null)
                        throw new ServiceException("Druckvorlage erforderlich.");
                    documentTemplate.setFilesize(filesize);
                    initDocumentTemplate(documentTemplate);
                } else {
                    // load stored template and apply the changed values
                    String name=documentTemplate.getName();
                    DocumentCategory docCat=documentTemplate.getDoccat();
                    Boolean isSubscribed=documentTemplate.isSubscribed();
                    // Without a stream, the stored record is reloaded and only name, category and
                    // subscribed flag are taken from the caller; every other field the caller
                    // changed is dropped.
                    documentTemplate=getDocumentTemplateById(user, documentTemplate.getId());
                    if (documentTemplate==null)
                        throw new ServiceException("Druckvorlage nicht vorhanden.");
                    documentTemplate.setName(name);
                    documentTemplate.setDoccat(docCat);
                    documentTemplate.setSubscribed(isSubscribed);
                }

                validateDocumentTemplate(documentTemplate, ValidateMode.SAVE);

                if (SQLHelper.updatePrimaryKey(getSql(), documentTemplate)==1) return documentTemplate;
                else throw new ServiceException("Fehler beim Speichern der Druckvorlage.");
            }
        } catch (SQLRuntimeException ex) {
            // A duplicate-key error, for example a second template with the same name in one
            // booking area, becomes a validation error bound to the "name" field; any other SQL
            // error is rethrown unchanged.
            if (ex.getCause() instanceof SQLException && getSql().isDuplicateKey(ex.getCause()))
                throw new ServiceValidationException("Druckvorlage \""
                        + documentTemplate.getName()
                        + "\" bereits vorhanden.", "name");
            else
                throw ex;
        }
    }

    @CacheEvict(allEntries = true)
    @Transactional
    @Override
    public Boolean deleteDocumentTemplate(User user, DocumentTemplate documentTemplate) throws ServiceValidationException {
        // DELETE mode checks only mandant and booking area. The data row is removed only when the
        // metadata delete hit at least one row, and the method then returns true.
        validateDocumentTemplate(documentTemplate, ValidateMode.DELETE);
        if (SQLHelper.deletePrimaryKey(getSql(), documentTemplate)!=0) {
            deleteDocumentTemplateData(user, documentTemplate);
            return true;
        }
        return false;
    }

    @Cacheable
    @WebCacheMethod
    @Override
    public Integer getDocumentTemplateCount(User user, @WebCacheParam Buchungskreis buckr) {
        return countPojos(buckr, DocumentTemplate.class);
    }

    @Transactional
    @Override
    public void updateStandardDocumentTemplates(User user, Buchungskreis buckr) throws DatabaseException {
        // Only the booking area with code "0000" receives standard templates; every other area
        // passed in is left untouched.
        if ("0000".equals(buckr.getBuckr())) {
            final Map<String, DocumentTemplate> existingTemplates=new HashMap<>();
            // Loads with big fields and keeps only STANDARD rows, keyed by templateid, so PUBLIC
            // templates are never matched, updated or deleted here.
            for (DocumentTemplate t:getAllDocumentTemplates(user, buckr, true))
                if (t.getDoctype()==DocumentType.STANDARD)
                    existingTemplates.put(t.getTemplateid(), t);

            List<DocumentTemplate> insertList=new ArrayList<>();
            List<DocumentTemplate> updateList=new ArrayList<>();

            final List<DocumentTemplate> documentTemplates = new ArrayList<>(defaultDocumentTemplateList);
            for (DocumentTemplate defaultDocumentTemplate : documentTemplates) {
                // check existing
                DocumentTemplate existingTemplate=existingTemplates.remove(defaultDocumentTemplate.getTemplateid());
                if (existingTemplate==null) {
                    // new
                    DocumentTemplate documentTemplate= PojoHelper.createPojoClone(defaultDocumentTemplate);
                    documentTemplate.setMandant(buckr.getMandant());
                    documentTemplate.setBuckr(buckr.getBuckr());
                    documentTemplate.setSubscribed(true);
                    insertList.add(documentTemplate);
                } else {
                    // changed?
                    if (!Methods.equals(existingTemplate.getFilesize(), defaultDocumentTemplate.getFilesize())
                            || !Methods.equals(existingTemplate.getLastmodifieddate(), defaultDocumentTemplate.getLastmodifieddate())) {
                        // update
                        DocumentTemplate documentTemplate= PojoHelper.createPojoClone(defaultDocumentTemplate);
                        // A row counts as changed when its file size or its modification timestamp
                        // differs from the resource. The update keeps the row's id, owner and
                        // subscribed choice.
                        documentTemplate.setId(existingTemplate.getId());
                        documentTemplate.setMandant(existingTemplate.getMandant());
                        documentTemplate.setBuckr(existingTemplate.getBuckr());
                        documentTemplate.setSubscribed(existingTemplate.isSubscribed());
                        updateList.add(documentTemplate);
                    }
                }
            }
            // drop existing templates w/o standard templates (outdated)
            SQLHelper.batchDelete(getSql(), new ArrayList<>(existingTemplates.values()));
            // do inserts and updates
            List<String> errors=SQLHelper.batchUpdate(getSql(), updateList);
            // Runs in the order delete, update, insert. A non-empty error list from the update or
            // insert batch throws DatabaseException, which can roll back the whole transaction.
            if (errors!=null && errors.size()>0)
                throw new DatabaseException("Fehler beim Abspeichern der Standard-Druckvorlagen.");
            errors=SQLHelper.batchInsert(getSql(), insertList);
            if (errors!=null && errors.size()>0)
                throw new DatabaseException("Fehler beim Abspeichern der Standard-Druckvorlagen.");
        }
    }

    @Transactional
    @Override
    public void updateStandardDocumentTemplates() throws DatabaseException {
        // Walks every booking area in the database with a null user; the per-area method itself
        // ignores all but "0000".
        if (!Methods.isAndroid()) {
            for (Buchungskreis buckr : SQLHelper.<Buchungskreis>selectAll(getSql(), Buchungskreis.class))
                updateStandardDocumentTemplates(null, buckr);
        }
    }

    @Override
    public byte[] getDocumentTemplateData(User user, DocumentTemplate documentTemplate) throws ServiceException {
        // Buffers the whole template in memory. A template without a data row gives an empty
        // array, not null.
        try (ByteArrayOutputStream bos=new ByteArrayOutputStream()) {
            streamDocumentTemplateData(user, documentTemplate, bos);
            return bos.toByteArray();
        } catch (IOException ex) {
            throw new ServiceException(ex);
        }
    }

    @Override
    public void streamDocumentTemplateData(User user, DocumentTemplate documentTemplate, OutputStream os) throws ServiceException {
        // STANDARD templates are never stored as bytes: they are streamed straight from the
        // classpath resource named by filename. A missing resource leaves is null and fails on
        // transferTo.
        if (documentTemplate.getDoctype() == DocumentType.STANDARD) {
            try {
                String filename = documentTemplate.getFilename();
                try (InputStream is = Const.class.getResourceAsStream("/documenttemplates/" + filename)) {
                    is.transferTo(os);
                }
            } catch (IOException ex) {
                throw new ServiceException(ex.getMessage(), ex);
            }
        } else {
            DocumentTemplateData documentTemplateData = new DocumentTemplateData();
            documentTemplateData.setMandant(documentTemplate.getMandant());
            documentTemplateData.setBuckr(documentTemplate.getBuckr());
            documentTemplateData.setTemplateid(documentTemplate.getTemplateid());
            try {
                // The data row is found by the mandant, booking area and templateid search key;
                // only the first row is read, and if none exists nothing is written to os.
                ResultSet rs = SQLHelper.selectAllSearchKeyResultSet(getSql(), documentTemplateData, "SKEY_MANDANT_BUCKR_TEMPLATEID");
                try {
                    if (rs.next()) {
                        try (InputStream is = rs.getBinaryStream("data")) {
                            is.transferTo(os);
                        }
                    }
                } finally {
                    getSql().close(rs);
                }
            } catch (SQLException | IOException ex) {
                throw new ServiceException(ex);
            }
        }
    }

    @Override
    public Long getDocumentTemplateDataSize(User user, DocumentTemplate documentTemplate) throws ServiceException {
        try {
            String sql="select ";
            // The byte-length function differs by database: len() when the type string is "MSSql",
            // length() for every other type.
            if (getSql().getDataBaseType().equals("MSSql"))
                sql+=" len(data)";
            else
                sql+=" length(data)";
            sql+=" from documenttemplatedata where mandant=? and buckr=? and templateid=?";

            // Returns the length of the first matching row, or 0 when no data row exists.
            ResultSet rs = getSql().executeQuery(sql, documentTemplate.getMandant(), documentTemplate.getBuckr(), documentTemplate.getTemplateid());
            try {
                if (rs.next())
                    return rs.getLong(1);
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException ex) {
            throw new ServiceException(ex);
        }
        return 0L;
    }

    private Long insertDocumentTemplateData(User user, DocumentTemplate documentTemplate, InputStream is) throws ServiceException {
        // A null stream inserts nothing and returns 0, which saveDocumentTemplate treats as a
        // missing template on insert.
        if (is != null) {
            DocumentTemplateData documentTemplateData = new DocumentTemplateData();
            documentTemplateData.setMandant(documentTemplate.getMandant());
            documentTemplateData.setBuckr(documentTemplate.getBuckr());
            documentTemplateData.setTemplateid(documentTemplate.getTemplateid());
            validateDocumentTemplateData(documentTemplateData);

            Connection connection = getSql().getConnection();
            try {
                try (PreparedStatement ps = connection.prepareStatement("insert into documenttemplatedata (mandant,buckr,templateid,data) values(?,?,?,?)")) {
                    int col = 1;
                    ps.setString(col++, documentTemplateData.getMandant());
                    ps.setString(col++, documentTemplateData.getBuckr());
                    ps.setString(col++, documentTemplateData.getTemplateid());
                    // The stream is bound unread; the driver consumes it during executeUpdate, so
                    // the caller must keep it open until this method returns.
                    ps.setBinaryStream(col++, is);

                    ps.executeUpdate();
                }
                // The size comes from the database after the insert rather than from counting the
                // stream, since the stream's length is never known here.
                return getDocumentTemplateDataSize(user, documentTemplate);
            } catch (SQLException ex) {
                throw new ServiceException(ex);
            } finally {
                getSql().releaseConnection(connection);
            }
        }
        // Reached only when is is null.
        return 0L;
    }

    private void deleteDocumentTemplateData(User user, DocumentTemplate documentTemplate) throws ServiceValidationException {
        DocumentTemplateData documentTemplateData = new DocumentTemplateData();
        documentTemplateData.setMandant(documentTemplate.getMandant());
        documentTemplateData.setBuckr(documentTemplate.getBuckr());
        documentTemplateData.setTemplateid(documentTemplate.getTemplateid());
        validateDocumentTemplateData(documentTemplateData);

        // Deletes all data rows sharing mandant, booking area and templateid; the metadata row is
        // left to the caller.
        SQLHelper.deleteSearchKey(getSql(), documentTemplateData, "SKEY_MANDANT_BUCKR_TEMPLATEID");
    }

    private void initDocumentTemplate(DocumentTemplate documentTemplate) throws ServiceException {
        // Chooses the byte source like streamDocumentTemplateData: classpath for STANDARD,
        // database otherwise. If no data row exists, no metadata is read and the fields keep their
        // values.
        if (documentTemplate.getDoctype() == DocumentType.STANDARD) {
            try {
                String filename = documentTemplate.getFilename();
                try (InputStream is = Const.class.getResourceAsStream("/documenttemplates/" + filename)) {
                    initDocumentTemplate(is, documentTemplate);
                }
            } catch (IOException ex) {
                throw new ServiceException(ex.getMessage(), ex);
            }
        } else {
            DocumentTemplateData documentTemplateData = new DocumentTemplateData();
            documentTemplateData.setMandant(documentTemplate.getMandant());
            documentTemplateData.setBuckr(documentTemplate.getBuckr());
            documentTemplateData.setTemplateid(documentTemplate.getTemplateid());
            try {
                ResultSet rs = SQLHelper.selectAllSearchKeyResultSet(getSql(), documentTemplateData, "SKEY_MANDANT_BUCKR_TEMPLATEID");
                try {
                    if (rs.next()) {
                        try (InputStream is = rs.getBinaryStream("data")) {
                            initDocumentTemplate(is, documentTemplate);
                        }
                    }
                } finally {
                    getSql().close(rs);
                }
            } catch (SQLException | IOException ex) {
                throw new ServiceException(ex);
            }
        }
    }

    private void validateDocumentTemplate(DocumentTemplate documentTemplate, ValidateMode validateMode) throws ServiceValidationException {
        // Mandant and booking area must be non-blank in every mode. The remaining fields are
        // needed only for SAVE, so a delete works with just the key fields and the id.
        if (documentTemplate.getMandant()==null || documentTemplate.getMandant().isBlank())
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        if (documentTemplate.getBuckr()==null || documentTemplate.getBuckr().isBlank())
            throw new ServiceValidationException("Buchungskreis erforderlich.", "Buckr");

        if (validateMode!=ValidateMode.DELETE) {
            if (documentTemplate.getTemplateid()==null)
                throw new ServiceValidationException("Template-ID erforderlich.", "templateid");
            if (documentTemplate.getName()==null || documentTemplate.getName().isBlank())
                throw new ServiceValidationException("Name erforderlich.","name");
            if (documentTemplate.getDoctype()==null)
                throw new ServiceValidationException("Dokumenttyp erforderlich.","doctype");
            if (documentTemplate.getDoccat()==null)
                throw new ServiceValidationException("Dokumentkategorie erforderlich.", "doccat");
        }
    }

    private void validateDocumentTemplateData(DocumentTemplateData documentTemplateData) throws ServiceValidationException {
        // Same key rules as for the template, but templateid may be empty as long as it is not
        // null.
        if (documentTemplateData.getMandant()==null || documentTemplateData.getMandant().trim().length()==0)
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        if (documentTemplateData.getBuckr()==null || documentTemplateData.getBuckr().trim().length()==0)
            throw new ServiceValidationException("Buchungskreis erforderlich.", "Buckr");
        if (documentTemplateData.getTemplateid()==null)
            throw new ServiceValidationException("Template-ID erforderlich.", "templateid");
    }

    @Override
    public DocumentResult createInventarDocument(User user, Buchungskreis buckr, DocumentTemplate documentTemplate, Suchkriterium searchCriteria, List<String> fieldAccessList, ProgressListener progressListener) {
        DocumentResult rc=new DocumentResult();
        try {
            // Fetched through the service provider rather than this, so any proxy around the
            // service also applies to this call.
            byte[] documentData=serviceProvider.getDocumentTemplateService().getDocumentTemplateData(user, documentTemplate);
            if (documentData!=null) {
                // provider for embedded document templates
                Function<String, byte[]> varProvider = new Function<>() {
                    @Override
                    public byte[] apply(String name) {
                        try {
                            DocumentTemplate documentTemplate = serviceProvider.getDocumentTemplateService().getDocumentTemplate(user, buckr, name);
                            if (documentTemplate==null)
                                throw new ServiceException("Dokumentvorlage " + name + " nicht vorhanden.");
                            return getDocumentTemplateData(user, documentTemplate);
                        } catch (ServiceException ex) {
                            throw new RuntimeException(ex.getMessage(), ex);
                        }
                    }
                };
                ExternalVarHandlerFunction externalVarHandlerFunction = (groupName, elementName, metaData, firstFlag, secondFlag, context, variables, localVariables, objectStyleMap) -> {
                    // check for base#property
                    if (groupName.contains("#")) {
                        // Splits at the first '#' only; for "X#a#b" the base is "X" and the
                        // wrapper is asked for "#a#b". Any group without '#', or whose base is not
                        // an InventarWrapper, returns null.
                        String[] parts = groupName.split("#", 2);
                        Object ob = variables.get(parts[0]);
                        if (ob instanceof InventarWrapper)
                            return ((InventarWrapper) ob).getFw("#" + parts[1]);
                    }
                    return null;
                };

                // combine all values into one map
                Buchungskreis bparams=serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
                // Template variables: M is the client record, B the booking area, DATUM and
                // UHRZEIT the time of generation, INVENTARE the selected inventory items. The
                // items are loaded once and reused by both passes.
                Map<Object, Object> properties=new HashMap<>();
                properties.put("M", serviceProvider.getMandantenService().getMandant(user, buckr.getMandant()));
                properties.put("B", buckr);
                properties.put("DATUM", Const.SDF_ddMMyyyy.format(new Date()));
                properties.put("UHRZEIT", Const.SDF_HHmmss.format(new Date()));
                properties.put("INVENTARE", new Inventare(serviceProvider, user, bparams, searchCriteria, fieldAccessList, progressListener).getInventare());

                DocFunctions docFunctions=new DocFunctions(serviceProvider, user, buckr);

                Map<Object, Throwable> errors = rc.getErrors();
                // the document is processed in two passes
                for (int itemCounter = 1; itemCounter <=2; ++itemCounter) {
                    // Each pass parses the output of the one before, so content the first pass
                    // inserts, such as embedded templates, can be filled by the second. The pass
                    // number goes to DocumentProcessor as itemCounter.
                    try (InputStream is=new ByteArrayInputStream(documentData);
                         XWPFDocument document=new XWPFDocument(is)) {
                        // Asks Word to refresh fields such as page numbers when the produced file
                        // is opened.
                        document.enforceUpdateFields();

                        // Errors from both passes are merged into the result map, and a later pass
                        // overwrites an entry under the same key.
                        try (DocumentProcessor dp=new DocumentProcessor(document, documentTemplate.getName(), false, properties, new HashMap<>(), varProvider, docFunctions, externalVarHandlerFunction, itemCounter)) {
                            errors.putAll(dp.processDocumentElements(null));
                            try (ByteArrayOutputStream os=new ByteArrayOutputStream()) {
                                document.write(os);
                                documentData=os.toByteArray();
                            }
                        }
                    }
                }
                rc.setDocumentData(documentData);
            }
        } catch (Throwable t) {
            // Any failure, including Errors and wrapped lookup failures, is recorded under "DOK"
            // and logged. The result is still returned, without document data.
            rc.putError("DOK", t);
            B2Protocol.getInstance().printError(t);
        }
        return rc;
    }

    // Works like createInventarDocument, but the selection is a criteria map and the items are
    // exposed to the template as ANLAGEN through AnlageWrapper.
    @Override
    public DocumentResult createAnlageDocument(User user, Buchungskreis buckr, DocumentTemplate documentTemplate, Map<String, Object> searchCriteria, List<String> fieldAccessList, ProgressListener progressListener) {
        DocumentResult rc=new DocumentResult();
        try {
            byte[] documentData=serviceProvider.getDocumentTemplateService().getDocumentTemplateData(user, documentTemplate);
            if (documentData!=null) {
                // provider for embedded document templates
                Function<String, byte[]> varProvider = new Function<>() {
                    @Override
                    public byte[] apply(String name) {
                        try {
                            DocumentTemplate documentTemplate = serviceProvider.getDocumentTemplateService().getDocumentTemplate(user, buckr, name);
                            if (documentTemplate==null) throw new ServiceException("Dokumentvorlage " + name + " nicht vorhanden.");
                            return getDocumentTemplateData(user, documentTemplate);
                        } catch (ServiceException ex) {
                            throw new RuntimeException(ex.getMessage(), ex);
                        }
                    }
                };
                ExternalVarHandlerFunction externalVarHandlerFunction = (groupName, elementName, metaData, firstFlag, secondFlag, context, variables, localVariables, objectStyleMap) -> {
                    // check for base#property
                    if (groupName.contains("#")) {
                        String[] parts = groupName.split("#", 2);
                        Object ob = variables.get(parts[0]);
                        // Only AnlageWrapper values resolve "base#property" here; an inventory
                        // wrapper under the same name would return null.
                        if (ob instanceof AnlageWrapper)
                            return ((AnlageWrapper) ob).getFw("#" + parts[1]);
                    }
                    return null;
                };

                // combine all values into one map
                Buchungskreis bparams=serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
                Map<Object, Object> properties=new HashMap<>();
                properties.put("M", serviceProvider.getMandantenService().getMandant(user, buckr.getMandant()));
                properties.put("B", buckr);
                properties.put("DATUM", Const.SDF_ddMMyyyy.format(new Date()));
                properties.put("UHRZEIT", Const.SDF_HHmmss.format(new Date()));
                // Items are collected once through Anlagen and reused by both processing passes.
                properties.put("ANLAGEN", new Anlagen(serviceProvider, user, bparams, searchCriteria, fieldAccessList, progressListener).getAnlagen());

                DocFunctions docFunctions=new DocFunctions(serviceProvider, user, buckr);

                Map<Object, Throwable> errors = rc.getErrors();
                // the document is processed in two passes
                for (int itemCounter = 1; itemCounter <=2; ++itemCounter) {
                    // Same two-pass processing as the inventory document; see the comments there.
                    try (InputStream is=new ByteArrayInputStream(documentData);
                         XWPFDocument document=new XWPFDocument(is)) {
                        document.enforceUpdateFields();

                        try (DocumentProcessor dp=new DocumentProcessor(document, documentTemplate.getName(), false, properties, new HashMap<>(), varProvider, docFunctions, externalVarHandlerFunction, itemCounter)) {
                            errors.putAll(dp.processDocumentElements(null));
                            try (ByteArrayOutputStream os=new ByteArrayOutputStream()) {
                                document.write(os);
                                documentData=os.toByteArray();
                            }
                        }
                    }
                }
                rc.setDocumentData(documentData);
            }
        } catch (Throwable t) {
            rc.putError("DOK", t);
            B2Protocol.getInstance().printError(t);
        }
        return rc;
    }

    private static DocumentTemplate createDefaultDocumentTemplate(String path, String filename) throws IOException {
        // The resource is copied fully into memory: its length gives the file size, and a fresh
        // stream over the bytes feeds the metadata parser.
        try (InputStream is=Const.class.getResourceAsStream(path + filename);
             ByteArrayOutputStream bos=new ByteArrayOutputStream()) {
            is.transferTo(bos);
            try (ByteArrayInputStream bis=new ByteArrayInputStream(bos.toByteArray())) {
                DocumentTemplate documentTemplate = new DocumentTemplate();
                initDocumentTemplate(bis, documentTemplate);
                // file name pattern: <category>_<id>_<name>.<ext>
                String parts[]=filename.split("_", 3);
                // The name pattern is split into at most three parts: "CAT_7_Offer Letter.docx"
                // gives templateid "STANDARD-CAT_7" and name "Offer Letter". Fewer than two
                // underscores throws ArrayIndexOutOfBoundsException.
                documentTemplate.setTemplateid("STANDARD-"+parts[0]+"_"+parts[1]);
                String name=parts[2];
                // Strips only the last extension; a name with no dot makes lastIndexOf return -1
                // and substring throw.
                name=name.substring(0, name.lastIndexOf("."));
                documentTemplate.setName(name);
                documentTemplate.setFilename(filename);
                documentTemplate.setSubscribed(false);
                // The first part must exactly match a DocumentCategory constant name, or valueOf
                // throws IllegalArgumentException and class loading fails.
                documentTemplate.setDoccat(DocumentCategory.valueOf(parts[0]));
                documentTemplate.setDoctype(DocumentType.STANDARD);
                // Overrides any author read from the file's properties, so every standard template
                // shows the same fixed author.
                documentTemplate.setAuthor("Beispiel Software AG");
                // The byte count is compared in updateStandardDocumentTemplates to detect a
                // changed resource.
                documentTemplate.setFilesize((long)bos.size());
                return documentTemplate;
            }
        }
    }

    // Reads OPC core properties only; the body of the document is not parsed. Shared by the static
    // loader and the instance method.
    private static void initDocumentTemplate(InputStream is, DocumentTemplate documentTemplate) throws IOException {
        try {
            OPCPackage opc = OPCPackage.open(is);
            try {
                // Cleared first so values from a replaced file cannot outlive it when the new file
                // lacks the property.
                documentTemplate.setTitle(null);
                documentTemplate.setDescription(null);
                documentTemplate.setLastmodifieddate(null);
                documentTemplate.setAuthor(null);

                PackageProperties properties = opc.getPackageProperties();
                properties.getTitleProperty().ifPresent(s -> documentTemplate.setTitle(s));
                properties.getDescriptionProperty().ifPresent(s -> documentTemplate.setDescription(s));
                Optional<Date> lastmodifieddate = properties.getModifiedProperty();
                // With a modified date: that date is used, and the author is last-modified-by,
                // falling back to the creator.
                if (lastmodifieddate.isPresent()) {
                    documentTemplate.setLastmodifieddate(new Timestamp(lastmodifieddate.get().getTime()));
                    Optional<String> lastModifiedBy = properties.getLastModifiedByProperty();
                    if (lastModifiedBy.isPresent())
                        documentTemplate.setAuthor(lastModifiedBy.get());
                    else
                        properties.getCreatorProperty().ifPresent(s -> documentTemplate.setAuthor(s));
                } else {
                    // With only a created date, the timestamp becomes the current time and the
                    // author is the creator, falling back to last-modified-by. With neither date,
                    // date and author both stay null.
                    if (properties.getCreatedProperty().isPresent()) {
                        documentTemplate.setLastmodifieddate(new Timestamp(System.currentTimeMillis()));
                        Optional<String> creator = properties.getCreatorProperty();
                        if (creator.isPresent()) {
                            documentTemplate.setAuthor(creator.get());
                        } else {
                            properties.getLastModifiedByProperty().ifPresent(s -> documentTemplate.setAuthor(s));
                        }
                    }
                }
            } finally {
                opc.close();
            }
        } catch (InvalidFormatException ife) {
            // An invalid package is rethrown unchecked, so callers receive it as a
            // RuntimeException instead of an IOException.
            throw new RuntimeException(ife);
        }
    }
}
