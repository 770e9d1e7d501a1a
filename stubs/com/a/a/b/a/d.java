// Small working replacement for the image loader's worker type: loads a picture into an ImageView.
package com.a.a.b.a;

import android.widget.ImageView;

public abstract class d {
	public abstract void a(h request, ImageView view);
}
