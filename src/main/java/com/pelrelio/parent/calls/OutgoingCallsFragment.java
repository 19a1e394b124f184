/*
 * Sets filter to 2 so only type-2 outgoing calls are listed.
 */
package com.pelrelio.parent.calls;

public class OutgoingCallsFragment extends CallsFragment2
{


    public OutgoingCallsFragment()
    {
        super();

        filter = 2;
    }
}
