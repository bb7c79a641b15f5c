/**
 * Receives a new value together with the ChannelControl that produced it.
 */
interface ChannelControlCallback {
	void setVal(ChannelControl source, int val);
}
