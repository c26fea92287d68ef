/*
 * Describes one recoverable photo or video: its file, its size in pixels, and the bytes to copy,
 * either the whole file or a JPEG embedded at an offset.
 */
package media;

import java.io.File;
import java.io.Serializable;

public class PhotoInfo implements Serializable {
    public String path;
    public int width;
    public int height;
    // below 0 for a whole file, else where the JPEG data starts in the file
    public long offset = -1;
    // bytes to recover
    public int length;
    // above 0 for a video
    public int duration;

    public PhotoInfo(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
        // Uses the whole file's current length, cast to int.
        this.length = (int) new File(path).length();
    }

    public PhotoInfo(String path, int width, int height, int duration) {
        this(path, width, height);
        this.duration = duration;
    }

    public PhotoInfo(String path, int width, int height, long offset, int length) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.length = length;
    }

    public String getCacheName() {
        // Combining the path's hashCode with the offset gives separate names to several JPEGs cut
        // from one file.
        return "cpi" + path.hashCode() + "_" + offset;
    }
}
