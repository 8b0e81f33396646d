/*
 * Declares an empty class with no fields or methods.
 */
package com.jalnolio.b.persistence;

public class Constants {

}
