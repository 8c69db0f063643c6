/*
 * Keeps a LocalTime property and a fixed-layout time text in step through a two-way binding, whose
 * converter picks the "HH:mm:ss" or "HH:mm" format from showSeconds. The editing methods are
 * overridden to overwrite characters in place instead of inserting or removing them. Deletions
 * write "0" into digit positions, and inserts and replacements apply only if the whole resulting
 * text passes validate. In both layouts digits sit at indexes where index % 3 is 0 or 1 and colons
 * where it is 2, which the delete methods rely on, and the caret is nudged past colons after
 * edits. A listener on showSeconds keeps timePattern matching the layout and rewrites the text
 * when the layout changes.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.IndexRange;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

import javax.annotation.Nonnull;

/**
 * A TextField specifically designed to display and manipulate LocalTime.
 * <p>
 * This TextField provides a property holding the text represented as a LocalTime that can be
 * bound to a LocalTime type. Edits only ever overwrite digits in place, so the text always
 * keeps the "HH:mm" or "HH:mm:ss" layout.
 */
public class LocalTimeTextField extends TextField {
    private static final String DEFAULT_WITH_SECONDS = "00:00:00";
    private static final String DEFAULT_WITHOUT_SECONDS = "00:00";

    private static final Pattern TIME_WITH_SECONDS_PATTERN = Pattern.compile("\\d\\d:\\d\\d:\\d\\d");
    private static final Pattern TIME_WITHOUT_SECONDS_PATTERN = Pattern.compile("\\d\\d:\\d\\d");

    private static final DateTimeFormatter FORMAT_WITH_SECONDS_PATTERN = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter FORMAT_WITHOUT_SECONDS_PATTERN = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Starts at midnight; the binding below copies this value into the text.
     */
    private final ObjectProperty<LocalTime> time = new SimpleObjectProperty<>(LocalTime.of(0,0,0));
    private final BooleanProperty showSeconds = new SimpleBooleanProperty(true);

    /**
     * Pattern that validate checks; only the showSeconds listener changes it, so it must be
     * registered before showSeconds is first set.
     */
    private Pattern timePattern = TIME_WITH_SECONDS_PATTERN;

    /**
     * Creates a LocalTimeTextField with a value of "00:00:00" (24-hour format).
     * Seconds are shown.
     */
    public LocalTimeTextField(){
        this(true);
    }

    public LocalTimeTextField(boolean showSeconds){
        super(showSeconds ? DEFAULT_WITH_SECONDS : DEFAULT_WITHOUT_SECONDS);
        this.showSeconds.addListener(observable -> {
            if (this.showSeconds.get())
                timePattern = TIME_WITH_SECONDS_PATTERN;
            else
                timePattern = TIME_WITHOUT_SECONDS_PATTERN;

            // This setText flows back through the binding's fromString in the new format. Turning
            // seconds off therefore stores 10:15:30 back as 10:15, and turning them on shows
            // 10:15:00.
            setText(timeToString(getTime(), this.showSeconds.get()));
        });
        // Binding first overwrites the text with the time property, formatted with showSeconds
        // still at its initial true.
        this.textProperty().bindBidirectional(this.timeProperty(), new StringConverter<LocalTime>() {
            @Override
            public String toString(LocalTime object) {
                if (LocalTimeTextField.this.showSeconds.get())
                    return object.format(FORMAT_WITH_SECONDS_PATTERN);
                else
                    return object.format(FORMAT_WITHOUT_SECONDS_PATTERN);
            }

            // The text must match the current layout here, or LocalTime.parse throws. The edit
            // methods only set text that passes validate or that has zeros in digit places.
            @Override
            public LocalTime fromString(String string) {
                if (LocalTimeTextField.this.showSeconds.get())
                    return LocalTime.parse(string, FORMAT_WITH_SECONDS_PATTERN);
                else
                    return LocalTime.parse(string, FORMAT_WITHOUT_SECONDS_PATTERN);
            }
        });
        this.setAlignment(Pos.CENTER);
        // With false, super wrote "00:00", the binding rewrote it as "00:00:00", and this set
        // fires the listener, which switches timePattern and writes "00:00" back. With true
        // nothing changes and no listener runs.
        this.showSeconds.set(showSeconds);
    }

