package org.galrinor.apps.dclmlive;

/**
 * The main screen that the splash, the reminders and the push messages open: the GrandActivity
 * that the fragments cast their host to.
 */
public class StartActivity extends GrandActivity {
}
