/*
 * Serializable holder of an attachment's name and URL, both empty by default.
 */
package com.fenberel.examine.common;

import java.io.Serializable;

public class attachInfo implements Serializable {

    public String AttachName = "";
    public String AttachUrl = "";
}
