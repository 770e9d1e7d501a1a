// Small working replacement for the thumbnail loader's request: which picture to load.
package com.image.loader.bitmap.util;

public class ImageRequest {
	/** MediaStore id of the picture. */
	public String id;
	/** Rotation in degrees, as text. */
	public String rotation;
}
