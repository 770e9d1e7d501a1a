// Small working replacement for the image loader's request: which picture to load.
package com.a.a.b.a;

public class h {
	/** MediaStore id of the picture. */
	public String a;
	/** Rotation in degrees, as text. */
	public String b;
}
