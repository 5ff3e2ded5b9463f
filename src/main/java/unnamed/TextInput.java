/*
 * Shows a one-line text value in a widget and opens a MIDP TextBox to edit it: a positive key code
 * or the fire action queues a task, and showTextBox builds the box and saves the current screen.
 * The box's OK or Cancel comes back to commandAction, which restores that screen; on OK it also
 * stores the new text, re-runs layoutContent and fires the onfire handler. layoutContent
 * normalizes and measures the text, and paintContent draws it with a blinking caret, masked in
 * password mode and right-aligned in number mode. Attributes go through string keys, with mode
 * held as a TextField constant.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Widget input element.
 * <pre>
 * &lt;input
 *   text=&quot;NAME&quot;
 *   mode=&quot;number &#124; msisdn &#124; email &#124; url &#124; password &#124; any (default)&quot;
 *   max-chars="10"
 *   title=&quot;Input&quot;
 *   ok=&quot;Ok&quot;
 *   cancel=&quot;Cancel&quot;
 *   font=&quot;font&quot;
 * /&gt;
 * </pre><p>
 *
 * Creates a MIDP TextBox when pressed.
 */

public final class TextInput extends UiComponent implements CommandListener {

   /** Default value for title attribute. */
   private static final String TITLE_MSG =
      LocaleProperties.getInstance().getProperty("MSG_INPUT_TITLE", "");

   /** Default value for ok attribute. */
   private static final String OK_MSG =
      LocaleProperties.getInstance().getProperty("MSG_INPUT_OK", "Ok");

   /** Default value for cancel attribute. */
   private static final String CANCEL_MSG =
      LocaleProperties.getInstance().getProperty("MSG_INPUT_CANCEL", "Cancel");


   /** Text content (after filtering). */
   private String text;
   /** Text width. */
   private int textWidth;
   /** Font the text is drawn with. */
   private FontAttribute font;

   /**
    * Title of the TextBox; starts as the locale default and is replaced by a "title" attribute.
    */
   private String title;

   /**
    * Label of the OK command; commandAction tells the commands apart by type, so the label only
    * changes what is displayed.
    */
   private String okLabel;

   /**
    * Label of the Cancel command; like the OK label it only affects what is displayed.
    */
   private String cancelLabel;

   /** Maximum number of chars that can be entered or <code>-1</code> for limitless. */
   private int maxChars;

   /** Defines the input mode the text box edits in. */
   private int mode;

   /** Recorded Displayable before showing up the TextBox. */
   private Displayable savedDisplayable = null;

   /**
    * Creates a new input element with the specified properties.
    * @param text Content
    * @param maxChars Maximum number of characters that can be entered
    * @param mode One of the MIDP text box modes for single-line input
    */
   public TextInput(String text, int maxChars, int mode) {
      // Goes through setText so textWidth is 0 until layoutContent measures the text.
      setText(text);
      font = FontAttribute.DEFAULT;
      // The three labels start from locale defaults read once when the class loads; createFrom and
      // setAttribute may overwrite them later.
      setAttribute("title", TITLE_MSG);
      setAttribute("ok", OK_MSG);
      setAttribute("cancel", CANCEL_MSG);
      this.maxChars = maxChars;
      this.mode = mode;
   }

   /**
    * Adds the seven keys that setAttribute and getAttribute handle here to the names gathered by
    * the superclass.
    */
   final void writeAttributes(ObjectList names) {
      super.writeAttributes(names);
      names.addKey("text");
      names.addKey("font");
      names.addKey("title");
      names.addKey("ok");
      names.addKey("cancel");
      names.addKey("max-chars");
      names.addKey("mode");
   }

   /**
    * Static and works on the element's fields directly; the screen current at this moment is kept
    * in savedDisplayable so commandAction can return to it.
    */
   static void showTextBox(TextInput e) {
      String text = e.text;
      // drop a text that is no valid number if in number mode
      if (text != null && e.mode == TextField.DECIMAL
         && (text.equals("0") || !parsePercent(text)
      )) {
         // The "0" that layoutContent stores for an empty number field is dropped here as well, so
         // the box opens empty instead of holding that placeholder; a value such as "12.5" passes
         // and is kept.
         text = null;
      }
      // A maxChars of -1 means no limit on the element, but TextBox needs a size, so 1024 is used.
      final TextBox box = new TextBox(
         e.title,
         text,
         (e.maxChars != -1 ? e.maxChars : 1024),
         e.mode);
      box.addCommand(new Command(e.okLabel, Command.OK, 1));
      box.addCommand(new Command(e.cancelLabel, Command.CANCEL, 1));
      // Both commands report to this element's commandAction.
      box.setCommandListener(e);

      Display display = Display.getDisplay(App.getApp());
      e.savedDisplayable = display.getCurrent();
      display.setCurrent(box);
   }

   public final String getTypeName() {
      return "input";
   }

   public final void setLabel(String text){
      setText(text);
   }
   public final String getLabel(){
      return text;
   }

   private void setText(String text) {
      this.text = text;
      this.textWidth = 0;
   }

