// Stand-in for MMAPI's Manager, shadowing MicroEmulator's: adds a camera ("capture://video")
// whose VideoControl shows a drawn viewfinder and returns PNG snapshots; keeps playTone.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
	private static PCTone tone;

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator.startsWith("capture://video")) {
			return new Camera();
		}
		throw new MediaException("no player for " + locator);
	}

	// called by MicroEmulator's PCTonePlayer
	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		if (tone == null) {
			tone = new PCTone();
		}
		tone.play(note, duration, volume);
	}

	static class Camera implements Player, VideoControl {
		int state = UNREALIZED;
		int shots;

		public void realize() { state = REALIZED; }
		public void prefetch() { state = PREFETCHED; }
		public void start() { state = STARTED; }
		/**
		 * Stopping sets PREFETCHED from any state, even UNREALIZED; in MMAPI, stop on a player
		 * that is not started does nothing.
		 */
		public void stop() { state = PREFETCHED; }
		public void deallocate() { state = REALIZED; }
		public void close() { state = CLOSED; }
		public long setMediaTime(long t) { return 0; }
		public long getMediaTime() { return TIME_UNKNOWN; }
		public int getState() { return state; }
		public long getDuration() { return TIME_UNKNOWN; }
		public String getContentType() { return "video/x-raw"; }
		public void setLoopCount(int n) { }
		/**
		 * Listeners are dropped, so no player events are ever delivered, unlike MMAPI.
		 */
		public void addPlayerListener(PlayerListener l) { }
		public void removePlayerListener(PlayerListener l) { }
		public Control[] getControls() { return new Control[] { this }; }
		public Control getControl(String type) { return type.endsWith("VideoControl") ? this : null; }
		public void setVisible(boolean visible) { }

		/**
		 * Every mode gets the same still ImageItem; in MMAPI, USE_DIRECT_VIDEO returns null and
		 * draws on the given Canvas.
		 */
		public Object initDisplayMode(int mode, Object arg) {
			return new ImageItem(null, Image.createRGBImage(scene(160, 120), 160, 120, false),
					ImageItem.LAYOUT_CENTER, "camera");
		}

		/**
		 * The result is always PNG, and any encoding named in type is ignored; MMAPI throws
		 * MediaException for a format it doesn't support.
		 */
		public byte[] getSnapshot(String type) throws MediaException {
			int w = param(type, "width=", 160);
			int h = param(type, "height=", 120);
			shots++;
			try {
				return png(scene(w, h), w, h);
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
		}

		// sky, grass and a sun that moves with every shot
		int[] scene(int w, int h) {
			int[] px = new int[w * h];
			int sx = w * (1 + shots % 4) / 5, sy = h / 4, r = h / 8 + 1;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int c;
					if ((x - sx) * (x - sx) + (y - sy) * (y - sy) < r * r) {
						c = 0xffe040;
					} else if (y < h * 2 / 3) {
						c = 0x4080ff + (y * 128 / h << 16) + (y * 96 / h << 8);
					} else {
						c = 0x20a030 + ((x + y) % 8 < 4 ? 0x102000 : 0);
					}
					px[y * w + x] = 0xff000000 | c;
				}
			}
			return px;
		}
	}

	static int param(String s, String key, int def) {
		int i = s == null ? -1 : s.indexOf(key);
		if (i < 0) {
			return def;
		}
		i += key.length();
		int e = s.indexOf('&', i);
		return Integer.parseInt(s.substring(i, e < 0 ? s.length() : e));
	}

	// truecolour PNG, zlib data in stored (uncompressed) deflate blocks
	static byte[] png(int[] px, int w, int h) throws IOException {
		byte[] raw = new byte[(w * 3 + 1) * h];
		int k = 0;
		for (int i = 0; i < w * h; i++) {
			if (i % w == 0) {
				raw[k++] = 0;
			}
			raw[k++] = (byte) (px[i] >> 16);
			raw[k++] = (byte) (px[i] >> 8);
			raw[k++] = (byte) px[i];
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		z.write(0x78);
		z.write(1);
		int pos = 0;
		do {
			int n = Math.min(65535, raw.length - pos);
			z.write(pos + n == raw.length ? 1 : 0);
			z.write(n);
			z.write(n >> 8);
			z.write(~n);
			z.write(~n >> 8);
			z.write(raw, pos, n);
			pos += n;
		} while (pos < raw.length);
		int a = 1, b = 0;
		for (int i = 0; i < raw.length; i++) {
			a = (a + (raw[i] & 255)) % 65521;
			b = (b + a) % 65521;
		}
		new DataOutputStream(z).writeInt(b << 16 | a);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		ByteArrayOutputStream hdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(hdr);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(d, "IHDR", hdr.toByteArray());
		chunk(d, "IDAT", z.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes();
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		int c = crc(crc(-1, t), data);
		d.writeInt(~c);
	}

	static int crc(int c, byte[] data) {
		for (int i = 0; i < data.length; i++) {
			c ^= data[i] & 255;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
			}
		}
		return c;
	}
}
