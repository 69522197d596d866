/*
 * Shows one update button. On start, and on each retry, a background task checks connectivity,
 * scans an FTP server's listing for the highest-numbered firmware zip and downloads it into the
 * app's external Downloads folder. Results pass through static fields on Constants: the newest
 * version, its file name, whether a file is ready and its absolute path. The button's listener and
 * SearchDeviceActivity read those fields. Only one background task runs at a time, because a new
 * check or onDestroy cancels the old one.
 */
package com.melribex.bringota;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melribex.bringota.databinding.ActivityMainBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class MainActivity extends AppCompatActivity {

    ActivityMainBinding binding;
    /**
     * Holds the current check so a later call or onDestroy can cancel it before it touches the
     * views.
     */
    AsyncTask<Void, Void, Void> asyncTask;

    /**
     * Set in onCreate before the first connectFTP, since the task builds both download paths from
     * it.
     */
    File downloadFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.linearUpdateDigitalKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // APP_HAS_FILE is true only after a download succeeded, so the button either moves
                // on to device search or retries the whole check.
                if (Constants.APP_HAS_FILE) {
                    startActivity(new Intent(MainActivity.this, SearchDeviceActivity.class));
                } else {
                    connectFTP();
                }
            }
        });

        downloadFolder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        connectFTP();

        //버전 정보
        binding.txtVersion.setText("ver 2.2");

    }

    /**
     * Starts a fresh check. The FTPClient is created per call, used on the worker thread, then
     * disconnected in onPostExecute or onCancelled.
     */
    private void connectFTP() {

        FTPClient client = new FTPClient();
        // Settings: where the internet check and the firmware server are; defaults are the live ones.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String internetCheckUrl = settings.getString("internet_check_url", "https://www.google.com");
        String ftpHost = settings.getString("ftp_host", "203.0.113.10");

        // Cancelling lets a retry replace a running check, and the old task's onCancelled closes
        // its own client.
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }

        asyncTask = new AsyncTask<Void, Void, Void>() {

            // Written on the worker thread and read in onPostExecute. It stays false when the
            // probe throws or answers with anything but 200.
            boolean hasInternet = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                binding.progressCircular.setVisibility(View.VISIBLE);
                // Hiding the button while the check runs keeps it from starting a second check.
                binding.linearUpdateDigitalKey.setVisibility(View.GONE);

                hasInternet = false;
            }

            @Override
            protected Void doInBackground(Void... voids) {

                try {

                    // check if internet exists
                    URL url = new URL(internetCheckUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();

                    final int responseCode = urlConnection.getResponseCode();
                    urlConnection.disconnect();

                    // Only an exact 200 counts. Any other code leaves hasInternet false, yet the
                    // FTP step below still runs.
                    if (responseCode == 200) {
                        hasInternet = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    // A failed probe, such as a DNS or connection error, skips the FTP step
                    // entirely, and onPostExecute then shows the no-internet toast.
                    return null;
                }

                try {
                    client.connect(InetAddress.getByName(ftpHost));

                    if (client.login("FTP_USER", "FTP_PASSWORD")) {

                        FTPFile[] ftpFiles = client.listFiles();

                        for (FTPFile file : ftpFiles) {

                            String fileName = file.getName();

                            Util.Log("FTP", fileName);

                            String[] knk_melribex_zip = fileName.split("_");

                            // zip 파일만 심사하기 위해, split의 결과 길이가 7 이상이고 7번째 항목에 zip 문자열이 있는지 확인하자.
                            if (knk_melribex_zip.length >= 7 && knk_melribex_zip[6].contains(".zip")) {

                                // ftp를 뒤져서 가장 높은 버전이랑 비교하여 나중 버전이면 갱신하자.
                                try {
                                    // Builds major.minor from the last two parts, padding the
                                    // minor to two digits. For example, "…_2_3.zip" gives "2" +
                                    // ".03" = 2.03, while "…_2_12.zip" gives 2.12, so minor 12
                                    // ranks above 3. A part that is not a number throws, and that
                                    // file is skipped.
                                    float version = Float.parseFloat(knk_melribex_zip[5] + '.' + String.format(Locale.ROOT, "%02d", Integer.parseInt(knk_melribex_zip[6].replace(".zip", ""))));

                                    // Compared against the static value, so across repeated checks
                                    // only a strictly newer file replaces the chosen one; an equal
                                    // version keeps the first seen.
                                    if (version > Constants.APP_CURRENT_VERSION) {

                                        // 현재 버전 갱신
                                        Constants.APP_CURRENT_VERSION = version;

                                        Constants.APP_CURRENT_VERSION_FILE_NAME = fileName;

                                        Constants.APP_HAS_FILE = true;

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        // Runs after the scan even when nothing in this listing was newer, using
                        // whatever name Constants already holds. The local file is opened before
                        // the transfer starts.
                        try (FileOutputStream fos = new FileOutputStream(downloadFolder + "/" + Constants.APP_CURRENT_VERSION_FILE_NAME)) {
                            // Binary type keeps the zip bytes unchanged, whereas ASCII mode can
                            // rewrite line endings.
                            client.setFileType(FTP.BINARY_FILE_TYPE);
                            client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);

                            boolean successDownloadFileFromServer = client.retrieveFile(Constants.APP_CURRENT_VERSION_FILE_NAME, fos);

                            System.out.println("connectFTP download result : " + successDownloadFileFromServer);

                            // Only a file that arrived whole is offered for the update.
                            Constants.APP_HAS_FILE = successDownloadFileFromServer;

                        } catch (Exception e) {
                            // Any failure opening the file or transferring clears the flag, so the
                            // button falls back to retrying.
                            Constants.APP_HAS_FILE = false;
                            e.printStackTrace();
                        }

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onCancelled() {
                try {
                    client.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Stops a replaced task from triggering an update or touching the views.
                if (isCancelled()) {
                    return;
                }

                if (hasInternet) {
                    System.out.println("hasFile : " + Constants.APP_HAS_FILE);
                    System.out.println("currentVersion : " + Constants.APP_CURRENT_VERSION);

                    File file = new File(downloadFolder + "/" + Constants.APP_CURRENT_VERSION_FILE_NAME);

                    // Published for later screens, which read the firmware from this absolute
                    // path.
                    Constants.APP_ABS_PATH_FOR_CURRENT_FILE = downloadFolder + "/" + Constants.APP_CURRENT_VERSION_FILE_NAME;

                    System.out.println("connectFTP file exists: " + file.getName());
                    System.out.println("connectFTP file exists: " + file.getPath());
                    System.out.println("connectFTP file exists: " + file.getAbsolutePath());
                    System.out.println("connectFTP file exists: " + file.getAbsoluteFile());
                    System.out.println("connectFTP file exists: " + file.exists());

                    try {
                        client.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Called after disconnecting, so a resumed update starts with the FTP session
                    // closed.
                    handleLastUpdateDfu();

                } else {
                    Toast.makeText(MainActivity.this, R.string.no_internet_desc, Toast.LENGTH_LONG).show();
                }

                // Restored on both branches, so the button comes back either to retry or to
                // proceed.
                binding.progressCircular.setVisibility(View.GONE);
                binding.linearUpdateDigitalKey.setVisibility(View.VISIBLE);
            }
        };

        asyncTask.execute();
    }

    /**
     * Resumes an update whose isUpdating flag is still set in the package-named preferences. With
     * a file ready, the simulated click takes the APP_HAS_FILE branch and opens
     * SearchDeviceActivity.
     */
    private void handleLastUpdateDfu() {
        // Dfu 도중에 비정상적으설 종료 되었다면 다시 ui에서 onClick 이벤트를 호출해 주자.
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        if (preferences.getBoolean("isUpdating", false) && Constants.APP_HAS_FILE) {
            binding.linearUpdateDigitalKey.callOnClick();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here means onPostExecute leaves the destroyed activity's views alone and
        // onCancelled closes the FTP connection.
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
    }
}
