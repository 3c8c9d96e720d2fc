/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lanmeren.jcs.server.dispatcher;

class JobDispatcherShareFunction$1 {

}
