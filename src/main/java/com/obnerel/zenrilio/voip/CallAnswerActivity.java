/*
 * Shows the call screen for one incoming or outgoing call and drives an AudioCallController for
 * it. onCreate reads the call extras and either reports an incoming call, leaving Accept and
 * Reject visible, or starts an outgoing call and animates "Connecting". User buttons and the
 * controller's delegate callbacks both go through setStatus. setStatus updates the UI, starts the
 * timers and checks microphone permission. Controller callbacks arrive on the socket thread, so
 * those branches post their UI work with runOnUiThread. Ending or rejecting sends the hang-up
 * message and finishes the activity.
 */
package com.obnerel.zenrilio.voip;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrilio.securitysystems.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/// <summary>
/// Call answer activity.
/// </summary>
public class CallAnswerActivity extends Activity implements AudioControllerDelegate{

	// Status flags .
	private final int INCOMING_CALL_STARTED = 1;
	private final int OUTGOING_CALL_STARTED = 2;
	private final int ENDING_INCOMING_CALL = 3;
	private final int ACCEPTED_INCOMING_CALL = 4;
	private final int OUTGOING_CALL_ACCEPTED = 5;
	private final int CALL_ENDED = 6;

	TextView txtStatus;
	TextView txtName;
	TextView txtTime;
	RelativeLayout cntOnCall;
	RelativeLayout cntBeforeCall;
	ImageButton btnEnd;
	ImageButton btnAccept;
	ImageButton btnReject;
	
	private boolean stopCall;
	
	/***
	 * type, mobileNumber, name, ipAddress, port, uuid
	 */
	private String _type;
	private String _mobileNumber;
	private String _name;
	private String _ipAddress;
	private int _port;
	private String _uuid;

	
	AudioCallController _audioCallController;
	
	private boolean started ;
	private Ringtone ringtone; 
	
