/*
 * Sends call, task and alarm requests to a server over HTTP and downloads image attachments. Each
 * send method runs on its own new thread, reads the switch settings from the application's shared
 * preferences and, when the switch is enabled, opens a named NVRSwitch toward the real server. It
 * then sends the request to the configured switch host and port with an NVR-SWITCH-TO header
 * carrying that name, and closes the switch in a finally block. The send methods report results
 * only as empty Handler messages with the codes declared below. loadImage runs on the caller's
 * thread, returns a boolean and records the stored file on the Attachment.
 */
package at.newvoice.mobicall.net;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.location.LocationService;
import at.newvoice.mobicall.records.Attachment;
import at.newvoice.mobicall.records.MSGSendAlarm;
import at.newvoice.mobicall.records.MSGSendCall;
import at.newvoice.mobicall.records.MSGSendTask;

import ch.newvoice.mobicall.log.L;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.ByteArrayBuffer;

public class HttpCalls {
	/**
	 * Message codes posted to the caller's Handler; each send method uses its own group, so one
	 * handler can tell calls, alarms and tasks apart.
	 */
	public static final int ALERTREQUEST_SENT      = 104;
	public static final int ALERTREQUEST_SENDERROR = 105;
	public static final int CALLTREQUEST_SENT      = 106;
	public static final int CALLTREQUEST_SENDERROR = 107;
	public static final int CALLTREQUEST_SEND_SERVER_FAIL = 108;

	public static final int TASK_SENT 			   = 2001;
	public static final int TASK_SENDING_FAILED    = 2002;
	
	/**
	 * Only static methods are offered, so instances are never needed.
	 */
	private HttpCalls() {}
	
	/**
	 * Returns at once; the POST and its result message happen later on the "CallSend" thread, so
	 * _h must be able to receive messages from a background thread.
	 */
	public static void sendCall(final MSGSendCall _call, final Handler _h) {
		Thread thd = new Thread() {
			
			@Override
			public void run() {
				setName("CallSend");
				
				SharedPreferences sp = NApplication.getApplicationSharedPreferences();
				boolean useSwitch = sp.getBoolean("useNvrSwitch", false);
				String host = sp.getString("nvrSwitchHost",null);
				String port = sp.getString("nvrSwitchPort",null);
				L.d("NVRSWITCH", "useSwitch: "+(useSwitch?"yes":"no")+" host: "+host+" port: "+port);
				
				String switchName = null;
				boolean switchOk = true;
				
				if (useSwitch) {
					// The switch name is the current time in hex, for example 255 ms gives
					// "Switch_ff"; the same name goes to openNVRSwitch, the request header and
					// closeNVRSwitch.
					switchName = "Switch_"+Long.toHexString(System.currentTimeMillis());
					switchOk = NVRSwitch.openNVRSwitch(switchName, _call.getServer(), _call.getPort());
				}
				
				// A failed switch open is only logged; the request is still sent to the switch
				// host below.
				if (!switchOk)
					L.e("NVRSWITCH", "Error opening NVRSwitch "+_call.toString());
				
				DefaultHttpClient   httpclient = null;
				HttpPost            httppost;
		        StringEntity        se;
		        
		        try {
					httpclient = new DefaultHttpClient();
					
					if (useSwitch) {
						// With the switch, the URL uses the host and port from preferences, and
						// the header names the switch that leads on to the call's own server.
						httppost = new HttpPost("http://"+host+":"+port+"/call/transfer");
						httppost.setHeader("NVR-SWITCH-TO", switchName);
					}
					else {
						httppost = new HttpPost("http://"+_call.getServer()+":"+_call.getPort()+"/call/transfer");
					}
					
					httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
					
					// The body is the call's own form data, sent as-is with a form-urlencoded
					// content type on both the request and the entity.
					se = new StringEntity(_call.getURLData());
					se.setContentType(new BasicHeader("Content-type","application/x-www-form-urlencoded"));
					httppost.setEntity(se);
					
					StatusLine sl = httpclient.execute(httppost).getStatusLine();
					// check if status code is OK
					if (sl.getStatusCode() == HttpStatus.SC_OK) {
						L.d("MCALL", "Call sent:"+sl.getReasonPhrase());
						_h.sendEmptyMessage(HttpCalls.CALLTREQUEST_SENT);
					}
					else {
						L.e("MCALL", "Wrong call request! C:"+sl.getStatusCode()+" M:"+sl.getReasonPhrase());
						_h.sendEmptyMessage(HttpCalls.CALLTREQUEST_SEND_SERVER_FAIL);
					}
				} 
		        catch (Exception e) {
					L.e(e);
					_h.sendEmptyMessage(HttpCalls.CALLTREQUEST_SENDERROR);
					// The finally block still runs after this return, so the client and the switch
					// are closed on the error path too.
					return;
				}
		        finally {
		        	if (httpclient != null) {
		        		// Shutting down the connection manager releases the connection, since the
		        		// response entity is never read.
		        		httpclient.getConnectionManager().shutdown();
		        	}
		        	if (useSwitch) {
		        		NVRSwitch.closeNVRSwitch(switchName);
		        	}
		        }
			}
		};
		thd.start();
	}
	
