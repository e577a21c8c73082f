package dk.garteto.io.opc.opcclient.license;

import java.io.InputStream;
import java.io.Reader;

public class DataSource {
    private String name;
    private String path;
    private InputStream stream;
    private String encoding;
    private Reader reader;

    /**
     * Creates a new instance of DataSource
     */
    public DataSource() {
    }

    public DataSource(String path) {
        setPath(path);
    }

    public DataSource(InputStream myStream) {
        setStream(myStream);
    }

    public DataSource(Reader myReader) {
        setReader(myReader);
    }

    /**
     * sets the name of the <code>DataSource</code>.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * returns the name set for the dataSource
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * sets the file path for the <code>DataSource</code>.
     *
     * @param path the location the file
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * returns the file path for the dataSource
     *
     * @return the path to the file
     */
    public String getPath() {
        return path;
    }

    /**
     * sets the <code>InputStream</code> for the dataSource.
     *
     * @param stream the InputStream
     */
    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    /**
     * returns the <code>InputStream</code>
     *
     * @return the <code>InputStream</code>
     */
    public InputStream getStream() {
        return stream;
    }

    /**
     * Sets the encoding
     *
     * @param encoding the encoding
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * returns the encoding
     *
     * @return the encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Sets the <code>Reader</code>
     *
     * @param reader the <code>Reader</code>
     */
    public void setReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * Returns the <code>Reader</code>
     *
     * @return the <code>Reader</code>
     */
    public Reader getReader() {
        return reader;
    }
}
