/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorlalin.photo.layer;

public class SerializableBitmap
{
}
