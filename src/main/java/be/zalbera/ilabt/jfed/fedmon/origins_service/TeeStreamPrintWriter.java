package be.zalbera.ilabt.jfed.fedmon.origins_service;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/** A PrintWriter that writes everything both to another PrintWriter and (encoded in the given charset) to a stream. */
public class TeeStreamPrintWriter extends PrintWriter {
    public TeeStreamPrintWriter(PrintWriter first, OutputStream second, String charsetName) throws UnsupportedEncodingException {
        super(new TeeWriter(first, new OutputStreamWriter(second, charsetName)), true);
    }

    private static class TeeWriter extends Writer {
        private final PrintWriter first;
        private final Writer second;

        TeeWriter(PrintWriter first, Writer second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void write(char[] buf, int off, int len) throws IOException {
            first.write(buf, off, len);
            second.write(buf, off, len);
        }

        @Override
        public void flush() throws IOException {
            first.flush();
            second.flush();
        }

        /** Closes the first writer only: the second stream (e.g. System.out) stays open. */
        @Override
        public void close() throws IOException {
            first.close();
            second.flush();
        }
    }
}
