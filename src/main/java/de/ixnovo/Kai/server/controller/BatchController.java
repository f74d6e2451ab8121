/*
 * Exposes REST endpoints under the batch path that list, start, cancel, delete and purge batch
 * jobs and stream their result, protocol and error output, handing each request to the batch
 * service taken from the shared ServiceProvider. Most start endpoints first resolve a
 * Buchungskreis id through the Mandanten service, or stamp the caller's user id onto a
 * Suchkriterium, and then pass their arguments to a create method that returns the new BatchJob.
 * Download endpoints return a StreamingResponseBody whose lambda writes the job output once Spring
 * writes the response. Companion size endpoints load the job by id and report the size of the same
 * output. Purge settings are read from B2Parameter, with the injected properties as fallbacks;
 * they are stored in milliseconds and exposed in days.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.JobConst;
import de.ixnovo.Kai.server.converter.StringToWartungspaketConverter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("${api.base.path}/batch")
public class BatchController extends AbstractKaiControllerImpl {

    /**
     * The default of 604800000 ms is seven days (7 × 86400000). It only serves as the fallback
     * that getJobSettings reports when B2Parameter holds no batchjob.purge.maxage entry.
     */
    @Value("${batchjob.purge.maxage:604800000}")
    private long batchJobPurgeMaxAge;
    /**
     * Fallback schedule that getJobSettings reports when B2Parameter has none. This class only
     * passes the string through and never parses it.
     */
    @Value("${batchjob.purge.schedule:@daily}")
    private String batchJobPurgeSchedule;

    /**
     * Converts the paket request string of the two Wartungspaket endpoints into the value their
     * create methods take.
     */
    @Autowired
    private StringToWartungspaketConverter converter;
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Resolves the bid request parameter to its Buchungskreis for the calling user, then lists
     * that Buchungskreis's jobs.
     */
    @GetMapping("/getBatchJobList")
    public List<BatchJob> getBatchJobList(@AuthenticationPrincipal User user, Long bid) {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        return serviceProvider.getBatchService().getBatchJobList(user, buckr);
    }

    /**
     * The BatchJob is bound from request parameters, so only the fields the client sends are set.
     * If the stub carries no non-blank result type, the method returns null instead of a response,
     * because neither the media type nor the file suffix can be chosen without it.
     */
    @GetMapping(value = "/getBatchJobResult")
    public ResponseEntity<StreamingResponseBody> getBatchJobResult(@AuthenticationPrincipal User user, BatchJob jobStub) {
        if(jobStub.getResulttype() != null && !jobStub.getResulttype().isBlank()) {
            // parseMediaType throws InvalidMediaTypeException for a malformed type string, before
            // any streaming starts.
            MediaType mediaType = MediaType.parseMediaType(jobStub.getResulttype());
            String filePrefix = jobStub.getFilenameprefix();
            // The prefix falls back to the JobConst mapping for the job name, and to the bare job
            // name when the mapping has no entry.
            if (filePrefix == null || filePrefix.isEmpty()) {
                filePrefix = JobConst.JOBNAME_PREFIX_MAPPING.getOrDefault(jobStub.getJobname(), jobStub.getJobname());
            }

            // Owner-Namen ermitteln: über die UID, sonst den aktuellen Benutzer nehmen
            String ownerName = jobStub.getOwner();
            // First fallback for the owner: the user service looks up a user id by the stub's uid.
            if (ownerName == null || ownerName.isEmpty()) {
                ownerName = serviceProvider.getUserService().getUseridById(user, jobStub.getUid());
            }
            // Second fallback: if the uid lookup also yields nothing, the requesting user's id is
            // used.
            if (ownerName == null || ownerName.isEmpty()) {
                ownerName = user.getUserid();
            }

            StreamingResponseBody responseBody;
            // A result type missing from the suffix mapping gets an empty suffix, so the file name
            // then has no extension.
            String suffix = JobConst.RESULTTYPE_SUFFIX_MAPPING.getOrDefault(jobStub.getResulttype(), "");
            // Builds prefix-mandant-buckr-owner-timestamp plus suffix. For example, prefix Export,
            // mandant 1, buckr 20 and owner abc give Export-1-20-abc- followed by the time in
            // yyyyMMdd-HHmmss form and the suffix. The job's end time is used, or the current time
            // if the job has not ended.
            String fileName = filePrefix + "-"
                    + jobStub.getMandant() + "-" + jobStub.getBuckr() + "-"
                    + ownerName + "-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss").format(jobStub.getEndtime() != null ? jobStub.getEndtime() : new Date())
                    + suffix;
            // StreamingResponseBody.writeTo may only throw IOException, so any other exception
            // from the service is rethrown as a RuntimeException built from B2Protocol's error(e).
            // The lambda runs after this method has returned.
            responseBody = outputStream -> {
                try {
                    serviceProvider.getBatchService().streamBatchJobResult(user, jobStub, outputStream);
                } catch (Exception e) {
                    throw new RuntimeException(B2Protocol.getInstance().error(e));
                } finally {
                    // Closes the stream whether streaming succeeded or failed.
                    outputStream.close();
                }
            };
            // An attachment disposition with the built file name makes clients save the stream
            // under that name.
            return ResponseEntity.ok()
                    .contentType(mediaType)
                    .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.builder("attachment").filename(fileName).build().toString())
                    .body(responseBody);
        } else
            return null;
    }

    /**
     * Loads the job by id first, so the size is taken from the job returned by getBatchJobById and
     * not from a stub bound from request parameters, as the stream endpoints use.
     */
    @GetMapping(value = "/getBatchJobResultSize")
    public Integer getBatchJobResultSize(@AuthenticationPrincipal User user, Long jobId) throws ServiceException {
        BatchJob batchJob = serviceProvider.getBatchService().getBatchJobById(user, jobId);
        return serviceProvider.getBatchService().getBatchJobResultSize(user, batchJob);
    }

    /**
     * Streams the protocol in the same way as the result, but always declares JSON and sends a
     * bare attachment disposition without a file name.
     */
    @GetMapping(value = "/getBatchJobProtocol")
    public ResponseEntity<StreamingResponseBody> getBatchJobProtocol(@AuthenticationPrincipal User user, BatchJob jobStub) {
        StreamingResponseBody responseBody;
        responseBody = outputStream -> {
            try {
                serviceProvider.getBatchService().streamBatchJobProtocol(user, jobStub, outputStream);
            } catch (Exception e) {
                throw new RuntimeException(B2Protocol.getInstance().error(e));
            } finally {
                outputStream.close();
            }
        };
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment")
                .body(responseBody);
    }

    @GetMapping(value = "/getBatchJobProtocolSize")
    public Integer getBatchJobProtocolSize(@AuthenticationPrincipal User user, Long jobId) throws ServiceException {
        BatchJob batchJob = serviceProvider.getBatchService().getBatchJobById(user, jobId);
        return serviceProvider.getBatchService().getBatchJobProtocolSize(user, batchJob);
    }

    /**
     * Same pattern as getBatchJobProtocol, applied to the job's error output.
     */
    @GetMapping(value = "/getBatchJobError")
    public ResponseEntity<StreamingResponseBody> getBatchJobError(@AuthenticationPrincipal User user, BatchJob jobStub) {
        StreamingResponseBody responseBody;
        responseBody = outputStream -> {
            try {
                serviceProvider.getBatchService().streamBatchJobError(user, jobStub, outputStream);
            } catch (Exception e) {
                throw new RuntimeException(B2Protocol.getInstance().error(e));
            } finally {
                outputStream.close();
            }
        };
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment")
                .body(responseBody);
    }

    /**
     * Error-output size, found the same way as the result and protocol sizes: by id first, then
     * from the loaded job.
     */
    @GetMapping(value = "/getBatchJobErrorSize")
    public Integer getBatchJobErrorSize(@AuthenticationPrincipal User user, Long jobId) throws ServiceException {
        BatchJob batchJob = serviceProvider.getBatchService().getBatchJobById(user, jobId);
        return serviceProvider.getBatchService().getBatchJobErrorSize(user, batchJob);
    }

    /**
     * Passes the client's stub to the batch service unchanged. Delete binds it from request
     * parameters, while cancel reads it from a JSON body.
     */
    @DeleteMapping("/deleteBatchJob")
    public void deleteBatchJob(@AuthenticationPrincipal User user, BatchJob jobStub) {
        serviceProvider.getBatchService().deleteBatchJob(user, jobStub);
    }

    @PostMapping("/cancelBatchJob")
    public Boolean cancelBatchJob(@AuthenticationPrincipal User user, @RequestBody BatchJob jobStub) {
        return serviceProvider.getBatchService().cancelBatchJob(user, jobStub);
    }

    @GetMapping("/getJobSettings")
    public Map<String, Object> getJobSettings() {
        Map<String, Object> result = new HashMap<>();
        // The stored value is in milliseconds and is reported in whole days: 604800000 / 86400000
        // = 7. Integer division drops any remainder, so 100000000 ms reports 1. A non-numeric
        // stored value makes Long.parseLong throw NumberFormatException.
        result.put("maxAge", Long.parseLong(B2Parameter.getInstance().get("batchjob.purge.maxage", String.valueOf(batchJobPurgeMaxAge))) / 86400000L);
        result.put("schedule", B2Parameter.getInstance().get("batchjob.purge.schedule", batchJobPurgeSchedule));
        return result;
    }

    @PostMapping("/setJobSettings")
    public void setJobSettings(@AuthenticationPrincipal User currentUser, @RequestBody Map<String, String> settings) {
        // Standard-Parameter-Objekt verwenden und entsprechende Member ändern
        String maxAge = settings.getOrDefault("maxAge", "7");
        String schedule = settings.getOrDefault("schedule", "@daily");
        // Converts days back to milliseconds, e.g. 7 → 604800000. A non-numeric maxAge makes
        // Long.valueOf throw before either property is set.
        B2Parameter.getInstance().setProperty("batchjob.purge.maxage", String.valueOf(Long.valueOf(maxAge) * 86400000L));
        B2Parameter.getInstance().setProperty("batchjob.purge.schedule", schedule);
    }

    @GetMapping("/purgeOldJobs")
    public Integer purgeOldJobs(@AuthenticationPrincipal User user, Integer maxage) throws ServiceException {
        // Uses the maxage request parameter in days, not the stored batchjob.purge.maxage setting,
        // and it must be present because unboxing null throws. The 24L literal makes the product a
        // long, so large day counts don't overflow int: 7 days gives 604800000 ms, and jobs older
        // than now minus that are deleted.
        final Date thresholdDate = new Date(System.currentTimeMillis() - maxage * 24L * 60 * 60 * 1000);
        Integer count = serviceProvider.getBatchService().deleteAllBatchJobs(thresholdDate);
        return count;
    }

    //region Start batch jobs
    @GetMapping("/startJob")
    public BatchJob startJob(@AuthenticationPrincipal User user, String jobName,
                             String jobGuid, Long buchungskreisId,
                             @RequestParam(required = false) String param1, @RequestParam(required = false) String param2) {
        // jobName and jobGuid are passed through as given. If param1 or param2 is absent, it
        // reaches createJob as null.
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getBatchService().createJob(user, jobName, jobGuid, buckr, param1, param2);
    }

    @GetMapping("/startInventarPrintJob")
    public BatchJob startInventarPrintJob(@AuthenticationPrincipal User user, String jobName, Long buchungskreisId, Long vorlageId, Suchkriterium suchkriterium, String[] nummern) {
        // Overwrites any user id the client put into the Suchkriterium with the authenticated
        // user's id. The other Inventar and Muster start endpoints do the same before creating
        // their job.
        suchkriterium.setUserid(user.getUserid());
        return serviceProvider.getBatchService().createInventarPrintJob(user, jobName, vorlageId, suchkriterium, nummern);
    }

    @GetMapping("/startInventarStammblattPrintJob")
    public BatchJob startInventarStammblattPrintJob(@AuthenticationPrincipal User user, String jobName, Suchkriterium suchkriterium, String[] nummern, String[] felder) {
        suchkriterium.setUserid(user.getUserid());
        return serviceProvider.getBatchService().createInventarStammblattPrintJob(user, jobName, suchkriterium, nummern, felder);
    }

    @GetMapping("/startInventarExportJob")
    public BatchJob startInventarExportJob(@AuthenticationPrincipal User user, String jobName, Suchkriterium suchkriterium, String[] nummern, String[] felder) {
        suchkriterium.setUserid(user.getUserid());
        return serviceProvider.getBatchService().createInventarExportJob(user, jobName, suchkriterium, nummern, felder);
    }

    @GetMapping("/startInventarReorgJob")
    public BatchJob startInventarReorgJob(@AuthenticationPrincipal User user, String jobName, Suchkriterium suchkriterium, Boolean oneORItemperPage) {
        suchkriterium.setUserid(user.getUserid());
        // Reorg jobs get the fixed field list {"nummer"} instead of client-chosen fields.
        // oneORItemperPage is passed through as given, possibly null.
        return serviceProvider.getBatchService().createInventarReorgJob(user, jobName, suchkriterium, oneORItemperPage, new String[] { "nummer" });
    }

    @GetMapping("/startMusterStammblattPrintJob")
    public BatchJob startMusterStammblattPrintJob(@AuthenticationPrincipal User user, String jobName, Suchkriterium suchkriterium, String[] nummern, String[] felder) {
        suchkriterium.setUserid(user.getUserid());
        return serviceProvider.getBatchService().createMusterStammblattPrintJob(user, jobName, suchkriterium, nummern, felder);
    }

    @GetMapping("/startMusterExportJob")
    public BatchJob startMusterExportJob(@AuthenticationPrincipal User user, String jobName, Suchkriterium suchkriterium, String[] nummern, String[] felder) {
        suchkriterium.setUserid(user.getUserid());
        return serviceProvider.getBatchService().createMusterExportJob(user, jobName, suchkriterium, nummern, felder);
    }

    @GetMapping("/startMusterReorgJob")
    public BatchJob startMusterReorgJob(@AuthenticationPrincipal User user, String jobName, Suchkriterium suchkriterium) {
        suchkriterium.setUserid(user.getUserid());
        // Like the Inventar reorg, the Muster reorg is fixed to the nummer field.
        return serviceProvider.getBatchService().createMusterReorgJob(user, jobName, suchkriterium, new String[] { "nummer" });
    }

    @GetMapping("/startAnlagenExportJob")
    public BatchJob startAnlagenExportJob(@AuthenticationPrincipal User user, String jobName,
                                          Long buchungskreisId, String jobGuid, String[] nummern) {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getBatchService().createAnlagenExportJob(user, jobName, buckr, jobGuid, nummern);
    }

    @GetMapping("/startAnlagenPrintJob")
    public BatchJob startAnlagenPrintJob(@AuthenticationPrincipal User user, String jobName, Long buchungskreisId, Long vorlageId,
                                         String jobGuid, String[] nummern) {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getBatchService().createAnlagenPrintJob(user, jobName, buckr, vorlageId, jobGuid, nummern);
    }

    @GetMapping("/startWartungspaketExportJob")
    public BatchJob startWartungspaketExportJob(@AuthenticationPrincipal User user, String jobName, String paket) {
        // The paket string is converted before the job is created. The import endpoint below
        // differs only in the create method it calls.
        return serviceProvider.getBatchService().createWartungspaketExportJob(user, jobName, converter.convert(paket));
    }

    @GetMapping("/startWartungspaketImportJob")
    public BatchJob startWartungspaketImportJob(@AuthenticationPrincipal User user, String jobName, String paket) {
        return serviceProvider.getBatchService().createWartungspaketImportJob(user, jobName, converter.convert(paket));
    }
    @GetMapping("/startExportJob")
    public BatchJob startExportJob(@AuthenticationPrincipal User user, String jobName, String jobGuid,
                                   Long buchungskreisId, Long[] svids) {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        // A missing svids array is replaced by {0L}, so createExportJob receives no null array
        // from here.
        return serviceProvider.getBatchService().createExportJob(user, jobName, jobGuid, buckr, svids == null ? new Long[] { 0L } : svids);
    }

    /**
     * Lets the checked IOException from creating, filling or deleting the temp file leave the
     * method without a throws clause.
     */
    @SneakyThrows
    @PostMapping("/startImportJob")
    public BatchJob startImportJob(@AuthenticationPrincipal User user, @RequestPart("jobname") String jobName, @RequestPart("guid") String jobGuid,
                                   @RequestPart("mode") String mode,@RequestPart("bid") String bid, @RequestPart(required = false, value = "svid") String svSysId, @RequestPart("file") MultipartFile file,
                                   @RequestPart(required = false, value = "charset") String charsetName) {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, Long.valueOf(bid));
        // Copies the upload to a temp file with prefix KAI and the default .tmp suffix, because
        // createImportJob takes a file path rather than the upload. On success the file stays in
        // place for the job.
        Path tempFile = Files.createTempFile("KAI", null);
        try {
            file.transferTo(tempFile);
            // svid is a comma-separated id list, e.g. "3,17" → [3, 17]. Without it the job gets an
            // empty array. A non-numeric entry throws NumberFormatException, which the catch below
            // handles.
            Long[] svSysIds = svSysId == null ? new Long[0] : Arrays.stream(svSysId.split(",")).map(Long::valueOf).toArray(Long[]::new);
            // mode is an ImportMode ordinal, e.g. "0" selects the first constant, and an
            // out-of-range index throws. A missing charset falls back to the platform default.
            return serviceProvider.getBatchService().createImportJob(user, jobName, jobGuid, buckr,
                    svSysIds, ImportMode.values()[Integer.valueOf(mode)], tempFile.toString(), charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName));
        } catch (Exception e) {
            // Any failure before the job is created removes the temp file and then rethrows the
            // original exception.
            Files.deleteIfExists(tempFile);
            throw e;
        }
    }

    @GetMapping("/startPrintJob")
    public BatchJob startPrintJob(@AuthenticationPrincipal User user, String jobName, String jobGuid,
                                  Long buchungskreisId, Long[] svids, Boolean combine, Boolean mail) {
        // combine and mail are optional wrapper parameters and reach createPrintJob unchanged,
        // possibly null.
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getBatchService().createPrintJob(user, jobName, jobGuid, buckr, svids, combine, mail);
    }
    //endregion
}
