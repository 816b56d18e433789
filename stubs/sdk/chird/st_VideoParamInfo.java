// Stand-in for the vendor SDK's st_VideoParamInfo: the box's current format and resolution.
package chird;

public class st_VideoParamInfo {
	public static int format;
	public int width, height;

	public String GetFormatString() {
		return format == 2 ? "JPEG" : format == 1 ? "YUYV" : "";
	}

	public String GetResoluString() {
		return width + "x" + height;
	}
}
