/*
 * A grid cell showing one PhotoInfo center-cropped, whose check state is kept in a field and shown
 * as its background color.
 */
package media;

import android.content.Context;
import android.widget.Checkable;
import android.widget.ImageView;

public class PhotoCell extends ImageView implements Checkable {
    public int position;
    public PhotoInfo photo;
    private boolean checked;

    public PhotoCell(Context context, int position, PhotoInfo photo) {
        super(context);
        this.position = position;
        this.photo = photo;
        setScaleType(ScaleType.CENTER_CROP);
        // The padding leaves a band of background around the image, and that band is where the
        // check color shows.
        setPadding(6, 6, 6, 6);
        setChecked(false);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // a checked cell is framed in blue
        setBackgroundColor(checked ? 0xFF1E88E5 : 0xFF303030);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
