/*
 * Covers the feedback form: the test fills e-mail and message, turns on system info and taps send
 * in the toolbar, and the module validates the fields, posts JSON to the configured URL and
 * reports the outcome with a toast. Success closes the form, while validation errors, a failure
 * reply and an unreachable server keep it open. fillAndSend is the shared path for every test; its
 * wait on a toast marks the end of a send attempt, and the invalid-input test expects no toast
 * from it at all.
 */
package de.syritia.blaetterkatalog.android.bkapp.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.cyrolio.au.motorhome.GameLayer;
import com.cyrolio.au.motorhome.MainActivity;
import com.cyrolio.au.motorhome.R;
import com.sun.net.httpserver.HttpServer;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.feedback.controller.IFeedbackModule;
import de.syritia.blaetterkatalog.android.bkapp.feedback.view.FeedbackFragment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private MainActivity activity;
    private IFeedbackModule feedback;

    @Before
    public void setUp() {
        activity = GameLayer.start();
        feedback = AppModule.getInstance().provideFeedbackModule();
        // Fixed udid and receiver URL; the success test expects this udid back as app_id in the
        // sent JSON.
        feedback.setUdid("device-1");
        feedback.setUrl("http://localhost:18090/feedback");
    }

    private FeedbackFragment fillAndSend(String pEmail, String pMessage) {
        final FeedbackFragment form = feedback.provideFeedbackFragment();
        GameLayer.show(activity, form, "feedback");
        ((EditText) form.getView().findViewById(R.id.feedback_form_email)).setText(pEmail);
        ((EditText) form.getView().findViewById(R.id.feedback_form_message)).setText(pMessage);
        ((SwitchCompat) form.getView().findViewById(R.id.feedback_form_switch_systeminfo)).setChecked(true);
        ((Toolbar) form.getView().findViewById(R.id.feedback_toolbar)).getMenu().performIdentifierAction(R.id.feedback_menu_send, 0);
        // Tests read the toast text afterwards to tell success from the two kinds of failure.
        GameLayer.pump(() -> ShadowToast.getLatestToast() != null);
        return form;
    }

    private String error(FeedbackFragment pForm, int pId) {
        final CharSequence error = ((EditText) pForm.getView().findViewById(pId)).getError();
        // Returns null when the field has no error, so assertNull can check that a field passed
        // validation.
        return error == null ? null : error.toString();
    }

    @Test
    public void sendingPostsTheJsonToTheReceiverThenThanksAndCloses() throws Exception {
        // listFiles gives null while the folder does not exist yet, which is counted as zero files
        // below.
        final File[] before = new File("target/stand-in/feedback").listFiles();
        final FeedbackFragment form = fillAndSend("anna@example.org", "Great catalog");

        assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isAdded());
        final File[] after = new File("target/stand-in/feedback").listFiles();
        // After sorting by name, the last file is read as the one just sent.
        Arrays.sort(after);
        assertEquals(before == null ? 1 : before.length + 1, after.length);
        final JSONObject sent = new JSONObject(new String(Files.readAllBytes(after[after.length - 1].toPath()), "UTF-8"));
        assertEquals("anna@example.org", sent.getString("email_address"));
        assertEquals("Great catalog", sent.getString("feedback_message"));
        assertEquals("device-1", sent.getString("app_id"));
        // bundle_id carries the app's package name.
        assertEquals("com.cyrolio.au.motorhome", sent.getString("bundle_id"));
    }

    @Test
    public void invalidInputShowsTheTranslatedErrorsAndSendsNothing() {
        // Empty input fails both checks together, and the absent toast shows no send was tried.
        FeedbackFragment form = fillAndSend("", "");
        assertEquals("Please enter your e-mail address.", error(form, R.id.feedback_form_email));
        assertEquals("Please enter a message.", error(form, R.id.feedback_form_message));
        assertNull(ShadowToast.getLatestToast());

        // A text not in the form of an address fails only the address check; the non-empty message
        // passes, so its error is null.
        form = fillAndSend("not-an-address", "Hello");
        assertEquals("Please enter a valid e-mail address.", error(form, R.id.feedback_form_email));
        assertNull(error(form, R.id.feedback_form_message));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedReplyAndNoServerKeepTheFormOpen() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        final HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            // Every request gets status 200 with the six-byte body FAILED, so the failure here
            // comes from the body, not the HTTP status.
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("FAILED".getBytes("UTF-8"));
            }
        });
        refusing.start();
        try {
            feedback.setUrl("http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
            FeedbackFragment form = fillAndSend("anna@example.org", "Hello");
            assertEquals("The feedback could not be sent.", ShadowToast.getTextOfLatestToast());
            assertTrue(form.isAdded());
        } finally {
            refusing.stop(0);
        }

        // Clears the earlier toast so the next check cannot read the previous failure message.
        ShadowToast.reset();
        // The server was stopped in the finally block, so the same URL now refuses connections and
        // the module reports no connection.
        feedback.setUrl("http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        final FeedbackFragment form = fillAndSend("anna@example.org", "Hello");
        assertEquals("No connection to the server.", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isAdded());
    }
}
