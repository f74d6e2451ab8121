/*
 * Produces barcode labels for one EtikettenLayout, either as a plain-text file or as a PDF, in one
 * tasklet step. The options come from the JSON "parameter" job parameter, which is converted to a
 * map, and each absent option takes a default. The layout's Etityp chooses the output kind. The
 * matching MIME type is stored as "resulttype" in the job execution context. Both branches write
 * to the exportTempFileName left by an earlier step. They also share the same progress rule: a
 * cancelled job throws, otherwise counts are published under the guid.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutBarcode3;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import java.util.Map;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class BarcodePrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public BarcodePrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();

        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        // The "parameter" string becomes a map. etiLayId is required: if it is absent, toString()
        // throws. It may arrive as a JSON number or a string.
        Map<String,Object> map = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        Long etiLayId = Long.valueOf(map.get("etiLayId").toString());
        // Unlike etiLayId, the values below are cast directly. A present value must already have
        // the right type, so a startNum sent as a JSON number, or a countNum sent as the string
        // "5", fails with ClassCastException.
        String startNum = (String) map.get("startNum");
        // getOrDefault applies only when the key is absent. A key that is present with a null
        // value yields null, not the default.
        Integer countNum = (Integer) map.getOrDefault("countNum", 0);
        Integer fromCol = (Integer) map.getOrDefault("fromCol", 1);
        Integer fromRow = (Integer) map.getOrDefault("fromRow", 1);
        Boolean withDuplicates = (Boolean) map.getOrDefault("withDuplicates", false);
        Boolean withGleicheEtikettenNummer = (Boolean) map.getOrDefault("withGleicheEtikettenNummer", false);
        Boolean sorted = (Boolean) map.getOrDefault("sorted", false);
        Boolean pagebreak = (Boolean) map.getOrDefault("pagebreak", false);
        // onlyNotUsedNums is the only flag here that defaults to true.
        Boolean onlyNotUsedNums = (Boolean) map.getOrDefault("onlyNotUsedNums", true);
        Boolean etiTest = (Boolean) map.getOrDefault("etiTest", false);
        // The key is the literal class-name string. Its value must already be a Suchkriterium
        // object in the map; an absent key gives null.
        Suchkriterium suchkriterium = (Suchkriterium) map.get("de.ixnovo.Kai.pojo.Suchkriterium.class");
        String abiGangId = (String) map.get("abigang");
        AbiGang abiGang = null;
        // The abigang id arrives as a string and is parsed. A non-numeric value throws
        // NumberFormatException. Without the key, abiGang stays null.
        if(abiGangId != null)
            abiGang = serviceProvider.getInventurService().getInventurGangById(user, Long.valueOf(abiGangId));
        String abiGangMode = (String) map.get("abigangMode");
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();

        EtikettenLayout etikettenLayout = serviceProvider.getEtikettenService().getEtikettenLayoutById(user, etiLayId);

        String exportFileName = (String) contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        /*
         * Es muß entschieden werden, ob Datei oder PDF
         */
        if ("@Datei".equalsIgnoreCase(etikettenLayout.getEtityp())) {
            // This branch is taken when the layout's Etityp equals "@Datei", ignoring case.
            // Putting the literal first sends a null Etityp to the PDF branch instead of throwing.
            // The result type is recorded in the job execution context next to the file name.
            contribution.getStepExecution().getJobExecution().getExecutionContext().put("resulttype", "text/plain");
            // The file creator gets only part of the options. fromCol, fromRow, withDuplicates,
            // withGleicheEtikettenNummer, sorted, pagebreak and etiTest are used only by the PDF
            // layout.
            FileBarcodeCreator fileBarcodeCreator = new FileBarcodeCreator(serviceProvider, user, buckr,
                    etikettenLayout, suchkriterium, abiGang, abiGangMode, startNum, countNum,
                    onlyNotUsedNums, new ProgressListener() {
                @Override
                public void onProgress(String text, int overall, int item) {
                    // This callback repeats the cancellation and progress logic of the PDF branch.
                    // A change to one copy must be made in the other as well.
                    if(serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                        throw new JobCancelledException ("Vorgang abgebrochen.");
                    }
                    else if(guid!=null) {
                        kaiSSEPublisher.publishEvent(guid,
                                null, null, "PROGRESS", "COUNT", new Object[] {
                                        jeid,
                                        overall, 0, item,
                                        text
                                });
                    }
                }
            });
            fileBarcodeCreator.create(exportFileName);
        } else {
            // Every Etityp other than "@Datei", including null, produces a PDF.
            contribution.getStepExecution().getJobExecution().getExecutionContext().put("resulttype", "application/pdf");

            Pdf pdf = new Pdf();
            // LayoutBarcode3 receives all parsed options. Where a request omits fromCol and
            // fromRow, printing starts at column 1, row 1.
            pdf.execute(exportFileName, null, 1, 1, Integer.MAX_VALUE,
                    new LayoutBarcode3(serviceProvider, user, buckr, etikettenLayout, suchkriterium, abiGang, abiGangMode,
                            startNum, countNum, fromCol, fromRow, withDuplicates, withGleicheEtikettenNummer, sorted,
                            pagebreak, etiTest, onlyNotUsedNums, new ProgressListener() {
                        @Override
                        public void onProgress(String text, int overall, int item) {

                            if(serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                                throw new JobCancelledException ("Vorgang abgebrochen.");
                            }
                            else if(guid!=null) {
                                kaiSSEPublisher.publishEvent(guid,
                                        null, null, "PROGRESS", "COUNT", new Object[] {
                                                jeid,
                                                overall, 0, item,
                                                text
                                        });
                            }
                        }
                    }));
        }
        // A null result counts as FINISHED, so the step runs once.
        return null;
    }
}
