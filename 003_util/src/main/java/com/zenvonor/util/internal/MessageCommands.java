/*
 * Collects string identifiers for commands and parameter keys together with small integer codes
 * for priorities, states and scopes. The class is abstract and has only static final fields, so it
 * is read through the class name and holds no state. Every field is a compile-time constant, which
 * Java copies into each class that reads it. A changed value therefore only reaches users that are
 * recompiled.
 */
package com.zenvonor.util.internal;

public abstract class MessageCommands {
    /*Commands and Responses*/
    public static final String UpdateReqCountCommand = "UpdateReqCount";
    /**
     * Most command values equal the field name without the Command suffix, but some below do not.
     * The field name is not a sure guide to the string.
     */
    public static final String ClearCacheCommand = "ClearCache";
    /**
     * This value is distinct from CheckDependentFilesCommand further down, so the two name
     * separate commands.
     */
    public static final String CheckDependenciesCommand = "CheckDependencies";
    public static final String PingCommand = "Ping";
    /**
     * This is the only lowercase command value here; a case-sensitive comparison against "Reply"
     * would not match it.
     */
    public static final String ReplyCommand = "reply";
    public static final String ParsedMRLCommand = "ParsedMRL";
    public static final String TranslateMRLCommand = "TranslateMRL";
    public static final String TimeToLiveCommand = "TimeToLive";
    /**
     * The open and close values differ only in their first word, so a prefix test on "Persistent"
     * alone cannot tell them apart.
     */
    public static final String OpenPersistentSocketCommand = "OpenPersistentSocket";
    public static final String ClosePersistentSocketCommand = "ClosePersistentSocket";
    /**
     * GetMgenStatus, StatusService and ServerStatus below are three different strings, although
     * all three mention status.
     */
    public static final String GetMgenStatusCommand = "GetMgenStatus";
    public static final String StartServiceCommand = "StartService";
    public static final String StopServiceCommand = "StopService";
    public static final String RestartServiceCommand = "RestartService";
    public static final String StatusServiceCommand = "StatusService";
    public static final String FontListCommand = "FontList";
    public static final String PluginListCommand = "PluginList";
    public static final String LogFileListCommand = "LogFileList";
    public static final String GetLogFileCommand = "GetLogFile";
    public static final String ClearLogFileCommand = "ClearLogFile";
    public static final String ListPropertiesCommand = "ListProperties";
    public static final String SetPropertiesCommand = "SetProperties";
    public static final String PreviewClearCacheCommand = "PreviewClearCache";
    public static final String ClearCacheMrlsCommand = "ClearCacheMrls";
    public static final String CheckDependentFilesCommand = "CheckDependendentFiles";
    public static final String LicenseCheckCommand = "LicenseCheck";
    public static final String LicenseInstallCommand = "LicenseInstall";
    public static final String LicenseUninstallCommand = "LicenseUninstall";
    public static final String LicenseInfoCommand = "LicenseInfo";
    /**
     * The value begins with "Get" while the field name does not.
     */
    public static final String HostInfoCommand = "GetHostInfo";
    public static final String LicenseEULATextCommand = "LicenseEULAText";
    public static final String LicensedComponentInstallCommand = "LicensedComponentInstall";
    public static final String ComponentInstallCommand = "ComponentInstall";
    public static final String AllComponentRemoveCommand = "AllComponentRemove";
    public static final String ComponentRemoveCommand = "ComponentRemove";
    public static final String ServerStatusCommand = "ServerStatus";
    public static final String StartBatchCommand = "StartBatch";
    public static final String BatchErrorJobCommand = "BatchErrorJob";
    public static final String BatchJobCommand = "BatchJob";
    public static final String BatchInfoCommand = "BatchInfo";
    public static final String EndBatchCommand = "EndBatch";
    public static final String BatchStatusCommand = "BatchStatus";
    public static final String ForgetBatchCommand = "ForgetBatch";
    /**
     * This holds the same string as BatchesExecutingParam below, so a lookup by value alone cannot
     * tell this command from that key.
     */
    public static final String BatchesExecutingCommand = "BatchesExecuting";
    public static final String BatchAbortCommand = "BatchAbort";
    public static final String GetFileCommand = "GetFile";
    public static final String CheckPathCommand = "CheckPath";
    public static final String HotFolderCommand = "HotFolder";
    public static final String ReadMeTextCommand = "ReadMeText";
    public static final String KillProcessCommand = "KillProcess";


