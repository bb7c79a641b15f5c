/*
 * A Swing panel that stacks a bold number readout above "+" and "-" buttons, which step an integer
 * between the limits given to the constructor. Each accepted click first updates the readout
 * through setVal. It then passes the new value and this panel to the callback, so one listener can
 * serve several panels and tell them apart by identity.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ChannelControl extends JPanel {

	JButton buttonUp = new JButton();
	JButton buttonDown = new JButton();

	JLabel readout = new JLabel("0", JLabel.CENTER);
	
	/**
	 * Starts at 0. Only the button handlers check the limits; setVal stores its argument as given.
	 */
	int val;
	
	public void setVal(int i) {
		this.val = i;
		readout.setText(""+ val);
	}

	public ChannelControl(Color textCol, int lowLimit,
			int upperLimit, final ChannelControlCallback channelControlCallback) {
		readout.setForeground(textCol);
		readout.setFont(readout.getFont().deriveFont(14f).deriveFont(Font.BOLD));

		setBackground(Color.black);
		setOpaque(true);

		buttonUp.setText("+");
		buttonUp.setBackground(Color.black);
		buttonUp.setOpaque(true);

		buttonDown.setText("-");
		buttonDown.setBackground(Color.black);
		buttonDown.setOpaque(true);
				
		setLayout(new GridLayout(3 , 1));
		add(readout);
		add(buttonUp);
		add(buttonDown);

		final ChannelControl channelControl = this;
		buttonUp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// A click at a limit does nothing and fires no callback: with limits 0..7,
				// pressing "+" at 7 leaves 7.
				if (val < upperLimit) {
					val++;
					setVal(val);
					channelControlCallback.setVal(channelControl, val);
				}
			}
		});
		buttonDown.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (val > lowLimit) {
					val--;
					setVal(val);
					channelControlCallback.setVal(channelControl, val);
				}
			}
		});
	}
}
