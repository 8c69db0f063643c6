package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javafx.util.StringConverter;

/**
 * How the GUI shows objects in combo boxes, table cells and messages. The converters only render: fromString
 * is not supported (they are used with non-editable controls), except for INSTANT_STRING_CONVERTER.
 */
public final class StringConverters {
    private StringConverters() {
    }

    /** Shows a value; fromString throws (the controls using it are not editable). */
    private abstract static class ToStringConverter<T> extends StringConverter<T> {
        @Override
        public String toString(T object) {
            return object == null ? "" : show(object);
        }

        abstract String show(T object);

        @Override
        public T fromString(String string) {
            throw new UnsupportedOperationException("Not editable");
        }
    }

    /** A server by its name, else its testbed's name, else its URN. */
    public static final StringConverter<Server> SERVER_STRING_CONVERTER = new ToStringConverter<Server>() {
        @Override
        String show(Server server) {
            if (server.getName() != null && !server.getName().isEmpty())
                return server.getName();
            if (server.getTestbed() != null && server.getTestbed().getLongName() != null)
                return server.getTestbed().getLongName();
            return server.getDefaultComponentManagerUrn() != null ? server.getDefaultComponentManagerUrn() : "Server " + server.getId();
        }
    };

    /** Local date and time, "yyyy-MM-dd HH:mm"; parsed back in that format. */
    public static final StringConverter<Instant> INSTANT_STRING_CONVERTER = new StringConverter<Instant>() {
        @Override
        public String toString(Instant instant) {
            return instant == null ? "" : DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(instant.atZone(ZoneId.systemDefault()));
        }

        @Override
        public Instant fromString(String string) {
            if (string == null || string.trim().isEmpty())
                return null;
            return java.time.LocalDateTime.parse(string.trim(), DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER)
                    .atZone(ZoneId.systemDefault()).toInstant();
        }
    };

    /** A disk image by its description or name (with its OS and version when known), else its URL. */
    public static final StringConverter<DiskImage> DISK_IMAGE_STRING_CONVERTER = new ToStringConverter<DiskImage>() {
        @Override
        String show(DiskImage image) {
            String name = image.getDescription() != null && !image.getDescription().isEmpty() ? image.getDescription() : image.getName();
            if (name == null || name.isEmpty())
                return image.getUrl() == null ? "" : image.getUrl();
            StringBuilder res = new StringBuilder(name);
            if (image.getOs() != null && !image.getOs().isEmpty())
                res.append(" (").append(image.getOs()).append(image.getVersion() == null ? "" : " " + image.getVersion()).append(")");
            return res.toString();
        }
    };

    /** A user's own disk image: the last part of its URN (the image name). */
    public static final StringConverter<AggregateManagerWrapper.ImageInfo> IMAGEINFO_STRING_CONVERTER = new ToStringConverter<AggregateManagerWrapper.ImageInfo>() {
        @Override
        String show(AggregateManagerWrapper.ImageInfo imageInfo) {
            String urn = imageInfo.getUrn();
            if (urn == null)
                return imageInfo.getUrl() == null ? "" : imageInfo.getUrl();
            int i = urn.lastIndexOf('+');
            return i >= 0 && i < urn.length() - 1 ? urn.substring(i + 1) : urn;
        }
    };

    /** A wireless channel by its name and frequency. */
    public static final StringConverter<Channel> CHANNEL_CONVERTER = new ToStringConverter<Channel>() {
        @Override
        String show(Channel channel) {
            String name = channel.getComponentName() != null ? channel.getComponentName()
                    : (channel.getComponentId() != null ? channel.getComponentId().getResourceName() : "?");
            return channel.getFrequency() == null ? name : name + " (" + channel.getFrequency() + ")";
        }
    };
}