	/**
	 * Builds a multipart/form-data body by hand over HttpURLConnection and posts it to /task; the
	 * result arrives later as TASK_SENT or TASK_SENDING_FAILED on _h.
	 */
	public static void sendTask(final MSGSendTask _task, final Handler _h, final Context _context) {
		Thread thd = new Thread() {
			 @Override
			public void run() {
				setName("Task send Thread");
				// Multipart framing needs CRLF line ends; each part is a delimiter line, header
				// lines, an empty line, then the value.
				final String lineEnd = "\r\n";
			    final String twoHyphens = "--";
			    
				SharedPreferences sp = NApplication.getApplicationSharedPreferences();
				boolean useSwitch = sp.getBoolean("useNvrSwitch", false);
				String host = sp.getString("nvrSwitchHost",null);
				String port = sp.getString("nvrSwitchPort",null);
				L.d("NVRSWITCH", "useSwitch: "+(useSwitch?"yes":"no")+" host: "+host+" port: "+port);
				
				String switchName = null;
				boolean switchOk = true;
				
				if (useSwitch) {
					switchName = "Switch_"+Long.toHexString(System.currentTimeMillis());
					switchOk = NVRSwitch.openNVRSwitch(switchName, _task.getServerAddress(), _task.getServerPort());
				}
				
				if (!switchOk)
					L.e("NVRSWITCH", "Error opening NVRSwitch "+_task.toString());
				
				HttpURLConnection conn = null;
				DataOutputStream dos = null;
				
				try {	
					String boundary = "--------------------------"+Long.toHexString(System.currentTimeMillis()); 
					// Delimiter lines in the body are "--" plus the boundary, while the
					// Content-Type header below carries the boundary without that prefix.
					String boundaryString = twoHyphens + boundary;
									
					URL url;
					if (useSwitch) {
						url = new URL("http://"+host+":"+port+"/task");
					}
					else {
						url = new URL("http://"+_task.getServerAddress()+":"+_task.getServerPort()+"/task");
					}
					
					conn = (HttpURLConnection)url.openConnection();
					
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

					if (useSwitch) {
						conn.setRequestProperty("NVR-SWITCH-TO", switchName);
					}
					
					dos = new DataOutputStream(conn.getOutputStream());						
							
					// The taskId part is only written when the task has a non-empty id; the parts
					// after it are always written.
					if(_task.getTaskID()!=null && _task.getTaskID().length()>0){
						dos.writeBytes(boundaryString + lineEnd);
						dos.writeBytes("Content-Disposition: form-data; name=\"taskId\"" + lineEnd);
						dos.writeBytes(lineEnd);
						dos.writeBytes(_task.getTaskID() + lineEnd);
						dos.flush();
					}					
					// ID
					dos.writeBytes(boundaryString + lineEnd);
					// writeBytes keeps only the low byte of each char, so it is used for plain
					// fields, while Subject and Message below are encoded as UTF-8 bytes.
					dos.writeBytes("Content-Disposition: form-data; name=\"ClientId\"" + lineEnd);
					dos.writeBytes(lineEnd);
					dos.writeBytes(_task.getClientID() + lineEnd);
					dos.flush();
					
					// Subject
					dos.writeBytes(boundaryString + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"Subject\"" + lineEnd);
					dos.writeBytes(lineEnd);
					dos.write((_task.getSubject() + lineEnd).getBytes("UTF-8"));
					dos.flush();
					
					// AlarmNumber
					dos.writeBytes(boundaryString + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"AlarmNumber\"" + lineEnd);
					dos.writeBytes(lineEnd);
					dos.writeBytes(_task.getAlarmID() + lineEnd);
					dos.flush();
					
					// commandType
					dos.writeBytes(boundaryString + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"commandType\"" + lineEnd);
					dos.writeBytes(lineEnd);
					dos.writeBytes(_task.getCommandtype() + lineEnd);
					dos.flush();
					// Client message
					dos.writeBytes(boundaryString + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"Message\"" + lineEnd);
					dos.writeBytes(lineEnd);
					dos.write((_task.getMessage() + lineEnd).getBytes("UTF-8"));
					dos.flush();
					// Location
					if(_task.getLocation()!=null ){
						dos.writeBytes(boundaryString + lineEnd);
						dos.writeBytes("Content-Disposition: form-data; name=\"Location\"" + lineEnd);
						dos.writeBytes(lineEnd);
						dos.writeBytes(_task.getLocation() + lineEnd);
						dos.flush();
					}
					
					// Send coordinates
					Location location=LocationService.getLatestLocation();
					if( location != null){
						dos.writeBytes(boundaryString + lineEnd);
						dos.writeBytes("Content-Disposition: form-data; name=\"Latitude\"" + lineEnd);
						dos.writeBytes(lineEnd);
						dos.writeBytes(location.getLatitude() + lineEnd);
						dos.flush();
						
						dos.writeBytes(boundaryString + lineEnd);
						dos.writeBytes("Content-Disposition: form-data; name=\"Longitude\"" + lineEnd);
						dos.writeBytes(lineEnd);
						dos.writeBytes(location.getLongitude() + lineEnd);
						dos.flush();
					}
					
					Uri attachment = _task.getAttachment();
					
					// File
					if( attachment != null && _context != null){
						dos.writeBytes(boundaryString + lineEnd);
						dos.writeBytes("Content-Disposition: form-data; name=\"Attachment\"" + lineEnd);
						dos.writeBytes("Content-Type: image/jpg" + lineEnd);
						dos.writeBytes(lineEnd);
						dos.flush();
						ContentResolver resolver = _context.getContentResolver();
						InputStream is = resolver.openInputStream(attachment);
						try {
							int cnt ;
							byte[] buffer = new byte[1024];
							// The file is copied in 1024-byte chunks until read returns 0 or -1,
							// and the stream is closed even if copying throws.
							while( (cnt = is.read(buffer)) > 0){
								dos.write(buffer,0,cnt);
							}
						}
						finally {
							is.close();
						}
						// The CRLF after the raw bytes ends the part before the closing delimiter.
						dos.writeBytes(lineEnd);
						dos.flush();
					}
					// The closing delimiter is the boundary line plus a trailing "--", which ends
					// the multipart body.
					dos.writeBytes(boundaryString + twoHyphens + lineEnd);
					dos.writeBytes(lineEnd);
					dos.flush();
										
					StringBuilder sb = new StringBuilder();
					// Reading the response is what completes the exchange; HttpURLConnection
					// throws here for error statuses, so those end in the catch and report
					// TASK_SENDING_FAILED.
					InputStream is = conn.getInputStream();
					byte[] buffer = new byte[1];
					// The response is read one byte at a time only to log it; its content does not
					// affect the result.
					while(is.read(buffer) > 0){
						sb.append(new String(buffer));
					}
					
					L.d("MCALL","TASK:"+sb.toString());
					// The stream and connection are closed here and closed again in finally.
					dos.close();
					conn.disconnect();
					
					_h.sendEmptyMessage(HttpCalls.TASK_SENT);
				}
				catch (Exception e) {
					L.e(e);
					_h.sendEmptyMessage(HttpCalls.TASK_SENDING_FAILED);
				}
				finally {
					if (dos != null) {
						try {
							dos.close();
						} catch (IOException e) {}
					}
					if (conn != null) {
						conn.disconnect();
					}
					if (useSwitch) {
						NVRSwitch.closeNVRSwitch(switchName);
					}
				}
			}
		};
		thd.start();
	}
	
