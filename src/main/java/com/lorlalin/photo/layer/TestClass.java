/*
 * Serializable holder of an int and a name; the constructor replaces the default name.
 */
package com.lorlalin.photo.layer;

import java.io.Serializable;

public class TestClass implements Serializable
{
	int a;
	String name = "jordan";

	public TestClass(int a, String name)
	{
		this.a = a;
		this.name = name;
	}
}
