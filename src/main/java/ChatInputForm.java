import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChatInputForm extends Form implements CommandListener {

    int index = 0;
    boolean active;
    /**
     * Text from the "(x:...)" option, placed before the input when it is sent.
     */
    private String prefix;
    private boolean numeric;
    private Command backCommand;
    private Command okCommand;
    private Command emojiCommand;
    /**
     * -1 when no picker is set up; otherwise the face insertFace writes, where values below 18
     * pick a faceNames entry and larger ones become "face" plus faceIndex minus 18.
     */
    int faceIndex;
    private boolean mentionEnabled;
    /**
     * Prompt after brace and escape stripping; numeric input that fails the check rebuilds the
     * screen from this.
     */
    private String template;
    /**
     * Unstripped prompt as last passed to buildForm; the back command rebuilds from it.
     */
    private String rawText;
    private ShortcutCanvas emojiPicker;
    private boolean useTextBox;
    private TextField[] fields;
    private boolean ready;
    private Command insertCommand;
    /**
     * The screen buildForm last showed; commandAction ignores events from any other displayable.
     */
    Displayable currentScreen;
    /**
     * Exclusive upper bound for N in a "faceN" token accepted by sanitizeEmoji.
     */
    static int faceCount = 54;

    public ChatInputForm() {
        super(null);
        if (Display2.font.stringWidth("按数字键选择") + 4 > 100) {
            Display2.font.stringWidth("按数字键选择");
        }

        this.faceIndex = -1;
        this.numeric = false;
        this.ready = false;
        this.active = true;
        this.insertCommand = new Command("插入", Command.OK, 1);
        this.backCommand = new Command("返回输入", Command.BACK, 2);
        this.okCommand = new Command("确定", Command.OK, 1);
        this.emojiCommand = new Command("表情", Command.BACK, 2);
        this.getWidth();
        this.getHeight();
        this.prefix = "";
        Display2.pendingInput = null;
    }

    /**
     * Needs a '>' and at least seven characters; the header before '>' carries the options, and
     * the rest carries the labels.
     */
    public final void buildForm(String text) {
        this.rawText = text;
        String source = this.rawText;
        boolean inBraces = false;
        int headerEnd = source.indexOf(">");
        String header = source.substring(0, headerEnd + 1);
        StringBuffer body = new StringBuffer(source.substring(headerEnd + 1));
        char ch = 0;

        // Drop escape pairs and everything enclosed in braces from the body
        for (int pos = 0; pos < body.length(); ++pos) {
            // ESC removes itself and the character after it: the first delete shifts that
            // character into pos, the second removes it, and pos-- makes the loop recheck pos.
            if ((ch = body.charAt(pos)) == 27) {
                body.deleteCharAt(pos);
                body.deleteCharAt(pos--);
            } else if (ch == 123) {
                inBraces = true;
            } else if (ch == 125) {
                inBraces = false;
                body.deleteCharAt(pos--);
            }

            // While inside braces each character is deleted, the opening '{' included; the closing
            // '}' is deleted just above.
            if (inBraces) {
                body.deleteCharAt(pos--);
            }
        }

        source = header + body.toString();
        this.template = source;
        headerEnd = source.indexOf(62);
        int pos = 7;
        int maxLength = 32;
        this.numeric = false;
        boolean phone = false;
        int fieldCount = 0;
        // A digit at position 6 gives the number of input fields
        if ((ch = source.charAt(6)) > 48 && ch <= 57) {
            // Only '1' through '9' count, so '0' falls to the single-field case, where options
            // start one position earlier.
            fieldCount = ch - 48;
        } else {
            fieldCount = 1;
            pos = 6;
        }

        this.fields = new TextField[fieldCount];

        for (int i = 0; i < this.fields.length; ++i) {
            this.fields[i] = new TextField("", "", 500, TextField.ANY);
        }

        String title = "";
        String footer = null;

        // Parse the "(...)" options that precede the '>' marker
        while (pos >= 0 && pos < headerEnd) {
            if (source.startsWith("(x:", pos)) {
                this.prefix = source.substring(pos + 3, source.indexOf(41, pos));
            } else if (source.startsWith("(t:", pos)) {
                title = source.substring(pos + 3, source.indexOf(41, pos));
            } else if (source.startsWith("(@)", pos)) {
                this.mentionEnabled = true;
            } else if (source.startsWith("(num", pos)) {
                // The constraint applies to the field chosen by an optional "-N".
                this.fields[parseFieldIndex(source, pos)].setConstraints(TextField.NUMERIC);
                this.numeric = true;
            } else if (source.startsWith("(phone", pos)) {
                this.fields[parseFieldIndex(source, pos)].setConstraints(TextField.PHONENUMBER);
                phone = true;
            } else if (source.startsWith("(box)", pos)) {
                this.useTextBox = true;
            } else if (source.startsWith("(", pos)) {
                int end;
                // The size number ends at '-' only when that '-' lies before this option's ')'.
                if ((end = source.indexOf('-', pos)) < 0 || end > source.indexOf(')', pos)) {
                    end = source.indexOf(')', pos);
                }

                String size = source.substring(pos + 1, end);
                int maxSize = Integer.parseInt(size);
                this.fields[parseFieldIndex(source, pos)].setMaxSize(maxSize);
                maxLength = maxSize;
            }

            pos = source.indexOf(')', pos) + 1;
        }

        if (!this.useTextBox) {
            if ((pos = source.indexOf('\u001f', headerEnd)) > 0) {
                footer = source.substring(pos + 1);
                source = source.substring(0, pos);
            }

            Display2.instance.tokenize(source, headerEnd + 1, "\u001e");
            int fieldIndex = 0;
            String token;

            for (; (token = Display2.instance.nextToken()) != null; ++fieldIndex) {
                int separator;
                if ((separator = token.indexOf('\u001d')) > 0) {
                    this.fields[fieldIndex].setLabel(token.substring(0, separator));
                    int constraints = this.fields[fieldIndex].getConstraints();
                    // Constraints are loosened to ANY while the default is set, since
                    // TextField.setString throws IllegalArgumentException for text its constraints
                    // reject; they are restored afterwards.
                    this.fields[fieldIndex].setConstraints(TextField.ANY);
                    this.fields[fieldIndex].setString(token.substring(separator + 1));
                    this.fields[fieldIndex].setConstraints(constraints);
                } else {
                    this.fields[fieldIndex].setLabel(token);
                }

                if (fieldIndex + 1 == this.fields.length) {
                    break;
                }
            }

            // Fields go on a new titled Form, which becomes currentScreen; this object only
            // listens for that form's commands.
            Form form = new Form(title);

            for (int i = 0; i < this.fields.length; ++i) {
                form.append(this.fields[i]);
            }

            if (footer != null) {
                form.append(footer);
            }

            // The "(@)" option adds the face picker command and starts faceIndex at 0.
            if (this.mentionEnabled) {
                this.emojiPicker = new ShortcutCanvas(this);
                new StringItem("", "");
                form.addCommand(this.emojiCommand);
                this.faceIndex = 0;
            }

            this.currentScreen = form;
        } else {
            TextBox box = new TextBox(title, "", maxLength, TextField.ANY);
            // A phone constraint takes precedence over numeric on the TextBox.
            if (phone) {
                box.setConstraints(TextField.PHONENUMBER);
            } else if (this.numeric) {
                box.setConstraints(TextField.NUMERIC);
            }

            if ((pos = (source = source.substring(headerEnd + 1)).indexOf('\u001d')) > 0) {
                box.setTitle(source.substring(0, pos));
                box.setString(source.substring(pos + 1));
            } else {
                box.setTitle(source);
            }

            this.currentScreen = box;
        }

        this.currentScreen.addCommand(this.okCommand);
        this.currentScreen.setCommandListener(this);
        Display2.show(this.currentScreen);
    }

    // Reads a "-N" field suffix just before the closing ')', defaulting to field 0
    private static int parseFieldIndex(String text, int from) {
        // For example, "(num-1)" gives 1 and "(num)" gives 0; only one digit is read, so indices
        // run from 0 to 9.
        int last = text.indexOf(41, from) - 1;
        char digit;
        if ((digit = text.charAt(last)) >= 48 && digit <= 57 && text.charAt(last - 1) == 45) {
            return text.charAt(last) - 48;
        }

        return 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this.currentScreen) {
            // The OK command is recognised by its label, and the main display is shown again
            // before the text is checked.
            if ("确定".equals(command.getLabel())) {
                Display2.show(Display2.instance);
                String input = null;
                if (this.useTextBox) {
                    input = sanitizeEmoji(((TextBox) this.currentScreen).getString());
                } else {
                    input = sanitizeEmoji(this.fields[0].getString());

                    for (int i = 1; i < this.fields.length; ++i) {
                        input = input + "\u001e" + sanitizeEmoji(this.fields[i].getString());
                    }
                }

                // With a prefix starting "chatfb", empty input sends nothing.
                if ("".equals(input) && this.prefix.startsWith("chatfb")) {
                    return;
                }

                // Any non-digit but the field separator in numeric mode discards the entry and
                // rebuilds the form from the stripped template.
                if (this.numeric && input.length() > 0) {
                    for (int i = 0; i < input.length(); ++i) {
                        if ((input.charAt(i) < 48 || input.charAt(i) > 57) && input.charAt(i) != '\u001e') {
                            this.buildForm(this.template);
                            return;
                        }
                    }
                }

                String message = this.prefix + input;
                // An empty prefix with empty input sends "?" instead of an empty command.
                if ("".equals(message)) {
                    Display2.sendCommand("?");
                    return;
                }

                Display2.sendCommand(message);
            }

            this.insertCommand.equals(command);

            if (this.backCommand.equals(command)) {
                // Rebuilding from rawText resets every field, so only the first field's text is
                // carried over, and faceIndex returns to -1.
                String firstText = this.fields[0].getString();
                this.buildForm(this.rawText);
                this.fields[0].setString(firstText);
                this.faceIndex = -1;
            } else if (this.emojiCommand.equals(command)) {
                Display2.show(this.emojiPicker);
                this.emojiPicker.repaint();
                this.emojiPicker.awaitingFirstDigit = true;
            }

        }
    }

    final void insertFace() {
        // Appends "{name}" for faceIndex, so faceIndex 20 adds "{face2}"; if the result would
        // exceed the field's maximum size, the field is left unchanged.
        String text = this.fields[0].getString() + "{";
        if (this.faceIndex < 18) {
            text = text + Display2.faceNames[this.faceIndex];
        } else {
            text = text + "face" + (this.faceIndex - 18);
        }

        String result = text + "}";
        if (result.length() <= this.fields[0].getMaxSize()) {
            this.fields[0].setString(result);
        }

    }

    // Removes control characters and replaces unknown "{...}" faces with a default one
    private static String sanitizeEmoji(String text) {
        // Keeps a stack of '{' positions, and each '}' closes the most recent one.
        StringBuffer buffer = new StringBuffer(text);
        Vector openBraces = new Vector();

        for (int pos = 0; pos < buffer.length(); ++pos) {
            int start;
            // CR, LF and other characters below 32 are deleted, and pos steps back to recheck the
            // shifted character.
            if (buffer.charAt(pos) != 10 && buffer.charAt(pos) != 13 && buffer.charAt(pos) >= 32) {
                if (buffer.charAt(pos) == 123) {
                    openBraces.addElement(new Integer(pos));
                    if (pos != buffer.length() - 1 && buffer.charAt(pos + 1) == 46) {
                        buffer.deleteCharAt(pos + 1);
                        buffer.insert(pos + 1, '\u3002');
                    }
                } else if (buffer.charAt(pos) == 125) {
                    if (openBraces.size() != 0) {
                        start = ((Integer) openBraces.lastElement()).intValue();
                        openBraces.removeElementAt(openBraces.size() - 1);
                        String name = buffer.toString().substring(start + 1, pos);
                        boolean known = false;

                        for (int i = 0; i < Display2.faceNames.length; ++i) {
                            if (name.equals(Display2.faceNames[i])) {
                                known = true;
                                break;
                            }
                        }

                        try {
                            int number;
                            // A "faceN" name counts as known when N is 0 to faceCount-1; a
                            // non-number after "face" leaves it unknown.
                            if (name.startsWith("face") && (number = Integer.parseInt(name.substring(4))) >= 0
                                    && number < faceCount) {
                                known = true;
                            }
                        } catch (NumberFormatException e) {
                            known = false;
                        }

                        // Unknown names become "{:-D}"; for example, "hi{zz}" turns into "hi{:-D}"
                        // with pos set to the new '}' at 6. Stacked positions all lie before
                        // start, so the rewrite does not shift them.
                        if (!known) {
                            buffer.delete(start, pos + 1);
                            buffer.insert(start, "{:-D}");
                            pos = start + 4;
                        }
                    } else {
                        // A '}' with no opening brace is dropped.
                        buffer.deleteCharAt(pos--);
                    }
                }
            } else {
                buffer.deleteCharAt(pos--);
            }
        }

        // Unclosed '{' characters are removed from last to first, so each removal leaves the
        // remaining lower positions valid.
        while (openBraces.size() > 0) {
            buffer.deleteCharAt(((Integer) openBraces.lastElement()).intValue());
            openBraces.removeElementAt(openBraces.size() - 1);
        }

        return buffer.toString();
    }
}
