/*
 * Declares an empty public class with no fields, methods or state.
 */
package com.melribex.bringota;

public class DataBindingTriggerClass {
}
