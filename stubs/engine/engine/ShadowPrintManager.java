/*
 * The print service's stand-in (part of the host, beside the engine stand-in): the host has no
 * print service, so a print request would be dropped. This keeps each requested job, so that a run
 * can lay it out as the print spooler would. See README.
 */
package engine;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** One requested print job. */
    public static final class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;
        public final PrintAttributes attributes;

        Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            this.name = name;
            this.adapter = adapter;
            this.attributes = attributes;
        }
    }

    static final List<Job> jobs = new ArrayList<>();

    /** The jobs requested so far, oldest first. */
    public static List<Job> jobs() {
        return new ArrayList<>(jobs);
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobs.add(new Job(printJobName, documentAdapter, attributes));
        return null;
    }
}
