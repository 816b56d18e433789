// Stand-in for the vendor SDK's StreamView: shows the last decoded frame, stretched over the view
// or at the frame's size (at most the screen's), centred. The Show* calls come from the video
// thread, so they only store state and ask for a redraw.
package chird;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class StreamView extends View {
	private int screenWidth, screenHeight;
	private volatile boolean fullScreen = true;
	private volatile int frameWidth, frameHeight;
	private volatile Bitmap frame;

	public StreamView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetActivity(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	public void ShowFullScreen() {
		fullScreen = true;
	}

	public void ShowSetResolu(int width, int height) {
		fullScreen = false;
		frameWidth = width;
		frameHeight = height;
	}

	public void ShowBitmapFrame(Bitmap bitmap) {
		frame = bitmap;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = frame;
		if (bitmap == null) {
			return;
		}
		Rect dst = new Rect(0, 0, getWidth(), getHeight());
		if (!fullScreen) {
			int w = Math.min(frameWidth, screenWidth), h = Math.min(frameHeight, screenHeight);
			dst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		}
		canvas.drawBitmap(bitmap, null, dst, null);
	}
}
