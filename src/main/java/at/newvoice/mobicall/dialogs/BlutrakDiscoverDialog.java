/*
 * Walks the user through finding, naming, connecting and ring-testing a Blutrak button, and saves
 * its name and MAC address only after the whole test succeeds. init shows a searching message and
 * starts DeviceManager.findDevice. A found device reveals the name field, and OK then calls
 * connectBluTrack. Once the device reports Connected, OK calls setBlutrakListeners, and a key
 * press calls startRingBlutrak, which rings the button. OK then stops the ringing and, on success,
 * writes the name and MAC under the two public keys. An error, a timeout, a disconnect, or a
 * failed ring or stop dismisses the dialog.
 */
package at.newvoice.mobicall.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.log.L;

import com.talberel.blutrak.blutraksdk.Bluetooth.BlutrakDevice;
import com.talberel.blutrak.blutraksdk.Bluetooth.BlutrakOperationCompleteListener;
import com.talberel.blutrak.blutraksdk.Bluetooth.ConnectionState;
import com.talberel.blutrak.blutraksdk.Bluetooth.ConnectionStateChangeListener;
import com.talberel.blutrak.blutraksdk.Bluetooth.KeyPressListener;
import com.talberel.blutrak.blutraksdk.DeviceManager;

public class BlutrakDiscoverDialog extends ADialog {

	private static final String	TAG = "BlutrakDiscoverDialog";
	/**
	 * Preference keys under which the tested button's name and MAC address are stored; they are
	 * public so other code can read the saved button.
	 */
	public static final String BLUTRACK_SET_NAME = "nvBlutrakName";
	public static final String BLUTRACK_SET_MAC_ADDR = "nvBlutrakMACaddr";
	private EditText m_buttonNameText;
	private Context m_Context;
	/**
	 * Set by the find callback and null until a device is found; connectBluTrack uses it to create
	 * the device.
	 */
	private String mBluetrakMacaddr = null;
	
	public BlutrakDiscoverDialog(Context context) {
		super(context);
		m_Context = context;
		init();
	}
	
	public BlutrakDiscoverDialog(Context context, int theme) {
		super(context, theme);
		m_Context = context;
		init();
	}
	
