/*
 * Shows a picture from a message's first attachment and, for attachment type 104, keeps refreshing
 * it until the dialog closes. startCamera starts ImageLoaderThread, which gets each picture in one
 * of two ways: directly through HttpCalls.loadImage, or by requesting it from the attachments
 * owner and waiting for incomingPicture to raise m_bNewPicture. Each picture is decoded on the
 * calling thread and set on the UI thread through the activity. dismiss raises m_bStop, which ends
 * both the wait and the loop.
 */
package at.newvoice.mobicall.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.net.HttpCalls;
import at.newvoice.mobicall.records.Attachment;
import at.newvoice.mobicall.records.MSGRecord;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.ViewUtils;

public class CameraViewDialog extends ADialog {
	
	private ImageView m_cameraImage;
	private ImageLoaderThread m_ImgLoadThread;
	/**
	 * Volatile because the loader thread polls these flags while other threads set them through
	 * end and incomingPicture.
	 */
	private volatile boolean m_bStop = false;
	private Activity m_Activity;
	
	private volatile boolean m_bNewPicture = false;
	private long m_ElapsedWaiting = 0;
	private long m_WaitingTime = 0;
	
	public CameraViewDialog(Context context) {
		super(context);
		
		resetLayoutView();
		includeLayout(R.layout.dialog_include_cameraviewer);
		if (m_cameraImage == null) {
			m_cameraImage = (ImageView)findViewById(R.id.dialog_camera_viewer_picture);
		}
		m_cameraImage.setVisibility(View.VISIBLE);	
	}
	
	/**
	 * start camera view process by loading a picture and start a thread which is waiting for incoming pictures
	 * @param bigMessage camera message
	 * @param activity mobicall activity
	 */
	public void startCamera(MSGRecord bigMessage, Activity activity) {
		m_Activity = activity;
		setTitle(bigMessage.getTitle());
		m_ImgLoadThread = new ImageLoaderThread(bigMessage.getAttachments().get(0));
		m_ImgLoadThread.start();
	}
	
	/**
	 * set the current picture from a load path
	 * @param loadPath where to load the bitmap from
	 */
	private void setCurrentPic(String loadPath) {
		Bitmap bitmap = ViewUtils.loadBitmapScaled(loadPath, ViewUtils.getImageWidth(m_context,300));
		m_Activity.runOnUiThread( ()->m_cameraImage.setImageBitmap(bitmap));
	}

	@Override
	public void dismiss() {
		m_ImgLoadThread.end();
		super.dismiss();
	}
	
	private class ImageLoaderThread extends Thread {
		
		private final Attachment m_Attachment;

		public ImageLoaderThread(Attachment attachment) {
			super();
			setName("CameraViewerThread");
	
			m_Attachment = attachment;
		}

		@Override
		public void run() {
			// interval is multiplied by 1000 to get a millisecond cycle; for example, 2.5 gives a
			// 2500 ms cycle.
			m_WaitingTime = (long) (m_Attachment.interval * 1000.0f);
			
			// getPicture runs before the stop check, so a stop requested during a fetch is seen
			// only after the fetch returns.
			while (getPicture() && !m_bStop) {
				if (m_Attachment.localFileData != null) {
					setCurrentPic(m_Attachment.localFileData);					
				}
				// only attachments of type 104 keep loading pictures
				if (m_Attachment.type != 104) {
					break;
				}
				try {
					// Sleeps only for the rest of the cycle. With a 2000 ms cycle and a reply
					// after 350 ms, it sleeps 1650 ms. A slower reply is clamped to the cycle, so
					// the sleep is never negative. In the NVR path m_ElapsedWaiting stays 0, so
					// the full cycle is slept.
					Thread.sleep(m_WaitingTime-m_ElapsedWaiting);
				} catch (InterruptedException e) {
					L.e(e);
				}
			}

			// show nv logo when the loop is done for a type 104 attachment
			if (!m_bStop){
				if (m_Attachment.type == 104) {
					m_Activity.runOnUiThread(()-> m_cameraImage.setImageResource(R.drawable.nv_logo));
				}
			}
			L.d("VIDEO", "End of picture stream");
		}
		
		public void end() {
			m_bStop = true;
			m_bNewPicture = true;
		}
		
		private boolean getPicture() {
			if (m_Attachment.useNVR) {
				return HttpCalls.loadImage(m_Attachment);
			}
			else {
				sendPictureRequest();
				long tic = System.nanoTime();
				// Polls every 10 ms until incomingPicture or end sets m_bNewPicture, or end sets
				// m_bStop.
				while (!m_bNewPicture && !m_bStop){
					try {
						Thread.sleep(10);						
					}
					catch(InterruptedException e) {
						L.e(e);
					}
				}
				m_ElapsedWaiting = (System.nanoTime()-tic)/1000000;
				if (m_ElapsedWaiting > m_WaitingTime)
					m_ElapsedWaiting = m_WaitingTime;
				return true;
			}
		}
		
		private void sendPictureRequest() {
			// The flag is cleared before the request so that a reply arriving right after the
			// request is not lost.
			m_bNewPicture = false;
			NApplication.CONTEXT.getAttachmentsOwner().request(m_Attachment.fileId, false);
		}		
	};
	
	public void incomingPicture(String filename) {
		// A null filename closes the dialog, which also stops the loader thread through end.
		if (filename == null)
			dismiss();
		else {
			setCurrentPic(filename);
			m_bNewPicture = true;
		}
	}
}
