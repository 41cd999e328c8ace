package com.milavik.deloader;

import com.dstawd.ecomm.ShellLogLevel;

/**
 * Trace levels used to manage the types of traces in the log file.
 *
 **/

public class Level extends ShellLogLevel
{
}
