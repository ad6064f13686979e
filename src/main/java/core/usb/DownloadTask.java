/*
 * Keeps a first-in-first-out list of phone paths, guarded by the instance lock so every thread
 * sees one order. add appends a path and getFilePath peeks at the head. finishFirst removes the
 * head and does nothing when the list is empty. Duplicate paths are kept as separate entries.
 */
package core.usb;

import java.util.ArrayList;

/** Files being copied from the camera to the phone, first one in progress. */
public class DownloadTask {

    private final ArrayList<String> filePaths = new ArrayList<>();

    /** The phone path of the file being written now, or null. */
    public synchronized String getFilePath() {
        return filePaths.isEmpty() ? null : filePaths.get(0);
    }

    public synchronized void add(String phonePath) {
        filePaths.add(phonePath);
    }

    /** The file at the head is complete. */
    public synchronized void finishFirst() {
        if (!filePaths.isEmpty()) {
            filePaths.remove(0);
        }
    }

    public synchronized int getCount() {
        return filePaths.size();
    }

    public synchronized void clear() {
        filePaths.clear();
    }
}
