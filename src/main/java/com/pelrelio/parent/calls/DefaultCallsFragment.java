/*
 * CallsFragment2 subclass that sets the inherited filter field to 0 on construction.
 */
package com.pelrelio.parent.calls;

public class DefaultCallsFragment extends CallsFragment2 {

    public DefaultCallsFragment() {
        super();
        this.filter = 0;
    }

}
