/*
 * Holds one job of a batch request, read from and written back to a Job element of the request
 * file. The constructor loads the source, destination, save parameters and any stored error,
 * warnings and debug text, and addToDocument writes the same fields out again so a saved request
 * reloads with the same state. submit maps the source and destination through DebabPathManager,
 * then builds and commits a processImage job request on the given batch; if the source can't be
 * read or no save parameters exist, it instead records an error and marks the job complete.
 * updateStatus takes the server's response element, replaces the error, warnings and debug text,
 * and fetches the output through the parent request when there is no error and the run is not a
 * preflight; it then marks the job complete.
 */
package com.zenvonor.DebabExec;

import com.zenvonor.util.DOMHelper;
import com.zenvonor.util.Logger;
import com.zenvonor.util.MessageFormatEx;
import com.zenvonor.util.api.MGBatch;
import com.zenvonor.util.api.MGException;
import com.zenvonor.util.api.MGRequest;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BPJob
{
  /**
   * Plain int states for mState; this class itself only ever assigns these two values, though
   * setState accepts any int.
   */
  static class BatchState
  {
    public static final int kNone = 0;
    public static final int kComplete = 1;
  }
  
  private final static Logger LOGGER = Logger.getLogger( BPJob.class );
  // Error messages
  private final static String SUBMIT_ERROR = "Failed to submit job because: {0}";
  // Private properties
  private BPRequest mParent = null;
  // Job parameters that might be written to file
  private int mIndex = 0;
  private int mState = BatchState.kNone;
  // Properties that are written to file and can be external
  private String mError = null;
  private String mWarnings = null;
  private String mDebug = null;
  private String mSource = null;
  private String mDest = null;
  private String mDestParams = null;

  BPJob( BPRequest parent, Element batchNode, int index )
  {
    mParent = parent;
    mIndex = index;
    // A missing attribute gives an empty string from getAttribute, which leaves the job pending;
    // the text is matched ignoring case, so "TRUE" also restores a finished job.
    String complete = batchNode.getAttribute( DebabExecConstants.AttrComplete );
    if ( "true".equalsIgnoreCase( complete ) )
      mState = BatchState.kComplete;
    else
      mState = BatchState.kNone;
    // Each recognised child overwrites its field, so if a tag repeats, the last one wins; unknown
    // tags are only logged.
    DOMHelper.ElementEnumerator enumerator = new DOMHelper.ElementEnumerator( batchNode );
    while ( enumerator.hasMoreElements() )
    {
      Element element = enumerator.next();
      String tag = element.getNodeName();
      if ( DebabExecConstants.TagSource.equalsIgnoreCase( tag ) )
        mSource = com.zenvonor.util.DOMHelper.getNodeValue( element );
      else if ( DebabExecConstants.TagDestination.equalsIgnoreCase( tag ) )
        mDest = com.zenvonor.util.DOMHelper.getNodeValue( element );
      else if ( DebabExecConstants.TagDestParams.equalsIgnoreCase( tag ) )
      	mDestParams = com.zenvonor.util.DOMHelper.getNodeValue( element );
      else if ( DebabExecConstants.TagError.equalsIgnoreCase( tag ) )
        mError = com.zenvonor.util.DOMHelper.getNodeValue( element );
      else if ( DebabExecConstants.TagWarnings.equalsIgnoreCase( tag ) )
        mWarnings = com.zenvonor.util.DOMHelper.getNodeValue( element );
      else if ( DebabExecConstants.TagDebug.equalsIgnoreCase( tag ) )
        mDebug = com.zenvonor.util.DOMHelper.getNodeValue( element );
      else
        LOGGER.warn( MessageFormatEx.format( "Unknown element {0} in \"Batch\" node.", tag ) );
    }
  }

  int getState()
  {
    return mState;
  }
  
  void setState( int newState )
  {
    mState = newState;
  }

  boolean hasScriptError()
  {
    // Any non-null error counts, even an empty one, whereas hasWarnings also needs non-empty text.
    return mError != null;
  }

  String getScriptError()
  {
    // A null error comes back as an empty string, with line breaks normalised by cleanMessage.
    return cleanMessage( mError );
  }
  
  void setScriptError( String error )
  {
    mError = error;
    // Recording an error also finishes the job, so isComplete becomes true.
    mState = BatchState.kComplete;
  }

  boolean isComplete()
  {
    return mState == BatchState.kComplete;
  }

  boolean hasWarnings()
  {
    return mWarnings != null && mWarnings.length() > 0;
  }

  String getWarnings()
  {
    return cleanMessage( mWarnings );
  }

  String getDebug()
  {
    return cleanMessage( mDebug );
  }
  
  String getDestPath()
  {
	return mDest;  
  }
  
  String getSourcePath()
  {
	return mSource;  
  }

  /**
   * Source and destination are always added; the other four fields only when non-null, with
   * DestParams stored as a CDATA section.
   */
  void addToDocument( Element rootNode )
  {
    Document doc = rootNode.getOwnerDocument();
    Element jobNode = doc.createElement( DebabExecConstants.TagJob );
    // Only a complete job gets the attribute; the constructor reads its absence as pending, so the
    // state survives a save and reload.
    if ( getState() == BatchState.kComplete )
      jobNode.setAttribute( DebabExecConstants.AttrComplete, DebabExecConstants.ValueTrue );
    rootNode.appendChild( jobNode );
      
    DOMHelper.addTextNode( doc, jobNode, DebabExecConstants.TagSource, mSource );
    DOMHelper.addTextNode( doc, jobNode, DebabExecConstants.TagDestination, mDest );
    if ( mDestParams != null )
    	DOMHelper.addCDATANode( doc, jobNode, DebabExecConstants.TagDestParams, mDestParams );
    if ( mError != null )
      DOMHelper.addTextNode( doc, jobNode, DebabExecConstants.TagError, mError );
    if ( mWarnings != null )
      DOMHelper.addTextNode( doc, jobNode, DebabExecConstants.TagWarnings, mWarnings );
    if ( mDebug != null )
      DOMHelper.addTextNode( doc, jobNode, DebabExecConstants.TagDebug, mDebug );
  }

  void updateStatus( Element batchNode )
  {
    String mediaRichOutput = null;
  
    DOMHelper.ElementEnumerator enumerator = new DOMHelper.ElementEnumerator( batchNode );
    // These fields are cleared first so that any missing from the response end up null, and a
    // stale error from an earlier pass can't block the fetch below.
    mError = null;
    mWarnings = null;
    mDebug = null;
    while ( enumerator.hasMoreElements() )
    {
      Element element = enumerator.next();
      String nodeName = element.getNodeName();
      if ( DebabExecConstants.TagError.equalsIgnoreCase( nodeName ) )
        mError = com.zenvonor.util.DOMHelper.getNodeValue( element );
      else if ( DebabExecConstants.TagWarnings.equalsIgnoreCase( nodeName ) )
        mWarnings = com.zenvonor.util.DOMHelper.getNodeValue( element );
      else if ( DebabExecConstants.TagDebug.equalsIgnoreCase( nodeName ) )
        mDebug = com.zenvonor.util.DOMHelper.getNodeValue( element );
      else if ( DebabExecConstants.TagOutput.equalsIgnoreCase( nodeName ) )
        mediaRichOutput = com.zenvonor.util.DOMHelper.getNodeValue( element );
    }
    
    // The output is fetched only when the response has no Error element; mediaRichOutput stays
    // null if no Output element came and is passed on as is.
    if ( mError == null )
    {
      try
      {
      	if ( !mParent.isPreflight() )
      		mParent.getResultfile( mediaRichOutput, mDest );
      }
      catch ( Exception accessException )
      {
        // Some exceptions carry a null message, so toString is used to keep at least the exception
        // class in the recorded error.
        mError = accessException.getMessage() != null ? accessException.getMessage() : accessException.toString();
        LOGGER.warn( "Failed to fetch client file " + mDest );
      }
    }
    // The job ends complete whether or not the fetch failed.
    mState = BatchState.kComplete;
  }
  
  void submit( MGBatch batch, HostSessionSpec hostSessionSpec, int bufferSize, String completeListPath, boolean preflight, boolean stoponerror )
    throws IOException, MGException
  {
    MGRequest jobRequest = null;
    String destPath = null;
    String srcPath = null;
    
    try
    {
      DebabPathManager specMgr = DebabPathManager.getInstance();
      // A null mapped path is allowed; below it makes the source go as an uploaded file rather
      // than as a path parameter.
      srcPath = specMgr.mapPathToVFS( mSource, hostSessionSpec );
      File srcFile = new File( mSource );
      // Readability is checked on the local mSource path, not the mapped one; on failure the error
      // is recorded and nothing is added to the batch.
      if ( !srcFile.canRead() )
      {
        mError = MessageFormatEx.format( SUBMIT_ERROR, "Can't read source file " + mSource );
        mState = BatchState.kComplete;
        return;
      }
      destPath = specMgr.mapPathToVFS( mDest, hostSessionSpec );
      // A job's own DestParams take precedence and the parent's serve as the fallback; with
      // neither, the IOException is caught below like a mapping failure.
      if ( mDestParams == null )
      {
      	if ( mParent.getDestParams() == null )
      		throw new IOException( "Job has no save parameters." );
      }
    }
    catch ( IOException ex )
    {
      // Mapping failures and missing save parameters end here as a completed job with a formatted
      // error, so submit throws only for failures while building or committing the request.
      mError = MessageFormatEx.format( SUBMIT_ERROR, ex.getMessage() );
      mState = BatchState.kComplete;
      return;
    }

    jobRequest = batch.createJobRequest();
    jobRequest.setFunction( DebabExecConstants.FunctionJob );
    jobRequest.setScript( DebabExecConstants.ScriptDebabExec );
    // mIndex is sent as the job id, as a decimal string.
    jobRequest.setParam( DebabExecConstants.ParamJobId, String.valueOf( mIndex ) );
    jobRequest.setParam( DebabExecConstants.ParamRequestDir, completeListPath );
    if ( preflight )
      jobRequest.setParam( DebabExecConstants.ParamPreflight, "true" );
    if ( stoponerror )
      jobRequest.setParam( DebabExecConstants.ParamStopOnError , "true" );
    
    BPPrefs prefs = BPPrefs.getInstance();
    jobRequest.setParam( DebabExecConstants.ParamClientId, prefs.getClientId() );
    jobRequest.setPriority( 5 );

    // For example, if mapping gave a path, only that string is sent; otherwise the file at mSource
    // is attached, read with bufferSize, under the name returned by stripSpecifier.
    if ( srcPath != null )
      jobRequest.setParam( DebabExecConstants.ParamSrcFile, srcPath );
    else
      jobRequest.addFile( DebabExecConstants.ParamSrcFile, mSource, DebabPathManager.stripSpecifier( mSource ), bufferSize );

    if ( destPath != null )
      jobRequest.setParam( DebabExecConstants.ParamDestPath, destPath );
    else
      jobRequest.setParam( DebabExecConstants.ParamDestFile, DebabPathManager.stripSpecifier( mDest ) );

    jobRequest.setParam( DebabExecConstants.ParamDestParams, ( mDestParams != null ) ? mDestParams : mParent.getDestParams() );
    // The unmapped destination is always sent as well, alongside the mapped or stripped form
    // above.
    jobRequest.setParam( DebabExecConstants.ParamUserFile, mDest );

    jobRequest.commit();
  }
  
  /**
   * For example, "a\r\nb\nc" first becomes "a\nb\nc" and then "a\r\nb\r\nc"; the first pass stops
   * existing CRLF pairs from turning into CR CR LF.
   */
  private String cleanMessage( String message )
  {
    String retMsg = "";
    if ( message != null )
    {
      retMsg = message.replaceAll( "\r\n", "\n" );
      retMsg = retMsg.replaceAll( "\n", "\r\n" );
    }
    return retMsg;
  }
}
