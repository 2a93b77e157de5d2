/*
 * Reads an asset whole into memory, renders it with Html.fromHtml in a scrolling TextView, and
 * places an OK button below it that dismisses the dialog.
 */
package com.larvalabs.tactics.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.larvalabs.sidekick.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an HTML asset as formatted, scrollable text under a title; Back or OK closes it.
 */
public class HelpDialog extends Dialog {

    public HelpDialog(Context context, String title, String assetName) {
        super(context);
        setTitle(title);
        TextView text = new TextView(context);
        text.setPadding(10, 10, 10, 10);
        try {
            InputStream in = context.getAssets().open(assetName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop. Chunks of up to 4096
            // bytes are appended as they arrive.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded as UTF-8 only after the whole file is read, so a multi-byte
            // character split across two chunks still decodes correctly.
            text.setText(Html.fromHtml(out.toString("UTF-8")));
        } catch (IOException e) {
            // On a read failure the dialog still opens with empty text, and only a debug log shows
            // why.
            Util.debug("Error reading " + assetName, e);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
        Button ok = new Button(context);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the scroll view all the space left over after the button,
        // so long text never pushes OK off the dialog.
        layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
        layout.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }
}
