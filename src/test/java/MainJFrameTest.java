/*
 * Drives the main window end to end through Swing. Each test loads a generated PNG through the
 * File menu, then presses swatches, channel buttons and the preview, and checks the quantised
 * colours, readouts and selection borders. Private fields of MainJFrame are read by reflection
 * through get. Every UI action runs on the event dispatch thread, while modal file choosers and
 * message dialogs are answered from the test thread by polling open windows in choose and await.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Works each job of the window as a user would: menus, file choosers, buttons and mouse presses.
 */
public class MainJFrameTest {

	/**
	 * Expected quantised colours: RED is channel level 7, and RED146 is level 4, which both 128
	 * and 140 red map to.
	 */
	static final Color RED = new Color(255, 0, 0);
	static final Color RED146 = new Color(146, 0, 0);
	static final Color BLACK = new Color(0, 0, 0);

	/**
	 * Gives each test a fresh folder for generated images and save targets, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainJFrame f;

	@Before
	public void open() throws Exception {
		// Builds and shows the frame on the event dispatch thread and waits, so f is set before
		// any test runs.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				f = new MainJFrame();
				f.setVisible(true);
			}
		});
	}

	@After
	public void close() throws Exception {
		onEdt(new Runnable() {
			@Override
			public void run() {
				f.dispose();
			}
		});
		// zoom is static, so it outlives the disposed frame; the zoom test picks 3x, and this puts
		// back 2 for the next test.
		MainJFrame.zoom = 2;
	}

	@Test
	public void startShowsMenusAndHidesControls() throws Exception {
		assertFalse(f.getTitle().isEmpty());
		JMenuBar bar = f.getJMenuBar();
		assertEquals("File", bar.getMenu(0).getText());
		assertEquals("Load", bar.getMenu(0).getItem(0).getText());
		assertEquals("Save", bar.getMenu(0).getItem(1).getText());
		assertEquals("View", bar.getMenu(1).getText());
		JMenu zoom = (JMenu) bar.getMenu(1).getItem(0);
		assertEquals("Zoom", zoom.getText());
		// The four zoom items are labelled 1x to 4x in order.
		for (int i = 0; i < 4; i++) {
			assertEquals((i + 1) + "x", zoom.getItem(i).getText());
		}
		assertFalse(this.<JPanel>get("controls").isVisible());
	}

	@Test
	public void loadQuantisesPreviewAndFillsSwatches() throws Exception {
		// A null result means the load raised no message dialog.
		assertNull(choose(menu(0, 0), fiveColours()));

		assertTrue(this.<JPanel>get("controls").isVisible());
		// The preview is quantised per channel: 200 green becomes 182, 16/32/240 become 0/36/255,
		// and both 128 and 140 red become 146, while origPanel keeps the source pixels.
		assertArrayEquals(new Color[] { RED, new Color(0, 182, 0), new Color(0, 36, 255), RED146, RED146, RED },
				pixels(this.<BufferedImage>get("bi")));
		assertArrayEquals(new Color[] { RED, new Color(0, 200, 0), new Color(16, 32, 240), new Color(128, 0, 0),
				new Color(140, 0, 0), RED }, pixels(this.<ImageJPanel>get("origPanel").bi));
		Swatch[] swatches = this.<Swatches>get("swatches").swatches;
		Color[] expected = { RED, new Color(0, 182, 0), new Color(0, 36, 255), RED146, RED146 };
		// There is one swatch per distinct source colour, in order of first appearance; the 128
		// and 140 reds get separate swatches although both show 146, and unused swatches stay
		// black.
		for (int i = 0; i < 64; i++) {
			assertEquals(i < 5 ? expected[i] : BLACK, swatches[i].getColor());
		}
		// The two pure red pixels, first and last, share swatch 0, which lists the positions 0 and
		// 20.
		assertEquals(Arrays.asList(0, 20), swatches[0].getPixelPositions());
		// Loading selects swatch 0, so the readouts show its levels.
		assertSelected(0);
		assertReadouts("7", "0", "0");
	}

	@Test
	public void loadRefusesInvalidImages() throws Exception {
		// 64 distinct shades fill every swatch; shade 63 lands in the last one as level 2, red 73.
		assertNull(choose(menu(0, 0), image(64, shades(64))));
		assertTrue(this.<JPanel>get("controls").isVisible());
		BufferedImage loaded = this.<ImageJPanel>get("origPanel").bi;
		assertEquals(new Color(73, 0, 0), this.<Swatches>get("swatches").swatches[63].getColor());

		// A 65th distinct colour is refused, and the previously loaded image stays in place.
		String message = choose(menu(0, 0), image(65, shades(65)));
		assertTrue(message, message.startsWith("Error, invalid input image."));
		assertSame(loaded, this.<ImageJPanel>get("origPanel").bi);

		File grey = tmp.newFile(), deep = tmp.newFile();
		File noAlpha = tmp.newFile("x.bmp"), text = tmp.newFile("x.txt");
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY), "png", grey);
		ColorModel rgba16 = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_USHORT);
		ImageIO.write(new BufferedImage(rgba16, rgba16.createCompatibleWritableRaster(2, 2), false, null), "png", deep);
		// A 2x1 black BMP of 32 bits a pixel with no alpha.
		Files.write(noAlpha.toPath(), ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN).put("BM".getBytes())
				.putInt(62).putInt(0).putInt(54).putInt(40).putInt(2).putInt(1).putShort((short) 1).putShort((short) 32)
				.array());
		Files.write(text.toPath(), "not an image".getBytes());
		// Grey, 16-bit RGBA, alpha-less 32-bit BMP and non-image files must each be refused with
		// the same message.
		for (File file : new File[] { grey, deep, noAlpha, text }) {
			String refused = choose(menu(0, 0), file);
			assertTrue(file + ": " + refused, refused != null && refused.startsWith("Error, invalid input image."));
		}
		assertSame(loaded, this.<ImageJPanel>get("origPanel").bi);
	}

	@Test
	public void clickingSwatchSelectsIt() throws Exception {
		choose(menu(0, 0), fiveColours());
		// Pressing inside swatch 2 selects it; (0, 36, 255) reads back as levels 0, 1, 7.
		press(this.<Swatches>get("swatches").swatches[2], 1, 1);

		assertSelected(2);
		assertReadouts("0", "1", "7");
		assertEquals(new Color(0, 36, 255), this.<JPanel>get("currentColour").getBackground());
	}

	@Test
	public void plusAndMinusStepOneSwatchWithinLimits() throws Exception {
		choose(menu(0, 0), fiveColours());
		Swatch[] swatches = this.<Swatches>get("swatches").swatches;
		press(swatches[3], 1, 1);
		// Swatch 3 starts at levels 4, 0, 0; red down plus green and blue up give 3, 1, 1, that is
		// (109, 36, 36).
		click(channel("red").buttonDown, channel("green").buttonUp, channel("blue").buttonUp);

		Color edited = new Color(109, 36, 36);
		assertEquals(edited, swatches[3].getColor());
		assertEquals(edited, this.<JPanel>get("currentColour").getBackground());
		assertReadouts("3", "1", "1");
		// Only pixel 3 changes: pixel 4 shows the same 146 red but belongs to swatch 4, and the
		// source image keeps its 128.
		assertArrayEquals(new Color[] { RED, new Color(0, 182, 0), new Color(0, 36, 255), edited, RED146, RED },
				pixels(this.<BufferedImage>get("bi")));
		assertEquals(new Color(128, 0, 0), new Color(this.<ImageJPanel>get("origPanel").bi.getRGB(0, 1)));

		press(swatches[0], 1, 1);
		// Swatch 0 is already at red 7 and green 0, so these clicks hit the limits and change
		// nothing.
		click(channel("red").buttonUp, channel("green").buttonDown);
		assertEquals(RED, swatches[0].getColor());
		assertReadouts("7", "0", "0");
	}

	@Test
	public void zoomScalesDrawingAndPreviewClicks() throws Exception {
		choose(menu(0, 0), fiveColours());
		// Item 2 of Zoom is 3x, so the 3x2 image draws as 9x6.
		click(((JMenu) menu(1, 0)).getItem(2));
		ImageJPanel preview = get("previewPanel");
		BufferedImage drawn = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
		preview.paint(drawn.getGraphics());
		// (8, 5) lies in pixel (2, 1), pure red; (0, 3) lies in pixel (0, 1); x 9 is past the
		// right edge at 3x.
		assertEquals(RED.getRGB(), drawn.getRGB(8, 5));
		assertEquals(RED146.getRGB(), drawn.getRGB(0, 3));
		assertFalse(RED.getRGB() == drawn.getRGB(9, 5));

		// At 3x, (5, 4) is pixel (1, 1), the 140-red one of swatch 4.
		press(preview, 5, 4);
		assertSelected(4);
		// (10, 2) falls outside the 9-wide drawing, so the selection stays on swatch 4.
		press(preview, 10, 2);
		assertSelected(4);
	}

	@Test
	public void saveWritesEditedPreviewAsPng() throws Exception {
		choose(menu(0, 0), fiveColours());
		// Swatch 0 is selected after load, so red drops from level 7 to 6, that is 219, in both
		// pixels it owns.
		click(channel("red").buttonDown);
		Color[] preview = pixels(this.<BufferedImage>get("bi"));
		assertEquals(new Color(219, 0, 0), preview[0]);

		// A name with no extension gets .png appended.
		choose(menu(0, 1), new File(tmp.getRoot(), "out"));
		assertArrayEquals(preview, pixels(ImageIO.read(new File(tmp.getRoot(), "out.png"))));

		File upper = new File(tmp.getRoot(), "a.PNG");
		// An existing PNG extension in upper case is kept, with nothing appended.
		choose(menu(0, 1), upper);
		assertTrue(upper.exists());
		assertFalse(new File(tmp.getRoot(), "a.PNG.png").exists());

		// Saving into a folder that does not exist must fail with a message.
		String failed = choose(menu(0, 1), new File(tmp.getRoot(), "missing/out"));
		assertTrue(failed, failed.startsWith("Error, could not save"));
	}

	@Test
	public void testBitMappingPrintsBothRoundTrips() throws Exception {
		// System.out is swapped for a buffer and restored in finally, so a failure cannot leave it
		// redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			f.testBitMapping();
		} finally {
			System.setOut(out);
		}
		List<String> lines = Arrays.asList(bytes.toString().split("\\R"));
		assertTrue(lines.contains("128 -> 4 -> 146"));
		assertTrue(lines.contains("4 -> 146 -> 4"));
		// One line per 8-bit value, one per 3-bit level, plus one further line.
		assertEquals(256 + 1 + 8, lines.size());
	}

	private File fiveColours() throws Exception {
		// A 3x2 image: row 0 is red, green, blue; row 1 is 128 red, 140 red, pure red.
		return image(3, 0xff0000, 0x00c800, 0x1020f0, 0x800000, 0x8c0000, 0xff0000);
	}

	private static int[] shades(int n) {
		int[] rgb = new int[n];
		for (int i = 0; i < n; i++) {
			// Reds 0 to n-1 with green and blue zero, giving n distinct colours.
			rgb[i] = i << 16;
		}
		return rgb;
	}

	private File image(int width, int... rgb) throws Exception {
		// Pixels are laid out row-major, with height rgb.length / width, and alpha is forced
		// opaque.
		BufferedImage image = new BufferedImage(width, rgb.length / width, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < rgb.length; i++) {
			image.setRGB(i % width, i / width, 0xff000000 | rgb[i]);
		}
		File file = tmp.newFile();
		ImageIO.write(image, "png", file);
		return file;
	}

	private static Color[] pixels(BufferedImage image) {
		// Row-major like image(), so results compare directly with its input; Color(int) drops the
		// alpha byte.
		Color[] colors = new Color[image.getWidth() * image.getHeight()];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = new Color(image.getRGB(i % image.getWidth(), i / image.getWidth()));
		}
		return colors;
	}

	/**
	 * Selection shows as a border other than defaultBorder; exactly the swatch at index must have
	 * it.
	 */
	private void assertSelected(int index) throws Exception {
		Swatch[] swatches = this.<Swatches>get("swatches").swatches;
		for (int i = 0; i < 64; i++) {
			if (i == index) {
				assertNotSame("swatch " + i, swatches[i].defaultBorder, swatches[i].getBorder());
			} else {
				assertSame("swatch " + i, swatches[i].defaultBorder, swatches[i].getBorder());
			}
		}
	}

