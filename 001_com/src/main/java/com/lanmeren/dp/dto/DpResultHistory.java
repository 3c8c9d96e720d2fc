/*
 * Subclass of DpResult that adds only its own serialVersionUID.
 */
package com.lanmeren.dp.dto;

public class DpResultHistory extends DpResult {
    private static final long serialVersionUID = -5502538644995667865L;


}
