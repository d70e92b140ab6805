/*
 * Declares an empty public class with no fields or methods.
 */
package com.quadator.magicdoodle;

public class DrawingAnim {

}
