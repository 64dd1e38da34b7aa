/*
 * Runs once per process before any activity. Startup tasks run first and the crash handler is
 * installed after them, so a crash during those tasks goes to the handler that was already in
 * place.
 */
package app.ixvovia.next;

import android.app.Application;

/**
 * Runs startup initialisation and installs a global crash handler that stores a short local
 * crash signature before handing off to the previous handler.
 */
public class YoruApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DockStyle.decideDefault(this);

        // Each of these three steps is wrapped on its own, so a failure in one neither stops the
        // later ones nor crashes startup.
        try { Downloads.recover(this); } catch (Throwable ignored) {}

        try { Premium.init(this); } catch (Throwable ignored) {}

        try { CloudSync.install(this); } catch (Throwable ignored) {}

        BuiltinThemes.dropRetired(this);

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // Exception type plus up to eight of the app's own frames.
                StringBuilder signature = new StringBuilder(throwable.getClass().getSimpleName());
                int frames = 0;
                for (StackTraceElement frame : throwable.getStackTrace()) {
                    if (frame.getClassName().startsWith("app.ixvovia.next.")) {
                        // frames keeps counting past eight, but only the first eight matching
                        // frames are written.
                        if (frames++ < 8) signature.append('\n').append(frame.getClassName()).append('.')
                                .append(frame.getMethodName()).append(':').append(frame.getLineNumber());
                    }
                }
                // commit writes synchronously, so the signature is on disk before the crash is
                // handed on or the process is killed.
                getSharedPreferences("yoru_local_diagnostics", MODE_PRIVATE).edit()
                        .putString("lastCrash", signature.toString()).commit();
            } catch (Throwable ignored) {
            }
            if (previous != null) previous.uncaughtException(thread, throwable);
            else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }
}
