package com.zentatec.main.core.server;

/**
 * <code>PacketRequest</code> is implemented by all 'packet request' type
 * requets, everywhere where a block will contain a packet number and a
 * 'STOP' packet will contain that info as well.
 * <p>
 */
public interface PacketRequest {
	
	/**
	 * @return current index of this packet
	 */
	int getPacketIndex();

}
