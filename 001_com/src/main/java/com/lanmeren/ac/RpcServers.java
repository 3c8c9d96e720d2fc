/*
 * Lists two constants, UIAP and METASERVER, with no fields or behavior.
 */
package com.lanmeren.ac;

public enum RpcServers {

	UIAP(), METASERVER();
}
