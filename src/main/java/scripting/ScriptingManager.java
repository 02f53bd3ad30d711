/*
 * Manages user-defined scripting items for an XML editor: it reads their definitions from the
 * plugin's ini XML stream, turns each one into an action bound to keystrokes, menu entries and
 * toolbar buttons, and runs their scripts through the editor's scripting support.
 * loadScriptingItems parses scriptingitem elements into a Vector, and registerScriptingItems wraps
 * them in containers that pair each item with its action. The menu and toolbar methods read that
 * container array, so they do nothing until registration has run. saveScriptingItems writes the
 * list back and asks the plugin to rebuild its toolbar and menu. While a script runs, the
 * manager's output handler is attached to the scripting support, and a shared busy flag stops a
 * second item action from starting while a worker thread is running.
 */
package scripting;

import com.lunatech.share.plugin.XMLPane;
import com.lunatech.share.scripting.OutputHandler;
import com.lunatech.share.scripting.ScriptingSupport;
import com.lunatech.share.url.FileInfo;
import com.lunatech.xmleditor.plugin.XMLEditor;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.DefaultHandler;

public class ScriptingManager {
    // - S T A T I C   M E M B E R S
    static ScriptingPlugin plugin;

    // - M E M B E R S
    // the editor
    XMLEditor editor;
    // are we busy ???
    boolean busy;
    // the items
    ScriptingItemContainer[] items;
    // the outputhandler
    OutputHandler outputHandler;

    // - C O N S T R U C T O R
    public ScriptingManager( XMLEditor editor )
    {
        // Only the editor is set here; items and outputHandler stay null until
        // registerScriptingItems and setOutputHandler are called.
        this.editor = editor;
    }

    // - S E T T E R S & G E T T E R S
    protected static void setPlugin( ScriptingPlugin plugin )
    {
        // The field is static, so every manager and both static load/save methods share this one
        // plugin; those methods dereference it, so it must be set before they run.
        ScriptingManager.plugin = plugin;
    }

    protected void setOutputHandler( OutputHandler outputHandler )
    {
        this.outputHandler = outputHandler;
    }

    protected OutputHandler getOutputHandler()
    {
        return outputHandler;
    }

    // - F I L E   O P E R A T I O N S
    public String loadScript( FileInfo fi )
    {
        // Reads line by line and appends "\n" after each line, so line endings are normalised and
        // non-empty text always ends with a newline: "a\r\nb" becomes "a\nb\n". On a null stream
        // or any exception it returns whatever was read, possibly an empty string, and reports
        // only to stderr.
        StringBuffer result = new StringBuffer();
        try ( InputStream is = editor.getInputStream( fi ) ) {
            if ( is != null ) {
                // No charset is given, so the platform default encoding decodes the script, the
                // same encoding saveScript uses to write it.
                BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
                String line;
                while ( (line = reader.readLine()) != null ) {
                    result.append( line );
                    result.append( "\n" );
                }
            }
        }
        catch ( Exception e ) {
            System.err.println( "Exception in loadScript " + e );
        }
        return result.toString();
    }

