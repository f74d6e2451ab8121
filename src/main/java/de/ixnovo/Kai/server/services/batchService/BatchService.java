/*
 * Declares creating, reading, cancelling and deleting BatchJob records, with one create method per
 * kind of job. The kinds are export, import, print, reorg, Stammblatt print and Wartungspaket
 * transfer, selected by ids, a Suchkriterium or a Buchungskreis. Each job has three outputs,
 * protocol, error and result, and each output has a size query and a method that writes it to a
 * caller's OutputStream. A job's outcome is stored through saveBatchJob.
 */
package de.ixnovo.Kai.server.services.batchService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

public interface BatchService {
	Boolean cancelBatchJob(User currentUser, BatchJob batchJob);

	Boolean deleteBatchJob(User currentUser, BatchJob batchJob);

	/**
	 * Only this method and isBatchJobCancelled take no User; this one is scoped by stichtag alone.
	 */
	Integer deleteAllBatchJobs(Date stichtag) throws ServiceException;
	
	List<BatchJob> getBatchJobList(User currentUser, Buchungskreis buchungskreis);

	/**
	 * The size methods pair with the stream methods below by output kind, so a caller can ask for
	 * the size before streaming.
	 */
	Integer getBatchJobProtocolSize(User currentUser, BatchJob batchJob) throws ServiceException;

	Integer getBatchJobErrorSize(User currentUser, BatchJob batchJob) throws ServiceException;

	Integer getBatchJobResultSize(User currentUser, BatchJob batchJob) throws ServiceException;

	void streamBatchJobProtocol(User currentUser, BatchJob batchJob, OutputStream out) throws ServiceException;

	void streamBatchJobError(User currentUser, BatchJob batchJob, OutputStream out) throws ServiceException;

	void streamBatchJobResult(User currentUser, BatchJob batchJob, OutputStream out) throws ServiceException;

	BatchJob createExportJob(User currentUser, String name, String remark, Buchungskreis bk, Long[] ids);

	BatchJob createImportJob(User currentUser, String name, String remark, Buchungskreis bk, Long[] ids,
			ImportMode importMode, String fileName, Charset cs);

	/**
	 * The argument order here is name, Buchungskreis, remark, unlike createExportJob's name,
	 * remark, Buchungskreis.
	 */
	BatchJob createAnlagenExportJob(User currentUser, String name, Buchungskreis bk, String remark, String[] fields);

	BatchJob createInventarExportJob(User currentUser, String name, Suchkriterium crit, String[] fields, String[] sorting);

	BatchJob createInventarReorgJob(User currentUser, String name, Suchkriterium crit, Boolean dryRun, String[] sorting);

	BatchJob createInventarPrintJob(User currentUser, String name, Long templateId, Suchkriterium crit, String[] sorting);

	BatchJob createInventarStammblattPrintJob(User currentUser, String name, Suchkriterium crit, String[] fields, String[] sorting);

	/**
	 * dryRun and streamOutput are adjacent Boolean parameters, so the compiler cannot catch them
	 * being swapped.
	 */
	BatchJob createPrintJob(User currentUser, String name, String beschreibung, Buchungskreis bk, Long[] ids, Boolean dryRun, Boolean streamOutput);

	BatchJob getBatchJob(User currentUser, BatchJob batchJob);
	
	BatchJob getBatchJobById(User currentUser, Long id);

	/**
	 * Takes the job together with its result object, collected log lines and a Throwable in one
	 * call, and returns a BatchJob.
	 */
	BatchJob saveBatchJob(User currentUser, BatchJob bj, Object result, List<String> logger, Throwable t);

	BatchJob createAnlagenPrintJob(User currentUser, String name, Buchungskreis bk, Long templateId, String remark, String[] fields);

	Boolean isBatchJobCancelled(Long batchId);

	/**
	 * name, wartungspaketName, remark and wp_reorg_json are all Strings, so a swapped argument
	 * still compiles; check the order at each call site.
	 */
	BatchJob createJob(User currentUser, String name, String wartungspaketName, Buchungskreis buckr, String remark, String wp_reorg_json);

	BatchJob createWartungspaketImportJob(User user, String name, Wartungspaket wartungspaket);

	BatchJob createWartungspaketExportJob(User user, String name, Wartungspaket wartungspaket);

	BatchJob createMusterReorgJob(User currentUser, String name, Suchkriterium crit, String[] sorting);

	BatchJob createMusterExportJob(User currentUser, String name, Suchkriterium crit, String[] fields, String[] sorting);

	BatchJob createMusterStammblattPrintJob(User currentUser, String name, Suchkriterium crit, String[] fields, String[] sorting);

}