	public BlutrakDiscoverDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		m_Context = context;
		init();
	}
	
	
	/**
	 * Shared by all three constructors, so the layout, the hidden name field and the search are
	 * all set up as soon as the dialog is built, before show is called.
	 */
	private void init() {
		resetLayoutView();
		includeLayout(R.layout.dialog_include_button_discovery);
		
		m_tvMessage = (TextView)findViewById(R.id.dialog_keydiscover_msg);
		m_buttonNameText = (EditText)findViewById(R.id.dialog_keyname_value);
		m_buttonNameText.setVisibility(View.GONE);
		setTitle(m_Context.getString(R.string.find_bluetrak));
		setMessage(m_Context.getString(R.string.find_bluetrak_sum));
		setType(Type.question);
		setIcon(R.drawable.calculator);
		
		L.d(TAG, "Try to find Blutrak device now");
    	// The search starts during construction. Its results arrive through this listener, which
    	// switches the dialog from searching to naming.
    	new DeviceManager().findDevice(new DeviceManager.DeviceListener(){
			@Override
			public void onDeviceFound(String device_mac) {
				mBluetrakMacaddr = device_mac;
				L.d(TAG, "Device found with mac " + mBluetrakMacaddr);
				setTitle(m_Context.getString(R.string.name_bluetrak));
				setMessage(m_Context.getString(R.string.blutrak_detected_unnamed));
				m_buttonNameText.setVisibility(View.VISIBLE);
				showKeyBoard();
				// Replaces the OK action so that it now starts the connection using the name the
				// user typed.
				setButton(m_Context.getString(R.string.dialog_btn_ok), new View.OnClickListener(){
			    	public void onClick(View v) {
			    		connectBluTrack();
			    	}
			    });
			}

			@Override
			public void onError(int error_code) {
				// Only codes 12 and 13 show a toast; any other code dismisses the dialog without a
				// message.
				switch(error_code) {
				
					case 12:	//Button not in pairing mode
						L.e(TAG, "Pairing mode is not enabled");
						Toast.makeText(m_Context, R.string.blutrak_pairing_not_enabled, Toast.LENGTH_LONG).show();
						break;
					
					case 13:	//Error reading Blutrak button MAC address and/or name
						L.e(TAG, "Blutrak device could not be read");
						Toast.makeText(m_Context, R.string.blutrak_dev_read_err, Toast.LENGTH_LONG).show();
						break;
				}
				dismiss();
			}

			@Override
			public void onTimeout() {
				Toast.makeText(m_Context, R.string.blutrak_timeout, Toast.LENGTH_LONG).show();
				L.e(TAG, "Timeout! No device found");
				dismiss();
			}
		}, m_Context, 10);		
	}
	
	
	/**
	 * Hides the name field and OK while connecting; OK reappears only when the connection listener
	 * sees Connected. Whatever text is in the name field, even an empty string, becomes the device
	 * name.
	 */
	private void connectBluTrack() {
		hideKeyBoard();
		m_buttonNameText.setVisibility(View.GONE);
		m_btnOk.setVisibility(View.GONE);
		setTitle(m_Context.getString(R.string.dialog_request_title));
		setMessage(m_Context.getString(R.string.blutrak_trying2connect));
		L.d(TAG, "Connect to button " + m_buttonNameText.getText() + " with MAC " + mBluetrakMacaddr);
		final BlutrakDevice device = DeviceManager.createDevice(mBluetrakMacaddr,
				m_buttonNameText.getText().toString(), m_Context.getApplicationContext());
		device.connect(true);
		device.addConnectionStateChangeListener(new ConnectionStateChangeListener() {
			@Override
			public void onConnectionStateChange(BlutrakDevice changedDevice, ConnectionState state) {
				// A Disconnected state at any later point, including during the ring test, closes
				// the dialog; all other states are ignored.
				switch(state) {
				
					case Connected:
						L.d(TAG, "Blutrak button is now connected");
						m_btnOk.setVisibility(View.VISIBLE);
						setTitle(m_context.getString(R.string.blutrak_connected));
						setMessage(m_Context.getString(R.string.blutrak_test));
						setButton(m_Context.getString(R.string.dialog_btn_ok), new View.OnClickListener(){
					    	public void onClick(View v) {
					    		setBlutrakListeners(device);
					    	}
					    });
						break;
						
					case Disconnected:
						Toast.makeText(m_Context, R.string.blutrak_disconnected, Toast.LENGTH_LONG).show();
						dismiss();
						break;
						
					default:
						break;
				}				
			}			
		});				
	}
	
	/**
	 * Both kinds of press lead to the same ring test, so the user may press the button either way.
	 */
	private void setBlutrakListeners(BlutrakDevice device) {
		setTitle(m_Context.getString(R.string.blutrak_test_title));
		setMessage(m_Context.getString(R.string.bluetrak_press2ring));
		m_btnOk.setVisibility(View.GONE);
		L.d(TAG, "Setting Blutrak key press listeners");
		device.addKeyPressListener(new KeyPressListener(){
			@Override
			public void onLongPress(BlutrakDevice pressedDevice) {
				L.d(TAG, "Received a long press from Blutrak");
				startRingBlutrak(device);					
			}
			
			@Override
			public void onShortPress(BlutrakDevice pressedDevice) {
				L.d(TAG, "Received a short press from Blutrak");
				startRingBlutrak(device);				
			}			
		});
	}

	
	private void startRingBlutrak(final BlutrakDevice device) {
		device.removeKeyPressListener(null);
		// If the device is no longer connected, nothing rings and the dialog stays on the press
		// prompt.
		if (device.isConnected()) {
			device.ring(new BlutrakOperationCompleteListener(){
				@Override
				public void onFail(int errorCode) {
					Toast.makeText(m_Context, R.string.bluetrak_ring_error, Toast.LENGTH_LONG).show();
					dismiss();
				}

				@Override
				public void onSuccess() {
					// Shows OK again so the user can confirm the ring was heard. Confirming stops
					// the ringing before anything is saved.
					m_btnOk.setVisibility(View.VISIBLE);
					setMessage(m_Context.getString(R.string.blutrak_ring));
					setButton(m_Context.getString(R.string.dialog_btn_ok), new View.OnClickListener(){
				    	public void onClick(View v) {
				    		device.stopRinging(new BlutrakOperationCompleteListener(){
								@Override
								public void onFail(int errorCode) {
									Toast.makeText(m_Context, R.string.bluetrak_stop_ring_error, Toast.LENGTH_LONG).show();
									dismiss();									
								}

								@Override
								public void onSuccess() {
									L.d(TAG, "Button test successful. Store configuration name: " + 
									m_buttonNameText.getText() + " mac: " + mBluetrakMacaddr);
									// Name and MAC are written only after ringing has stopped
									// successfully, so a failed test leaves any previously stored
									// values as they were.
									SharedPreferences.Editor edit = NApplication.getApplicationSharedPreferences().edit(); 
									edit.putString(BlutrakDiscoverDialog.BLUTRACK_SET_NAME, 
											m_buttonNameText.getText().toString());
							    	edit.putString(BlutrakDiscoverDialog.BLUTRACK_SET_MAC_ADDR, mBluetrakMacaddr);
							    	edit.apply();
									dismiss();
								}
				    		});
				    	}
				    });
				}
			});
		}			
	}
}
