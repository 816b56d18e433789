// Stand-in for the vendor SDK's st_VideoFrame: the last frame handed over (format 2 MJPEG, 1 YUYV).
package chird;

public class st_VideoFrame {
	public static int width, height, format, datalen, fps, timestamp;
}
