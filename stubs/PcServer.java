/*
 * Stand-in for the PC server that pairs with the app, which can't be had here. It plays the PC's
 * side of the protocol that Manager, StreamClient and SensorServer speak:
 * - connects to the phone's video port (retrying until the phone listens), prints the phone's
 *   config JSON and answers it with version std2, an MJPEG video stream and a TCP sensor stream;
 * - it holds no licence key, so the code it sends names a known provider with a licence part that
 *   can't be valid, and the phone refuses the handshake;
 * - answers each byte 101 with a 4-byte big-endian length and a JPEG it renders (two eye halves
 *   and a frame number), prints the sensor packets of the sensor port once the phone listens
 *   there, and stops on byte 102 or a closed socket.
 * Run: java stubs/PcServer.java <phone host> [video port]
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class PcServer {
	static final int WIDTH = 640, HEIGHT = 360;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String host = args[0];
		int videoPort = args.length > 1 ? Integer.parseInt(args[1]) : 7777;
		int sensorPort = videoPort + 1;

		try (Socket video = connect(host, videoPort)) {
			InputStream in = video.getInputStream();
			DataOutputStream out = new DataOutputStream(video.getOutputStream());
			byte[] buffer = new byte[8192];
			int read = in.read(buffer);
			if (read <= 0) return;
			System.out.println("PC: phone config " + new String(buffer, 0, read, StandardCharsets.UTF_8));

			String reply = "{\"version\":\"std2\",\"code\":\"nolicencekey_defaulttglibva\","
					+ "\"videostream\":\"mjpeg\",\"sensorstream\":\"normal\",\"sensorport\":" + sensorPort + "}";
			out.write(reply.getBytes(StandardCharsets.UTF_8));
			out.flush();
			System.out.println("PC: replied " + reply);

			Thread sensors = new Thread(() -> readSensors(host, sensorPort));
			sensors.setDaemon(true);
			sensors.start();

			int frame = 0;
			for (int request = in.read(); request == 101; request = in.read()) {
				byte[] jpeg = renderFrame(++frame);
				out.writeInt(jpeg.length);
				out.write(jpeg);
				out.flush();
			}
			System.out.println("PC: video stream ended after " + frame + " frames");
		}
	}

	static Socket connect(String host, int port) throws InterruptedException {
		while (true) {
			try {
				return new Socket(host, port);
			} catch (IOException notYet) {
				Thread.sleep(500);
			}
		}
	}

	/**
	 * Each packet: byte 33, twelve zero bytes, then yaw, roll + 90 and pitch as little-endian
	 * floats, then six speed bytes.
	 */
	static void readSensors(String host, int port) {
		try (Socket socket = connect(host, port)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] packet = new byte[31];
			while (true) {
				in.readFully(packet);
				ByteBuffer b = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
				System.out.printf("PC: sensor header %d yaw %.2f roll+90 %.2f pitch %.2f%n",
						packet[0], b.getFloat(13), b.getFloat(17), b.getFloat(21));
			}
		} catch (Exception e) {
			System.out.println("PC: sensor stream ended " + e);
		}
	}

	static byte[] renderFrame(int number) throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x1565C0));
		g.fillRect(0, 0, WIDTH / 2, HEIGHT);
		g.setColor(new Color(0xC62828));
		g.fillRect(WIDTH / 2, 0, WIDTH / 2, HEIGHT);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
		g.drawString("L " + number, 40, HEIGHT / 2);
		g.drawString("R " + number, WIDTH / 2 + 40, HEIGHT / 2);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}
}
