package be.zalbera.ilabt.jfed.experimenter_gui.util.ui;

import java.util.Locale;

import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableStringValue;

/**
 * Shows a MAC address with a separator between each pair of hex digits ("02ab3c4d5e6f" -> "02:ab:3c:4d:5e:6f"),
 * following the MAC property it binds to. A value that already has separators or is no 12-digit hex string is
 * shown as it is; null shows as an empty string.
 */
public class MacWithDotsBinding extends StringBinding {
    private final ObservableStringValue mac;

    public MacWithDotsBinding(ObservableStringValue mac) {
        this.mac = mac;
        bind(mac);
    }

    @Override
    protected String computeValue() {
        return withDots(mac.get());
    }

    static String withDots(String mac) {
        if (mac == null)
            return "";
        String trimmed = mac.trim();
        if (!trimmed.matches("[0-9a-fA-F]{12}"))
            return trimmed;
        StringBuilder res = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) {
            if (i > 0)
                res.append(':');
            res.append(trimmed, i, i + 2);
        }
        return res.toString().toLowerCase(Locale.ROOT);
    }
}
