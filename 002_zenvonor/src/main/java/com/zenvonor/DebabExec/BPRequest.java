/*
 * Tracks one batch request kept as an XML file in the request directory: the private constructor
 * loads it, retrying a failed load once, and write() saves the current state back to the same file
 * after each change. execute() sends a Queued request to a MediaGenerator connection, either as a
 * regular batch (error script, prejob carrying script and aux files, one request per job, optional
 * postjob) or as one hot-folder registration. updateStatus() polls results.xml from the stored
 * byte offset and folds job, prejob (id -1) and postjob (id -2) entries into job state, counters
 * and hot-folder tallies. The status runs New, Queued, Submitted, Executing, Completed, with
 * Aborting set by cancel(); completion comes when mCompletedItemCount reaches getTotalJobs().
 */
package com.zenvonor.DebabExec;

import com.zenvonor.util.DOMHelper;
import com.zenvonor.util.DOMHelper.ElementEnumerator;
import com.zenvonor.util.FileEx;
import com.zenvonor.util.Logger;
import com.zenvonor.util.MessageFormatEx;
import com.zenvonor.util.api.MGBatch;
import com.zenvonor.util.api.MGBatchStatusResponse;
import com.zenvonor.util.api.MGConnection;
import com.zenvonor.util.api.MGException;
import com.zenvonor.util.api.MGFileResponse;
import com.zenvonor.util.api.MGHotFolderRequest;
import com.zenvonor.util.api.MGRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class BPRequest
{
	private static final Logger	LOGGER		= Logger.getLogger(BPRequest.class);

	/**
	 * Loads request reqNumber from "<requestDir>/<reqNumber>.xml", so 7 reads ".../7.xml". A load
	 * failure does not throw here: the constructor records the error, fails the open jobs with it
	 * and rewrites the file as Completed.
	 */
	static BPRequest create(int reqNumber)
	{
		return new BPRequest(reqNumber, batchNumberToFileName(reqNumber));
	}

	/**
	 * execute() only submits a request in this state; any other state makes it return at once.
	 */
	void setRequestQueued()
	{
		mBatchStatus = RequestStatus.Queued;
	}

	/**
	 * Submits a Queued request; any other state returns, with a warning unless the request is
	 * Aborting. On success the status becomes Submitted and is saved. The connection opened here
	 * is closed in finally on every path, including failure.
	 */
	void execute(int bufferSize) throws IOException
	{
		if (mBatchStatus != RequestStatus.Queued)
		{
			if (!getCancelled())
			{
				LOGGER.warn("Job " + mBatchNumber + " has invalid state: " + mBatchStatus.toString());
			}
			return;
		}
		MGConnection conn = null;
		try
		{
			// Checks the aux files locally before any connection is opened, so a missing or
			// unreadable file fails the request without contacting the server.
			for (Iterator i = mAuxFiles.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry entry = (Map.Entry) i.next();
				AuxFileData aux = (AuxFileData) entry.getValue();
				File file = new File(aux.getPath());
				if (!file.exists())
				{
					throw new FileNotFoundException("File " + aux.getPath() + " does not exist.");
				}
				if (!file.canRead())
				{
					throw new IOException("File " + aux.getPath() + " is not readable.");
				}
			}

			conn = getConnection();
			if (mIsHotFolder)
			{
				submitHotFolderJob(conn, bufferSize);
			}
			else
			{
				// The submit name is the batch name followed by the client id; updateStatus
				// compares the server's executing batch name with it to decide whether this batch
				// is still active.
				MGBatch batch = conn.createBatch(getBatchSubmitName());
				// Keeps the new batch's session id in the host session spec; mBatchId is saved to
				// the file only once the status is past Queued (see RequestStatus.hasId).
				mHostSession.setSessionId(batch.getMgSessionId());
				mBatchId = batch.getID();

				String requestPath = getServerRequestPath();

				// The error script request gets the server request directory, so a script error
				// can be reported under the same directory the prejob, jobs and postjob use.
				MGRequest load = batch.createErrorScriptRequest();
				load.setScript("DebabExec/DebabExecError.ms");
				load.setFunction("scriptError");
				load.setParam("_requestDir", requestPath);
				load.commit();

				// The order is fixed: the prejob (id -1) carries the script and aux files, then
				// one request per job, then the optional postjob (id -2); batch.commit() comes
				// only after all three have been added.
				submitPrejob(batch, bufferSize, requestPath);
				submitJobs(batch, bufferSize, requestPath);
				submitPostjob(batch, requestPath);
				batch.commit();
			}
			mBatchStatus = RequestStatus.Submitted;
			write();
		}
		catch (Exception e)
		{
			// Any exception, from the checks, the submission or the write above, ends the request
			// as Completed: completeAllJobs fails every open job with the message and the request
			// error names Hot Folder or Batch.
			mBatchStatus = RequestStatus.Completed;
			mRequestError = (mIsHotFolder ? "Hot Folder" : "Batch") + " submit failed because " + e.getMessage();
			completeAllJobs("Batch submit failed because " + e.getMessage());
			write();
			return;
		}
		finally
		{
			closeConnection(conn);
		}
	}

	/**
	 * Polls the server once, only while needsResults() holds. A result file that cannot be found
	 * ends the request unless the "timeout" case applies, in which the poll simply returns and
	 * tries again later. A poll that gets through clears mRequestError; a connection or parse
	 * exception only sets it to a "Cannot connect" message and leaves every counter as it was.
	 */
	void updateStatus()
	{
		if (!needsResults())
		{
			return;
		}

		String errorMsg = null;
		MGConnection conn = null;
		try
		{
			conn = getConnection();
			boolean active = false;
			boolean timeout = false;
			if (mIsHotFolder)
			{
				// A hot folder still before Executing tolerates a missing results.xml; after the
				// first parsed chunk (see below) it no longer does.
				timeout = mBatchStatus.lessThan(RequestStatus.Executing);
				// From Submitted onward the server is asked whether the hot folder is still
				// registered; any answer other than "Alive" completes the request and makes a
				// missing results file acceptable.
				if (!mBatchStatus.lessThan(RequestStatus.Submitted))
				{
					MGHotFolderRequest req = conn.createHotFolderRequest("Status");
					req.setParam("_hotFolderDir", mHotFolderVFSDir);
					req.setParam("_batchNumber", Integer.toString(mBatchNumber));
					req.setParam("_clientId", BPPrefs.getInstance().getClientId());
					if (!req.commit().getParam("Status").equals("Alive"))
					{
						mBatchStatus = RequestStatus.Completed;
						timeout = true;
					}
				}
			}
			else
			{
				MGBatchStatusResponse resp = conn.batchStatus(mBatchId);
				// A regular batch is active while the server reports it executing under this
				// request's submit name. Missing results are tolerated only while it is active and
				// nothing has completed: with three jobs and none reported the poll returns
				// quietly, but after one job reported a missing file fails all open jobs.
				active = resp.getExecuting() && resp.getBatchName().equals(getBatchSubmitName());
				timeout = active && mCompletedItemCount == 0;
			}

			Document doc = null;
			String resultPath = getServerRequestPath() + "/results.xml";
			DebabResponseInputStream input = null;
			try
			{
				// Asks for results.xml starting at mResponseBytesRead, the number of bytes
				// consumed by earlier successful polls.
				MGFileResponse resp = conn.requestFile(resultPath, mResponseBytesRead);
				if (!resp.getFileFound())
				{
					if (!timeout)
					{
						throw new MGException("Invalid MediaGenerator configuration: No results found");
					}
					return;
				}
				input = new DebabResponseInputStream(resp);
			}
			catch (MGException mge)
			{
				// Failing to reach results.xml, or its absence outside the timeout case, is final:
				// open jobs get a fixed message, the server's message becomes the request error,
				// and the request is saved as Completed.
				mRequestError = mge.getMessage();
				mBatchStatus = RequestStatus.Completed;
				completeAllJobs("Failed to access reponse file for this request.");
				write();
				return;
			}

			doc = DOMHelper.loadDocument(input);
			Element elem = doc.getDocumentElement();
			if (mIsHotFolder)
			{
				// The first parsed chunk moves a hot folder from Submitted to Executing, after
				// which a missing results file is treated as an error.
				if (mBatchStatus.equals(RequestStatus.Submitted))
				{
					mBatchStatus = RequestStatus.Executing;
				}
				parseHotFolderStatus(elem);
			}
			else
			{
				parseRegularJobStatus(elem, active);
			}
			// The offset grows only after the chunk was parsed; an exception during parsing skips
			// this, so those bytes are requested again on the next poll.
			mResponseBytesRead += input.getSizeRead();
		}
		catch (Exception e)
		{
			errorMsg = "Cannot connect to MediaGenerator: " + e.getMessage();
		}
		finally
		{
			closeConnection(conn);
		}
		mRequestError = errorMsg;
	}

	/**
	 * Applies bpjf to the jobs in list order and stops after the first job for which it returns
	 * false. It holds this object's monitor, the same one write() and read(Document) take; Java
	 * monitors are reentrant, so addToDocument can call this from inside write().
	 */
	synchronized void doForEachJob(BPJobFunction bpjf)
	{
		for (Iterator i = mJobs.iterator(); i.hasNext();)
		{
			if (!bpjf.execute((BPJob) i.next()))
			{
				return;
			}
		}
	}

	/**
	 * Sets Aborting before contacting the server: submitJobs checks getCancelled() before each job
	 * and submitPostjob checks it too, so work not yet sent is failed locally or skipped. Hot
	 * folders are unregistered; a regular batch gets a priority-0 abortJobs request whose response
	 * is discarded. A failure here is only stored as the request error, and the status stays
	 * Aborting.
	 */
	void cancel()
	{
		mBatchStatus = RequestStatus.Aborting;
		if (mIsHotFolder)
		{
			submitHotFolderKill();
		}
		else
		{
			MGConnection conn = null;
			try
			{
				conn = getConnection();
				MGRequest request = conn.createRequest();
				request.setPriority(0);
				request.setScript("DebabExec/DebabExec.ms");
				request.setFunction("abortJobs");
				request.setParam("_requestDir", getServerRequestPath());
				request.setParam("_batchNumber", Integer.toString(mBatchNumber));
				request.setParam("_clientId", BPPrefs.getInstance().getClientId());
				request.commit().discard();
			}
			catch (Exception e)
			{
				mRequestError = "Failed to cancel request: " + e.getMessage();
			}
			finally
			{
				closeConnection(conn);
			}
		}
	}

	/**
	 * Downloads a server file to targetName. A path outside this request's server directory
	 * returns without doing anything: with request path P, "P/out/a.zip" is fetched but another
	 * directory's file is not. The parent directories are created as needed, and the target must
	 * be writable either through its directory or as an existing writable file.
	 */
	void getResultfile(String path, String targetName) throws IOException, MGException, DebabExecException
	{
		if (!path.startsWith(getServerRequestPath()))
		{
			return;
		}

		MGConnection conn = null;
		FileOutputStream out = null;
		try
		{
			conn = getConnection();
			File target = new File(targetName);
			File dir = target.getParentFile();
			if (!dir.exists() && !dir.mkdirs())
			{
				throw new DebabExecException("Failed to create directories for {0}.", targetName);
			}
			if (!dir.canWrite() && !(target.exists() && target.canWrite()))
			{
				throw new DebabExecException("File {0} is not writable.", targetName);
			}
			out = new FileOutputStream(target);
			MGFileResponse response = conn.requestFile(path);
			// streamResponse returning false means the server had no such file, which is reported
			// as an error naming the local target.
			if (!response.streamResponse(out))
			{
				throw new DebabExecException("No response file found for {0}.", targetName);
			}
		}
		finally
		{
			FileEx.closeOutputStream(out);
			closeConnection(conn);
		}
	}

	boolean isNewJob()
	{
		return mBatchStatus == RequestStatus.New;
	}

	boolean needsResults()
	{
		// Hot folders keep polling until Completed; a regular request polls only once at least one
		// job was submitted. After a reload read(Document) counts every job of a non-New request
		// as submitted, so such a request polls again.
		return (mIsHotFolder || mSubmittedCount > 0) && mBatchStatus != RequestStatus.Completed;
	}

	String getFilePath()
	{
		return mBatchFilePath;
	}

	String getDestParams()
	{
		return mDestParams;
	}

	int getBatchNumber()
	{
		return mBatchNumber;
	}

	String getBatchName()
	{
		return mBatchName;
	}

	int getCount()
	{
		return mJobs.size();
	}

	int getCompleted()
	{
		// Leaves the postjob out of the count: with 4 jobs done and the postjob done,
		// mCompletedItemCount is 5 and this returns 4.
		return mPostJobComplete ? mCompletedItemCount - 1 : mCompletedItemCount;
	}

	RequestStatus getStatus()
	{
		// PostProcessing is never stored, only derived here: with 4 jobs all reported and a
		// submitted postjob pending, the count is 4 and equals the job count; once the postjob
		// reports, the count is 5 and updateStatus stores Completed.
		if (mBatchStatus == RequestStatus.Executing && mSubmittedPostJob && mCompletedItemCount == mJobs.size()) { return RequestStatus.PostProcessing; }
		return mBatchStatus;
	}

	String getStatusStr()
	{
		// Hot-folder requests show the second label of each status pair, so Executing reads
		// "active" and Completed "stopped".
		return getStatus().toString(mIsHotFolder);
	}

	boolean isComplete()
	{
		return mBatchStatus == RequestStatus.Completed;
	}

	String getHost()
	{
		return (mHostSession == null) ? "No host found" : mHostSession.getName();
	}

	boolean isHotFolder()
	{
		return mIsHotFolder;
	}

	boolean isPreflight()
	{
		return mIsPreflight;
	}

	int getHotFolderBatchCount()
	{
		// Reports 0 until parseHotFolderStatus has created the results table; afterwards the value
		// is read under that table's monitor, so it comes from one whole update.
		if (mHotFolderResults != null)
		{
			synchronized (mHotFolderResults)
			{
				// Counts the groups in the "batches" table, which group ids and job ids both add
				// keys to.
				return ((Hashtable) mHotFolderResults.get("batches")).size();
			}
		}
		return 0;
	}

	int getHotFolderBatchErrorCount()
	{
		if (mHotFolderResults != null)
		{
			synchronized (mHotFolderResults)
			{
				// Number of groups that have at least one file with an error.
				return ((Integer) mHotFolderResults.get("batchErrors")).intValue();
			}
		}
		return 0;
	}

	int getHotFolderJobCount()
	{
		if (mHotFolderResults != null)
		{
			synchronized (mHotFolderResults)
			{
				// Number of processed files reported with an Output element, with or without
				// error.
				return ((Integer) mHotFolderResults.get("jobCount")).intValue();
			}
		}
		return 0;
	}

	int getHotFolderJobErrorCount()
	{
		if (mHotFolderResults != null)
		{
			synchronized (mHotFolderResults)
			{
				// Number of processed files that came with an Error element.
				return ((Integer) mHotFolderResults.get("jobErrors")).intValue();
			}
		}
		return 0;
	}

	String getHotFolderDirectory()
	{
		return mHotFolderDir;
	}

	/**
	 * Builds an HTML summary: a table of the four counts, then each group in key order with its
	 * files and their error text side by side, followed by any submit error, post error or post
	 * status. The whole build holds the results table's monitor, so counts and details come from
	 * the same update; with no results yet a new object is locked and zeros are printed. The count
	 * getters take the same monitor again, which the reentrant lock allows.
	 */
	String getHotFolderHTMLReport()
	{
		StringBuffer buff = new StringBuffer();
		synchronized (mHotFolderResults == null ? new Object() : mHotFolderResults)
		{
			buff.append("<table>");
			buff.append("<tr><td>Directory:</td><td> " + mHotFolderDir + "</td></tr>\n");
			buff.append("<tr><td>Jobs:</td><td> " + getHotFolderBatchCount() + "</td></tr>\n");
			buff.append("<tr><td>Jobs With Errors:</td><td> " + getHotFolderBatchErrorCount() + "</td></tr>\n");
			buff.append("<tr><td>Files:</td><td> " + getHotFolderJobCount() + "</td></tr>\n");
			buff.append("<tr><td>Files With Errors:</td><td> " + getHotFolderJobErrorCount() + "</td></tr>\n");
			buff.append("</table>");
			buff.append("<br/>\n");

			Hashtable batches = mHotFolderResults == null ? null : (Hashtable) mHotFolderResults.get("batches");
			if (batches != null)
			{
				buff.append("Job Details:\n");
				buff.append("<ul style=\"margin:0 0 0 0\">\n");
				Object[] keys = batches.keySet().toArray();
				// Keys are Strings, so they sort as text: group "10" comes before group "9".
				Arrays.sort(keys);
				for (int i = 0; i < keys.length; ++i)
				{
					Hashtable batch = (Hashtable) batches.get(keys[i]);
					buff.append("Job " + keys[i] + "<br/>\n");
					buff.append("<ul style=\"list-style-type:none;margin:0 0 0 0\">\n");

					ArrayList files = (ArrayList) batch.get("files");
					ArrayList errors = (ArrayList) batch.get("errors");
					// files and errors are parallel lists: parseHotFolderStatus appends to both
					// for every Output, using "" where the file had no error, so index j names one
					// file and its error.
					for (int j = 0; j < files.size(); ++j)
					{
						buff.append("<li>" + files.get(j) + " " + errors.get(j) + "</li>\n");
					}
					buff.append("</ul>\n");

					String submitError = (String) batch.get("SubmitError");
					if (submitError != null)
					{
						buff.append("Submit Error: " + submitError + "<br>\n");
					}
					String postError = (String) batch.get("PostError");
					if (postError != null)
					{
						buff.append("Post Error: " + postError + "<br>\n");
					}
					String postStatus = (String) batch.get("PostStatus");
					if (postStatus != null)
					{
						buff.append("Post Status: " + postStatus + "<br>\n");
					}
				}
				buff.append("</ul>\n");

			}
		}

		return buff.toString();
	}

	int getErrors()
	{
		return mErrorCount;
	}

	String getRequestError()
	{
		// Joins the post error and the request error with a newline, post error first; when only
		// one is set it is returned alone, and with neither it returns null.
		return mRequestPostError == null ? mRequestError : mRequestError == null ? mRequestPostError : mRequestPostError + "\n" + mRequestError;
	}

	String getRequestWarnings()
	{
		return cleanMessage(mWarnings);
	}

	String getRequestDebug()
	{
		return cleanMessage(mDebug);
	}

	private String cleanMessage(String msg)
	{
		// Normalizes line ends to CRLF: CRLF is first collapsed to LF so existing pairs do not
		// grow an extra CR, then each LF becomes CRLF, so "a\r\nb\nc" becomes "a\r\nb\r\nc". A
		// null message becomes "".
		if (msg != null)
			return msg.replaceAll("\r\n", "\n").replaceAll("\n", "\r\n");
		else
			return "";
	}


	String getPostStatus()
	{
		return mPostJobStatus;
	}

	boolean getCancelled()
	{
		return mBatchStatus == RequestStatus.Aborting;
	}

	int getSubmittedCount()
	{
		return mSubmittedCount;
	}

	/**
	 * Forces the request to Completed: each job not yet complete gets msg as its script error and
	 * adds one error. The completed count becomes the total and the postjob counts as done if it
	 * was submitted, so getCompleted() and getStatus() agree with the final state. Nothing is
	 * saved here; the callers call write() afterwards.
	 */
	private void completeAllJobs(String msg)
	{
		mBatchStatus = RequestStatus.Completed;
		for (int i = 0; i < mJobs.size(); i++)
		{
			BPJob job = (BPJob) mJobs.get(i);
			if (!job.isComplete())
			{
				job.setScriptError(msg);
				mErrorCount++;
			}
		}
		mCompletedItemCount = getTotalJobs();
		mPostJobComplete = mSubmittedPostJob;
	}

	/**
	 * Reads the children of a prejob (id -1) or postjob (id -2) result. A prejob Error fails the
	 * whole request and returns false, so the caller does not move to Executing; a postjob Error
	 * is only appended to mRequestPostError, so for id -2 the result is always true. Warnings and
	 * Debug text build up across polls, and Status texts are joined with ", ".
	 */
	private boolean parsePreOrPostJob(Element elem, int id)
	{
		ElementEnumerator it = new ElementEnumerator(elem);
		boolean rc = true;
		while (it.hasMoreElements())
		{
			Element child = it.next();
			String name = child.getNodeName();

			if ("Error".equalsIgnoreCase(name))
			{
				if (id == -1)
				{
					mRequestError = DOMHelper.getNodeValue(child);
					completeAllJobs("Request submission failed.");
					rc = false;
				}
				else
				{
					mRequestPostError = appendText(mRequestPostError, DOMHelper.getNodeValue(child), "\n");

				}
			}
			else if ("Warnings".equalsIgnoreCase(name))
			{
				mWarnings += DOMHelper.getNodeValue(child);
			}
			else if ("Debug".equalsIgnoreCase(name))
			{
				mDebug += DOMHelper.getNodeValue(child);
			}
			else if ("Output".equalsIgnoreCase(name))
			{
				String val = DOMHelper.getNodeValue(child);
				try
				{
					// A mZipFile not ending in ".zip" (in any case) is treated as a directory and
					// the server file name is appended: "C:/out" with "/srv/req7/result.zip"
					// becomes "C:/out/result.zip". The field itself is updated, so the saved
					// request keeps the full file path.
					if (!mZipFile.toLowerCase().endsWith(".zip"))
					{
						if (!mZipFile.endsWith("/"))
						{
							mZipFile += "/";
						}
						mZipFile += val.substring(val.lastIndexOf('/') + 1);
					}
					getResultfile(val, mZipFile);
					mPostJobStatus = appendText(mPostJobStatus, "Zip file delivered", ", ");
				}
				catch (Exception e)
				{
					// A failed download is recorded as a post error and parsing goes on with the
					// remaining children.
					mRequestPostError = appendText(mRequestPostError, "Failed to retrieve zip file: " + e.getMessage(), "\n");
				}
			}
			else if ("Status".equalsIgnoreCase(name))
			{
				mPostJobStatus = appendText(mPostJobStatus, DOMHelper.getNodeValue(child), ", ");
			}
		}
		return rc;
	}

	/**
	 * Returns the group table for key, creating it on first use with empty files and errors lists
	 * and errorCount 0, so later results for the same group add to one entry.
	 */
	private Hashtable initBatchInfo(Hashtable batches, String key)
	{
		Hashtable rc = null;
		if (batches.containsKey(key))
		{
			rc = (Hashtable) batches.get(key);
		}
		else
		{
			rc = new Hashtable();
			batches.put(key, rc);
			rc.put("files", new ArrayList());
			rc.put("errors", new ArrayList());
			rc.put("errorCount", new Integer(0));
		}
		return rc;
	}

	/**
	 * Merges one chunk of hot-folder results into the running tallies: it starts from the stored
	 * counts and group table, adds the new entries and then stores all four values in one locked
	 * block. A chunk with no child elements changes nothing. A top-level Status element means the
	 * hot folder has stopped: the request becomes Completed and the server cleanup is requested.
	 */
	private void parseHotFolderStatus(Element elem)
	{
		ElementEnumerator it = new ElementEnumerator(elem);
		if (!it.hasMoreElements())
		{
			return;
		}
		Hashtable batches = null;
		int jobCount = 0;
		int jobErrors = 0;
		int batchErrors = 0;
		if (mHotFolderResults != null)
		{
			batches = (Hashtable) mHotFolderResults.get("batches");
			jobCount = ((Integer) mHotFolderResults.get("jobCount")).intValue();
			jobErrors = ((Integer) mHotFolderResults.get("jobErrors")).intValue();
			batchErrors = ((Integer) mHotFolderResults.get("batchErrors")).intValue();
		}

		while (it.hasMoreElements())
		{
			Element job = it.next();
			String name = job.getNodeName();
			if ("Job".equalsIgnoreCase(name))
			{
				String idstr = job.getAttribute("id");
				// A missing or non-numeric id makes parseInt throw; updateStatus then reports a
				// connection error and leaves the offset unchanged.
				int id = Integer.parseInt(idstr);
				if (id == -1)
				{
					// Id -1 records a group's submit error, keyed by the GroupID text; an entry
					// without GroupID or without Error adds nothing.
					Element group = DOMHelper.getElementByTagName(job, "GroupID");
					if (group != null)
					{
						Hashtable batch = null;
						Element error = DOMHelper.getElementByTagName(job, "Error");
						if (error != null)
						{
							if (batch == null)
							{
								if (batches == null)
								{
									batches = new Hashtable();
								}
								batch = initBatchInfo(batches, DOMHelper.getNodeValue(group));
							}
							batch.put("SubmitError", DOMHelper.getNodeValue(error));
						}
					}
				}
				else if (id == -2)
				{
					// Id -2 records a group's post error and post status, again keyed by GroupID;
					// either one alone creates the group entry.
					Element group = DOMHelper.getElementByTagName(job, "GroupID");
					if (group != null)
					{
						Hashtable batch = null;
						Element error = DOMHelper.getElementByTagName(job, "Error");
						if (error != null)
						{
							if (batch == null)
							{
								if (batches == null)
								{
									batches = new Hashtable();
								}
								batch = initBatchInfo(batches, DOMHelper.getNodeValue(group));
							}
							batch.put("PostError", DOMHelper.getNodeValue(error));
						}
						Element status = DOMHelper.getElementByTagName(job, "Status");
						if (status != null)
						{
							if (batch == null)
							{
								if (batches == null)
								{
									batches = new Hashtable();
								}
								batch = initBatchInfo(batches, DOMHelper.getNodeValue(group));
							}
							batch.put("PostStatus", DOMHelper.getNodeValue(status));
						}
					}
				}
				else if (id >= 0)
				{
					// Ids 0 and up add one processed file to the group keyed by the id string; an
					// entry without Output is not counted at all.
					Element output = DOMHelper.getElementByTagName(job, "Output");
					if (output != null)
					{
						if (batches == null)
						{
							batches = new Hashtable();
						}
						Hashtable batch = initBatchInfo(batches, idstr);
						((ArrayList) batch.get("files")).add(DOMHelper.getNodeValue(output));
						Element error = DOMHelper.getElementByTagName(job, "Error");
						((ArrayList) batch.get("errors")).add(error == null ? "" : DOMHelper.getNodeValue(error));
						// A group's first error raises batchErrors: a group getting two failing
						// files raises errorCount from 0 to 2, jobErrors by 2 and jobCount by 2,
						// but batchErrors only by 1.
						if (error != null)
						{
							int count = ((Integer) batch.get("errorCount")).intValue();
							if (count == 0)
							{
								++batchErrors;
							}
							batch.put("errorCount", new Integer(count + 1));
							++jobErrors;
						}
						++jobCount;
					}
				}
			}
			else if ("Status".equalsIgnoreCase(name))
			{
				mBatchStatus = RequestStatus.Completed;
				submitCleanup();
			}
		}

		// The results table is created only once there is something to store, which is why every
		// reader first checks it for null.
		if (mHotFolderResults != null || batches != null)
		{
			if (mHotFolderResults == null)
			{
				mHotFolderResults = new Hashtable();
			}
			synchronized (mHotFolderResults)
			{
				mHotFolderResults.put("batches", batches);
				mHotFolderResults.put("jobCount", new Integer(jobCount));
				mHotFolderResults.put("jobErrors", new Integer(jobErrors));
				mHotFolderResults.put("batchErrors", new Integer(batchErrors));
			}
		}
	}

	/**
	 * Applies one chunk of results to a regular batch. The prejob result is taken only while
	 * Submitted and moves the request to Executing unless it reported an error; the postjob result
	 * sets mPostJobComplete and adds one to the count. Each job id in range updates its BPJob
	 * once, and later results for a job already complete are ignored. Ids past the job list are
	 * logged and skipped. The file is saved only when something changed or the server no longer
	 * runs the batch.
	 */
	private void parseRegularJobStatus(Element elem, boolean active) throws IOException
	{
		boolean changed = false;
		ElementEnumerator it = new ElementEnumerator(elem);
		while (it.hasMoreElements())
		{
			Element job = it.next();
			if ("Job".equalsIgnoreCase(job.getNodeName()))
			{
				String idstr = job.getAttribute("id");
				int id = Integer.parseInt(idstr);

				if (id == -1)
				{
					if (mBatchStatus == RequestStatus.Submitted)
					{
						if (parsePreOrPostJob(job, -1))
						{
							mBatchStatus = RequestStatus.Executing;
						}
						changed = true;
					}
				}
				else if (id == -2)
				{
					if (parsePreOrPostJob(job, -2))
					{
						mPostJobComplete = true;
						mCompletedItemCount++;
					}
					changed = true;
				}
				else if (id >= mJobs.size())
				{
					LOGGER.error(MessageFormatEx.format("Job found with id {0}. Number of jobs is only {1}", new Integer(id), new Integer(mJobs.size())));
				}
				else
				{
					BPJob bpjob = (BPJob) mJobs.get(id);
					if (!bpjob.isComplete())
					{
						bpjob.updateStatus(job);
						mCompletedItemCount += 1;
						if (bpjob.hasScriptError())
						{
							mErrorCount++;
						}
						changed = true;
						if (LOGGER.isDebug())
							LOGGER.debug(MessageFormatEx.format("Completed Job {0} {1}", new Integer(id), bpjob.hasScriptError() ? "with errors" : "without errors"));
					}
				}
			}
		}

		if (changed || !active)
		{
			// Once the batch is no longer active on the server, no more results can come: each
			// open job is failed and counted, the postjob counts as done if it was submitted, and
			// the count is forced to the total. With 5 jobs, 3 reported and a postjob submitted,
			// two jobs are failed (count 5), the postjob adds one (6), which matches
			// getTotalJobs() of 6.
			if (!active)
			{
				// Somehow manage to not get status for a job back.
				class FailUnreportedJobs implements BPJobFunction
				{
					public boolean execute(BPJob job)
					{
						if (!job.isComplete())
						{
							job.setScriptError("Job never reported status.");
							mErrorCount++;
							mCompletedItemCount += 1;
						}
						return true;
					}
				}
				doForEachJob(new FailUnreportedJobs());
				mPostJobComplete = mSubmittedPostJob;
				if (mPostJobComplete)
					mCompletedItemCount++;
				// Any over- or under-count left after the step above is logged and replaced by the
				// total, so the completion check below always succeeds for an inactive batch.
				if (mCompletedItemCount != getTotalJobs())
				{
					LOGGER.debug("Completion count incorrect, got: " + mCompletedItemCount + " expected: " + getTotalJobs());
					mCompletedItemCount = getTotalJobs();
				}
			}
			// Reaching the total is the only way a regular batch becomes Completed here; the
			// server cleanup is requested at that moment, before the state is saved.
			if (mCompletedItemCount == getTotalJobs())
			{
				mBatchStatus = RequestStatus.Completed;
				LOGGER.debug(MessageFormatEx.format("Completed Request {0}", getBatchName()));
				submitCleanup();
			}
			write();
		}
	}

	/**
	 * Asks the server to run cleanup for this request directory; the response is discarded and a
	 * failure is only logged, so a cleanup error never changes the request's state.
	 */
	private void submitCleanup()
	{
		MGConnection conn = null;
		try
		{
			conn = getConnection();
			MGRequest r = conn.createRequest();
			r.setScript("DebabExec/DebabExec.ms");
			r.setFunction("cleanup");
			r.setParam("_clientId", BPPrefs.getInstance().getClientId());
			r.setParam("_requestDir", getServerRequestPath());
			r.commit().discard();
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		finally
		{
			closeConnection(conn);
		}
	}

	/**
	 * Builds the prejob (id -1). The request's script is sent as an in-memory file under
	 * "_auxFile_script", and each aux file goes under "_auxFile_<key>": as its VFS path when the
	 * host can reach it directly, otherwise uploaded from the local path using bufferSize.
	 */
	private void submitPrejob(MGBatch batch, int bufferSize, String requestPath) throws IOException, MGException
	{
		MGRequest request = batch.createPrescriptRequest();
		request.setScript("DebabExec/DebabExec.ms");
		request.setFunction("prejob");
		request.setParam("_clientId", BPPrefs.getInstance().getClientId());
		request.setParam("_requestDir", requestPath);
		request.setParam("_jobId", "-1");
		if (mIsPreflight)
		{
			request.setParam("_preflight", "true");
		}
		request.addStringAsFile("_auxFile_script", getScript(), "_auxFile_script");
		for (Iterator i = mAuxFiles.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			String key = (String) entry.getKey();
			AuxFileData afd = (AuxFileData) entry.getValue();
			// getVfsPath caches a successful mapping, so the second call below returns the same
			// value without mapping again.
			String auxPath = afd.getVfsPath(mHostSession);
			if (auxPath != null)
			{
				request.setParam("_auxFile_" + key, afd.getVfsPath(mHostSession));
			}
			else
			{
				request.addFile("_auxFile_" + key, afd.getPath(), DebabPathManager.stripSpecifier(afd.getPath()), bufferSize);
			}
		}

		request.commit();
	}

	/**
	 * Submits the jobs in list order, counting each one sent; a job that BPJob.submit already
	 * leaves complete is counted as completed at once, with an error if it has one. Once cancel()
	 * has set Aborting, each remaining job is failed locally as cancelled and counted as completed
	 * with an error, and no request is sent for it.
	 */
	private void submitJobs(MGBatch batch, int bufferSize, String requestPath) throws IOException, MGException, DebabExecException
	{
		mSubmittedCount = 0;
		Iterator it = mJobs.iterator();
		while (it.hasNext())
		{
			BPJob job = (BPJob) it.next();
			if (!getCancelled())
			{
				job.submit(batch, mHostSession, bufferSize, requestPath, mIsPreflight, mStopOnError);
				mSubmittedCount++;
				if (job.isComplete())
				{
					mCompletedItemCount++;
					if (job.hasScriptError())
					{
						mErrorCount++;
					}
				}
			}
			else
			{
				job.setScriptError("Request cancelled.");
				mCompletedItemCount++;
				mErrorCount++;
			}
		}
	}

	/**
	 * Adds the postjob (id -2) only when there is something to deliver, meaning recipients, a zip
	 * file or an FTP target, and the request is not cancelled. mSubmittedPostJob is set only after
	 * commit, and from then on getTotalJobs() counts the postjob.
	 */
	private void submitPostjob(MGBatch batch, String requestPath) throws IOException, MGException, DebabExecException
	{
		if (!needsPostJob() || getCancelled())
		{
			return;
		}
		String zipPath = null;
		if (mZipFile != null)
		{
			try
			{
				// An IOException while mapping the zip path fails the submission; a null mapping
				// instead falls back to sending only the file name without its specifier.
				zipPath = DebabPathManager.getInstance().mapPathToVFS(mZipFile, mHostSession);
			}
			catch (IOException x)
			{
				throw new DebabExecException("Can't resolve file {0}", mZipFile);
			}
		}
		MGRequest request = batch.createJobRequest(false, true, false);
		request.setScript("DebabExec/DebabExec.ms");
		request.setFunction("postjob");
		request.setParam("_jobId", "-2");
		if (mIsPreflight)
		{
			request.setParam("_preflight", "true");
		}
		request.setParam("_requestDir", requestPath);

		if (mMailFrom != null)
		{
			request.setParam("_from", mMailFrom);
		}
		if (mMailMessage != null)
		{
			request.setParam("_message", mMailMessage);
		}
		// Recipients are numbered by their position in the list: the second recipient who wants
		// results becomes "_sendresults_1", and a notify-only first one "_notify_0".
		for (int i = 0; i < mEmailRecipients.size(); i++)
		{
			DebabEmailRecipient recp = (DebabEmailRecipient) mEmailRecipients.get(i);
			String type = recp.isSendResults() ? "_sendresults_" : "_notify_";
			request.setParam(type + i, recp.getAddress());
		}
		if (mZipFile != null)
		{
			if (zipPath != null)
			{
				request.setParam("_zipPath", zipPath);
			}
			else
			{
				request.setParam("_zipFile", DebabPathManager.stripSpecifier(mZipFile));
			}
		}
		if (mFtpServer != null)
		{
			request.setParam("_ftp", makeFtpAddr());
		}
		request.commit();
		mSubmittedPostJob = true;
	}

	/**
	 * Registers a hot folder instead of a batch. Source and destination must exist locally as
	 * directories and map to VFS paths the server can reach, otherwise an IOException fails
	 * execute(). One registration carries five script stages, each set through its own setter
	 * family: init, kill, prejob (script and aux files as in submitPrejob), per-file processImage
	 * at job priority 5, and postjob with the delivery settings.
	 */
	private void submitHotFolderJob(MGConnection mgConn, int bufferSize) throws IOException, MGException, DebabExecException
	{
		MGHotFolderRequest request = null;
		File hotFolder = new File(mHotFolderDir);
		if (!hotFolder.exists()) { throw new IOException("The specified source directory does not exist."); }
		if (!hotFolder.isDirectory()) { throw new IOException("The specified source location is not a directory."); }
		File dest = new File(mHotFolderDest);
		if (!dest.exists()) { throw new IOException("The specified destination directory does not exist."); }
		if (!dest.isDirectory()) { throw new IOException("The specified destination location is not a directory."); }

		DebabPathManager pathMap = DebabPathManager.getInstance();
		// The mapped VFS directories are kept in fields, so write() saves them and the status and
		// unregister requests reuse mHotFolderVFSDir.
		mHotFolderVFSDir = pathMap.mapPathToVFS(mHotFolderDir, mHostSession);
		if (mHotFolderVFSDir == null)
		{ throw new IOException("a Hot Folder source directory must be directly accessible to the server."); }
		mHotFolderVFSDest = pathMap.mapPathToVFS(mHotFolderDest, mHostSession);
		if (mHotFolderVFSDest == null)
		{ throw new IOException("a Hot Folder destination directory must be directly accessible to the server."); }
		request = mgConn.createHotFolderRequest("Register");
		// Watch Primary folder
		request.setParam("_hotFolderDir", mHotFolderVFSDir);
		request.setParam("_hotFolderUserDir", mHotFolderDir);
		// Destination files
		request.setParam("_hotFolderDest", mHotFolderVFSDest);
		request.setParam("_hotFolderUserDest", mHotFolderDest);
		// Request properties
		request.setParam("_batchNumber", Integer.toString(mBatchNumber));
		request.setParam("_batchName", getBatchName());
		request.setParam("_clientId", BPPrefs.getInstance().getClientId());
		request.setParam("_keepOriginals", mHotFolderKeepOriginals ? "true" : "false");
		request.setParam("_perBatchResults", mHotFolderPerBatchResults ? "true" : "false");
		if (mHotFolderDestExt != null)
		{
			request.setParam("_destExt", mHotFolderDestExt);
		}
		// Job setup
		request.setInitScript("DebabExec/DebabExec.ms");
		request.setInitFunction("hotFolderInit");
		request.setInitParam("_clientId", BPPrefs.getInstance().getClientId());
		request.setInitParam("_requestDir", getServerRequestPath());
		// Job abort action
		request.setKillScript("DebabExec/DebabExec.ms");
		request.setKillFunction("hotFolderKill");
		request.setKillParam("_clientId", BPPrefs.getInstance().getClientId());
		request.setKillParam("_requestDir", getServerRequestPath());
		// Job prescript action
		request.setPreScript("DebabExec/DebabExec.ms");
		request.setPreFunction("prejob");
		request.setPreParam("_clientId", BPPrefs.getInstance().getClientId());
		request.setPreParam("_requestDir", getServerRequestPath());
		request.setPreStringAsFile("_auxFile_script", getScript(), "_auxFile_script");
		for (Iterator i = mAuxFiles.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			String key = (String) entry.getKey();
			AuxFileData afd = (AuxFileData) entry.getValue();
			String auxPath = afd.getVfsPath(mHostSession);
			if (auxPath != null)
			{
				request.setPreParam("_auxFile_" + key, afd.getVfsPath(mHostSession));
			}
			else
			{
				request.setPreFile("_auxFile_" + key, afd.getPath(), DebabPathManager.stripSpecifier(afd.getPath()), bufferSize);
			}
		}
		// Job processing action
		request.setJobScript("DebabExec/DebabExec.ms");
		request.setJobFunction("processImage");
		request.setJobParam("_requestDir", getServerRequestPath());
		request.setJobParam("_clientId", BPPrefs.getInstance().getClientId());
		request.setJobPriority(5);
		if (mHotFolderDestParams != null)
		{
			request.setJobParam("_destParams", mHotFolderDestParams);
		}
		// Post scripts
		String zipPath = null;
		if (mZipFile != null)
		{
			try
			{
				zipPath = pathMap.mapPathToVFS(mZipFile, mHostSession);
			}
			catch (IOException x)
			{
				throw new DebabExecException("Can't resolve file {0}", mZipFile);
			}
		}
		request.setPostScript("DebabExec/DebabExec.ms");
		request.setPostFunction("postjob");
		request.setPostParam("_requestDir", getServerRequestPath());
		if (mMailFrom != null)
		{
			request.setPostParam("_from", mMailFrom);
		}
		for (int i = 0; i < mEmailRecipients.size(); i++)
		{
			DebabEmailRecipient recp = (DebabEmailRecipient) mEmailRecipients.get(i);
			String type = recp.isSendResults() ? "_sendresults_" : "_notify_";
			request.setPostParam(type + i, recp.getAddress());
		}
		if (mZipFile != null)
		{
			if (zipPath != null)
			{
				request.setPostParam("_zipPath", zipPath);
			}
			else
			{
				request.setPostParam("_zipFile", DebabPathManager.stripSpecifier(mZipFile));
			}
		}
		if (mFtpServer != null)
		{
			request.setPostParam("_ftp", makeFtpAddr());
		}
		request.commit();
	}

	/**
	 * Unregisters the hot folder named by its VFS directory and batch number. A failure is only
	 * stored as the request error, and the status stays Aborting.
	 */
	private void submitHotFolderKill()
	{
		MGHotFolderRequest request = null;
		MGConnection conn = null;
		try
		{
			conn = getConnection();
			request = conn.createHotFolderRequest("Unregister");
			request.setParam("_hotFolderDir", mHotFolderVFSDir);
			request.setParam("_batchNumber", Integer.toString(mBatchNumber));
			request.setParam("_clientId", BPPrefs.getInstance().getClientId());
			request.commit();
		}
		catch (Exception e)
		{
			mRequestError = "Failed to cancel request: " + e.getMessage();
		}
		finally
		{
			closeConnection(conn);
		}
	}

	/**
	 * Serializes the whole request to its XML file under this object's monitor, creating the
	 * request directory (one level, via mkdir) when it is missing. Errors while opening or
	 * serializing are logged and not thrown; only a failing close throws IOException.
	 * FileOutputStream replaces the file's contents, so it holds only the latest state.
	 */
	private synchronized void write() throws IOException
	{
		File dir = BPPrefs.getInstance().getRequestDir();
		if (!dir.exists())
		{
			dir.mkdir();
		}
		OutputStream str = null;
		try
		{
			str = getOutputStream();
			DocumentImpl target = new DocumentImpl();
			addToDocument(target);
			OutputFormat fmt = new OutputFormat();
			fmt.setIndenting(true);
			XMLSerializer ser = new XMLSerializer(str, fmt);
			ser.serialize(target);
		}
		catch (Exception ex)
		{
			LOGGER.error("Failed to write to XML file: " + ex.getMessage());
		}
		finally
		{
			if (str != null)
			{
				str.close();
			}
		}
	}

	/**
	 * Closes a connection if there is one and swallows any error, so a finally block that calls
	 * this never replaces the exception already thrown.
	 */
	static void closeConnection(MGConnection conn)
	{
		if (conn != null)
		{
			try
			{
				conn.close();
			}
			catch (Exception ex)
			{}
		}
	}

	private String getServerRequestPath()
	{
		// Server-side directory for this request number; results.xml and every script parameter
		// named _requestDir are derived from it.
		return BPPrefs.getInstance().getMediaRichOutputLocation(mBatchNumber);
	}

	private MGConnection getConnection() throws IOException
	{
		return mHostSession.getHost().getConnection();
	}

	private String getScript()
	{
		return mScript;
	}

	private String getBatchSubmitName()
	{
		// For batch "Cards" and client id C the submit name is "Cards" followed directly by C,
		// with no separator.
		return getBatchName() + BPPrefs.getInstance().getClientId();
	}

	/**
	 * Loads the request file and retries once after 100 ms if parsing, validation or I/O fails.
	 * The error is cleared before each attempt, so a successful retry leaves none, and
	 * read(Document) rebuilds the job list and counters, so a retry does not add jobs twice. If
	 * both attempts fail, every open job gets the load error and the file is rewritten as
	 * Completed.
	 */
	private BPRequest(int id, String filePath)
	{
		mBatchNumber = id;
		mBatchFilePath = filePath;
		mResponseBytesRead = 0;
		boolean error = false;
		int retries = 0;
		while (true)
		{
			error = false;
			mRequestError = null;
			try
			{
				read(mBatchFilePath);
			}
			catch (SAXException x)
			{
				mRequestError = "Unable to parse input file";
				error = true;
			}
			catch (DebabExecException x)
			{
				mRequestError = x.getMessage();
				error = true;
			}
			catch (IOException ioe)
			{
				mRequestError = MessageFormatEx.format("Failed to load request because {0}", ioe.getMessage());
				error = true;
			}
			// retries is 0 only on the first failure, so one retry runs; a second failure has
			// retries 1 and leaves the loop with error still set.
			if (error && retries <= 0)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}
				++retries;
			}
			else
			{
				break;
			}
		}

		if (error)
		{
			try
			{
				completeAllJobs(mRequestError);
				write();
			}
			catch (Exception e)
			{
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Writes the state that parseElement reads back: a DebabelizerRequest root with name, status
	 * and optional flags, then optional text nodes, either a HotFolder block or the Jobs list, aux
	 * files, emails, zip, FTP and an empty PostJob marker. The marker's complete attribute tells a
	 * reload whether the postjob is already counted.
	 */
	private void addToDocument(Document doc) throws IOException
	{
		Element el = doc.createElement("DebabelizerRequest");
		el.setAttribute("name", getBatchName());
		// toString() writes the regular label; an Aborting request is saved as "cancelling", which
		// fromString reloads as Completed.
		el.setAttribute("status", mBatchStatus.toString());
		if (mIsPreflight)
		{
			el.setAttribute("preflight", "true");
		}
		if (mStopOnError)
		{
			el.setAttribute("stoponerror", "true");
		}
		// batchId is written only from Submitted onward, the states for which a server batch id
		// exists.
		if (mBatchStatus.hasId())
		{
			el.setAttribute("batchId", String.valueOf(mBatchId));
			if (mBatchStatus == RequestStatus.Completed)
			{
				el.setAttribute("complete", "true");
			}
		}
		doc.appendChild(el);

		if (mRequestError != null)
		{
			DOMHelper.addTextNode(doc, el, "Error", mRequestError);
		}
		if (mRequestPostError != null)
		{
			DOMHelper.addTextNode(doc, el, "PostError", mRequestPostError);
		}
		if (mPostJobStatus != null)
		{
			DOMHelper.addTextNode(doc, el, "PostStatus", mPostJobStatus);
		}
		if (mWarnings.length() > 0)
		{
			DOMHelper.addTextNode(doc, el, "Warnings", mWarnings);
		}
		if (mDebug.length() > 0)
		{
			DOMHelper.addTextNode(doc, el, "Debug", mDebug);
		}
		if (mDestParams != null)
		{
			DOMHelper.addCDATANode(doc, el, "DestParams", mDestParams);
		}
		if (mHostSession != null)
		{
			DOMHelper.addTextNode(doc, el, "Server", mHostSession.getName());
		}
		if (mScript != null)
		{
			DOMHelper.addCDATANode(doc, el, "Script", mScript);
		}
		if (mIsHotFolder)
		{
			Element hf = doc.createElement("HotFolder");
			el.appendChild(hf);
			DOMHelper.addTextNode(doc, hf, "Source", mHotFolderDir);
			if (mHotFolderVFSDir != null)
			{
				DOMHelper.addTextNode(doc, hf, "SourceVFS", mHotFolderVFSDir);
			}
			DOMHelper.addTextNode(doc, hf, "Destination", mHotFolderDest);
			if (mHotFolderVFSDest != null)
			{
				DOMHelper.addTextNode(doc, hf, "DestVFS", mHotFolderVFSDest);
			}
			if (mHotFolderDestParams != null)
			{
				DOMHelper.addCDATANode(doc, hf, "DestParams", mHotFolderDestParams);
			}
			if (mHotFolderDestExt != null)
			{
				DOMHelper.addCDATANode(doc, hf, "DestExt", mHotFolderDestExt);
			}
			DOMHelper.addTextNode(doc, hf, "KeepOriginals", mHotFolderKeepOriginals ? "true" : "false");
			DOMHelper.addTextNode(doc, hf, "PerBatchResults", mHotFolderPerBatchResults ? "true" : "false");
		}
		else
		{
			Element joblist = doc.createElement("Jobs");
			el.appendChild(joblist);
			// Each BPJob appends its own element in list order, which is the order buildJobList
			// uses to number the jobs on reload.
			doForEachJob(new AddJobToDocFunction(joblist));
		}
		if (mAuxFiles.size() > 0)
		{
			Element auxFileList = doc.createElement("Auxfiles");
			el.appendChild(auxFileList);
			// Holds the Hashtable's own monitor, which its put and get also take, while walking
			// its keys.
			synchronized (mAuxFiles)
			{
				for (Enumeration en = mAuxFiles.keys(); en.hasMoreElements();)
				{
					String key = (String) en.nextElement();
					AuxFileData afd = (AuxFileData) mAuxFiles.get(key);
					Element auxFile = doc.createElement("Auxfile");
					auxFile.setAttribute("key", key);
					DOMHelper.addTextNode(doc, auxFile, "Source", afd.getPath());
					auxFileList.appendChild(auxFile);
				}
			}
		}
		if (mMailFrom != null || !mEmailRecipients.isEmpty() || mMailMessage != null)
		{
			Element emailRecipients = doc.createElement("Emails");
			el.appendChild(emailRecipients);
			if (mMailFrom != null)
			{
				DOMHelper.addTextNode(doc, emailRecipients, "from", mMailFrom);
			}
			if (mMailMessage != null)
			{
				DOMHelper.addTextNode(doc, emailRecipients, "message", mMailMessage);
			}
			if (!mEmailRecipients.isEmpty())
			{
				for (int i = 0; i < mEmailRecipients.size(); i++)
				{
					DebabEmailRecipient recp = (DebabEmailRecipient) mEmailRecipients.get(i);
					Element emailRecp = DOMHelper.addTextNode(doc, emailRecipients, "Email", recp.getAddress());
					if (recp.isSendResults())
					{
						emailRecp.setAttribute("sendresults", "true");
					}
				}
			}
		}
		if (mZipFile != null)
		{
			DOMHelper.addTextNode(doc, el, "ZipFile", mZipFile);
		}
		if (mFtpServer != null)
		{
			Element ftp = doc.createElement("Ftp");
			el.appendChild(ftp);
			DOMHelper.addTextNode(doc, ftp, "FtpPath", mFtpServer);
			if (mFtpUsername != null)
			{
				DOMHelper.addTextNode(doc, ftp, "FtpUsername", mFtpUsername);
			}
			if (mFtpPassword != null)
			{
				DOMHelper.addTextNode(doc, ftp, "FtpPassword", mFtpPassword);
			}
		}
		if (needsPostJob())
		{
			Element pj = DOMHelper.addTextNode(doc, el, "PostJob", "");
			if (mPostJobComplete)
				pj.setAttribute("complete", "true");
		}
	}

	/**
	 * Resets the job list and counters, then reads the root attributes before parseElement,
	 * because parsing the PostJob marker and the Error element depends on the status. Any request
	 * past New counts all its jobs as submitted, so needsResults() lets it poll after a restart.
	 */
	private synchronized void read(Document doc) throws DebabExecException
	{
		mJobs = new java.util.ArrayList();
		mCompletedItemCount = 0;
		mErrorCount = 0;
		Element elem = doc.getDocumentElement();
		mBatchName = elem.getAttribute("name");
		mBatchStatus = RequestStatus.fromString(elem.getAttribute("status"));
		mIsPreflight = "true".equalsIgnoreCase(elem.getAttribute("preflight"));
		mStopOnError = "true".equalsIgnoreCase(elem.getAttribute("stoponerror"));
		if (mBatchStatus != RequestStatus.New)
		{
			String bid = elem.getAttribute("batchId");
			if (bid != null)
			{
				mBatchId = Integer.parseInt(bid);
			}
		}
		parseElement(elem);
		if (mBatchStatus != RequestStatus.New)
		{
			mSubmittedCount = mJobs.size();
		}
	}

	private OutputStream getOutputStream() throws FileNotFoundException
	{
		// Opening the stream replaces the file, so write() always rewrites the whole request.
		return new FileOutputStream(mBatchFilePath);
	}

	private void read(String filePath) throws IOException, SAXException, DebabExecException
	{
		Document doc = DOMHelper.loadDocument(filePath);
		read(doc);
	}

	private static String batchNumberToFileName(int id)
	{
		// Request 12 maps to "<requestDir>" + separator + "12.xml", the same file execute() and
		// updateStatus() save through write().
		return BPPrefs.getInstance().getRequestDir() + File.separator + Integer.toString(id) + ".xml";
	}

	/**
	 * Sends each top-level child, matched by name ignoring case, to a field or builder; unknown
	 * names are ignored. After the walk a Server element is required, a hot folder cannot be
	 * preflighted, and a New request's host must pass HostList validation. For other unfinished
	 * requests a postjob marked complete while jobs are still open only triggers a warning.
	 */
	private void parseElement(Element elem) throws DebabExecException
	{
		ElementEnumerator it = new ElementEnumerator(elem);
		while (it.hasMoreElements())
		{
			Element top = it.next();
			String name = top.getNodeName();
			if ("Script".equalsIgnoreCase(name))
			{
				mScript = DOMHelper.getNodeValue(top);
			}
			else if ("Server".equalsIgnoreCase(name))
			{
				mHostSession = new HostSessionSpec(DOMHelper.getNodeValue(top));
			}
			else if ("HotFolder".equalsIgnoreCase(name))
			{
				buildHotFolder(top);
			}
			else if ("DestParams".equalsIgnoreCase(name))
			{
				mDestParams = DOMHelper.getNodeValue(top);
			}
			else if ("Jobs".equalsIgnoreCase(name))
			{
				buildJobList(top);
			}
			else if ("Emails".equalsIgnoreCase(name))
			{
				buildEmailList(top);
			}
			else if ("Auxfiles".equalsIgnoreCase(name))
			{
				buildAuxFilesList(top);
			}
			else if ("ZipFile".equalsIgnoreCase(name))
			{
				mZipFile = DOMHelper.getNodeValue(top);
			}
			else if ("Ftp".equalsIgnoreCase(name))
			{
				getFtpParams(top);
			}
			else if ("PostJob".equalsIgnoreCase(name))
			{
				// Past New the post job went with the batch, so it is awaited again after a restart.
				mSubmittedPostJob = mBatchStatus != RequestStatus.New;
				mPostJobComplete = "true".equals(top.getAttribute("complete"));
				if (mPostJobComplete)
					mCompletedItemCount++;
			}
			else if ("Error".equalsIgnoreCase(name))
			{
				// An Error element is kept only for a Completed request, so a reloaded unfinished
				// request starts without an earlier error.
				if (mBatchStatus == RequestStatus.Completed)
				{
					mRequestError = DOMHelper.getNodeValue(top);
				}
			}
			else if ("PostError".equalsIgnoreCase(name))
			{
				mRequestPostError = DOMHelper.getNodeValue(top);
			}
			else if ("PostStatus".equalsIgnoreCase(name))
			{
				mPostJobStatus = DOMHelper.getNodeValue(top);
			}
			else if ("Warnings".equalsIgnoreCase(name))
			{
				mWarnings = DOMHelper.getNodeValue(top);
			}
			else if ("Debug".equalsIgnoreCase(name))
			{
				mDebug = DOMHelper.getNodeValue(top);
			}
		}
		if (mHostSession == null)
		{
			throw new DebabExecException("No Server found in request");
		}
		if (mIsHotFolder && mIsPreflight)
		{
			throw new DebabExecException("Hot Folder requests can not be preflighted");
		}
		if (mBatchStatus == RequestStatus.New)
		{
			if (!HostList.getInstance().validateHost(mHostSession.getName()))
			{
				throw new DebabExecException(MessageFormatEx.format("Host \"{0}\" rejected registration for {1}", mHostSession.getName(), BPPrefs.getInstance()
						.getClientId()));
			}
		}
		else if (mBatchStatus != RequestStatus.Completed)
		{
			if (mPostJobComplete && mCompletedItemCount != getTotalJobs())
			{
				LOGGER.warn("Post job marked complete with jobs still outstanding.");
			}
		}

	}

	private void getFtpParams(Element elem)
	{
		// makeFtpAddr later requires FtpPath to contain '/' with a file name after it.
		ElementEnumerator it = new ElementEnumerator(elem);
		while (it.hasMoreElements())
		{
			Element top = it.next();
			String name = top.getNodeName();
			if ("FtpPath".equalsIgnoreCase(name))
			{
				mFtpServer = DOMHelper.getNodeValue(top);
			}
			else if ("FtpUsername".equalsIgnoreCase(name))
			{
				mFtpUsername = DOMHelper.getNodeValue(top);
			}
			else if ("FtpPassword".equalsIgnoreCase(name))
			{
				mFtpPassword = DOMHelper.getNodeValue(top);
			}
		}
	}

	/**
	 * Jobs are numbered by their position in the Jobs element, from 0, and these numbers must
	 * match the ids in results.xml. Every child element becomes a job, whatever its name.
	 */
	private void buildJobList(Element elem)
	{
		ElementEnumerator it = new ElementEnumerator(elem);
		int i = 0;
		while (it.hasMoreElements())
		{
			BPJob job = new BPJob(this, it.next(), i++);
			// A job saved as complete is counted at once, as AddJobToDocFunction counts it.
			if (job.getState() == BPJob.BatchState.kComplete)
			{
				mCompletedItemCount++;
			}
			if (job.hasScriptError())
			{
				mErrorCount++;
			}
			mJobs.add(job);
		}
	}

	private void buildHotFolder(Element elem)
	{
		// Any HotFolder element makes this a hot-folder request. KeepOriginals and PerBatchResults
		// stay true when absent and become false for any value other than "true"; unknown children
		// are only warned about.
		mIsHotFolder = true;
		ElementEnumerator it = new ElementEnumerator(elem);
		while (it.hasMoreElements())
		{
			Element child = it.next();
			String name = child.getNodeName();
			if ("Source".equalsIgnoreCase(name))
			{
				mHotFolderDir = DOMHelper.getNodeValue(child);
			}
			else if ("SourceVFS".equalsIgnoreCase(name))
			{
				mHotFolderVFSDir = DOMHelper.getNodeValue(child);
			}
			else if ("Destination".equalsIgnoreCase(name))
			{
				mHotFolderDest = DOMHelper.getNodeValue(child);
			}
			else if ("DestVFS".equalsIgnoreCase(name))
			{
				mHotFolderVFSDest = DOMHelper.getNodeValue(child);
			}
			else if ("DestParams".equalsIgnoreCase(name))
			{
				mHotFolderDestParams = DOMHelper.getNodeValue(child);
			}
			else if ("DestExt".equalsIgnoreCase(name))
			{
				mHotFolderDestExt = DOMHelper.getNodeValue(child);
			}
			else if ("KeepOriginals".equalsIgnoreCase(name))
			{
				mHotFolderKeepOriginals = DOMHelper.getNodeValue(child).equalsIgnoreCase("true");
			}
			else if ("PerBatchResults".equalsIgnoreCase(name))
			{
				mHotFolderPerBatchResults = DOMHelper.getNodeValue(child).equalsIgnoreCase("true");
			}
			else
			{
				LOGGER.warn(MessageFormatEx.format("Unknown element {0} in \"HotFolder\" node.", name));
			}
		}
	}

	private void buildEmailList(Element emails)
	{
		// An empty from leaves mMailFrom null, recipients that report themselves empty are
		// dropped, and the message is normalized to CRLF with lone CRs converted too, so "a\rb\nc"
		// becomes "a\r\nb\r\nc".
		ElementEnumerator it = new ElementEnumerator(emails);
		while (it.hasMoreElements())
		{
			Element msgRecipients = it.next();
			String nodename = msgRecipients.getNodeName().toLowerCase();
			if ("from".equalsIgnoreCase(nodename))
			{
				String str = DOMHelper.getNodeValue(msgRecipients);
				if (str != null && str.length() != 0)
				{
					mMailFrom = str;
				}
			}
			else if ("Email".equalsIgnoreCase(nodename))
			{
				DebabEmailRecipient user = new DebabEmailRecipient(this, msgRecipients);
				if (!user.isEmpty())
				{
					mEmailRecipients.add(user);
				}
			}
			else if ("message".equalsIgnoreCase(nodename))
			{
				mMailMessage = DOMHelper.getNodeValue(msgRecipients);
				mMailMessage = mMailMessage.replaceAll("\r\n", "\n").replaceAll("\r", "\n").replaceAll("\n", "\r\n");
			}
		}
	}

	private void buildAuxFilesList(Element files) throws DebabExecException
	{
		// Aux files are keyed by their key attribute; a missing key rejects the whole request. A
		// later Source under the same key replaces the earlier one, and children other than
		// Auxfile are ignored.
		ElementEnumerator it = new ElementEnumerator(files);
		while (it.hasMoreElements())
		{
			Element auxFile = it.next();
			if ("Auxfile".equalsIgnoreCase(auxFile.getNodeName()))
			{
				String key = auxFile.getAttribute("key");
				if (key.length() == 0)
				{
					throw new DebabExecException("AuxFile item in Debab job has no key");
				}
				ElementEnumerator it2 = new ElementEnumerator(auxFile);
				while (it2.hasMoreElements())
				{
					Element top2 = it2.next();
					if ("Source".equalsIgnoreCase(top2.getNodeName()))
					{
						String str = DOMHelper.getNodeValue(top2);
						mAuxFiles.put(key, new AuxFileData(str));
					}
				}
			}
		}
	}

	private String makeFtpAddr() throws UnsupportedEncodingException, DebabExecException
	{
		int i = mFtpServer.indexOf('/');
		if (i == -1)
		{
			throw new DebabExecException("No FTP file name specified.");
		}
		String server = mFtpServer.substring(0, i);
		String path = URLEncoder.encode(mFtpServer.substring(i + 1), "utf-8");
		if (path.length() == 0)
		{
			throw new DebabExecException("No FTP file name specified.");
		}
		String user = mFtpUsername == null ? null : URLEncoder.encode(mFtpUsername, "utf-8");
		String pass = mFtpPassword == null ? null : URLEncoder.encode(mFtpPassword, "utf-8");
		String addr;
		if (mFtpUsername != null)
		{
			if (mFtpPassword != null)
			{
				addr = MessageFormatEx.format("ftp://{2}:{3}@{0}/{1}", server, path, user, pass);
			}
			else
			{
				addr = MessageFormatEx.format("ftp://{2}@{0}/{1}", server, path, user);
			}
		}
		else
		{
			addr = MessageFormatEx.format("ftp://{0}/{1}", server, path);
		}
		return addr;
	}

	private boolean needsPostJob()
	{
		// True when there are recipients, a zip file or an FTP target; both submission paths and
		// addToDocument use it to decide on the postjob.
		return !mEmailRecipients.isEmpty() || mZipFile != null || mFtpServer != null;
	}

	private int getTotalJobs()
	{
		// Jobs plus one when the postjob was submitted: 4 jobs with a postjob give 5, the value
		// mCompletedItemCount must reach for completion.
		int count = mJobs.size();
		if (mSubmittedPostJob)
			count++;
		return count;
	}

	/**
	 * Appends each job's element under the given parent and ANDs together whether every visited
	 * job is complete; execute always returns true, so the walk covers all jobs.
	 */
	private static class AddJobToDocFunction implements BPJobFunction
	{
		private Element	element;
		boolean	completed	= true;

		AddJobToDocFunction(Element element)
		{
			this.element = element;
		}

		public boolean execute(BPJob job)
		{
			completed &= job.getState() == BPJob.BatchState.kComplete;
			job.addToDocument(element);
			return true;
		}

		boolean isComplete()
		{
			return completed;
		}
	}

	/**
	 * Callback for doForEachJob; returning false stops the walk after the current job.
	 */
	interface BPJobFunction
	{
		boolean execute(BPJob job);
	}

	//  BEGIN Utility Method to format a display text
	private String appendText(String original, String newtext, String separator)
	{
		// A null original yields newtext alone, so the first entry has no leading separator: null,
		// then "A", then "B" joined with ", " gives "A, B".
		String text = original;
		if (text == null)
		{
			text = newtext;
		}
		else
		{
			text += separator + newtext;
		}
		return text;
	}

	/**
	 * Fixed set of request states: the number in each constant sets the order that lessThan and
	 * hasId compare, and each label pair holds the regular label and the hot-folder label.
	 * PostProcessing is numbered above Completed but is only returned by getStatus(), never
	 * stored. Instances exist only as these seven constants, which is why the code compares them
	 * with ==.
	 */
	static class RequestStatus
	{
		private static final String[]	NEW				= { "new", "new" };
		private static final String[]	QUEUED			= { "submitting", "submitting" };
		private static final String[]	SUBMITTED		= { "submitted", "submitted" };
		private static final String[]	EXECUTING		= { "executing", "active" };
		private static final String[]	ABORTING		= { "cancelling", "stopping" };
		private static final String[]	POSTPROCESSING	= { "post processing", "post processing" };
		private static final String[]	COMPLETED		= { "completed", "stopped" };

		public static final RequestStatus	New				= new RequestStatus(0);
		public static final RequestStatus	Queued			= new RequestStatus(1);
		public static final RequestStatus	Submitted		= new RequestStatus(2);
		public static final RequestStatus	Executing		= new RequestStatus(3);
		public static final RequestStatus	Aborting		= new RequestStatus(4);
		public static final RequestStatus	Completed		= new RequestStatus(5);
		public static final RequestStatus	PostProcessing	= new RequestStatus(6);

		int					status;

		private RequestStatus(int status)
		{
			this.status = status;
		}

		public boolean hasId()
		{
			// True from Submitted (2) onward, the states after the server has assigned a batch id.
			return status > Queued.status;
		}

		public boolean lessThan(RequestStatus val)
		{
			return status < val.status;
		}

		public boolean equals(RequestStatus val)
		{
			// Overloads rather than overrides Object.equals, so it is chosen only when the
			// argument's static type is RequestStatus.
			return status == val.status;
		}

		public String toString(boolean isHF)
		{
			String[] str = null;
			switch (status)
			{
			case 0:
				str = NEW;
				break;
			case 1:
				str = QUEUED;
				break;
			case 2:
				str = SUBMITTED;
				break;
			case 3:
				str = EXECUTING;
				break;
			case 4:
				str = ABORTING;
				break;
			case 5:
				str = COMPLETED;
				break;
			case 6:
				str = POSTPROCESSING;
				break;
			default:
				throw new java.lang.IllegalStateException();
			}
			return isHF ? str[1] : str[0];
		}

		public String toString()
		{
			return toString(false);
		}

		/**
		 * Reads only the regular labels: null or "" means New, and "cancelling" loads as
		 * Completed. Any other text, "post processing" included, throws DebabExecException, which
		 * fails the load.
		 */
		public static RequestStatus fromString(String val) throws DebabExecException
		{
			if (val == null || val.length() == 0)
				return New;
			if (COMPLETED[0].equals(val))
				return Completed;
			if (ABORTING[0].equals(val))
				return Completed;
			if (EXECUTING[0].equals(val))
				return Executing;
			if (SUBMITTED[0].equals(val))
				return Submitted;
			if (QUEUED[0].equals(val))
				return Queued;
			if (NEW[0].equals(val))
				return New;
			throw new DebabExecException("invalid value for Request Status " + val);
		}
	}

	/**
	 * Local path of an aux file plus its VFS mapping, looked up the first time it is needed. A
	 * failed or null mapping is not cached, so the next call tries again.
	 */
	static private class AuxFileData
	{
		private String	_path;
		private String	_vfsPath;

		AuxFileData(String path)
		{
			_path = path;
			_vfsPath = null;
		}

		String getVfsPath(HostSessionSpec mgsess)
		{
			if (_vfsPath == null)
			{
				try
				{
					_vfsPath = DebabPathManager.getInstance().mapPathToVFS(_path, mgsess);
				}
				catch (Exception x)
				{}
			}
			return _vfsPath;
		}

		String getPath()
		{
			return _path;
		}
	}

	private ArrayList					mJobs						= new ArrayList();												// holds BPJob objects
	private ArrayList					mEmailRecipients			= new ArrayList();												// holds DebabEmailRecipient objects
	/**
	 * Local request number; it names the XML file and the server request directory.
	 */
	private int							mBatchNumber;
	/**
	 * Server batch id from createBatch, saved only once the status is past Queued.
	 */
	private int							mBatchId;
	private String						mBatchName;
	private String						mBatchFilePath				= null;															// where to write job
	private RequestStatus				mBatchStatus				= RequestStatus.New;
	private HostSessionSpec				mHostSession				= null;
	private boolean						mIsPreflight				= false;
	private boolean						mStopOnError				= false;
	/**
	 * Finished items, counting each job and the postjob once; completion is reached when it equals
	 * getTotalJobs().
	 */
	private int							mCompletedItemCount;
	private int							mErrorCount;
	private int							mSubmittedCount;
	/**
	 * Set when the postjob is committed, or on reload when a PostJob marker exists and the status
	 * is past New; it adds one to getTotalJobs().
	 */
	private boolean						mSubmittedPostJob;
	private boolean						mPostJobComplete;
	/**
	 * Bytes of results.xml already parsed; it is not saved, so a reloaded request reads the file
	 * again from 0.
	 */
	private int							mResponseBytesRead;
	private String						mRequestError				= null;
	private String						mRequestPostError			= null;
	/**
	 * Starts empty rather than null because parsePreOrPostJob appends to it and addToDocument
	 * checks its length.
	 */
	private String						mWarnings					= "";
	private String						mDebug						= "";
	private String						mPostJobStatus				= null;

	private String						mDestParams					= null;
	private String						mScript						= null;
	private boolean						mIsHotFolder				= false;
	private String						mHotFolderDir				= null;
	private String						mHotFolderVFSDir			= null;
	private String						mHotFolderDest				= null;
	private String						mHotFolderVFSDest			= null;
	private String						mHotFolderDestParams		= null;
	private String						mHotFolderDestExt			= null;
	/**
	 * Created with the first hot-folder results and holding "batches", "jobCount", "jobErrors" and
	 * "batchErrors"; readers lock on it.
	 */
	private Hashtable					mHotFolderResults			= null;
	/**
	 * Both hot-folder options default to true when the HotFolder element leaves them out.
	 */
	private boolean						mHotFolderKeepOriginals		= true;
	private boolean						mHotFolderPerBatchResults	= true;
	private Hashtable					mAuxFiles					= new Hashtable();												// Accessed by name, value is AuxFileData
	private String						mMailFrom					= null;
	private String						mMailMessage				= null;
	private String						mZipFile					= null;
	private String						mFtpServer					= null;
	private String						mFtpUsername				= null;
	private String						mFtpPassword				= null;
}
