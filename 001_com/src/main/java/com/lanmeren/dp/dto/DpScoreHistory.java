/*
 * Subclass of DpScore that adds only its own serialVersionUID.
 */
package com.lanmeren.dp.dto;

public class DpScoreHistory extends DpScore {
    private static final long serialVersionUID = 8115178155505491511L;

}
