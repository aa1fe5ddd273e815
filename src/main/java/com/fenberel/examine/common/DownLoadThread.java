/*
 * Declares an empty class with no fields, no methods and no superclass besides Object.
 */
package com.fenberel.examine.common;

public class DownLoadThread
{
}
