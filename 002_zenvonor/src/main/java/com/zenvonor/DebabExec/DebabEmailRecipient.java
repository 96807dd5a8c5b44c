/*
 * Reads one Email element: its text is the address, and its sendresults attribute, parsed with
 * Boolean.valueOf so only "true" in any case counts, says whether results are sent; a missing
 * attribute means false.
 */
package com.zenvonor.DebabExec;

import com.zenvonor.util.DOMHelper;

import org.w3c.dom.Element;

public class DebabEmailRecipient
{
	private String mAddr;
	private boolean mSendResults;
	
	public DebabEmailRecipient( BPRequest requestNode, Element emailNode )
	{
		mAddr = DOMHelper.getNodeValue( emailNode );
		String value = emailNode.getAttribute( DebabExecConstants.AttrSendResults );
		mSendResults = ( value.length() == 0 ) ? false : Boolean.valueOf( value ).booleanValue();
	}
	
	public boolean isEmpty()
	{
		return mAddr == null || mAddr.length() == 0;
	}
	
	public String getAddress()
	{
		return mAddr;
	}
	
	public boolean isSendResults()
	{
		return mSendResults;
	}
}
