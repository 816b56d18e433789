// Stand-in for the vendor SDK's st_AudioFrame; the camera box stand-in has no audio.
package chird;

public class st_AudioFrame {
	public static int datalen;
}
