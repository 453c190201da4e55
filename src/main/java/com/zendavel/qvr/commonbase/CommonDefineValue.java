/*
 * Empty class declaring no fields, methods or constants.
 */
package com.zendavel.qvr.commonbase;

public class CommonDefineValue
{
}
