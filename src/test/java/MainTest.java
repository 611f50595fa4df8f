/*
 * Tests the Main MIDlet run by MicroEmulator without a window, acting on it as the phone would.
 * Before each test the emulator's folder in the home directory is wiped, so no period stored by an
 * earlier run carries over. Each test starts Main, retrying if needed, and reaches its private
 * commands by reflection. It then reads the form by position: item 0 is the period field, and
 * items 1 to 3 are lines ending in ": " and a number.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

// Main started by MicroEmulator without a window; commands given as the phone gives them.
public class MainTest {

    private Main main;

    @Before
    public void emptyStore() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    /**
     * Deletes children before the folder itself, because File.delete fails on a folder that is not
     * empty; listFiles gives null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    private void start() {
        // MicroEmulator fills its menu of commands from two threads at once, which now and then
        // fails a start and shows its launcher instead; such a start is made again
        int tries = 0;
        // Makes at most three starts: tries grows only when the current MIDlet is not a Main, and
        // the loop stops at the third.
        do Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Main"});
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Main) && ++tries < 3);
        main = (Main) MIDletBridge.getCurrentMIDlet();
    }

    private void pick(String command) throws Exception {
        // Commands are private fields of Main, found by field name; passing them to commandAction
        // with the form as the displayable acts as if the user chose that command.
        Field f = Main.class.getDeclaredField(command);
        f.setAccessible(true);
        main.commandAction((Command) f.get(main), main.frm);
    }

    private TextField period() {
        return (TextField) main.frm.get(0);
    }

    private String line(int i) {
        return ((StringItem) main.frm.get(i)).getText();
    }

    /**
     * Takes the text after the first ": ", so "Всего: 1048576" gives 1048576.
     */
    private long number(int i) {
        String text = line(i).trim();
        return Long.parseLong(text.substring(text.indexOf(": ") + 2));
    }

    private long used() {
        return number(1) - number(2);
    }

    private void exitWith(String period) throws Exception {
        period().setString(period);
        pick("cmdExit");
        // Exit must end this MIDlet, so it can no longer be the current one.
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void startShowsPeriodAndHeap() {
        start();
        assertEquals("Auto Heap", main.frm.getTitle());
        assertEquals(4, main.frm.size());
        assertEquals("Период очистки (сек):", period().getLabel());
        assertEquals("10", period().getString());
        assertEquals(TextField.NUMERIC, period().getConstraints());
        assertTrue(line(1).startsWith("Всего: "));
        assertTrue(line(2).startsWith("Свободно: "));
        assertTrue(line(3).startsWith("Выделено: "));
        assertTrue(number(1) > 0 && number(2) > 0 && number(2) <= number(1));
        assertTrue(number(3) >= 0 && number(3) <= number(1));
    }

    @Test
    public void exitKeepsPeriodButNotAnEmptyOne() throws Exception {
        start();
        exitWith("7");
        start();
        assertEquals("7", period().getString());
        exitWith("");
        start();
        // An empty period at exit leaves the earlier saved 7 in place.
        assertEquals("7", period().getString());
    }

    @Test
    public void threadRefreshesLinesEachPeriod() throws Exception {
        start();
        exitWith("1");
        start();
        // Items are compared by identity: with a period of 1 s, each line should be replaced by a
        // new item within 2.5 s.
        Object total = main.frm.get(1), free = main.frm.get(2), grown = main.frm.get(3);
        Thread.sleep(2500);
        assertNotSame(total, main.frm.get(1));
        assertNotSame(free, main.frm.get(2));
        assertNotSame(grown, main.frm.get(3));
        // with no period in the field the last one is kept, not a loop without a pause
        for (String none : new String[] {"", "0"}) {
            period().setString(none);
            Set<Object> shown = new HashSet<>();
            // 75 samples 20 ms apart cover about 1.5 s; at most three distinct items means the
            // thread keeps pausing instead of spinning.
            for (int i = 0; i < 75; i++, Thread.sleep(20)) shown.add(main.frm.get(3));
            assertTrue(shown.size() <= 3);
        }
    }

    @Test
    public void clearShowsHeldAndReleasedMemory() throws Exception {
        start();
        pick("cmdClear");
        long before = used();
        // 1024 × 1024 ints of 4 bytes are 4194304 bytes, hence the 3.5 to 5 million bounds on the
        // change in used memory.
        int[] held = new int[1024 * 1024];
        pick("cmdClear");
        long holding = used();
        assertTrue(holding - before > 3500000 && holding - before < 5000000);
        // With the reference dropped, the next clear can free the array, so used memory must fall
        // by over 3.5 million bytes.
        held = null;
        pick("cmdClear");
        assertTrue(holding - used() > 3500000);
    }

    @Test
    public void allocateGrowsHeapToItsCeiling() throws Exception {
        start();
        pick("cmdMore");
        assertTrue(number(3) > 0);
        // After cmdMore the total must pass 90% of the JVM's maxMemory.
        assertTrue(number(1) > Runtime.getRuntime().maxMemory() * 9 / 10);
    }

    @Test
    public void minimizeAndResumeKeepTheForm() throws Exception {
        start();
        pick("cmdMini");
        assertSame(main, MIDletBridge.getCurrentMIDlet());
        // Calls startApp again as the platform does on resume; the form must keep its four items
        // and the period.
        MIDletBridge.getMIDletAccess(main).startApp();
        assertEquals(4, main.frm.size());
        assertEquals("10", period().getString());
    }
}
