/*
 * Prints a one-line library name and version banner to standard output.
 */
package com.lanmeren.trinity.nats;

public class Version {
	public static void main(String[] args) {
		System.out.println("Trinity NATS Utility Library, Version 1.0.0, BuildDate 2024-07-10");
	}
}
