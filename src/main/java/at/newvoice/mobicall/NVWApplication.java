package at.newvoice.mobicall;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import at.newvoice.mobicall.file.FileHandler;
import at.newvoice.mobicall.file.FileSerialized;
import at.newvoice.mobicall.mobiwear.messageapi.CommunicationListener;
import at.newvoice.mobicall.mobiwear.messageapi.CommunicatorService;
import at.newvoice.mobicall.records.MSGRecord;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Application for the mobiCall mobiWear application. Loads the records when the application is
 * created and acts as CommunicationListener of the CommunicatorService
 */
public class NVWApplication extends Application implements CommunicationListener {
    private static final String L_TAG = NVWApplication.class.getSimpleName();

    /* File which records will be stored in */
    private static String STORE_FILE_NAME = "/records.mcl";

    /* Reference for read-write lock */
    private ReadWriteLock mRecordsLock = new ReentrantReadWriteLock();

    /* Released once the background load has finished */
    private final CountDownLatch mRecordsLoaded = new CountDownLatch(1);

    /* Reference on alarms */
    private FileSerialized mApplicationRecords;

    private CommunicatorService mCommunicatorService;

    /**
     * Create application
     */
    @Override
    public void onCreate() {
        Log.d(L_TAG, "Creating watch application");

        /* Update store path to internal memory */
        STORE_FILE_NAME = this.getFilesDir() + STORE_FILE_NAME;

        // Must come after the store path is prefixed with the files directory, because loading
        // reads from that path.
        loadRecords();
        // Loading runs on its own thread, so the service can start, and the application can
        // receive callbacks, before the records are in memory.
        startService(new Intent(this, CommunicatorService.class));

        Log.d(L_TAG, "Device has audio " + deviceHasAudio());

        super.onCreate();
    }

    /**
     * Terminate the application
     */
    @Override
    public void onTerminate() {
        Log.d(L_TAG, "Terminating watch application");

        // Set only by onServiceStarted.
        mCommunicatorService.removeListener(this);

        stopService(new Intent(this, CommunicatorService.class));
        mCommunicatorService = null;

        super.onTerminate();
    }

    /**
     * The service hands itself to the application here, and the application then listens for
     * alarms and record lists.
     */
    public void onServiceStarted(CommunicatorService service) {
        mCommunicatorService = service;
        mCommunicatorService.addListener(this);

        Log.d(L_TAG, "Started communicator service " + mCommunicatorService);
    }

    /**
     * Check if this device has an audio output for emergency alarms
     *
     * @return TRUE if device has audio output and FALSE if not.
     */
    private boolean deviceHasAudio() {
        // Stays false below API 23, where output devices cannot be queried.
        boolean hasAudio = false;
        PackageManager pm = getPackageManager();
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /* We can specify only devices API version 23 and above to play audio on speaker devices */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
                /* Device doesn't support any sound output */
                hasAudio = false;
            } else {
                /* Device has some audio output -> check if it is a speaker */
                AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (AudioDeviceInfo device : devices) {
                    // Only a built-in speaker counts; other output types, such as headsets, do
                    // not.
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        hasAudio = true;
                        break;
                    }
                }
            }

        }

        return hasAudio;
    }

    /**
     * This methods handles incoming alarms sent by mobiCall
     *
     * @param record The MSGRecord containing all the information of the incoming alarm
     */
    @Override
    public void onIncomingAlarm(MSGRecord record) {
        Log.d(L_TAG, "Received incoming alarm " + record);

        try {
            mRecordsLoaded.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Index 0 keeps the newest alarm at the top of the list.
        mApplicationRecords.addRecordAtStart(record);

        Intent alarmView = new Intent(this, AlarmViewActivity.class);

        // Required because an activity is started from the application context rather than from an
        // activity.
        alarmView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alarmView.putExtra("NV_EXTRA_MSG_RECORD", record);
        startActivity(alarmView);
    }

    /**
     * Handle incoming records, replace the current records with the new ones and save the records
     * to the internal storage of the watch
     *
     * @param records The new records
     */
    @Override
    public void onRecordsReceived(FileSerialized records) {
        Log.d(L_TAG, "Save new records to " + STORE_FILE_NAME);
        // The received set replaces the current one wholesale; nothing is merged.
        mRecordsLock.writeLock().lock();
        try {
            mApplicationRecords = records;
            saveRecords();
        } finally {
            mRecordsLock.writeLock().unlock();
        }
    }

    @Override
    public void onAlarmUpdated(MSGRecord record) {
        Log.d(L_TAG, "Record updated " + record.getJobId());
        // The records are written to disk only when the update actually replaced a stored record.
        if (mApplicationRecords.updateRecords(record)) {
            Log.d(L_TAG, "Replaced record");
            saveRecords();
        }
    }

    public void saveRecords() {
        // The write lock makes readers in getRecords wait until the file write finishes.
        mRecordsLock.writeLock().lock();

        try {
            // Failures are only logged, so the in-memory records stay as they are and the file may
            // lag behind.
            FileHandler.saveData(STORE_FILE_NAME, mApplicationRecords);

        } catch (Exception e) {
            Log.d(L_TAG, "Error storing records");
            e.printStackTrace();
        } finally {
            mRecordsLock.writeLock().unlock();
        }
    }

    public void loadRecords() {

        new Thread() {

            public void run() {

                // The write lock is held for the whole load, so getRecords blocks until
                // mApplicationRecords is assigned.
                mRecordsLock.writeLock().lock();

                try {
                    // Records received from the phone before loading replace the stored ones.
                    if (mApplicationRecords != null) {
                        return;
                    }
                    mApplicationRecords = (FileSerialized) FileHandler.loadData(STORE_FILE_NAME);
                    Log.d(L_TAG, "Loaded " + mApplicationRecords.getTotalRecords() + " records");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(L_TAG, "Could not load records file at: " + STORE_FILE_NAME);
                    e.printStackTrace();
                    try {
                        // A missing, unreadable or mistyped file falls back to an empty set, which
                        // is then written so the next start finds a file.
                        mApplicationRecords = new FileSerialized();
                        // Called while this thread already holds the write lock; the reentrant
                        // lock lets saveRecords take it again.
                        saveRecords();
                    } catch (Exception e1) {
                        Log.e(L_TAG, "Could not save new empty records to " + STORE_FILE_NAME);
                        e1.printStackTrace();
                    }
                } finally {
                    mRecordsLock.writeLock().unlock();
                    mRecordsLoaded.countDown();
                }
            }
        }.start();
    }

    public FileSerialized getRecords() {
        mRecordsLock.readLock().lock();
        // The lock covers only reading the reference; callers then use the object without holding
        // the lock.
        FileSerialized records = mApplicationRecords;
        mRecordsLock.readLock().unlock();

        return records;
    }
}
