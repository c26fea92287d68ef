/*
 * Shows the current subscription price above a subscribe button. Tapping the button finishes with
 * result code 3358, while leaving by back keeps the default canceled result.
 */
package nfrt.recoverfree;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// offers the subscription at the store's price; choosing it returns 3358
public class SubscribeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView priceText = new TextView(this);
        // Reads the static price set elsewhere, so it shows whatever was loaded before this screen
        // opened.
        priceText.setText(RootScanActivity.price);
        layout.addView(priceText);
        Button subscribe = new Button(this);
        subscribe.setText(R.string.subscribe);
        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(3358);
                finish();
            }
        });
        layout.addView(subscribe);
        setContentView(layout);
    }
}
