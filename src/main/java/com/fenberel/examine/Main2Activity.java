package com.fenberel.examine;

/**
 * Target of the push notifications; enters the app the same way as the launcher.
 */
public class Main2Activity extends MainActivity {
}
