/*
 * Stand-in for the Wearable data layer (play-services-wearable is not served): the phone program and the
 * watch program each are a node, named after their Application class. A put writes the item to
 * DIR/NODE/PATH.item (DIR = system property wearable.dir, default target/wearable), a folder that both
 * programs read. Each program delivers every item change it has not seen yet, of either node, to its
 * listeners (DataApi.addListener and WearableListenerService) on the main looper: when a listener joins,
 * after each put, and while listeners are joined, by looking at the folder every 250 ms. What a node has
 * seen (delivered on its main looper) is kept in DIR/NODE.seen, so items written while the other program was
 * not running arrive when it starts, as the real layer syncs them when the nodes connect. Its Link is the Api.Client that
 * play-services-base's GoogleApiClient connects for Wearable.API.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

final class DataLayerFolder implements DataApi {
    static final DataLayerFolder INSTANCE = new DataLayerFolder();
    static final Api.ClientKey<Link> LINK_KEY = new Api.ClientKey<>();
    private static final long POLL_MS = 250;

    private Context app;
    private int generation;
    private Handler main;
    private Properties seen = new Properties();
    /** Items handed to the main looper and not delivered yet: a program that ended takes none of them. */
    private final Properties posted = new Properties();
    private final List<DataListener> listeners = new CopyOnWriteArrayList<>();
    private Thread poller;

    static File dir() {
        return new File(System.getProperty("wearable.dir", "target/wearable"));
    }

    /** A new Application is a new program (node): it starts with no listeners and its own seen list. */
    synchronized void bind(Context context) {
        Context a = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (a == app) return;
        app = a;
        generation++;
        listeners.clear();
        main = new Handler(Looper.getMainLooper());
        seen = new Properties();
        posted.clear();
        try (InputStream in = new FileInputStream(seenFile())) {
            seen.load(in);
        } catch (IOException e) {
            // nothing seen yet
        }
        poller = null;
    }

    private String node() {
        return app.getClass().getSimpleName();
    }

    private File seenFile() {
        return new File(dir(), node() + ".seen");
    }

    synchronized void register(Context context, DataListener listener) {
        bind(context);
        if (!listeners.contains(listener)) listeners.add(listener);
        scan();
        if (poller == null) {
            final int gen = generation;
            poller = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(POLL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (DataLayerFolder.this) {
                        if (gen != generation || listeners.isEmpty()) {
                            if (gen == generation) poller = null;
                            return;
                        }
                        scan();
                    }
                }
            }, "wearable-data-layer");
            poller.setDaemon(true);
            poller.start();
        }
    }

    synchronized void unregister(DataListener listener) {
        listeners.remove(listener);
    }

    // ---- DataApi

    @Override
    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        Link link = client.getClient(LINK_KEY);
        link.listeners.add(listener);
        register(client.getContext(), listener);
        return new Done<>(Status.RESULT_SUCCESS);
    }

    @Override
    public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        client.getClient(LINK_KEY).listeners.remove(listener);
        unregister(listener);
        return new Done<>(Status.RESULT_SUCCESS);
    }

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Status status;
        DataItem item;
        synchronized (this) {
            bind(client.getContext());
            // The URI host is this node's Application class name, where the real layer puts the
            // node id.
            item = new DataItem(node(), request.path, request.dataMap);
            try {
                String version = write(request.path, request.dataMap);
                seen.setProperty(node() + "/" + fileName(request.path), version);
                saveSeen();
                deliver(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item)));
                status = Status.RESULT_SUCCESS;
            } catch (IOException e) {
                status = new Status(CommonStatusCodes.INTERNAL_ERROR, "Could not write the data item: " + e);
            }
        }
        return new Done<>(new ItemResult(status, item));
    }

    @Override
    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        // Reads the bytes held in the Asset itself and always reports success; the real call
        // fetches the asset's data through a file descriptor.
        return new Done<>(new FdResult(new ByteArrayInputStream(asset.getData())));
    }

    // ---- the folder

    private static String fileName(String path) {
        return URLEncoder.encode(path.substring(1), StandardCharsets.UTF_8) + ".item";
    }

    private String write(String path, DataMap map) throws IOException {
        File nodeDir = new File(dir(), node());
        nodeDir.mkdirs();
        // A fresh random version on each put makes every put an event, even with unchanged data;
        // the real layer raises no event when an item's data is the same.
        String version = UUID.randomUUID().toString();
        File tmp = new File(nodeDir, fileName(path) + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeUTF(version);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(map.values.size());
            for (Map.Entry<String, Object> e : map.values.entrySet()) {
                out.writeUTF(e.getKey());
                Object v = e.getValue();
                if (v instanceof String) {
                    out.writeByte('S');
                    byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
                    out.writeInt(b.length);
                    out.write(b);
                } else if (v instanceof Integer) {
                    out.writeByte('I');
                    out.writeInt((Integer) v);
                } else if (v instanceof Long) {
                    out.writeByte('L');
                    out.writeLong((Long) v);
                } else {
                    // Anything other than String, Integer or Long is cast to Asset, so another
                    // value type throws ClassCastException here; the real data layer also carries
                    // types such as booleans, floats and arrays.
                    out.writeByte('A');
                    byte[] b = ((Asset) v).getData();
                    out.writeInt(b.length);
                    out.write(b);
                }
            }
        }
        Files.move(tmp.toPath(), new File(nodeDir, fileName(path)).toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return version;
    }

    /** One stored item: its version, when it was written and the event it makes. */
    private static final class Stored {
        String key;
        String version;
        long writtenAt;
        DataEvent event;
    }

    private static Stored read(String node, File f) throws IOException {
        Stored s = new Stored();
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            s.version = in.readUTF();
            s.writtenAt = in.readLong();
            DataMap map = new DataMap();
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                int type = in.readByte();
                if (type == 'I') map.putInt(key, in.readInt());
                else if (type == 'L') map.putLong(key, in.readLong());
                else {
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    // Received assets keep their bytes here, so getData is not null on the
                    // receiving node, unlike real assets, whose data must be fetched with
                    // getFdForAsset.
                    if (type == 'S') map.putString(key, new String(b, StandardCharsets.UTF_8));
                    else map.putAsset(key, Asset.createFromBytes(b));
                }
            }
            String name = f.getName();
            String path = "/" + URLDecoder.decode(name.substring(0, name.length() - ".item".length()), StandardCharsets.UTF_8);
            // Only TYPE_CHANGED events are made; nothing here deletes items, so TYPE_DELETED is
            // never delivered.
            s.event = new DataEvent(DataEvent.TYPE_CHANGED, new DataItem(node, path, map));
        }
        return s;
    }

    /** Delivers the items of every node that this node has not seen yet, oldest first. */
    private void scan() {
        List<Stored> fresh = new ArrayList<>();
        File[] nodes = dir().listFiles(File::isDirectory);
        if (nodes == null) return;
        for (File nodeDir : nodes) {
            File[] items = nodeDir.listFiles((d, n) -> n.endsWith(".item"));
            if (items == null) continue;
            for (File f : items) {
                String key = nodeDir.getName() + "/" + f.getName();
                try {
                    Stored s = read(nodeDir.getName(), f);
                    if (s.version.equals(seen.getProperty(key)) || s.version.equals(posted.getProperty(key))) continue;
                    posted.setProperty(key, s.version);
                    s.key = key;
                    fresh.add(s);
                } catch (IOException e) {
                    // being replaced: read it on the next look
                }
            }
        }
        if (fresh.isEmpty()) return;
        fresh.sort((a, b) -> Long.compare(a.writtenAt, b.writtenAt));
        final int gen = generation;
        final List<DataListener> to = new ArrayList<>(listeners);
        main.post(() -> {
            List<DataEvent> events = new ArrayList<>();
            synchronized (this) {
                if (gen != generation) return;
                for (Stored s : fresh) {
                    seen.setProperty(s.key, s.version);
                    posted.remove(s.key);
                    events.add(s.event);
                }
                saveSeen();
            }
            for (DataListener l : to) l.onDataChanged(new DataEventBuffer(events));
        });
    }

    private void saveSeen() {
        dir().mkdirs();
        try (FileOutputStream out = new FileOutputStream(seenFile())) {
            seen.store(out, "data items delivered to " + node());
        } catch (IOException e) {
            // delivered again next time
        }
    }

    private void deliver(List<DataEvent> events) {
        final int gen = generation;
        final List<DataListener> to = new ArrayList<>(listeners);
        main.post(() -> {
            if (gen != generation) return;
            for (DataListener l : to) l.onDataChanged(new DataEventBuffer(events));
        });
    }

    // ---- results

    /** A result that is there at once; its callback runs on the main looper, as the client's would. */
    private static final class Done<R extends Result> extends PendingResult<R> {
        private final R result;

        Done(R result) {
            this.result = result;
        }

        @Override
        public R await() {
            return result;
        }

        /**
         * The timeout is ignored; the result is already there.
         */
        @Override
        public R await(long time, TimeUnit unit) {
            return result;
        }

        /**
         * Cancel does nothing and isCanceled always reports false in this stub.
         */
        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }

        /**
         * The time limit is ignored here.
         */
        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }

    private static final class ItemResult implements DataItemResult {
        private final Status status;
        private final DataItem item;

        ItemResult(Status status, DataItem item) {
            this.status = status;
            this.item = item;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }
    }

    private static final class FdResult implements GetFdForAssetResult {
        private final InputStream in;

        FdResult(InputStream in) {
            this.in = in;
        }

        @Override
        public Status getStatus() {
            return Status.RESULT_SUCCESS;
        }

        @Override
        public InputStream getInputStream() {
            return in;
        }
    }

    // ---- the Wearable.API client that GoogleApiClient connects

    static final class LinkBuilder extends Api.AbstractClientBuilder<Link, Api.ApiOptions.NoOptions> {
        @Override
        public Link buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
            // The settings and the connection-failed listener are ignored: this client never
            // reports a failed connection, where the real Wearable client can fail, for instance
            // when the API is unavailable.
            return new Link(context, looper, callbacks);
        }
    }

    static final class Link implements Api.Client {
        private final Context context;
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        final List<DataListener> listeners = new CopyOnWriteArrayList<>();
        private boolean connected;

        Link(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.context = context;
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            // the other node is always in reach: bound and connected on the client's looper
            handler.post(() -> {
                INSTANCE.bind(context);
                connected = true;
                progress.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                callbacks.onConnected(null);
            });
        }

        @Override
        public void disconnect() {
            connected = false;
            for (DataListener l : listeners) INSTANCE.unregister(l);
            listeners.clear();
        }

        @Override
        public void disconnect(String reason) {
            disconnect();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        /**
         * Fixed at false, even while the connect post is still pending.
         */
        @Override
        public boolean isConnecting() {
            return false;
        }

        /**
         * Fixed at 0, so no Play services version is checked.
         */
        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public String getEndpointPackageName() {
            return context.getPackageName();
        }

        @Override
        public String getLastDisconnectMessage() {
            return null;
        }

        @Override
        public Set<Scope> getScopesForConnectionlessNonSignIn() {
            return Collections.emptySet();
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        /**
         * Reports false; the real Wearable client needs Google Play services.
         */
        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }
    }
}
