/*
 * Callback contract that passes one message string per call.
 */
package com.lanmeren.jcs.runner;

public interface ILogCallBack {

    void callBack(String msg);

}
