// Small working replacement for the thumbnail loader's worker type: loads a picture into an ImageView.
package com.image.loader.bitmap.util;

import android.widget.ImageView;

public abstract class ImageWorker {
	public abstract void loadImage(ImageRequest request, ImageView view);
}
