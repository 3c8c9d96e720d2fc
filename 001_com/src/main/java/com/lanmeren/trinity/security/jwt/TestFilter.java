/*
 * Declares an empty class with no fields or methods.
 */
package com.lanmeren.trinity.security.jwt;

public class TestFilter {

}
