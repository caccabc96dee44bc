/*
 * Keeps a STOMP-over-WebSocket session to the asset tracking endpoint while running, decoding JSON
 * frames from two user queues into position and zone alert entities for optional listeners. start
 * and stop flip a volatile running flag under the instance lock. connect replaces any existing
 * client, sends the user token header and subscribes. When the lifecycle reports CLOSED while
 * running, a background thread sleeps for the reconnect delay and then reconnects under the same
 * lock, unless it was cancelled or the client was stopped in the meantime. Each new reconnection
 * task marks the previous one cancelled.
 */
package com.brinovo.android.backspin.assets.watcher;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.network.stomp.Action;
import com.brinovo.android.backspin.common.network.stomp.LifecycleEvent;
import com.brinovo.android.backspin.common.network.stomp.OkHttpConnectionProvider;
import com.brinovo.android.backspin.common.network.stomp.StompClient;
import com.brinovo.android.backspin.common.network.stomp.StompHeader;
import com.brinovo.android.backspin.common.network.stomp.StompMessage;
import com.brinovo.android.backspin.common.utils.GsonUtil;
import com.brinovo.android.backspin.data.entities.AssetPositionEntity;
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class AssetsWebSocketClient {

    private String url;
    private String userToken;
    private OkHttpClient okHttpClient;
    private List<StompHeader> headers;
    private AssetPositionListener assetPositionListener;
    private ZoneAlertListener zoneAlertListener;
    private StompClient stompClient;
    private LifeCycleListener lifeCycleListener;
    private long reconnectDelayMillis;
    /**
     * Volatile because the lifecycle callback reads it without taking the instance lock.
     */
    private volatile boolean running;

    /**
     * Pending reconnection task, if any; replaced on each CLOSED event while running and cleared
     * by stop.
     */
    private ReconnectionRunnable reconnectionRunnable;

    public AssetsWebSocketClient(String baseUrl, String userToken, long reconnectDelayMillis, OkHttpClient okHttpClient) {
        super();
        this.userToken = userToken;
        this.url = baseUrl + "/assettracking-messaging/positions/ws/v1/websocket";
        this.okHttpClient = okHttpClient;
        this.headers = new ArrayList<>();
        // The token travels as a STOMP connect header; this list is built once and reused on every
        // connect and reconnect.
        this.headers.add(new StompHeader("x-brinovo-user-token", userToken));
        this.reconnectDelayMillis = reconnectDelayMillis;
    }

    public boolean isConnected() {
        // False before the first start and after stop, because disconnect drops the client
        // reference.
        return stompClient != null && stompClient.isConnected();
    }

    public boolean isRunning() {
        return running;
    }

    public void setAssetPositionListener(AssetPositionListener assetPositionListener) {
        this.assetPositionListener = assetPositionListener;
    }

    public void setLifeCycleListener(LifeCycleListener lifeCycleListener) {
        this.lifeCycleListener = lifeCycleListener;
    }

    public void setZoneAlertListener(ZoneAlertListener zoneAlertListener) {
        this.zoneAlertListener = zoneAlertListener;
    }

    /**
     * A second start only logs. running is set before connect so the lifecycle callback already
     * sees it as true.
     */
    public synchronized void start() {
        if (!running) {
            Logger.Assets.d("starting AssetsWebSocketClient...");
            running = true;
            connect();
        } else {
            Logger.Assets.d("AssetsWebSocketClient already started");
        }
    }

    public synchronized void stop() {
        if (running) {
            running = false;

            // Cancelling makes the pending thread skip its connect once it wakes; its sleep is not
            // interrupted.
            if (reconnectionRunnable != null) {
                reconnectionRunnable.mIsCancelled = true;
                reconnectionRunnable = null;
            }

            disconnect();
            Logger.Assets.d("stopped AssetsWebSocketClient");
        } else {
            Logger.Assets.d("AssetsWebSocketClient already stopped");
        }
    }

    private void connect() {
        // Drops any previous session so only one client and one set of subscriptions exist at a
        // time.
        if (stompClient != null) {
            stompClient.disconnect();
            stompClient = null;
        }

        stompClient = createStompClient();

        stompClient.connect(headers);
        stompClient.setLifecycleListener(new Action<LifecycleEvent>() {
            @Override
            public void call(LifecycleEvent lifecycleEvent) {
                // Only OPENED, ERROR and CLOSED are handled; any other event type is ignored.
                switch (lifecycleEvent.getType()) {
                    case OPENED:
                        if (lifeCycleListener != null) {
                            lifeCycleListener.onOpened(lifecycleEvent);
                        }
                        break;

                    case ERROR:
                        if (lifeCycleListener != null) {
                            lifeCycleListener.onError(lifecycleEvent);
                        }
                        break;

                    case CLOSED:
                        // A close seen while running is treated as a drop, so a reconnect is
                        // scheduled before listeners hear of it; after stop, running is false and
                        // no reconnect follows.
                        if (running) {
                            Logger.Assets.d("scheduling web socket reconnection attempt in " + reconnectDelayMillis + "ms");
                            reconnect();
                        }
                        if (lifeCycleListener != null) {
                            lifeCycleListener.onClosed(lifecycleEvent);
                        }
                        break;
                }
            }
        });
        stompClient.topic("/user/queue/assetpositions", new Action<StompMessage>() {
            @Override
            public void call(StompMessage stompMessage) {
                // The listener field is read per message, so a listener set after connect still
                // receives later frames.
                AssetPositionEntity response = GsonUtil.INSTANCE.getGson().fromJson(stompMessage.getPayload(), AssetPositionEntity.class);
                if (assetPositionListener != null) {
                    assetPositionListener.onPositionUpdate(response);
                }
            }
        });
        stompClient.topic("/user/queue/assetalerts", new Action<StompMessage>() {
            @Override
            public void call(StompMessage stompMessage) {

                AssetZoneAlertEntity response = GsonUtil.INSTANCE.getGson().fromJson(stompMessage.getPayload(), AssetZoneAlertEntity.class);
                if (zoneAlertListener != null) {
                    zoneAlertListener.onAlert(response);
                }
            }
        });
        Logger.Assets.d("AssetsWebSocketClient connect");
    }

    /**
     * Runnable to schedule a reconnection attempt
     */
    public class ReconnectionRunnable implements Runnable {

        /**
         * Set by reconnect or stop to keep this task from connecting; it is checked only after the
         * sleep ends.
         */
        public boolean mIsCancelled;

        @Override
        public void run() {
            try {
                // sleep waiting time
                Thread.sleep(reconnectDelayMillis);
                // try connecting again...
                synchronized (AssetsWebSocketClient.this) {
                    // Both checks run under the client lock, so a stop that completes first
                    // prevents this reconnect.
                    if (!mIsCancelled && running) {
                        Logger.Assets.d("AssetsWebSocketClient performing reconnection attempt");
                        connect();
                    }
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }
    }

    private void reconnect() {
        // A newer CLOSED event supersedes an earlier pending attempt, so the older thread skips
        // its connect when it sees the flag.
        if (reconnectionRunnable != null) {
            reconnectionRunnable.mIsCancelled = true;
        }
        reconnectionRunnable = new ReconnectionRunnable();
        // A fresh thread per attempt; with reconnectDelayMillis 5000 the retry comes about five
        // seconds after the close.
        new Thread(reconnectionRunnable).start();
    }

    private StompClient createStompClient() {
        return new StompClient(new OkHttpConnectionProvider(url, okHttpClient), 1000 * 10);
    }

    private void disconnect() {
        stompClient.disconnect();
        stompClient = null;
        Logger.Assets.d("AssetsWebSocketClient disconnect");
    }

    /**
     * Receives each decoded position frame from the positions queue.
     */
    public interface AssetPositionListener {

        void onPositionUpdate(AssetPositionEntity position);
    }

    public interface ZoneAlertListener {

        void onAlert(AssetZoneAlertEntity alert);
    }

    /**
     * onClosed runs after any reconnect has already been scheduled.
     */
    public interface LifeCycleListener {

        void onClosed(LifecycleEvent message);

        void onError(LifecycleEvent message);

        void onOpened(LifecycleEvent message);
    }
}
