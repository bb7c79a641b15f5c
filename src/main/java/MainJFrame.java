/*
 * Main window of a palette editor. File > Load checks an image, shows it twice side by side and
 * fills a 64-slot swatch strip from its colours. Choosing a swatch, by its tile or by clicking the
 * preview, loads its colour into three 0-7 channel controls. Stepping a channel recolours that
 * swatch and rewrites every preview pixel the swatch owns. The frame is the callback target for
 * both Swatches and the channel controls, and it keeps the preview image, its raster and a flat
 * sample array in step: edits go into the array, and the whole array is written back to the raster
 * before repainting.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MainJFrame extends JFrame implements SwatchesCallback, ChannelControlCallback {

	/**
	 * Static, so ImageJPanel painting and the preview click handler use the same scale; clicks are
	 * divided by it to map back to image pixels.
	 */
	public static int zoom = 2;
	
	/**
	 * origPanel shows the image as read from the file; previewPanel shows the separate copy whose
	 * raster is edited.
	 */
	private ImageJPanel origPanel;
	private ImageJPanel previewPanel;

	private JPanel currentColour;
	private Swatches swatches;
	private ChannelControl redChannelControl;
	private ChannelControl greenChannelControl;
	private ChannelControl blueChannelControl;
	/**
	 * The swatch that the channel controls edit. It is first set when a load selects swatch 0, so
	 * it is null only while the controls are still hidden.
	 */
	private Swatch currentSwatch;

	private BufferedImage bi;
	
	/**
	 * Preview samples, four per pixel, with the first three read as red, green and blue. Swatch
	 * pixel positions index into this array.
	 */
	private int[] pixels;
	
	private WritableRaster wr;
	
	private JPanel controls;
	
	/**
	 * Changes the scale for both panels and the click mapping. No reload is needed, because
	 * painting scales the image each time.
	 */
	public void setZoom(int zoom) {
		MainJFrame.zoom = zoom;
		repaint();
	}
	
	/**
	 * Prints the round trip of each 0-255 value through 3 bits and back, then of each 0-7 value,
	 * e.g. 128 -> 4 -> 146 and 4 -> 146 -> 4.
	 */
	public void testBitMapping() {
		for (int i = 0; i < 256; i++) {
			int mapping = Swatches.convert8bitTo3bit(i);
			int mappingBack = Swatches.convert3bitTo8bit(mapping);
			System.out.println(i + " -> " + mapping + " -> " + mappingBack);
		}
		System.out.println();
		for (int i = 0; i < 8; i++) {
			int mapping = Swatches.convert3bitTo8bit(i);
			int mappingBack = Swatches.convert8bitTo3bit(mapping);
			System.out.println(i + " -> " + mapping + " -> " + mappingBack);
		}	
	}

	public MainJFrame() {
		try {
	        // A look-and-feel failure is only logged, and the window still opens with the default
	        // look.
	        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.err.println(e);
        }

        initUI();
	}

	public final void initUI() {
		JMenuBar menubar = new JMenuBar();

		JMenu file = new JMenu("File");
		file.setMnemonic(KeyEvent.VK_F);

		JMenuItem load = new JMenuItem("Load");
		load.setMnemonic(KeyEvent.VK_L);
		file.add(load);
		final MainJFrame frame = this;
		load.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				JFileChooser fileopen = new JFileChooser();
				fileopen.setCurrentDirectory(new File(System.getProperty("user.dir")));
				int ret = fileopen.showDialog(frame, "Open file");

				if (ret == JFileChooser.APPROVE_OPTION) {
					File file = fileopen.getSelectedFile();

					BufferedImage origBi = null;
					BufferedImage previewBi = null;
					try {
						// This first read is only for validation. The two further reads give the
						// original and preview panels independent images, so edits to the preview
						// raster never show in the original.
						BufferedImage bi = ImageIO.read(file);
						// ImageIO gives null for a file that no reader recognises.
						if (bi != null && isValid(bi)) {
							origBi = ImageIO.read(file);
							previewBi = ImageIO.read(file);
							initBi(origBi, previewBi);
							// The controls stay hidden until an image loads, so no channel or
							// swatch edit can happen before pixels, wr and currentSwatch exist.
							controls.setVisible(true);
						} else {
							JOptionPane.showMessageDialog(frame, "Error, invalid input image. Must be 32 bit, but 64 cols max.");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		JMenuItem save = new JMenuItem("Save");
		save.setMnemonic(KeyEvent.VK_S);
		file.add(save);
		save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				JFileChooser filesave = new JFileChooser();
				filesave.setCurrentDirectory(new File(System.getProperty("user.dir")));
				FileFilter filter = new FileNameExtensionFilter(".png files", "png");

				filesave.addChoosableFileFilter(filter);
				int ret = filesave.showDialog(frame, "Save file");

				if (ret == JFileChooser.APPROVE_OPTION) {
					File file = filesave.getSelectedFile();
					try {
						String fileString = file.getPath();
						// Forces a .png name: "out" becomes "out.png", while "Out.PNG" is kept as
						// it is.
						if(!fileString.toLowerCase().endsWith(".png")) {
							fileString += ".png";
							file = new File(fileString);
						}
						// Writes the edited preview image, not the original.
						ImageIO.write(bi, "png", file);
					} catch (IOException | IllegalArgumentException e) {
						// IllegalArgumentException: nothing loaded yet to save.
						e.printStackTrace();
						JOptionPane.showMessageDialog(frame, "Error, could not save " + file + ".");
					}
				}
			}
		});
		
		JMenu view = new JMenu("View");
		view.setMnemonic(KeyEvent.VK_V);
		JMenu zoom = new JMenu("Zoom");
		view.add(zoom);
		final JMenuItem oneZoom = new JMenuItem("1x");
		final JMenuItem twoZoom = new JMenuItem("2x");
		final JMenuItem threeZoom = new JMenuItem("3x");
		final JMenuItem fourZoom = new JMenuItem("4x");
		zoom.add(oneZoom);
		zoom.add(twoZoom);
		zoom.add(threeZoom);
		zoom.add(fourZoom);
		oneZoom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				frame.setZoom(1);
			}
		});
		twoZoom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				frame.setZoom(2);
			}
		});
		threeZoom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				frame.setZoom(3);
			}
		});
		fourZoom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				frame.setZoom(4);
			}
		});
		
		menubar.add(file);
		menubar.add(view);
		setJMenuBar(menubar);

		setTitle("Megadrive Palette Tweaker");
		setSize(1024, 768);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		setLayout(new BorderLayout());
		
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new GridLayout(1, 2));
		contentPanel.setOpaque(true);

		origPanel = new ImageJPanel();
		previewPanel = new ImageJPanel();
		add(contentPanel, BorderLayout.CENTER);
		contentPanel.add(origPanel);
		contentPanel.add(previewPanel);

		controls = new JPanel();
		add(controls, BorderLayout.SOUTH);
		controls.setVisible(false);
		controls.setBackground(Color.black);
		
		JPanel buttons = new JPanel();
		buttons.setOpaque(true);
		controls.setLayout(new BorderLayout());
		controls.add(buttons, BorderLayout.WEST);
		buttons.setPreferredSize(new Dimension(125, 3 * 34));
		
		currentColour = new JPanel();
		currentColour.setBackground(Color.BLUE);
		currentColour.setPreferredSize(new Dimension(125, 32));
		
		buttons.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		buttons.add(currentColour, gbc);

		JPanel channelControls = new JPanel();
		channelControls.setLayout(new GridLayout(1, 3));
		// Each channel runs from 0 to 7, the 3-bit range that Swatches converts to and from 8-bit
		// values.
		redChannelControl = new ChannelControl(Color.red, 0, 7, this);
		greenChannelControl = new ChannelControl(Color.green, 0, 7, this);
		blueChannelControl = new ChannelControl(Color.blue, 0, 7, this);
		channelControls.add(redChannelControl);
		channelControls.add(greenChannelControl);
		channelControls.add(blueChannelControl);
		channelControls.setBackground(Color.black);
		
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.gridx = 0;
		gbc.gridy = 1;
		buttons.add(channelControls, gbc);
		
		swatches = new Swatches(this);
		controls.add(swatches, BorderLayout.CENTER);
	}

	/**
	 * Accepts a 32-bit RGBA image, 8 bits a sample, with at most 64 distinct colours, one per swatch.
	 */
	protected boolean isValid(BufferedImage bi) {
		// The colour model is checked before the pixel scan, so the four-samples-per-pixel buffer
		// below matches the raster.
		ColorModel cm = bi.getColorModel();
		ColorSpace cs = cm.getColorSpace();
		if (cs.getType() != ColorSpace.TYPE_RGB || cs.getNumComponents() != 3 || cm.getNumComponents() != 4
				|| cm.getPixelSize() != 32) {
			return false;
		}
		WritableRaster wr = bi.getRaster();
		int[] pixels = new int[bi.getWidth() * 4 * bi.getHeight()];
		wr.getPixels(0, 0, bi.getWidth(), bi.getHeight(), pixels);

		// Alpha is ignored, so two pixels that differ only in transparency count as one colour.
		// The limit of 64 matches the swatch array, which initSwatchesFromPixels fills with one
		// slot per new colour.
		Set<Color> foundColsSet = new HashSet<Color>();
		int foundCols = 0;
		for (int i = 0; i < pixels.length; i += 4) {
			int r = pixels[i];
			int g = pixels[i + 1];
			int b = pixels[i + 2];
			Color c = new Color(r, g, b);
			if (!foundColsSet.contains(c)) {
				foundColsSet.add(c);
				// Returns on the 65th distinct colour without scanning further.
				if (++foundCols > 64) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Requires an image that passed isValid, because swatch slots are taken one per distinct
	 * colour. It reads the preview samples, lets Swatches group and quantise them in place, writes
	 * them back, then installs both images and the click handler. It always returns true.
	 */
	protected boolean initBi(BufferedImage origBi, BufferedImage previewBi) {
		this.bi = previewBi;
		pixels = new int[origBi.getWidth() * 4 * origBi.getHeight()];
		wr = bi.getRaster();

		int width = bi.getWidth();
		int height = bi.getHeight();
		wr.getPixels(0, 0, width, height, pixels);

		swatches.initSwatchesFromPixels(pixels);
		// Without this write-back, the preview would keep its unquantised colours until the first
		// channel edit.
		wr.setPixels(0, 0, width, height, pixels);

		origPanel.loadImage(origBi);
		previewPanel.loadImage(previewBi);

		// Replaces the listener of an earlier load.
		for (MouseListener listener : previewPanel.getMouseListeners()) {
			previewPanel.removeMouseListener(listener);
		}
		previewPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				// Example at zoom 2: a click at (10, 7) maps to pixel (5, 3). With a 40-pixel-wide
				// image, pixelPos is then 3 * 40 + 5 = 125, which is a pixel index, not a sample
				// index.
				int x = me.getX() / zoom;
				int y = me.getY() / zoom;
				// ignore clicks outside the image
				if (x >= bi.getWidth() || y >= bi.getHeight()) {
					return;
				}
				int pixelPos = y * bi.getWidth() + x;
				swatches.selectFromPixelPos(pixelPos);
			}
		});
		repaint();
		
		return true;
	}
	
	public static void main(String[] args) {
        // Builds and shows the window on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainJFrame frame = new MainJFrame();
                frame.setVisible(true);
            }
        });
    }

	@Override
	public void setColour(Swatch swatch) {
		// Called when a tile or a preview pixel is chosen, and by Swatches after a load. It moves
		// the highlight and loads the swatch's stored, already quantised colour into the controls,
		// whose setVal fires no callback.
		swatches.select(swatch);
		Color c = swatch.getColor();
		// Example: a stored red of 146 gives 146 / 36.43 = 4.01, which rounds to 4, so the red
		// control shows 4.
		int r = Swatches.convert8bitTo3bit(c.getRed());
		int g = Swatches.convert8bitTo3bit(c.getGreen());
		int b = Swatches.convert8bitTo3bit(c.getBlue());
		redChannelControl.setVal(r);
		greenChannelControl.setVal(g);
		blueChannelControl.setVal(b);
		currentColour.setBackground(swatch.getBackground());
		currentSwatch = swatch;
	}

	@Override
	public void setVal(ChannelControl source, int val) {
		// Only the firing control's channel changes. Swatch.setColour then quantises the whole
		// colour again, which leaves already quantised values as they are.
		int val8bit = Swatches.convert3bitTo8bit(val);
		if (source == redChannelControl) {
			currentSwatch.setRed(val8bit);
		} else if (source == greenChannelControl) {
			currentSwatch.setGreen(val8bit);
		} else if (source == blueChannelControl) {
			currentSwatch.setBlue(val8bit);
		}
		Color currentCol = currentSwatch.getColor();
		currentColour.setBackground(currentCol);
		int red = currentCol.getRed();
		int green = currentCol.getGreen();
		int blue = currentCol.getBlue();
		// Positions are sample indices, which are multiples of 4, so pixelPos, +1 and +2 are the
		// red, green and blue samples; alpha is left alone.
		for(Integer pixelPos : currentSwatch.getPixelPositions()) {
			pixels[pixelPos] = red;
			pixels[pixelPos + 1] = green;
			pixels[pixelPos + 2] = blue;
		}
		// Writes back the whole array, not just this swatch's pixels.
		wr.setPixels(0, 0, bi.getWidth(), bi.getHeight(), pixels);
		repaint();
	}
}