    /*Parameter Keys*/
    public static final String ClientTypeParam = "client";
    /**
     * ClientTypeParam above and this key, ResultParam and ErrorParam have lowercase values. Most
     * other keys start with a capital.
     */
    public static final String URLParam = "url";
    public static final String RespHttpHeadersParam = "HttpHeaders";
    public static final String RespErrorParam = "ResponseError";
    public static final String RespPathParam = "ResponsePath";
    public static final String RespDataParam = "ResponseData";
    public static final String RespStatusCodeParam = "StatusCode";
    public static final String DateParam = "DateParam";
    public static final String ResultParam = "result";
    public static final String ErrorParam = "error";
    /**
     * The three counter keys use shortened values: ReqCount, ErrCount and GenCount.
     */
    public static final String StatsUpTimeParam = "UpTime";
    public static final String StatsCurrentTimeParam = "CurrentTime";
    public static final String StatsRequestsParam = "ReqCount";
    public static final String StatsErrorsParam = "ErrCount";
    public static final String StatsGenerationsParam = "GenCount";
    public static final String NoMediaGeneratorParam = "NoMediaGenerator";
    public static final String ServiceNameParam = "ServiceName";
    public static final String ServiceStatusParam = "ServiceStatus";
    /**
     * Some key values repeat the "Param" suffix and others, such as LogIsPartial, do not. Each has
     * to be used exactly as written.
     */
    public static final String FontListParam = "FontListParam";
    public static final String PluginListParam = "PluginListParam";
    public static final String LogFileListParam = "LogFileListParam";
    public static final String LogFileParam = "LogFileParam";
    public static final String LogIsPartialParam = "LogIsPartial";
    public static final String LogNameParam = "LogName";
    public static final String LogScopeParam = "LogScope";
    public static final String LogOffsetParam = "LogOffset";
    /**
     * This value is "Properties", while the list key below uses the shorter "PropListParam".
     */
    public static final String PropertiesParam = "Properties";
    public static final String PropertiesListParam = "PropListParam";
    public static final String PropertiesScopeParam = "PropertiesScope";
    public static final String PropertiesAllParam = "PropertiesAll";
    public static final String PropertiesSpecParam = "PropertiesSpec";
    public static final String PropertiesAddOKParam = "PropertiesAddOK";
    public static final String PreviewClearCacheParam = "PreviewClearCacheParam";
    public static final String PreviewClearCacheListParam = "PreviewClearCacheListParam";
    /**
     * The value "ClearCacheMrlList" differs from the "ClearCacheMrls" command string.
     */
    public static final String ClearCacheMrlsParam = "ClearCacheMrlList";
    public static final String ClearCacheParam = "ClearCacheParam";
    public static final String ClearCacheCountParam = "ClearCacheCountParam";
    public static final String CheckDependentFileListParam = "CheckDependentFileList";
    public static final String CheckDependenciesCountParam = "CheckDependenciesCountParam";
    public static final String PathParam = "PathParam";
    public static final String PathModesParam = "PathModesParam";
    public static final String LicenseStatusParam = "LicenseStatus";
    public static final String LicenseParam = "License";
    public static final String ComponentNameParam = "ComponentName";
    public static final String WebSvcNeedsRestartParam = "WebSvcNeedsRestart";
    /**
     * The value is "ProcId", not "Pid".
     */
    public static final String PidParam = "ProcId";
    public static final String VersionParam = "VersionParam";
    public static final String FileParam = "FileParam";
    public static final String BatchIdParam = "BatchIdParam";
    public static final String BatchStatusFlagsParam = "BatchStatusFlagsParam";
    public static final String BatchNameParam = "BatchNameParam";
    /**
     * This field and the three batch fields that begin with BatchWaitPrevious have no Param
     * suffix, but they are keys like the rest of this group.
     */
    public static final String BatchTrackCompleted = "BatchTrackCompleted";
    public static final String BatchInfoParam = "BatchInfoParam";
    /**
     * BatchListParam and BatchErrorsParam carry "BatchJob" in their values, unlike their field
     * names.
     */
    public static final String BatchListParam = "BatchJobList";
    public static final String BatchErrorsParam = "BatchJobErrors";
    public static final String BatchExecutingStatusParam = "BatchJobExecutingStatus";
    public static final String BatchWaitPrevious = "BatchWaitPrevious";
    public static final String BatchHoldSubsequent = "BatchHoldSubsequent";
    public static final String BatchBlock = "BatchBlock";
    public static final String JobIdParam = "JobIdParam";
    public static final String SessionIdParam = "SessionId";
    public static final String FilePathParam = "FilePathParam";
    public static final String FileOffsetParam = "FileOffsetParam";
    public static final String FileFoundParam = "FileFoundParam";
    public static final String FileSharedFileParam = "FileSharedFile";
    public static final String JobsSubmittedParam = "JobsSubmitted";
    public static final String JobsSucceededParam = "JobsSucceeded";
    public static final String JobsErroredParam = "JobsErrored";
    public static final String MgenStatusFlagsParam = "MgenStatusFlags";
    public static final String JobStatusFlagsParam = "JobStatusFlags";
    /**
     * This has the same value as BatchesExecutingCommand above.
     */
    public static final String BatchesExecutingParam = "BatchesExecuting";
    public static final String BatchesCompletedParam = "BatchesCompleted";
    public static final String PriorityParam = "Priority";
    public static final String ThreadStatusParam = "ThreadStatus";
    /**
     * The value is shortened to "ThreadAvail".
     */
    public static final String ThreadAvailabilityParam = "ThreadAvail";