    /**
     * Creates a LocalTimeTextField with the specified time as its value.
     *
     * @param time the value of the text field
     */
    public LocalTimeTextField(@Nonnull LocalTime time, boolean showSeconds) {
        // The binding replaces super's text with midnight. time.set below pushes the given time
        // through the binding in the with-seconds format, and the last set reformats it if seconds
        // are hidden.
        super(timeToString(time, showSeconds));
        this.showSeconds.addListener(observable -> {
            if (this.showSeconds.get())
                timePattern = TIME_WITH_SECONDS_PATTERN;
            else
                timePattern = TIME_WITHOUT_SECONDS_PATTERN;
            setText(timeToString(getTime(), this.showSeconds.get()));
        });
        this.textProperty().bindBidirectional(this.timeProperty(), new StringConverter<LocalTime>() {
            @Override
            public String toString(LocalTime object) {
                if (LocalTimeTextField.this.showSeconds.get())
                    return object.format(FORMAT_WITH_SECONDS_PATTERN);
                else
                    return object.format(FORMAT_WITHOUT_SECONDS_PATTERN);
            }

            @Override
            public LocalTime fromString(String string) {
                if (LocalTimeTextField.this.showSeconds.get())
                    return LocalTime.parse(string, FORMAT_WITH_SECONDS_PATTERN);
                else
                    return LocalTime.parse(string, FORMAT_WITHOUT_SECONDS_PATTERN);
            }
        });
        this.setAlignment(Pos.CENTER);
        this.time.set(time);
        this.showSeconds.set(showSeconds);
    }

    private static String timeToString(LocalTime time, boolean showSeconds){
        if (showSeconds)
            return time.format(FORMAT_WITH_SECONDS_PATTERN);
        else
            return time.format(FORMAT_WITHOUT_SECONDS_PATTERN);
    }

    public void setTime(LocalTime time) {
        this.time.set(time);
        // Rewrites the text in the layout that currently applies.
        super.setText(timeToString(time, showSeconds.get()));
    }

    public LocalTime getTime() {
        return time.get();
    }

    public ObjectProperty<LocalTime> timeProperty() {
        return time;
    }

    public boolean getShowSeconds() {
        return showSeconds.get();
    }

    public BooleanProperty showSecondsProperty() {
        return showSeconds;
    }

    public void setShowSeconds(boolean showSeconds) {
        this.showSeconds.set(showSeconds);
    }

    //appending is not supported: the text always holds a complete time
    @Override
    public void appendText(String text) {
        //ignore
    }

    @Override
    public boolean deleteNextChar() {
        // Returns false when nothing was zeroed, e.g. with the caret before a colon.
        boolean success = false;
        IndexRange selection = getSelection();
        if (selection.getLength() > 0) {
            int selectionEnd = selection.getEnd();
            deleteText(selection);
            positionCaret(selectionEnd);
            skipSeparatorCharactersBackward();
            success = true;
        } else {
            int caret = getCaretPosition();
            // Caret % 3 == 2 means the caret is before a colon (2 or 5) or at the end, since both
            // layouts end at such an index (5 or 8), so nothing is zeroed. E.g. caret 1 in
            // "12:34:56" gives "10:34:56".
            if (caret % 3 != 2) {
                String currentText = getText();
                setText(currentText.substring(0, caret) + "0" + currentText.substring(caret + 1));
                success = true;
            }
            // The caret still advances; from index 1 it lands on 2, and the skip moves it past the
            // colon to 3.
            positionCaret(Math.min(caret+1, getText().length()));
            this.skipSeparatorCharactersForward();
        }
        return success;
    }

    @Override
    public boolean deletePreviousChar() {
        boolean success = false;
        IndexRange selection = getSelection();
        if (selection.getLength() > 0) {
            int selectionStart = selection.getStart();
            deleteText(selection);
            positionCaret(selectionStart);
            this.skipSeparatorCharactersBackward();
            success = true;
        } else {
            int caret = getCaretPosition();
            // Caret % 3 == 0 means the character before the caret is a colon or there is none
            // (caret 0), so nothing changes. E.g. caret 5 in "12:34" zeroes index 4, giving
            // "12:30".
            if (caret % 3 != 0) {
                String currentText = getText();
                setText(currentText.substring(0, caret - 1) + "0" + currentText.substring(caret));
                success = true;
            }
            positionCaret(Math.max(caret-1, 0));
            this.skipSeparatorCharactersBackward();
        }
        return success;
    }

