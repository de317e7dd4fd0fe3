package com.obnerel.zenrilio.voip;

import java.net.InetAddress;

/// <summary>
/// Async UDP socket interface.
/// </summary>
public interface AsyncUdpSocketDelegate {
	/// <summary>
	/// Raises the data received event.
	/// </summary>
	/// <param name="theData">The data.</param>
	/// <param name="theLength">length.</param>
	/// <param name="address">address.</param>
	public void didReceiveData(final byte[]  theData, final int theLength, final InetAddress address);
}
