/*
 * Declares a final class with no members.
 */
package com.obmetix.go.common;

public final class Utils {

}
