/*
 * Runs as a started Android service that prepares three DRM back ends and then keeps their secure
 * clocks in step with the device clock. A background HandlerThread receives each start intent. On
 * boot completion it initialises PlayReadyManager, builds or checks the OMA DRM SQLite database,
 * initialises WMDrmRightsManager, and only then registers the broadcast receivers. Later TIME_SET,
 * NETWORK_SET_TIME and TV-out/HDMI broadcasts reach those receivers. The receivers push either the
 * current time or a before/after time pair to each manager. The flag isRegisteredBootTime is
 * shared by onStart and the handler thread so that receivers are normally registered only once.
 */
package com.sec.android.providers.drm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.drm.mobile2.DrmUtils;
import android.drm.mobile2.OMADRMException;
import android.drm.mobile2.OMADRMManager;
import android.media.MediaPlayer;
import android.os.FileUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.playready.playreadymanager.PlayReadyManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.wmdrm.mobile.WMDRMDRMException;
import android.wmdrm.mobile.WMDrmRightsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class OmaDrmConfigService extends Service {
    /**
     * Looper of the worker thread created in onCreate; onDestroy quits it, which ends that thread.
     */
    private Looper mServiceLooper;

    /**
     * Handler bound to mServiceLooper. All boot-time initialisation runs through it, off the main
     * thread.
     */
    private ServiceHandler mServiceHandler;

    IntentFilter nitzFilter = null;

    /**
     * Not read or written anywhere in this class.
     */
    private boolean bTimeChangeReceived = false;

    /**
     * Not read or written anywhere in this class.
     */
    private boolean bNitzReceived = false;

    /**
     * Value of the 12/24-hour setting captured when the receivers were registered.
     * userUpdateHandler compares it with the current setting to tell a format change from a real
     * clock change.
     */
    private String timeFormat = null;

    /**
     * Set once receivers are registered, either on the handler thread after boot or on the main
     * thread in onStart. It is volatile so the main thread sees a write made by the worker thread.
     */
    private volatile boolean isRegisteredBootTime = false;

    /**
     * Reacts to TV-out or HDMI plug broadcasts; registered only by registerReceivers.
     */
    BroadcastReceiver mTvOutReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("SISODRM", "######SISODAction :" + action);

            if ("android.intent.action.TVOUT_PLUG".equals(action)
                    || "android.intent.action.HDMI_PLUG".equals(action)) {

                // The "state" extra defaults to 0 when absent, so only an explicit state of 1
                // (connected) reaches the MediaPlayer call. An unplug event (0) does nothing.
                boolean isTvoutenabled = intent.getIntExtra("state", 0) == 1;

                if (isTvoutenabled) {
                    try {
                        // Any exception from constructing the player or from the query is caught
                        // and printed, so a failure here never escapes the receiver.
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        mediaPlayer.isAnyDrmVideoPlaying();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Receives NETWORK_SET_TIME and updates the OMA/PlayReady clocks first, then the WMDRM clock,
     * each from the current system time.
     */
    BroadcastReceiver nitzReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // when we got time updation
            handleNitztimeUpdation(intent);
            handleWmDRMNitztimeUpdation(intent);
        }
    };

    /**
     * Receives TIME_SET, which fires both for manual clock changes and for 12/24-hour format
     * changes; userUpdateHandler separates the two.
     */
    BroadcastReceiver userUpdatedTimeReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            // when we got time updation
            // Check for 12/24 hour time format
            userUpdateHandler(intent);
        }

    };

    /**
     * Processes messages on the worker thread; each message carries the start intent in obj.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            Log.i("SISODRM", "OmaDrmConfigService : handleMessage");
            if (msg != null) {
                Intent intent = (Intent) msg.obj;
                if (intent != null) {
                    String action = intent.getAction();
                    Log.i("SISODRM", "action event :" + action);
                    if (null != action) {
                        // Only a boot-completed intent triggers work; any other action is only
                        // logged. The order matters: the DRM stores and the database are prepared
                        // before registerReceivers, so no clock-update broadcast reaches an
                        // uninitialised back end.
                        if (Intent.ACTION_BOOT_COMPLETED
                                .equalsIgnoreCase(action)) {
                            handlePlayreadyInit();
                            handleDrmInit(intent);
                            handleWMDRMInit();
                            Log.i("SISODRM",
                                    "Registering the service during bootup");
                            registerReceivers();
                            // Marks registration as done so a later onStart that is not a boot
                            // event does not register the same receivers again.
                            isRegisteredBootTime = true;
                        }
                    } else {
                        Log.i("SISODRM", "Intent Action is Null :");
                    }
                } else {
                    Log.i("SISODRM", "Intent is Null :");
                }
            }
        }
    }

    public void onStart(Intent intent, int startId) {
        Log.i("SISODRM", "OmaDrmConfigService : onStart");
        // Every start request is queued to the worker thread, including a null intent, which
        // handleMessage logs and ignores.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        // at boot time the handler registers, once the DRM set-up is done
        if (!isRegisteredBootTime && (intent == null
                || !Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction()))) {
            // if we are here,we will not do time registration,
            // if intial drm db file is not created,as this is the first time
            // after the Flash
            // as SQL commands are executed at Boot complete time only.
            String databaseName = "/data/data/com.sec.android.providers.drm/databases/drmdatabase.db";
            // 1 means the file is missing, 2 means it is empty, 3 means it has content. Only 3
            // shows that boot initialisation has already built the database, so receivers are
            // registered directly only in that case.
            int dbFileState = checkForFileorDirectoryExists(databaseName);
            if (dbFileState == 3) {
                Log.i("SISODRM",
                        "OmaDrmConfigService : This is not BootTime.So register now.");
                // Runs on the main thread, unlike the boot path, which registers from the worker
                // thread.
                registerReceivers();
                isRegisteredBootTime = true;
            } else {
                Log.i("SISODRM",
                        "OmaDrmConfigService : This is  first time after the Flash , so do not do registration");
            }
        } else {
            Log.i("SISODRM",
                    "OmaDrmConfigService : Registration is done in BootComplete.Leave it");
        }

    }

    /**
     * Adds no behaviour beyond the base Service.
     */
    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onDestroy() {
        // Stops the worker looper; messages still queued on it are not processed.
        mServiceLooper.quit();
    }

    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // requests.
        return null;
    }

    public void onCreate() {
        Log.i("SISODRM", "OmaDrmConfigService : onCreate");
        // Created before any onStart call because the Service lifecycle calls onCreate first;
        // onStart depends on mServiceHandler already existing.
        HandlerThread thread = new HandlerThread("SISODRM", Process.THREAD_PRIORITY_FOREGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

    }

    /**
     * Registers all three receivers on the application context, so they are tied to the
     * application rather than to this service instance.
     */
    private void registerReceivers() {
        Log.i("SISODRM", "registering for both niTZ and timeset :");
        IntentFilter userTimeFilter = new IntentFilter();
        userTimeFilter.addAction("android.intent.action.TIME_SET");
        getApplicationContext().registerReceiver(userUpdatedTimeReceiver,
                userTimeFilter);

        // This local variable shadows the field of the same name, so the nitzFilter field stays
        // null.
        IntentFilter nitzFilter = new IntentFilter();
        nitzFilter.addAction("android.intent.action.NETWORK_SET_TIME");
        // Get the time format

        timeFormat = android.provider.Settings.System.getString(
                getContentResolver(),
                android.provider.Settings.System.TIME_12_24);
        getApplicationContext().registerReceiver(nitzReceiver, nitzFilter);

        Log.i("SISODRM", "Now registering for TVOUT N HDMI :");
        IntentFilter tvOutFilter = new IntentFilter();
        tvOutFilter.addAction("android.intent.action.TVOUT_PLUG");
        tvOutFilter.addAction("android.intent.action.HDMI_PLUG");
        getApplicationContext().registerReceiver(mTvOutReceiver, tvOutFilter);

    }

    /**
     * Decides whether a TIME_SET broadcast needs a clock-delta update. A changed 12/24 setting is
     * taken as the cause, and only the stored format is updated. With an unchanged format, a
     * manual clock (AUTO_TIME 0) or automatic time without a ready SIM leads to delta updates for
     * OMA/PlayReady and WMDRM. Automatic time with a ready SIM is left to the NETWORK_SET_TIME
     * receiver.
     */
    private void userUpdateHandler(Intent intent) {
        String nowTimeFormat = android.provider.Settings.System.getString(
                getContentResolver(),
                android.provider.Settings.System.TIME_12_24);

        // A missing AUTO_TIME setting reads as 1, so the code then checks the SIM state.
        int autoEnable = android.provider.Settings.System.getInt(
                getContentResolver(),
                android.provider.Settings.System.AUTO_TIME, 1);
        // Null on either side becomes "24", so two unset values compare equal. For example, stored
        // null and current "24" count as unchanged.
        if (timeFormat == null)
            timeFormat = "24";

        if (nowTimeFormat == null)
            nowTimeFormat = "24";

        // Example: stored "12" and current "24" go to the else branch and store "24" without
        // touching any clock. The next TIME_SET with "24" then compares equal and is evaluated as
        // a time change.
        if (timeFormat.equalsIgnoreCase(nowTimeFormat)) {
            Log.i("SISODRM",
                    "userUpdatedTimeReceiver time format is not changed check if it is NITZ Update");
            // check if it NITZ update
            if (autoEnable == 0) {
                // This is manual update
                Log.i("SISODRM",
                        "This is a not NITZ update.Time format is also not changed.Update delta");
                this.handleUserUpdatedTimeUpdation(intent);
                this.handleWmDRMSecureTimeUpdation(intent);
            } else {
                // NITZ is on.So check for SIM is ready or not. NITZ update will
                // be
                // on only if SIM ready.
                TelephonyManager telephonymanager = TelephonyManager
                        .getDefault();
                int simstate = telephonymanager.getSimState();
                // Any SIM state other than ready is treated as "no network time will follow", so
                // the manual delta update is applied instead.
                if (simstate != TelephonyManager.SIM_STATE_READY) {
                    Log.i("SISODRM",
                            "Auto time update is on but sim is not in ready state hence no NITZ update will follow");
                    this.handleUserUpdatedTimeUpdation(intent);
                    this.handleWmDRMSecureTimeUpdation(intent);
                } else {
                    Log.i("SISODRM",
                            "This is a NITZ update.So no need to update delta");
                }
            }

        } else {
            Log.i("SISODRM",
                    "userUpdatedTimeReceiver format is changed no need to udpate Delta");
            // Updating the baseline here means only the first TIME_SET after a format change is
            // skipped for the delta update.
            this.timeFormat = nowTimeFormat;
        }
    }

    /**
     * Asks PlayReadyManager to create its store and certificates at boot. The boolean result is
     * only logged and does not stop the rest of boot initialisation.
     */
    private void handlePlayreadyInit() {
        Log.e("SISODRM", "Inside handlePlayreadyInit");
        PlayReadyManager playreadymanager = new PlayReadyManager();
        if (playreadymanager != null) {
            boolean value = playreadymanager.createHDSAndCerts();
            if (value) {
                Log.e("SISODRM",
                        "Inside handlePlayreadyInit, createHDSAndCerts SUCCESS");
            } else {
                Log.e("SISODRM",
                        "Inside handlePlayreadyInit, createHDSAndCerts FAILED");
            }
        }
    }


    /**
     * Brings the OMA DRM database to a usable state according to checkForFileorDirectoryExists. A
     * missing file is created, and an empty file is deleted and rebuilt. A non-empty file is
     * rebuilt only if it holds fewer tables than a full build produces. Exceptions in any branch
     * are caught and printed, so WMDRM initialisation and receiver registration still follow.
     */
    private void handleDrmInit(Intent intent) {
        String databaseName = "/data/data/com.sec.android.providers.drm/databases/drmdatabase.db";
        // Called first so the certificate directory exists and permissions are applied even when
        // the database needs no work. It is called again after a rebuild so the new file gets the
        // same mode.
        setPermissions();
        int dbFileState = checkForFileorDirectoryExists(databaseName);
        if (dbFileState == 1) {
            Log.i("SISODRM",
                    "DRM Initialization is Not Yet Done /data/data/com.sec.android.providers.drm/databases/drmdatabase.db");
            try {
                SQLiteOpenHelper mOpenHelper =
                    new OpenDatabaseHelper(getApplicationContext());
                // OpenDatabaseHelper.onCreate is empty, so this yields an empty database and
                // createTables must run before createIndexData, whose indexes and seed rows refer
                // to those tables.
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                createTables(db);
                createIndexData(db);
                mOpenHelper.close();
                setPermissions();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
		}
		else if (dbFileState == 2) {
		    try {
		        Log.i("SISODRM",
	                "DRM Initialization is not done:calling initOmaDRM"
	                        + databaseName);
		        // If deletion fails, nothing is rebuilt and the empty file is left as it is until
		        // the next boot.
		        boolean deleted = deleteDRMDBFile("/data/data/com.sec.android.providers.drm/databases/drmdatabase.db");
                if (deleted){
                    SQLiteOpenHelper mOpenHelper =
                        new OpenDatabaseHelper(getApplicationContext());
                    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                    createTables(db);
                    createIndexData(db);
                    mOpenHelper.close();
                    setPermissions();
                }
		    }
            catch (Exception e) {
                e.printStackTrace();
            }
		}
		else if (dbFileState == 3) {
		    Log.i("SISODRM", "Verify all tables are created properly or not ?");
		    try {
		        SQLiteOpenHelper mOpenHelper =
		            new OpenDatabaseHelper(getApplicationContext());
		        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		        // Counts every table in sqlite_master, including SQLite's and Android's own
		        // bookkeeping tables.
		        Cursor tables = db.rawQuery( "SELECT * FROM sqlite_master WHERE type='table'", null);
		        int tableCount = tables.getCount();
		        tables.close();
		        // If tables count < required,delete the DB file and create the
		        // table fresh else set the permissions
		        if(tableCount < 27){
		            // The helper is closed before the file is deleted so no open connection keeps
		            // using the removed file.
		            mOpenHelper.close();
		            boolean deleted = deleteDRMDBFile("/data/data/com.sec.android.providers.drm/databases/drmdatabase.db");
		            if (deleted){
	                    SQLiteOpenHelper newOpenHelper =
	                        new OpenDatabaseHelper(getApplicationContext());
	                    SQLiteDatabase newDb = newOpenHelper.getWritableDatabase();
	                    createTables(newDb);
	                    createIndexData(newDb);
	                    newOpenHelper.close();
	                    setPermissions();
	                }
		        }
		        else{
		            mOpenHelper.close();
                    setPermissions();
		        }
                       
		    }
            catch (Exception e) {
                e.printStackTrace();
            }
		}
    }

	/**
	 * Asks WMDrmRightsManager to create its store and certificates at boot. A WMDRMDRMException is
	 * caught and ignored, so boot continues either way.
	 */
	private void handleWMDRMInit(){
        WMDrmRightsManager wmmanager;

	    Log.e("SISODRM", "Inside handleWMDRMInit IN");

        try {
	          wmmanager = WMDrmRightsManager.getDefaultInstance();
	          if(wmmanager != null) {
	              wmmanager.createHDSAndCerts();
	          }

        }catch (WMDRMDRMException e){

        }
	    Log.e("SISODRM", "Inside handleWMDRMInit IN");
	}

    /**
     * create the indexes and the initial registry rows
     */
    private void createIndexData(SQLiteDatabase db) {
        // All index and seed statements run in one transaction: if any execSQL throws,
        // endTransaction without setTransactionSuccessful rolls all of them back, and the
        // exception reaches handleDrmInit's catch.
        db.beginTransaction();
        Log.i("SISODRM", "createIndexData");
        try
        {
            // Unique on c_id, so a second drm2asset row with the same content ID is rejected by
            // SQLite.
            db.execSQL("CREATE UNIQUE INDEX asset_idx_cid ON drm2asset (c_id);");

            db.execSQL("CREATE INDEX  metering_idx_riid ON drm2meteringReport (ri_id);");

            db.execSQL("CREATE INDEX  rights_idx_time ON drm2rights (time_t);");
            db.execSQL("CREATE INDEX  rights_idx_play ON drm2rights (play_eval);");
            db.execSQL("CREATE INDEX  rights_idx_display ON drm2rights (display_eval);");
            db.execSQL("CREATE INDEX  rights_idx_execute ON drm2rights (execute_eval);");
            db.execSQL("CREATE INDEX  rights_idx_print ON drm2rights (print_eval);");
            db.execSQL("CREATE INDEX  rights_idx_export ON drm2rights (export_eval);");

            db.execSQL("CREATE INDEX  certInfo_idx_dev_id ON drm2certInfo (dev_id);");

            db.execSQL("CREATE INDEX  certChainInfo_idx_no ON drm2certChainInfo (no);");
            db.execSQL("CREATE INDEX  certChainInfo_idx_id ON drm2certChainInfo (id);");
            db.execSQL("CREATE INDEX  certChainInfo_idx_subject ON drm2certChainInfo (subject);");

            db.execSQL("CREATE INDEX  doContext_idx_do_id ON drm2doContext (do_id);");
            db.execSQL("CREATE INDEX  doContext_idx_rictx_id ON drm2doContext (rictx_id);");

            db.execSQL("CREATE INDEX  doKeyList_idx_doctx_id ON drm2doKeyList (doctx_id);");

            db.execSQL("CREATE INDEX  validData_idx_rictx_id ON drm2validData (rictx_id);");

            db.execSQL("CREATE INDEX  UCWhiteList_idx_fqdn ON drm2UCWhiteList (ri_fqdn);");

            db.execSQL("CREATE INDEX  UCWhiteList_idx_riid ON drm2UCWhiteList (ri_id);");

            db.execSQL("CREATE INDEX  doWhiteList_idx_url ON drm2doWhiteList (url);");

            db.execSQL("CREATE INDEX  drm2contentInfo_idx_fn ON drm2contentInfo (filepath);");
            db.execSQL("CREATE INDEX  drm2contentdir_idx_d_id ON drm2contentdir (d_id);");

            db.execSQL("CREATE INDEX  drm2contentInfo_mmc_idx_fn ON drm2contentInfo_mmc (filepath);");
            db.execSQL("CREATE INDEX  drm2contentdir_mmc_idx_d_id ON drm2contentdir_mmc (d_id);");
            
            // Seeds the single registry row with Deltasec 0; every other column takes its default
            // from createTables, for example Version 1.
            db.execSQL("INSERT INTO drm2RegistryInt (Deltasec) VALUES (0);");

            // Seeds the single string-registry row with Cts 'NONE'; IMSI, IMEI and ExpRemFilePath
            // take the column defaults.
            db.execSQL("INSERT INTO drm2RegistryString ( Cts ) VALUES ('NONE');");
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * create tables for the configuration 
     */
    private void createTables(SQLiteDatabase db) {
        // Creates all 25 DRM tables in one transaction, so a failure leaves none of them. The
        // count feeds the check against 27 in handleDrmInit.
        db.beginTransaction();
        Log.i("SISODRM", "createTables");
        try
        {
            db.execSQL("CREATE TABLE drm2asset (a_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "c_id VARCHAR(256) DEFAULT NULL,"
                        // Content ID
                    + "digest_method INT DEFAULT 0,"
                        // Digest Methods
                    + "digest_value VARCHAR(30) DEFAULT NULL,"
                        // Digest Values
                    + "key_size INT DEFAULT 0," + "key_value VARCHAR(128) DEFAULT NULL,"
                        // Content Encryption key
                    + "key_value_hash VARCHAR(30)," + "ro_dnld INT DEFAULT 0,"
                        // Number of Ro downloaded
                    + "ref INT" + ");");

            db.execSQL("CREATE TABLE drm2meteringReport (m_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," 
                    + "ri_id VARCHAR(30) NOT NULL," + "c_id VARCHAR(256) NOT NULL," 
                    + "guid VARCHAR(256) DEFAULT NULL,"
                        // GUIDs
                    + "play_curr_duration INT DEFAULT 0,"
                        // play
                    // current
                    // duration
                    + "display_curr_duration INT DEFAULT 0,"
                        // display
                    // current
                    // duration
                    + "execute_curr_duration INT DEFAULT 0,"
                        // execution
                    // current
                    // duration
                    + "print_curr_duration INT DEFAULT 0,"
                        // print
                    // current
                    // duration
                    + "export_curr_duration INT DEFAULT 0,"
                        // export
                    // current
                    // duration
                    + "play_count INT DEFAULT 0," + "play_duration INT DEFAULT 0,"
                        // Total
                    // play
                    // duration
                    + "display_count INT DEFAULT 0,"
                        // # of Display
                    // accesses
                    + "display_duration INT DEFAULT 0,"
                        // Total
                    // display
                    // duration
                    + "execute_count INT DEFAULT 0,"
                        // # of Execution
                    // accesses
                    + "execute_duration INT DEFAULT 0," + "print_count INT DEFAULT 0,"
                        // # of
                    // Print
                    // accesses
                    + "print_duration INT DEFAULT 0," + "export_count INT DEFAULT 0,"
                        // # of
                    // Export
                    // accesses
                    + "export_duration INT DEFAULT 0," + "ref_count INT DEFAULT 0" + ");");

            // One row per rights issuer ID; flag_remind starts as '1'.
            db.execSQL("CREATE TABLE drm2TrackedInfo (ri_id VARCHAR(30) NOT NULL PRIMARY KEY," 
                    + "flag_remind CHAR(1) DEFAULT '1' " + ");");

            db.execSQL("CREATE TABLE drm2rights (r_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," 
                    + "name VARCHAR(256) DEFAULT NULL," // RI name
                    + "ro_alias VARCHAR(100) DEFAULT NULL," + "guid VARCHAR(256),"
                        // GUIDs
                    + "time_t DATETIME," + "play_size INT DEFAULT 0," + "play_concurr_cnt INT DEFAULT 0,"
                        // Play
                    // Rights
                    + "play_rights VARCHAR(512) DEFAULT NULL," + "play_hash VARCHAR(30) DEFAULT NULL,"
                        // play
                    // digest
                    + "play_eval INT DEFAULT 0,"
                        // play evaluation flag
                    + "display_size INT DEFAULT 0,"
                        // display
                    // eval
                    // size
                    + "display_concurr_cnt INT DEFAULT 0,"
                        // display
                    // concurr
                    // counter
                    + "display_rights VARCHAR(512) DEFAULT NULL,"
                        // Display
                    // Rights
                    + "display_hash VARCHAR(30) DEFAULT NULL,"
                        // display
                    // digest
                    + "display_eval INT DEFAULT 0,"
                        // display
                    // eval
                    // flag
                    + "execute_size INT DEFAULT 0,"
                        // execution
                    // eval
                    // size
                    + "execute_concurr_cnt INT DEFAULT 0,"
                        // execution
                    // concurr
                    // counter
                    + "execute_rights VARCHAR(512) DEFAULT NULL,"
                        // execution
                    // rights
                    + "execute_hash VARCHAR(30) DEFAULT NULL,"
                        // execution
                    // digest
                    + "execute_eval INT DEFAULT 0,"
                        // execution
                    // evaluation
                    // flag
                    + "print_size INT DEFAULT 0,"
                        // print
                    // eval
                    // size
                    + "print_concurr_cnt INT DEFAULT 0,"
                        // print
                    // concurr
                    // counter
                    + "print_rights VARCHAR(512) DEFAULT NULL,"
                        // print
                    // rights
                    + "print_hash VARCHAR(30) DEFAULT NULL,"
                        // print
                    // digest
                    + "print_eval INT DEFAULT 0,"
                        // print
                    // evaluation
                    // flag
                    + "export_size INT DEFAULT 0,"
                        // export
                    // eval
                    // size
                    + "export_concurr_cnt INT DEFAULT 0,"
                        // export
                    // concurr
                    // counter
                    + "export_rights VARCHAR(512) DEFAULT NULL,"
                        // export
                    // rights
                    + "export_hash VARCHAR(30) DEFAULT NULL,"
                        // export
                    // digest
                    + "export_eval INT DEFAULT 0,"
                        // export
                    // evaluation
                    // flag
                    + "export_mode INT DEFAULT 0,"
                        // export
                    // mode
                    + "p_id INT DEFAULT 0,"
                        // share
                    // domain
                    // id
                    + "ri_context INT DEFAULT 0,"
                        // RI Context
                    // info
                    + "do_context INT DEFAULT 0,"
                        // DO Context
                    // info
                    + " disable_ind CHAR(1) DEFAULT '0' " + ");");

            // Join table linking an asset, a rights entry and a share domain; it has no key, so
            // duplicate links are not rejected.
            db.execSQL("CREATE TABLE drm2lookup (a_id INT DEFAULT 0,"
                        // asset
                        // index
                    + "r_id INT DEFAULT 0,"
                        // rights
                        // index
                    + "dmn_id INT DEFAULT 0,"
                        // share
                        // domain
                        // index
                    + "usages CHAR(6)" + ");");

            db.execSQL("CREATE TABLE drm2certInfo (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "path VARCHAR(128) DEFAULT NULL,"
                        // Certificate
                        // path
                    + "dev_id VARCHAR(30) DEFAULT NULL,"
                        // Device-Id
                    + "dev_offset INT DEFAULT 0,"
                        // device
                        // certificate
                        // offset
                    + "dev_length INT DEFAULT 0,"
                        // device
                        // certificate
                        // length
                    + "pri_offset INT DEFAULT 0,"
                        // private key
                        // offset
                    + "pri_length INT DEFAULT 0" + ");");

            db.execSQL("CREATE TABLE drm2certChainInfo (info_id INT,"
                        // certinfo index
                    + "no INT DEFAULT 0,"
                        // order index
                    + "id VARCHAR(30) DEFAULT NULL,"
                        // subject id (SHA1)
                    + "subject VARCHAR(256) DEFAULT NULL,"
                        // subject name
                    + "offset INT DEFAULT 0," + "length INT DEFAULT 0" + ");");

            db.execSQL("CREATE TABLE drm2riContext (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," 
                    + "dev_id VARCHAR(30) DEFAULT NULL,"
                        // device id
                    + "ver INT," + "ri_id VARCHAR(30) ,"
                        // Id (Hash of
                        // the
                        // RI's public
                        // key)
                    + "ri_pkey VARCHAR(512)," + "ri_pkey_modsize INT," + "ri_pkey_keysize INT," 
                    + "ri_alias VARCHAR(100)," + "ri_url VARCHAR(1024)," + "expiry_time DATETIME," 
                    + "caching_ind CHAR(1)," + "OCSP_id VARCHAR(30)," + "OCSP_pkey VARCHAR(512)," 
                    + "OCSP_pkey_modsize INT," + "OCSP_pkey_keysize INT," + "OCSP_next_update DATETIME," 
                    + "expiry_time_hash VARCHAR(30)," + "hash VARCHAR(30)," + "selected_algos VARCHAR(20)" + ");");

            db.execSQL("CREATE TABLE drm2validData (rictx_id INT NOT NULL,"
                    + "no INT," // ordered index
                    + "certid VARCHAR(174)," // xml-string
                    + "certid_size INT," // size 

                    // digest
                    + "hash VARCHAR(30)" 
            + ");");

            db.execSQL("CREATE TABLE drm2doContext (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                        // index
                    + "do_id VARCHAR(18),"
                    + "do_no INT," + "do_alias VARCHAR(100)," + "expiry_time DATETIME," + "noConsumeAfter DATETIME," 
                    + "hchain_ind char(1)," + "rictx_id INT," + "hash VARCHAR(30)" + ");");

            db.execSQL("CREATE TABLE drm2doKeyList (doctx_id INT,"
                        // domain
                    // context
                    // index
                    + "do_no INT,"
                        // order index
                    + "do_key VARCHAR(50)," 
                    + "do_key_hash VARCHAR(30)" 
            + ");");
            // The composite primary key allows one row per pair of host and rights issuer ID.
            db.execSQL("CREATE TABLE drm2UCWhiteList (ri_fqdn VARCHAR(100) NOT NULL," // RI
                                                                // URL
                    + "ri_id VARCHAR(30) NOT NULL,"
                        // RI ID (Hash of
                        // RI's
                        // public key)
                    + "flag_roap CHAR(1) DEFAULT '0',"
                        // ROAP Trigger
                        // Support Flag
                    + "flag_meter CHAR(1) DEFAULT '0'," 
                    + " PRIMARY KEY(ri_fqdn, ri_id) " 
            + ");");

            db.execSQL("CREATE TABLE drm2doWhiteList ("
                    + "url VARCHAR(100)"
                        // domain url
                    + ","
                    + "rictx_id INT"
                        // domain
                    // context
                    // index
                    + "," + "hash VARCHAR(30)" + ");");

            db.execSQL("CREATE TABLE drm2replaycache (t_stamp DATETIME," 
                    + "guid VARCHAR(256)," 
                    + "hash VARCHAR(30)" 
            + ");");
            // Unlike drm2replaycache, rep_id is a plain primary key without AUTOINCREMENT, so
            // callers supply the ID.
            db.execSQL("CREATE TABLE drm2replaycacheguid (rep_id INT NOT NULL PRIMARY KEY," 
                    + "guid VARCHAR(256),"     // guid
                    + "hash VARCHAR(30)"     // digest
            + ");");

            db.execSQL("CREATE TABLE drm2contentInfo (" +
                    "mo_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ," +
                    " filepath VARCHAR(256), " +
                    "location INT, " +
                    "drm_type INT, " +
                    "tr_id CHAR(17), " +
                    "hash VARCHAR(30)," +
                    "no INT, " +
                    "a_id INT, "+
                    "g_id INT, " +
                    "enc_method INT, "+
                    "content_type VARCHAR(32) , " +
                    "DCFIntegrityCheck INT DEFAULT 0" +
            ");");

            db.execSQL("CREATE TABLE drm2contentdir (d_id INTEGER PRIMARY KEY AUTOINCREMENT, d_path VARCHAR(256) );");

            // Same columns as drm2contentInfo; the _mmc tables keep a separate set of the same
            // records.
            db.execSQL("CREATE TABLE drm2contentInfo_mmc (" + "mo_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT  , "
                    + "filepath VARCHAR(256), " + "location INT, " + "drm_type INT, " + "tr_id CHAR(17), "
                    + "hash VARCHAR(30), " + "no INT, " + "a_id INT, " + "g_id INT, " + "enc_method INT, "
                    + "content_type VARCHAR(32) , " + "DCFIntegrityCheck INT DEFAULT 0" + ");");

            db.execSQL("CREATE TABLE drm2contentdir_mmc (d_id INTEGER PRIMARY KEY AUTOINCREMENT, d_path VARCHAR(256) );");

            db.execSQL("CREATE TABLE drm2_ro_store(" + "rights_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "domainname VARCHAR(20) DEFAULT ' '," + "ri_id VARCHAR(50)," + "ro_id VARCHAR(256),"
                    + "ro_type INT," + "rights_size INT," + "rights VARCHAR(8000)," + "install_status INT" + ");");


            db.execSQL("CREATE TABLE drm2OnExpiredURLInfo (asset_uid VARCHAR(256) NOT NULL PRIMARY KEY," + "onexpired_url VARCHAR(1024) NOT NULL" + ");");

            // Column names and types are separated by tab characters inside the SQL; SQLite treats
            // them as ordinary whitespace.
            db.execSQL("CREATE TABLE Drm2ExpiryTimeTable(" + "\tidx\tint primary key," + "\tcontainerNo\tint default 0," + "\tszFilePath  \t\tvarchar(256) not null,"
                    + "\texpirytime\t\t\tbigint  not null," + "\texpirytype\t\t\tint default -1," + "\tsettingCategory\t\tint default 0," + "\tcount\t\t\t\tint\tdefault 0," + "\tcontext\t\t\t\tint default 0" + ");");

            db.execSQL("CREATE TABLE drm2RegistryInt(" + "\t\tregint_id INTEGER PRIMARY KEY AUTOINCREMENT," + "\t\tDeltasec \t\t\t\tINT \tDEFAULT  0," + "\t\tTracking\t\t\t\tINT \tDEFAULT  0," + "\t\tNextUID\t\t\t\t\tINT \tDEFAULT  0,"
                    + "\t\tVersion\t\t\t\t\tINT \tDEFAULT  1," + "\t\tIMSILen\t\t\t\t\tINT \tDEFAULT  0," + "\t\tIMEILen\t\t\t\t\tINT \tDEFAULT  0,"

                    + "\t\tExpiryReminderAlarmID \tINT \tDEFAULT  0," + "\t\tExpRemSettingCategory \tINT \tDEFAULT -1," + "\t\tExpRemExpiryType\t\tINT \tDEFAULT -1," + "\t\tExpiryReminderTime\t\tFLOAT \tDEFAULT  0.00" + ");");

            db.execSQL("CREATE TABLE drm2RegistryString(" + "\tregstring_id INTEGER PRIMARY KEY AUTOINCREMENT," + "\tCts \t\t\tVARCHAR(256) DEFAULT NONE," + "\tIMSI\t\t\tVARCHAR(256) DEFAULT FFFFFFFFFFFFFFF," + "\tIMEI\t\t\tVARCHAR(256) DEFAULT FFFFFFFFFFFFFFFFFF,"
                    + "\tExpRemFilePath\tVARCHAR(256) DEFAULT NULL" + ");");

            db.execSQL("CREATE TABLE Drm2RunAlarmTable(" + "\tRoID\t \t\t\t\tint ," + "\tExpiryDateTime\t\t\tbigint  not null" + ");");
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }


    /**
     * This class extends SQLiteOpenHelper, and overrides the onCreate and
     * onUpgrade methods
     */
    private final class OpenDatabaseHelper extends SQLiteOpenHelper
    {

        /**
         * Version 1 with empty onCreate and onUpgrade means the helper never builds or migrates
         * the schema itself. All schema work comes from createTables and createIndexData, which
         * handleDrmInit calls.
         */
        OpenDatabaseHelper(Context context)
        {
            // Keep the same database file even after version upgrade
            super(context, "drmdatabase.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
        }

        @Override
        public void onOpen(SQLiteDatabase db)
        {
            // Only delegates to the base class; no per-connection setup is added.
            super.onOpen(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV)
        {
        }
    }

    /**
     * Creates the certificate directory and applies mode 0770 (S_IRWXU | S_IRWXG, read, write and
     * execute for owner and group) to it, to the database file and to its directory. The ANR
     * directory gets 0777 by adding S_IRWXO.
     */
    private void setPermissions() {
        // create drm data directory
        DrmUtils.createDir("/data/data/com.sec.android.providers.drm/.cert");

        FileUtils.setPermissions("/data/data/com.sec.android.providers.drm/.cert",
                FileUtils.S_IRWXU | FileUtils.S_IRWXG, -1, -1);

        FileUtils.setPermissions("/data/data/com.sec.android.providers.drm/databases/drmdatabase.db",
                FileUtils.S_IRWXU | FileUtils.S_IRWXG, -1, -1);

        FileUtils.setPermissions("/data/data/com.sec.android.providers.drm/databases",
                FileUtils.S_IRWXU | FileUtils.S_IRWXG, -1, -1);

        FileUtils.setPermissions("/data/anr",
                FileUtils.S_IRWXU | FileUtils.S_IRWXG | FileUtils.S_IRWXO, -1, -1);
    }

    /**
     * Returns File.delete's result: true only if the file was removed. handleDrmInit rebuilds only
     * on true.
     */
    private boolean deleteDRMDBFile(String databaseName) {
        File fl = new File(databaseName);
        return fl.delete();
    }

	/**
	 * Reads the previous clock value from a file and returns it, or 0 when the file is missing or
	 * unreadable or does not hold a plain long. All lines are joined without separators before
	 * parsing. For example, lines "12" and "34" give 1234. An empty file gives "" and then 0, and
	 * any surrounding spaces also give 0.
	 */
	private long getBeforeTime(){
		String del = "";
		long beforetime = 0;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/data/data/.drm/beforeTime.ini"));
			StringBuffer  sb = new StringBuffer();
			while ((del = br.readLine()) != null) {
				sb.append(del);
			}
			del = sb.toString();
			beforetime = Long.parseLong(del);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		finally {
			// The reader is closed whether or not parsing succeeded; a failure while closing is
			// ignored.
			if(br!=null)
			{
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}

		return beforetime;
	}

    /**
     * Sets the OMA and PlayReady secure clocks to the current system time, expressed in GMT
     * fields. The values come from Calendar.getInstance, not from the intent's extras. A null
     * intent skips everything. Because both calls share one try, an exception from the OMA call
     * also skips the PlayReady call.
     */
    public void handleNitztimeUpdation(Intent intent) {

        if (intent != null ) {

			Calendar c = Calendar.getInstance();
			TimeZone tz = TimeZone.getTimeZone("GMT");
			// Switching the calendar to GMT makes the field reads below return UTC values instead
			// of local ones.
			c.setTimeZone(tz);

            try {
				OMADRMManager drmManager = OMADRMManager.getInstance();
                if(drmManager != null)
				    drmManager.setSecureClock(c.get(Calendar.YEAR),
                    (c.get(Calendar.MONTH) + 1), c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
                //Playready Secure Clock Set Start
                boolean result = false;
                PlayReadyManager playreadymanager = new PlayReadyManager();
                if (playreadymanager != null) {
                    result = playreadymanager.setSecureClockFromNitz(c.get(Calendar.YEAR),
                    (c.get(Calendar.MONTH) + 1), c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
                    Log.i("SISODRM", "Secure Clock Updation For PlayReady is Done : result :" + result);
                }
                //Playready Secure Clock Set END
            } catch (OMADRMException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

	/**
	 * Sets the WMDRM secure clock to the current system time in whole seconds. For example,
	 * 1,234,567 ms becomes 1,234 s after the integer division.
	 */
	public void handleWmDRMNitztimeUpdation(Intent intent) {
        long nitztime;
		WMDrmRightsManager wmmanager = null;

        if (intent != null) {
            nitztime = intent.getLongExtra("time", 0);
            try {
                wmmanager = WMDrmRightsManager.getDefaultInstance();
                if(wmmanager != null) {
                    nitztime = System.currentTimeMillis();
                    nitztime /= 1000;

                    /* make call to wmdrm layer */
                    wmmanager.setWMDrmSecureClock(nitztime);

                }
            } catch (WMDRMDRMException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

	/**
	 * Sends the (beforeTime, currentTime) pair to OMADRMManager.updateSecureClock and then to
	 * PlayReadyManager.updateSecureClock. currentTime is the current time in whole seconds, and
	 * beforeTime comes from getBeforeTime, which returns 0 if its file cannot be read. Only
	 * OMADRMException is caught, which also skips the PlayReady call; other exceptions propagate
	 * to the receiver.
	 */
	public void handleUserUpdatedTimeUpdation(Intent intent) {

		/* Current time */
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		long currentTime = date.getTime();
		// Integer division drops milliseconds, so 5,999 ms becomes 5 s.
		currentTime = currentTime / 1000;

		long beforeTime = getBeforeTime();

            //Playready Secure Clock update Start
            try {
                OMADRMManager drmManager = OMADRMManager.getInstance();
                if (drmManager != null) {
                    drmManager.updateSecureClock(beforeTime, currentTime);
                }

                boolean result = false;
                PlayReadyManager playreadymanager = new PlayReadyManager();
                if (playreadymanager != null) {
                    result = playreadymanager.updateSecureClock(beforeTime, currentTime);
                    Log.i("SISODRM", "Secure Clock Updation For PlayReady is Done : result :"
                            + result);
                }
            } catch (OMADRMException e) {
                e.printStackTrace();
            }
            //Playready Secure Clock Set END
	}

	/**
	 * Passes the same (beforeTime, currentTime in seconds) pair to
	 * WMDrmRightsManager.updateWMDrmSecureClock. A WMDRMDRMException is caught and printed.
	 */
	public void handleWmDRMSecureTimeUpdation(Intent intent) {

		WMDrmRightsManager wmmanager = null;
		/* Current time */
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		long currentTime = date.getTime();
		currentTime /= 1000;

		long beforeTime = getBeforeTime();

		try {
            wmmanager = WMDrmRightsManager.getDefaultInstance();
			if(wmmanager != null) {
                /* update secure clock */
				wmmanager.updateWMDrmSecureClock(beforeTime ,currentTime);
			}
        }catch (WMDRMDRMException e) {
            e.printStackTrace();
        }

	}

    /**
     * Returns 1 when the path is null or does not exist, 2 when it exists with length 0, and 3
     * when it exists with length greater than 0. Both handleDrmInit and onStart branch on these
     * three codes.
     */
    private static int checkForFileorDirectoryExists(String path) {
        int val;

        if (path != null && new File(path).exists()) {
            // For a directory, File.length is not the size of its contents, so the 2/3 split is
            // only meaningful for plain files such as the database.
            long fileSize = new File(path).length();

            if (fileSize > 0)
                val = 3;    // DB File exists
            else
                val = 2;    // DB file exists but of Zero size
        }
        else {
            val = 1;    // DB File Not present
        }

        return val;
    }

}
