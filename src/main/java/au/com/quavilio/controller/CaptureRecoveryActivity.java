/*
 * Hosts Android's screen-capture consent dialog for one CaptureRecovery ticket: it checks the
 * ticket, asks MediaProjectionManager for consent under request code 41 and hands the result to
 * CaptureRecovery.deliver, otherwise failing and releasing the ticket when it closes.
 */
package au.com.quavilio.controller;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;

public final class CaptureRecoveryActivity extends Activity {
    private String ticket;
    private String generation;
    private String administrator;
    private boolean delivered;
    private final Handler handler = new Handler();
    /**
     * After 30 seconds without a result the ticket fails and the system dialog is closed;
     * onDestroy then releases the ticket.
     */
    private final Runnable timeout = () -> {
        CaptureRecovery.failed(this, ticket);
        finishActivity(41);
        finish();
    };
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ticket = getIntent().getStringExtra("ticket");
        generation = getIntent().getStringExtra("generation");
        administrator = getIntent().getStringExtra("administrator");
        // A recreated activity (saved state present) is finished, not resumed; onDestroy still
        // fails and releases its ticket.
        if (state != null || administrator == null || generation == null || !CaptureRecovery.valid(this, ticket,
                generation, administrator)) {
            finish();
            return;
        }
        handler.postDelayed(timeout, CaptureAuthorization.TIMEOUT_MS);
        try {
            startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(),
                    41);
        } catch (RuntimeException ignored) {
            timeout.run();
        }
    }
    @Override protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        if (requestCode != 41) return;
        delivered = CaptureRecovery.deliver(this, ticket, generation, administrator, result, data);
        finish();
    }
    @Override protected void onDestroy() {
        // Removing callbacks keeps the timeout from firing after destruction; a delivered ticket
        // is left for the service's consume call to release.
        handler.removeCallbacksAndMessages(null);
        if (!delivered) {
            CaptureRecovery.failed(this, ticket);
            finishActivity(41);
            CaptureRecovery.closed(ticket);
        }
        super.onDestroy();
    }
}
