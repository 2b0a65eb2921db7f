package com.fq.orgenpesona;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's metadata from its server's status page,
 * {@code <scheme>://<host>:<port>/7.html}, and hands it to the listener on the main thread.
 * After an error the listener is told the stream URL and the code, then gets
 * StreamMetadata.empty(), so the dialog still opens.
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {

    /** The server has no status page for this URL (a URL without a host, an HTTP error). Lasting. */
    public static final int ERROR_NO_STATUS_PAGE = -1;
    /** The page could not be read (no connection, time out); another try may work. */
    public static final int ERROR_IO = -2;
    /** The page does not hold the seven fields. Lasting. */
    public static final int ERROR_MALFORMED = -3;

    private static final int TIMEOUT_MILLISECS = 10000;

    public interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String url, int errorCode);
    }

    private final Listener listener;
    private String streamUrl;
    private int errorCode;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            if (stream.getHost().length() == 0) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // A SHOUTcast server answers other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            StreamMetadata metadata = StreamMetadata.parse(body.toString("UTF-8"));
            if (metadata == null) {
                errorCode = ERROR_MALFORMED;
            }
            return metadata;
        } catch (MalformedURLException e) {
            // Not a URL of a server: there is no status page to ask for.
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onError(streamUrl, errorCode);
            listener.onMetadata(StreamMetadata.empty());
        } else {
            listener.onMetadata(metadata);
        }
    }
}
