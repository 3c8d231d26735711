/*
 * Holds two shared message strings as mutable public static fields.
 */
package com.jalroLia.util;

public class StepCounterMessageConstant {
    /**
     * Not final, so any code can reassign these values.
     */
    public static String INTENT = "stepDataSend";
    public static String CLEAR_STEP_COUNT = "CLEAR_STEP_COUNT";
}