	/**
	 * The last value passed to setStatus; onStart rings only while it is INCOMING_CALL_STARTED.
	 */
	private int _status;
	/**
	 * Each TimerTask can be scheduled only once, so each timer-starting status may happen at most
	 * once per activity.
	 */
	Timer _timeCounter;
	TimerTask _timeCounterTask;
	Timer _connectingTimer;
	TimerTask _connectingTask;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_call_incoming); 
		
		try {
			
			// Opens the controller's UDP socket; if construction throws, the activity finishes.
			_audioCallController = new AudioCallController();
			_audioCallController.setDelegate(this);
			// endVoipCall from the web layer ends the call through this controller.
			if (VoipPlugin.getInstance() != null)
				VoipPlugin.getInstance()._audioController = _audioCallController;
			
		} catch (Exception e) {
			finish();
			return;
		}
		
		// a phone call is already in progress: end this one
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
		if (audioManager.getMode() == AudioManager.MODE_IN_CALL){
			_audioCallController.requestEndCall(); 
			finish(); 
			return;
		}
				
			
	
		
		txtStatus = (TextView) findViewById(R.id.txtStatus); 
		txtName = (TextView) findViewById(R.id.txtName); 
		txtTime = (TextView) findViewById(R.id.txtTime); 
		cntOnCall = (RelativeLayout) findViewById(R.id.cntOnCall); 
		cntBeforeCall = (RelativeLayout) findViewById(R.id.cntBeforeCall); 
		btnEnd = (ImageButton) findViewById(R.id.btnEnd); 
		btnAccept = (ImageButton) findViewById(R.id.btnAccept); 
		btnReject = (ImageButton) findViewById(R.id.btnReject); 
		
		Intent intent = getIntent();

		// These keys match the extras BootupReceiver copies. The type must be present because it
		// is compared below.
		_type = intent.getStringExtra("type"); 
		_uuid = intent.getStringExtra("uuid"); 
		_mobileNumber = intent.getStringExtra("mobileNumber"); 
		_name = intent.getStringExtra("name"); 
		_ipAddress = intent.getStringExtra("ipAddress"); 
		_port = intent.getIntExtra("port", 0); 
		
		
		// Runs on the timer thread every 500 ms. The dots cycle through "", ".", "..", "...", and
		// then back to "".
		_connectingTask = new TimerTask() { 
			
			String ellipsis = "";
			
			@Override
			public void run() {
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						txtStatus.setText("Connecting" + ellipsis); 											
					}								
				});
					
					 				 
			
              ellipsis += ".";            
                 
              // For example, after "..." the append gives "...." with length 4, which resets it to
              // "".
              if (ellipsis.length() >= 4)
                  ellipsis = ""; 
				
			}
			
		};

		
		
		_timeCounterTask = new TimeCounter(txtTime);
        
        // Any type other than "incoming" is treated as an outgoing call.
        if (_type.equals("incoming"))
        {        	
        	setStatus(INCOMING_CALL_STARTED); 
            cntOnCall.setVisibility(View.INVISIBLE); 
            cntBeforeCall.setVisibility(View.VISIBLE); 
            // Only binds and starts listening; nothing is sent until the user accepts or rejects.
            _audioCallController.reportIncomingCall(_uuid, _mobileNumber, _name, _ipAddress, _port);                               
        }
        else
        {        	
        	setStatus(OUTGOING_CALL_STARTED);
            cntOnCall.setVisibility(View.VISIBLE); 
            cntBeforeCall.setVisibility(View.INVISIBLE); 
           
            try {
				AudioCallController.RequestOutGoingCallResult result =  _audioCallController.requestOutGoingCall(_mobileNumber, _name);
				// The controller always returns host "" and port 0, so only the call id here comes
				// from the request.
				_uuid = result.getUuid();
				 _ipAddress = result.getHost();
	             _port = result.getPort();
			} catch (Exception e) {
				finish();
				return;
			}
                        
            VoipPlugin.getInstance().onStartCallSuccess(_ipAddress , _port, _mobileNumber, _uuid);            
        }
		
        txtName.setText(_name); 
        txtTime.setText("00:00"); 
        
		
		// Fetched for every call but played only in onStart for incoming calls; accepting,
		// rejecting and onStop silence it.
		ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)); 
				
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED // Show
																		// the
																		// Activity
																		// when
																		// the
																		// screen
																		// is
																		// locked
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON // Turn the
																	// Screen on
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD // Disable
																	// Keyguard
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep
																	// Screen on
		
		btnEnd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCallEnd();
								
			}
		});
		
		btnReject.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onCallReject();				
			}});
		
		btnAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCallAccept();
			}
		});
	}
	
		
	/**
	 * Sets the status of the call by updating the UI in response to each call
	 * status.
	 * 
	 * @param status
	 */
	private void setStatus(int status) {
		
		// Any status change ends the "Connecting" animation.
		if (_connectingTimer != null)
			_connectingTimer.cancel();
		
		if (status == INCOMING_CALL_STARTED)
			txtStatus.setText("New incoming call..."); 
		else if (status == OUTGOING_CALL_STARTED)
		{
			// Ticks every 500 ms after a 500 ms delay.
			_connectingTimer = new Timer();
			_connectingTimer.scheduleAtFixedRate(_connectingTask, 500, 500);
		}
		else if (status == ENDING_INCOMING_CALL)
			txtStatus.setText("Ending..."); 
		else if (status == ACCEPTED_INCOMING_CALL)
		{
			txtStatus.setText("Connected");
			cntOnCall.setVisibility(View.VISIBLE);
			cntBeforeCall.setVisibility(View.INVISIBLE);
			_timeCounter = new Timer();
			// The first tick, after one second, shows 00:00, because TimeCounter displays before
			// counting.
			_timeCounter.scheduleAtFixedRate(_timeCounterTask, 1000, 1000);
		}
		else if (status == OUTGOING_CALL_ACCEPTED)
		{
			// Reached from onStatusChanged on the socket thread, so the label is set on the UI
			// thread.
			this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					txtStatus.setText("Connected"); 					
				}});
			
			_timeCounter = new Timer();
			_timeCounter.scheduleAtFixedRate(_timeCounterTask, 1000, 1000);
		}
		else if (status == CALL_ENDED)
		{
			// The whole block, including the 500 ms pause, runs on the UI thread before finish.
			this.runOnUiThread(new Runnable(){ 
				@Override
				public void run() {
					
					txtStatus.setText("Disconneted"); 											
					try{     	
				    	Thread.sleep(500);
				    }
				    catch (Exception ex){ 
				    }
				    
					if (_timeCounter != null)
    		            _timeCounter.cancel(); 						
					
					finish();
				}});
			

		}
		_status = status;
		
	
			
		// Checked on every status change. A denial ends the call and finishes through
		// onRequestPermissionsResult, which matches request code 198.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
		        == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},198);					
		}
		
	}	
	
	/// <summary>
	/// Called after onCreate has finished, use to update UI
	/// </summary>
	protected void onStart() {
		super.onStart();		
		// Status is already set in onCreate, so an incoming call starts ringing once the screen is
		// visible.
		if (_status == INCOMING_CALL_STARTED) ringtone.play();		
	}

	/// <summary>
	/// Called before the activity is no longer visible
	/// </summary>
	protected void onStop() {
		super.onStop();
		// Cancelled timers cannot be restarted, so the activity's timers stay stopped after it
		// leaves the screen.
		if (_connectingTimer != null)
			_connectingTimer.cancel();
		if (_timeCounter != null)
			_timeCounter.cancel(); 
		ringtone.stop(); 
								
	}

	/// <summary>
	/// Perform any final cleanup before an activity is destroyed
	/// </summary>
	protected void onDestroy() {
		super.onDestroy();				
		if (_connectingTimer != null)
		{
			_connectingTimer.cancel();
			_connectingTimer = null;
		}
		_connectingTask = null;
		ringtone = null; 				
	}
	
	/// <summary>
	/// Called when the activity is paused
	/// </summary>
	protected void onPause() {
		super.onPause();				
	}

	
	/// <summary>
	/// Called when the activity is resumed
	/// </summary>
	protected void onResume() {
		super.onResume();				
	}
	
	/// <summary>
	/// Raises the call end event.
	/// </summary>
	private void onCallEnd(){
							
		endCall(); 		
	}
	
	/// <summary>
	/// Raises the call accept event.
	/// </summary>
	private void onCallAccept(){
			
		// The ringtone stops before accept is sent and audio starts; the UI then switches to the
		// in-call layout and the elapsed-time display.
		ringtone.stop(); 						
		_audioCallController.startIncomingCall(); 				
		setStatus(ACCEPTED_INCOMING_CALL); 
	}	
	
	/// <summary>
	/// Raises the call reject event.
	/// </summary>
	private void onCallReject()
	{ 
		ringtone.stop(); 		
		endCall(); 
	}
	
	/// <summary>
	/// Ends the call.
	/// </summary>
	private void endCall(){
		
		// Sends the hang-up message, closes the socket and stops audio before the UI shows
		// "Ending...". The 500 ms sleep then blocks the UI thread until finish.
		_audioCallController.requestEndCall(); 
		setStatus(ENDING_INCOMING_CALL);
						
		if (_timeCounter != null)
            _timeCounter.cancel(); 
		
		try{
    		Thread.sleep(500);
    	}
    	catch (Exception ex){ 
    	}		
		
		finish(); 
	}
	
	public class TimeCounter extends TimerTask{
		TextView _txtView;
		
		public TimeCounter(TextView txtView){
			_txtView = txtView;
		}
		
		int minutes; 
		int seconds; 
		@Override
		public void run() {

	        // Rolls over when seconds reaches 60: minutes 1, seconds 60 becomes 02:00. Minutes are
	        // not capped, so 100 or more shows three digits.
	        if (seconds == 60)
	        {
	            seconds = 0; 
	            minutes++; 
	        }

	        String minStr = Integer.toString(minutes);
	        String secStr = Integer.toString(seconds);
	        
	        // Pads single digits: 2 minutes and 7 seconds gives "02:07".
	        final String text = (minStr.length() == 1 ? "0" + minStr : minStr) + ":" + (secStr.length() == 1 ? "0" + secStr : secStr); 
	        
           // TimerTask runs on the Timer's thread, so the view is updated on the UI thread with
           // the captured text.
           runOnUiThread(new Runnable(){
	        
				@Override
				public void run() {
					_txtView.setText(text); 									
				}
							   
	           });
	
	        seconds++; 
		}
	}
	
	// back navigation is disabled on the call screen
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public void onStatusChanged(String status, JSONObject conf) {
				
		// Called from the socket receive thread. "connected" maps to OUTGOING_CALL_ACCEPTED
		// whatever the call's type, and "disconnected" maps to CALL_ENDED.
		if (status.equals("connected"))
			setStatus(OUTGOING_CALL_ACCEPTED);
		
		if (status.equals("disconnected"))
			setStatus(CALL_ENDED);
						
	}
	
	    @Override
	    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	    	
	    	// Matches the request made in setStatus; only the first result is checked because only
	    	// RECORD_AUDIO is requested, and a cancelled request (no results) counts as a denial.
	    	if (requestCode == 198){ // for RECORD_AUDIO
	    		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
	    			_audioCallController.requestEndCall();
	    			finish(); 
	    		}
	    	}
	    }
}
