/*
 * Checked exception that carries no state beyond what Exception provides.
 */
package com.lorrelin.error;

public class CancelException extends Exception {
}
