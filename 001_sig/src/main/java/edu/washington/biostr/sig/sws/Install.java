/*
 * Provides a Swing form that packages a web archive serving one XML document and an optional
 * schema. Pressing Generate WAR passes the form values to a MakeWAR task on a new thread. That
 * task zips the WebContent directory and either copies the document and schema into
 * WEB-INF/classes or records their URLs. It finishes by writing the files.xml entry that XQuery
 * reads at startup. A progress bar shown on the frame's glass pane advances once per zipped
 * WebContent file and is hidden when the task ends.
 */
package edu.washington.biostr.sig.sws;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Install extends JPanel implements ActionListener, DocumentListener {
  /**
   * This is the progress bar maximum, an estimate of how many files WebContent holds. The bar's
   * model keeps its value within 0 to this bound.
   */
  public final static int APPROXIMATE_NUMBER_OF_FILES = 23;
  
  private JFrame frame;
  private JTextField  document;
  private JButton findDoc;
  private JTextField  schema;
  private JButton findSchema;
  private JFileChooser fileDialog;
  private JButton makeWar;
  /**
   * When this is checked, bundle is false, and files.xml records the document and schema locations
   * instead of copying the files into the archive.
   */
  private JCheckBox fileOnServer;
  private JTextField name;
  
  public Install(JFrame frame) {
    super(new SpringLayout());
    this.frame = frame;
    name = new JTextField(30);
    name.setText("unknown");
    name.setToolTipText("Fill this with the name of your service.");
    
    fileDialog = new JFileChooser();
    makeWar = new JButton("Generate WAR");
    findSchema = new JButton("Browse");
    findDoc = new JButton("Browse");
    schema = new JTextField(30);
    schema.setToolTipText("The schema for the document.");
    document = new JTextField(30);
    document.setToolTipText("The document that you want to publish.");
   
    fileOnServer = new JCheckBox("These files are on the server.");
    fileOnServer.setToolTipText("<html>Select this if the specified file is available at this path " +
    		               "or url on the server.<br>" +
    		               " If this file is local, leave this" +
    		               " unchecked.");
    
    makeWar.addActionListener(this);
    // The button stays disabled until the document field has text. The three DocumentListener
    // methods keep it in step; only the document field is watched, so name and schema may be
    // empty.
    makeWar.setEnabled(false);
    document.getDocument().addDocumentListener(this);
    
    findDoc.addActionListener(this);
    findSchema.addActionListener(this);
    this.add(new JLabel("Name"));
    this.add(name);
    // Empty labels fill grid cells, so that each row has exactly three components.
    this.add(new JLabel());
    this.add(new JLabel("Document"));
    this.add(document);
    this.add(findDoc);
    
    this.add(new JLabel("Schema"));
    this.add(schema);
    this.add(findSchema);
    this.add(new JLabel());
    this.add(fileOnServer);
    this.add(makeWar);
    
    // Arranges the twelve components added above as 4 rows of 3 columns. Adding or removing a
    // component means these counts and the filler labels must change together.
    SpringUtilities.makeCompactGrid(this, 4, 3, 5, 5, 8, 5);
  }
  
  public static void main(String [] args) {
    JFrame frame = new JFrame("Wix war generator");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().add(new Install(frame));
    frame.pack();
    frame.setVisible(true);
  }
  
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == findDoc) {
      if (fileDialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        File f = fileDialog.getSelectedFile();
        document.setText(f.getAbsolutePath());
      }
    } else if (e.getSource() == findSchema) {
      if (fileDialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        File f = fileDialog.getSelectedFile();
        schema.setText(f.getAbsolutePath());
      }
    } else if (e.getSource() == makeWar) {
      // The task is built here on the event thread, so its glass pane is installed before the
      // worker thread starts zipping.
      MakeWAR mw = new MakeWAR(name.getText(), document.getText(), schema.getText(), !fileOnServer.isSelected());
      Thread t = new Thread(mw);
      t.start();
    }
  }

  /**
   * Writes one archive entry at path from the stream and closes both the stream and the entry. The
   * caller hands over ownership of in.
   */
  private static void zipFile(ZipOutputStream out, InputStream in,
      String path) throws IOException {
    ZipEntry entry = new ZipEntry(path);
    out.putNextEntry(entry);
    
    Helper.streamFile(in, out);
    in.close();
    out.closeEntry();
  }
  
  /**
   * Holds the form values captured when the button was pressed, so later edits to the form do not
   * affect a build in progress.
   */
  private class MakeWAR implements Runnable {
    String warName;
    String xmlDocument;
    String xmlSchema;
    boolean bundle;
    JPanel glassPane;
    JProgressBar bar;
    
    private MakeWAR(String name, String document, String schema, boolean bundle) {
      this.warName = name;
      this.xmlDocument = document;
      this.xmlSchema = schema;
      this.bundle = bundle;
      bar = new JProgressBar(0, APPROXIMATE_NUMBER_OF_FILES);
      bar.setStringPainted(true);
      bar.setString("Generating " + name + ".war");
      glassPane = new JPanel(new BorderLayout());
      glassPane.add(bar, BorderLayout.CENTER);
      glassPane.add(Box.createGlue(), BorderLayout.NORTH);
      glassPane.add(Box.createGlue(), BorderLayout.SOUTH);
      glassPane.add(Box.createGlue(), BorderLayout.EAST);
      glassPane.add(Box.createGlue(), BorderLayout.WEST);
      frame.setGlassPane(glassPane);
      glassPane.setVisible(true);
    }
    
    /**
     * The worker thread must not touch the bar directly, so each increment is posted to the Swing
     * event thread.
     */
    private void updateProgress() {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          bar.setValue(bar.getValue() + 1);
        }
      });
    }
    
    private void finish() {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          glassPane.setVisible(false);
        }
      });
    }
    
    /**
     * dorun catches every Exception itself. finish therefore hides the bar after success, an
     * error, or a declined overwrite.
     */
    public void run() {
      dorun();
      finish();
    }
    
    public void dorun() {
      // The archive is created relative to the working directory; a name of "unknown" gives
      // unknown.war.
      String name = warName + ".war";
      try {
        File f = new File(name);
        if (f.exists()) {
          String text="<html>${file} already exists.<br> " +
              " Overwrite?</html>";
          // quoteReplacement keeps backslashes and dollar signs in the path from being read as
          // group references.
          text = text.replaceAll("\\$\\{file\\}", Matcher.quoteReplacement(f.getAbsolutePath()));
          text = text.replaceAll("\\$\\{name\\}", name);
          int op = JOptionPane.showConfirmDialog(
              Install.this,
              text,
              "Overwrite File",
              JOptionPane.YES_NO_OPTION);
          // Any answer other than Yes, including closing the dialog, leaves the existing file
          // untouched.
          if (JOptionPane.YES_OPTION != op) {
            return;
          }
          f.delete();
        }
        f.createNewFile();
        
        URL docFile; 
        // The text is tried as a URL first. A plain path such as /data/doc.xml has no protocol, so
        // it falls back to file:/data/doc.xml.
        try {
          docFile = new URL(xmlDocument);
        } catch (MalformedURLException d) {
          File df = new File(xmlDocument);
          docFile = df.toURI().toURL();
        }
        
        URL schemaFile ;
        try {
          // An empty schema field means there is no schema, and schemaFile stays null through the
          // rest of the build.
          if(xmlSchema.length() == 0) {
            schemaFile =  null;
          } else {
             schemaFile = new URL(xmlSchema);
          }
        } catch (MalformedURLException d) {
          File sf = new File(xmlSchema);
          schemaFile = sf.toURI().toURL();
        }
        // WebContent is resolved from the working directory, and its contents go to the root of
        // the archive. If it is not a directory, nothing is added from it.
        File webContent = new File("WebContent");
        
        
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
        zip(out, webContent, "");
        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().newDocument();
        
        Element root = doc.createElement("Wix");
        doc.appendChild(root);
        
        Element docElement = doc.createElement("Document");
        Element schemaElement = doc.createElement("Schema");
        // When bundled, files.xml records bare names that XQueryEngine.getEngine cannot parse as
        // URLs, so it looks them up on the class path under WEB-INF/classes.
        if (bundle) {
          String docDest = "WEB-INF/classes/document.xml";
          zipFile(out, docFile.openStream(), docDest);
          docElement.appendChild(doc.createTextNode("document.xml"));
          
          if (schemaFile != null) {
            String schemaDest = "WEB-INF/classes/schema.xsd";
            zipFile(out, schemaFile.openStream(), schemaDest);
            schemaElement.appendChild(doc.createTextNode("schema.xsd"));
          } else {
            // An empty Schema text makes XQuery.SCHEMA empty on the server, so the engine has no
            // schema and the Schema servlet answers 404.
            schemaElement.appendChild(doc.createTextNode(""));
          }
        } else {
          // When not bundled, absolute URL strings are recorded, so the server must be able to
          // reach these same locations.
          docElement.appendChild(doc.createTextNode(docFile.toExternalForm()));
          schemaElement.appendChild(doc.createTextNode(schemaFile == null ? "" : schemaFile.toExternalForm()));
        }
        
        // XQuery finds children by element name, so the order of Schema and Document does not
        // matter.
        root.appendChild(schemaElement);
        root.appendChild(docElement);
        
        // This path must match the place where XQuery.class.getResource("files.xml") looks, or the
        // deployed service starts with empty paths.
        ZipEntry xmlZip = new ZipEntry("WEB-INF/classes/edu/washington/biostr/sig/files.xml");
        out.putNextEntry(xmlZip);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // An identity transform serializes the DOM straight into the open zip entry.
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        out.closeEntry();
        
        out.flush();
        out.close();
        
        String text="<html>Finished, you can now deploy:<br>" +
            "${file}<br><br><i>For more information on deploying, " +
                "please see your servlet container's documentation.</i></html>";
        text = text.replaceAll("\\$\\{file\\}", Matcher.quoteReplacement(f.getAbsolutePath()));
        text = text.replaceAll("\\$\\{name\\}", name);
        
        JOptionPane.showMessageDialog(Install.this, text, "Done", 
            JOptionPane.INFORMATION_MESSAGE);
      } catch (Exception e1) {
        String text="<html><font color='red'>Error: ${error}</font></html>";
        // String.valueOf turns a null message into the text "null", so quoteReplacement never
        // receives null.
        text = text.replaceAll("\\$\\{error\\}", Matcher.quoteReplacement(String.valueOf(e1.getLocalizedMessage())));
        text = text.replaceAll("\\$\\{name\\}", name);
        
        JOptionPane.showMessageDialog(Install.this, text, "Error", 
            JOptionPane.ERROR_MESSAGE);
        e1.printStackTrace();
      }
    }
    
    /**
     * Walks the directory depth-first. Each subdirectory gets its own entry ending in "/" and
     * prefixes its children's paths; for example, WebContent/WEB-INF/web.xml becomes
     * WEB-INF/web.xml. Only regular files advance the progress bar.
     */
    private void zip(ZipOutputStream out, File file, String dir) throws IOException {
      if (file.isDirectory()) {
        File [] files = file.listFiles();
        for (File f : files) {
          if (f.isDirectory())  {
            ZipEntry entry = new ZipEntry(dir + f.getName() + "/");
            out.putNextEntry(entry);
            out.closeEntry();
            zip(out, f, dir + f.getName() + "/");
          } else {
            InputStream in = new FileInputStream(f);
            zipFile(out, in, dir + f.getName());
            updateProgress();
          }
        }
      }
    }
    
  }

  /**
   * All three callbacks apply the same rule: the button is enabled exactly when the document field
   * is non-empty.
   */
  public void changedUpdate(DocumentEvent e) {
    makeWar.setEnabled(document.getText().length() >0);
  }

  public void insertUpdate(DocumentEvent e) {
    makeWar.setEnabled(document.getText().length() >0);
  }

  public void removeUpdate(DocumentEvent e) {
    makeWar.setEnabled(document.getText().length() >0);
  }

}
