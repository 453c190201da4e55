/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.zendavel.qvr;

public class DataBindingTriggerClass {
}
