/*
 * Checks that SettingsStore holds its labelled integers in memory, gives the caller's default for
 * a label it lacks, and writes them to the record store only on save. The test writes, overwrites,
 * closes and reopens the store, then reads the raw record to see the stored text.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** The settings text "<label/value>..." in record 1 of the store "record". */
public class SettingsStoreTest {
    @After
    public void close() {
        SettingsStore.close();
    }

    @Test
    public void labelsReadWriteOverwriteAndSurviveAReopen() throws Exception {
        GameRig.freshDevice();
        SettingsStore.init();
        SettingsStore s = SettingsStore.getInstance();
        // An absent label gives back the default passed in.
        assertEquals(42, s.readInt("CS", 42));
        s.writeInt("S1", 5);
        // S10 begins with S1, so these reads check that a label matches as a whole word and not as
        // a prefix.
        s.writeInt("S10", 7);
        s.writeInt("T1", 9);
        // Overwriting S1 replaces its value in place, and the saved text still has S1 first.
        s.writeInt("S1", 1234);
        assertEquals(1234, s.readInt("S1", 0));
        assertEquals(7, s.readInt("S10", 0));
        assertEquals(9, s.readInt("T1", 0));
        s.save();
        // This write comes after save and is dropped by close, so the reopened store still holds
        // 9.
        s.writeInt("T1", 3);
        SettingsStore.close();

        SettingsStore.init();
        s = SettingsStore.getInstance();
        assertEquals(1234, s.readInt("S1", 0));
        assertEquals(7, s.readInt("S10", 0));
        assertEquals("unsaved writes are lost", 9, s.readInt("T1", 0));
        assertEquals(-1, s.readInt("S2", -1));
        RecordStore rs = RecordStore.openRecordStore("record", false);
        // A single record holds every label, in the order each was first written.
        assertEquals("<S1/1234><S10/7><T1/9>", new String(rs.getRecord(1), "UTF-8"));
        assertEquals(1, rs.getNumRecords());
    }
}
