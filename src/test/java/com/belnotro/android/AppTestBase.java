package com.belnotro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.belnotro.android.ui.user.UserLoginActivity;
import com.belnotro.android.utils.MMUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.belnotro.server.BackendServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;

/** Starts the backend stand-in once and points the app at it, so no test reaches the named address. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new BackendServer(0);
            server.start();
            System.setProperty("belnotro.server", server.address());
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen; returns what it started (the main menu on success). */
    protected static Intent login(String account, String password) throws InterruptedException {
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.user_login_username)).setText(account);
        ((EditText) activity.findViewById(R.id.user_login_pwd)).setText(password);
        activity.findViewById(R.id.user_login_btnlogin).performClick();
        waitFor(() -> activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Holds the given number of the app's requests, sent by start, on a socket of the test's own,
     * leaves the screen, then drops them; returns what a worker thread threw, or null.
     */
    protected static Throwable dropWhileLeaving(int requests, Callable<ActivityController<?>> start) throws Exception {
        Throwable[] thrown = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        try (ServerSocket hold = new ServerSocket(0)) {
            hold.setSoTimeout(10000);
            System.setProperty("belnotro.server", "http://127.0.0.1:" + hold.getLocalPort());
            ActivityController<?> controller = start.call();
            List<Socket> held = new ArrayList<>();
            for (int i = 0; i < requests; i++) {
                held.add(hold.accept());
            }
            controller.pause().stop().destroy();
            hold.close();
            for (Socket request : held) {
                request.close();
            }
            ThreadPoolExecutor pool = (ThreadPoolExecutor) MMUtils.getExecutor(RuntimeEnvironment.getApplication());
            waitFor(() -> pool.getActiveCount() == 0);
            // A worker's uncaught exception reaches the handler just after the pool counts it done.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setProperty("belnotro.server", server.address());
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return thrown[0];
    }

    /** Runs the steps with the server unreachable until the timeout toast shows, then points the app back at the stand-in. */
    protected static <T> T whileServerDown(Callable<T> steps) throws Exception {
        String timeout = RuntimeEnvironment.getApplication().getString(R.string.alert_user_change_timeout);
        System.setProperty("belnotro.server", "http://127.0.0.1:1");
        try {
            T result = steps.call();
            waitFor(() -> timeout.equals(ShadowToast.getTextOfLatestToast()));
            return result;
        } finally {
            System.setProperty("belnotro.server", server.address());
        }
    }

    /**
     * Taps the list's footer with the next page held on a socket of the test's own, pulls and waits
     * for the fresh first page, then lets the held request through to the stand-in and waits for it.
     */
    protected static void nextPageAnsweredAfterPull(PullToRefreshListView list) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MMUtils.getExecutor(RuntimeEnvironment.getApplication());
        try (ServerSocket hold = new ServerSocket(0)) {
            hold.setSoTimeout(10000);
            System.setProperty("belnotro.server", "http://127.0.0.1:" + hold.getLocalPort());
            NoticeTest.footer(list).performClick();
            try (Socket request = hold.accept();
                    Socket backend = new Socket("127.0.0.1", URI.create(server.address()).getPort())) {
                System.setProperty("belnotro.server", server.address());
                ListAdapter before = list.getRefreshableView().getAdapter();
                NoticeTest.pull(list);
                waitFor(() -> list.getRefreshableView().getAdapter() != before && pool.getActiveCount() == 1);
                relay(request, backend);
                relay(backend, request);
                waitFor(() -> pool.getActiveCount() == 0);
            }
        } finally {
            System.setProperty("belnotro.server", server.address());
        }
    }

    private static void relay(Socket from, Socket to) {
        Thread copy = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException closed) {
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    /** The message of the latest alert dialog, "" when there is none. */
    protected static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }
}
