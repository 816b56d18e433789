// Stand-in for the vendor SDK's chd_wmp_apis (the real SDK can't be had). It talks to the camera
// box stand-in (stubs/box/CameraBox.java): boxes answer a UDP probe on PORT with "id alias"; over
// TCP on PORT the SDK sends one command byte with big-endian int arguments ('B' begin video,
// 'F' format, 'R' width height, 'P' ask parameters, 'S' snapshot) and the box sends 'V' video
// frames and 'S' pictures (format, width, height, fps, timestamp, length, data) and 'P' answers
// (format, width, height). Format 2 is MJPEG, 1 is YUYV 4:2:2. The addresses probed are the
// system property chird.scan.hosts (comma-separated; broadcast when unset).
package chird;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

public class chd_wmp_apis {
	public static final int PORT = 30120;
	private static final int WAIT_MS = 1000, POLL_MS = 100, AVI_HEADER = 224;
	private static final AtomicLong nextHandle = new AtomicLong();

	private static class Frame {
		final int[] head; // format, width, height, fps, timestamp, length
		final byte[] data;

		Frame(int[] head, byte[] data) {
			this.head = head;
			this.data = data;
		}
	}

	private static class Conn {
		Socket socket;
		DataOutputStream out;
		Frame video;
		LinkedList<Frame> pics = new LinkedList<Frame>();
		int[] param;
	}

	private final Map<Long, Conn> conns = new ConcurrentHashMap<Long, Conn>();
	// ip -> {id, alias, time of the last answer}
	private final Map<String, Object[]> found = new TreeMap<String, Object[]>();
	private int scanSeconds;
	private long lastAsk;
	private Thread scanThread;
	private RandomAccessFile avi;
	private final List<int[]> aviIndex = new ArrayList<int[]>();
	private int aviWidth, aviHeight, aviFps, aviMaxSize;

	/** Probes every second while a caller asked within the last {@code seconds} seconds; a box is
	 * listed while its last answer is at most that old. */
	public int CHD_WMP_ScanDevice_Init(int seconds) {
		synchronized (found) {
			scanSeconds = seconds;
			lastAsk = System.currentTimeMillis();
			if (scanThread == null) {
				scanThread = new Thread(this::scanLoop, "chd-scan");
				scanThread.setDaemon(true);
				scanThread.start();
			}
		}
		return 0;
	}

	public int CHD_WMP_Scan_GetDeviceInfo(st_SearchInfo info) {
		synchronized (found) {
			long now = System.currentTimeMillis();
			lastAsk = now;
			found.notifyAll();
			int n = 0;
			for (Map.Entry<String, Object[]> e : found.entrySet()) {
				Object[] v = e.getValue();
				if (now - (Long) v[2] <= scanSeconds * 1000L && n < info.ipaddr.length) {
					info.id[n] = (Integer) v[0];
					info.alias[n] = (String) v[1];
					info.ipaddr[n++] = e.getKey();
				}
			}
			return n;
		}
	}

	private void scanLoop() {
		byte[] buf = new byte[512];
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			socket.setSoTimeout(POLL_MS);
			long nextProbe = 0;
			while (true) {
				synchronized (found) {
					while (System.currentTimeMillis() - lastAsk > scanSeconds * 1000L) {
						found.wait();
					}
				}
				if (System.currentTimeMillis() >= nextProbe) {
					nextProbe = System.currentTimeMillis() + 1000;
					for (String host : System.getProperty("chird.scan.hosts", "255.255.255.255").split(",")) {
						try {
							socket.send(new DatagramPacket(new byte[] {'?'}, 1, InetAddress.getByName(host.trim()), PORT));
						} catch (IOException e) {
							// an address that can't be reached is simply not listed
						}
					}
				}
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String[] answer = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).split(" ", 2);
				if (answer.length == 2 && answer[0].matches("\\d+")) {
					synchronized (found) {
						found.put(p.getAddress().getHostAddress(),
								new Object[] {Integer.valueOf(answer[0]), answer[1], System.currentTimeMillis()});
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			scanThread = null;
		}
	}

	/** Returns a handle >= 0, or -1 when the box does not answer. */
	public long CHD_WMP_ConnectDevice(String ipaddr) {
		Conn c = new Conn();
		try {
			c.socket = new Socket();
			c.socket.connect(new InetSocketAddress(ipaddr, PORT), WAIT_MS);
			c.out = new DataOutputStream(new BufferedOutputStream(c.socket.getOutputStream()));
		} catch (IOException e) {
			return -1;
		}
		long handle = nextHandle.getAndIncrement();
		conns.put(handle, c);
		Thread reader = new Thread(() -> read(c), "chd-conn-" + handle);
		reader.setDaemon(true);
		reader.start();
		return handle;
	}

	public int CHD_WMP_Disconnect(long handle) {
		Conn c = conns.remove(handle);
		if (c == null) {
			return -1;
		}
		try {
			c.socket.close();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	private void read(Conn c) {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()))) {
			for (int type = in.read(); type >= 0; type = in.read()) {
				int[] head = new int[type == 'P' ? 3 : 6];
				for (int i = 0; i < head.length; i++) {
					head[i] = in.readInt();
				}
				Frame f = null;
				if (type != 'P') {
					f = new Frame(head, new byte[head[5]]);
					in.readFully(f.data);
				}
				synchronized (c) {
					if (type == 'V') {
						c.video = f;
					} else if (type == 'S') {
						c.pics.add(f);
					} else {
						c.param = head;
					}
					c.notifyAll();
				}
			}
		} catch (IOException e) {
			// the box went away or the handle was disconnected
		}
	}

