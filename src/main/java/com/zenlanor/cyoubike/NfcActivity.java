/*
 * Waits for an NFC tag while in front and returns its id as uppercase hex through EXTRA_NFC_ID,
 * then finishes. Foreground dispatch is enabled in onResume and disabled in onPause, and it routes
 * tags to this activity. Because the dispatch intent is SINGLE_TOP, tags arrive through
 * onNewIntent. The launch intent is read too, in case it already carries a tag.
 */
package com.zenlanor.cyoubike;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 读取NFC标签id（十六进制），以 EXTRA_NFC_ID 返回
 */
public class NfcActivity extends AppCompatActivity {
    public static final String EXTRA_NFC_ID = "nfcId";
    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // With no tag in the launch intent, readTag returns and the screen stays open waiting.
        readTag(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE is needed so the system can add the tag extras to this PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readTag(intent);
    }

    private void readTag(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }
        StringBuilder id = new StringBuilder();
        // "%02X" prints each byte as two unsigned hex digits, so the id bytes 4 and -86 give
        // "04AA".
        for (byte b : tag.getId()) {
            id.append(String.format("%02X", b));
        }
        // The first tag read ends the activity, and later tags are not reported.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_NFC_ID, id.toString()));
        finish();
    }
}
