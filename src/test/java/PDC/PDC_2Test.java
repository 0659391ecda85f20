/*
 * Launches the PDC_2 MIDlet in MicroEmulator's headless host and checks its hyperfocal and
 * depth-of-field form through the entry points the host itself calls. Each test begins with start,
 * which runs the host with a "memory" or "file" record store and then polls until a Form is
 * current. It keeps the MIDlet and that form in the midlet and form fields, which every other
 * helper reads, so start must run first. Form items 0 to 3 are the input TextFields and items from
 * 4 on are the result StringItems.
 */
package PDC;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless host and drives it as the host does. */
public class PDC_2Test {

    static {
        // Lets AWT classes load with no screen attached; the static block runs before any test.
        System.setProperty("java.awt.headless", "true");
        try {
            // The file record store lives under user.home, so a test home keeps it apart.
            System.setProperty("user.home", Files.createTempDirectory("pdc-home").toString());
        } catch (java.io.IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new RuntimeException(e);
        }
    }

    private PDC_2 midlet;
    private Form form;

    private void start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "PDC.PDC_2"});
        midlet = (PDC_2) MIDletBridge.getCurrentMIDlet();
        form = (Form) shown(Form.class);
        assertNotNull("the form is shown", form);
    }

    // The host shows a screen asynchronously, so this waits for one of the given type.
    private Displayable shown(Class<?> type) throws InterruptedException {
        Displayable current = null;
        // Polls 250 times at 20 ms, about five seconds in all, then returns whatever is current,
        // which may be null or another type, so callers check the result.
        for (int i = 0; i < 250 && !type.isInstance(current); i++) {
            Thread.sleep(20);
            current = Display.getDisplay(midlet).getCurrent();
        }
        return current;
    }

    private TextField field(int index) {
        // Works only for indexes 0 to 3, where the inputs sit; a result item would fail the cast.
        return (TextField) form.get(index);
    }

    private void edit(int index, String text) {
        field(index).setString(text);
        // setString alone does not reach the MIDlet's listener, so this sends the change event
        // that a user's edit would send.
        field(index).notifyStateChanged();
    }

    private void command(String label) throws Exception {
        // getCommands is not public, so reflection reads the command list; the first command whose
        // label matches is sent through the display as a user's choice would be.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector) commands.invoke(form)) {
            if (((Command) command).getLabel().equals(label)) {
                display().commandAction((Command) command, form);
                return;
            }
        }
        fail("no command " + label);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private void assertInputs(String... inputs) {
        // Checks exactly four fields, so fewer arguments throw and extra ones are ignored.
        for (int i = 0; i < 4; i++) {
            assertEquals(inputs[i], field(i).getString());
        }
    }

    private void assertResults(String... results) {
        for (int i = 0; i < results.length; i++) {
            // Checks only as many results as given, starting at item 4.
            assertEquals(results[i], ((StringItem) form.get(4 + i)).getText());
        }
    }

    @Test
    public void startsOnNewStoreWithDefaults() throws Exception {
        start("memory");
        assertEquals("Hyperfocale et PDC", form.getTitle());
        assertInputs("100", "0.019", "8", "5");
        assertResults("65.7 m", "4.64 m", "5.41 m", "76.4 cm");
        // With false the store is not created, so this also proves the MIDlet made it; records 1
        // to 4 hold the inputs in field order.
        RecordStore store = RecordStore.openRecordStore("Valeurs", false);
        assertEquals(4, store.getNumRecords());
        for (int id = 1; id <= 4; id++) {
            assertEquals(field(id - 1).getString(), new String(store.getRecord(id)));
        }
    }

    @Test
    public void editRecomputes() throws Exception {
        start("memory");
        edit(3, "50");
        // The first result stays 65.7 m because it does not depend on the fourth field.
        assertResults("65.7 m", "28.4 m", "208 m", "179 m");
    }

    @Test
    public void calculerRecomputesWithoutEditEvent() throws Exception {
        start("memory");
        field(3).setString("50");
        command("Calculer");
        assertResults("65.7 m", "28.4 m", "208 m", "179 m");
    }

    @Test
    public void secondStartShowsLastAcceptedInputs() throws Exception {
        // The file store lives under the temporary user.home, so the second start reads what the
        // first one saved.
        start("file");
        edit(0, "200");
        edit(3, "10");
        start("file");
        assertInputs("200", "0.019", "8", "10");
        assertResults("263 m", "9.63 m", "10.3 m", "76.1 cm");
    }

    @Test
    public void emptyZeroOrPartialFieldFallsBackToStoredValue() throws Exception {
        start("memory");
        edit(3, "10");
        // The empty, "0" and "-" edits are each rejected, so the fields show the stored values,
        // and the results equal those for the fourth field at 10 alone.
        edit(3, "");
        edit(2, "0");
        edit(1, "-");
        assertInputs("100", "0.019", "8", "10");
        assertResults("65.7 m", "8.68 m", "11.7 m", "3.11 m");
    }

    @Test
    public void aProposShowsAlertUntilDismissed() throws Exception {
        start("memory");
        command("À propos");
        Alert alert = (Alert) shown(Alert.class);
        assertEquals("À propos...", alert.getTitle());
        // FOREVER keeps the alert up until DISMISS_COMMAND is sent.
        assertEquals(Alert.FOREVER, alert.getTimeout());
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        assertSame(form, shown(Form.class));
    }

    @Test
    public void sortieEndsMidlet() throws Exception {
        start("memory");
        command("Sortie");
        // After Sortie the MIDlet is destroyed, so the bridge holds no context for it.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void formatDistanceBranches() throws Exception {
        start("memory");
        // Negative, 10000 and infinite distances give "infinie..."; 65.789 gives 65.7, so the
        // decimal is cut rather than rounded.
        assertEquals("infinie...", midlet.formatDistance(-1));
        assertEquals("infinie...", midlet.formatDistance(10000));
        assertEquals("infinie...", midlet.formatDistance(Double.POSITIVE_INFINITY));
        assertEquals("5.4 mm", midlet.formatDistance(0.0054));
        assertEquals("50.0 cm", midlet.formatDistance(0.5));
        assertEquals("65.7 m", midlet.formatDistance(65.789));
        assertEquals("123 m", midlet.formatDistance(123.4));
        assertEquals("1052 m", midlet.formatDistance(1052.6));
    }

    @Test
    public void subjectBeyondHyperfocalGivesInfiniteFarLimit() throws Exception {
        start("memory");
        // 70 m lies beyond the 65.7 m hyperfocal distance, so the far limit and the depth become
        // infinite.
        edit(3, "70");
        assertResults("65.7 m", "33.9 m", "infinie...", "infinie...");
    }

    @Test
    public void resumeKeepsFormAndValues() throws Exception {
        start("memory");
        edit(3, "10");
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        // Waits until the host has handled what startApp asked of it.
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the count-down shows that
        // startApp's requests were handled; assertSame then proves that resuming reuses the same
        // form.
        Display.getDisplay(midlet).callSerially(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        assertSame(form, Display.getDisplay(midlet).getCurrent());
        assertInputs("100", "0.019", "8", "10");
    }
}
