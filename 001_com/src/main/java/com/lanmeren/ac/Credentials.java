/*
 * Marker type: credentials must be Destroyable and Serializable, with no added members.
 */
package com.lanmeren.ac;

import java.io.Serializable;

import javax.security.auth.Destroyable;

public interface Credentials extends Destroyable, Serializable {
}
