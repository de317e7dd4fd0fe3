/*
 * Runs one voice call over UDP to a fixed server, framing every packet as a 10-byte call id, a
 * 4-byte little-endian operation code, a payload and a terminator. Outgoing calls send operation 0
 * ("connect"), answering sends 1 ("accept"), and hanging up sends -1 ("endCall"). Microphone
 * chunks from AudioUnit go out as operation 2. Replies arrive on the socket's receive thread
 * through didReceiveData. That thread turns them into status changes for the
 * AudioControllerDelegate, into starting or stopping audio, or into played audio. A call id must
 * be set by requestOutGoingCall or reportIncomingCall before any message is built.
 */
package com.obnerel.zenrilio.voip;

import android.annotation.SuppressLint;
import android.util.Log;

import com.obnerel.zenrilio.application.ZenriLioApplication;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/// <summary>
/// Audio call controller.
/// </summary>
public class AudioCallController implements AsyncUdpSocketDelegate
{
	/**
	 * Holds "connecting", "connected" or "disconnected". Only the "connected" and "disconnected"
	 * values are passed to the delegate.
	 */
	String _status;
	UUID _uuid;
	/**
	 * Only the first 10 bytes are copied into each header, so this must hold at least 10 bytes or
	 * constructMessage throws.
	 */
	byte[] _uuidData;
	String _uuidStr;
	String _type; 
    String _number; 
    String _name; 
     	
    AudioUnit _audioUnit;
    
    AudioControllerDelegate _delegate; 
    
    public void setDelegate(AudioControllerDelegate delegate){
        _delegate = delegate;
    }
 
    String _serverIP; 
    int _serverPort; 
    AsyncUdpSocket _socket; 
    byte[] _messageTerminator;
    
    /**
     * Invoked on AudioUnit's recorder thread for every captured chunk, sending it immediately as
     * operation 2.
     */
    AudioUnit.RecorderCallback recorderCallback = new AudioUnit.RecorderCallback() {
		
		@Override
		public void recording(byte[] buffer) {
			byte[] sendBuffer = constructMessage(2, buffer);		
			_socket.sendData(sendBuffer, _serverIP , _serverPort); 						
		}
	};
    
    /// <summary>
    /// Initializes a new instance of the <see cref="AudioCallController"/> class.
    /// </summary>
    public AudioCallController() throws SocketException {
        _serverIP = ZenriLioApplication.getInstance().getHost(); 
        // All traffic, both sent and accepted, goes to this host and port. isFromServer drops
        // datagrams from any other address.
        _serverPort = 3478; 
        _socket = new AsyncUdpSocket(this); 
        _messageTerminator = "\r\n\013\012".getBytes(); 
        _audioUnit = new AudioUnit(recorderCallback);
    }
    

    @SuppressLint("NewApi")
	public RequestOutGoingCallResult requestOutGoingCall(String number, String name) throws SocketException{  
        _uuid = UUID.randomUUID();
        // UUID.toString always has 36 characters, so the first 10 fill the header exactly.
        _uuidStr = _uuid.toString().substring(0, 10);
        _uuidData = _uuidStr.getBytes(); 
        _status = "connecting"; 

        _type = "outgoing"; 
        _number = number; 
        _name = name; 

        
        // Binding and receiving start before the connect message goes out, so the server's reply
        // on this port is not missed.
        _socket.bindToPort(0); 
        _socket.beginReceiving(); 

        byte[] sendBuffer = constructMessage(0, "connect".getBytes()); 
		_socket.sendData(sendBuffer, _serverIP , _serverPort); 
        // Only the call id is meaningful in the result; host and port are always "" and 0.
        return new RequestOutGoingCallResult(_uuidStr,"",0);

    }

    /// <summary>
    /// Requests the end call.
    /// </summary>
    public void requestEndCall(){      
    	// The message must be sent before close, because close sets the socket to null.
    	byte[] sendBuffer = constructMessage(-1, "endCall".getBytes()); 
        _socket.sendData(sendBuffer, _serverIP , _serverPort);
        _socket.close(); 
        _audioUnit.stopAudio(); 
    }

	/// <summary>
	/// Reports the incoming call.
	/// </summary>
	/// <param name="uuid">Uuid.</param>
	/// <param name="number">Number.</param>
	/// <param name="name">Name.</param>
	/// <param name="ipAddress">IP address.</param>
	/// <param name="port">Port.</param>
    public void reportIncomingCall(String uuid, String number, String name, String ipAddress, int port){
        _uuid = UUID.randomUUID(); 
        // The caller's id is used as given; it must be at least 10 bytes long, because every
        // header copies 10 bytes.
        _uuidStr = uuid; 
        _uuidData = uuid.getBytes(); 
        _status = "connecting"; 
                        
        _type = "incoming"; 
        _number = number; 
        _name = name; 

        try{
	        _socket.bindToPort(0); 
	        _socket.beginReceiving(); 
        }
        catch(Exception ex){
        	// If binding or receiving fails, the socket is closed; later sends then find no socket
        	// and are dropped.
        	_socket.close();
        }
    }

    /// <summary>
    /// Starts the incoming call.
    /// </summary>
    public void startIncomingCall(){
    	// Audio starts locally right away, without waiting for any reply.
    	byte[] sendBuffer = constructMessage(1, "accept".getBytes()); 
        _socket.sendData(sendBuffer, _serverIP , _serverPort);
        _audioUnit.startAudio(); 
    }

