/*
 * Sets the inherited listType to 2; the no-argument constructor passes true.
 */
package com.pelrelio.parent.calls;

public class CallModeTwo extends CallsFragment
{

    public CallModeTwo()
    {
        this(true);
    }

    public CallModeTwo(boolean supportsMultiLayout)
    {
        super(supportsMultiLayout);
        listType = 2;

    }
}
