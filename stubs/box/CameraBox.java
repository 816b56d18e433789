// Camera box stand-in (the real WiFi camera box can't be had); a separate program, not part of the app.
// Usage: java stubs/box/CameraBox.java ADDRESS ALIAS IMAGE...
// Binds ADDRESS (127.0.0.x here) on port 30120: answers the SDK's UDP probe with "id alias" (id: the
// address's last byte) and, over TCP, streams the images in turn, scaled to the resolution last set
// (640x480 at first), as MJPEG (format 2, at first) or YUYV 4:2:2 (format 1) frames at 15 fps; it
// answers parameter and snapshot requests. The wire format is described in stubs/sdk/chird/chd_wmp_apis.java.
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class CameraBox {
	static final int PORT = 30120, FPS = 15;
	static volatile int format = 2, width = 640, height = 480;
	static final List<BufferedImage> images = new ArrayList<>();
	static final Map<String, byte[]> encoded = new ConcurrentHashMap<>();
	static final long start = System.currentTimeMillis();

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: CameraBox ADDRESS ALIAS IMAGE...");
			System.exit(2);
		}
		InetAddress address = InetAddress.getByName(args[0]);
		for (int i = 2; i < args.length; i++) {
			BufferedImage image = ImageIO.read(new File(args[i]));
			if (image == null) {
				throw new IOException("not an image: " + args[i]);
			}
			images.add(image);
		}
		byte[] answer = ((address.getAddress()[3] & 255) + " " + args[1]).getBytes(StandardCharsets.UTF_8);
		DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, PORT));
		ServerSocket server = new ServerSocket(PORT, 50, address);
		Thread discovery = new Thread(() -> {
			byte[] buf = new byte[64];
			try {
				while (true) {
					DatagramPacket probe = new DatagramPacket(buf, buf.length);
					udp.receive(probe);
					udp.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
				}
			} catch (IOException e) {
				System.exit(1);
			}
		});
		discovery.setDaemon(true);
		discovery.start();
		System.out.println("camera box " + args[1] + " at " + args[0]);
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	static void serve(Socket client) {
		boolean streaming = false;
		try (Socket s = client;
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
			for (int command = in.read(); command >= 0; command = in.read()) {
				if (command == 'B' && !streaming) {
					streaming = true;
					Thread stream = new Thread(() -> {
						try {
							for (int n = 0; ; n++) {
								send(out, 'V', n);
								Thread.sleep(1000 / FPS);
							}
						} catch (IOException | InterruptedException e) {
							// the client went away
						}
					});
					stream.setDaemon(true);
					stream.start();
				} else if (command == 'F') {
					int f = in.readInt();
					if (f == 1 || f == 2) {
						format = f;
					}
				} else if (command == 'R') {
					int w = in.readInt(), h = in.readInt();
					if (w > 0 && h > 0 && w % 2 == 0) {
						width = w;
						height = h;
					}
				} else if (command == 'P') {
					synchronized (out) {
						out.writeByte('P');
						out.writeInt(format);
						out.writeInt(width);
						out.writeInt(height);
						out.flush();
					}
				} else if (command == 'S') {
					send(out, 'S', 0);
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	static void send(DataOutputStream out, int type, int n) throws IOException {
		int f = format, w = width, h = height, image = n % images.size();
		byte[] data = encoded.computeIfAbsent(image + " " + f + " " + w + "x" + h, k -> encode(images.get(image), f, w, h));
		synchronized (out) {
			out.writeByte(type);
			for (int v : new int[] {f, w, h, FPS, (int) (System.currentTimeMillis() - start), data.length}) {
				out.writeInt(v);
			}
			out.write(data);
			out.flush();
		}
	}

	static byte[] encode(BufferedImage source, int f, int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, w, h, null);
		g.dispose();
		if (f == 2) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "jpg", jpeg);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return jpeg.toByteArray();
		}
		byte[] yuyv = new byte[w * h * 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x += 2) {
				int p0 = image.getRGB(x, y), p1 = image.getRGB(x + 1, y), o = 2 * (y * w + x);
				double r = ((p0 >> 16 & 255) + (p1 >> 16 & 255)) / 2.0, gr = ((p0 >> 8 & 255) + (p1 >> 8 & 255)) / 2.0,
						b = ((p0 & 255) + (p1 & 255)) / 2.0;
				yuyv[o] = luma(p0);
				yuyv[o + 1] = clamp(-0.169 * r - 0.331 * gr + 0.5 * b + 128);
				yuyv[o + 2] = luma(p1);
				yuyv[o + 3] = clamp(0.5 * r - 0.419 * gr - 0.081 * b + 128);
			}
		}
		return yuyv;
	}

	static byte luma(int rgb) {
		return clamp(0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255));
	}

	static byte clamp(double v) {
		return (byte) Math.max(0, Math.min(255, Math.round(v)));
	}
}
