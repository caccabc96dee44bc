/*
 * Runs as a Runnable that joins a fixed multicast group and port, then waits for datagrams until
 * one is accepted as gateway configuration. Each packet's text and sender address go to a static
 * parser in the welcome UI package. When that parser returns true, the socket is closed and the
 * config manager is notified through onConfigParsed. stopListening closes the socket from another
 * thread, which makes the blocking receive throw and so ends run.
 */
package at.newvoice.mobicall.net;


import ch.newvoice.mobicall.interfaces.IConfigManagement;
import ch.newvoice.mobicall.log.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MultiCastThread implements Runnable
{
	private MulticastSocket socket_multicast = null;
	private IConfigManagement cfg_mgr;
	
	public MultiCastThread(IConfigManagement cfg_mgr)
	{
		this.cfg_mgr = cfg_mgr;
	}
	
	
	 public void run()
     {
		 try
		 {
			InetAddress ia = InetAddress.getByName("239.255.0.1");
			int port = 30001;			

			socket_multicast = new MulticastSocket(port);
			socket_multicast.joinGroup(ia);
			// Packets larger than 1024 bytes are truncated, and the same buffer and packet object
			// are reused for every receive.
			byte[] buf = new byte[1024];
			DatagramPacket pack = new DatagramPacket(buf, buf.length);
			
			
			String incoming = "";
			Log.d("MULTICAST", "Start listening for MULTICAST packets");
			
			while(incoming!=null)
			{
				socket_multicast.receive(pack);
				// Only the first getLength bytes belong to this packet, and decoding uses the
				// platform default charset.
				incoming = new String(pack.getData()).substring(0,pack.getLength());

				Log.d("MULTICAST","Received: ("+incoming+") length "+pack.getLength()+ " from " + pack.getAddress().getHostAddress());

				if(at.newvoice.mobicall.ui.welcome.MultiCastThread.receiveGatewayConfig(incoming, pack.getAddress().getHostAddress()))
				{
					Log.d("MULTICAST","Got initial configuration");
					socket_multicast.close();
					cfg_mgr.onConfigParsed();
					break;
				}
			}
		 }
		 catch(Exception e)
		 {
			 // Any failure ends the thread after closing the socket, including the exception
			 // raised when stopListening closes it.
			 Log.e("MULTICAST","Error on multicast thread: "+e.getMessage());
			 if(socket_multicast!=null) socket_multicast.close();
		 }
	 }
	 
	 public void stopListening()
	 {
		 socket_multicast.close();
	 }
}
