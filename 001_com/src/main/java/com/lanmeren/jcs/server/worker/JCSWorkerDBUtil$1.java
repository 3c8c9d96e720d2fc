/*
 * Declares an empty package-private class with no members.
 */
package com.lanmeren.jcs.server.worker;

class JCSWorkerDBUtil$1 {
}