	/**
	 * Works like sendCall but posts to /alarm/launch, and _h may be null, in which case the result
	 * is only logged.
	 */
	public static void sendAlarm(final MSGSendAlarm _alarm, final Handler _h) {
		Thread thd = new Thread() {
			
			@Override
			public void run() {
				setName("Alarm send Thread");
				
				SharedPreferences sp = NApplication.getApplicationSharedPreferences();
				boolean useSwitch = sp.getBoolean("useNvrSwitch", false);
				String host = sp.getString("nvrSwitchHost",null);
				String port = sp.getString("nvrSwitchPort",null);
				L.d("NVRSWITCH", "useSwitch: "+(useSwitch?"yes":"no")+" host: "+host+" port: "+port);
					
					String switchName = null;
					boolean switchOk = true;
					
					if (useSwitch) {
						switchName = "Switch_"+Long.toHexString(System.currentTimeMillis());
						switchOk = NVRSwitch.openNVRSwitch(switchName, _alarm.getHost(), _alarm.getPort());
					}
					
					if (!switchOk)
						L.e("NVRSWITCH", "Error opening NVRSwitch "+_alarm.toString());
					
					DefaultHttpClient   httpclient = null;
					HttpPost            httppost;
			        StringEntity        se;
			        
				try {	
					httpclient = new DefaultHttpClient();
					
					if (useSwitch) {
						httppost = new HttpPost("http://"+host+":"+port+"/alarm/launch");
						httppost.setHeader("NVR-SWITCH-TO", switchName);
					}
					else {
						httppost = new HttpPost("http://"+_alarm.getHost()+":"+_alarm.getPort()+"/alarm/launch");
					}
					
					httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
					
					se = new StringEntity(_alarm.getURLData());
					se.setContentType(new BasicHeader("Content-type","application/x-www-form-urlencoded"));
					httppost.setEntity(se);
						
					StatusLine sl = httpclient.execute(httppost).getStatusLine();
						// Unlike sendCall, a non-200 status gets the same ALERTREQUEST_SENDERROR
						// code as a thrown exception.
						if(sl.getStatusCode()==HttpStatus.SC_OK) {
							L.d("MCALL", "Alert sent");
							if (_h != null) {
								_h.sendEmptyMessage(HttpCalls.ALERTREQUEST_SENT);
							}
						}
						else {
							L.d("MCALL", "Could not send alert!");
							if (_h != null) {
								_h.sendEmptyMessage(HttpCalls.ALERTREQUEST_SENDERROR);
							}
						}
					}
	        		catch (HttpHostConnectException e) {
	        			L.e("MCALL", "Exception connecting to alert server: " + e.getMessage());
						if (_h != null) {
							_h.sendEmptyMessage(HttpCalls.ALERTREQUEST_SENDERROR);
						}
	        		}
					catch (Exception e) {
						L.e(e);
						if (_h != null) {
							_h.sendEmptyMessage(HttpCalls.ALERTREQUEST_SENDERROR);
						}
					}
					finally {
						if (httpclient != null) {
							httpclient.getConnectionManager().shutdown();
						}
						if (useSwitch) {
			        		NVRSwitch.closeNVRSwitch(switchName);
			        	}
					}
			}
		};
		thd.start();
	}
	
