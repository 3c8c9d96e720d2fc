/*
 * JNA binding to kernel32 that exposes only GetOverlappedResult, loaded once into INSTANCE with
 * JNA's default Win32 options for string and error handling.
 */
package com.lanmeren.dm.util;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface Kernel32Ex extends StdCallLibrary {
    Kernel32Ex INSTANCE = Native.load("kernel32", Kernel32Ex.class, W32APIOptions.DEFAULT_OPTIONS);
    boolean GetOverlappedResult(WinNT.HANDLE hFile, WinBase.OVERLAPPED lpOverlapped, IntByReference lpNumberOfBytesTransferred, boolean bWait);
}
