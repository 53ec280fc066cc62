/*
 * Installs a process-wide uncaught-exception hook that writes a plain-text crash report and then
 * hands the throwable to the handler installed before it. The report goes to the internal files
 * directory and, when available, to the external files directory, each through writeTo's
 * temp-file-and-rename step. hasReport and readReport look only at the internal copy,
 * summarizeReport reduces the text to an exception class and first frame, and clearReport deletes
 * both copies.
 */
package com.valvivan.job.util;

import android.content.Context;
import android.os.Build;

import com.valvivan.job.data.SessionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Captura cualquier excepción no atrapada y guarda un reporte (stack trace +
 * estado de la app) en files/valvivan-crash.txt, y una copia en el
 * directorio externo de la app si existe. Después cede el control al
 * manejador que estaba instalado antes.
 */
public final class CrashHandler {

    public static final String CRASH_FILE = "valvivan-crash.txt";

    private CrashHandler() {}

    public static void install(Context context) {
        // The application context is captured so the hook does not hold on to whatever context was
        // passed in.
        final Context appContext = context.getApplicationContext();
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // The report is written before delegating, because the previous handler normally
                // ends the process; any failure is swallowed so delegation still happens.
                writeReport(appContext, thread, throwable);
            } catch (Throwable ignored) {
                // Ni siquiera el reporte de errores debe tirar la app.
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    public static File crashFile(Context context) {
        return new File(context.getFilesDir(), CRASH_FILE);
    }

    public static boolean hasReport(Context context) {
        File f = crashFile(context);
        // A zero-length file counts as no report; the external copy is not checked.
        return f.exists() && f.length() > 0;
    }

    /** El reporte guardado, o cadena vacía si no hay ninguno / no se
     * puede leer (nunca tira). */
    public static String readReport(Context context) {
        StringBuilder sb = new StringBuilder();
        // A missing or unreadable file leaves sb empty; every line read gets a '\n', so a
        // non-empty result always ends with a newline.
        try (BufferedReader reader = new BufferedReader(new FileReader(crashFile(context)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (Exception ignored) {
        }
        return sb.toString();
    }

    /**
     * Resume el stack de un reporte de crash sin exponer strings completos:
     * clase de excepción y el primer frame del stack.
     */
    public static String summarizeReport(String crashText) {
        if (crashText == null || crashText.isEmpty()) return "crash";
        String exception = "unknown";
        String frame = "";
        // Example: a trace line "java.lang.IllegalStateException: boom" followed by "at
        // com.x.Foo.bar(Foo.java:10)" gives exception=java.lang.IllegalStateException and
        // frame=com.x.Foo.bar; header lines fail the dot, suffix or name tests, and the loop stops
        // once both are found.
        for (String raw : crashText.split("\\n")) {
            String line = raw.trim();
            if (frame.isEmpty() && line.startsWith("at ")) {
                int p = line.indexOf('(');
                if (p > 3) frame = line.substring(3, p);
            }
            if (exception.equals("unknown") && line.contains(".")) {
                String token = line.split(":", 2)[0].trim();
                if (token.endsWith("Exception") || token.endsWith("Error")
                        || token.endsWith("Throwable")) {
                    // Requires a dotted qualified name, so text before ':' that merely ends in
                    // "Error" but contains spaces or has no package is not taken.
                    if (token.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)+")) {
                        exception = token;
                    }
                }
            }
            if (!frame.isEmpty() && !exception.equals("unknown")) break;
        }
        String summary = "exception=" + exception;
        if (!frame.isEmpty()) summary += "; frame=" + frame;
        return summary.length() > 180 ? summary.substring(0, 180) : summary;
    }

    public static void clearReport(Context context) {
        try {
            // Delete results are ignored, so a copy that cannot be removed stays in place.
            crashFile(context).delete();
            File external = context.getExternalFilesDir(null);
            if (external != null) {
                new File(external, CRASH_FILE).delete();
            }
        } catch (Exception ignored) {
        }
    }

    private static void writeReport(Context context, Thread thread, Throwable throwable) {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));

        StringBuilder report = new StringBuilder();
        // Header lines, then the optional state summary, a blank line and the full stack trace;
        // the same text goes to both locations.
        report.append("ValviVan 2.11.52 (77)\n");
        report.append("Android API ").append(Build.VERSION.SDK_INT)
                .append(" (").append(Build.VERSION.RELEASE).append(") ")
                .append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        report.append("Fecha: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date())).append('\n');
        report.append("Hilo: ").append(thread.getName()).append('\n');
        try {
            // El resumen de estado es opcional: si falla, el reporte sigue adelante.
            report.append(SessionManager.get(context).crashStateSummary()).append('\n');
        } catch (Exception ignored) {
        }
        report.append('\n').append(sw.toString());

        String text = report.toString();
        writeTo(new File(context.getFilesDir(), CRASH_FILE), text);

        File ext = context.getExternalFilesDir(null);
        if (ext != null) {
            writeTo(new File(ext, CRASH_FILE), text);
        }
    }

    /** Escribe en un archivo temporal y lo renombra al destino. */
    private static void writeTo(File target, String text) {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return;
        }
        // The temp name carries the process id, and the text is flushed and synced before the
        // rename, so the target ends up with either its previous contents or the complete new
        // report rather than a partial write.
        File temp = new File(parent, target.getName() + ".tmp-" + android.os.Process.myPid());
        try (FileOutputStream out = new FileOutputStream(temp);
             OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8")) {
            writer.write(text);
            writer.flush();
            out.getFD().sync();
        } catch (Exception ignored) {
            temp.delete();
            return;
        }
        // If the rename fails, the temp file is removed and any older report at target stays as it
        // was.
        if (!temp.renameTo(target)) {
            temp.delete();
        }
    }
}
