/*
 * Sets filter to 1 so only non-outgoing call types are listed.
 */
package com.pelrelio.parent.calls;

public class IncomingCallsFragment extends CallsFragment2
{


    public IncomingCallsFragment()
    {
        super();


        filter = 1;
    }
}
