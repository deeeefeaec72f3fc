/*
 * Accepts debug messages and throwables and discards them, since every method body is empty.
 */
package com.quanetra.utils;

public class Log
{
    private static String app = "Chevron";

    public static final void d(Object aMsg)
    {
    }
    
    public static final void d(Object aMsg, Throwable aThr)
    {
    }

    public static final void d(Throwable aThr)
    {
    }
}