	/**
	 * Download an image from the given url and save the file path in the Attachment 
	 * - DOES NOT USE ACTUAL IMAGE NAME FROM SERVER
		 * 
		 * @param attachment
		 *            The attachment info
		 * @return true if the image was downloaded and stored
		 */
	public static boolean loadImage(Attachment attachment) {
	
		// Blocks the calling thread for the whole download, as no thread is started here.
		SharedPreferences sp = NApplication.getApplicationSharedPreferences();
		boolean useSwitch = sp.getBoolean("useNvrSwitch", false);
		String host = sp.getString("nvrSwitchHost",null);
		String port = sp.getString("nvrSwitchPort",null);
		L.d("NVRSWITCH", "useSwitch: "+(useSwitch?"yes":"no")+" host: "+host+" port: "+port);
		L.d("NVRSWITCH", "Image URL: "+attachment.link);
		
		URL url = null;
		try {
			url = new URL(attachment.link);
		}
		catch (MalformedURLException e) {
			L.e(e);
			return false;
		}
		
		L.d("NVRSWITCH","URL host["+url.getHost()+"] port["+url.getPort()+"] path["+url.getPath()+"] query["+url.getQuery()+"]");
		
		// get the image name from the url query
		String localIdentifier = url.getQuery().substring(url.getQuery().indexOf("=")+1);
		
		// The local name is the text after the first '=' in the link's query, for example
		// "id=pic.jpg" gives "pic.jpg", and it must be a single plain file name.
		if (!isPlainFileName(localIdentifier)) {
			L.e("MCALL", "Invalid image name: " + localIdentifier);
			return false;
		}
		
		// set the correct local File name
		String localName = ConnectionManager.STORAGE_PATH + localIdentifier;
		
		String switchName = null;
		boolean switchOk = true;
		
		if (useSwitch) {
			switchName = "Switch_"+Long.toHexString(System.currentTimeMillis());
			// With no explicit port in the link, getPort gives -1, so the switch is opened with
			// the port text "-1".
			switchOk = NVRSwitch.openNVRSwitch(switchName, url.getHost(), ""+url.getPort());
		}
		
		if (!switchOk)
			L.e("NVRSWITCH","Error opening NVRSwitch "+url.toString());
		
		BufferedInputStream in = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			L.d("NVRSWITCH", "0");
			
			String imageURL = attachment.link;
			
			// With the switch, only the scheme, host and port change; the path and query of the
			// link are kept.
			if (useSwitch)
				imageURL = "http://"+host+":"+port+url.getPath()+"?"+url.getQuery();
			
			// Sends back the file name the server reported on an earlier load of this attachment,
			// so repeated loads carry it in CURRENTFN.
			if(attachment.nvrCurrentFn!=null &&attachment.nvrCurrentFn.length()>0){
				imageURL += "&CURRENTFN=" + attachment.nvrCurrentFn;
				L.d("DEBUG",""+imageURL);
			}
			
			L.d("NVRSWITCH", "1");
			if (imageURL==null || imageURL.length()==0)
				return false;
			
			HttpGet httpGet = new HttpGet(imageURL);
			
			httpGet.setHeader("NVR-SWITCH-TO", switchName);
			
			response = httpclient.execute(httpGet);
			
			L.d("NVRSWITCH", "2");
			
			// The last NVR-CURRENT-FN header is stored URL-encoded because it is later appended to
			// the query; it is saved before the status check, so a 304 reply updates it too.
			Header nvrFileName = response.getLastHeader("NVR-CURRENT-FN");
			
			if(nvrFileName != null){
				attachment.nvrCurrentFn=URLEncoder.encode(nvrFileName.getValue(), "UTF-8");
			}
			
			L.d("NVRSWITCH", "3");
			
			L.d("NVRSWITCH","4 -> Status code = " +response.getStatusLine().getStatusCode());
			// 304 Not Modified returns false and leaves localFileData as it was.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
				L.d("NVRSWITCH", "5");
				return false;
			}
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				L.e("MCALL", "Image load error, status " + response.getStatusLine().getStatusCode());
				return false;
			}
			L.d("NVRSWITCH", "6");
			HttpEntity entity = response.getEntity();
			in = new BufferedInputStream(entity.getContent());
			// available() only sizes the starting buffer; the buffer grows as bytes are appended
			// one by one until end of stream.
			ByteArrayBuffer baf = new ByteArrayBuffer(in.available());
			int current;

			while ((current = in.read()) != -1) {
				baf.append(current);
			}
			
			L.d("NVRSWITCH", "7");
			// What writeToFile returns for the target path is kept on the attachment, and only
			// then does the method report success.
			attachment.localFileData = NetUtil.writeToFile(baf.toByteArray(),localName);
			return true;
		}
		catch (NoHttpResponseException e){
			L.e("MCALL", "No Response from server, Image load error... " + e.getMessage());
			return false;
		}
		catch (Exception e){
			L.d("NVRSWITCH", "8");
			L.e(e);
			L.e("MCALL", "Image load error...");
			return false;
		}finally{
			// The input stream is closed on every exit path, and close errors are ignored.
			if( in != null){
				try {
					in.close();
				} catch (IOException e) {}
			}
			if (useSwitch) {
				NVRSwitch.closeNVRSwitch(switchName);
			}
		}
	}

	/**
	 * File.getName keeps only the last path part, so "a/b.jpg" gives "b.jpg" and is rejected; "."
	 * and ".." come back unchanged, so they are checked on their own.
	 */
	private static boolean isPlainFileName(String name) {
		return !name.equals(".") && !name.equals("..") && name.equals(new File(name).getName());
	}

}
