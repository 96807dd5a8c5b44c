/*
 * Checked exception for known failures, carrying a message, a cause, or both. The pattern
 * constructors pass one to four parameters to MessageFormatEx.format for the message, as HostList
 * does with "Failed to connect to host \"{0}\"" and the host string.
 */
package com.zenvonor.DebabExec;

import com.zenvonor.util.MessageFormatEx;

/**
 * An exception for already understood problems.
 */
public class DebabExecException extends Exception {

    private static final long serialVersionUID = 1L;

    public DebabExecException() {
    }

    public DebabExecException( String e ){
        super(e);
    }

    public DebabExecException( Throwable t ){
        super(t);
    }

    public DebabExecException( String s, Throwable t ){
        super(s,t);
    }

    /**
     * A lone String argument reaches the message constructor unformatted, and a String with a
     * Throwable reaches the cause constructor, because the more specific parameter type wins.
     */
    public DebabExecException( String pattern, Object param1 ){
        super( MessageFormatEx.format(pattern, param1) );
    }

    public DebabExecException( String pattern, Object param1, Object param2 ){
        super( MessageFormatEx.format(pattern, param1, param2) );
    }

    public DebabExecException( String pattern, Object param1, Object param2, Object param3 ){
        super( MessageFormatEx.format(pattern, param1, param2, param3) );
    }

    public DebabExecException( String pattern, Object param1, Object param2, Object param3, Object param4 ){
        super( MessageFormatEx.format(pattern, param1, param2, param3, param4) );
    }

}
