/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.lorrelin.wxapi;

public class WXUtils
{

}