    //HotFolder
    public static final String HotFolderSubCommandParam = "SubCommand";
    public static final String HotFolderDirParam = "HotFolderDir";
    /**
     * The underscores on both sides keep this prefix from matching an ordinary word at the start
     * of a name.
     */
    public static final String HotFolderPrescriptPrefix = "_prescript_";

    /**
     * Smaller numbers mean higher priority: 0 is highest and 7 lowest, giving eight levels. The
     * default of 3 sits in the upper half, and batch at 5 is two steps below the default.
     */
    public static final int PriorityLowest = 7;
    public static final int PriorityHighest = 0;
    public static final int PriorityDefault = 3;
    public static final int PriorityBatch = 5;
    /**
     * The value -1 lies outside 0..7, so a range check on a priority rejects it.
     */
    public static final int PriorityNotSet = -1;


    /**
     * StatusRunning is 1, the same number as ServiceStopped, so an int alone does not say which
     * group it belongs to.
     */
    public static final int StatusRunning = 1;

    /**
     * Service states start at 1, so a zero value matches none of them.
     */
    public static final int ServiceStopped = 1;
    public static final int ServiceRunning = 2;
    public static final int ServiceMissing = 3;

    /**
     * Log scopes and properties scopes both use 1 for global and 2 for local. They are numerically
     * equal but defined separately.
     */
    public static final int LogScopeGlobal = 1;
    public static final int LogScopeLocal = 2;

    public static final int PropertiesScopeGlobal = 1;
    public static final int PropertiesScopeLocal = 2;

    /**
     * A single character. A name that itself contains "|" cannot be told apart from two names
     * joined by it.
     */
    public static final String PluginSeparator = "|";
    
    /**
     * Both service names are wrapped in underscores, so neither equals a plain word such as
     * "MGEN".
     */
    public static final String MgenService = "_MGEN_";
    public static final String WebServerService = "_WEBSERVER_";
}
