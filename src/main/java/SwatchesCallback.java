/**
 * Receives the swatch that was chosen, including swatch 0 after each load.
 */
interface SwatchesCallback {
	void setColour(Swatch swatch);
}
