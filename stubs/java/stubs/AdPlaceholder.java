// Part of the ad stand-ins (stubs/java/com/google/android/gms/ads and stubs/java/com/facebook/ads):
// the plain placeholders that both show for a filled banner and a shown interstitial.
package stubs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdPlaceholder {

    /** A grey banner labelled with the placement. */
    public static TextView banner(Context context, String placement) {
        TextView placeholder = new TextView(context);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setText("Test ad " + placement);
        return placeholder;
    }

    /** Shows a full-screen dialog labelled with the placement and a Close button; onDismiss runs when it closes. */
    public static void showInterstitial(Context context, String placement, final Runnable onDismiss) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.DKGRAY);
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setText("Test interstitial " + placement);
        root.addView(text, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                onDismiss.run();
            }
        });
        dialog.show();
    }
}