	private int send(long handle, int command, int... args) {
		Conn c = conns.get(handle);
		if (c == null) {
			return -1;
		}
		try {
			synchronized (c.out) {
				c.out.writeByte(command);
				for (int a : args) {
					c.out.writeInt(a);
				}
				c.out.flush();
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Waits up to ms for ready on a connection (c may be null: gone); false when it did not come. */
	private static boolean await(Conn c, long ms, BooleanSupplier ready) {
		long end = System.currentTimeMillis() + ms;
		try {
			if (c == null) {
				Thread.sleep(ms);
				return false;
			}
			synchronized (c) {
				for (long left = ms; !ready.getAsBoolean(); left = end - System.currentTimeMillis()) {
					if (left <= 0) {
						return false;
					}
					c.wait(left);
				}
				return true;
			}
		} catch (InterruptedException e) {
			return false;
		}
	}

	private int handOver(Frame f, byte[] buffer) {
		if (f == null || f.data.length > buffer.length) {
			return -1;
		}
		System.arraycopy(f.data, 0, buffer, 0, f.data.length);
		st_VideoFrame.format = f.head[0];
		st_VideoFrame.width = f.head[1];
		st_VideoFrame.height = f.head[2];
		st_VideoFrame.fps = f.head[3];
		st_VideoFrame.timestamp = f.head[4];
		st_VideoFrame.datalen = f.data.length;
		return 0;
	}

	public int CHD_WMP_Video_Begin(long handle) {
		return send(handle, 'B');
	}

	/** Hands over the next video frame, or returns -1 when none came within a second. */
	public int CHD_WMP_Video_RequestVideoData(long handle, st_VideoFrame frame, byte[] buffer) {
		Conn c = conns.get(handle);
		if (!await(c, WAIT_MS, () -> c.video != null)) {
			return -1;
		}
		synchronized (c) {
			Frame f = c.video;
			c.video = null;
			return handOver(f, buffer);
		}
	}

	public int CHD_WMP_Video_SnapShot(long handle) {
		return send(handle, 'S');
	}

	/** 1 when a snapshot picture waits, else -1 after a short wait; the box sends no audio. */
	public int CHD_WMP_Poll(long handle, int mask, int flags) {
		Conn c = conns.get(handle);
		return await(c, POLL_MS, () -> !c.pics.isEmpty()) ? 1 : -1;
	}

	public int CHD_WMP_Video_RequestPicData(long handle, st_VideoFrame frame, byte[] buffer) {
		Conn c = conns.get(handle);
		if (c == null) {
			return -1;
		}
		synchronized (c) {
			return handOver(c.pics.poll(), buffer);
		}
	}

	public int CHD_WMP_Audio_RequestData(long handle, st_AudioFrame frame, byte[] buffer) {
		st_AudioFrame.datalen = 0;
		return -1;
	}

	public int CHD_WMP_Video_GetParam(long handle, st_VideoParamInfo param) {
		Conn c = conns.get(handle);
		if (c == null) {
			return -1;
		}
		synchronized (c) {
			c.param = null;
		}
		if (send(handle, 'P') != 0 || !await(c, WAIT_MS, () -> c.param != null)) {
			return -1;
		}
		int[] p = c.param;
		st_VideoParamInfo.format = p[0];
		param.width = p[1];
		param.height = p[2];
		return 0;
	}

	public int CHD_WMP_Video_SetFormat(long handle, int format) {
		return send(handle, 'F', format);
	}

	public int CHD_WMP_Video_SetResolu(long handle, int width, int height) {
		return send(handle, 'R', width, height);
	}

	public int CHD_WMP_Decode_MjpegToBitmap(long handle, int width, int height, int datalen, Bitmap bitmap, byte[] buffer) {
		Bitmap decoded = BitmapFactory.decodeByteArray(buffer, 0, datalen);
		if (decoded == null || bitmap == null) {
			return -1;
		}
		new Canvas(bitmap).drawBitmap(decoded, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
		decoded.recycle();
		return 0;
	}

	/** YUYV 4:2:2 (Y0 U Y1 V per two pixels, BT.601 full range) into the caller's bitmap. */
	public int CHD_WMP_Decode_YuyvToBitmap(long handle, int width, int height, Bitmap bitmap, byte[] buffer) {
		if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height
				|| width % 2 != 0 || buffer.length < width * height * 2) {
			return -1;
		}
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i += 2) {
			int u = (buffer[2 * i + 1] & 255) - 128, v = (buffer[2 * i + 3] & 255) - 128;
			pixels[i] = yuvToArgb(buffer[2 * i] & 255, u, v);
			pixels[i + 1] = yuvToArgb(buffer[2 * i + 2] & 255, u, v);
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return 0;
	}

	private static int yuvToArgb(int y, int u, int v) {
		int r = clamp(y + 1.402 * v), g = clamp(y - 0.344 * u - 0.714 * v), b = clamp(y + 1.772 * u);
		return 0xff000000 | r << 16 | g << 8 | b;
	}

	private static int clamp(double x) {
		return (int) Math.max(0, Math.min(255, Math.round(x)));
	}

	/** Opens an MJPEG AVI; its headers and index are written by End. */
	public synchronized int CHD_WMP_Mjpeg2Avi_Begin(long handle, String filename) {
		try {
			avi = new RandomAccessFile(filename, "rw");
			avi.setLength(0);
			avi.write(new byte[AVI_HEADER]);
		} catch (IOException e) {
			avi = null;
			return -1;
		}
		aviIndex.clear();
		aviMaxSize = 0;
		return 0;
	}

	public synchronized int CHD_WMP_Mjpeg2Avi_PutData(long handle, byte[] data, int len) {
		if (avi == null) {
			return -1;
		}
		try {
			int offset = (int) avi.getFilePointer() - (AVI_HEADER - 4);
			avi.write(new byte[] {'0', '0', 'd', 'c'});
			avi.write(le(len));
			avi.write(data, 0, len);
			if (len % 2 != 0) {
				avi.write(0);
			}
			aviIndex.add(new int[] {offset, len});
			aviMaxSize = Math.max(aviMaxSize, len);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public synchronized int CHD_WMP_Mjpeg2Avi_SetParam(long handle, int width, int height, int fps) {
		aviWidth = width;
		aviHeight = height;
		aviFps = fps;
		return 0;
	}

	public synchronized int CHD_WMP_Mjpeg2Avi_End(long handle) {
		if (avi == null) {
			return -1;
		}
		try {
			int moviEnd = (int) avi.getFilePointer(), frames = aviIndex.size(), rate = Math.max(aviFps, 1);
			ByteBuffer idx = ByteBuffer.allocate(8 + 16 * frames).order(ByteOrder.LITTLE_ENDIAN);
			idx.put("idx1".getBytes(StandardCharsets.US_ASCII)).putInt(16 * frames);
			for (int[] e : aviIndex) {
				idx.put("00dc".getBytes(StandardCharsets.US_ASCII)).putInt(0x10).putInt(e[0]).putInt(e[1]);
			}
			avi.write(idx.array());
			ByteBuffer h = ByteBuffer.allocate(AVI_HEADER).order(ByteOrder.LITTLE_ENDIAN);
			fourcc(h, "RIFF").putInt((int) avi.getFilePointer() - 8);
			fourcc(fourcc(h, "AVI "), "LIST").putInt(192);
			fourcc(fourcc(h, "hdrl"), "avih").putInt(56).putInt(1000000 / rate).putInt(aviMaxSize * rate)
					.putInt(0).putInt(0x10).putInt(frames).putInt(0).putInt(1).putInt(aviMaxSize)
					.putInt(aviWidth).putInt(aviHeight).putLong(0).putLong(0);
			fourcc(h, "LIST").putInt(116);
			fourcc(fourcc(fourcc(fourcc(h, "strl"), "strh").putInt(56), "vids"), "MJPG").putInt(0).putInt(0)
					.putInt(0).putInt(1).putInt(rate).putInt(0).putInt(frames).putInt(aviMaxSize).putInt(-1)
					.putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) aviWidth)
					.putShort((short) aviHeight);
			fourcc(fourcc(h, "strf").putInt(40).putInt(40).putInt(aviWidth).putInt(aviHeight)
					.putShort((short) 1).putShort((short) 24), "MJPG").putInt(aviWidth * aviHeight * 3)
					.putLong(0).putLong(0);
			fourcc(fourcc(h, "LIST").putInt(moviEnd - (AVI_HEADER - 4)), "movi");
			avi.seek(0);
			avi.write(h.array());
			avi.close();
			return 0;
		} catch (IOException e) {
			return -1;
		} finally {
			avi = null;
		}
	}

	private static ByteBuffer fourcc(ByteBuffer b, String code) {
		return b.put(code.getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] le(int v) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
	}
}
