package scripting;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * A Data class to store a scripting plugin menu item.
 * Two types are possible; execution or evaluation.
 * Convenient for XML serialisation.
 */
public class ScriptingItem implements Serializable {

  /** "Execute" mode (def). */
  public final static int EXECUTE = 0;
  /** "Evaluate" mode. */
  public final static int EVALUATE = 1;

  /** Label in the menu */
  String label = "";
  /** A description */
  String description = "";
  /** A set of keystrokes that can trigger this entry */
  String keystroke = "";
  /** The url of an image representing this entry */
  String imageURL;
  /** The script to execute or evaluate */
  String script = "";
  /** Indicates if the executable should ask to save the
      documents first. */
  boolean saveDocumentsFirst = false;
  /** Indicates if this item should be added to the toolbar*/
  boolean addToToolBar = false;
  /** Indicates whether the plugin is executed or just evaluated*/
  int mode = EXECUTE;

  /***********************************************************
   * SETTERS AND GETTERS
   ***********************************************************/

  public void setLabel(String label) { this.label = label; }
  public String getLabel() { return label; }
  public void setDescription(String description) { this.description = description; }
  public String getDescription() { return description; }
  public void setKeystroke(String keystroke) { this.keystroke = keystroke; }
  public String getKeystroke() { return keystroke; }
  public void setImageURL(String imageURL) { this.imageURL = imageURL; }
  public String getImageURL() { return imageURL; }
  public void setScript(String script) { this.script = script; }
  public String getScript() { return script; }
  public void setSaveDocumentsFirst(boolean saveDocumentsFirst)
                              { this.saveDocumentsFirst = saveDocumentsFirst; }
  public boolean isSaveDocumentsFirst() { return saveDocumentsFirst; }
  public void setAddToToolBar(boolean addToToolBar)
                                     { this.addToToolBar = addToToolBar; }
  public boolean isAddToToolBar() { return addToToolBar; }
  public int getMode() { return mode; }
  public void setMode(int mode) { this.mode = mode; }
  /**
   * The label is the text shown wherever the item is displayed through toString.
   */
  public String toString() { return label; }

  /***********************************************************
   * XML READ WRITE
   ***********************************************************/

  /**
   *  Convert this to XML attribute list. Needed for XML document
   *  serialisation.
   */
  public void addAttributes(AttributeListImpl attributes)
  {
    // The attribute names must match the ones readAttributes looks up, all in lower case.
    attributes.addAttribute("label", "CDATA", getLabel());
    attributes.addAttribute("description", "CDATA", getDescription());
    attributes.addAttribute("keystroke", "CDATA", getKeystroke());
    attributes.addAttribute("imageurl", "CDATA", getImageURL());
    attributes.addAttribute("script", "CDATA", getScript());
    // Mode is written as a decimal string, so EVALUATE becomes "1". That is the form
    // readAttributes parses back.
    attributes.addAttribute("mode", "CDATA", Integer.toString(getMode()));
    // Booleans are written as "true" or "false", which Boolean.valueOf in readAttributes reads
    // back.
    attributes.addAttribute("savedocumentsfirst", "CDATA", Boolean.toString(isSaveDocumentsFirst()));
    attributes.addAttribute("addtotoolbar", "CDATA", Boolean.toString(isAddToToolBar()));
  }

  /**
   *  Read this plugin item from an XML document
   */
  public void readAttributes(Attributes attributes)
  {
    // An absent attribute makes the field null, replacing its "" default.
    this.setLabel(attributes.getValue("label"));
    this.setDescription(attributes.getValue("description"));
    this.setKeystroke(attributes.getValue("keystroke"));
    this.setImageURL(attributes.getValue("imageurl"));
    this.setScript(attributes.getValue("script"));
    // The "mode" attribute must be present and hold a decimal integer, such as "1" for EVALUATE;
    // otherwise Integer.valueOf throws NumberFormatException.
    this.setMode(Integer.valueOf(attributes.getValue("mode")).intValue());
    // A missing value or anything other than "true" (case ignored) reads as false.
    this.setSaveDocumentsFirst(Boolean.valueOf(attributes.getValue("savedocumentsfirst")).booleanValue());
    this.setAddToToolBar(Boolean.valueOf(attributes.getValue("addtotoolbar")).booleanValue());
  }
}
