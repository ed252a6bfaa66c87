/*
 * Keeps one or more ranked high-score tables in memory and mirrors them to a MIDP record store
 * named hsName. Sections sit back to back in the flat names and results arrays, hsCount slots
 * each, with higher scores first. Each slot is saved as its own record holding a space-padded name
 * followed by an int, and one further record holds the last entered name and score. The
 * constructor loads the store or rebuilds it with default entries. Every change made through
 * addRecord or clear is written back at once by storeResults, which opens and closes the store
 * itself.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class HighScoresList {
    private static final String DEFAULT_NAME = "";
    /**
     * Names are padded with spaces to this many characters before saving, and exactly this many
     * bytes are read back as the name of each record.
     */
    private static final int NAME_LENGTH = 8;
    private RecordStore recordStore;
    private String hsName;
    private int hsCount;
    private int hsSectionCount;
    private String[] hsSectionNames;
    private String defaultName;
    private String[] names;
    private int[] results;
    private int score;
    /**
     * Position within the current section of the entry last added by addRecord, or -1 after
     * isRecord rejects a result.
     */
    private int lastRecord;
    /**
     * Selects which section getName, getResult, isRecord and addRecord work on; it starts at 0.
     */
    private int currentSection;

    public HighScoresList(String hsName, int hsCount, int hsSectionCount,
            String[] hsSectionNames, String defaultName) {
        this.hsName = hsName;
        this.hsCount = hsCount;
        this.hsSectionCount = hsSectionCount;
        this.hsSectionNames = hsSectionNames;
        this.defaultName = defaultName;

        // Section s occupies indices s*hsCount to (s+1)*hsCount-1, so with hsCount 5 and two
        // sections, section 1 uses indices 5 to 9.
        names = new String[hsCount * hsSectionCount];
        results = new int[hsCount * hsSectionCount];

        currentSection = 0;

        boolean needCreate = false;
        try {
            // The store is opened without creation so that a missing store can be told apart from
            // an existing one.
            recordStore = RecordStore.openRecordStore(hsName, false);
        } catch (Exception e) {
            System.out.println("No RecordStore");
            needCreate = true;
        }

        if (needCreate) {
            createDefaultScore();
            return;
        }

        try {
            // The store needs one record per slot plus the trailing name-and-score record: 5 slots
            // times 2 sections must give 11 records, otherwise the store is deleted and rebuilt.
            if (recordStore.getNumRecords() != hsCount * hsSectionCount + 1) {
                System.out.println("Invalid RecordStore Size");
                needCreate = true;
            }
        } catch (Exception e) {
            return;
        }

        if (needCreate) {
            try {
                // The store is closed first, because RMS refuses to delete a record store that is
                // still open.
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(hsName);
                createDefaultScore();
            } catch (Exception e) {
            }
            return;
        }

        try {
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            byte[] array = null;
            // Record IDs start at 1, so record i fills array slot i-1.
            for (int i = 1; i <= hsCount * hsSectionCount; i++) {
                array = recordStore.getRecord(i);
                bais = new ByteArrayInputStream(array);
                dis = new DataInputStream(bais);

                byte[] name = new byte[NAME_LENGTH];
                dis.read(name);
                names[i - 1] = new String(name, 0, NAME_LENGTH);
                results[i - 1] = dis.readInt();

                dis.close();
                bais.close();
            }

            // The record after the last slot restores the remembered name and score.
            array = recordStore.getRecord(hsCount * hsSectionCount + 1);
            bais = new ByteArrayInputStream(array);
            dis = new DataInputStream(bais);

            byte[] name = new byte[NAME_LENGTH];
            dis.read(name);
            this.defaultName = new String(name, 0, NAME_LENGTH);
            score = dis.readInt();

            dis.close();
            bais.close();

            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("RecordStore Reading Error");
            // Any failure while reading drops the whole store and starts again with default
            // entries.
            try {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(hsName);
                createDefaultScore();
            } catch (Exception ex) {
            }
        }
    }

    public HighScoresList(String hsName, int hsCount, int hsSectionCount,
            String[] hsSectionNames) {
        this(hsName, hsCount, hsSectionCount, hsSectionNames, DEFAULT_NAME);
    }

    public HighScoresList(String hsName, int hsCount) {
        this(hsName, hsCount, 1, new String[1]);
    }

    public HighScoresList(String hsName, int hsCount, String defaultName) {
        this(hsName, hsCount, 1, new String[1], defaultName);
    }

    private void createDefaultScore() {
        // Padding with spaces to NAME_LENGTH gives every stored name the same number of
        // characters.
        while (defaultName.length() < NAME_LENGTH)
            defaultName += " ";
        for (int i = 0; i < hsCount * hsSectionCount; i++) {
            names[i] = defaultName;
            results[i] = 0;
        }
        score = 0;
        storeResults();
    }

    public void clear() {
        // Forgets the name entered through addRecord as well as every score, then rewrites all
        // records.
        defaultName = DEFAULT_NAME;
        createDefaultScore();
    }

    private void storeResults() {
        boolean needCreate = false;
        try {
            recordStore = RecordStore.openRecordStore(hsName, false);
        } catch (Exception e) {
            System.out.println("No RecordStore");
            needCreate = true;
        }

        try {
            // A newly created store is filled with addRecord in slot order, giving IDs 1 to n+1
            // that match the layout the constructor reads. An existing store is overwritten in
            // place with setRecord.
            if (needCreate)
                recordStore = RecordStore.openRecordStore(hsName, true);

            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            byte[] array = null;
            for (int i = 0; i < hsCount * hsSectionCount; i++) {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.write(names[i].getBytes());
                dos.writeInt(results[i]);
                array = baos.toByteArray();

                if (needCreate)
                    recordStore.addRecord(array, 0, array.length);
                else
                    recordStore.setRecord(i + 1, array, 0, array.length);

                dos.close();
                baos.close();
            }

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.write(defaultName.getBytes());
            dos.writeInt(score);
            array = baos.toByteArray();

            if (needCreate)
                recordStore.addRecord(array, 0, array.length);
            else
                recordStore.setRecord(hsCount * hsSectionCount + 1, array, 0,
                        array.length);

            dos.close();
            baos.close();

            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Saving Error");
        }
    }

    public int getCount() {
        return hsCount;
    }

    public int getSectionCount() {
        return hsSectionCount;
    }

    public String getName(int index) {
        // trim removes the space padding added before saving.
        return names[currentSection * hsCount + index].trim();
    }

    public int getResult(int index) {
        return results[currentSection * hsCount + index];
    }

    public boolean isRecord(int res) {
        // The result is compared with the lowest entry of the current section, for example index 9
        // when hsCount is 5 and the section is 1; a result equal to that entry does not qualify.
        if (res <= results[(currentSection + 1) * hsCount - 1])
            lastRecord = -1;
        return (res > results[(currentSection + 1) * hsCount - 1]);
    }

    public String getDefaultName() {
        return defaultName.trim();
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getLastRecord() {
        return lastRecord;
    }

    public int getCurrentSection() {
        return currentSection;
    }

    public void setCurrentSection(int currentSection) {
        this.currentSection = currentSection;
    }

    public String getSectionName(int index) {
        return hsSectionNames[index];
    }

    /**
     * Overwrites the lowest slot of the current section with the new entry, then moves it up while
     * its score beats the entry above it, so equal scores stay below older ones. It does not call
     * isRecord itself.
     */
    public void addRecord(String newName, int res) {
        defaultName = newName;
        while (defaultName.length() < NAME_LENGTH)
            defaultName += " ";
        score = res;
        names[(currentSection + 1) * hsCount - 1] = defaultName;
        results[(currentSection + 1) * hsCount - 1] = score;
        lastRecord = hsCount - 1;
        // With results 50, 30, 10 and a new 40: slot 2 becomes 40, step i=1 swaps it above 30 and
        // sets lastRecord to 1, and step i=0 leaves it below 50.
        for (int i = (currentSection + 1) * hsCount - 2; i >= currentSection
                * hsCount; i--) {
            if (score > results[i]) {
                names[i + 1] = names[i];
                results[i + 1] = results[i];
                names[i] = defaultName;
                results[i] = score;
                lastRecord = i - currentSection * hsCount;
            }
        }
        // Saves the updated tables, with the new name and score as the remembered values.
        storeResults();
    }
}
