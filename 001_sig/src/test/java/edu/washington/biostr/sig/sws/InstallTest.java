/*
 * Drives the Install window end to end. It opens the window through Install.main on the event
 * thread, finds the text fields by their order on the panel, and fills the first three with a
 * name, a document path and a schema path. It then clicks Generate WAR, waits for a dialog titled
 * Done, and opens the written archive to check its entries. Reordering the panel's fields would
 * break this test.
 */
package edu.washington.biostr.sig.sws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The real window under a display (Xvfb in CI), run from 001_sig so that ./WebContent is found. */
public class InstallTest {
  @Test
  public void generateWarBundlesDocumentSchemaAndWebContent() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    File war = new File("installtest.war");
    // Removes any archive left by an earlier run, so the zip checks can only see this run's
    // output; the file name matches the name typed into the first field.
    war.delete();
    File document = new File("src/test/resources/document.xml");
    File schema = new File("src/test/resources/schema.xsd");
    SwingUtilities.invokeAndWait(() -> Install.main(new String [0]));
    // Takes the most recently created frame as the one just opened; its content pane's first
    // component is the Install panel.
    JFrame frame = (JFrame) Frame.getFrames()[Frame.getFrames().length - 1];
    Install install = (Install) frame.getContentPane().getComponent(0);
    List<JTextField> fields = new ArrayList<JTextField>();
    JButton generate = null;
    for (Component c : install.getComponents()) {
      if (c instanceof JTextField) {
        fields.add((JTextField) c);
      } else if (c instanceof JButton && "Generate WAR".equals(((JButton) c).getText())) {
        generate = (JButton) c;
      }
    }
    // Copied into a local that is never reassigned, so the lambda below may capture it.
    JButton button = generate;
    // The typing and the click run on the event thread, and the outcome is then awaited by polling
    // for a dialog.
    SwingUtilities.invokeAndWait(() -> {
      fields.get(0).setText("installtest");
      fields.get(1).setText(document.getAbsolutePath());
      fields.get(2).setText(schema.getAbsolutePath());
      assertTrue(button.isEnabled());
      button.doClick();
    });

    JDialog dialog = null;
    // Checks every 100 ms for up to 300 tries, about 30 seconds, and stops at the first showing
    // JDialog.
    for (int i = 0; i < 300 && dialog == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          dialog = (JDialog) w;
        }
      }
    }
    assertNotNull("no dialog", dialog);
    assertEquals("Done", dialog.getTitle());
    dialog.dispose();
    frame.dispose();

    try (ZipFile zip = new ZipFile(war)) {
      assertNotNull(zip.getEntry("WEB-INF/web.xml"));
      // Each entry's size must equal its source file's length, so the document and schema go under
      // WEB-INF/classes at full length.
      assertEquals(document.length(), zip.getEntry("WEB-INF/classes/document.xml").getSize());
      assertEquals(schema.length(), zip.getEntry("WEB-INF/classes/schema.xsd").getSize());
      ByteArrayOutputStream files = new ByteArrayOutputStream();
      // files.xml in the archive must name the schema and document by bare file name, not by the
      // absolute paths typed in.
      Helper.streamFile(zip.getInputStream(zip.getEntry("WEB-INF/classes/edu/washington/biostr/sig/files.xml")), files);
      assertTrue(files.toString(), files.toString().contains(
          "<Schema>schema.xsd</Schema><Document>document.xml</Document>"));
    } finally {
      // Runs even when an assertion fails, so no archive is left behind.
      war.delete();
    }
  }
}