    public void saveScript( FileInfo fi, String script )
    {
        // Failures are only printed, so the caller cannot tell whether the script was written.
        try ( OutputStream os = editor.getOutputStream( fi ) ) {
            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( os ) );
            writer.write( script );
            writer.flush();
            writer.close();
         }
        catch ( Exception e ) {
            System.err.println( "Exception in saveScript " + e );
        }
    }



    // - P U B L I C   M E T H O D S
    public Vector getRegisteredLanguages()
    {
        return editor.getScriptingSupport().getRegisteredLanguages();
    }

    public String getLanguage( String systemId )
    {
        return editor.getScriptingSupport().getLanguage( systemId );
    }


    public void registerScriptingItems( Vector items )
    {
        // Each element must be a ScriptingItem; any other type makes the cast throw, and that
        // exception is not caught here.
        ScriptingItem[] result = new ScriptingItem[ items.size() ];
        int index = 0;
        Enumeration e = items.elements();
        while ( e.hasMoreElements() ) {
            result[ index++ ] = (ScriptingItem)e.nextElement();
        }
        registerScriptingItems( result );
    }



    public void registerScriptingItems( ScriptingItem[] items )
    {
        // A null array leaves the previous registration untouched.
        if ( items == null ) {
            return;
        }
        // The old array is replaced without unregistering its keystrokes, and
        // unregisterScriptingItems only reaches the current array.
        this.items = new ScriptingItemContainer[ items.length ];
        for ( int i=0; i < items.length; i++ ) {
            this.items[ i ] = new ScriptingItemContainer();
            this.items[ i ].item = items[ i ];
            // An action is built for every item, even one without a keystroke, so the menu and
            // toolbar can still use it.
            this.items[ i ].action = new ScriptingAction( this, items[ i ] );
            try {
                // KeyStroke.getKeyStroke returns null for a string it cannot parse, so a badly
                // formatted keystroke is skipped rather than registered; "control S" parses.
                KeyStroke keyStroke = getKeyStroke( items[ i ].getKeystroke() );
                if (keyStroke != null) {
                    // The name passed is the item's label, because ScriptingAction.getValue
                    // answers NAME with it.
                    editor.registerAction( this.items[ i ].action,
                                       (String)(this.items[ i ].action.getValue( javax.swing.Action.NAME )), 
                                       keyStroke );
                }
            }
            catch ( Throwable tc ) {
                // Catching Throwable per item lets the remaining items register; the failed
                // container stays in the array, so the menu and toolbar still offer it.
                System.err.println( "Exception in registerScriptingItems: " + tc );
                dumpItem( this.items[ i ].item );
                tc.printStackTrace();
            }
        }
    }

    public void unregisterScriptingItems()
    {
        // The array is not cleared afterwards, so the menu and toolbar methods still see these
        // items.
        if ( items == null ) {
            return;
        }
        for ( int i=0; i < items.length; i++ ) {
            try {
                // The keystroke is recomputed from each item's current string, which has to match
                // the one used at registration for the binding to be removed.
                KeyStroke keyStroke = getKeyStroke( items[ i ].item.getKeystroke() );
                if (keyStroke != null) {
                    editor.unregisterAction( items[ i ].action,
                                       (String)(items[ i ].action.getValue( javax.swing.Action.NAME )),
                                       keyStroke );
                }
            }
            catch ( Throwable tc ) {
                System.err.println( "Exception in unregisterScriptingItems: " + tc );
                dumpItem( items[ i ].item );
                tc.printStackTrace();
            }
        }
    }

    public void addScriptingItemsToMenu( javax.swing.JMenu menu )
    {
        if ( menu == null || items == null ) {
            return;
        }
        for ( int i=0; i < items.length; i++ ) {
            // The menu item shares the container's action with the keystroke binding, so both
            // paths go through the same busy check.
            JMenuItem menuItem = new JMenuItem( items[ i ].item.getLabel() );
            menuItem.addActionListener( items[ i ].action );
            menuItem.setToolTipText( items[ i ].item.getDescription() );
            try {
                KeyStroke keyStroke = getKeyStroke( items[i].item.getKeystroke() );
                if (keyStroke != null) menuItem.setAccelerator( keyStroke );
                // The add sits inside the try, so an item whose keystroke lookup throws is left
                // out of the menu.
                menu.add( menuItem );
            }
            catch ( Throwable tc ) {
                System.err.println( "Exception in addScriptingItemsToMenu: " + tc );
                dumpItem( items[ i ].item );
                tc.printStackTrace();
            }
        }
    }
    
    public void addScriptingItemsToToolBar( javax.swing.JToolBar toolbar )
    {
        if ( toolbar == null || items == null ) {
            return;
        }
        for ( int i=0; i < items.length; i++ ) {
            if ( items[ i ].item.isAddToToolBar() ) {
                try {
                    ImageIcon ii = null;
                    // The image path is first tried as a class resource relative to this class's
                    // package (a leading "/" makes it relative to the classpath root), then as an
                    // absolute URL. A plain path that is neither throws, is caught, and the item
                    // falls back to a text button.
                    if ( items[i].item.getImageURL() != null && items[i].item.getImageURL().length() > 0 ) {
                        try {
                            URL url = ScriptingManager.class.getResource( items[i].item.getImageURL() );
                            if ( url == null ) {
                                url = new URL( items[i].item.getImageURL() );
                            }
                            if ( url != null ) {
                                ii = new ImageIcon( url );
                            }
                        }
                        catch ( Exception e ) {
                            System.err.println( "Exception while loading image " + items[i].item.getImageURL() + " " + e );
                        }
                    }
                   
                    javax.swing.JButton button;
                    if ( ii != null ) {
                        // An icon button is centred vertically in the toolbar and given 1-pixel
                        // margins.
                        button = new javax.swing.JButton(ii) {
                            public float getAlignmentY() {
                                return 0.5f;
                            }
                        };
                        button.setMargin( new Insets( 1, 1, 1, 1 ) );
                    } else {
                        // A text button shows its label in a bold copy of its current font; the
                        // override rebuilds it on each call, so font changes stay bold.
                        button = new javax.swing.JButton(items[i].item.getLabel()) {
                            public Font getFont() {
                                Font f = super.getFont();
                                if ( f != null ) {
                                    return new Font( f.getName(), Font.BOLD, f.getSize() );
                                }
                                return null;
                            }
                        };
                    }
                    // Clicking the button does not take keyboard focus away from the editor.
                    button.setRequestFocusEnabled(false);
                    button.addActionListener( items[i].action );
                    KeyStroke keyStroke = getKeyStroke( items[i].item.getKeystroke() );
                    if ( keyStroke != null ) {
                        // For "control S" on an English locale the tooltip becomes "description (
                        // Ctrl - S )".
                        String key = KeyEvent.getKeyModifiersText(keyStroke.getModifiers()) + " - " +
                                     KeyEvent.getKeyText( keyStroke.getKeyCode() );
                        button.setToolTipText( items[i].item.getDescription() + " ( " + key + " )" );
                    } else {
                        button.setToolTipText( items[i].item.getDescription() );
                    }
                    toolbar.add( button );
                }
                catch ( Throwable tc ) {
                    System.err.println( "Exception in addScriptingItemsToToolBar: " + tc );
                    dumpItem( items[ i ].item );
                    tc.printStackTrace();
                }
            }
        }
    }

    /**
     * Prints the four item properties used while registering, so a failure can be traced to the
     * item that caused it.
     */
    protected void dumpItem( ScriptingItem item )
    {
            System.err.println( "  label       : " + item.getLabel() );
            System.err.println( "  description : " + item.getDescription() );
            System.err.println( "  imageURL    : " + item.getImageURL() );
            System.err.println( "  keyStroke   : " + item.getKeystroke() );
    }

    // - B U S Y  S U P P O R T
    protected synchronized void setBusy( boolean busy )
    {
        // Synchronized so that the worker thread clearing the flag is seen by the event thread
        // that checks it.
        this.busy = busy;
    }

    protected synchronized boolean isBusy()
    {
        return busy;
    }

    // - I T E M   L O A D
    public static Vector loadScriptingItems()
    {
        // Final so the anonymous handler can add to it.
        final Vector result = new Vector();
        try ( InputStream is = plugin.getIniInputStream() ) {
            InputSource inputSource = new InputSource( is );
            SAXParser parser = new SAXParser();
            // Validation, DTD grammar loading and external entities are switched off, so the file
            // is parsed on its own without fetching anything it references.
            parser.setFeature( "http://xml.org/sax/features/validation", false);
            parser.setFeature( "http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            parser.setFeature( "http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
            parser.setContentHandler( new DefaultHandler()  {
                    public void startElement( String namespaceURI, String localName, String qName, Attributes attributes )
                    {
                        // Matching is on the qualified name only; the root and any other elements
                        // are ignored, and items are collected in document order wherever they are
                        // nested.
                        if ( qName.equals( "scriptingitem" ) ) {
                            ScriptingItem item = new ScriptingItem();
                            item.readAttributes( attributes );
                            result.addElement( item );
                        }
                    }
            });
            parser.parse( inputSource );
           }   
            catch ( Exception e ) {
                // Items parsed before an error are still returned, so a broken file can yield a
                // partial list.
                System.err.println( "Exception in ScriptingManager.loadScriptingItems: " + e );
            }
        return result;
    }

    // - I T E M   S A V E
    public static void saveScriptingItems( Vector items )
    {   
        try ( OutputStream os = plugin.getIniOutputStream() ) {
            OutputFormat format = new OutputFormat();
            format.setIndenting(true);
            format.setEncoding("UTF-8");
            XMLSerializer serializer = new XMLSerializer( os, format );
            // One attribute list is reused: the root element gets it while still empty, and it is
            // cleared before each item so attributes do not pile up.
            AttributeListImpl atts = new AttributeListImpl();
            serializer.startDocument();
            serializer.startElement( "scriptingitems", atts );
            Enumeration e = items.elements();
            while( e.hasMoreElements() ) {
                ScriptingItem item = (ScriptingItem)e.nextElement();
                atts.clear();
                item.addAttributes( atts );
                serializer.startElement( "scriptingitem", atts );
                serializer.endElement( "scriptingitem" );
            }
            serializer.endElement( "scriptingitems" );
            serializer.endDocument();
        }
        catch ( Exception e ) {
            System.err.println( "Serialization error in ScriptingManager.saveScriptingItems: " + e );
        }
        // This call sits outside the try, so the toolbar and menu are rebuilt even if writing
        // failed.
        plugin.setupToolbarAndMenu();
    }

    // - S C R I P T   E V A L U A T I O N
    public Object evaluateScript( Object script, String language )
    {
        // The output handler is attached only for this call and removed in finally; ss stays null
        // only if getScriptingSupport threw. A null return can mean either a null result or an
        // error.
        ScriptingSupport ss = null;
        Object result = null;
        try {
            ss = editor.getScriptingSupport();
            ss.addOutputHandler( getOutputHandler() );
            result = ss.evaluateScript( script, language );
        }
        catch ( Exception e ) {
            System.err.println( "Exception in evaluateScript: " + e );
        }
        finally {
            if ( ss != null ) {
                ss.removeOutputHandler( getOutputHandler() );
            }
        }
        return result;
    }

    public void executeScript( Object script, String language )
    {
        // Same handler attach-and-remove pattern as evaluateScript, but with no result.
        ScriptingSupport ss = null;
        try {
            ss = editor.getScriptingSupport();
            ss.addOutputHandler( getOutputHandler() );
            ss.executeScript( script, language );
        }
        catch ( Exception e ) {
            System.err.println( "Exception in executeScript: " + e );
        }
        finally {
            if ( ss != null ) {
                ss.removeOutputHandler( getOutputHandler() );
            }
        }
    }

    // - M I S C    m e t h o d s
    KeyStroke getKeyStroke( String keystroke )
    {
        // Returns null both for a null string and for one KeyStroke cannot parse.
        if (keystroke == null) return null;
        return KeyStroke.getKeyStroke( keystroke );
    }
        
    static String toString( KeyStroke keyStroke )
    {
        // A null keystroke gives an empty string.
        if ( keyStroke == null  ) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        int modifiers = keyStroke.getModifiers();
        // Modifiers are written in a fixed order (alt, shift, control, meta) before the key text,
        // so control+shift+F5 becomes "shift control F5".
        if ( ( modifiers & InputEvent.ALT_MASK ) != 0 ) {
            buffer.append( "alt " );
        }
        if ( ( modifiers & InputEvent.SHIFT_MASK ) != 0 ) {
            buffer.append( "shift " );
        }
        if ( ( modifiers & InputEvent.CTRL_MASK ) != 0 ) {
            buffer.append( "control " );
        }
        if ( ( modifiers & InputEvent.META_MASK ) != 0 ) {
            buffer.append( "meta " );
        }
        buffer.append( KeyEvent.getKeyText( keyStroke.getKeyCode() ) );
        return buffer.toString();
    }

    // - C L A S S   Script       F i l e I n f o 
    class ScriptFileInfo implements FileInfo {
        String systemId;
        
        ScriptFileInfo( String systemId )
        {
            this.systemId = systemId;
        } 
        
        // FileInfo interface
        public String getSystemID()  { return systemId; }
        /**
         * Only the system id is carried; the category is fixed, setters ignore their input and the
         * other getters return null or false. That is enough for editor.getInputStream to open a
         * script.
         */
        public String getCategory()  { return "SCRIPT"; }
        public void setSystemID( String systemID )     {}
        public void setPublicID( String publicID )     {}
        public String getPublicID()                    { return null; }
        public void setWorkOnLocalCopy( boolean boo )  {}
        public boolean wantsLocalCopy()                { return false; }
        public void setSaveID( String id )             {}
        public String getSaveID()                      { return null; }
        public void setMethod( String method )         {}
        public String getMethod()                      { return null; }
        public void setCategory( String category )     {}
        public void setPresentationString( String pr ) {}
        public String getPresentationString()          { return null; }
    }
 
    // - C L A S S   ScriptingAction 
    static class ScriptingAction extends AbstractAction {
        // - M E M B E R S
        ScriptingItem item;
        /**
         * The manager gives access to the editor, the busy flag and the output handler.
         */
        final ScriptingManager manager;

        // - C O N S T R U C T O R
        ScriptingAction( ScriptingManager manager, ScriptingItem item )
        {
            this.manager = manager;
            this.item = item;
        }

        // - A c t i o n
        public void actionPerformed( ActionEvent e )
        {
            // A click while another script runs is dropped, not queued.
            if ( item == null || manager.isBusy() ) {
                return;
            }
            // if the flag SaveDocumentsFirst has been set then save all openened xmlpanes
            // we do this in the main program thread, the rest in our private thread
            if ( item.isSaveDocumentsFirst() ) {
                // All open panes are saved on the calling thread before the worker starts.
                Enumeration en = manager.editor.getXMLPanes();
                while ( en.hasMoreElements() ) {
                    manager.editor.saveDocument( (XMLPane)en.nextElement() );
                }
            }
            
            // Set before the worker starts and cleared in its finally, so a failing script
            // does not leave the manager busy.
            manager.setBusy( true );
            (new Thread( new Runnable() { 
                public void run()
                {
                    ScriptingSupport ss = null;
                    try {
                        // The item holds the script's system id, not its text; loadScript reads
                        // the text through ScriptFileInfo.
                        String systemId = item.getScript();
                        // ScriptFileInfo is an inner class, so it must be created through the
                        // manager instance.
                        FileInfo fi = manager.new ScriptFileInfo( systemId );
                        ss = manager.editor.getScriptingSupport();
                        ss.addOutputHandler( manager.getOutputHandler() );
                        // EVALUATE evaluates, any other mode executes
                        if ( item.getMode() == ScriptingItem.EVALUATE ) {
                            // The language is chosen from the script's system id.
                            ss.evaluateScript( manager.loadScript( fi ) , ss.getLanguage( fi.getSystemID() ) );
                        } else {
                            ss.executeScript( manager.loadScript( fi ), ss.getLanguage( fi.getSystemID() ) );
                        }
                    }
                    catch ( Exception e ) {
                        System.err.println( "Exception in ScriptingAction: " + e );
                    }
                    finally {
                        if ( ss != null ) {
                            ss.removeOutputHandler( manager.getOutputHandler() );
                        }
                        manager.setBusy( false );
                    }
                }
            } ) ).start();
        }

        public Object getValue( String key )
        {
            // The label is read on every call, so registration and unregistration use the item's
            // current label; other keys fall through to the stored values.
            if ( javax.swing.Action.NAME.equals( key )) {
                return item.getLabel();
            }
            return super.getValue( key );
        }
    }
        
    // - C L A S S   S c r i p t i n g I t e m C o n t a i n e r  
    static class ScriptingItemContainer {
        /**
         * Pairs an item with its one action, so keystroke, menu and toolbar all share the same
         * action instance.
         */
        ScriptingItem item;
        ScriptingAction action;
    }
}
