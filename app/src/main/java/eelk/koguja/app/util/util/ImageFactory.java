/*
 * Images of the program. The art is missing, so each image is a plain 16x16 square of one colour,
 * created once per display.
 */
package eelk.koguja.app.util.util;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ImageFactory {

	public enum ImageCollection {
		CHECK(SWT.COLOR_DARK_GREEN), REDX(SWT.COLOR_RED);

		private final int color;

		ImageCollection(int color) {
			this.color = color;
		}
	}

	private static final Map<ImageCollection, Image> images = new EnumMap<>(ImageCollection.class);

	private ImageFactory() {
	}

	public static Image getImage(ImageCollection key) {
		Image image = images.get(key);
		// images die with their display, so a new display gets new ones
		if (image == null || image.isDisposed()) {
			Display display = Display.getCurrent();
			image = new Image(display, 16, 16);
			GC gc = new GC(image);
			gc.setBackground(display.getSystemColor(key.color));
			gc.fillRectangle(0, 0, 16, 16);
			gc.dispose();
			images.put(key, image);
		}
		return image;
	}
}
