package at.newvoice.mobicall.messageapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class AssetHelper {

	public static Asset createAssetFromObject(Serializable serializable) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutput out = null;
		try {
			out = new ObjectOutputStream(bytes);
			out.writeObject(serializable);
			out.flush();
			return Asset.createFromBytes(bytes.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bytes.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Extracts the Serializable from an {@link Asset}.
	 *
	 * This is a blocking call, shouldn't be called from the UI thread.
	 * @param googleApiClient activated GoogleApiClient
	 * @param asset the asset to convert
	 * @param timeout connection timeout in milliseconds
	 * @return the object stored by this asset
	 * @throws IllegalArgumentException if Asset is null
	 * @throws Exception if it could not connect or asset is unknown.
	 */
	public static Object getObjectFromAsset(GoogleApiClient googleApiClient, Asset asset, long timeout)
			throws Exception {
		if (asset == null) {
			throw new IllegalArgumentException("Asset must be non-null");
		}
		ConnectionResult connectionResult =
				googleApiClient.blockingConnect(timeout, TimeUnit.MILLISECONDS);
		if (!connectionResult.isSuccess()) {
			throw new Exception("Could not connect");
		}
		// convert asset into a file descriptor
		InputStream assetInputStream = Wearable.DataApi.getFdForAsset(googleApiClient, asset
		)
				.await().getInputStream();

		if (assetInputStream == null) {
			throw new Exception("Requested an unknown Asset.");
		}

		// convert the stream to object
		ObjectInput in = null;
		try {
			in = new ObjectInputStream(assetInputStream);
			return in.readObject();
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					assetInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Returns a {@link Asset} object with the given {@link Bitmap}.
	 * @param bitmap the bitmap to convert to an Asset
	 * @return returns a Asset object
	 */
	public static Asset createAssetFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
		return Asset.createFromBytes(byteStream.toByteArray());
	}

	/**
	 * Extracts the bitmap from an {@link Asset}.
	 *
	 * This is a blocking call, shouldn't be called from the UI thread.
	 * @param googleApiClient activated GoogleApiClient
	 * @param asset the asset to convert
	 * @param timeout connection timeout in milliseconds
	 * @return the bitmap stored by this asset, or null if it could not connect
	 * @throws IllegalArgumentException if Asset is null
	 * @throws Exception if asset is unknown.
	 */
	public static Bitmap loadBitmapFromAsset(GoogleApiClient googleApiClient, Asset asset, long timeout) throws Exception {
		if (asset == null) {
			throw new IllegalArgumentException("Asset must be non-null");
		}

		ConnectionResult connectionResult =
				googleApiClient.blockingConnect(timeout, TimeUnit.MILLISECONDS);
		if (!connectionResult.isSuccess()) {
			return null;
		}
		// convert asset into a file descriptor
		InputStream assetInputStream = Wearable.DataApi.getFdForAsset(googleApiClient, asset)
				.await().getInputStream();

		if (assetInputStream == null) {
			throw new Exception("Requested an unknown bitmap Asset.");
		}
		// convert asset into a bitmap
		try {
			return BitmapFactory.decodeStream(assetInputStream);
		} finally {
			try {
				assetInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
