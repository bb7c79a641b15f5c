/*
 * A panel that paints a loaded image at its top-left corner, over a grey background, scaled by the
 * shared MainJFrame.zoom factor.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

class ImageJPanel extends JPanel {
	BufferedImage bi = null;
	
	public ImageJPanel() {
		setBackground(new Color(128, 128, 128));
	}

	/**
	 * This does not repaint; the caller repaints afterwards.
	 */
	public void loadImage(BufferedImage bi) {
		this.bi = bi;
	}
	
	@Override
	public void paintComponent(final Graphics g) {
		super.paintComponent(g);

		if (bi != null) {
			g.drawImage(bi, 0, 0, bi.getWidth(null) * MainJFrame.zoom, bi.getHeight(null) * MainJFrame.zoom, null);
		}
	}
}
