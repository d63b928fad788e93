/*
 * Holds the application version as a compile-time string constant.
 */
package net.cyvovia.root;

public class Version {

	public final static String APPLICATION_VERSION = "2.8";

}