    /// <summary>
    /// Deconstructs the message.
    /// </summary>
    /// <param name="buffer">Buffer.</param>
    /// <param name="len">Received length.</param>
    public MessageReturnType deconstructMessage(byte[ ] buffer, int len) {         
        try
        { 
            // The call id in bytes 0 to 9 is never checked; only the operation code is read. For
            // example, the bytes FF FF FF FF give -1.
            int operation = ByteBuffer.wrap(Arrays.copyOfRange(buffer, 10, 14)).order(ByteOrder.LITTLE_ENDIAN).getInt(); 
                     
            // The payload runs from byte 14 up to the start of the terminator. A datagram too
            // short for header plus terminator makes copyOfRange throw, which is caught and
            // returns null.
            byte[] message = Arrays.copyOfRange(buffer, 14, len - _messageTerminator.length); 
            return new MessageReturnType(operation, message);
        }
        catch (Exception e){ 
            e.printStackTrace();
            return null; 
        } 
    }

    /// <summary>
    /// Constructs the message.
    /// </summary>
    /// <param name="operation">Operation.</param>
    /// <param name="buffer">Buffer.</param>
    public byte[] constructMessage(int operation, byte[] buffer){ 
    	
        // Little-endian order puts the low byte first: operation 2 becomes 02 00 00 00.
        byte[] operationBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(operation).array(); 
         
        // For example, the 7-byte "connect" payload fills bytes 14 to 20, and the terminator
        // begins at byte 21.
        byte[] sendBuffer = new byte[(buffer.length + 14) + _messageTerminator.length]; 
          
        System.arraycopy(_uuidData, 0, sendBuffer, 0, 10);
                                
        System.arraycopy(operationBuffer, 0, sendBuffer, 10, 4);
                         
        System.arraycopy(buffer, 0, sendBuffer, 14, buffer.length); 
                         
        System.arraycopy(_messageTerminator, 0, sendBuffer, (buffer.length + 14), _messageTerminator.length); 
        return sendBuffer; 
    }
    

	@Override
	public void didReceiveData(final byte[]  theData, final int theLength, InetAddress address) {	
		// Runs on the socket's receive thread, so the delegate callbacks below also run off the UI
		// thread.
		if (!isFromServer(address))
			return;
		int operation; 
		MessageReturnType message = deconstructMessage(theData, theLength);       
		if (message == null)
			return;
		operation = message.getOperation(); 
		if (operation == 0)
			Log.i("Audio", "didReceiveData: " + new String(message.getMessage()));			
		else if (operation == -1)
		{      
			// On a remote hang-up the delegate is notified first, then the socket is closed, which
			// also ends the receive loop after this method returns.
			_status = "disconnected"; 
			_delegate.onStatusChanged(_status, null);            
			_socket.close(); 
			_audioUnit.stopAudio(); 
		}
		else if (operation == 1)
		{             
			// AudioUnit.addToBuffer needs startAudio to have run first, which this branch does for
			// outgoing calls.
			_status = "connected"; 
			_delegate.onStatusChanged(_status, null); 
			_audioUnit.startAudio(); 
		}
		else if (operation == 2)
			_audioUnit.addToBuffer(message.getMessage());
		else if (message.getOperation() == _serverPort)
			Log.i("Audio", "didReceiveData: " + new String(message.getMessage()));
	}

	private boolean isFromServer(InetAddress address) {
		// Every call resolves the server name again and accepts any of its addresses. If
		// resolution fails, every datagram is rejected.
		if (address == null || _serverIP == null)
			return false;
		try {
			for (InetAddress serverAddress : InetAddress.getAllByName(_serverIP)) {
				if (serverAddress.equals(address))
					return true;
			}
		}
		catch (UnknownHostException e) {
		}
		return false;
	}
    
	



	/**
	 * Plain value holder for what requestOutGoingCall hands back to the activity.
	 */
	public class RequestOutGoingCallResult{
		
		private String _uuid;
		private String _host;
		private int _port;
		
		/**
		 * @return the _uuid
		 */
		public String getUuid() {
			return _uuid;
		}
		/**
		 * @param _uuid the _uuid to set
		 */
		public void setUuid(String _uuid) {
			this._uuid = _uuid;
		}
		/**
		 * @return the _host
		 */
		public String getHost() {
			return _host;
		}
		/**
		 * @param _host the _host to set
		 */
		public void setHost(String _host) {
			this._host = _host;
		}
		/**
		 * @return the _port
		 */
		public int getPort() {
			return _port;
		}
		/**
		 * @param _port the _port to set
		 */
		public void setPort(int _port) {
			this._port = _port;
		} 
		
		public RequestOutGoingCallResult(String uuid, String host, int port){
			_uuid = uuid;
			_host = host;
			_port = port;
		}
	}
	
	
	/**
	 * Parsed datagram: the operation code and a copy of the payload without header or terminator.
	 */
	public class MessageReturnType{
		private int _operation;
		private byte[] _message;
		/**
		 * @return the _operation
		 */
		public int getOperation() {
			return _operation;
		}
		/**
		 * @param _operation the _operation to set
		 */
		public void setOperation(int _operation) {
			this._operation = _operation;
		}
		/**
		 * @return the _message
		 */
		public byte[] getMessage() {
			return _message;
		}
		/**
		 * @param _message the _message to set
		 */
		public void setMessage(byte[] _message) {
			this._message = _message;
		}
		
		public MessageReturnType(int operation, byte[] message){
			_operation = operation;
			_message = message;
		}
	}
}