   private void setAttribute(String name, String value) {
      if (name.equals("title")) {
         title = value;
      } else if (name.equals("ok")) {
         okLabel = value;
      } else if (name.equals("cancel")) {
         cancelLabel = value;
      }
   }


   /**
    * Accepts focus whenever the superclass would, and also when no calling component is given.
    */
   protected final boolean canTakeFocus(final UiComponent caller) {
      if (super.canTakeFocus(caller)) {
         return true;
      }
      if (caller == null) {
         return true;
      }
      return false;
   }
   
   /**
    * Allows one leading minus, then splits at the first dot; each non-empty side must parse as an
    * int. "-12.5" checks "12" and "5" and returns true, while "1.2.3" fails on "2.3". Empty parts
    * are not checked, so "" and "." return true, and digit runs too long for an int return false.
    */
   private static boolean parsePercent(String value) {
      // Strip a leading minus sign first
      if (value.startsWith("-")) {
         value = value.substring(1);
      }
      try {
         // Check if it is a decimal value
         int dotIx;
         if ((dotIx = value.indexOf('.')) != -1) {
            String left, right;
            if ((left = value.substring(0, dotIx)).length() > 0) {
               Integer.parseInt(left);
            }
            if ((right = value.substring(dotIx + 1)).length() > 0) {
               Integer.parseInt(right);
            }
         } else if (value.length() > 0) {
            Integer.parseInt(value);
         }
         return true;
      } catch (NumberFormatException nfe) {
      }
      return false;
   }
   

   /**
    * A null command counts as type 0, which is neither OK nor CANCEL, so nothing happens.
    */
   public final void commandAction(Command c, Displayable d) {
      // get some information about the pressed command
      int cType = 0;
      if (c != null) {
         cType = c.getCommandType();
      }
      boolean okCommand = (cType == Command.OK);
      boolean cancelCommand = (cType == Command.CANCEL);
      // only called for ok or cancel command
      if (okCommand || cancelCommand) {
         if (okCommand) {
            // get value and change text
            String text = ((TextBox)d).getString();
            // layoutContent runs with a throwaway Size so the new text is cut to maxChars, becomes
            // "0" when empty in number mode, and gets a fresh width for painting.
            setText(text);
            layoutContent(new Size((byte) 0), 0, 0);
         }
         // restore Display and clean saved value
         Display.getDisplay(App.getApp()).setCurrent(savedDisplayable);
         savedDisplayable = null;
         // If Ok has been pressed
         if (okCommand) {
            // Only OK fires the handler; Cancel just closes the box and keeps the old text.
            Handler handler = this.getEventHandler("onfire");
            if (handler != null) {
               handler.handle(this, "FIRE");
            }
         }
      }
   }

   /**
    * Key codes of zero or below go to the superclass unless they are the fire action; any positive
    * key code and the fire action queue a task that opens the input box, and the key counts as
    * consumed.
    */
   protected final boolean handleKey(int keyCode, int type, boolean repeat) {
      if (keyCode <= 0 && type != Canvas.FIRE) {
         return super.handleKey(keyCode, type, repeat);
      }
      TaskQueue.submit(new ShowTextBoxTask(this));
      return true;
   }

   /**
    * Returns the inverse of the incoming flag.
    */
   protected final boolean computeFlag(boolean flag) {
      return !flag;
   }

   /**
    * With the flag set the width is one font height; otherwise it is zero.
    */
   protected final int computeWidth(final int width, final int parentWidth, final boolean flag) {
      if (flag) {
          return font.getFontImpl().getHeight();
      }
      return 0;
   }

   /**
    * With the flag set the height is one font height; otherwise the parent's height is passed
    * through.
    */
   protected final int computeHeight(final int parentHeight, final int width, final boolean flag) {
      if (flag) {
          return font.getFontImpl().getHeight();
      }
      return parentHeight;
   }

   final int getCacheMask() {
      return 2147418112;
   }

   /**
    * Apply content layout of the input element.
    */
   protected final void layoutContent
         (Size preferredSize, int maxWidth, int fitHint) {
      // With maxChars 3, the text "abcdef" is stored as "abc". A null or empty text becomes "0" in
      // number mode; in other modes null stays null and "" stays "".
      String value = text;
      if (value != null && value.length() > 0) {
         if (maxChars != -1 && value.length() > maxChars) {
            value = value.substring(0, maxChars);
         }
      } else if (mode == TextField.DECIMAL) {
         value = "0";
      }
      text = value;

      value = text;
      // In password mode the width is measured on the star mask, the same string paintContent
      // draws, so the caret lands after the stars.
      if (value != null && mode == TextField.PASSWORD) {
         // Scramble text to handle TextField.PASSWORD mode
         value = maskText(value);
      }

      FontImpl f = font.getFontImpl();
      textWidth = (value != null ? f.stringWidth(value): 0);
      // The element takes the full offered width and the height of one line of its font.
      preferredSize.width = maxWidth;
      preferredSize.height = f.getHeight();
   }

   /** Replaces all characters in the specified string by the star character
    * and returns the resulting string for masking the private content. */
   private static String maskText(String str) {
      char[] chars = new char[str.length()];
      for (int i=0; i<chars.length; i++) {
         chars[i] = '*';
      }
      return new String(chars);
   }

