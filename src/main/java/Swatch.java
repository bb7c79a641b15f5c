/*
 * A colour tile in the swatch strip that records which preview samples use its colour. Every
 * colour it stores passes through Swatches.megadriveifyColor, so each channel holds one of eight
 * levels. The single-channel setters rebuild the colour while keeping the other two channels.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

class Swatch extends JPanel {
	int index;
	/**
	 * Sample indices into MainJFrame's pixel array. The getter returns this live list, which
	 * Swatches clears on each load.
	 */
	List<Integer> pixelPositions = new ArrayList<Integer>();
	private Color color;
	Border defaultBorder = BorderFactory.createRaisedBevelBorder();

	public Swatch(int index, Color c) {
		this.setBorder(defaultBorder);
		this.index = index;
		setColour(c);
	}

	public void addPixelPos(int pixelPos) {
		pixelPositions.add(pixelPos);
	}

	public List<Integer> getPixelPositions() {
		return pixelPositions;
	}

	public void setColour(Color c) {
		color = Swatches.megadriveifyColor(c);
		setBackground(color);
	}

	public Color getColor() {
		return color;
	}

	public void setRed(int val8bit) {
		setColour(new Color(val8bit, color.getGreen(), color.getBlue()));
	}

	public void setGreen(int val8bit) {
		setColour(new Color(color.getRed(), val8bit, color.getBlue()));
	}

	public void setBlue(int val8bit) {
		setColour(new Color(color.getRed(), color.getGreen(), val8bit));
	}

	public void deselect() {
		setBorder(defaultBorder);
	}

	/**
	 * Builds a new compound border on each call; deselect returns to the shared raised bevel.
	 */
	public void select() {
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createLineBorder(Color.white)));
	}
}
