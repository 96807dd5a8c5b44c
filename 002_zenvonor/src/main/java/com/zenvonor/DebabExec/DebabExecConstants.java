/*
 * Collects the string names shared by the batch code: XML tag and attribute names used in request
 * files, script paths, the parameter names sent with server requests, the function names set on
 * those requests, and the hot folder sub-commands and parameters.
 */
package com.zenvonor.DebabExec;

public final class DebabExecConstants
{

  // XML Tags for request files
  static final String TagRequest = "DebabelizerRequest";
  /**
   * BPJob matches tag names ignoring case, but it reads attributes through getAttribute, which
   * needs the exact name given here.
   */
  static final String AttrStatus = "status";
  static final String AttrName = "name";
  static final String AttrPreflight = "preflight";
  static final String AttrStopOnError = "stoponerror";
  static final String AttrBatchId = "batchId";
  static final String TagScript = "Script";
  static final String TagHotFolder = "HotFolder";
  static final String TagServer = "Server";
  static final String TagJobs = "Jobs";
  /**
   * Each Job element written by BPJob.addToDocument uses this tag, with its fields as child
   * elements named by the Tag constants below.
   */
  static final String TagJob = "Job";
  /**
   * Set to ValueTrue on a finished Job; BPJob reads it back ignoring case.
   */
  static final String AttrComplete = "complete";
  static final String TagEmails = "Emails";
  static final String TagEmail = "Email";
  static final String AttrSendResults = "sendresults";
  static final String TagFrom = "from";
  static final String TagMessage = "message";
  static final String TagAuxfiles = "Auxfiles";
  static final String TagAuxfile = "Auxfile";
  static final String AttrKey = "key";
  /**
   * BPJob passes the text of this element from a response on to the parent request when it fetches
   * a job's result.
   */
  static final String TagOutput = "Output";
  static final String TagStatus = "Status";
  static final String TagError = "Error";
  static final String TagPostError = "PostError";
	static final String TagPostStatus = "PostStatus";
  static final String TagWarnings = "Warnings";
  static final String TagDebug = "Debug";
  static final String TagSource = "Source";
  static final String TagSourceVFS = "SourceVFS";
  static final String TagDestination = "Destination";
  static final String TagDestVFS = "DestVFS";
  /**
   * BPJob writes DestParams as a CDATA section and sends its text as ParamDestParams.
   */
  static final String TagDestParams = "DestParams";
  static final String TagDestExt = "DestExt";
  static final String ValueTrue = "true";
  
  static final String TagZipFile = "ZipFile";
  static final String TagFtp = "Ftp";
  static final String TagFtpPath = "FtpPath";
  static final String TagFtpUsername = "FtpUsername";
  static final String TagFtpPassword = "FtpPassword";
  static final String TagPostJob = "PostJob";
  
  static final String TagKeepOriginals = "KeepOriginals";
  static final String TagPerBatchResults = "PerBatchResults";

  // Filenames for shared scripts
  static final String ScriptDebabExec = "DebabExec/DebabExec.ms";
  static final String ScriptDebabExecError = "DebabExec/DebabExecError.ms";

  // shared server parameters
  static final String ParamClientId = "_clientId";
  static final String ParamRequestDir = "_requestDir";
  static final String ParamBatchNumber = "_batchNumber";
  static final String ParamBatchName = "_batchName";

  // per job parameters
  static final String ParamJobId = "_jobId";
  static final String ParamPreflight = "_preflight";
  static final String ParamStopOnError = "_stopOnError";
  
  /**
   * ParamScript is ParamAuxFile followed by "script", so it shares the auxiliary file prefix.
   */
  static final String ParamAuxFile = "_auxFile_";
  static final String ParamScript = "_auxFile_script";
  /**
   * A job sends _sourceFile either as a mapped path or as an uploaded file, and sends _destPath
   * when the destination was mapped and _destFile otherwise.
   */
  static final String ParamSrcFile = "_sourceFile";
  static final String ParamDestPath = "_destPath";
  static final String ParamDestFile = "_destFile";
  static final String ParamDestExt = "_destExt";
  static final String ParamDestParams = "_destParams";
  static final String ParamUserFile = "_userFile";
  
  static final String ParamSendResults = "_sendresults_";
  static final String ParamNotify = "_notify_";
  static final String ParamMailFrom = "_from";
  static final String ParamMailMessage = "_message";
  
  static final String ParamZipFile = "_zipFile";
  static final String ParamZipPath = "_zipPath";
  
  static final String ParamFtp = "_ftp";
  static final String ParamKeepOriginals = "_keepOriginals";
  static final String ParamPerBatchResults = "_perBatchResults";
  
  static final String FunctionPrejob = "prejob";
  /**
   * Every job request from BPJob.submit uses processImage as its function.
   */
  static final String FunctionJob = "processImage";
  static final String FunctionPostjob = "postjob";
  static final String FunctionClean = "cleanup";
  static final String FunctionError = "scriptError";
  static final String FunctionAbort = "abortJobs";
  static final String FunctionPreflight = "preflight";
  static final String FunctionHotFolderInit = "hotFolderInit";
  static final String FunctionHotFolderKill = "hotFolderKill";
  
  // Hot folder parameters
  static final String HotFolderSubCmdRegister = "Register";
  /**
   * The Status sub-command has the same text as TagStatus.
   */
  static final String HotFolderSubCmdStatus = "Status";
  static final String HotFolderSubCmdUnregister = "Unregister";
  
  static final String HotFolderSourceDir = "_hotFolderDir";
  static final String HotFolderDestDir = "_hotFolderDest";
  static final String HotFolderUserSourceDir = "_hotFolderUserDir";
  static final String HotFolderUserDestDir = "_hotFolderUserDest";
  static final String HotFolderDestType = "_hotFolderDestType";
}
