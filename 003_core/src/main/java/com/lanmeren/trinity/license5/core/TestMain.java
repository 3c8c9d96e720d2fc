/*
 * Entry point whose main method does nothing when run.
 */
package com.lanmeren.trinity.license5.core;

public class TestMain {
	public static void main(String[] args) {
	}
}
