/*
 * Dialog that embeds the view of LoadConfigFromUrlController and returns that controller's last
 * fetched config as its result. The nested result class is an immutable holder of test class name,
 * test group, JSON config text and server id; only the class name is annotated non-null. Pressing
 * Load Config yields whatever the last fetch produced, which is null if the user never fetched or
 * the fetch failed. Any other button yields null.
 */
package be.zalbera.ilabt.jfed.ui.javafx.automated_testing_gui;

import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.GuiceFXMLUtil;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadConfigFromUrlDialog extends Dialog<LoadConfigFromUrlDialog.LoadConfigFromUrlDialogResult> {
    private static final Logger LOG = LoggerFactory.getLogger(LoadConfigFromUrlDialog.class);

    private final LoadConfigFromUrlController controller;

    public static class LoadConfigFromUrlDialogResult {
        @Nonnull
        private final String testClassName;
        @Nullable
        private final String testGroup;
        @Nullable
        private final String config;
        @Nullable
        private final Integer serverId;

        public LoadConfigFromUrlDialogResult(@Nonnull String testClassName,
                                             @Nullable String testGroup,
                                             @Nullable String config,
                                             @Nullable Integer serverId) {
            this.testClassName = testClassName;
            this.testGroup = testGroup;
            this.config = config;
            this.serverId = serverId;
        }

        @Nonnull
        public String getTestClassName() {
            return testClassName;
        }

        @Nullable
        public String getTestGroup() {
            return testGroup;
        }

        @Nullable
        public String getConfig() {
            return config;
        }

        @Nullable
        public Integer getServerId() {
            return serverId;
        }
    }

    @Inject
    public LoadConfigFromUrlDialog(GuiceFXMLUtil guiceFXMLUtil) {
        GuiceFXMLUtil.Result<?, LoadConfigFromUrlController> fxmlResult = guiceFXMLUtil.createFromFXML(LoadConfigFromUrlController.class);
        // This controller is the one bound to the loaded view, so getConfig later reads exactly
        // what its fetch stored.
        controller = fxmlResult.getController();

        setTitle("Fetch config from Fedmon URL");

        getDialogPane().setContent(fxmlResult.getRoot());
        setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.HDD_ALT, Color.BLACK));

        ButtonType loadConfigFromUrlButtonType = new ButtonType("Load Config", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().setAll(loadConfigFromUrlButtonType, ButtonType.CANCEL);

        setResultConverter(buttonType -> {
            // The button is matched by identity against the custom button type; Cancel or any
            // other button type gives null.
            if (buttonType == loadConfigFromUrlButtonType)
                return controller.getConfig();
            else
                return null;
        });
    }
}
