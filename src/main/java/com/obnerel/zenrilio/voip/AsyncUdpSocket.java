/*
 * Wraps a DatagramSocket so a background thread receives datagrams and passes each to an
 * AsyncUdpSocketDelegate, while sends happen on the calling thread. Callers bind first, then begin
 * receiving and send. close stops the receive loop and releases the socket. Send and receive
 * errors are swallowed.
 */
package com.obnerel.zenrilio.voip;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class AsyncUdpSocket {
	private DatagramSocket _socket;
	private AsyncUdpSocketDelegate _delegate;
	private String _host;
	private volatile boolean _mustlisten;
	
	public AsyncUdpSocket(AsyncUdpSocketDelegate delegate) throws SocketException{
		_delegate = delegate;		
		// Created unbound so that bindToPort can choose the local port later.
		_socket = new DatagramSocket(null);
	}
	
	/// <summary>
	/// Binds to port.
	/// </summary>
	/// <param name="port"></param>
    public void bindToPort(int port) throws SocketException {
    	// The socket is null only after close. A new one is then opened already bound, so the
    	// isBound check skips a second bind. Port 0 picks a free ephemeral port.
    	if (_socket == null)
    		_socket = new DatagramSocket(port);
    	if (!_socket.isBound())
    		_socket.bind(new InetSocketAddress(port));    	
    }
    
    /// <summary>
    /// Begins receiving.
    /// </summary>
    public void beginReceiving() {
    	_mustlisten = true;
  
    	new Thread(new Runnable() {
    		
    	     public void run() {
	    		// One 512-byte array serves every datagram, and longer datagrams are truncated.
	    		// The delegate runs on this thread and must copy what it keeps before the next
	    		// receive overwrites the array.
	    		byte[] bytes = new byte[512];
	    		while (_mustlisten){
	    			try{
	    				DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
		    			_socket.receive(packet); 	    			
		    			_delegate.didReceiveData(packet.getData(), packet.getLength(), packet.getAddress());
	    			}
	    			catch (Exception ex){	    		
	    			}
	    		}
    	     }
    	}).start(); 
    }
    
    /// <summary>
    /// Sends the data.
    /// </summary>
    /// <param name="bytes">Bytes.</param>
    /// <param name="host">Host.</param>
    /// <param name="port">Port.</param>
    public void sendData(byte[] bytes, String host, int port) {
    	try {
    		// The host is resolved on every send. If resolving or sending fails, the datagram is
    		// dropped silently.
    		InetAddress address = InetAddress.getByName(host);
    		DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
    		_socket.send(packet);
    	}
    	catch (Exception ex){ 
    	}
    }  
    
    public void close(){    	
    	_mustlisten = false; 
    	if (_socket != null) {
    		_socket.close();
		    _socket = null;
    	}
    }
}
