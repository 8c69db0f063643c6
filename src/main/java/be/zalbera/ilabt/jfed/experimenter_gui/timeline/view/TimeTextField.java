package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.TextField;

/**
 * Text field for a time on the experiment timeline, written as h:mm:ss.mmm (the form
 * {@code Timestamp.toString()} gives). Shorter forms are accepted too: "mm:ss", "ss", with or
 * without milliseconds. The field is marked with the "error" style class while its text is no
 * valid time.
 */
public class TimeTextField extends TextField {
    private static final Pattern TIME = Pattern.compile("^\\s*(?:(?:(\\d+):)?(\\d{1,2}):)?(\\d{1,2}|\\d+)(?:\\.(\\d{1,3}))?\\s*$");

    public TimeTextField() {
        this("0:00:00.000");
    }

    public TimeTextField(String time) {
        super(time);
        setPromptText("h:mm:ss.mmm");
        textProperty().addListener((obs, oldValue, newValue) -> {
            if (isValidTime()) {
                getStyleClass().remove("error");
            } else if (!getStyleClass().contains("error")) {
                getStyleClass().add("error");
            }
        });
    }

    /** Shows the given time (in the form h:mm:ss.mmm). */
    public void setTime(String time) {
        setText(time);
    }

    public boolean isValidTime() {
        return TIME.matcher(getText() == null ? "" : getText()).matches();
    }

    /**
     * @return the time in milliseconds
     * @throws IllegalArgumentException when the text is not a valid time
     */
    public long toMillis() {
        return parseMillis(getText());
    }

    static long parseMillis(String text) {
        Matcher m = TIME.matcher(text == null ? "" : text);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a valid time (h:mm:ss.mmm): \"" + text + "\"");
        }
        long hours = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        long minutes = m.group(2) == null ? 0 : Long.parseLong(m.group(2));
        long seconds = Long.parseLong(m.group(3));
        long millis = 0;
        if (m.group(4) != null) {
            String ms = (m.group(4) + "00").substring(0, 3);
            millis = Long.parseLong(ms);
        }
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis;
    }
}
