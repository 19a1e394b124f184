/*
 * Sets the inherited listType to 1; the no-argument constructor passes true.
 */
package com.pelrelio.parent.calls;

public class CallModeOne extends CallsFragment
{

    public CallModeOne()
    {
        this(true);
    }

    public CallModeOne(boolean supportsMultiLayout)
    {
        super(supportsMultiLayout);
        listType = 1;
    }
}