   public final int getClipMode() {
      return -1;
   }

   protected final void paintContent(Graphics g,int x,int y,int width,int height){
      int textX = x;
      // Number mode right-aligns, so textX becomes x + width - textWidth - 2. With width 100 and
      // textWidth 30 the text starts at x + 68 and the caret sits at x + 99, the last column.
      if (mode == TextField.DECIMAL) {
         textX += (width - 1) - (textWidth + 1);
      }
      boolean hasFocus = hasFocus();
      // blinking caret while focused
      if (hasFocus && App.currentTimeMillis() % 1000L >= 500L){
         g.setColor(font.getFocusColor());
         g.drawLine(textX + textWidth + 1, y,
                              textX + textWidth + 1, y + font.getFontImpl().getBaseline());
      }
      if (text != null){
         String s = text;
         if (mode == TextField.PASSWORD) {
            s = maskText(s);
         }
         font.drawText(g, s, textX, y, -1, hasFocus, false);
      }
   }

   /**
    * Maps the mode attribute text to a TextField constant; any other string, including a different
    * letter case, throws IllegalArgumentException.
    */
   private static int parseInputMode(String value) {
      if (value.equals("any")) {
         return TextField.ANY;
      } else if (value.equals("number")) {
         return TextField.DECIMAL;
      } else if (value.equals("msisdn")) {
         return TextField.PHONENUMBER;
      } else if (value.equals("password")) {
         return TextField.PASSWORD;
      } else if (value.equals("email")) {
         return TextField.EMAILADDR;
      } else if (value.equals("url")) {
         return TextField.URL;
      } else {
         throw new IllegalArgumentException("Invalid input mode (" + value + ")");
      }
   }

   /**
    * The (String) casts below make Java pick the private setAttribute(String, String) overload for
    * the three labels instead of calling this method again; a non-String value there throws
    * ClassCastException. Keys not handled here go to the superclass.
    */
   public final void setAttribute(String key, Object obj) {
      if (key.equals("text")) {
         setText((String)obj);
      } else if (key.equals("font")) {
         font = (FontAttribute)obj;
      } else if (key.equals("title") || key.equals("ok") 
            || key.equals("cancel")) {
         setAttribute(key, (String)obj);
      } else if (key.equals("max-chars")) {
         // The new limit takes effect the next time layoutContent runs, which is when text is cut.
         maxChars = Attribute.toInt(obj);
      } else if (key.equals("mode")) {
         mode = parseInputMode((String)obj);
      } else {
         super.setAttribute(key, obj);
      }
   }

   public final Object getAttribute(String key) {
      Object rv = null;
      if (key.equals("text")) {
         rv = text;
      } else if (key.equals("font")){
         rv = font;
      } else if (key.equals("title") || key.equals("ok") 
            || key.equals("cancel")) {
         if (key.equals("title")) {
            rv =  this.title; 
         } else if (key.equals("ok")) {
            rv =  this.okLabel;
         } else if (key.equals("cancel")) {
            rv =  this.cancelLabel;
         } else  {
            rv =  null;
         }
      } else if (key.equals("max-chars")) {
         rv = Attribute.fromInt(maxChars);
      } else if (key.equals("mode")) {
         // Reverses parseInputMode; any constant not listed is reported as "any".
         switch (mode) {
         case TextField.EMAILADDR:
            rv = "email";
            break;
         case TextField.PHONENUMBER:
            rv = "msisdn";
            break;
         case TextField.URL:
            rv = "url";
            break;
         case TextField.DECIMAL:
            rv = "number";
            break;
         case TextField.PASSWORD:
            rv = "password";
            break;
         case TextField.ANY:
         default:
            rv = "any";
         }
      } else {
         rv = super.getAttribute(key);
      }
      return rv;
   }

   /**
    * Builds a new TextInput from parsed attributes, apart from this instance's own state. Text,
    * max-chars (default -1) and mode (default any; invalid values throw) go to the constructor,
    * and font and labels replace the defaults only when present.
    */
   final Attribute createFrom(final AttributeSource attributes) {
      String text = attributes.getString("text", null);
      final int maxChars = attributes.getInt("max-chars", -1);
      final String smode = attributes.getString("mode", null);
      final int mode = (smode == null ? TextField.ANY : parseInputMode(smode));
      final TextInput input = new TextInput(text, maxChars, mode);
      // The font and label settings below run after applyAttributes, so where present they have
      // the last word.
      applyAttributes(input, attributes);
      final FontAttribute font = (FontAttribute)attributes.getReference("font", null);
      if (font != null) {
         input.font = font;
      }
      
      final String title = attributes.getString("title", null);
      if (title != null) {
         input.setAttribute("title", title);
      }

      final String ok = attributes.getString("ok", null);
      if (ok != null) {
         input.setAttribute("ok", ok);
      }

      final String cancel = attributes.getString("cancel", null);
      if (cancel != null) {
         input.setAttribute("cancel", cancel);
      }
  
      return input;
   }
}
