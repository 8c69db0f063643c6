/*
 * Turns a log row into LogDao.ContentAndType, a pair of decoded bytes and a media type. media_type
 * is upper-cased and looked up in Log.LogMediaType; a null value gives BINARY and an unknown name
 * throws. contentb64 is read as an ASCII stream and the stream is closed afterwards. A null stream
 * gives null content, while bad base64 is logged and gives an empty byte array, so null and empty
 * mean different things to callers.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogContentMapper implements ResultSetMapper<LogDao.ContentAndType> {
    private static final Logger LOG = LoggerFactory.getLogger(LogContentMapper.class);

    @Override
    public LogDao.ContentAndType map(final int index, final ResultSet resultSet, final StatementContext context) throws SQLException {
        final String mediaTypeString = resultSet.getString("media_type");
        final Log.LogMediaType mediaType;
        if (mediaTypeString == null)
            mediaType = Log.LogMediaType.BINARY; // use binary if no media_type in DB
        else {
            try {
                mediaType = Log.LogMediaType.valueOf(mediaTypeString.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Illegal media_type in DB: \"" + mediaTypeString + "\"");
            }
        }


        try (InputStream asciiStream = resultSet.getAsciiStream("contentb64")) {

            if (asciiStream == null)
                return new LogDao.ContentAndType(null, mediaType);

            // CR and LF are stripped first, because the basic Base64 decoder rejects line breaks
            // in the input, such as stored text wrapped at 76 characters.
            final String encodedContent = IOUtils.streamToString(asciiStream, "UTF-8").replaceAll("[\r\n]", "");
            // Stays empty if decoding fails, so the caller gets no bytes instead of an exception.
            byte[] decodedContent = new byte[0];
            try {
                decodedContent = Base64.getDecoder().decode(encodedContent);
            } catch (Exception e) {
                LOG.error("Error decoding base64 \"" + encodedContent + "\".", e);
            }
            return new LogDao.ContentAndType(decodedContent, mediaType);

        } catch (IOException e) {
            throw new RuntimeException("Error reading content", e);
        }

    }
}
