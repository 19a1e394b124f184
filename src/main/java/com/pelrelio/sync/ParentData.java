/*
 * Plain holder with public fields; the empty constructor leaves them null or zero.
 */
package com.pelrelio.sync;

/**
 * One parent of a device, cached as JSON by ParentList. admin holds the ParentList.ROL_* bits.
 */
public class ParentData {
    public String uid;
    public String name;
    public String email;
    public int admin;

    public ParentData() {
    }
}