	private void assertReadouts(String red, String green, String blue) {
		assertEquals(Arrays.asList(red, green, blue), Arrays.asList(channel("red").readout.getText(),
				channel("green").readout.getText(), channel("blue").readout.getText()));
	}

	/**
	 * Turns the reflective checked exception into an AssertionError so this can be used inside
	 * expressions.
	 */
	private ChannelControl channel(String colour) {
		try {
			return get(colour + "ChannelControl");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Reads a private field of the frame by name; the cast is unchecked, so a wrong type fails
	 * only where the value is used.
	 */
	@SuppressWarnings("unchecked")
	private <T> T get(String name) throws Exception {
		Field field = MainJFrame.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(f);
	}

	private JMenuItem menu(int menu, int item) {
		return f.getJMenuBar().getMenu(menu).getItem(item);
	}

	/**
	 * Clicks the menu item, answers its file chooser with the file, and returns the text of the
	 * message that follows, dismissed, or null when none does.
	 */
	private String choose(final JMenuItem item, final File file) throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		// invokeLater rather than invokeAndWait: doClick blocks inside the modal chooser and any
		// following dialog, so the test thread must stay free to answer them. done becomes true
		// only once the click handler has returned.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				item.doClick();
				done.set(true);
			}
		});
		final JFileChooser chooser = await(JFileChooser.class, done);
		onEdt(new Runnable() {
			@Override
			public void run() {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		// If the handler returns without showing a dialog, done ends the wait with null.
		final JOptionPane pane = await(JOptionPane.class, done);
		if (pane == null) {
			return null;
		}
		click(find(pane, JButton.class));
		// Waits for the handler to return after the dismissal, so the caller sees its effects.
		await(null, done);
		return pane.getMessage().toString();
	}

	private static <T> T await(Class<T> type, AtomicBoolean done) throws InterruptedException {
		// Polls for about ten seconds, 1000 tries 10 ms apart. With a null type no windows are
		// scanned and only done is awaited. Only showing windows are searched, so disposed dialogs
		// from earlier steps are skipped.
		for (int i = 0; i < 1000; i++) {
			for (Window window : type == null ? new Window[0] : Window.getWindows()) {
				T found = window.isShowing() ? find(window, type) : null;
				if (found != null) {
					return found;
				}
			}
			if (done.get()) {
				return null;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for " + type);
	}

	/**
	 * Depth-first search returning the first match in component order, or null.
	 */
	private static <T> T find(Container root, Class<T> type) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void press(final Component c, final int x, final int y) throws Exception {
		onEdt(new Runnable() {
			@Override
			public void run() {
				// Sends a single press at (x, y) in c's own coordinates straight to c, with click
				// count 1.
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
			}
		});
	}

	private static void click(final AbstractButton... buttons) throws Exception {
		onEdt(new Runnable() {
			@Override
			public void run() {
				// All buttons are clicked in one event-thread task, in the order given.
				for (AbstractButton button : buttons) {
					button.doClick();
				}
			}
		});
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}
}