    @Override
    public void deleteText(IndexRange range) {
        deleteText(range.getStart(), range.getEnd());
    }

    /**
     * Colons stay, so deleteText(1, 4) on "12:34:56" gives "10:04:56". Zeros in digit places
     * always give an in-range time, so no validation is needed.
     */
    @Override
    public void deleteText(int begin, int end) {
        StringBuilder builder = new StringBuilder(getText());
        for (int c = begin; c < end; c++) {
            if (c % 3 != 2) {
                builder.replace(c, c + 1, "0");
            }
        }
        setText(builder.toString());
    }

    /**
     * Overwrites instead of inserting: text.length() characters from index are replaced. "5" at 3
     * in "12:34" gives "12:54", but "9" at 0 gives "92:34", which validate rejects, leaving text
     * and caret unchanged. Typing at the end lengthens the text and fails the pattern.
     */
    @Override
    public void insertText(int index, String text) {
        StringBuilder builder = new StringBuilder(getText());
        builder.replace(index, index+ text.length(), text);
        String testText = builder.toString();
        if (validate(testText)) {
            setText(testText);
            positionCaret(index+text.length());
            skipSeparatorCharactersForward();
        }
    }

    @Override
    public void replaceSelection(String replacement) {
        IndexRange selection = getSelection();
        // An empty selection is typing at the caret, handled by insertText's overwrite.
        if (selection.getLength() == 0) {
            insertText(selection.getStart(), replacement);
        }
        else {
            replaceText(selection.getStart(), selection.getEnd(), replacement);
        }
    }

    @Override
    public void replaceText(IndexRange range, String text) {
        replaceText(range.getStart(), range.getEnd(), text);
    }

    @Override
    public void replaceText(int begin, int end, String text) {
        // Only an empty range, treated as typing, or a same-length replacement is applied; any
        // other length, e.g. pasting two characters over one, is ignored.
        if( begin == end ) {
            insertText(begin, text);
        } else if( text.length() == end - begin ) {
            StringBuilder builder = new StringBuilder(getText());
            builder.replace(begin, end, text);
            String testText = builder.toString();
            if (validate(testText)) {
                setText(testText);
                positionCaret(end);
                skipSeparatorCharactersForward();
            }
        }
    }

    /**
     * Checks the whole text against timePattern, then ranges: hours 0 to 23, minutes and seconds 0
     * to 59, so "24:00" and "12:60" fail. Seconds are checked only when shown.
     */
    private boolean validate(String time) {
        if (!timePattern.matcher(time).matches())
            return false;

        String[] tokens = time.split(":");

        try {
            int hours = Integer.parseInt(tokens[0]);
            if (hours < 0 || hours > 23) return false;
            int mins = Integer.parseInt(tokens[1]);
            if (mins < 0 || mins > 59) return false;
            if (!showSeconds.get())
                return true;
            int secs = Integer.parseInt(tokens[2]);
            if (secs < 0 || secs > 59)
                return false;
        } catch (NumberFormatException nfe) {
            // should never happen since timePattern requires all digits.
            assert false;
            return false;
        }

        return true;
    }

    /**
     * Used after forward edits so typing continues into the next digit field instead of stopping
     * before a colon.
     */
    private void skipSeparatorCharactersForward() {
        int pos = getCaretPosition();
        if (pos < getText().length() && Objects.equals(getText().substring(pos, pos + 1), ":")) {
            positionCaret(pos + 1);
        }
    }

    /**
     * Backward counterpart, so backspacing past a field boundary leaves the caret before the colon
     * rather than after it.
     */
    private void skipSeparatorCharactersBackward() {
        int pos = getCaretPosition();
        if (pos > 0 && Objects.equals(getText().substring(pos - 1, pos), ":")) {
            positionCaret(pos - 1);
        }
    }
}
