/*
 * A strip of 64 swatches in two rows of 32 that turns loaded pixels into a palette and converts
 * channels between 8-bit and 3-bit values. A load groups pixels by exact colour and records, for
 * each swatch, the sample indices it covers. It also records, for each pixel index, its swatch,
 * and it quantises the samples in place. Clicks on a tile, or on a mapped pixel via
 * selectFromPixelPos, go to the callback, and MainJFrame's callback calls select back to move the
 * highlight.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

class Swatches extends JPanel {
	Swatch[] swatches = new Swatch[64];
	SwatchesCallback swatchesCallback;
	/**
	 * Keyed by pixel index (sample index / 4), unlike Swatch positions. It is null until the first
	 * load.
	 */
	HashMap<Integer, Swatch> pixelPosToSwatch;

	public Swatches(final SwatchesCallback swatchesCallback) {
		setBackground(Color.black);
		setOpaque(true);
		this.swatchesCallback = swatchesCallback;
		setLayout(new GridLayout(2, 32));
		for (int i = 0; i < swatches.length; i++) {
			swatches[i] = new Swatch(i, Color.black);
			add(swatches[i]);

			swatches[i].addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					Swatch source = (Swatch) me.getSource();
					swatchesCallback.setColour(source);
				}
			});
		}
	}

	private void deselectAll() {
		for (int i = 0; i < swatches.length; i++) {
			swatches[i].deselect();
		}
	}

	/**
	 * Snaps each channel to the nearest of eight levels; for example, 200 becomes 5 and then 182.
	 */
	public static Color megadriveifyColor(Color c) {
		int newRed = convert3bitTo8bit(convert8bitTo3bit(c.getRed()));
		int newGreen = convert3bitTo8bit(convert8bitTo3bit(c.getGreen()));
		int newBlue = convert3bitTo8bit(convert8bitTo3bit(c.getBlue()));
		return new Color(newRed, newGreen, newBlue);
	}
	
	/** convert an 8 bit (0-255) number to a 3 bit (0-7) number */
	public static int convert8bitTo3bit(int val8bit) {
		// Divides by 255/7 and rounds: 0..18 give 0, 19..54 give 1, and 255 gives exactly 7.
		return (int)Math.round(val8bit / 36.42857142857143d);
	}
	
	/** convert a 3 bit (0-7) number to an 8 bit (0-255) number */
	public static int convert3bitTo8bit(int val3bit) {
		// The eight resulting levels are 0, 36, 73, 109, 146, 182, 219 and 255.
		return (int)Math.round(val3bit * 36.42857142857143);
	}	

	public void initSwatchesFromPixels(int[] pixels) {
		// This reset stops a second load from keeping colours or positions from the first.
		for (int i = 0; i < swatches.length; i++) {
			swatches[i].setColour(Color.black);
			swatches[i].getPixelPositions().clear();
		}
		pixelPosToSwatch = new HashMap<Integer, Swatch>();
		int foundCols = 0;
		Map<Color, Swatch> colorToSwatch = new HashMap<Color, Swatch>();
		int pixelCount = 0;
		for (int sampleIndex = 0; sampleIndex < pixels.length; sampleIndex += 4) {
			int r = pixels[sampleIndex];
			int g = pixels[sampleIndex + 1];
			int b = pixels[sampleIndex + 2];
			Color c = new Color(r, g, b);
			Swatch swatch = colorToSwatch.get(c);
			if (swatch == null) {
				// Takes the next free slot. The precondition is at most 64 distinct colours, which
				// isValid checks before loading.
				swatch = swatches[foundCols++];
				swatch.addPixelPos(sampleIndex);
				// Grouping uses the raw colour but the swatch stores the quantised one, so two raw
				// colours that quantise alike still get separate swatches.
				swatch.setColour(c);
				colorToSwatch.put(c, swatch);
			} else {
				swatch.addPixelPos(sampleIndex);
			}
			pixelPosToSwatch.put(pixelCount++, swatch);
			// might as well megadriveify at this point:
			pixels[sampleIndex] = convert3bitTo8bit(convert8bitTo3bit(pixels[sampleIndex]));
			pixels[sampleIndex + 1] = convert3bitTo8bit(convert8bitTo3bit(pixels[sampleIndex + 1]));
			pixels[sampleIndex + 2] = convert3bitTo8bit(convert8bitTo3bit(pixels[sampleIndex + 2]));
		}
		// Selects the first swatch, which through MainJFrame also sets currentSwatch; with an
		// empty pixel array, that swatch stays black.
		swatchesCallback.setColour(swatches[0]);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
	}

	public void selectFromPixelPos(int pixelPos) {
		Swatch swatch = pixelPosToSwatch.get(pixelPos);
		swatchesCallback.setColour(swatch);
	}

	public void select(Swatch swatch) {
		deselectAll();
		swatch.select();
	}
}
