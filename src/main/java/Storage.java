/*
 * Persists a single string, data, in a MIDP record store named "records", and carries the last
 * race's score in memory. load opens the store, creating it if needed, and reads record 1 into
 * data, or leaves data empty. save writes data to record 1, adding the record when the store has
 * none. Both methods close the store and print any error instead of throwing it.
 */
import javax.microedition.rms.RecordStore;

/**
 * The saved record: one string in the first record of a MIDP RecordStore, and the last race's
 * score for the entry screen.
 */
public final class Storage
{
    private static final String STORE_NAME = "records";
    public static String data = "";
    public static int score;

    public static void load() {
        // Reset first, so a failed or empty store leaves data empty rather than holding an old
        // value.
        data = "";
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                // RMS numbers records from 1, so the first added record is 1; both directions use
                // the platform's default encoding.
                data = new String(store.getRecord(1));
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("Storage.load: ").append(ex).toString());
        }
    }

    public static void save() {
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            final byte[] bytes = data.getBytes();
            // Updating record 1 in place keeps the store to a single record across saves.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            else {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("Storage.save: ").append(ex).toString());
        }
    }
}
