/*
 * Sets the inherited listType to 3; the no-argument constructor passes true.
 */
package com.pelrelio.parent.calls;

public class CallModeThree extends CallsFragment
{

    public CallModeThree()
    {
        this(true);
    }

    public CallModeThree(boolean supportsMultiLayout)
    {
        super(supportsMultiLayout);
        listType = 3;
    }
}
