package com.melribex.bringota;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The firmware server and the internet check on this machine: a real FTP server (Apache FtpServer)
 * on 127.0.0.1:21 serving a folder of firmware zips, and an HTTP endpoint that answers 200. The app's
 * two settings are pointed at them. Started once per test run.
 */
public final class LocalServers {
    public static final String NEWEST = "BR_A1_B2_C3_D4_2_10.zip";
    public static File folder;
    /** Each command the FTP server took, with its reply code, such as "MODE S 200". */
    public static final List<String> replies = new CopyOnWriteArrayList<>();
    private static HttpServer http;

    /** Starts the servers once, points the settings at them and gives Constants a fresh start's values. */
    public static synchronized void start(Context context) throws Exception {
        Constants.APP_CURRENT_VERSION = -0.0f;
        Constants.APP_HAS_FILE = false;
        Constants.APP_CURRENT_VERSION_FILE_NAME = "NO_FILE";
        Constants.APP_ABS_PATH_FOR_CURRENT_FILE = "NO_PATH";
        if (http == null) {
            folder = Files.createTempDirectory("firmware").toFile();
            for (String name : new String[]{"BR_A1_B2_C3_D4_2_05.zip", "BR_A1_B2_C3_D4_2_9.zip", NEWEST, "BR_A1_2_20.zip", "notes.txt"}) {
                Files.write(new File(folder, name).toPath(), ("firmware " + name).getBytes(StandardCharsets.UTF_8));
            }
            FtpServerFactory ftp = new FtpServerFactory();
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress("127.0.0.1");
            listener.setPort(21);
            ftp.addListener("default", listener.createListener());
            ftp.setFtplets(Collections.singletonMap("replies", new DefaultFtplet() {
                @Override
                public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) {
                    replies.add(request.getRequestLine() + " " + reply.getCode());
                    return FtpletResult.DEFAULT;
                }
            }));
            BaseUser user = new BaseUser();
            user.setName("FTP_USER");
            user.setPassword("FTP_PASSWORD");
            user.setHomeDirectory(folder.getAbsolutePath());
            ftp.getUserManager().save(user);
            ftp.createServer().start();

            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            http.start();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("internet_check_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/")
                .putString("ftp_host", "127.0.0.1")
                .commit();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back to it. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
