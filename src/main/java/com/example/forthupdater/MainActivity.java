/*
 * Runs a root-driven updater: on launch it reads the boxtype field of a JSON file to pick which
 * bundled apps may be installed, then starts two loops that share this activity's fields with no
 * locking. A background thread runs CommandTask about every 500 ms. It watches fixed tar paths
 * under /mnt/sdcard/coffeevending, extracts archives through su shell commands, advances the
 * step_check counter and walks a state machine that installs apps in a fixed order from apk files.
 * A Timer started by UpdaterTask posts to the main thread every 400 ms to show progress, count
 * down to a reboot and release STATE_WAIT_APP when the tap window ends. File pickers, a
 * typed-command dialog and a hidden long press feed paths in through onActivityResult and shared
 * fields; when the app chain ends, the code either reboots or launches the brew package and
 * finishes.
 */
package com.example.forthupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity holds all updater state: UI callbacks, the 400 ms timer callbacks on the main
 * thread and the CommandTask background thread all read and write the same plain fields. So a
 * value such as state or step_check can change between two lines of one pass. Keep that in mind
 * before adding reads that assume a value is stable.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Build.BOARD, copied in onCreate; the USB button handler checks it for a substring to choose
     * between the in-app FileDialog and the system chooser.
     */
    private String boardname;
    /**
     * Becomes true the first time sudo gets through process.waitFor(), whatever the exit code.
     * onCreate's first sudo call sets it before the command thread starts, so the install methods
     * and the UI text can rely on it from then on.
     */
    private boolean have_sudo = false;


    TextView tvstatus = null;
    private boolean permission_ok=false;
    private boolean write_fail=false;
    private boolean tar_zxvf_fail =false;
    /**
     * Set from the auto_start preference in onCreate; the first timer tick clears it and nothing
     * else in this class reads it.
     */
    private boolean goto_auto_start=false;
    /**
     * Opened in onCreate under the name forthvending; getPreferString and the other helpers return
     * defaults while these are still null.
     */
    public SharedPreferences preferences =null;
    public SharedPreferences.Editor editor =null;
    /**
     * Set to -1 in onCreate and by most installers, and to 3 by the wdt, cam and ssh installers.
     * In this class the values are only logged by the timer tick.
     */
    public int count_down_sim_click=0;
    public int count_down_sim_click_2=0;
    /**
     * Written to /mnt/sdcard/updater_version and shown on the start button in onCreate, so other
     * processes can read which updater build is running.
     */
    private String version="8.6";

    private FileDialog fileDialog;
    private boolean have_a_install =false;
    private String termux_tar="/data/data/com.termux/files/usr/bin/tar";
    private String md5sum="/data/data/com.termux/files/usr/bin/md5sum";
    /**
     * Counts MD5 failures after step 21 extracts an archive. It is never reset here, so failures
     * add up over the life of the activity. The fourth failure ends the retries (see step 21).
     */
    public int md5SumFailedCount = 0;

    private static final int CHOOSE_FILE_REQUESTCODE = 8777;
    private static final int PICKFILE_RESULT_CODE = 8778;
    private Activity thisAct;
    /**
     * Ticks left in STATE_FULL_INSTALL_TEST_FILE_FAILED. The timer lowers it once per 400 ms tick,
     * so 15 ticks give about 6 seconds of the verify-fail message before the reboot commands run.
     */
    private int count_down_to_reboot=15;
    private TextView txt_install_status=null;
    /**
     * Closed by CloseLog when not null; the verify-OK branch of CommandTask sets it back to null.
     */
    private FileOutputStream out_sudo = null;
    /**
     * JSON file whose boxtype string (kiosk, machine or monitor) chooses the firmware table in
     * onCreate.
     */
    public String BoxtypePath = "/mnt/sdcard/coffeevending/boxtype.json";

    /**
     * Maps each firmware key to whether this box may install it. Each of the three SetFirmware
     * methods fills the same 13 keys, so the get(...)==true checks later never unbox a missing
     * entry as long as onCreate has run one of them.
     */
    public Map<String, Boolean> BoxtypeFirmware = new HashMap<String, Boolean>();
    /**
     * Counts short taps on the version button. Nothing resets it, so the long-press unlock works
     * only when exactly two taps have happened since launch.
     */
    private int click_count_time =0;
    private int count = 0;
    /**
     * Box type read from JSON. SetFirmwareMachine overwrites it with machine, so an unknown or
     * unreadable type ends up as machine too. STATE_UPGRADE_COMPLETE launches the brew package
     * only when this equals machine.
     */
    private String Boxtype = "";

    private void Mount(){
        sudo("mount -a");
    }

    /**
     * Opens the file in append mode, writes the string's default-charset bytes and closes it. Any
     * exception, such as a missing folder, is only logged, so callers cannot tell that a write
     * failed.
     */
    public static void WriteFileAppend(String  filename, String data)
    {
        File resFile = new File(filename);
        try {
            FileOutputStream os = new FileOutputStream(resFile,true);
            byte[] d = data.getBytes();
            os.write(d,0,d.length);
            os.close();
        }
        catch(Exception ex)
        {
            Log.v("Common","Write file error "+filename,ex);
        }
    }
    /**
     * Appends the line plus CRLF to upgrade.log. sudo and checkFile call this on every run and
     * every hit, so the log grows with each pass of the command loop that finds a file or runs a
     * command.
     */
    private void WriteLog(String str){
        WriteFileAppend("/mnt/sdcard/coffeevending/upgrade.log",str+"\r\n");
    }
    /**
     * Closes out_sudo if it is set and logs any exception instead of throwing. It is safe to call
     * repeatedly, and it is called at the end of the Brew step and when no root is available.
     */
    private void CloseLog(){
        try {
            if (out_sudo!=null) {
                out_sudo.close();
            }
        } catch (Exception ex) {
            Log.v("INSTALL", "EXCP " + Log.getStackTraceString(ex));
        }
    }
    /**
     * Value that the verify-OK branch stores. Because CommandTask increments step_check right
     * after detection, 17 becomes 18 in the same pass, and the extraction at 21 runs three passes
     * later, about 1.5 s plus the time taken by commands. The MD5-retry path stores the same value
     * to repeat that delay.
     */
    private final int STEP_EXTRACT_FILE=17;
    /**
     * Archive waiting to be handled. It is set by onCreate (upgrade.tar found at boot), by the
     * FileDialog listener and by CommandTask's watchers, and CommandTask reads it at the start of
     * every pass. The recovery and verify-OK branches clear it; the backup and full branches leave
     * it set until extraction.
     */
    private String tar_file_str=null;
    /**
     * Path chosen through the system picker. STATE_FROM_USB_OK copies it to
     * coffeevending/upgrade.tar before the reboot.
     */
    private String tar_file_str_to_copy=null;
    /**
     * True only when GetFolderFromURI could map the picked tree URI. Step 99 copies the folder
     * only while this is set.
     */
    private boolean select_folder_done=false;
    private String select_folder;

    private Button btUSB=null;
    /**
     * Runs once at launch. It loads the box type, probes storage and root, wires the buttons,
     * publishes the static context, starts the endless command thread, and then starts the UI
     * timer only if the storage write test passed. The order matters: context and preferences are
     * set before the thread that uses them starts, and the boot-time check of upgrade.tar runs
     * after the thread starts, so the thread picks it up on a later pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Kept for the USB button handler below, which compares it with a fixed substring.
        boardname=Build.BOARD;

        // Installs a process-wide handler for uncaught exceptions. The next line only reads the
        // crash extra from the launch intent and shows a toast when it is true.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
        if(getIntent().getBooleanExtra("crash", false)) {
            Toast.makeText(this, "App restarted after crash  ", Toast.LENGTH_SHORT).show();
        }

        thisAct=this;
        count_down_sim_click=-1;
        count_down_sim_click_2=-1;

        // Any path through this block calls exactly one SetFirmware method. A missing file, a
        // parse error or an unknown type all lead to the machine table, so BoxtypeFirmware is
        // never empty afterwards.
        if (checkFile(BoxtypePath)) {
            Log.v("INSTALL", "READJSON ==> Have boxtype.json");
            try {
                Boxtype = loadJSONFromFile(BoxtypePath).getString("boxtype");
                // Switch on a String compares with equals, so matching is exact and
                // case-sensitive. For example, Kiosk with a capital K falls to the default case
                // and gets the machine table.
                switch(Boxtype) {
                    case "kiosk":
                        Log.v("INSTALL", "READJSON ==> Type is kiosk");
                        SetFirmwareKiosk();
                        break;
                    case "machine":
                        Log.v("INSTALL", "READJSON ==> Type is machine");
                        SetFirmwareMachine();
                        break;
                    case "monitor":
                        Log.v("INSTALL", "READJSON ==> Type is monitor");
                        SetFirmwareMonitor();
                        break;
                    default:
                        Log.v("INSTALL", "READJSON ==> Type is not define");
                        SetFirmwareMachine();
                }
            } catch (JSONException e) {
                Log.v("INSTALL", "READJSON ==> fail read boxtype.json");
                SetFirmwareMachine();

            }
        } else {
            Log.v("INSTALL", "READJSON ==> Not found boxtype.json");
            SetFirmwareMachine();
        }
        Log.v("INSTALL", "intit firmware list success");

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        // System display metrics give the raw screen pixels. Only the width is used below: an
        // exact width of 720 scales the whole layout down.
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        Log.v("INSTALL", "System screen size " + width+" x "+height+" boardname="+boardname);

        // Removes any old test file through root first, so WriteFileTest below has to create it
        // fresh. The call also sets have_sudo if su runs at all.
        sudo("rm /mnt/sdcard/test1");
        if (WriteFileTest("/mnt/sdcard/test1","1")) {
            Log.v("INSTALL","Test write file OK.");
            write_fail=false;
        } else {
            write_fail=true;
            Log.v("INSTALL","Test write file fail.");
        }

        // Runs the tar binary's help through su. A nonzero result, which includes the binary being
        // absent, records tar_zxvf_fail.
        int ret = sudo(termux_tar+" --help");
        if (ret != 0) {
            Log.v("INSTALL", " tar not found ");
            tar_zxvf_fail =true;
        } else {
            Log.v("INSTALL", " tar ready ");
            tar_zxvf_fail =false;
        }
        // Makes sure the working folder exists before WriteLog, BoxtypePath users and the watchers
        // depend on it. mkdir on an existing folder only returns an error code, which is ignored.
        sudo("mkdir /mnt/sdcard/coffeevending");

        tvstatus = (TextView)findViewById(R.id.command_status);
        tvstatus.setText("");

        preferences = this.getSharedPreferences("forthvending", Context.MODE_PRIVATE);
        editor = preferences.edit();

        // A stored value of exactly yes ticks the box and sets goto_auto_start. Anything else,
        // null included, leaves it unticked.
        String auto_start=getPreferString("auto_start");
        cb=(CheckBox)findViewById(R.id.autostart);
        cb.setChecked(false);
        if (auto_start!=null) {
            if (auto_start.compareTo("yes")==0) {
                cb.setChecked(true);
                goto_auto_start=true;
            }
        }

        // Each click stages yes or no in the editor, and PreferSave then applies it. Without the
        // PreferSave call the staged value would stay in the editor.
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //是否选中，不选中返回false
                if (cb.isChecked()) {
                    setPreferString("auto_start", "yes");
                } else {
                    setPreferString("auto_start", "no");
                }
                PreferSave();

            }
        });

        // Overwrites the version file on every launch.
        WriteFile("/mnt/sdcard/updater_version",version);
        Button button = (Button) findViewById(R.id.buttonStart);
        button.setText("Version "+version);
        findViewById(R.id.buttonStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Short taps only count. The long-press listener reads the count, and nothing
                // resets it.
                click_count_time++;
                Log.v("INSTALL", "====>   Click =" + click_count_time);

            }
        });

        findViewById(R.id.buttonStart).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.v("INSTALL", "====>   Click =" + click_count_time);
                // Exactly two earlier taps followed by a long press enters USB selection.
                // started=true also blocks the later launch branches that test started==false.
                // Returning false lets the normal click handling go on as well.
                if(click_count_time == 2){
                    started=true;
                    state=UPDATER_STATE.STATE_FROM_USB_WAIT_SELECT;
                    state_updater_app  = UPDATER_APP.STATE_NONE;
                    findViewById(R.id.buttonUsbInstall).setEnabled(true);
                }
                return false;
            }
        });

        findViewById(R.id.exit_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // System.exit ends the process at once, so the finish() after it does not get a
                // chance to run.
                System.exit(0);
                finish();
            }
        });

        findViewById(R.id.command_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the typed-command dialog. Its OK handler changes state and step_check,
                // which the command thread reads on its next pass.
                popup_password();
            }
        });

        findViewById(R.id.buttonUsbInstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                state=UPDATER_STATE.STATE_FULL_INSTALL;
                state_updater_app  =UPDATER_APP.STATE_NETCORE;
                tvstatus.setText("อัพเกรดใน USB");
                Intent intent = new Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, ""), 123);

            }
        });

        // Must be set before the command thread starts: isPackageInstalled and
        // OpenDialogInstallApk read this static field from that thread.
        context=getApplicationContext();
        state_updater_app  =UPDATER_APP.STATE_NONE;
        state= UPDATER_STATE.STATE_NONE;
        tvstatus.setText("checking...");

        txt_install_status = (TextView)findViewById(R.id.command_status2);
        txt_install_status.setText("Check permission.");
        btUSB=(Button)findViewById(R.id.buttonUsbInstall);
        // This listener replaces any earlier click listener on the same button. Setting step_check
        // to 100 restarts the periodic counter, so the grant block runs next when it reaches 200,
        // about 100 passes later.
        btUSB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On boards whose name does not contain this substring, the system chooser is
                // used. Its result comes back through onActivityResult with request code 123, and
                // a .tar there is copied and followed by a reboot. The else branch handles the
                // file in place instead.
                if (!boardname.contains("hurr")) {
                    try {
                        txt_install_status.setText("...");
                        step_check=100;

                        Intent intent = new Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT);

                        startActivityForResult(Intent.createChooser(intent, "Select a file"), 123);
                    } catch (Exception e1) {
                        Log.v("INSTALL",Log.getStackTraceString(e1));
                    }
                } else {
                    step_check=100;
                    File mPath = new File("/mnt");
                    // Browses /mnt for names matching .tar. The listener sets tar_file_str
                    // directly, so CommandTask handles the file on its next pass. Setting
                    // file_from_netcore to false keeps the source file from being deleted after
                    // extraction.
                    fileDialog = new FileDialog(thisAct, mPath,".tar");
                    fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                        public void fileSelected(File file) {
                            Log.v("INSTALL", "selected file "+file.toString());
                            tar_file_str=file.toString();
                            file_from_netcore=false;
                        }
                    });
                    fileDialog.showDialog();
                }
            }

        });
        // Background loop that runs the command steps and the upgrade state machine
        Thread commandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                CommandTask();
            }
        });

        // The thread never ends (CommandTask loops forever) and is not kept in a field, so nothing
        // stops it when the activity finishes.
        commandThread.start();

        // Applies only when the raw screen width is exactly 720 px. scaleViewAndChildren then
        // walks the whole layout tree once.
        if(width==720) {
            scaleViewAndChildren(mainLayout, 0.6666f);
        }

        Log.v("INSTALL","write "+write_fail);
        // The UI timer starts only when the storage write test passed. When it failed, status
        // texts set by the command thread, including its grant steps, are not copied to the
        // screen, because only the timer tick does that copying.
        if (write_fail==false) {
            btUSB.setEnabled(false);
            tvstatus.setText("กรุณารอสักครู่");
            txt_install_status.setText("Permission ready.");

            UpdaterTask();
        } else {
            btUSB.setEnabled(false);
            permission_ok=true;
            txt_install_status.setText("Change permission!");
        }

        // The timestamp is appended with no separator, for example Start boot05-Mar-2024 10:00:00,
        // in the format from getTimeNow.
        WriteLog("Start boot"+getTimeNow());

        // An upgrade.tar present at launch, for example one copied there before the USB reboot,
        // becomes the pending archive. file_from_netcore=true means it is removed after a
        // successful extract. The reboot flag is set here too, but only the step-15 path reads it;
        // the plain-name path goes through step 21.
        if (checkFile(file_name_upgrade)) {
            tar_file_str=file_name_upgrade;
            WriteLog("/mnt/sdcard/coffeevending/upgrade.tar on boot from online");

            file_from_netcore=true;
            need_reboot_after_extract = true;

        }
        // Turns off auto-rotate and fixes the user rotation to 3, which Android uses for 270
        // degrees. It also re-enables the system UI package that the completion step may have left
        // disabled for the launcher.
        sudo("settings put system accelerometer_rotation 0");
        sudo("settings put system user_rotation 3");

        sudo("wm set-fix-to-user-rotation enabled");
        sudo("pm enable com.android.systemui");
    }
    /**
     * Kiosk table: Brew is the only key set to false. This method does not change Boxtype, so it
     * stays kiosk and the completion step will not launch the brew package.
     */
    private void SetFirmwareKiosk() {
        BoxtypeFirmware.put("Termux", true);
        BoxtypeFirmware.put("NetCore", true);
        BoxtypeFirmware.put("DevBox", true);
        BoxtypeFirmware.put("Wdt", true);
        BoxtypeFirmware.put("Engine", true);
        BoxtypeFirmware.put("CameraService", true);
        BoxtypeFirmware.put("SSHDService", true);
        BoxtypeFirmware.put("Cardservice", true);
        BoxtypeFirmware.put("Brew", false);
        BoxtypeFirmware.put("Spiral", true);
        BoxtypeFirmware.put("TSlave", true);
        BoxtypeFirmware.put("TMaster", true);
        BoxtypeFirmware.put("USBSerialService", true);
    }

    /**
     * Machine table, also used as the fallback. It sets Boxtype to machine, which the completion
     * step tests before launching the brew package. NetCore, Engine and TMaster are false.
     */
    private void SetFirmwareMachine() {
        Boxtype = "machine";
        BoxtypeFirmware.put("Termux", true);
        BoxtypeFirmware.put("NetCore", false);
        BoxtypeFirmware.put("DevBox", true);
        BoxtypeFirmware.put("Wdt", true);
        BoxtypeFirmware.put("Engine", false);
        BoxtypeFirmware.put("CameraService", true);
        BoxtypeFirmware.put("SSHDService", true);
        BoxtypeFirmware.put("Cardservice", true);
        BoxtypeFirmware.put("Brew", true);
        BoxtypeFirmware.put("Spiral", true);
        BoxtypeFirmware.put("TSlave", true);
        BoxtypeFirmware.put("TMaster", false);
        BoxtypeFirmware.put("USBSerialService", true);
    }

    /**
     * Monitor table: NetCore, DevBox, Engine, Brew, Spiral and TMaster are false. Boxtype stays
     * monitor, so the completion step launches nothing.
     */
    private void SetFirmwareMonitor() {
        BoxtypeFirmware.put("Termux", true);
        BoxtypeFirmware.put("NetCore", false);
        BoxtypeFirmware.put("DevBox", false);
        BoxtypeFirmware.put("Wdt", true);
        BoxtypeFirmware.put("Engine", false);
        BoxtypeFirmware.put("CameraService", true);
        BoxtypeFirmware.put("SSHDService", true);
        BoxtypeFirmware.put("Cardservice", true);
        BoxtypeFirmware.put("Brew", false);
        BoxtypeFirmware.put("Spiral", false);
        BoxtypeFirmware.put("TSlave", true);
        BoxtypeFirmware.put("TMaster", false);
        BoxtypeFirmware.put("USBSerialService", true);
    }

    /**
     * Maps a document-tree URI to a mounted path. The path must have exactly two segments, and the
     * second must split on ':' into exactly two parts. For example, tree/primary:Download gives
     * /mnt/sdcard/Download, and tree/1234-ABCD:upgrade gives /mnt/media_rw/1234-ABCD/upgrade.
     * Anything else returns null, and so does any exception.
     */
    private String GetFolderFromURI(Uri uri_input) {
        try {
            String path = "";
            String sp[];
            String start_str = "";

            if (uri_input.getPathSegments().size() == 2) {
                start_str = uri_input.getPathSegments().get(1);
                sp = start_str.split(":");
                if (sp.length == 2) {
                    // split drops trailing empty strings, so primary: with nothing after the colon
                    // gives one part and returns null. A value with two colons gives three parts
                    // and also returns null.
                    if (sp[0].compareTo("primary") == 0) {
                        path += "/mnt/sdcard/";
                        path += sp[1];
                    } else {
                        path += "/mnt/media_rw/" + sp[0];
                        path += "/";
                        path += sp[1];
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }

            return path;
        } catch (Exception excp ) {

        }
        return null;
    }
    /**
     * Request 123 carries a picked file and 333 a picked folder. The results only set fields; the
     * command thread acts on them later. Any other code, or a cancelled pick, changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 123 && resultCode == RESULT_OK) {
            Uri selectedfile = intent.getData();
            File file = FileUtils.getFile(this,selectedfile);
            try {
                Log.v("INSTALL","selectedfile ["+file.getName()+"]");
                Log.v("INSTALL","selectedfile ["+file.getPath()+"]");
                // The test is a substring match, so a name such as a.tar.gz or x.tarball also
                // counts. Any other file restarts the full-install state with the NETCORE app
                // value.
                if (file.getName().contains(".tar")) {
                    tar_file_str_to_copy=file.getPath();
                    state = UPDATER_STATE.STATE_FROM_USB_OK;
                } else {
                    state= UPDATER_STATE.STATE_FULL_INSTALL;
                    state_updater_app = UPDATER_APP.STATE_NETCORE;
                }

            } catch (Exception e) {
                Log.v("FILE", Log.getStackTraceString(e));
            }
        } else if (requestCode == 333 && resultCode == RESULT_OK) {
            // GetFolderFromURI returns null for unsupported URIs, which leaves select_folder_done
            // false, so step 99 will skip the copy.
            Uri folder = intent.getData();
            try {
                select_folder= GetFolderFromURI(folder);
                select_folder_done=select_folder!=null;
                if (select_folder_done) {
                    // The command thread increments before it checks. So 97 becomes 98 on its next
                    // pass (record the folder), then 99 (copy it), and the copy branch moves the
                    // counter on to 100.
                    step_check=97;
                }
                Log.v("INSTALL", "path [" + select_folder + "]");
            } catch (Exception excp) {
                Log.v("EXCP", Log.getStackTraceString(excp));
            }
        }
    }

    /**
     * The result is the text after the last slash of the URI path. For example,
     * /document/primary:up/file.tar gives file.tar, or primary:up/file.tar when the path itself
     * has no slash past the colon. The content query only moves to the first row and closes the
     * cursor; its columns are not read.
     */
    public String getFileName(Uri uri) {
        String result = null;
        boolean is_find=false;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null) {
                    cursor.moveToFirst();
                }
            } finally {
                cursor.close();
            }
        }
        if (!is_find) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    private void firmware_install(){
    }
    /**
     * Application context, published in onCreate and read from the command thread. It is null
     * until the first onCreate runs.
     */
    static private Context context;
    /**
     * Returns the context stored by onCreate, or null if no MainActivity has been created yet.
     */
    public static Context getAppContext() {

        return context;
    }

    private String show_str="";
    /**
     * When true, step 15 reboots right after extracting instead of starting the install chain. It
     * is set for backup archives and for an upgrade.tar found at boot.
     */
    private boolean need_reboot_after_extract = false;

    /**
     * Fixed paths the updater checks. upgrade.tar is checked once in onCreate. upgrade_2.tar is
     * accepted once its size holds steady between samples. upgrade_full.tar is taken on the first
     * pass that sees it.
     */
    private String file_name_upgrade="/mnt/sdcard/coffeevending/upgrade.tar";
    private String file_name_upgrade_2="/mnt/sdcard/coffeevending/upgrade_2.tar";
    private String file_name_upgrade_full="/mnt/sdcard/coffeevending/upgrade_full.tar";



    /**
     * True when the archive came from a watched path. Extraction then deletes the source archive;
     * files picked by the user are left in place.
     */
    private boolean file_from_netcore =false;
    /**
     * Pass counts before two fixed screen taps and before do_popup drops, each set when an
     * installer dialog opens. A value of 0 means idle.
     */
    private int count_down_tap_1;
    private int count_down_tap_2;
    private int count_down_tap_3;
    /**
     * Makes the launcher stop-and-disable commands run at most once per activity, whichever launch
     * branch runs first.
     */
    private boolean cmd_do_now = true;
    /**
     * While true, the timer leaves STATE_WAIT_APP alone. The tap block raises it and lowers it
     * again after 44 passes.
     */
    private boolean do_popup = false;
    /**
     * Guards the launch branches so the brew package is started at most once. The hidden long
     * press also sets it, which stops those launches.
     */
    private boolean started = false;
    /**
     * Which app the STATE_NEED_UPGRADE handler looks at on the next pass; each handler sets the
     * next one.
     */
    private UPDATER_APP state_updater_app = UPDATER_APP.STATE_TERMUX;
    /**
     * Where the chain resumes when STATE_WAIT_APP ends. The timer copies it into state_updater_app
     * together with next_state.
     */
    private UPDATER_APP next_state_updater_app = UPDATER_APP.STATE_TERMUX;
    private int install_app_state = 0;
    private boolean install_app_complete = false;

    private boolean install_netcore = false;
    private String firmware_netcore="/mnt/sdcard/coffeevending/netcore/app-debug.apk";
    private String firmware_devbox="/mnt/sdcard/coffeevending/devbox/app-debug.apk";

    private boolean install_wdt = false;
    private String firmware_wdt="/mnt/sdcard/coffeevending/wdt/app-debug.apk";

    private boolean install_engine = false;
    private String firmware_engine="/mnt/sdcard/coffeevending/engine/app-debug.apk";

    private boolean install_cam = false;
    private String firmware_cam="/mnt/sdcard/coffeevending/cam/app-debug.apk";

    private boolean install_ssh = false;
    private String firmware_ssh="/mnt/sdcard/coffeevending/ssh/app-debug.apk";

    private boolean break_install_brew=false;
    private boolean install_brew = false;
    private String firmware_brew="/mnt/sdcard/coffeevending/brew/app-debug.apk";
    private String firmware_idcard="/mnt/sdcard/coffeevending/idcard/app-debug.apk";
    private String firmware_spiral="/mnt/sdcard/coffeevending/spiral/app-debug.apk";
    private String firmware_taoslave="/mnt/sdcard/coffeevending/taoslave/app-debug.apk";
    private String firmware_taomaster="/mnt/sdcard/coffeevending/taomaster/app-debug.apk";
    private String firmware_usb_serial="/mnt/sdcard/coffeevending/usb_serial/app-debug.apk";

    private String firmware_termux="/mnt/sdcard/coffeevending/termux/app-debug.apk";


    /**
     * Set by an installer whose install dialog opened. The end of the same CommandTask pass turns
     * it into the tap countdowns, and the chain step that called the installer moves to
     * STATE_WAIT_APP first.
     */
    private boolean step_install_tap_press = false;
    /**
     * Starts true and nothing here changes it. It gates removing the need_upgrade markers, writing
     * the first_install markers and the reboot at completion.
     */
    private boolean upgrade_enable_rm=true;
    /**
     * States shared by both loops. The command thread performs the transitions for the USB,
     * full-install, upgrade and completion states. The timer tick mostly shows text, but it also
     * advances STATE_WAIT_APP, STATE_GOTO_INSTALL and the verify-fail reboot.
     */
    enum UPDATER_STATE {
        STATE_NONE,
        STATE_ONLINE,
        STATE_OFFLINE,
        STATE_GOTO_UPGRADE,
        STATE_DOWNLOAD_IMAGE,
        STATE_DOWNLOAD_VIDEO,
        STATE_DOWNLOAD_SOUND,
        STATE_DOWNLOAD_EXTRA_ALL,
        STATE_DOWNLOAD_APK,

        STATE_GOTO_INSTALL,
        STATE_INSTALLING,

        STATE_FULL_INSTALL,
        STATE_FULL_INSTALL_TEST_FILE,
        STATE_FULL_INSTALL_TEST_FILE_FAILED,
        STATE_FULL_INSTALL_DOING,
        STATE_FULL_INSTALL_COPY_FILE_FAIL,
        STATE_FULL_INSTALL_DONE,
        STATE_NEED_UPGRADE,
        STATE_UPGRADING_APP,
        STATE_WAIT_APP,
        STATE_UPGRADE_COMPLETE,

        STATE_FROM_USB_WAIT_SELECT,
        STATE_FROM_USB_OK,
        STATE_FROM_USB_COPY_AND_REBOOT,

        STATE_IDLE


    };
    /**
     * The app being handled inside STATE_NEED_UPGRADE. The chain runs TERMUX, NETCORE, DEVBOX,
     * WDT, ENGINE, CAM, SSH, IDCARD, SPIRAL, TAOSLAVE, TAOMASTER, USB_SERIAL_SREVICE, BREW, then
     * STATE_UPGRADE_COMPLETE. That is not the order in which the constants are declared here.
     */
    enum UPDATER_APP {
        STATE_NONE,
        STATE_NETCORE,
        STATE_WDT,
        STATE_ENGINE,
        STATE_CAM,
        STATE_BREW,
        STATE_SSH,
        STATE_IDCARD,
        STATE_TERMUX,
        STATE_DEVBOX,
        STATE_SPIRAL,
        STATE_TAOSLAVE,
        STATE_TAOMASTER,
        STATE_USB_SERIAL_SREVICE,
    };
    private CheckBox cb;
    private int count_down_exit=900;
    /**
     * Pass counter of the command thread, incremented once per pass before the step checks. Some
     * values trigger work: 1, 60, 200 and 600 run the grant block; 3 to 6 grant permissions to
     * this package; 8 starts the chain; 15 extracts with pv; 21 extracts with checks; 98 and 99
     * copy a folder. Writers elsewhere store one less than the step they want.
     */
    private int step_check=0;
    /**
     * -1 means disabled. A positive value counts down once per timer tick, and reaching 0 restarts
     * the chain from TERMUX. Nothing in this class sets a positive value.
     */
    private int timeout_usb_no_action = -1;
    /**
     * Status text written by the command thread and copied to the screen by the timer tick, except
     * during steps 15 and 99, which show their own text.
     */
    private String txt_install_status_str="";
    /**
     * Starts as STATE_NEED_UPGRADE, but onCreate sets it to STATE_NONE before the command thread
     * starts. The chain then begins at step 8 or at the end of an extraction.
     */
    private UPDATER_STATE state=UPDATER_STATE.STATE_NEED_UPGRADE;
    private UPDATER_STATE next_state=UPDATER_STATE.STATE_NEED_UPGRADE;

    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. That is what lets timer ticks touch views.
     */
    private Handler mTimerHandler = new Handler();
    private String app_pkg_name_Netcore="com.forth.rd.kiosk.engine.netcore";
    private String app_pkg_name_dev_box = "com.forth.rd.kiosk.hw.devbox";
    private String app_pkg_name_Wdt="th.co.forth.wdt";
    private String app_pkg_name_Engine="com.XMLEngine";
    private String app_pkg_name_Cam="com.forth.rd.module.shutter";
    private String app_pkg_name_Brew="com.forthvending.coffeemain";
    private String app_pkg_name_ssh="org.galexander.sshd";
    private String app_pkg_name_termux="com.termux";
    /**
     * Collects ok and fail markers from the self-grant steps. Each append also repeats the current
     * string, so it grows fast, but steps 5 and 6 only test whether it contains fail or ok.
     */
    private String cmd_pm_grant_self="";


    /**
     * Shows a dialog with a text field that cannot be dismissed by tapping outside. On OK, the
     * exact typed word picks one action: start an upgrade from STATE_ONLINE, empty the working
     * folder, pick a folder to copy, open SecondActivity, or set one of four fixed rotations.
     * Unknown words only reset step_check.
     */
    private void popup_password() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.password_prom, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set the password prompt layout on the dialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = promptsView.findViewById(R.id.editTextDialogUserInput);

        // set dialog buttons
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Because the command thread increments before it checks, this
                                // becomes 201 and skips the grant at 200. The next grant comes at
                                // 600, about 400 passes later.
                                step_check=200;
                                // Changes state only when it is STATE_ONLINE. In any other state
                                // this word has no effect beyond the step reset above.
                                if (userInput.getText().toString().compareTo("install")==0||userInput.getText().toString().compareTo("01")==0) {
                                    if(state==UPDATER_STATE.STATE_ONLINE) {
                                        state = UPDATER_STATE.STATE_GOTO_UPGRADE;
                                    }
                                } else if (userInput.getText().toString().compareTo("clean")==0) {
                                    // The shell expands the wildcard, so plain files in
                                    // coffeevending are removed. Without -r, subfolders stay.
                                    sudo("rm /mnt/sdcard/coffeevending/*");
                                    tvstatus.setText(" clean folder. ");
                                } else if (userInput.getText().toString().compareTo("full")==0) {
                                    try {
                                        step_check = 300;

                                        // Opens the system folder-tree picker. The result, request
                                        // code 333, goes through GetFolderFromURI, and steps 98
                                        // and 99 then copy that folder into /mnt/sdcard.
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        startActivityForResult(intent, 333);

                                    } catch (Exception excp) {
                                        Log.v("BACKUP", Log.getStackTraceString(excp));
                                    }
                                } else if (userInput.getText().toString().compareTo("hurr")==0) {
                                    step_check = 200;
                                    Intent secondWindow = new Intent(getApplicationContext(), SecondActivity.class);
                                    startActivity(secondWindow);

                                } else if (userInput.getText().toString().compareTo("ro1")==0) {
                                    // These four words set user_rotation to 0, 1, 2 or 3 (0, 90,
                                    // 180 or 270 degrees) with auto-rotate off. onCreate sets 3
                                    // again on the next launch.
                                    sudo("settings put system accelerometer_rotation 0");
                                    sudo("settings put system user_rotation 0");
                                } else if (userInput.getText().toString().compareTo("ro2")==0) {
                                    sudo("settings put system accelerometer_rotation 0");
                                    sudo("settings put system user_rotation 1");
                                } else if (userInput.getText().toString().compareTo("ro3")==0) {
                                    sudo("settings put system accelerometer_rotation 0");
                                    sudo("settings put system user_rotation 2");
                                } else if (userInput.getText().toString().compareTo("ro4")==0) {
                                    sudo("settings put system accelerometer_rotation 0");
                                    sudo("settings put system user_rotation 3");
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Starts one su shell, writes each argument as its own command line, then exit, and waits. The
     * result is the shell's exit status, which for exit with no argument is that of the last
     * command. It returns -100 if the wait is interrupted and -101 if su cannot be started or
     * written to. Every completed call is logged to upgrade.log.
     */
    public int sudo(String...strings) {
        String res = "";
        // The arguments are joined with no separator only for the log text; the shell receives
        // them as separate lines.
        for ( String s : strings) {
            res+=s;
        }
        Log.v("INSTALL","Doing ["+res+"] ");
        DataOutputStream outputStream = null;
        try{
            Process process = Runtime.getRuntime().exec("su");
            outputStream = new DataOutputStream(process.getOutputStream());

            for (String s : strings) {
                outputStream.writeBytes(s+"\n");
                outputStream.flush();
            }

            // Without the exit line, su would wait for more input and waitFor would block the
            // calling thread for good.
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Log.v("INSTALL",Log.getStackTraceString(e));
                return -100;
            }
            outputStream.close();
            process.destroy();
            Log.v("INSTALL","RET "+process.exitValue()+" ["+res+"] ");
            // Set after any completed run, whether the commands succeeded or failed. This is how
            // the rest of the class learns that a su binary exists.
            have_sudo= true;
            WriteLog("RET "+process.exitValue()+" ["+res+"] ");
            return process.exitValue();
        }catch(IOException e){
            Log.v("INSTALL",Log.getStackTraceString(e));
            return -101;
        }
    }
    /**
     * Runs su with the command as a second argument instead of feeding it on stdin, and returns
     * the exit code, -101 on IOException or -102 on interrupt. Output is not read.
     */
    public int sudo2(String str) {
        Log.v("INSTALL2","["+str+"]");
        Process p;
        try {
            p = Runtime.getRuntime().exec(new String[]{"su",str});
            p.waitFor();
            Log.v("INSTALL2","RET="+p.exitValue());
            return p.exitValue();
        }
        catch (IOException ie) {
            Log.v("INSTALL2",Log.getStackTraceString(ie));
            return -101;
        }
        catch (InterruptedException exi) {
            Log.v("INSTALL2",Log.getStackTraceString(exi));
            return -102;
        }
    }

    /**
     * Same as sudo; the self-grant steps use it.
     */
    public int cmd_do(String...commands) {
        return sudo(commands);
    }

    // Wraps a path in single quotes so the root shell treats it as one literal argument
    private static String shellQuote(String path) {
        // Every single quote becomes '\'' so the whole value stays one literal shell word. For
        // example, a'b.tar becomes 'a'\''b.tar'. A null path becomes the text null in quotes.
        return "'" + String.valueOf(path).replace("'", "'\\''") + "'";
    }

    /**
     * Starts a Timer that runs after 1 ms and then every 400 ms. Each run posts to mTimerHandler,
     * so the body runs on the main thread and may touch views. Besides status text, it handles the
     * USB timeout, the verify-fail reboot countdown and releasing STATE_WAIT_APP. The command
     * thread's completion branches cancel it.
     */
    private void UpdaterTask() {
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            public void run() {
                mTimerHandler.post(new Runnable() {
                    public void run() {
                        Log.v("Updater","Trick["+have_sudo+"] "+ count_down_sim_click+ " "+ count_down_sim_click_2+" "+count_down_exit+
                                "|"+ timeout_usb_no_action +" "+txt_install_status_str);
                        if (have_sudo) {
                            // During step 15, sudo blocks the command thread until pv and tar
                            // finish, so the counter stays at 15 for the whole extraction.
                            // Meanwhile each tick reads the latest percentage pv wrote to
                            // statustar.
                            if (step_check==15) {
                                int per=GetPercent("/mnt/sdcard/statustar");
                                txt_install_status.setText("Extract file " + per+"%");
                            } else if (step_check==99) {
                                txt_install_status.setText("Copy folder...");

                            } else {
                                txt_install_status.setText(txt_install_status_str);

                            }
                        }
                        else {
                            txt_install_status.setText("Need รูททท");
                        }

                        // At 0 the value is parked at -1 and the chain restarts from TERMUX. For
                        // example, 3 ticks down to 2, 1, 0 over about 1.2 s, and the restart
                        // happens on that third tick.
                        if (timeout_usb_no_action>0) {
                            timeout_usb_no_action--;
                        }

                        if (timeout_usb_no_action==0) {
                            timeout_usb_no_action=-1;
                            state_updater_app = UPDATER_APP.STATE_TERMUX;
                            state = UPDATER_STATE.STATE_NEED_UPGRADE;
                        }
                        if(count_down_exit>0)
                            count_down_exit--;
                        if (goto_auto_start==true) {
                            goto_auto_start=false;
                        }
                        Log.v("Updater","state="+state);
                        // Most cases only set a label. Three change state: STATE_GOTO_INSTALL
                        // moves to STATE_INSTALLING, the verify-fail case reboots when its count
                        // runs out, and STATE_WAIT_APP hands over to next_state.
                        switch(state) {
                            case STATE_FROM_USB_WAIT_SELECT:
                                tvstatus.setText("Select file");
                                break;
                            case STATE_FROM_USB_OK:
                                tvstatus.setText("Copy file");
                                break;
                            case STATE_NONE:
                                tvstatus.setText("Offline.");
                                break;
                            case STATE_ONLINE:
                                tvstatus.setText("Online.");
                                break;
                            case STATE_OFFLINE:
                                tvstatus.setText("Offline.");
                                break;
                            case STATE_GOTO_UPGRADE:
                                tvstatus.setText("Prepar download.");
                                break;
                            case STATE_DOWNLOAD_IMAGE:
                                tvstatus.setText("Image. Downloading.");
                                break;
                            case STATE_DOWNLOAD_SOUND:
                                tvstatus.setText("Sound. Downloading.");
                                break;
                            case STATE_DOWNLOAD_VIDEO:
                                tvstatus.setText("Video. Downloading.");
                                break;
                            case STATE_DOWNLOAD_EXTRA_ALL:
                                tvstatus.setText("Extra image. [ " + show_str + " ]");
                                break;
                            case STATE_DOWNLOAD_APK:
                                tvstatus.setText("app. Downloading.");
                                break;
                            case STATE_GOTO_INSTALL:
                                firmware_install();
                                state=UPDATER_STATE.STATE_INSTALLING;
                                break;
                            case STATE_FULL_INSTALL:
                                tvstatus.setText("Select file USB");
                                break;
                            case STATE_FULL_INSTALL_TEST_FILE:
                                tvstatus.setText("Verify File");
                                break;
                            case STATE_FULL_INSTALL_TEST_FILE_FAILED:
                                // The message is shown before the count drops, so the screen reads
                                // 15, 14 and so on. The tick that brings it to 0 sends the reboot
                                // commands; if the device keeps running, each later tick sends
                                // them again.
                                tvstatus.setText("Verify fail"+" "+count_down_to_reboot);
                                count_down_to_reboot--;
                                if(count_down_to_reboot<=0){
                                    sudo("echo -n \"SYSTEM SHUTDOWN\" > /mnt/sdcard/coffeevending/reboot_cause; reboot;");
                                    sudo("reboot");
                                }
                                break;
                            case STATE_FULL_INSTALL_DOING:
                                tvstatus.setText("copy file.");
                                break;
                            case STATE_FULL_INSTALL_DONE:
                                tvstatus.setText("copy file Done.");
                                break;
                            // Holds the chain while the install dialog and the simulated taps run.
                            // Once the command thread lowers do_popup after 44 passes, this tick
                            // copies next_state and next_state_updater_app.
                            case STATE_WAIT_APP:
                                Log.v("INSTALL","=== >>>> WAIT "+do_popup);
                                if(!do_popup){
                                    state = next_state;
                                    state_updater_app = next_state_updater_app;
                                    Log.v("INSTALL", "NEXT " + next_state + "," + next_state_updater_app);
                                }
                                break;
                            // The label changes only when the current app is enabled for this box
                            // type; disabled apps leave the previous text. The command thread may
                            // already have moved the chain on before this tick reads it.
                            case STATE_NEED_UPGRADE:
                                if(state_updater_app==UPDATER_APP.STATE_TERMUX){
                                    if(BoxtypeFirmware.get("Termux")==true){
                                        tvstatus.setText("Termux Installing.");
                                    }
                                }else if (state_updater_app==UPDATER_APP.STATE_NETCORE) {
                                    if(BoxtypeFirmware.get("NetCore")==true){
                                    tvstatus.setText("NetCore Installing.");}
                                } else if (state_updater_app==UPDATER_APP.STATE_DEVBOX) {
                                    if(BoxtypeFirmware.get("DevBox")==true){
                                    tvstatus.setText("DevBox Installing.");}
                                } else if (state_updater_app==UPDATER_APP.STATE_WDT) {
                                    if(BoxtypeFirmware.get("Wdt")==true){
                                    tvstatus.setText("Wdt Installing.");}
                                } else if (state_updater_app==UPDATER_APP.STATE_ENGINE) {
                                    if(BoxtypeFirmware.get("Engine")==true){
                                    tvstatus.setText("Engine Installing.");}
                                } else if (state_updater_app==UPDATER_APP.STATE_CAM) {
                                    if(BoxtypeFirmware.get("CameraService")==true){
                                    tvstatus.setText("Camera Service Installing.");}
                                } else if (state_updater_app==UPDATER_APP.STATE_SSH) {
                                    if(BoxtypeFirmware.get("SSHDService")==true){
                                    tvstatus.setText("SSHD Service Installing.");}
                                } else if (state_updater_app==UPDATER_APP.STATE_IDCARD) {
                                    if(BoxtypeFirmware.get("Cardservice")==true){
                                    tvstatus.setText("Card service Installing.");}
                                } else if (state_updater_app==UPDATER_APP.STATE_BREW) {
                                    if(BoxtypeFirmware.get("Brew")==true){
                                    tvstatus.setText("Brew Installing.");}
                                } else if (state_updater_app==UPDATER_APP.STATE_SPIRAL) {
                                    if(BoxtypeFirmware.get("Spiral")==true){
                                    tvstatus.setText("Spiral Installing.");}
                                } else if (state_updater_app==UPDATER_APP.STATE_TAOSLAVE) {
                                    if(BoxtypeFirmware.get("TSlave")==true){
                                    tvstatus.setText("T-Slave Installing.");}
                                } else if (state_updater_app==UPDATER_APP.STATE_TAOMASTER) {
                                    if(BoxtypeFirmware.get("TMaster")==true){
                                    tvstatus.setText("T-Master Installing.");}
                                } else if (state_updater_app==UPDATER_APP.STATE_USB_SERIAL_SREVICE) {
                                    if(BoxtypeFirmware.get("USBSerialService")==true){
                                    tvstatus.setText("USB-Serial-Service Installing.");}
                                }
                                tvstatus.invalidate();
                                break;
                            default:
                                break;
                        }
                    }

                });
            }

        };

        // public void schedule (TimerTask task, long delay, long period)
        mTimer.schedule(mTimerTask, 1, 400);

    }

    /**
     * Reads the whole file as text and parses it. A missing or empty file gives an empty string,
     * and the parser throws JSONException for that.
     */
    public JSONObject loadJSONFromFile(String fileName) throws JSONException {
        return new JSONObject(ReadFile(fileName));
    }
    /**
     * Endless worker loop, one pass about every 500 ms plus the time its commands take. Each pass:
     * detect pending archives and pick a step, increment step_check and run the matching step, run
     * one state-machine case, then advance the simulated-tap countdowns. Any exception is caught
     * per pass, so the loop keeps going.
     */
    private void CommandTask() {
        boolean throw_now=false;
        while(throw_now==false) {


            try {
                // The sleep sets the pace for every pass-based countdown in this loop: the tap
                // delays, the upgrade_2 sampling and the grant schedule.
                Thread.sleep(500);

                // Accepts upgrade_2.tar only once its size has stopped changing. The size is
                // sampled every 12 passes (the count goes 0..11, and the next pass resets it and
                // samples), about 6 s apart. The first sample only records the size; a later
                // equal, nonzero sample accepts the file.
                if (checkFile(file_name_upgrade_2)) {
                    if (count_file_upgrade>10) {
                        count_file_upgrade=0;
                        file_size = checkFileSize(file_name_upgrade_2);
                        if(file_size>0) {
                            Log.v("INSTALL", "file_size  " + file_size+"="+last_file_size);
                            // Example: samples of 10,000 then 20,000 bytes just update
                            // last_file_size. A following sample of 20,000 matches and sets
                            // tar_file_str. A size of 0, including a missing file, is never
                            // accepted.
                            if (file_size!=last_file_size) {
                                last_file_size=file_size;
                            } else {
                                tar_file_str=file_name_upgrade_2;
                                Log.v("INSTALL", "#Found find upgrade" + tar_file_str);

                                file_from_netcore=true;
                            }
                        }
                    } else {
                        count_file_upgrade++;
                    }
                }
                // This file is taken on every pass where it exists. Its name contains full, so the
                // branch below extracts it in the same pass, and file_from_netcore makes step 15
                // delete it afterwards.
                if (checkFile(file_name_upgrade_full)) {
                    tar_file_str = file_name_upgrade_full;
                    Log.v("INSTALL", "#Found find upgrade" + tar_file_str);
                    file_from_netcore=true;
                }


                // The name decides the route by substring, checked in this order: recovery,
                // backup_BT, backupC_BT, full, then anything else. A name that holds more than one
                // of these goes to the first match.
                if(tar_file_str!=null) {
                    Log.v("INSTALL", "@Found find upgrade" + tar_file_str + " step_check=" + step_check);
                    WriteLog("@Found find upgrade" + tar_file_str);
                    txt_install_status_str = "Test file..... ";
                    // Without root, nothing is done, and the pending path stays set, so the No
                    // have sudo log line repeats every pass.
                    if (have_sudo) {
                        int ret_test = 0;

                        // Copies the file to /mnt/sdcard/ as is and drops it; nothing is
                        // extracted.
                        if (tar_file_str.contains("recovery")) {
                            txt_install_status_str = "Copy recovery file..";
                            sudo("cp " + shellQuote(tar_file_str) + " /mnt/sdcard/");
                            tar_file_str = null;
                        } else if (tar_file_str.contains("backup_BT")){
                            txt_install_status_str = "Extract back-up file..";
                            step_check = 14;
                            need_reboot_after_extract = true;
                            Log.v("INSTALL","@Set need_reboot_after_extract");
                            Log.v("INSTALL", "step_check= " + step_check);
                        } else if (tar_file_str.contains("backupC_BT")) {
                            txt_install_status_str = "Decode back-up file..";
                            step_check = 13;
                            need_reboot_after_extract = true;
                            Log.v("INSTALL","@Set need_reboot_after_extract");
                        } else if (tar_file_str.contains("full")) {
                            txt_install_status_str = "Extract full file..";
                            step_check = 14;
                            Log.v("INSTALL", "step_check= " + step_check);
                        } else if (ret_test == 0) {
                            txt_install_status_str = "Verify OK.";
                            step_check = STEP_EXTRACT_FILE;
                            file_tar_for_upgrade = tar_file_str;
                            tar_file_str = null;
                            out_sudo = null;
                        } else {
                            txt_install_status_str = "Verify FAIL.";
                        }
                        Log.v("INSTALL", "step_check= " + step_check);
                    } else {
                        WriteLog("No have sudo");
                    }
                }
                Log.v("INSTALL","Command task "+step_check+" grant="+cmd_pm_grant_self);
                // Incrementing before the checks means a writer that wants step N stores N-1. For
                // example, storing 97 runs step 98 on the next pass.
                step_check++;
                // From 0 the counter hits 1 on the first pass and runs this block then. The jump
                // from 8 to 100 skips 60 in the normal start, so the block runs again at 200 and
                // 600. Each grant is a separate su process, so one pass here takes several times
                // the 500 ms sleep.
                if (step_check==1 || step_check==60 || step_check==200 || step_check==600){
                    // Periodically re-apply display settings and runtime permissions
                    sudo("wm density 160");
                    sudo("wm set-fix-to-user-rotation enabled");

                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.BLUETOOTH");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.BLUETOOTH_ADMIN");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.ACCESS_COARSE_LOCATION");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.ACCESS_FINE_LOCATION");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.READ_PHONE_NUMBERS");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.READ_PHONE_STATE");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.RECEIVE_BOOT_COMPLETED");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.INTERNET");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.WRITE_EXTERNAL_STORAGE");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.READ_EXTERNAL_STORAGE");

                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.BLUETOOTH");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.BLUETOOTH_ADMIN");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.ACCESS_COARSE_LOCATION");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.ACCESS_FINE_LOCATION");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.READ_PHONE_NUMBERS");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.READ_PHONE_STATE");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.RECEIVE_BOOT_COMPLETED");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.INTERNET");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.WRITE_EXTERNAL_STORAGE");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.READ_EXTERNAL_STORAGE");

                    sudo("pm grant com.XMLEngine android.permission.READ_EXTERNAL_STORAGE");
                    sudo("pm grant com.XMLEngine android.permission.WRITE_EXTERNAL_STORAGE");
                    sudo("pm grant com.XMLEngine android.permission.SYSTEM_ALERT_WINDOW");
                    sudo("pm grant com.XMLEngine android.permission.WRITE_EXTERNAL_STORAGE");
                    sudo("pm grant com.XMLEngine android.permission.READ_EXTERNAL_STORAGE");
                    sudo("pm grant com.XMLEngine android.permission.RECORD_AUDIO");
                    sudo("pm grant com.XMLEngine android.permission.CAMERA");
                    sudo("pm grant com.XMLEngine android.permission.WRITE_EXTERNAL_STORAGE");

                    sudo("pm grant com.forthvending.coffeemain android.permission.ACCESS_COARSE_LOCATION");
                    sudo("pm grant com.forthvending.coffeemain android.permission.READ_EXTERNAL_STORAGE");
                    sudo("pm grant com.forthvending.coffeemain android.permission.WRITE_EXTERNAL_STORAGE");
                    sudo("pm grant com.forthvending.coffeemain android.permission.SYSTEM_ALERT_WINDOW");

                    sudo("pm grant com.example.forthupdater android.permission.SYSTEM_ALERT_WINDOW");
                    sudo("pm grant com.example.forthupdater android.permission.SYSTEM_ALERT_WINDOW");
                    sudo("pm grant com.example.forthupdater android.permission.INSTALL_PACKAGES");

                    sudo("pm grant com.forthrd.taoslave android.permission.READ_EXTERNAL_STORAGE");
                    sudo("pm grant com.forthrd.taoslave android.permission.WRITE_EXTERNAL_STORAGE");
                    sudo("pm grant com.forthrd.taoslave android.permission.INTERNET");
                    sudo("pm grant com.forthrd.taoslave android.permission.RECEIVE_BOOT_COMPLETED");
                    sudo("pm grant com.forthrd.taoslave android.permission.FOREGROUND_SERVICE");

                    sudo("pm grant com.forthrd.taomaster android.permission.READ_EXTERNAL_STORAGE");
                    sudo("pm grant com.forthrd.taomaster android.permission.WRITE_EXTERNAL_STORAGE");
                    sudo("pm grant com.forthrd.taomaster android.permission.INTERNET");
                    sudo("pm grant com.forthrd.taomaster android.permission.RECEIVE_BOOT_COMPLETED");
                    sudo("pm grant com.forthrd.taomaster android.permission.FOREGROUND_SERVICE");
                } else if (step_check==3){
                    // Runs only when the storage write test failed. Otherwise it jumps to 7, so
                    // the next pass reaches 8 and starts the chain, about 2 s after launch.
                    if (write_fail) {
                        int ret_code=0;
                        txt_install_status_str = "grant permission.";
                        ret_code = cmd_do("pm grant com.example.forthupdater android.permission.READ_EXTERNAL_STORAGE");
                        if (ret_code != 0) {
                            Log.v("INSTALL", " Fail " + ret_code);
                            // A failed grant is logged and noted, and the sequence continues. Step
                            // 5 reports the overall result and step 6 decides whether to reboot.
                            cmd_pm_grant_self += cmd_pm_grant_self + "fail,";
                        } else {
                            cmd_pm_grant_self += cmd_pm_grant_self + "ok,";
                        }

                    } else {
                        step_check = 7;
                    }
                } else if (step_check==4){
                    // Grants write access and the overlay permission to this package, the second
                    // half of the self-grant that step 3 began.
                    if (write_fail) {
                        int ret_code=0;
                        txt_install_status_str = "grant permission..";
                        ret_code = cmd_do("pm grant com.example.forthupdater android.permission.WRITE_EXTERNAL_STORAGE");
                        if (ret_code != 0) {
                            Log.v("INSTALL", " Fail " + ret_code);
                            cmd_pm_grant_self += cmd_pm_grant_self + "fail,";
                        } else {
                            cmd_pm_grant_self += cmd_pm_grant_self + "ok,";
                        }
                        ret_code = cmd_do("pm grant com.example.forthupdater android.permission.SYSTEM_ALERT_WINDOW");
                        if (ret_code != 0) {
                            Log.v("INSTALL", " Fail " + ret_code);
                            cmd_pm_grant_self += cmd_pm_grant_self + "fail,";
                        } else {
                            cmd_pm_grant_self += cmd_pm_grant_self + "ok,";
                        }
                    }
                } else if (step_check==5){
                    // Any fail marker wins. With no markers at all, the success text is still
                    // shown.
                    if(cmd_pm_grant_self.contains("fail")==true) {
                        txt_install_status_str = "grant fail";
                    } else {
                        txt_install_status_str = "grant success. Wait Restart";
                    }
                } else if (step_check==6){
                    // Reboots only if at least one grant succeeded and none failed. Otherwise the
                    // count goes on to 7 and 8, and the chain starts without a reboot.
                    if((cmd_pm_grant_self.contains("fail")==false)&&(cmd_pm_grant_self.contains("ok")==true)){
                        Log.v("INSTALL", " wait reboot ");
                        Thread.sleep(1000);
                        sudo("reboot");
                    }
                } else if (step_check==8){
                    // Starts the install chain at TERMUX and parks the counter at 100. The next
                    // periodic grant then comes at 200.
                    state= UPDATER_STATE.STATE_NEED_UPGRADE;
                    state_updater_app = UPDATER_APP.STATE_TERMUX;
                    step_check=100;
                } else if (step_check==15){
                    //Extract
                    WriteLog("/data/data/com.termux/files/usr/bin/pv -fn " + shellQuote(tar_file_str)
                            + " 2>/mnt/sdcard/statustar | /data/data/com.termux/files/usr/bin/tar xzf - -C /mnt/sdcard/");
                    // pv -n writes whole-number percentages, one per line, to statustar on stderr
                    // while piping the archive into tar. That file is what the timer's GetPercent
                    // shows. The archive path is quoted so names with spaces stay one argument.
                    // The exit status is the pipeline's, which the shell takes from tar.
                    int ret_code=sudo("/data/data/com.termux/files/usr/bin/pv -fn " + shellQuote(tar_file_str)
                            + " 2>/mnt/sdcard/statustar | /data/data/com.termux/files/usr/bin/tar xzf - -C /mnt/sdcard/");

                    if (ret_code==0){
                        txt_install_status_str = "Extract file success.";
                        WriteLog("OK");
                    }
                    // Only archives from the watched paths are deleted. This runs even when
                    // extraction failed.
                    if (file_from_netcore == true){
                        sudo("rm "+shellQuote(tar_file_str));
                    }
                    Log.v("INSTALL","need_reboot_after_extract="+need_reboot_after_extract);
                    // The reboot case leaves tar_file_str set. If the device does not reboot, the
                    // next pass detects the same name again and repeats the extraction.
                    if (need_reboot_after_extract) {
                        sudo("echo -n \"SYSTEM SHUTDOWN\" > /mnt/sdcard/coffeevending/reboot_cause; reboot;");
                        sudo("reboot");
                    } else {
                        state= UPDATER_STATE.STATE_NEED_UPGRADE;
                        state_updater_app = UPDATER_APP.STATE_TERMUX;
                        tar_file_str=null;
                        Log.v("INSTALL", "Step check = " + step_check);
                        step_check = 100;
                    }
                } else if (step_check==STEP_EXTRACT_FILE){
                    //Extract
                    txt_install_status_str = "Extract file..";
                } else if (step_check==98){
                    //Set user
                    directory_copy_str = select_folder;
                    // Records the folder picked for the copy. The copy itself happens on the next
                    // pass, at 99.
                    Log.v("INSTALL","USER select directory"+directory_copy_str);
                    txt_install_status_str = "Copy directory...";
                    WriteLog("Copy directory.."+directory_copy_str);
                } else if (step_check==99 && select_folder_done){
                    // Copies the folder itself, not just its contents, into /mnt/sdcard/. For
                    // example, /mnt/media_rw/1234-ABCD/coffeevending ends up as
                    // /mnt/sdcard/coffeevending. The extra newline just adds an empty command line
                    // before exit.
                    int ret_code=sudo("cp -Rf "+shellQuote(select_folder)+" /mnt/sdcard/\n");
                    if (ret_code==0){
                        txt_install_status_str = "Extract file success.";
                        WriteLog("OK");
                        step_check=100;
                        // The flag file decides what follows the copy. If it contains 1, the app
                        // chain runs from TERMUX. Otherwise the install dialog opens for the brew
                        // apk, the flag is set to 1 and the updater goes idle.
                        String ret = ReadFile("/mnt/sdcard/updater_flag");
                        Log.v("INSTALL","STR["+ret+"]");
                        if (ret.contains("1")) {
                            state= UPDATER_STATE.STATE_NEED_UPGRADE;
                            state_updater_app = UPDATER_APP.STATE_TERMUX;
                        } else {
                            File file = new File(firmware_brew);
                            if (file.exists()) {
                                Log.v("INSTALL", "Check " + firmware_brew);
                                if(OpenDialogInstallApk(firmware_brew)){
                                    Log.v("INSTALL", "Open popup for install.");
                                    WriteFile("/mnt/sdcard/updater_flag","1");
                                }
                            }
                            state = UPDATER_STATE.STATE_IDLE;
                            step_check = 100;
                        }
                    } else {
                        txt_install_status_str = "Extract file failed.";
                        // A failed copy removes upgrade.tar and asks for a reboot. The state
                        // machine then sets STATE_NONE in the same pass.
                        state = UPDATER_STATE.STATE_FULL_INSTALL_COPY_FILE_FAIL;
                        sudo("rm -rf /mnt/sdcard/coffeevending/upgrade.tar");
                        sudo("echo -n \"SYSTEM SHUTDOWN\" > /mnt/sdcard/coffeevending/reboot_cause; reboot;");
                        WriteLog("fail");
                    }
                } else if (step_check == 21) {

                    //Extract
                    txt_install_status_str = "Extract file...";
                    // Extracts into a staging folder with TarExtractor and checks the result
                    // against the MD5 list that the archive itself provides. Only after that does
                    // it copy into coffeevending, so a bad archive does not overwrite the working
                    // files.
                    sudo("mkdir /mnt/sdcard/upgrade");
                    WriteLog(termux_tar + " -zxf " + file_tar_for_upgrade + " -C /mnt/sdcard/upgrade > /dev/null");
                    // The archive is read from file_tar_for_upgrade, which the detection branch
                    // filled. first is success and second is the error text shown on failure.
                    Pair<Boolean, String> extractResponse = TarExtractor.extract(file_tar_for_upgrade, "/mnt/sdcard/upgrade/", true);
                    if (extractResponse.first) {
                        txt_install_status_str = "Extract file success.";
                        WriteLog("OK");

                        txt_install_status_str = "Verify Extract file...";
                        boolean md5Pass = MD5Verifyer.verify(file_md5_for_upgrade);
                        if (!md5Pass) {
                            md5SumFailedCount++;
                            // The first three failures store STEP_EXTRACT_FILE, so the extraction
                            // runs again three passes later. On the fourth failure the count is 4
                            // > 3, and the chain starts without copying anything.
                            if (md5SumFailedCount > 3) {
                                WriteLog("Extract file MD5 Over Limit.");
                                txt_install_status_str = "Extract file MD5 Over Limit.";
                                state = UPDATER_STATE.STATE_NEED_UPGRADE;
                                state_updater_app = UPDATER_APP.STATE_TERMUX;
                            } else {
                                step_check = STEP_EXTRACT_FILE;
                            }
                        } else {
                            WriteLog("Extract file MD5 OK.");
                            // Copies the staged files over the working folder, removes the source
                            // archive if it came from a watched path, then clears the staging
                            // copy. The exit code of the copy is only logged.
                            int ret_code = sudo("cp -rf /mnt/sdcard/upgrade/coffeevending/* /mnt/sdcard/coffeevending/ > /dev/null");
                            Log.v("INSTALL", "cpAll=" + ret_code);
                            if (file_from_netcore == true) {
                                sudo("rm " + shellQuote(file_tar_for_upgrade));
                            }
                            sudo("rm -rf /mnt/sdcard/upgrade/coffeevending/");

                            state = UPDATER_STATE.STATE_NEED_UPGRADE;
                            state_updater_app = UPDATER_APP.STATE_TERMUX;
                        }
                    } else
                    {
                        txt_install_status_str = "Extract file failed...\n" + extractResponse.second;
                        state = UPDATER_STATE.STATE_FULL_INSTALL_COPY_FILE_FAIL;
                        sudo("rm -rf /mnt/sdcard/coffeevending/upgrade.tar");
                        WriteLog("fail");
                    }
                }
                Log.v("INSTALL"," STATE = "+state);

                // One state transition per pass. Cases that only wait, such as STATE_WAIT_APP,
                // STATE_IDLE and STATE_NONE, fall to default and do nothing here.
                switch(state) {

                    // Copies the picked archive to the path onCreate checks at boot, then goes to
                    // a state that sends a reboot. After the restart, onCreate treats it as an
                    // upgrade.tar found at boot.
                    case STATE_FROM_USB_OK:
                        sudo("cp "+shellQuote(tar_file_str_to_copy)+" /mnt/sdcard/coffeevending/upgrade.tar");
                        state = UPDATER_STATE.STATE_FROM_USB_COPY_AND_REBOOT;
                        break;
                    case STATE_FULL_INSTALL:
                        // Needs a fixed file name on the mounted USB disk. Without it, the state
                        // goes straight to the verify-fail countdown that ends in a reboot.
                        if (checkFile("/mnt/udisk/upgrade_brewmachine_release.tar")) {
                            sudo("rm -rf /var/coffeevending");
                            state = UPDATER_STATE.STATE_FULL_INSTALL_TEST_FILE;
                        } else {
                            state = UPDATER_STATE.STATE_FULL_INSTALL_TEST_FILE_FAILED;
                        }
                        break;
                    case STATE_FULL_INSTALL_TEST_FILE:
                        if (checkFile("/mnt/udisk/upgrade_brewmachine_release.tar")) {
                            // Lists the archive without writing anything. A zero exit status means
                            // gzip and tar could read it all the way through, and only then does
                            // extraction start.
                            int ret_code = sudo("busybox tar -tzvf /mnt/udisk/upgrade_brewmachine_release.tar > /dev/null");
                            if (ret_code == 0) {
                                state = UPDATER_STATE.STATE_FULL_INSTALL_DOING;
                            } else {
                                state = UPDATER_STATE.STATE_FULL_INSTALL_TEST_FILE_FAILED;
                            }
                        } else {
                            state = UPDATER_STATE.STATE_FULL_INSTALL_TEST_FILE_FAILED;
                        }
                        break;
                    case STATE_FULL_INSTALL_DOING:
                        {
                            // Extracts into /mnt/sdcard and then enters the chain without setting
                            // the app value, so the chain resumes from whatever app it held,
                            // NETCORE when the picker set it.
                            int ret_code = sudo("busybox tar -zxvf /mnt/udisk/upgrade_brewmachine_release.tar -C /mnt/sdcard/ > /dev/null");
                            if (ret_code == 0) {
                                state = UPDATER_STATE.STATE_NEED_UPGRADE;
                            } else {
                                state = UPDATER_STATE.STATE_FULL_INSTALL_COPY_FILE_FAIL;
                            }
                        }
                        break;
                    case STATE_FULL_INSTALL_DONE:
                        state = UPDATER_STATE.STATE_ONLINE;
                        break;
                    case STATE_NEED_UPGRADE:
                        Log.v("INSTALL","Active="+state+",S="+ state_updater_app +"   NEXT="+ next_state+" ,"+ next_state_updater_app +" step ="+step_install_tap_press);

                        // In each step below, the condition tests the need_upgrade marker first
                        // and then whether the package is installed, so a missing package triggers
                        // an install even without a marker. The box-type flag then decides whether
                        // anything is run. The IDCARD, SPIRAL, TAOSLAVE, TAOMASTER and
                        // USB_SERIAL_SREVICE steps test only the marker.
                        if (state_updater_app ==UPDATER_APP.STATE_DEVBOX) {
                            if (checkFile("/mnt/sdcard/coffeevending/devbox/need_upgrade") || !isPackageInstalled(app_pkg_name_dev_box) ) {
                                if(BoxtypeFirmware.get("DevBox")==true){
                                    Log.v("INSTALL", "Need Upgrade Devbox");
                                    firmware_devbox_install();
                                }
                            }
                            // If an install dialog opened, the chain pauses in STATE_WAIT_APP and
                            // resumes at WDT. Otherwise it moves to WDT on the next pass.
                            if(step_install_tap_press==true){
                                state= UPDATER_STATE.STATE_WAIT_APP;
                                next_state = UPDATER_STATE.STATE_NEED_UPGRADE;
                                next_state_updater_app  = UPDATER_APP.STATE_WDT;
                            } else {
                                state = UPDATER_STATE.STATE_NEED_UPGRADE;
                                state_updater_app = UPDATER_APP.STATE_WDT;
                            }
                        } else if (state_updater_app ==UPDATER_APP.STATE_NETCORE) {
                            if (checkFile("/mnt/sdcard/coffeevending/netcore/need_upgrade") || !isPackageInstalled(app_pkg_name_Netcore) ) {
                                if(BoxtypeFirmware.get("NetCore")==true){
                                    Log.v("INSTALL", "Need Upgrade Netcore");
                                    firmware_netcore_install();
                                }
                            }
                            if(step_install_tap_press==true){
                                state= UPDATER_STATE.STATE_WAIT_APP;
                                next_state = UPDATER_STATE.STATE_NEED_UPGRADE;
                                next_state_updater_app  = UPDATER_APP.STATE_DEVBOX;
                            } else {
                                state = UPDATER_STATE.STATE_NEED_UPGRADE;
                                state_updater_app = UPDATER_APP.STATE_DEVBOX;
                            }
                        } else if (state_updater_app ==UPDATER_APP.STATE_TERMUX) {
                            // First app of the chain. Its installer resets step_install_tap_press
                            // first, so a stale flag from an earlier step cannot send this step to
                            // STATE_WAIT_APP.
                            if (checkFile("/mnt/sdcard/coffeevending/termux/need_upgrade") || !isPackageInstalled(app_pkg_name_termux)) {
                                if(BoxtypeFirmware.get("Termux")==true){
                                    Log.v("INSTALL", "Need Upgrade Termux");
                                    firmware_termux_install();
                                }

                            }
                            if (step_install_tap_press==true){
                                state = UPDATER_STATE.STATE_WAIT_APP;
                                next_state = UPDATER_STATE.STATE_NEED_UPGRADE;
                                next_state_updater_app = UPDATER_APP.STATE_NETCORE;
                            } else {
                                state = UPDATER_STATE.STATE_NEED_UPGRADE;
                                state_updater_app = UPDATER_APP.STATE_NETCORE;
                            }
                        }
                        else  if (state_updater_app ==UPDATER_APP.STATE_WDT) {
                            // The wdt installer opens no dialog, so the chain always moves on to
                            // ENGINE on the next pass.
                            if (checkFile("/mnt/sdcard/coffeevending/wdt/need_upgrade") || !isPackageInstalled(app_pkg_name_Wdt) ) {
                                if(BoxtypeFirmware.get("Wdt")==true){
                                    Log.v("INSTALL", "Need Upgrade Wdt");
                                    try {
                                        firmware_wdt_install();
                                    } catch (Exception excp) {

                                    }
                                    Log.v("INSTALL", "No Upgrade");
                                }
                            }
                            state = UPDATER_STATE.STATE_NEED_UPGRADE;
                            state_updater_app =UPDATER_APP.STATE_ENGINE;

                        } else if (state_updater_app ==UPDATER_APP.STATE_ENGINE) {
                            // If the installer throws, the catch leaves state and
                            // state_updater_app as they were, so the next pass tries ENGINE again.
                            if (checkFile("/mnt/sdcard/coffeevending/engine/need_upgrade") || !isPackageInstalled(app_pkg_name_Engine)) {
                                if(BoxtypeFirmware.get("Engine")==true){
                                    Log.v("INSTALL", "Need Upgrade Engine");
                                    try {
                                        firmware_engine_install();
                                        if(step_install_tap_press==true){
                                            state= UPDATER_STATE.STATE_WAIT_APP;
                                            next_state = UPDATER_STATE.STATE_NEED_UPGRADE;
                                            next_state_updater_app  = UPDATER_APP.STATE_CAM;
                                        }else {
                                            state = UPDATER_STATE.STATE_NEED_UPGRADE;
                                            state_updater_app = UPDATER_APP.STATE_CAM;
                                        }
                                    } catch (Exception excp) {

                                    }
                                }else {
                                    if(step_install_tap_press==true){
                                        state= UPDATER_STATE.STATE_WAIT_APP;
                                        next_state = UPDATER_STATE.STATE_NEED_UPGRADE;
                                        next_state_updater_app  = UPDATER_APP.STATE_CAM;
                                    } else {
                                        state = UPDATER_STATE.STATE_NEED_UPGRADE;
                                        state_updater_app = UPDATER_APP.STATE_CAM;
                                    }
                                }
                            }else {
                                state = UPDATER_STATE.STATE_NEED_UPGRADE;
                                state_updater_app = UPDATER_APP.STATE_CAM;
                            }

                        } else if (state_updater_app == UPDATER_APP.STATE_CAM) {
                            if (checkFile("/mnt/sdcard/coffeevending/cam/need_upgrade") || !isPackageInstalled(app_pkg_name_Cam) ) {
                                if(BoxtypeFirmware.get("CameraService")==true){
                                    Log.v("INSTALL", "Need Upgrade Shutter service");
                                    try {
                                        firmware_cam_install();
                                    } catch (Exception excp) {

                                    }
                                }
                            }
                            state = UPDATER_STATE.STATE_NEED_UPGRADE;
                            state_updater_app = UPDATER_APP.STATE_SSH;

                        } else if (state_updater_app == UPDATER_APP.STATE_SSH) {
                            if (checkFile("/mnt/sdcard/coffeevending/ssh/need_upgrade") || !isPackageInstalled(app_pkg_name_ssh) ) {
                                if(BoxtypeFirmware.get("SSHDService")==true){
                                    Log.v("INSTALL", "Need Upgrade SSHD");
                                    try {
                                        firmware_ssh_install();
                                    } catch (Exception excp) {

                                    }
                                }
                            }
                            state = UPDATER_STATE.STATE_NEED_UPGRADE;
                            state_updater_app = UPDATER_APP.STATE_IDCARD;

                        } else if (state_updater_app == UPDATER_APP.STATE_IDCARD){
                            // Only the need_upgrade marker triggers this step; a missing package
                            // alone does not.
                            if (checkFile("/mnt/sdcard/coffeevending/idcard/need_upgrade") ) {
                                if(BoxtypeFirmware.get("Cardservice")==true){
                                    Log.v("INSTALL", "Need Upgrade IDCARd");
                                    try {
                                        firmware_idcard_install();
                                    } catch (Exception excp) {

                                    }
                                }
                            }
                            state = UPDATER_STATE.STATE_NEED_UPGRADE;
                            state_updater_app = UPDATER_APP.STATE_SPIRAL;
                        } else if (state_updater_app == UPDATER_APP.STATE_SPIRAL){
                            if (checkFile("/mnt/sdcard/coffeevending/spiral/need_upgrade") ) {
                                if(BoxtypeFirmware.get("Spiral")==true){
                                    Log.v("INSTALL", "Need Upgrade spiral");
                                    try {
                                        firmware_spiral_install();
                                    } catch (Exception excp) {

                                    }
                                }
                            }
                            state = UPDATER_STATE.STATE_NEED_UPGRADE;
                            state_updater_app = UPDATER_APP.STATE_TAOSLAVE;
                        } else if (state_updater_app == UPDATER_APP.STATE_TAOSLAVE){
                            if (checkFile("/mnt/sdcard/coffeevending/taoslave/need_upgrade") ) {
                                if(BoxtypeFirmware.get("TSlave")==true){
                                    Log.v("INSTALL", "Need Upgrade tao-slave");
                                    try {
                                        firmware_taoslave_install();
                                    } catch (Exception excp) {

                                    }
                                }
                            }
                            state = UPDATER_STATE.STATE_NEED_UPGRADE;
                            state_updater_app = UPDATER_APP.STATE_TAOMASTER;
                        } else if (state_updater_app == UPDATER_APP.STATE_TAOMASTER){
                            if (checkFile("/mnt/sdcard/coffeevending/taomaster/need_upgrade") ) {
                                if(BoxtypeFirmware.get("TMaster")==true){
                                    Log.v("INSTALL", "Need Upgrade tao-master");
                                    try {
                                        firmware_taomaster_install();
                                    } catch (Exception excp) {

                                    }
                                }
                            }
                            state = UPDATER_STATE.STATE_NEED_UPGRADE;
                            state_updater_app = UPDATER_APP.STATE_USB_SERIAL_SREVICE;
                        } else if (state_updater_app == UPDATER_APP.STATE_USB_SERIAL_SREVICE){
                            if (checkFile("/mnt/sdcard/coffeevending/usb_serial/need_upgrade") ) {
                                if(BoxtypeFirmware.get("USBSerialService")==true){
                                    Log.v("INSTALL", "Need Upgrade Usb serial.");
                                    try {
                                        firmware_usb_serial_install();
                                    } catch (Exception excp) {

                                    }
                                }
                            }
                            state = UPDATER_STATE.STATE_NEED_UPGRADE;
                            state_updater_app = UPDATER_APP.STATE_BREW;
                        } else if (state_updater_app ==UPDATER_APP.STATE_BREW) {
                            // The last app. Every route ends with STATE_UPGRADE_COMPLETE, either
                            // at once or after STATE_WAIT_APP, except when the installer throws;
                            // then the state stays and Brew is tried again.
                            if (checkFile("/mnt/sdcard/coffeevending/brew/need_upgrade") || !isPackageInstalled(app_pkg_name_Brew) ) {
                                if(BoxtypeFirmware.get("Brew")==true){
                                    Log.v("INSTALL", "Need Upgrade Brew");
                                    try {
                                        firmware_brew_install();
                                        if (step_install_tap_press) {
                                            Log.v("INSTALL", "Tap press");
                                            state = UPDATER_STATE.STATE_WAIT_APP;
                                            next_state = UPDATER_STATE.STATE_UPGRADE_COMPLETE;
                                            next_state_updater_app = UPDATER_APP.STATE_NONE;
                                        } else {
                                            state = UPDATER_STATE.STATE_UPGRADE_COMPLETE;
                                            state_updater_app = UPDATER_APP.STATE_NONE;
                                        }
                                    } catch (Exception excp) {

                                    }
                                }else {
                                    if (step_install_tap_press) {
                                        Log.v("INSTALL", "Tap press");
                                        state = UPDATER_STATE.STATE_WAIT_APP;
                                        next_state = UPDATER_STATE.STATE_UPGRADE_COMPLETE;
                                        next_state_updater_app = UPDATER_APP.STATE_NONE;
                                    } else {
                                        state = UPDATER_STATE.STATE_UPGRADE_COMPLETE;
                                        state_updater_app = UPDATER_APP.STATE_NONE;
                                    }
                                }
                            }else {
                                state = UPDATER_STATE.STATE_UPGRADE_COMPLETE;
                                state_updater_app = UPDATER_APP.STATE_NONE;
                            }
                            // Runs on every pass through the Brew step, whichever branch was
                            // taken.
                            CloseLog();

                        } else {

                            try {
                                // Reached when state_updater_app is STATE_NONE or any value the
                                // chain above does not handle. It launches the brew package once,
                                // stops the UI timer and force-stops then disables the launcher3
                                // package. It does not finish the activity.
                                if(started==false) {
                                    started = true;
                                    WriteFile("/mnt/sdcard/startNow", "1");
                                    Context ctx = getApplicationContext();
                                    // getLaunchIntentForPackage returns null if the package has no
                                    // launcher activity. startActivity then throws, and the catch
                                    // sets STATE_NONE.
                                    Intent brewIntent = ctx.getPackageManager().getLaunchIntentForPackage("com.forthvending.coffeemain");
                                    ctx.startActivity(brewIntent);
                                    mTimer.cancel();
                                    if (cmd_do_now) {
                                        cmd_do_now = false;
                                        sudo("am force-stop com.android.launcher3");
                                        sudo("pm disable com.android.launcher3");
                                    }
                                }
                            } catch (Exception e) {
                                Log.v("Update",Log.getStackTraceString(e));
                                state = UPDATER_STATE.STATE_NONE;
                            }
                        }
                        break;
                    case STATE_FROM_USB_COPY_AND_REBOOT:
                        // Sent again on every pass until the device actually goes down.
                        sudo("echo -n \"SYSTEM SHUTDOWN\" > /mnt/sdcard/coffeevending/reboot_cause; reboot;");
                        break;
                    // Moves a failed copy or extract to the idle Offline display; nothing retries
                    // on its own.
                    case STATE_FULL_INSTALL_COPY_FILE_FAIL:
                        state = UPDATER_STATE.STATE_NONE;
                        break;
                    case STATE_UPGRADE_COMPLETE:
                        // Reapplies the display settings and the grants once, because the chain
                        // may have reinstalled packages and so reset their runtime permissions.
                        sudo("wm density 160");
                        sudo("wm set-fix-to-user-rotation enabled");

                        sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.BLUETOOTH");
                        sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.BLUETOOTH_ADMIN");
                        sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.ACCESS_COARSE_LOCATION");
                        sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.ACCESS_FINE_LOCATION");
                        sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.READ_PHONE_NUMBERS");
                        sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.READ_PHONE_STATE");
                        sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.RECEIVE_BOOT_COMPLETED");
                        sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.INTERNET");
                        sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.WRITE_EXTERNAL_STORAGE");
                        sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.READ_EXTERNAL_STORAGE");

                        sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.BLUETOOTH");
                        sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.BLUETOOTH_ADMIN");
                        sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.ACCESS_COARSE_LOCATION");
                        sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.ACCESS_FINE_LOCATION");
                        sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.READ_PHONE_NUMBERS");
                        sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.READ_PHONE_STATE");
                        sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.RECEIVE_BOOT_COMPLETED");
                        sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.INTERNET");
                        sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.WRITE_EXTERNAL_STORAGE");
                        sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.READ_EXTERNAL_STORAGE");

                        sudo("pm grant com.XMLEngine android.permission.READ_EXTERNAL_STORAGE");
                        sudo("pm grant com.XMLEngine android.permission.WRITE_EXTERNAL_STORAGE");
                        sudo("pm grant com.XMLEngine android.permission.SYSTEM_ALERT_WINDOW");

                        sudo("pm grant com.forthvending.coffeemain android.permission.ACCESS_COARSE_LOCATION");
                        sudo("pm grant com.forthvending.coffeemain android.permission.READ_EXTERNAL_STORAGE");
                        sudo("pm grant com.forthvending.coffeemain android.permission.WRITE_EXTERNAL_STORAGE");
                        sudo("pm grant com.forthvending.coffeemain android.permission.SYSTEM_ALERT_WINDOW");

                        sudo("pm grant com.example.forthupdater android.permission.SYSTEM_ALERT_WINDOW");
                        sudo("pm grant com.example.forthupdater android.permission.SYSTEM_ALERT_WINDOW");
                        sudo("pm grant com.example.forthupdater android.permission.INSTALL_PACKAGES");

                        sudo("pm grant com.forthrd.taoslave android.permission.READ_EXTERNAL_STORAGE");
                        sudo("pm grant com.forthrd.taoslave android.permission.WRITE_EXTERNAL_STORAGE");
                        sudo("pm grant com.forthrd.taoslave android.permission.INTERNET");
                        sudo("pm grant com.forthrd.taoslave android.permission.RECEIVE_BOOT_COMPLETED");

                        sudo("pm grant com.forthrd.taomaster android.permission.READ_EXTERNAL_STORAGE");
                        sudo("pm grant com.forthrd.taomaster android.permission.WRITE_EXTERNAL_STORAGE");
                        sudo("pm grant com.forthrd.taomaster android.permission.INTERNET");
                        sudo("pm grant com.forthrd.taomaster android.permission.RECEIVE_BOOT_COMPLETED");

                        // have_a_install is set when at least one of these ran an install with
                        // root: netcore, devbox, engine, idcard, spiral, taoslave, taomaster or
                        // usb_serial, or when the termux apk exists at all. In that case the
                        // device reboots instead of launching anything. Without root, it asks the
                        // user to reboot.
                        if (have_a_install&&break_install_brew==false) {
                            if (have_sudo){
                                txt_install_status_str=" reboot &";
                                // The reboot reason is written to a file before rebooting, so code
                                // reading reboot_cause after boot can tell it apart.
                                if(upgrade_enable_rm){
                                    sudo("echo -n \"SYSTEM SHUTDOWN\" > /mnt/sdcard/coffeevending/reboot_cause; reboot;");
                                }
                                state = UPDATER_STATE.STATE_IDLE;
                            }
                            else {
                                txt_install_status_str="ช่วย reboot ด้วยครับ";
                                CloseLog();
                            }
                        }
                        else if (break_install_brew==false) {
                            try {
                                if (started == false) {
                                    Intent launchIntent = null;
                                    WriteFile("/mnt/sdcard/startNow", "1");
                                    started = true;
                                    Context ctx = getApplicationContext();
                                    // Only the machine box type launches the brew package.
                                    // Reorder-to-front plus clear-top brings an existing instance
                                    // forward. If starting fails, a plain launch intent is tried.
                                    if(Boxtype.equals("machine")) {
                                        try {
                                            launchIntent = ctx.getPackageManager().getLaunchIntentForPackage("com.forthvending.coffeemain");
                                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            ctx.startActivity(launchIntent);
                                        } catch (Exception exp) {
                                            Log.v("MainXML", Log.getStackTraceString(exp));
                                            Intent brewIntent = ctx.getPackageManager().getLaunchIntentForPackage("com.forthvending.coffeemain");
                                            ctx.startActivity(brewIntent);
                                        }
                                    }
                                    // Stops the UI timer before finishing, so its posted ticks do
                                    // not run against a finished activity. The command thread
                                    // keeps running.
                                    mTimer.cancel();
                                    if (cmd_do_now) {
                                        cmd_do_now = false;
                                        sudo("am force-stop com.android.launcher3");
                                        sudo("pm disable com.android.launcher3");
                                    }
                                    // finish() is called from the command thread. Activity.finish
                                    // posts its work to the main thread, so this call is accepted
                                    // there.
                                    finish();
                                }
                            } catch (Exception e) {
                                Log.v("Update", Log.getStackTraceString(e));
                                state = UPDATER_STATE.STATE_NONE;
                            }
                        }
                        // Always ends in idle, so completion runs only once even when the launch
                        // threw. The catch's STATE_NONE is overwritten here.
                        state = UPDATER_STATE.STATE_IDLE;
                        break;
                    default:
                        break;
                }

                // Starts the tap window one pass after an install dialog opened. The countdowns
                // start decrementing in this same pass, so tap 1 fires 12 decrements later (about
                // 6 s), tap 2 at 32 (about 16 s), and do_popup drops at 44 (about 22 s), which
                // lets the timer leave STATE_WAIT_APP.
                if (step_install_tap_press == true) {
                    step_install_tap_press=false;
                    count_down_tap_1 = 12;
                    count_down_tap_2 = 32;
                    count_down_tap_3 = 44;
                    do_popup = true;
                    Log.v("INSTALL","TAP START ");
                }
                if (count_down_tap_1>0){
                    count_down_tap_1--;
                    Log.v("INSTALL","TAP1 "+count_down_tap_1);
                    if (count_down_tap_1==0) {
                        // Sends a screen tap at fixed coordinates through the input command, once,
                        // when this countdown reaches 0.
                        sudo("input tap 852 992");
                    }

                }
                if (count_down_tap_2>0){
                    count_down_tap_2--;
                    Log.v("INSTALL","TAP2 "+count_down_tap_2);
                    if (count_down_tap_2==0) {
                        sudo("input tap 860 1004");
                    }
                }
                // Lowering do_popup is the only thing that ends STATE_WAIT_APP; the timer tick
                // checks it.
                if (count_down_tap_3>0){
                    count_down_tap_3--;
                    Log.v("INSTALL","TAP3 "+count_down_tap_3);
                    if (count_down_tap_3==0) {
                        do_popup = false;
                    }
                }
            } catch (Exception e) {
                // Catching here keeps one failed pass, for example an interrupted sleep or a
                // runtime exception, from ending the thread. The next pass starts after the usual
                // sleep.
                Log.v("EXCP", Log.getStackTraceString(e));
            }
        }

    }

    /**
     * Formats the current local time as, for example, 05-Mar-2024 14:07:09. Month names follow the
     * default locale.
     */
    public static String getTimeNow(){

        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Installs the netcore apk if it exists. With root, both branches run pm install -r and the
     * ten grants. The branch without a first_install marker or without the installed package also
     * opens the install dialog and, if it opened, starts the tap window and writes the marker.
     * Without root, only the system installer is opened. The need_upgrade marker is removed at the
     * end in every case.
     */
    private void firmware_netcore_install() {
        Context ctx;
        File  file ;
        install_app_state = 1;
        ctx = getApplicationContext();
        file=new File(firmware_netcore);
        if (file.exists()) {
            Log.v("INSTALL", "Netcore Install.");
            count_down_sim_click = -1;
            count_down_sim_click_2 = -1;
            if (have_sudo) {
                // first_install is read with ReadFile, so a missing file gives an empty string and
                // counts as not yet installed.
                if(ReadFile("/mnt/sdcard/coffeevending/netcore/first_install").contains("1") && isPackageInstalled(app_pkg_name_Netcore)){
                    sudo("pm install -r " + firmware_netcore);
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.BLUETOOTH");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.BLUETOOTH_ADMIN");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.ACCESS_COARSE_LOCATION");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.ACCESS_FINE_LOCATION");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.READ_PHONE_NUMBERS");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.READ_PHONE_STATE");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.RECEIVE_BOOT_COMPLETED");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.INTERNET");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.WRITE_EXTERNAL_STORAGE");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.READ_EXTERNAL_STORAGE");
                }else {
                    sudo("pm install -r " + firmware_netcore);
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.BLUETOOTH");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.BLUETOOTH_ADMIN");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.ACCESS_COARSE_LOCATION");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.ACCESS_FINE_LOCATION");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.READ_PHONE_NUMBERS");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.READ_PHONE_STATE");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.RECEIVE_BOOT_COMPLETED");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.INTERNET");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.WRITE_EXTERNAL_STORAGE");
                    sudo("pm grant com.forth.rd.kiosk.engine.netcore android.permission.READ_EXTERNAL_STORAGE");
                    Log.v("INSTALL", "Netcore Install full step.");
                    // A dialog that opened sets step_install_tap_press, which makes the chain step
                    // enter STATE_WAIT_APP. Lowering do_popup here keeps the timer from seeing an
                    // old value before the tap block raises it.
                    if (OpenDialogInstallApk(firmware_netcore)) {
                        Log.v("INSTALL", "Netcore Found apk.");
                        step_install_tap_press = true;

                        do_popup = false;
                        if(upgrade_enable_rm) {
                            WriteFile("/mnt/sdcard/coffeevending/netcore/first_install", "1");
                        }
                    }
                }

                // Any root install here makes the completion step reboot instead of launching the
                // brew package.
                have_a_install = true;
            } else {
                try {
                    // The no-root route hands a file URI to the system package installer in a new
                    // task. If starting it throws, the marker is removed, which the final block
                    // would do anyway.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(firmware_netcore)), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                    install_netcore = true;
                } catch (Exception e) {
                    sudo("rm /mnt/sdcard/coffeevending/netcore/need_upgrade");
                    install_app_state = -1;
                }
            }
        }
        else {
            Log.v("INSTALL","Netcore File not found!");
            install_app_state = -1;
        }
        // Removing the marker after the attempt stops the chain from retrying on the next run. If
        // the package is still missing, the isPackageInstalled check brings it back.
        if(upgrade_enable_rm) {
            sudo("rm /mnt/sdcard/coffeevending/netcore/need_upgrade");
        }
    }

    /**
     * Same flow as firmware_netcore_install, with the devbox apk, package grants and marker
     * folder.
     */
    private void firmware_devbox_install() {
        Context ctx;
        File  file ;
        install_app_state = 1;
        ctx = getApplicationContext();
        file=new File(firmware_devbox);
        if (file.exists()) {
            Log.v("INSTALL", "Devbox Install.");
            count_down_sim_click = -1;
            count_down_sim_click_2 = -1;
            if (have_sudo) {
                if(ReadFile("/mnt/sdcard/coffeevending/devbox/first_install").contains("1") && isPackageInstalled(app_pkg_name_dev_box)) {
                    sudo("pm install -r " + firmware_devbox);
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.BLUETOOTH");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.BLUETOOTH_ADMIN");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.ACCESS_COARSE_LOCATION");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.ACCESS_FINE_LOCATION");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.READ_PHONE_NUMBERS");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.READ_PHONE_STATE");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.RECEIVE_BOOT_COMPLETED");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.INTERNET");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.WRITE_EXTERNAL_STORAGE");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.READ_EXTERNAL_STORAGE");

                } else {
                    sudo("pm install -r " + firmware_devbox);
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.BLUETOOTH");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.BLUETOOTH_ADMIN");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.ACCESS_COARSE_LOCATION");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.ACCESS_FINE_LOCATION");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.READ_PHONE_NUMBERS");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.READ_PHONE_STATE");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.RECEIVE_BOOT_COMPLETED");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.INTERNET");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.WRITE_EXTERNAL_STORAGE");
                    sudo("pm grant com.forth.rd.kiosk.hw.devbox android.permission.READ_EXTERNAL_STORAGE");
                    Log.v("INSTALL", "Termux Install full step.");
                    if (OpenDialogInstallApk(firmware_devbox)) {
                        Log.v("INSTALL", "Devbox Found apk.");
                        step_install_tap_press = true;
                        do_popup = false;
                        if(upgrade_enable_rm) {
                            WriteFile("/mnt/sdcard/coffeevending/devbox/first_install", "1");
                        }
                    }
                }

                have_a_install = true;
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(firmware_devbox)), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                    install_netcore = true;
                } catch (Exception e) {
                    sudo("rm /mnt/sdcard/coffeevending/devbox/need_upgrade");
                    install_app_state = -1;
                }
            }
        }
        else {
            Log.v("INSTALL","Netcore File not found!");
            install_app_state = -1;
        }
        if(upgrade_enable_rm) {
            sudo("rm /mnt/sdcard/coffeevending/devbox/need_upgrade");
        }
    }

    /**
     * Does not install anything. It checks that the wdt apk exists, sets count_down_sim_click to 3
     * and removes the need_upgrade marker.
     */
    private void firmware_wdt_install() {
        File  file ;
        install_app_state = 1;
        file=new File(firmware_wdt);
        if (file.exists()) {
            Log.v("INSTALL", "Wdt Install.");
            count_down_sim_click = 3;
            count_down_sim_click_2 = -1;
        } else {
            Log.v("INSTALL","Wdt File not found!");
            install_app_state = -1;}
        if(upgrade_enable_rm) {
            sudo("rm /mnt/sdcard/coffeevending/wdt/need_upgrade");
        }
    }

    /**
     * With root and a first_install marker plus an installed package, it runs pm install -r and
     * three grants. Otherwise it opens only the install dialog and, if that opened, starts the tap
     * window and writes the marker. Without root, it opens the system installer with a file URI.
     */
    private void firmware_engine_install() {
        Context ctx;
        File  file ;
        ctx = getApplicationContext();
        file=new File(firmware_engine);
        if (file.exists()) {
            Log.v("INSTALL", "Engine Install.");
            count_down_sim_click = -1;
            count_down_sim_click_2 = -1;
            if (have_sudo) {
                if(ReadFile("/mnt/sdcard/coffeevending/engine/first_install").contains("1") && isPackageInstalled(app_pkg_name_Engine)){
                    sudo("pm install -r " + firmware_engine);
                    sudo("pm grant com.XMLEngine android.permission.READ_EXTERNAL_STORAGE");
                    sudo("pm grant com.XMLEngine android.permission.WRITE_EXTERNAL_STORAGE");
                    sudo("pm grant com.XMLEngine android.permission.SYSTEM_ALERT_WINDOW");
                } else {
                    Log.v("INSTALL", "engine Install full step.");
                    if (OpenDialogInstallApk(firmware_engine)) {
                        Log.v("INSTALL", "Deenginevbox Found apk.");
                        step_install_tap_press = true;
                        do_popup = false;
                        if(upgrade_enable_rm) {
                            WriteFile("/mnt/sdcard/coffeevending/engine/first_install", "1");
                        }
                    }
                }
                have_a_install = true;
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(firmware_engine)), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                    install_engine = true;
                } catch (Exception e) {
                    sudo("rm /mnt/sdcard/coffeevending/engine/need_upgrade");
                    install_app_state = -1;
                }
            }
        }
        else {
            Log.v("INSTALL","Engine File not found!");
            install_app_state = -1;
        }
        if(upgrade_enable_rm) {
            sudo("rm /mnt/sdcard/coffeevending/engine/need_upgrade");
        }
    }

    /**
     * Whether or not root is available, it opens the system installer for the cam apk with a file
     * URI. It does not set the tap flag, so the chain moves on without waiting.
     */
    private void firmware_cam_install() {
        Context ctx;
        File  file ;
        ctx = getApplicationContext();
        file=new File(firmware_cam);
        if (file.exists()) {
            Log.v("INSTALL", "Cam Install.");
            count_down_sim_click = 3;
            count_down_sim_click_2 = -1;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(firmware_cam)), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                install_cam = true;
            } catch (Exception e) {
                sudo("rm /mnt/sdcard/coffeevending/cam/need_upgrade");
                install_app_state = -1;
            }
        }
        else {
            Log.v("INSTALL","Cam File not found!");
            install_app_state = -1;
        }
        if(upgrade_enable_rm) {
            sudo("rm /mnt/sdcard/coffeevending/cam/need_upgrade");
        }
    }
    /**
     * Same flow as firmware_cam_install, for the ssh apk and marker.
     */
    private void firmware_ssh_install() {
        Context ctx;
        File  file ;
        ctx = getApplicationContext();
        file=new File(firmware_ssh);
        if (file.exists()) {
            Log.v("INSTALL", "SSHD Install.");
            count_down_sim_click = 3;
            count_down_sim_click_2 = -1;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(firmware_ssh)), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                install_ssh = true;
            } catch (Exception e) {
                sudo("rm /mnt/sdcard/coffeevending/ssh/need_upgrade");
                install_app_state = -1;
            }
        }
        else {
            Log.v("INSTALL","SSHD File not found!");
            install_app_state = -1;
        }
        if(upgrade_enable_rm) {
            sudo("rm /mnt/sdcard/coffeevending/ssh/need_upgrade");
        }
    }

    /**
     * With a first_install marker and the package installed, it runs pm install -r and three
     * grants. Otherwise it opens the install dialog with the tap window and writes the marker. It
     * does not check have_sudo and does not set have_a_install, so a Brew install alone does not
     * cause a reboot at completion.
     */
    private void firmware_brew_install() {
        break_install_brew = false;
        File  file ;
        file=new File(firmware_brew);
        if (file.exists()) {
            Log.v("INSTALL", "Brew Install.");
            try {
                String first_install = ReadFile("/mnt/sdcard/coffeevending/brew/first_install");
                if (first_install.contains("1") && isPackageInstalled(app_pkg_name_Brew)) {
                    sudo("pm install -r " + firmware_brew);
                    sudo("pm grant com.forthvending.coffeemain android.permission.ACCESS_COARSE_LOCATION");
                    sudo("pm grant com.forthvending.coffeemain android.permission.READ_EXTERNAL_STORAGE");
                    sudo("pm grant com.forthvending.coffeemain android.permission.WRITE_EXTERNAL_STORAGE");
                } else {
                    Log.v("INSTALL", "Brew Install full step.");
                    if (OpenDialogInstallApk(firmware_brew)) {
                        Log.v("INSTALL", "Brew Found apk.");
                        step_install_tap_press = true;
                        do_popup = false;
                        if(upgrade_enable_rm) {
                            WriteFile("/mnt/sdcard/coffeevending/brew/first_install", "1");
                        }
                    }
                }
                install_brew = true;
            } catch (Exception e) {
                Log.v("INSTALL", Log.getStackTraceString(e));
                install_app_state = -1;
            }
        } else {
            Log.v("INSTALL","Brew File not found!");
            install_app_state = -1;
        }
        if(upgrade_enable_rm) {
            sudo("rm /mnt/sdcard/coffeevending/brew/need_upgrade");
        }
    }

    /**
     * Installs with pm install -r only when root is available, and sets have_a_install and the
     * status text first. It opens no dialog, so the chain moves straight on.
     */
    private void firmware_idcard_install() {

        File  file ;
        file=new File(firmware_idcard);
        if (file.exists()) {
            Log.v("INSTALL", "ID Card Install.");
            try {
                if(have_sudo) {
                    have_a_install = true;
                    txt_install_status_str = "ID Card !";
                    sudo("pm install -r " + firmware_idcard);
                }
                install_brew = true;
            } catch (Exception e) {
                Log.v("INSTALL", Log.getStackTraceString(e));
                install_app_state = -1;
            }
        } else {
            Log.v("INSTALL","updater File not found!");
            install_app_state = -1;
        }
        if(upgrade_enable_rm) {
            sudo("rm /mnt/sdcard/coffeevending/idcard/need_upgrade");
        }
    }
    /**
     * Root-only pm install -r of the spiral apk; it also sets have_a_install, which leads to a
     * reboot at completion.
     */
    private void firmware_spiral_install() {

        File  file ;
        file=new File(firmware_spiral);
        if (file.exists()) {
            Log.v("INSTALL", "Spiral app Install.");
            try {
                if(have_sudo) {
                    have_a_install = true;
                    txt_install_status_str = "Spiral app";
                    sudo("pm install -r " + firmware_spiral);
                    install_brew = true;
                }
            } catch (Exception e) {
                Log.v("INSTALL", Log.getStackTraceString(e));
                install_app_state = -1;
            }
        } else {
            Log.v("INSTALL","updater File not found!");
            install_app_state = -1;
        }
        if(upgrade_enable_rm) {
            sudo("rm /mnt/sdcard/coffeevending/spiral/need_upgrade");
        }
    }

    /**
     * Root-only pm install -r of the taoslave apk, then grants the boot-completed permission.
     */
    private void firmware_taoslave_install() {

        File  file ;
        file=new File(firmware_taoslave);
        if (file.exists()) {
            Log.v("INSTALL", "TaoSlave app Install.");
            try {
                if(have_sudo) {
                    have_a_install = true;
                    txt_install_status_str = "TaoSlave app";
                    sudo("pm install -r " + firmware_taoslave);
                    sudo("pm grant com.forthrd.taoslave android.permission.RECEIVE_BOOT_COMPLETED");
                    install_brew = true;
                }
            } catch (Exception e) {
                Log.v("INSTALL", Log.getStackTraceString(e));
                install_app_state = -1;
            }
        } else {
            Log.v("INSTALL","updater File not found!");
            install_app_state = -1;
        }
        if(upgrade_enable_rm) {
            sudo("rm /mnt/sdcard/coffeevending/taoslave/need_upgrade");
        }
    }
    /**
     * Root-only pm install -r of the taomaster apk, then grants the boot-completed permission.
     */
    private void firmware_taomaster_install() {

        File  file ;
        file=new File(firmware_taomaster);
        if (file.exists()) {
            Log.v("INSTALL", "TaoMaster app Install.");
            try {
                if(have_sudo) {
                    have_a_install = true;
                    txt_install_status_str = "TaoMaster app";
                    sudo("pm install -r " + firmware_taomaster);
                    sudo("pm grant com.forthrd.taomaster android.permission.RECEIVE_BOOT_COMPLETED");
                    install_brew = true;
                }
            } catch (Exception e) {
                Log.v("INSTALL", Log.getStackTraceString(e));
                install_app_state = -1;
            }
        } else {
            Log.v("INSTALL","updater File not found!");
            install_app_state = -1;
        }
        if(upgrade_enable_rm) {
            sudo("rm /mnt/sdcard/coffeevending/taomaster/need_upgrade");
        }
    }

    /**
     * Root-only pm install -r of the usb_serial apk, with no grants.
     */
    private void firmware_usb_serial_install() {

        File  file ;
        file=new File(firmware_usb_serial);
        if (file.exists()) {
            Log.v("INSTALL", "\"usb serial service Install.");
            try {
                if(have_sudo) {
                    have_a_install = true;
                    txt_install_status_str = "usb serial service app";
                    sudo("pm install -r " + firmware_usb_serial);
                    install_brew = true;
                }
            } catch (Exception e) {
                Log.v("INSTALL", Log.getStackTraceString(e));
                install_app_state = -1;
            }
        } else {
            Log.v("INSTALL","updater File not found!");
            install_app_state = -1;
        }
        if(upgrade_enable_rm) {
            sudo("rm /mnt/sdcard/coffeevending/usb_serial/need_upgrade");
        }
    }

    /**
     * An existing termux apk sets have_a_install even without root, so completion reboots. With
     * root, it upgrades in place when the marker and the package exist; otherwise it opens the
     * install dialog and the tap window.
     */
    private void firmware_termux_install() {
        File  file ;

        file=new File(firmware_termux);
        if (file.exists()) {
            Log.v("INSTALL", "Termux Install.");
            // Clears a flag left by an earlier step, so the TERMUX chain step waits only if this
            // call opens a dialog.
            step_install_tap_press = false;
            try {
                if (have_sudo) {
                    String first_install = ReadFile("/mnt/sdcard/coffeevending/termux/first_install");
                    if (first_install.contains("1") && isPackageInstalled(app_pkg_name_termux)){
                        sudo("pm install -r " + firmware_termux);
                    } else {
                        Log.v("INSTALL", "Termux Install full step.");
                        if (OpenDialogInstallApk(firmware_termux)) {
                            Log.v("INSTALL", "Termux Found apk.");
                            step_install_tap_press = true;
                            do_popup = false;
                            if(upgrade_enable_rm) {
                                WriteFile("/mnt/sdcard/coffeevending/termux/first_install", "1");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.v("INSTALL", Log.getStackTraceString(e));
                install_app_state = -1;
            }
            have_a_install = true;
        } else {
            Log.v("INSTALL",firmware_termux+"File not found!");
            install_app_state = -1;
        }
        if(upgrade_enable_rm) {
            sudo("rm /mnt/sdcard/coffeevending/termux/need_upgrade");
        }
    }

    /**
     * Opens the system package installer for the apk through a content URI and returns true only
     * if startActivity succeeded. It returns false if the file is missing or the start throws.
     */
    private boolean OpenDialogInstallApk(String apk_path) {
        File file = new File(apk_path);

        if (file.exists()) {

            Intent intent = new Intent(Intent.ACTION_VIEW);

            // The authority must match a FileProvider declared in the manifest as this package
            // name plus .provider; otherwise getUriForFile throws IllegalArgumentException. The
            // read-grant flag lets the installer open the URI.
            Uri file_apk = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            intent.setDataAndType(file_apk, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //Set if intent is used outside of an activity
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                getApplicationContext().startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.e("INSTALL", Log.getStackTraceString(e));
            }
        }
        Log.e("INSTALL", "File not found " + apk_path);
        return false;
    }

    /**
     * Asks the package manager for the package's info. NameNotFoundException means the package is
     * not installed. It uses the static context, so it must not run before onCreate.
     */
    private boolean isPackageInstalled(String name) {
        try {
            Log.v("INSTALL","Check package ="+name);
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds a busybox wget command that saves the remote file under coffeevending with the same
     * name.
     */
    private String getCommandForDownload(String param) {
        return "busybox wget ftp://203.0.113.10/pub/coffeemachine/" + param + " -O /mnt/sdcard/coffeevending/" + param;
    }

    /**
     * Builds a plain tar -xvf command, without decompression, that extracts a file in
     * coffeevending into the same folder.
     */
    private String getCommandForExtra(String param) {
        return "busybox tar -xvf /mnt/sdcard/coffeevending/" + param + " -C /mnt/sdcard/coffeevending/";
    }

    /**
     * Returns whether the path exists, which can be a file or a folder. Each hit is also appended
     * to upgrade.log.
     */
    public boolean checkFile(String fileName) {
        File resFile=new File(fileName);
        if (resFile.exists()) {
            WriteLog(fileName+" found!");
            return true;
        }
        return false;
    }

    /**
     * Returns null both before onCreate sets preferences and when the key is missing.
     */
    public String getPreferString(String s)
    {
        if(preferences !=null)
        {
            return preferences.getString(s,null);
        }
        else
            return null;
    }
    /**
     * Returns 0 before preferences exist or when the key is missing, so a stored 0 cannot be told
     * apart from a missing key.
     */
    public int getPreferInt(String s)
    {
        if(preferences !=null)
        {
            return preferences.getInt(s,0);
        }
        else
            return 0;
    }

    /**
     * apply writes the editor's staged changes to memory at once and to disk in the background.
     * Values staged with the setters take effect only after this call.
     */
    public void PreferSave()
    {
        if(preferences != null)
        {
            if(editor !=null)
            {
                editor.apply();
            }
        }
    }
    /**
     * Only stages the value in the shared editor; PreferSave must follow for it to take effect.
     */
    public void setPreferInt(String s,int v)
    {
        if(preferences !=null)
        {
            if (editor != null) {
                editor.putInt(s, v);
            }
        }
    }

    public void setPreferString(String s,String v)
    {
        if(preferences !=null)
        {
            if (editor != null) {
                editor.putString(s, v);
            }
        }
    }

    /**
     * Creates or truncates the file, then writes the string's default-charset bytes. Errors are
     * only logged, so a missing parent folder fails silently.
     */
    public static void WriteFile(String  filename, String data)
    {
        File resFile = new File(filename);

        try {
            FileOutputStream os = new FileOutputStream(resFile);
            byte[] d = data.getBytes();
            os.write(d,0,d.length);
            os.close();
        }
        catch(Exception ex)
        {
            Log.v("Common","Write file error "+filename,ex);
        }
    }
    /**
     * Same write as WriteFile, but it reports success, which onCreate uses to decide whether the
     * storage permission path is needed.
     */
    public static boolean WriteFileTest(String  filename, String data)
    {
        boolean write_success=false;
        File resFile = new File(filename);

        try {
            FileOutputStream os = new FileOutputStream(resFile);
            byte[] d = data.getBytes();
            os.write(d,0,d.length);
            os.close();
            write_success= true;
        }
        catch(Exception ex)
        {
            Log.v("Common","Write file error "+filename,ex);
        }
        return write_success;
    }

    /**
     * Scales a view tree in place: fixed sizes, margins, padding and text size, then recurses into
     * each child with the same factor. Calling it twice on the same tree scales twice.
     */
    public static void scaleViewAndChildren(View root, float scale) {
        // Retrieve the layout parameters for the root view
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        // Update the width and/or height of the root view, if available
        if ((layoutParams.width != ViewGroup.LayoutParams.FILL_PARENT) && (layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT)) {
            // FILL_PARENT (-1) and WRAP_CONTENT (-2) are flags, not sizes, so they are left alone.
            // The compound multiply truncates back to int: for example, 300 × 0.6666 gives 199.
            layoutParams.width *= scale;
        }
        if ((layoutParams.height != ViewGroup.LayoutParams.FILL_PARENT) && (layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT)) {
            layoutParams.height *= scale;
        }
        // For layout parameters with margins, scale the margins too
        if (layoutParams instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
            // Margins truncate the same way, so a margin of 1 becomes 0 at any factor below 1.
            marginParams.leftMargin  *= scale;
            marginParams.rightMargin *= scale;
            marginParams.topMargin   *= scale;
            marginParams.bottomMargin *= scale;

        }
        // Set the layout parameters on the root view
        root.setLayoutParams(layoutParams);
        // Scale the view's padding
        root.setPadding(
                (int)(root.getPaddingLeft() * scale),
                (int)(root.getPaddingTop() * scale),
                (int)(root.getPaddingRight() * scale),
                (int)(root.getPaddingBottom() * scale)
        );
        // If the root view is a TextView, scale the size of its text
        if (root instanceof TextView) {
            TextView textView = (TextView) root;
            textView.setTextSize(textView.getTextSize() * scale);
        }
        // If the root view is a ViewGroup, scale all of its children recursively
        if (root instanceof ViewGroup){
            ViewGroup groupView = (ViewGroup) root;
            for (int cnt = 0; cnt < groupView.getChildCount(); ++cnt){
                // getChildCount is read on each loop, so the loop visits the children in place
                // without copying the list.
                scaleViewAndChildren(groupView.getChildAt(cnt), scale);
            }
        }
    }
    /**
     * Opens a file chooser for the given MIME type. If a device-specific pick action resolves, it
     * is shown with the generic GET_CONTENT intent added as an extra choice; otherwise only the
     * generic one is shown. If no activity can handle it, a toast appears.
     */
    public void openFile(String mimeType) {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // special intent for Samsung file manager
        Intent sIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        // if you want any file type, you can skip next line
        sIntent.putExtra("CONTENT_TYPE", mimeType);
        sIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        // resolveActivity returns null when no installed app handles the action, which decides
        // which chooser is built.
        if (getPackageManager().resolveActivity(sIntent, 0) != null) {
            // it is device with samsung file manager
            chooserIntent = Intent.createChooser(sIntent, "Open file");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent});
        }
        else {
            chooserIntent = Intent.createChooser(intent, "Open file");
        }
        try {
            startActivityForResult(chooserIntent, CHOOSE_FILE_REQUESTCODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Returns the length in bytes, or 0 when the file is missing. CommandTask treats 0 as not
     * ready.
     */
    public static long checkFileSize(String fileName) {
        long file_size=0;
        File resFile = new File(fileName);
        if (resFile.exists()) {
            file_size=resFile.length();
        }
        return file_size;
    }
    /**
     * Reads the pv progress file and parses its last line. For example, 12\n57\n splits to 12 and
     * 57 (split drops the trailing empty string) and returns 57. A missing or empty file, or a
     * partial line, returns 0.
     */
    private int GetPercent(String file_str) {
        int percent=0;
        String split[]=ReadFile(file_str).split("\n");
        try {
            Log.v("INSTALL", "LAST = " + split[split.length - 1]);
            percent = Integer.parseInt(split[split.length - 1]);
        } catch (Exception ex) {

        }
        return percent;
    }

    /**
     * Reads the whole file as bytes, 1 KB at a time, and decodes it with the default charset. It
     * returns an empty string if the file cannot be opened or read, so callers such as the
     * first_install checks treat unreadable files as empty.
     */
    public static String ReadFile(String filename)
    {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filename);
        } catch (Exception e) {
            Log.e("Common", "Readfile Error " + filename, e);
            return "";
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;

        try {
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            Log.v("Common", "Readfile Errorv " + filename, e);
            return "";
        }

        return outputStream.toString();
    }


    /**
     * Archive waiting for step 21, set by the verify-OK branch.
     */
    private String file_tar_for_upgrade=null;
    /**
     * MD5 list that must arrive inside the extracted archive; step 21 checks the staged files
     * against it.
     */
    private String file_md5_for_upgrade = "/mnt/sdcard/upgrade/coffeevending/md5SumOutput";
    private String directory_copy_str=null;

    /**
     * Passes since the last size sample of upgrade_2.tar. A sample is taken once it exceeds 10.
     */
    private int count_file_upgrade=0;
    private long file_size=0;
    /**
     * Size from the previous sample. Starting at 0 means the first nonzero sample is only
     * recorded, never accepted.
     */
    private long last_file_size=0;

    /**
     * Encrypts a file with AES using the raw bytes of pass as the key. Those bytes must be 16, 24
     * or 32 long, or init throws InvalidKeyException. The bare AES name uses the provider's
     * default mode and padding, so Decrypt must run on a provider with the same defaults.
     */
    public static void Encrypt(String in, String pass, String out) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {

        // create AES secret key
        FileInputStream fis = new FileInputStream(in);
        FileOutputStream fos = new FileOutputStream(out);
        SecretKeySpec sks = new SecretKeySpec(pass.getBytes(), "AES");

        // Create cipher
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        CipherOutputStream cos = new CipherOutputStream(fos, cipher);

        // read from input file
        byte[] buffer = new byte[8];
        int fileread;
        // The 8-byte buffer only sets how much is read per call. The cipher stream collects whole
        // blocks itself.
        while ((fileread = fis.read(buffer)) != -1) {
            cos.write(buffer, 0, fileread);
        }

        cos.flush();
        // Closing the cipher stream writes the final padded block and closes the output file.
        // Without it, the last block would be missing.
        cos.close();
        fis.close();
    }

    /**
     * Reverses Encrypt with the same key bytes and the same bare AES name. A wrong key or a
     * truncated file usually shows up as a padding error when the last block is read.
     */
    public static void Decrypt(String in, String pass, String out) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {

        // create secret key
        FileInputStream fis = new FileInputStream(in);
        FileOutputStream fos = new FileOutputStream(out);
        SecretKeySpec sks = new SecretKeySpec(pass.getBytes(), "AES");

        // Create cipher
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        CipherInputStream cis = new CipherInputStream(fis, cipher);

        byte[] buffer = new byte[8];
        int fileread;

        // The loop ends at end of stream, after the cipher stream has removed the padding, so the
        // output holds only the original bytes.
        while ((fileread = cis.read(buffer)) != -1) {
            fos.write(buffer, 0, fileread);
        }

        fos.flush();
        fos.close();
        cis.close();

    }

}
