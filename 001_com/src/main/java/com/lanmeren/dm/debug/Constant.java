/*
 * String names for the start and stop command-line switches and for the debugger commands; the
 * client sends dd-init, dd-step and dd-play under these names.
 */
package com.lanmeren.dm.debug;

public class Constant
{
    public static final String Arg_START = "-start";
    public static final String Arg_STOP = "-stop";
    public static final String DEBUG_INIT = "dd-init";
    public static final String DEBUG_PLAY = "dd-play";
    public static final String DEBUG_STEP = "dd-step";
    public static final String DEBUG_BREAK = "dd-break";
    public static final String DEBUG_SETBREAKPOINT = "dd-setbreak";

}
