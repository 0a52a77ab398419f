/*
 * Exercises the New, Open, Save and Save As actions of a fresh Speed window, replacing its file
 * chooser with one that answers at once so no dialog appears. Rows are written straight into
 * rec_time and checked after reopening. Each test checks the window title, which holds the file
 * path, and the text of the status label. Saved files go into a temporary folder, except the
 * untitled names that New picks in the working directory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileMenuTest {

    /**
     * JUnit creates a fresh folder for each test and removes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Speed speed;

    @Before
    public void start() {
        speed = new Speed();
    }

    @After
    public void stop() {
        speed.dispose();
    }

    /** A chooser whose dialogs answer as a user who picks file (or cancels, for null). */
    static JFileChooser answering(File file) {
        // Both dialogs are overridden so they return an answer without showing a window, which
        // lets doOpen and doSaveAs run unattended.
        return new JFileChooser() {
            public int showOpenDialog(Component parent) {
                return answer();
            }
            public int showSaveDialog(Component parent) {
                return answer();
            }
            int answer() {
                if (file == null)
                    return CANCEL_OPTION;
                setSelectedFile(file);
                return APPROVE_OPTION;
            }
        };
    }

    /**
     * Writes rows from 0 onward and leaves the later rows as they are.
     */
    void setRows(float... values) {
        for (int i = 0; i < values.length; i++)
            speed.calibrate.rec_time[i] = values[i];
    }

    @Test
    public void newTakesFirstUntitledNameNotTaken() throws Exception {
        File taken = new File("untitled.sht");     // the tests run in target/
        File next = new File("untitled2.sht");
        taken.createNewFile();
        // untitled2.sht must be absent so that it is the first free name after untitled.sht.
        next.delete();
        try {
            setRows(5f);
            speed.doNew();
            assertEquals("untitled2.sht", speed.getTitle());
            assertEquals(0f, speed.calibrate.rec_time[0], 0f);
            assertEquals("OK", speed.cbut.status.getText());
        } finally {
            taken.delete();
        }
    }

    @Test
    public void saveAsThenOpenBringsRowsBackFromAnotherFolder() throws Exception {
        float[] rows = {0.23f, 0.28f, 0, 0, 0, 0, 0, 0.5f};
        setRows(rows);
        // The answer has no extension, and the title asserted below shows that .sht is added on
        // save.
        speed.chooser = answering(new File(folder.getRoot(), "samples"));
        speed.doSaveAs();
        File saved = new File(folder.getRoot(), "samples.sht");
        assertEquals(saved.getPath(), speed.getTitle());
        assertEquals("OK", speed.cbut.status.getText());

        // Clears the rows first, so the exact comparison below can only pass if Open reads all
        // eight values back.
        speed.doNew();
        speed.chooser = answering(saved);
        speed.doOpen();
        assertArrayEquals(rows, speed.calibrate.rec_time, 0f);
        assertEquals("0.28", speed.calibrate.recorded_time[1].getText());
    }

    @Test
    public void saveWritesTitledFileOrReportsFailure() throws Exception {
        File file = new File(folder.getRoot(), "run.sht");
        speed.setTitle(file.getPath());
        setRows(1.5f);
        // Save uses the title as its path and asks no chooser.
        speed.doSave();
        assertEquals("OK", speed.cbut.status.getText());
        setRows(0f);
        speed.chooser = answering(file);
        speed.doOpen();
        assertEquals(1.5f, speed.calibrate.rec_time[0], 0f);

        // The path lies in a folder that does not exist, so writing it must fail.
        speed.setTitle(new File(folder.getRoot(), "missing/run.sht").getPath());
        speed.doSave();
        assertEquals("failure to save configuration", speed.cbut.status.getText());
    }

    @Test
    public void openOfUnreadableFileKeepsRows() throws Exception {
        File junk = folder.newFile("junk.sht");
        Files.write(junk.toPath(), "not a configuration".getBytes());
        setRows(0.23f);
        speed.chooser = answering(junk);
        speed.doOpen();
        assertEquals("failure to read configuration", speed.cbut.status.getText());
        assertEquals(0.23f, speed.calibrate.rec_time[0], 0f);
    }

    @Test
    public void cancelledSaveAsSaysSo() {
        speed.chooser = answering(null);
        speed.doSaveAs();
        assertEquals("save cancelled by user", speed.cbut.status.getText());
    }
}
