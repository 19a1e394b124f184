/*
 * Sets the inherited listType to 0; the no-argument constructor passes true.
 */
package com.pelrelio.parent.calls;

public class CallModeZero extends CallsFragment
{

    public CallModeZero()
    {
        this(true);
    }

    public CallModeZero(boolean supportsMultiLayout)
    {
        super(supportsMultiLayout);
        listType = 0;
    }
}
